/*
 * Lists the departments of one hospital, taken from the hospital JSON passed in the starting
 * intent, with an ad banner as the list header. When that JSON yields no departments, it requests
 * the hospital by id from "/hospitals/:id" and passes the returned departments to the adapter.
 * initData runs before initView, so the adapter is built over whatever list parsing produced.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.adapter.DepartmentListAdapter;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 医院里面的科室列表
 */

public class DepartmentListActivity extends BaseActivity {

	private List<YGDepartment> mDepartmentList = new ArrayList<YGDepartment>();

	private DepartmentListAdapter adapter;

	private String mHospitalName;

	private AdvertisePagerAdapter apa;

	private AdvertiseViewPager mAdsViewpager;

	private String mHospitalId;

	private View headView;


	@Override
	protected int getLayoutID() {
		return R.layout.activity_department_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initData();
		initView();
	}

	private void getAdvertisement() {

		// The header and pager are shown only when ads exist for this position. Paging starts only
		// with more than one ad, since a single ad has nothing to cycle to.
		List data = AdsUtils.getAds(AdsUtils.POSITION_DEPARTMENT_LIST);
		if (data != null && data.size() > 0) {
			if (apa == null) {
				apa=new AdvertisePagerAdapter(mContext);
			}
			apa.setAds(data);
			mAdsViewpager.setAdapter(apa);
			headView.setVisibility(View.VISIBLE);
			mAdsViewpager.setVisibility(View.VISIBLE);
			if (data.size()>1) {
				mAdsViewpager.onStart();
			}
		} else {
			headView.setVisibility(View.GONE);
			mAdsViewpager.setVisibility(View.GONE);
		}
	}

	private void initData() {
		Intent intent = getIntent();
		mHospitalId = intent.getStringExtra("id");
		mHospitalName = intent.getStringExtra("name");
		String hospital = intent.getStringExtra("hospital");

		// A parse failure is only logged. The list then stays empty and the id request below fills
		// it.
		try {
			YGHospital ygHospital = (YGHospital) JSON.parse(new JSONObject(hospital));
			if (ygHospital != null) {
				if (ygHospital.departments != null) {
					mDepartmentList = ygHospital.departments;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A list that is empty after parsing, or was set to null by it, triggers the fetch by
		// hospital id.
		if (mDepartmentList == null || mDepartmentList.size() <= 0) {
			getHospitalWidthID();
		}

	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.department_title));
	}

	private void initView() {

		// Inflated without a parent. The header is added before setAdapter and is hidden later
		// when there are no ads.
		headView = inflater.inflate(R.layout.ads_viewpager, null);
		mAdsViewpager = (AdvertiseViewPager) headView.findViewById(R.id.pager);
		ListView listview = (ListView) findViewById(R.id.lv);
		listview.addHeaderView(headView);
		adapter = new DepartmentListAdapter(this, mDepartmentList, mHospitalId, mHospitalName);
		listview.setAdapter(adapter);
		getAdvertisement();
	}

    /**
     * 根据id获取医院信息
     */
    public void getHospitalWidthID() {
		// The ":id" path segment is filled from mHospitalId. The adapter was built with the old
		// list, so it is emptied before setData hands the adapter the new list.
		new GETTRequest("/hospitals/:id", mHospitalId, new HTTPResponseListener<YGHospital>() {

			@Override
			public void onSuccess(YGHospital ygHospital) {
				mDepartmentList.clear();
				mDepartmentList = ygHospital.departments;
				adapter.setData(mDepartmentList);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the analytics calls in onResume, so each visit to the page is timed from
		// resume to pause.
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.department_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(R.string.department_title));
	}


}
