/*
 * Lays out the settings rows and sends taps on them to one onClick switch. Five rows push their
 * own screens. The update row asks the update agent and shows either its dialog or a
 * latest-version toast. Log out clears the user, returns RESULT_OK and closes. onResume shows log
 * out only while a user is signed in.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UserUtils;

import com.bratavik.framework.swordfish.util.PackageInfoUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * Settings, opened from home's drawer: language, help, legal notice, feedback, update check, the
 * server host (when Urls.NEED_SHOW_CHANGE_HOST) and, for a signed-in user, log out.
 */
public class SystemSettingActivity extends BaseActivity implements OnClickListener {

	@Override
	protected int getLayoutID() {
		return R.layout.activity_system_setting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navigationBar.showBackButton();
		navigationBar.setTitle(getString(R.string.menu_setting));
		((TextView) findViewById(R.id.tv_setting_version)).setText(PackageInfoUtils.getVersionName(this));
		findViewById(R.id.ll_setting_host).setVisibility(Urls.NEED_SHOW_CHANGE_HOST ? View.VISIBLE : View.GONE);
		// The host row gets its listener even when hidden; a hidden row cannot be tapped.
		int[] rows = {R.id.ll_setting_language, R.id.ll_setting_help, R.id.ll_setting_legal, R.id.ll_setting_feedback,
				R.id.ll_setting_update, R.id.ll_setting_host, R.id.btn_setting_logout};
		for (int id : rows) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume rather than once, so a sign-in or sign-out on a pushed screen
		// shows on return.
		boolean signedIn = ValmevexApplication.getApplication().getYgUser() != null;
		findViewById(R.id.btn_setting_logout).setVisibility(signedIn ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_setting_language:
			pushActivity(LanguageSelectActivity.class);
			break;
		case R.id.ll_setting_help:
			pushActivity(SettingHelpActivity.class);
			break;
		case R.id.ll_setting_legal:
			pushActivity(SettingLegalActivity.class);
			break;
		case R.id.ll_setting_feedback:
			pushActivity(FeedBackActivity.class);
			break;
		case R.id.ll_setting_host:
			pushActivity(ChangeHostActivity.class);
			break;
		case R.id.ll_setting_update:
			// The listener is set before forceUpdate so the check's result reaches it. Status 0
			// shows the agent's dialog; every other status shows the latest-version toast.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
					if (updateStatus == 0) {
						UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					} else {
						ToastUtils.show(mContext, getString(R.string.setting_latest_version));
					}
				}
			});
			UmengUpdateAgent.forceUpdate(this);
			break;
		case R.id.btn_setting_logout:
			// Both the stored user and the logoutHX session are cleared before the opener gets
			// RESULT_OK.
			UserUtils.cleanUser();
			UserUtils.logoutHX();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
