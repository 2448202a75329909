/*
 * Shows one insurance plan's details as a header and three switchable tabs (responsibility,
 * hospitals, price), plus a button that dials a support number. onCreate loads icons and views,
 * then starts two independent requests: one for the plan by its intent "id", and one for static
 * content holding the phone number. The tab pager is built only after the plan arrives, because
 * each tab fragment is created from that plan. The three tab rows and the dial label share one
 * click handler. Boolean events from EventBus, received only while the screen is resumed, switch
 * the drag layout's touch mode.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.fragment.InsureDetailHospitalFragment;
import cn.valmevex.mydoctor.fragment.InsureDetailPriceFragment;
import cn.valmevex.mydoctor.fragment.InsureDetailResponseFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DragTopLayout;
import cn.valmevex.mydoctor.view.widget.NoScrollViewPager;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class InsureDetailActivity extends BaseActivity implements OnClickListener{

	private DragTopLayout drag_layout;
	private TextView plan_name_tv,plan_desc_tv,response_tv,hospital_tv,price_tv;
	private NoScrollViewPager viewPager;
	
	private InsureDetailFragmentAdapter adapter;
	private LinearLayout response_ll,hospital_ll,price_ll;
	
	private Drawable defaultResponse,selectedResponse; // 默认引导图标：责任 
	private Drawable defaultHospital,selectedHospital; // 默认引导图标：医院
	private Drawable defaultPrice,selectedPrice; // 默认引导图标：保障
	
	/**
	 * Set only by a successful plan request; the adapter reads it when it creates each tab's
	 * fragment.
	 */
	private YGInsurancePlan plan;
	private String planId;
	
	/**
	 * Stays null until the static-content request succeeds; the dial click checks it before
	 * opening the dialer.
	 */
	private String phoneNumberInService;
	
	@Override
	protected int getLayoutID() {
		return R.layout.insure_detail_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
		initDrawable();
		initView();
		initData();
		// Tag 15 is added here and removed again in onDestroy, so it is held only while this
		// activity exists.
		ValmevexApplication.getApplication().addScheduleTag(15);

		StatService.onEvent(mContext, "Insurance_PV", "每种保险PV");
		StatService.onEvent(mContext, "Insurance_Detail", "保险详情");
	}
	
	@Override
	protected void onDestroy() {
		ValmevexApplication.getApplication().removeScheduleTag(15);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the register call in onResume, so Boolean events reach this screen only while
		// it is in the foreground.
		EventBus.getDefault().unregister(this);
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.insure_detail_title));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);	
		StatService.onPageStart(this, mContext.getResources().getString(R.string.insure_detail_title));
	}

	
	private void initTitle() {
		navigationBar.setTitle(mContext.getResources().getString(R.string.insure_detail_title));
		navigationBar.showBackButton();
		navigationBar.setRightLabel(mContext.getResources().getString(R.string.tip_call));
		navigationBar.setRightLabelClick(this);		
	}
	
	/**
	 * setCompoundDrawables draws each icon using the bounds it already has, so every icon is given
	 * bounds of its minimum size here. Without that the tab icons would not show.
	 */
	private void initDrawable(){
		// 默认引导图标：责任 
		defaultResponse = mContext.getResources().getDrawable(R.drawable.insure_detail_response);
		defaultResponse.setBounds(0, 0, defaultResponse.getMinimumWidth(), defaultResponse.getMinimumHeight());
		
		selectedResponse = mContext.getResources().getDrawable(R.drawable.insure_detail_response_selected);
		selectedResponse.setBounds(0, 0, selectedResponse.getMinimumWidth(), selectedResponse.getMinimumHeight());
		
		// 默认引导图标：医院
		defaultHospital = mContext.getResources().getDrawable(R.drawable.insure_detail_hospital);
		defaultHospital.setBounds(0, 0, defaultHospital.getMinimumWidth(), defaultHospital.getMinimumHeight());
		
		selectedHospital = mContext.getResources().getDrawable(R.drawable.insure_detail_hospital_selected);
		selectedHospital.setBounds(0, 0, selectedHospital.getMinimumWidth(), selectedHospital.getMinimumHeight());
	
		// 默认引导图标：保障
		defaultPrice = mContext.getResources().getDrawable(R.drawable.insure_detail_price);
		defaultPrice.setBounds(0, 0, defaultPrice.getMinimumWidth(), defaultPrice.getMinimumHeight());
		
		selectedPrice = mContext.getResources().getDrawable(R.drawable.insure_detail_price_selected);
		selectedPrice.setBounds(0, 0, selectedPrice.getMinimumWidth(), selectedPrice.getMinimumHeight());
	}
	
	private void initView(){
		drag_layout = (DragTopLayout) findViewById(R.id.drag_layout);
		plan_name_tv = (TextView) findViewById(R.id.plan_name_tv);
		plan_desc_tv = (TextView) findViewById(R.id.plan_desc_tv);
		
		response_tv = (TextView) findViewById(R.id.response_tv);
		hospital_tv = (TextView) findViewById(R.id.hospital_tv);
		price_tv = (TextView) findViewById(R.id.price_tv);
		
		viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
		
		response_ll = (LinearLayout) findViewById(R.id.insure_detail_response_ll);
		hospital_ll = (LinearLayout) findViewById(R.id.insure_detail_hospital_ll);
		price_ll = (LinearLayout) findViewById(R.id.insure_detail_price_ll);
		
		response_ll.setOnClickListener(this);
		hospital_ll.setOnClickListener(this);
		price_ll.setOnClickListener(this);
	}
	
	// 获取方案详情信息
	private void getPlanHospital(){
		// The progress dialog is hidden on both success and error. Only a non-null result is
		// stored and passed to init, so after an error or an empty result the pager gets no
		// adapter and the header text is never set.
		showProgressDialog();
		new GETTRequest<YGInsurancePlan>("/insurance/plan/:id",planId, new HTTPResponseListener<YGInsurancePlan>() {
			
			@Override
			public void onErrorResponse(VolleyError ex) {
				super.onErrorResponse(ex);
				hideProgressDialog();
			}
			
			@Override
			public void onSuccess(YGInsurancePlan result) {
				hideProgressDialog();
				if(result != null){	
					plan = result;
					init();
				}
			}
		});	
	}
	
	/**
	 * Builds the tab pager once the plan is known. All pages are kept in memory, swiping is turned
	 * off so tabs change only through the tab clicks, and the first tab is highlighted to match
	 * page 0.
	 */
	private void init(){
		// 初始化
		adapter = new InsureDetailFragmentAdapter(this.getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(3); //缓存三个界面
        // Converts 4dp to pixels for the current screen; at a density of 2.0 this gives 8 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin); // 页面之间显示为4dp间距
        setSelectedResponse();
        viewPager.setCurrentItem(0);	// 当前显示的Fragment为InsureDetailResponseFragment
        viewPager.isCanScroll(false);	// ViewPager不能滚动
		
		// A null or empty name or description is shown as empty text instead of leaving the
		// layout's default text.
		if(plan != null){
			if(!TextUtils.isEmpty(plan.desc))
				plan_desc_tv.setText(plan.desc);
			else
				plan_desc_tv.setText("");
			if(!TextUtils.isEmpty(plan.name))
				plan_name_tv.setText(plan.name);
			else
				plan_name_tv.setText("");
		}
	}
	
	private void initData(){
		Intent intent = getIntent();
		// planId must be set before getPlanHospital runs, because the request fills the ":id" path
		// part from it.
		planId = intent.getStringExtra("id");
		// The two requests start one after the other and can finish in either order; neither one
		// waits for the other.
		getPlanHospital();
		getPhoneNumber();
	}
	
	private void getPhoneNumber(){
		new GETTRequest<String>("/static", new HTTPRequestParams(), new HTTPResponseListener<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					// The body holds nested JSON strings: "data" is parsed again to get "contact",
					// which is parsed again to get "phoneNumber". A missing key or bad JSON is
					// only logged, and the number stays null.
					String data = new JSONObject(response).getString("data");
					String contact  = new JSONObject(data).getString("contact");
					JSONObject jObject = new JSONObject(contact);
					phoneNumberInService = jObject.getString("phoneNumber");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * These helpers switch one tab's text colour and left icon between grey (default) and blue
	 * (selected). onClick calls two default helpers and one selected helper, so only one tab is
	 * highlighted at a time.
	 */
	private void setDefaultResponse(){
		response_tv.setTextColor(mContext.getResources().getColor(R.color.color_A6A6A6));
		response_tv.setCompoundDrawables(defaultResponse, null, null, null);
	}
	
	private void setDefaultHospital(){
		hospital_tv.setTextColor(mContext.getResources().getColor(R.color.color_A6A6A6));
		hospital_tv.setCompoundDrawables(defaultHospital, null, null, null);
	}
	
	private void setDefaultPrice(){
		price_tv.setTextColor(mContext.getResources().getColor(R.color.color_A6A6A6));
		price_tv.setCompoundDrawables(defaultPrice, null, null, null);
	}
	
	private void setSelectedResponse(){
		response_tv.setTextColor(mContext.getResources().getColor(R.color.color_108ee9));
		response_tv.setCompoundDrawables(selectedResponse, null, null, null);
	}
	
	private void setSelectedHospital(){
		hospital_tv.setTextColor(mContext.getResources().getColor(R.color.color_108ee9));
		hospital_tv.setCompoundDrawables(selectedHospital, null, null, null);
	}
	
	private void setSeclectedPrice(){
		price_tv.setTextColor(mContext.getResources().getColor(R.color.color_108ee9));
		price_tv.setCompoundDrawables(selectedPrice, null, null, null);
	}
	
	/**
	 * EventBus calls this for each Boolean posted while this activity is registered, and the value
	 * becomes the drag layout's touch mode.
	 */
	public void onEvent(Boolean result) {
		drag_layout.setTouchMode(result);
	}
	
	/**
	 * Positions 0, 1 and 2 map to the responsibility, hospital and price fragments, each built
	 * from the current plan. getCount returns 3, so no other position is asked for.
	 */
	private class InsureDetailFragmentAdapter extends FragmentPagerAdapter {
		
	    public InsureDetailFragmentAdapter(FragmentManager fm) {
	        super(fm);
	    }
	 
	    @Override
	    public int getCount() {
	        // 三个TAB
	        return 3;
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = null;
	 
	        // 初始化fragment
	        if(position == 0)
	        	fragment = InsureDetailResponseFragment.newInstance(plan);
	        else if(position == 1)
	        	fragment = InsureDetailHospitalFragment.newInstance(plan);
	        else if(position == 2)
	        	fragment = InsureDetailPriceFragment.newInstance(plan);
	        return fragment;
	    }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			// If no number has been fetched yet, a toast is shown instead.
			case R.id.nav_btn_right_label:
				if(!TextUtils.isEmpty(phoneNumberInService)){
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneNumberInService));
					startActivity(intent);
				}
				else {
					ToastUtils.show(mContext, mContext.getResources().getString(R.string.phone_number_empty));
				}
				break;
			// Each tab click sets the other two tabs to their default look, highlights the clicked
			// one and shows the matching pager page.
			case R.id.insure_detail_response_ll:
				setDefaultHospital();
				setDefaultPrice();
				setSelectedResponse();
		        viewPager.setCurrentItem(0);	// 当前显示的Fragment为InsureDetailResponseFragment
				break;
			case R.id.insure_detail_hospital_ll:
				setDefaultResponse();
				setDefaultPrice();
				setSelectedHospital();
				viewPager.setCurrentItem(1);
				break;
			case R.id.insure_detail_price_ll:
				setDefaultResponse();
				setDefaultHospital();
				setSeclectedPrice();
				viewPager.setCurrentItem(2);
				break;
			}
	}
}
