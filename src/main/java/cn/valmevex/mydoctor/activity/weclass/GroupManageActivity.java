/*
 * Group management hub: reads the group ID from the intent and shows two entries. One opens
 * AdminManageActivity and the other opens MemberManageActivity, each receiving the same group ID
 * under "weGroupID".
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;

public class GroupManageActivity extends BaseActivity implements View.OnClickListener{

    private String              mWeGroupID;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_group_manage;
    }

    private void initData(){
        mWeGroupID = getIntent().getStringExtra("weGroupID");
    }

    private void initTitleBar(){
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(R.string.group_manage));
    }

    private void initView(){
        LinearLayout llAdmin = (LinearLayout) findViewById(R.id.ll_group_admin_setting);
        LinearLayout llMuteMember = (LinearLayout) findViewById(R.id.ll_group_mute_member);
        llAdmin.setOnClickListener(this);
        llMuteMember.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        initView();
        // The group ID is read only here, and it is used only at click time, so running this after
        // the views are set up still supplies it to both screens.
        initData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_group_admin_setting:
                // 班级管理员
                Intent adminIntent = new Intent(mContext, AdminManageActivity.class);
                // Both target screens read the group ID from the "weGroupID" extra; without it
                // they show an empty list.
                adminIntent.putExtra("weGroupID", mWeGroupID);
                startActivity(adminIntent);
                break;
            case R.id.ll_group_mute_member:
                // 成员管理
                Intent muteIntent = new Intent(mContext, MemberManageActivity.class);
                muteIntent.putExtra("weGroupID", mWeGroupID);
                startActivity(muteIntent);
                break;
        }
    }
}
