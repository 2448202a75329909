/*
 * Shows a group's settings screen with a do-not-disturb toggle and a quit button. onCreate reads
 * two group ids from the launching Intent and closes at once when "groupId" is empty. Otherwise it
 * loads or creates the UserGroupNotice record for the current user and group; the toggle flips
 * this record and saves it through CommonUtils.importUserNotice. Quitting sends a DELETE request
 * for "weGroupID". On success it broadcasts a group change, sets RESULT_OK, finishes the first
 * ChatActivity in the application's activity list and then itself. blockGroup blocks or unblocks
 * group messages on a background thread, choosing the direction from the same notice flag.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.activity.ChatActivity;
import cn.valmevex.mydoctor.easemob.domain.UserGroupNotice;
import cn.valmevex.mydoctor.easemob.utils.CommonUtils;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.DELETETRequest;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.easemob.chat.EMGroupManager;

import java.util.List;

/**
 * 群设置.
 */
public class GroupSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * mWeGroupID is used only by the quit request, while mGroupID keys the notice record and the
     * EMGroupManager block calls.
     */
    private String mWeGroupID;
    private String mGroupID;
    private YGUser mYGUser;
    /**
     * The application object supplies both the logged-in user and the list of open activities that
     * finishChat searches.
     */
    private ValmevexApplication mYGApp = ValmevexApplication.getApplication();
    private ImageView ivDoNotDisturb;

    /**
     * This stays null until checkDoNotDisturb finds a logged-in user; onClick treats null as not
     * yet loaded and retries the lookup instead of toggling.
     */
    private UserGroupNotice mUserGroupNotice;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_weclass_group_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before initData, because checkDoNotDisturb sets the image on
        // ivDoNotDisturb.
        initTitleBar();
        initView();

        initData();
    }

    private void initTitleBar() {
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(R.string.menu_setting));
    }

    private void initView() {
        LinearLayout llDoNotDisturb = (LinearLayout) findViewById(R.id.llDoNotDisturb);
        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        ivDoNotDisturb = (ImageView) findViewById(R.id.ivDoNotDisturb);

        llDoNotDisturb.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    private void initData() {
        final Intent intent = getIntent();
        mGroupID = intent.getStringExtra("groupId");
        mWeGroupID = intent.getStringExtra("weGroupID");
        // Without a groupId no notice record can be keyed, so the screen is closed.
        if (!TextUtils.isEmpty(mGroupID)) {
            // 获取用户信息
            mYGUser = mYGApp.getYgUser();
            // 检查是否是“免打扰”
            checkDoNotDisturb();
        } else {
            finish();
        }
    }

    /**
     * A notice that is already held is reused. Otherwise a probe carrying groupID and userID is
     * passed to CommonUtils.getUserGroupNotice. When nothing is stored, the probe itself becomes
     * the record, with an id taken from the current time in milliseconds.
     */
    private void checkDoNotDisturb() {
        if (mUserGroupNotice == null) {
            UserGroupNotice notice = new UserGroupNotice();
            notice.groupID = mGroupID;
            if (mYGUser != null) {
                notice.userID = mYGUser.id;

                mUserGroupNotice = CommonUtils.getUserGroupNotice(notice);
                if (mUserGroupNotice == null) {
                    mUserGroupNotice = notice;
                    // The new record is not saved here; it is first written when the toggle calls
                    // importUserNotice.
                    mUserGroupNotice.id = String.valueOf(System.currentTimeMillis());
                }
                setOpenDoNotDisturb(mUserGroupNotice.hasOpenDoNotDisturb);
            } else {
                // With no logged-in user, the login screen opens and this one closes, leaving
                // mUserGroupNotice null.
                pushActivity(LoginActivity.class);
                finish();
            }
        } else {
            setOpenDoNotDisturb(mUserGroupNotice.hasOpenDoNotDisturb);
        }
    }

    private void setOpenDoNotDisturb(boolean isOpen) {
        // This only changes the icon; saving is left to the caller.
        ivDoNotDisturb.setImageResource(isOpen ? R.drawable.icon_open_real : R.drawable.icon_close_real);
    }

    @Override
    public void onBackPressed() {
        // Result code 26 is set before the default back handling finishes the activity, so the
        // caller receives it in onActivityResult.
        setResult(26);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.llDoNotDisturb:
                if (mUserGroupNotice != null) {
                    // The flag is flipped in memory first, then the icon is updated, then the
                    // whole record is saved.
                    mUserGroupNotice.hasOpenDoNotDisturb = !mUserGroupNotice.hasOpenDoNotDisturb;
                    setOpenDoNotDisturb(mUserGroupNotice.hasOpenDoNotDisturb);
                    CommonUtils.importUserNotice(mUserGroupNotice);
                } else {
                    checkDoNotDisturb();
                }
                break;
            case R.id.btnLogout:
                // When weGroupID is empty the button does nothing. Only onSuccess is overridden,
                // so none of the closing steps run if the request fails.
                if (!TextUtils.isEmpty(mWeGroupID)) {
                    new DELETETRequest("/wkt/group/:id/members", mWeGroupID, new HTTPResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            ToastUtils.show(mContext, mContext.getResources().getString(R.string.quit_group_success));

                            // 刷新主页，退群
                            CommonUtils.sendGroupChangeBroadcastReceiver(mContext);
                            // 返回刷新界面
                            setResult(RESULT_OK);
                            // 关闭“聊天页面”界面,因为已经退群了, “聊天页面”显然已经不需要了。
                            finishChat();

                            finish();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private void blockGroup() {
        // The direction depends on the flag: a true flag unblocks and a false one blocks. The SDK
        // call runs off the main thread, and the progress dialog is hidden on the UI thread in
        // both the success and exception paths.
        if (mUserGroupNotice.hasOpenDoNotDisturb) {// 若已经是“群屏蔽”，则取消对该群的“屏蔽”
            showProgressDialog(R.string.action_req_ing_cancel_block_group);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EMGroupManager.getInstance().unblockGroupMessage(mGroupID);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                            }
                        });

                    }
                }
            }).start();
        } else {// 否则屏蔽该群。
            showProgressDialog(R.string.action_req_ing_block_group);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EMGroupManager.getInstance().blockGroupMessage(mGroupID);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                            }
                        });

                    }
                }
            }).start();
        }
    }

    /**
     * 关闭“聊天页面”
     */
    public void finishChat() {
        // If the application or its activity list is null or empty, no chat screen is closed.
        if (mYGApp != null) {
            List<Activity> activityList = mYGApp.getActivitieList();
            if (activityList != null && activityList.size() > 0) {
                // This finishes only the first ChatActivity found in the app's activity list, and
                // the break stops the search there. Its RESULT_OK also closes the class screen.
                for (int i = 0; i < activityList.size(); i++) {
                    Activity activity = activityList.get(i);
                    if (activity instanceof ChatActivity) {// 关闭“聊天页面”界面,因为已经退群了, “聊天页面”显然已经不需要了。
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        break;
                    }
                }
            }
        }
    }
}
