/*
 * Shows the user's insurance list by hosting MyInsurancesFragment in R.id.container, and offers a
 * title-bar button that starts an add flow for a result. Both add screens are started with request
 * code 1, and a RESULT_OK for that code asks the fragment to refresh its data. Resume and pause
 * report page start and end to the two analytics services under the same title string.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.MyInsurancesFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.utils.tools.CommonUtils;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MyInsuranceActivity extends BaseActivity implements
		View.OnClickListener {

	public static YGInsurancePlan plan;

	private HashMap<String, String> map = new HashMap<String, String>();
	private MyInsurancesFragment myInsurancesFragment;

	/**
	 * Assigned first in onCreate so the title, click and analytics code below can use it.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initMyInsuranceFragment();
		initTitle();
		initView();
		initData();
	}

	private void initMyInsuranceFragment() {
		// Reusing a fragment found under the INSURE tag, as after the activity is recreated, keeps
		// a second copy from being added to the container.
		myInsurancesFragment = (MyInsurancesFragment) getSupportFragmentManager()
				.findFragmentByTag("INSURE");
		if (myInsurancesFragment != null) {
			return;
		}
		myInsurancesFragment = MyInsurancesFragment.newInstance();

		// commitAllowingStateLoss lets the add go ahead even after state has been saved, at the
		// cost of the transaction being absent from that saved state.
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, myInsurancesFragment,
						"INSURE").commitAllowingStateLoss();
	}

	private void initTitle() {

		navigationBar.setTitle(getString(R.string.title_insure));
		navigationBar.showBackButton();
		navigationBar.setRightButtonBackground(R.drawable.icon_home_seek);
		navigationBar.setRightButtonClick(this);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_my_insure;
	}

	protected void initView() {

	}

	protected void initData() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Canceled add flows leave the list as it is, and only request code 1 triggers a refresh.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
					if(myInsurancesFragment!=null){
						myInsurancesFragment.refreshDataSource();
					}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_btn_right:
			// Users in a Chinese locale get the individual add screen, others the group card
			// screen; the map is cleared first so each event carries just the one key put here.
			if(CommonUtils.isCurrentChinese(mContext)){
				map.clear();
				map.put("Add_Insure", "Add_Insure");
				MobclickAgent.onEvent(mContext, "Insure_Mine",map);
				Intent intent = new Intent(mContext, AddInsuranceActivity.class);
				startActivityForResult(intent, 1);
				StatService.onEvent(mContext, "Insure_Mine", "添加保险");
			}else{
				// 增加一个添加团单的地方
				map.clear();
				map.put("Add_Group_Insure", "Add_Group_Insure");
				MobclickAgent.onEvent(mContext, "Insure_Mine",map);
				StatService.onEvent(mContext, "Insure_Mine", "添加团单");
				Intent insuranceCard = new Intent(mContext,
						AddInsuranceCardActivity.class);
				startActivityForResult(insuranceCard, 1);
			}

			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(R.string.title_insure));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.title_insure));
	}

}
