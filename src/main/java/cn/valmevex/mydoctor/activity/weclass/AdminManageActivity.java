/*
 * Lists a group's current admins and lets the user delete some or open AdminAddActivity to promote
 * more. The group ID comes from the intent; checkData and loadDataFromServer fill
 * allYGWktGroupMemberList with ADMIN-role entries and also record the signed-in user's own entry
 * as adminSelf. The right label toggles delete mode through the isDel flag: showDel takes the
 * user's own entry out of the list, and hideDel puts it back. Deletion asks for confirmation,
 * sends one PUT with a DEL action per checked member, and on success removes them locally. A
 * RESULT_OK back from the add screen triggers a full reload.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.GroupUserAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.configs.EaseMobConfig;
import cn.valmevex.mydoctor.framework.BaseSwipeRefreshListActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.model.YGWktGroupMember;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.YGWktPinYinComparator;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级管理员管理
 */
public class AdminManageActivity extends BaseSwipeRefreshListActivity implements View
    .OnClickListener{

    GroupUserAdapter                groupUserAdapter;       // 班级自定义适配器
    LinearLayout                    addAdmin;               // 添加管理员
    /**
     * Admins shown in the list. The adapter receives this same list object, so edits here change
     * the rows.
     */
    List<YGWktGroupMember>          allYGWktGroupMemberList = new ArrayList<YGWktGroupMember>();
    /**
     * Members chosen for deletion, taken from the adapter's checked list when the right label is
     * pressed in delete mode and read again by delAdmin after the dialog.
     */
    List<YGWktGroupMember>          delList = new ArrayList<>();       // 待删除成员列表

    private ValmevexApplication        mYGApp = ValmevexApplication.getApplication();
    private YGUser                  mYGUser;               // 登录用户信息
    /**
     * The signed-in user's own member record, set in loadDataFromServer whenever a member's userId
     * matches the logged-in user's id, whatever that member's role.
     */
    YGWktGroupMember                adminSelf;
    private String                  mWeGroupID;
    /**
     * True while delete mode is active. It controls the right label's action, the back key, the
     * adapter state and whether the user's own entry is listed.
     */
    private boolean                 isDel;
    private static final int        REQUEST_CODE_ADMIN_ADD = 101;

    public AdminManageActivity() {
        super(R.layout.activity_group_admin_info, R.id.widget_navigation_bar,
            R.id.widget_pull_to_refresh_user);
    }

    private void delAdmin(List<YGWktGroupMember> list){
        if(list != null && list.size() > 0 && !TextUtils.isEmpty(mWeGroupID)){
            showProgressDialog();
            List<Map<String, String>> body = new ArrayList<>();
            for (int i = 0; i < list.size(); i++){
                YGWktGroupMember ygWktGroupMember = list.get(i);
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("action", EaseMobConfig.GroupUserAction.DEL.toString());
                hashMap.put("memberId", ygWktGroupMember.id);
                body.add(hashMap);
            }
            // The DEL body has the same shape as the one AdminAddActivity sends, one map per
            // member with action and memberId.
            new PUTTRequest<Object>("/wkt/group/:id/members", mWeGroupID, body,
                new HTTPResponseListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(Object data) {
                    // The deleted members are removed from the local list instead of reloading, so
                    // the list updates without another GET.
                    allYGWktGroupMemberList.removeAll(delList);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressDialog();
                            setList();
                            // hideDel also leaves delete mode and adds the user's own entry back
                            // if it is an admin.
                            hideDel();
                        }
                    });
                }
            });
        }else{
            finish();
        }
    }

    public void checkData() {
        if (!TextUtils.isEmpty(mWeGroupID)){
            loadDataFromServer();
        }
        else{
            allYGWktGroupMemberList.clear();
            groupUserAdapter.clearData();
            setRightDisable();
            setList();
        }
    }

    /**
     * Unchecks every listed member and empties the adapter's checked list, so the next delete mode
     * or the next view starts with nothing selected.
     */
    public void clearState(){
        for (int i = 0; i < allYGWktGroupMemberList.size(); i++){
            allYGWktGroupMemberList.get(i).isChecked = false;
        }
        groupUserAdapter.getCheckedList().clear();
    }

    @NonNull
    @Override
    protected SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkData();
            }
        };
    }

    /**
     * 退出删除状态
     */
    public void hideDel(){
        navigationBar.setRightLabel(mContext.getResources().getString(R.string.user_del));
        addAdmin.setVisibility(View.VISIBLE);
        isDel = false;
        // Adds the own entry back at the end if it is an admin and missing. notifyDataSetChanged
        // then refreshes the list.
        if(adminSelf != null && adminSelf.role.equals(YGWktGroupMember.Role.ADMIN.toString())
            && !allYGWktGroupMemberList.contains(adminSelf)){
            allYGWktGroupMemberList.add(adminSelf);
        }
        notifyDataSetChanged();
        setRightEnable();
        // The append position is only temporary: notifyDataSetChanged sorts the list, so the
        // user's own entry lands in its sorted place.
        mListView.smoothScrollToPosition(0);
    }

    @Override
    public void initData() {
        List<YGWktGroupMember> cList = new ArrayList<>();
        groupUserAdapter = new GroupUserAdapter(mContext, cList, allYGWktGroupMemberList, new
            GroupUserAdapter.SelectListener() {

            @Override
            public void hasSelect() {
                setRightEnable();
            }

            @Override
            public void noSelect() {
                setRightDisable();
            }
        });
        setDataSource(groupUserAdapter);
        mWeGroupID = getIntent().getStringExtra("weGroupID");
        checkData();
        // The signed-in user, read in loadDataFromServer's success callback to find adminSelf.
        mYGUser = mYGApp.getYgUser();
    }

    @Override
    protected void initTitleBar() {
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(R.string.group_manage_admin));
        navigationBar.setRightLabel(mContext.getResources().getString(R.string.user_del));
        navigationBar.setRightLabelClick(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In delete mode the button deletes, and does nothing when no row is checked.
                // Otherwise it clears old checks and enters delete mode.
                if(isDel){
                    delList = groupUserAdapter.getCheckedList();
                    if(delList != null && delList.size() > 0){
                        removeDelData();
                    }
                }else{
                    clearState();
                    showDel();
                }
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        addAdmin = (LinearLayout) findViewById(R.id.ll_add_admin);
        addAdmin.setOnClickListener(this);
    }

    public void loadDataFromServer() {
        allYGWktGroupMemberList.clear();
        groupUserAdapter.clearData();
        setRightDisable();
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
                // Unlike AdminAddActivity, a null response only stops the refresh animation; the
                // list stays cleared and the right label stays disabled.
                if(ygWktGroupMembers == null){
                    refreshComplete();
                    return;
                }
                for (int i = 0; i < ygWktGroupMembers.size(); i++){
                    YGWktGroupMember ygWktGroupMember = ygWktGroupMembers.get(i);
                    if(mYGUser != null && !TextUtils.isEmpty(ygWktGroupMember.userId) && ygWktGroupMember
                        .userId.equals(mYGUser.id)){
                        adminSelf = ygWktGroupMember;
                        // During delete mode the user's own entry is left out, so a refresh in
                        // that mode cannot show it as a deletable row.
                        if(isDel){
                            continue;
                        }
                    }
                    // Only ADMIN-role entries are listed; ordinary members belong to the add
                    // screen.
                    if(ygWktGroupMember.role.equals(YGWktGroupMember.Role.ADMIN.toString())){
                        allYGWktGroupMemberList.add(ygWktGroupMember);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setList();
                    }
                });
                // The label is enabled when the server returned any member at all, counting
                // non-admins, and only outside delete mode, where a selection is required first.
                if(!isDel && ygWktGroupMembers.size() > 0){
                    setRightEnable();
                }
            }
        });
    }

    /**
     * Sorting comes first, then the adapter is switched to match isDel, then the rows redraw, so
     * each redraw shows the sorted list in the current mode.
     */
    public void notifyDataSetChanged(){
        processUserList();
        groupUserAdapter.setState(isDel);
        groupUserAdapter.notifyDataSetChanged();
    }

    /**
     * Gives each admin its index letter ("#" when not A-Z) and sorts the list by it.
     */
    private void processUserList() {
        for (YGWktGroupMember member : allYGWktGroupMemberList) {
            String letter = StringsUtils.getPinYinFirstLetter(member.nickName);
            // Only the first character is tested, so a helper result starting with A–Z is kept
            // whole; an empty result or any other first character gives "#".
            boolean isOK = !TextUtils.isEmpty(letter) && letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z';
            member.firstLetter = isOK ? letter : "#";
        }
        Collections.sort(allYGWktGroupMemberList, new YGWktPinYinComparator());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_ADMIN_ADD:
                // AdminAddActivity sets RESULT_OK only after a successful upgrade, so cancelling
                // there leaves this list unchanged.
                if(resultCode == Activity.RESULT_OK){
                    checkData();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back leaves the mode and drops the selection instead of closing the
        // screen.
        if(isDel){
            clearState();
            hideDel();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_add_admin:
                // 添加管理员
                Intent intent = new Intent(mContext,AdminAddActivity.class);
                intent.putExtra("weGroupID", mWeGroupID);
                startActivityForResult(intent, REQUEST_CODE_ADMIN_ADD);
                break;
        }
    }

    public void removeDelData(){
        String title = mContext.getResources().getString(R.string.sure_del);
        String content = mContext.getResources().getString(R.string.waring_del_group_user);
        String confirm = mContext.getResources().getString(R.string.dialog_del);
        String cancel = mContext.getResources().getString(R.string.dialog_cancel);
        // The cancel label is passed before the confirm label; which == 1 starts the deletion, and
        // any other value closes the dialog with no request.
        DialogFactory.showCommDialog(mContext, title, content, cancel, confirm,
            false, new DialogFactory.OnWhichListener() {
            @Override
            public void onConfirmClick(int which) {
                switch (which) {
                    case 1:
                        // delList was set by the right-label handler just before this dialog
                        // opened.
                        delAdmin(delList);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setList() {
        // Ends the refresh animation first, then sorts and redraws through notifyDataSetChanged.
        refreshComplete();
        notifyDataSetChanged();
    }

    public void setRightDisable() {
        navigationBar.setRightLabelEnable(false);
        navigationBar.setRightLabelTextColor(mContext.getResources().getColor(R.color.text_gray));
    }

    public void setRightEnable() {
        navigationBar.setRightLabelEnable(true);
        navigationBar.setRightLabelTextColor(mContext.getResources().getColor(R.color.text_blue));
    }

    public void showDel(){
        navigationBar.setRightLabel(mContext.getResources().getString(R.string.user_del_cancel));
        addAdmin.setVisibility(View.GONE);
        isDel = true;
        // The user's own entry is removed so it cannot be checked and deleted; hideDel restores
        // it.
        if(allYGWktGroupMemberList.contains(adminSelf)){
            allYGWktGroupMemberList.remove(adminSelf);
        }
        notifyDataSetChanged();
        // Delete stays disabled until the adapter's hasSelect callback reports a checked row.
        setRightDisable();
        mListView.smoothScrollToPosition(0);
    }
}
