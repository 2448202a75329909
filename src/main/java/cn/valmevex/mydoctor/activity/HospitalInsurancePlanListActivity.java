/*
 * Shows one hospital's insurance plan list by placing a list fragment, built from a hospital ID,
 * into this screen's container. The ID comes from a static field that another screen sets before
 * starting this one, or else from the intent's "id" extra. onCreate sets up the title bar, then
 * resolves the ID, then adds the fragment, and the fragment needs the ID, so this order matters.
 * Page-view analytics start in onResume and end in onPause.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.HospitalInsurancePlanListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class HospitalInsurancePlanListActivity extends BaseActivity {
	
	public String mHospitalID;
	/**
	 * One-shot handoff slot: initData reads it and then clears it, so a later launch that sets no
	 * value falls back to the intent extra.
	 */
	public static String mStaticHospitalID;
	
	HospitalInsurancePlanListFragment fragment;
	
	@Override
	protected int getLayoutID() {
		return R.layout.hospital_insurance_list_activity;
		
	}
	
	protected void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.hospital_insurance_plan_list_title));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initData();
		initHospitalInsurancePlanFragment();
	}
	
	private void initData() {
		if(!TextUtils.isEmpty(mStaticHospitalID)){
			// id通过静态变量传入
			mHospitalID = mStaticHospitalID;
			mStaticHospitalID = null;
		} else{
			// id通过intent传入
			Intent intent = getIntent();
			mHospitalID = intent.getStringExtra("id");
		}
	}
	
	private void initHospitalInsurancePlanFragment() {
		// With no ID from either source, no fragment is added and the container stays empty.
		if(!TextUtils.isEmpty(mHospitalID)){
			fragment = HospitalInsurancePlanListFragment.newInstance(mHospitalID);
			// Replacing under the tag "LIST" keeps at most one list fragment in the container.
			getSupportFragmentManager().beginTransaction().replace(R.id.hospital_insurance_list, fragment, "LIST").commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("HospitalInsurancePlanListActivity"); //统计页面
		StatService.onPageStart(this, mContext.getResources().getString(R.string.hospital_insurance_plan_list_title));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("HospitalInsurancePlanListActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.hospital_insurance_plan_list_title));
	}
}
