/*
 * Shows the group's ordinary members in a list and lets the user pick some to promote to admin. On
 * start, initData builds the adapter, reads the group ID from the intent and calls checkData,
 * which either clears everything or runs loadDataFromServer. That request keeps only MEMBER-role
 * entries in allYGWktGroupMemberList, then setList assigns index letters, fills the side bar,
 * sorts and refreshes. The confirm label is enabled only while the adapter reports a selection.
 * Confirm sends one PUT carrying an UPGRADE action for each checked member, and on success returns
 * RESULT_OK to the caller.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.GroupUserAdapter;
import cn.valmevex.mydoctor.easemob.configs.EaseMobConfig;
import cn.valmevex.mydoctor.framework.BaseSwipeRefreshListActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGWktGroupMember;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.YGWktPinYinComparator;
import cn.valmevex.mydoctor.view.widget.SideBar;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从班级成员中选择并添加管理员
 */
public class AdminAddActivity extends BaseSwipeRefreshListActivity implements View
    .OnClickListener{

    /**
     * Letter index beside the list; touching a letter scrolls to the first member filed under it.
     */
    SideBar                  sbUser;                 // 字母选项条
    GroupUserAdapter         groupUserAdapter;       // 班级自定义适配器
    /**
     * Members shown for selection. The adapter receives this same list object, so clearing or
     * sorting it here changes what the adapter shows.
     */
    List<YGWktGroupMember>   allYGWktGroupMemberList = new ArrayList<YGWktGroupMember>();

    private String          mWeGroupID;

    public AdminAddActivity() {
        super(R.layout.activity_group_user_select, R.id.widget_navigation_bar,
            R.id.widget_pull_to_refresh_user);
    }


    /**
     * Builds one map per chosen member, each holding the UPGRADE action and the member id; for
     * example, two checked members with ids "a" and "b" give a two-entry body. With nothing chosen
     * or no group ID, the screen closes without a request.
     */
    private void addAdmin(List<YGWktGroupMember> list) {
        if(list != null && list.size() > 0 && !TextUtils.isEmpty(mWeGroupID)){
            showProgressDialog();
            List<Map<String, String>> body = new ArrayList<>();
            for (int i = 0; i < list.size(); i++){
                YGWktGroupMember ygWktGroupMember = list.get(i);
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("action", EaseMobConfig.GroupUserAction.UPGRADE.toString());
                hashMap.put("memberId", ygWktGroupMember.id);
                body.add(hashMap);
            }
            // The path template and the group ID are passed separately to PUTTRequest, unlike the
            // GET below, which substitutes ":id" itself.
            new PUTTRequest<Object>("/wkt/group/:id/members", mWeGroupID, body,
                new HTTPResponseListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the progress dialog is hidden, so the user stays on the
                    // screen with the same selection and can retry.
                    super.onErrorResponse(error);
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(Object data) {
                    // Result and finish run on the UI thread because the callback may arrive on
                    // another thread; RESULT_OK is what makes AdminManageActivity reload its list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            });
        }else{
            // Reached when nothing is checked or the group ID is missing; the screen closes
            // without setting a result, so the caller does not reload.
            finish();
        }
    }


    /**
     * With no group ID there is nothing to fetch, so the list is emptied, confirm is disabled and
     * setList hides the side bar and ends the refresh animation.
     */
    public void checkData() {
        if (!TextUtils.isEmpty(mWeGroupID)){
            loadDataFromServer();
        }
        else{
            allYGWktGroupMemberList.clear();
            groupUserAdapter.clearData();
            setConfirmDisable();
            setList();
        }
    }

    @NonNull
    @Override
    protected SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh repeats the same check-and-load path as the first load.
                checkData();
            }
        };
    }

    @Override
    protected void initData() {
        List<YGWktGroupMember> cList = new ArrayList<>();
        // The adapter must exist before checkData runs, because both branches of checkData call
        // groupUserAdapter.clearData.
        groupUserAdapter = new GroupUserAdapter(mContext, cList, allYGWktGroupMemberList, new
            GroupUserAdapter.SelectListener() {

            @Override
            public void hasSelect() {
                setConfirmEnable();
            }

            @Override
            public void noSelect() {
                setConfirmDisable();
            }
        });
        // True is the same value AdminManageActivity passes while in delete mode, where rows are
        // picked through getCheckedList; here rows can be picked from the start.
        groupUserAdapter.setState(true);
        setDataSource(groupUserAdapter);
        // The group ID has to be read before checkData, since checkData decides between loading
        // and clearing based on it.
        mWeGroupID = getIntent().getStringExtra("weGroupID");
        checkData();
    }

    @Override
    protected void initTitleBar() {
        navigationBar.setTitle(mContext.getResources().getString(R.string.group_manage_admin));
        navigationBar.setRightLabel(mContext.getResources().getString(R.string.confirm));
        navigationBar.setLeftLabel(mContext.getResources().getString(R.string.cancel));
        navigationBar.setRightLabelClick(this);
        navigationBar.setLeftLabelClick(this);
        // Confirm starts disabled; the adapter's hasSelect callback is the only path that enables
        // it.
        setConfirmDisable();
    }

    @Override
    protected void initView() {
        super.initView();
        sbUser = (SideBar) findViewById(R.id.sb_user);
        // 设置字母滑动监听事件
        sbUser.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = groupUserAdapter.getPositionForSection(s.charAt(0));
                // -1 means no member is filed under the touched letter, so the list does not move;
                // otherwise the list view is selected one row past the adapter position.
                if (position != -1) {
                    mListView.setSelection(position + 1);
                }
            }
        });
    }

    public void loadDataFromServer() {
        // The old entries and any selection are dropped before the request, so a failed request
        // leaves an empty list with confirm disabled.
        allYGWktGroupMemberList.clear();
        groupUserAdapter.clearData();
        setConfirmDisable();
        HTTPRequestParams params = new HTTPRequestParams();
        new GETTRequest<List<YGWktGroupMember>>("/wkt/group/:id/members".replace(":id", mWeGroupID),
            params, new HTTPResponseListener<List<YGWktGroupMember>>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                refreshComplete();
            }

            @Override
            public void onSuccess(List<YGWktGroupMember> ygWktGroupMembers) {
                // A null response is treated as empty, so setList still runs, the side bar is
                // hidden and the refresh ends.
                if(ygWktGroupMembers == null){
                    ygWktGroupMembers = new ArrayList<>();
                }
                for (int i = 0; i < ygWktGroupMembers.size(); i++){
                    YGWktGroupMember ygWktGroupMember = ygWktGroupMembers.get(i);
                    // Only MEMBER-role entries are offered, so existing admins and any other role
                    // never appear in this picker.
                    if(ygWktGroupMember.role.equals(YGWktGroupMember.Role.MEMBER.toString())){
                        allYGWktGroupMemberList.add(ygWktGroupMember);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setList();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.nav_btn_left_label:
                onBackPressed();
                break;
            case R.id.nav_btn_right_label:
                // Whatever the adapter holds as checked is sent as-is; an empty list makes
                // addAdmin close the screen.
                List<YGWktGroupMember> checkedlist = groupUserAdapter.getCheckedList();
                addAdmin(checkedlist);
                break;
        }
    }

    public void setConfirmDisable() {
        navigationBar.setRightLabelEnable(false);
        navigationBar.setRightLabelTextColor(mContext.getResources().getColor(R.color.text_gray));
    }

    public void setConfirmEnable() {
        navigationBar.setRightLabelEnable(true);
        navigationBar.setRightLabelTextColor(mContext.getResources().getColor(R.color.text_blue));
    }

    /**
     * Letters are assigned and the list sorted before the adapter is notified, so the rows redraw
     * in sorted order.
     */
    public void setList() {
        processUserList();
        refreshComplete();
        groupUserAdapter.notifyDataSetChanged();
    }

    /**
     * 对数据进行排序
     */
    private void processUserList() {
        // An empty list hides the side bar, so it never shows letters with no members.
        if (allYGWktGroupMemberList != null && allYGWktGroupMemberList.size() > 0) {
            List<String> letterList = new ArrayList<String>();// 定义拼音索引集合
            for (YGWktGroupMember ygWktGroupMember : allYGWktGroupMemberList) {
                String pinYinFirstLetter = StringsUtils.getPinYinFirstLetter(ygWktGroupMember
                    .nickName);
                if(!TextUtils.isEmpty(pinYinFirstLetter)){
                    char letter = pinYinFirstLetter.charAt(0);
                    // Only the first character is checked, but the whole helper result is stored;
                    // anything not starting with A–Z, or an empty result, is filed under "#".
                    if(letter >= 'A' && letter <= 'Z'){
                        ygWktGroupMember.firstLetter = pinYinFirstLetter;
                    }else{
                        ygWktGroupMember.firstLetter = "#";
                    }
                }else{
                    ygWktGroupMember.firstLetter = "#";
                }
                // letterList keeps one entry per letter, so three members filed under "A" add "A"
                // once.
                if (!letterList.contains(ygWktGroupMember.firstLetter)) {
                    letterList.add(ygWktGroupMember.firstLetter);
                }
                // 根据首字母排序
                Collections.sort(letterList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        // 以#为最后
                        int level;
                        // "#" always sorts after any letter; two "#" values never meet here
                        // because duplicates are not added. For example, letters "Z", "#", "A"
                        // order as A, Z, #.
                        if (lhs.equals("#")) {
                            level = 1;
                        } else if (rhs.equals("#")) {
                            level = -1;
                        } else {
                            level = lhs.compareTo(rhs);
                        }
                        return level;
                    }
                });

                // The side bar is handed the current sorted letter set on each pass, so after the
                // last member it holds every distinct letter.
                String[] arrSideBar = new String[letterList.size()];
                sbUser.setSectionUpCase(letterList.toArray(arrSideBar));
            }
            // The members themselves are sorted by YGWktPinYinComparator once all their
            // firstLetter values are set.
            Collections.sort(allYGWktGroupMemberList, new YGWktPinYinComparator()); // 根据字母排序
            sbUser.setVisibility(View.VISIBLE);
        } else {
            sbUser.setVisibility(View.GONE);
        }
    }
}
