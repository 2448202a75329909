/*
 * Lets the user edit each hospital's percentage for one insurance item and save them all in a
 * single POST. The hospital list arrives through the static mStaticHopsitals and is consumed once
 * in initData. The "complete" label stays disabled until the adapter calls the reset listener.
 * Clicking it hides the keyboard and checks that every hospital was modified. It then posts to
 * "/insuranceItemHospitals", notifies InsureHospitalManager's listener and finishes.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.InsureEditHospitalAdapter;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: EditHospitalPercentActivity
 * @Description: 编辑保险项目的医院比例
 */
public class EditHospitalPercentActivity extends BaseActivity implements OnClickListener {
	private ListView listView;
	private List<YGHospital> hospitals;
	private InsureEditHospitalAdapter adapter;
	private ResetTitleBarListener listener;
	/**
	 * Static handoff set before this page starts; initData takes it and clears it so a later
	 * instance does not reuse the same list.
	 */
	public static List<YGHospital> mStaticHopsitals;
	public interface ResetTitleBarListener{
		
		/**
		 * Called by the adapter after an edit, enabling and recoloring the complete label.
		 */
		void reset();
	}
	
	private String itemId;
	
	@Override
	protected int getLayoutID() {
		return R.layout.activity_insure_hospital;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
		initView();
		initData();
	}
	
	private void initTitle()
	{
		navigationBar.setTitle(getString(R.string.title_insurance_edit_hopsital));
		navigationBar.showBackButton();
		navigationBar.setRightLabel(getString(R.string.complete));
		navigationBar.setRightLabelClick(this);
		navigationBar.setRightLabelTextColor(getResources().getColor(
				R.color.bd_color));
		// Disabled until the reset callback fires.
		navigationBar.setRightLabelEnable(false);
	}
	
	private void initView()
	{
		listView = (ListView) findViewById(R.id.lv);
		
	}



	private void initData()
	{
		
		// Insurance item id sent with every hospital row.
		itemId = getIntent().getStringExtra("id");
		
		if(mStaticHopsitals != null){
			hospitals = mStaticHopsitals;
			mStaticHopsitals = null;
		}
		
		listener = new ResetTitleBarListener() {
			
			@Override
			public void reset() {
				navigationBar.setRightLabelEnable(true);
				navigationBar.setRightLabelTextColor(getResources().getColor(
						R.color.patient_text_color_in_list));
				
			}
		};
		
		
		adapter = new InsureEditHospitalAdapter(mContext,hospitals,listener);
		listView.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_btn_right_label:
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);  
			navigationBar.getRightLabelView().setFocusable(true);
			navigationBar.getRightLabelView().setFocusableInTouchMode(true);
			navigationBar.getRightLabelView().requestFocus();
			if(adapter == null)
				return;
			int size = hospitals.size();
			// Example: 3 hospitals with 2 modified shows a warning and saves nothing; with 3
			// modified the list is posted.
			if(adapter.getModifyCount() < size){
				ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.toast_cannot_save_hospital_percent));
			}else{
				//保存
				addInsuranceItemHospital(hospitals);
			}
			
			break;

		default:
			break;
		}
	}
	
	private void addInsuranceItemHospital(List<YGHospital> hospitals){
		// Each hospital becomes one map of percent, insurance item id and hospital id, and the
		// whole list is the request body.
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> map;
		for(YGHospital hospital : hospitals){
			map = new HashMap<String,Object>();
			map.put("percent", hospital.percent);
			map.put("insurance", itemId);
			map.put("hospital", hospital.id);
			list.add(map);
		}
		new POSTRequest("/insuranceItemHospitals", list, new HTTPResponseListener<Object>()
		{

			@Override
			public void onSuccess(Object response)
			{
				// The listener may be absent; the page finishes only on success and stays open on
				// failure.
				if (InsureHospitalManager.updateHospitalListener != null) {
					InsureHospitalManager.updateHospitalListener.addItemHospital();
				}
				finish();
			}
		});
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPageEnd(this, mContext.getResources().getString(
				R.string.title_insurance_edit_hopsital));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onPageStart(this, mContext.getResources().getString(
				R.string.title_insurance_edit_hopsital));
		
	}
}
