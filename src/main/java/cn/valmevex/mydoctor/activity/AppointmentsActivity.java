/*
 * Screen for the appointment list, whose content comes from the AppointmentListFragment declared
 * in the layout. onCreate sets the title, looks up that fragment and reads the type extra. When
 * type equals NotificationConfig.PUSH_TYPE, pressing back starts HomeActivity before the default
 * back handling. onResume and onPause report the page to both analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.fragment.AppointmentListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 预约单界面
 * 
 * 
 */
public class AppointmentsActivity extends BaseActivity {

	private AppointmentListFragment appointmentListFragment;

	/**
	 * Stays null when the Intent carries no type extra.
	 */
	private String type;  //点击推送消息的type值

	@Override
	protected int getLayoutID() {
		return R.layout.activity_appointments;
	}

	private void initFragment() {
		// Looked up by id rather than created here, so the layout must declare the fragment under
		// fragment_appointmentlist.
		appointmentListFragment = (AppointmentListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_appointmentlist);

	}

	private void initTitleBar() {
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_appointments_activity));
		navigationBar.showBackButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTitleBar();
		initFragment();
		initData();
	}

	public void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getStringExtra("type");
		}
	}

	@Override
	public void onBackPressed() {
		// Any other type, or none, takes only the default back path.
		if (!TextUtils.isEmpty(type)
				&& NotificationConfig.PUSH_TYPE.equals(type)) {
			Intent intent = new Intent(AppointmentsActivity.this,
					HomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("AppointmentsActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.title_appointments_activity));
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("AppointmentsActivity");	
		StatService.onPageStart(this, mContext.getResources().getString(R.string.title_appointments_activity));
	}


}
