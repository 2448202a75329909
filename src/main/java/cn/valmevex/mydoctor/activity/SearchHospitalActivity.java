/*
 * Shows a hospital list passed in by intent. onCreate reads the serialized "hosplist" and optional
 * "keyword" extras and titles the navigation bar with the keyword or a fallback string. It then
 * attaches a SearchHospitalFragment built from that list, and sends page start and end events to
 * two analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.SearchHospitalFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.model.YGHospital;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SearchHospitalActivity extends BaseActivity{

	private Context mContext;
	private SearchHospitalFragment searchHospitalFragment;
	public ArrayList<YGHospital> hosplist;
	private String searchWord = "";

	@Override
	protected int getLayoutID() {

		return R.layout.activity_fragments;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// initData has to come first because the fragment is built from the hosplist it reads.
		initData();
		initSearchHospitalFragment();
		initTitleBar();
		initView();

	}

	private void initSearchHospitalFragment() {
		searchHospitalFragment = (SearchHospitalFragment) this.getSupportFragmentManager()
				.findFragmentByTag("SEARCHHOS");
		// Reuses a fragment already registered under the tag, as after recreation, so a second
		// copy is never added.
		if (searchHospitalFragment == null) {
			searchHospitalFragment = SearchHospitalFragment
					.newInstance(hosplist);
			this.getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, searchHospitalFragment, "SEARCHHOS")
					.commit();
		}
		if(!TextUtils.isEmpty(searchWord)){
			getHospitalWidthSearchWord();
		}
	}

	private void getHospitalWidthSearchWord() {
		
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
	}

	private void initData() {
		// Unchecked cast; the list is null if the extra is missing.
		hosplist = (ArrayList<YGHospital>) getIntent().getSerializableExtra("hosplist");
		searchWord = getIntent().getStringExtra("keyword");
		// Only null selects the fallback title; an empty keyword still gets the appended form.
		if(searchWord!=null){
			navigationBar.setTitle(getResources().getString(R.string.my_collection_hospital)+searchWord);
		}else{
			navigationBar.setTitle(getString(R.string.page_fragment_search_result_hospital));
		}
		
	}
	private void initView() {
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, this.mContext.getResources().getString(R.string.page_fragment_search_result_hospital));
	}
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, this.mContext.getResources().getString(R.string.page_fragment_search_result_hospital));

	}

}
