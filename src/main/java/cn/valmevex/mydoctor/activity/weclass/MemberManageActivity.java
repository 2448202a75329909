/*
 * Lists a class group's ordinary members with a letter side index, and lets the user check members
 * to remove them, optionally adding them to the blacklist. Both initData and pull-to-refresh go
 * through checkData, which fetches the members of "weGroupID" and keeps only MEMBER-role entries
 * in allYGWktGroupMemberList. processUserList then gives each member a first letter and sorts the
 * list. isDel switches the right title label between manage mode and delete mode. In delete mode,
 * a confirmation dialog decides whether delMember also posts a blacklist. Removal sends two
 * requests, and checkDelAll counts their replies in checkCount so the progress dialog closes once
 * both have returned.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.DialogDelGroupMembersAdapter;
import cn.valmevex.mydoctor.adapter.GroupUserAdapter;
import cn.valmevex.mydoctor.easemob.configs.EaseMobConfig;
import cn.valmevex.mydoctor.framework.BaseSwipeRefreshListActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGWktGroupMember;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.YGWktPinYinComparator;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.SideBar;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群成员管理
 * allYGWktGroupMemberList 为原始数据
 *
 */
public class MemberManageActivity extends BaseSwipeRefreshListActivity implements View.OnClickListener {

    /**
     * This is the source list, and the adapter receives the same reference. Clearing, sorting or
     * removing from it changes what the adapter shows after notifyDataSetChanged.
     */
    List<YGWktGroupMember> allYGWktGroupMemberList = new ArrayList<>();
    SideBar sbUser;
    //讨论组成员列表(包含排序)
    GroupUserAdapter groupUserAdapter;

    private String mWeGroupID;
    /**
     * When true, the screen is in delete mode: the right label deletes checked members and the
     * left label or back leaves the mode.
     */
    private boolean isDel;

    /**
     * 已完成的删除请求数
     */
    private int checkCount = 0;
    /**
     * This is replaced with the adapter's checked list each time delete is pressed. A successful
     * PUT removes exactly these members from the source list.
     */
    List<YGWktGroupMember> delList = new ArrayList<>();

    public MemberManageActivity() {
        super(R.layout.activity_member_mannage, R.id.sflList, R.id.lvList);
    }


    @Override
    @NonNull
    protected SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkData();
            }
        };
    }

    @Override
    public void initData() {

        List<YGWktGroupMember> sectionList = new ArrayList<>();
        // Through these callbacks, the right label is enabled only while at least one member is
        // checked.
        groupUserAdapter = new GroupUserAdapter(mContext, sectionList, allYGWktGroupMemberList, new GroupUserAdapter.SelectListener() {
            @Override
            public void hasSelect() {
                setRightEnable();
            }

            @Override
            public void noSelect() {
                setRightDisable();
            }
        });
        mListView.setAdapter(groupUserAdapter);

        mWeGroupID = getIntent().getStringExtra("weGroupID");
        // checkData runs after the adapter exists, because both of its branches call
        // groupUserAdapter.clearData.
        checkData();
    }

    @Override
    protected void initTitleBar() {
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(R.string.title_member_manage));

        navigationBar.setRightLabel(mContext.getResources().getString(R.string.menu_management));
        navigationBar.setRightLabelClick(this);
    }

    @Override
    protected void initView() {
        super.initView();
        sbUser = (SideBar) findViewById(R.id.sbUser);
        sbUser.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = groupUserAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position + 1);
                }
            }
        });
    }


    /**
     * Each member keeps the first pinyin letter of nickName when it lies in 'A'..'Z'. An empty
     * letter or any other character becomes "#". The distinct letters are sorted with "#" always
     * last, so {"#", "B", "A"} becomes A, B, #, and are given to the side bar. The members are
     * then sorted with YGWktPinYinComparator, and the side bar is hidden when there are no
     * members.
     */
    private void processUserList() {
        // 获得所有的联系人
        if (allYGWktGroupMemberList != null && allYGWktGroupMemberList.size() > 0) {
            List<String> sectionList = new ArrayList<>();

            for (YGWktGroupMember user : allYGWktGroupMemberList) {
                String firstLetter = StringsUtils.getPinYinFirstLetter(user.nickName);
                if (!TextUtils.isEmpty(firstLetter)) {
                    char firstChar = firstLetter.charAt(0);
                    boolean isOK = firstChar >= 'A' && firstChar <= 'Z';
                    user.firstLetter = isOK ? firstLetter : "#";
                } else {
                    user.firstLetter = "#";
                }
                if (!sectionList.contains(user.firstLetter)) {
                    sectionList.add(user.firstLetter);
                }
                // The section sort and setSectionUpCase run once per member, so the side bar holds
                // the complete sorted set only after the last member.
                Collections.sort(sectionList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        int result;
                        if (lhs.equals("#")) {
                            result = 1;
                        } else if (rhs.equals("#")) {
                            result = -1;
                        } else {
                            result = lhs.compareTo(rhs);
                        }
                        return result;
                    }
                });
                String[] strings = new String[sectionList.size()];
                sbUser.setSectionUpCase(sectionList.toArray(strings));
            }

            Collections.sort(allYGWktGroupMemberList, new YGWktPinYinComparator());
            sbUser.setVisibility(View.VISIBLE);
        } else {
            sbUser.setVisibility(View.GONE);
        }
    }

    /**
     * 检查是否需要刷新数据
     */
    public void checkData() {
        // With no group id, the list is emptied, the right label is disabled, and setList shows
        // the empty state with the side bar hidden.
        if (!TextUtils.isEmpty(mWeGroupID)) {
            loadDataFromServer();
        } else {
            allYGWktGroupMemberList.clear();
            groupUserAdapter.clearData();
            setRightDisable();
            setList();
        }
    }

    public void loadDataFromServer() {
        // Clearing before the request keeps a refresh from appending the new response to the
        // previous members.
        allYGWktGroupMemberList.clear();
        groupUserAdapter.clearData();
        setRightDisable();

        HTTPRequestParams params = new HTTPRequestParams();
        // The ":id" placeholder in the path is replaced with the group id before the GET is sent.
        new GETTRequest("/wkt/group/:id/members".replace(":id", mWeGroupID), params, new HTTPResponseListener<List<YGWktGroupMember>>() {

            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // On error only the refresh indicator stops, and the list stays empty after the
                // clear above.
                refreshComplete();
            }

            @Override
            public void onSuccess(List<YGWktGroupMember> data) {
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        YGWktGroupMember item = data.get(i);
                        // 只显示普通成员
                        if (item.role.equals(YGWktGroupMember.Role.MEMBER.toString())) {
                            allYGWktGroupMemberList.add(item);
                        }
                    }
                    // Sorting, stopping the refresh and redrawing are posted to the UI thread,
                    // after the source list has been filled in the callback.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            processUserList();
                            refreshComplete();// 关闭刷新头
                            groupUserAdapter.notifyDataSetChanged();
                        }
                    });


                    // The manage label is enabled when the response had any entries at all and
                    // delete mode is off.
                    if (!isDel && data.size() > 0) {
                        setRightEnable();
                    }

                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_right_label:
                // In delete mode, pressing with nothing checked does nothing; otherwise the
                // confirmation dialog opens.
                if (isDel) {
                    //删除成员
                    delList = groupUserAdapter.getCheckedList();
                    if (delList != null && delList.size() > 0) {
                        removeDelData();
                    }
                } else {
                    // Stale checks are cleared before delete mode starts, so no member begins
                    // already selected.
                    clearState();
                    showDel();
                }
                break;
            // The left label, titled finish in delete mode, leaves the mode without deleting.
            case R.id.nav_btn_left_label:
                clearState();
                hideDel();
                break;
        }
    }


    /**
     * 删除操作，完成的请求数达到 sum 时关闭dialog，因为接口请求返回的顺序无法保证
     *
     */
    public void checkDelAll(int sum) {
        checkCount++;
        if (checkCount >= sum) {
            checkCount = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    hideDel();
                }
            });
        }
    }


    /**
     * 删除成员
     */
    private void delMember(final List<YGWktGroupMember> delList, boolean blackListChecked) {
        // Both requests are always sent once these checks pass. When blackListChecked is false,
        // the blacklist POST carries an empty id list, but its reply still counts toward the total
        // of 2.
        if (delList != null && delList.size() > 0 && !TextUtils.isEmpty(mWeGroupID)) {
            //删除成员
            showProgressDialog();

            List<Map<String, String>> list = new ArrayList<>();
            List<String> blackList = new ArrayList<>();

            for (int i = 0; i < delList.size(); i++) {
                YGWktGroupMember data = delList.get(i);
                Map<String, String> map = new HashMap<>();
                // Each removed member becomes one map holding the DEL action and its memberId.
                map.put("action", EaseMobConfig.GroupUserAction.DEL.toString());
                map.put("memberId", data.id);
                list.add(map);
                if (blackListChecked) {
                    blackList.add(data.id);
                }
            }

            new PUTTRequest("/wkt/group/:id/members", mWeGroupID, list, new HTTPResponseListener() {

                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    checkDelAll(2);
                }

                public void onSuccess(Object data) {
                    // Removal uses the delList field, which is the same list removeDelData passed
                    // in. The list is not re-sorted here; hideDel redraws it after both replies
                    // arrive.
                    allYGWktGroupMemberList.removeAll(MemberManageActivity.this.delList);
                    checkDelAll(2);
                }
            });
            //添加黑名单
            new POSTRequest("/wkt/group/:id/blacklist", mWeGroupID, blackList, new HTTPResponseListener() {
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    checkDelAll(2);
                }

                public void onSuccess(Object data) {
                    checkDelAll(2);
                }
            });

        }
    }

    /**
     * 显示头部的左边删除按钮
     */
    public void showLeftLabel() {
        // While in delete mode, the left label takes the back button's place.
        navigationBar.setLeftLabel(mContext.getResources().getString(R.string.action_finish));
        navigationBar.hideLeftButton();
        navigationBar.setLeftLabelClick(this);
    }

    /**
     * 隐藏头部的左边删除按钮
     */
    public void hideLeftLabel() {
        navigationBar.hideLeftLabel();
        navigationBar.showBackButton();
    }

    /**
     * 删除完成之后要把标题重置
     */
    public void hideDel() {
        // Leaving delete mode restores the manage label, clears isDel, redraws the adapter,
        // enables the right label and scrolls to the top.
        navigationBar.setRightLabel(mContext.getResources().getString(R.string.menu_management));
        hideLeftLabel();
        isDel = false;
        notifyDataSetChanged();
        setRightEnable();
        mListView.smoothScrollToPosition(0);
    }

    public void showDel() {
        navigationBar.setRightLabel(mContext.getResources().getString(R.string.action_del));
        showLeftLabel();
        isDel = true;
        notifyDataSetChanged();
        // In delete mode, the right label stays disabled until the adapter reports a checked
        // member.
        setRightDisable();
        mListView.smoothScrollToPosition(0);
    }

    public void setRightDisable() {
        navigationBar.setRightLabelEnable(false);
        navigationBar.setRightLabelTextColor(mContext.getResources().getColor(R.color.grey_999999));
    }

    public void setRightEnable() {
        navigationBar.setRightLabelEnable(true);
        navigationBar.setRightLabelTextColor(mContext.getResources().getColor(R.color.main_red));
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back leaves the mode and clears the checks instead of closing the
        // screen.
        if (isDel) {
            clearState();
            hideDel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 初始化按钮与删除按钮
     */
    public void notifyDataSetChanged() {
        // The adapter is told the current mode before it redraws, so its rows reflect delete mode.
        groupUserAdapter.setState(isDel);
        groupUserAdapter.notifyDataSetChanged();
    }

    /**
     * 把列表重新排序一遍
     */
    public void setList() {
        // This rebuilds the index and the sort order, then stops the refresh indicator and
        // redraws.
        processUserList();
        refreshComplete();
        groupUserAdapter.notifyDataSetChanged();
    }

    /**
     * 退出编辑时或者删除之后要把选中状态去掉
     */
    public void clearState() {
        // The flags and the adapter's checked list are reset; the adapter shows them on its next refresh.
        for (int i = 0; i < allYGWktGroupMemberList.size(); i++) {
            // The flags and the adapter's checked list are reset together, so the next delete mode
            // starts empty.
            allYGWktGroupMemberList.get(i).isChecked = false;
        }
        groupUserAdapter.getCheckedList().clear();
    }


    /**
     * The dialog lists the blacklist_item strings, and no dialog appears when that array is empty.
     * On confirm, the blacklist flag is true when any selected text is one of those items.
     */
    public void removeDelData() {
        final List<String> textList = new ArrayList<>();
        //显示警告对话框
        String[] blackListItem = this.mContext.getResources().getStringArray(R.array.blacklist_item);
        if (blackListItem != null && blackListItem.length > 0) {
            for (int i = 0; i < blackListItem.length; i++) {
                textList.add(blackListItem[i]);
            }

            String title = this.mContext.getResources().getString(R.string.delete_group_members_alert);
            String positiveText = this.mContext.getResources().getString(R.string.remove_members_from_group);
            String negativeText = this.mContext.getResources().getString(R.string.cancel);
            final DialogDelGroupMembersAdapter adapter = new DialogDelGroupMembersAdapter(this.mContext, textList);
            DialogFactory.showCommonListDialog(mContext, title, negativeText, positiveText, adapter, new DialogFactory.OnWhichListener() {
                @Override
                public void onConfirmClick(int id) {
                    switch (id) {
                        // Only confirm id 1 goes on to delMember; any other id leaves the members
                        // untouched.
                        case 1:

                            boolean blackListChecked = false;
                            List<String> selectText = adapter.getSelectText();
                            if (selectText != null && selectText.size() > 0) {
                                for (int i = 0; i < textList.size(); i++) {
                                    String text = textList.get(i);
                                    if (selectText.contains(text)) {
                                        blackListChecked = true;
                                    }
                                }
                            }
                            delMember(delList, blackListChecked);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

}
