/*
 * Hosts a DoctorListFragment filtered by department and hospital ids from the launching intent,
 * titled by the intent's title extra, and reports page start and end to two analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.DoctorListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * @ClassName: DoctorListActivity
 * @Description: 更多名医
 */
public class DoctorListActivity extends BaseActivity {
	
	/** 获取医院的key */
	public static final String KEY_HOSPITAL_ID = "hospitalID";
	/** 获取科室的key */
	public static final String KEY_DEPARTMENT_ID = "departmentID";

	/** 获取标题的key */
	public static final String KEY_TITLE = "title";
	
	private DoctorListFragment doctorListFragment;
	private String departmentID;
	private String mHospitalId;
	
	@Override
	protected int getLayoutID() {
		return R.layout.activity_doctor_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		// initData replaces the default title set in initTitleBar and must run before
		// initDoctorListFragment, which reads the ids.
		initData();
		initDoctorListFragment();
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.doctor_more_title));
	}

	private void initData() {
		Intent intent = getIntent();
		// Missing extras give null ids, passed unchanged to the fragment.
		departmentID = intent.getStringExtra(KEY_DEPARTMENT_ID);
		mHospitalId = intent.getStringExtra(KEY_HOSPITAL_ID);
		String title = intent.getStringExtra(KEY_TITLE);
		navigationBar.setTitle(title);
	}

	private void initDoctorListFragment() {
		doctorListFragment = DoctorListFragment.newInstance(
				departmentID,mHospitalId);
		// Replaces whatever fills fl_doctor_list, under tag "LIST"; commitAllowingStateLoss lets
		// the commit go through even after state is saved, though such a transaction can be lost
		// on restore.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_doctor_list, doctorListFragment,"LIST")
				.commitAllowingStateLoss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(
				R.string.doctor_more_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(
				R.string.doctor_more_title));
	}

}
