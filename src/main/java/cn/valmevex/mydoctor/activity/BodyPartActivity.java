/*
 * Shows body-part disease pages as tabs, one BodyPartFragment for each title in a string array,
 * with an optional advertising banner above them. initView wires the tab strip to the pager and
 * reports each tab switch to Umeng and Baidu analytics. initData then fills the banner from
 * AdsUtils. onResume and onPause open and close the page in both analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.fragment.BodyPartFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class BodyPartActivity extends BaseActivity {

	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private ViewPager viewPager;
	private SalePageAdapter salePageAdapter;
	/**
	 * Reused for every tab event and cleared first, so each event carries only the current name.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	private AdvertiseViewPager mAdsViewpager;
	private AdvertisePagerAdapter apa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must come before initData, because getAdvertisement uses the banner view that
		// initView finds.
		initTitleBar();
		initView();
		initData();
	}

	private void initData() {
		getAdvertisement();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_discover_doc_dise_body_part;
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_disease_body_part));
	}

	public void initView() {
		pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.sale_sliding_tab_strip);
		pagerSlidingTabStrip.setIndicatorColor(getResources().getColor(
				R.color.text_color_dark_blue));
		pagerSlidingTabStrip.setShouldExpand(true);

		viewPager = (ViewPager) findViewById(R.id.sale_view_pager);
		// Converts 4 dp to pixels for this screen; at a density of 2.0 the margin is 8 px.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		salePageAdapter = new SalePageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(salePageAdapter);
		// The pager gets its adapter before the strip is attached to it.
		pagerSlidingTabStrip.setViewPager(viewPager);

		pagerSlidingTabStrip
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						map.clear();
						// Position 0 maps to the first label and every other position to the
						// second, so a third tab would also be reported under the second label and
						// the child counters.
						map.put("name", (position == 0) ? "成人" : "儿童");
						MobclickAgent.onEvent(mContext, "Stage_Choose", map);
						if (position == 0) {
							MobclickAgent.onEventValue(mContext,
									"Adlut_Disease_Count", map, 1);
							StatService.onEvent(mContext, "Diseases", "选择成人");
							StatService.onEvent(mContext, "Adlut_Disease_Count",
									"选择成人");
						} else {
							MobclickAgent.onEventValue(mContext,
									"Child_Disese_Count", map, 1);
							StatService.onEvent(mContext, "Diseases", "选择儿童");
							StatService.onEvent(mContext, "Child_Disese_Count",
									"选择儿童");
						}
					}
				});
		mAdsViewpager = (AdvertiseViewPager) findViewById(R.id.ads_viewpager);
	}

	private void getAdvertisement() {
		// Null or empty ads hide the banner. One ad is shown without calling onStart, and two or
		// more also call onStart. The adapter is created once and handed the new list on later
		// calls.
		List ads = AdsUtils.getAds(AdsUtils.POSITION_BODY_PART);
		if (ads != null && ads.size() > 0) {
			if (apa == null) {
				apa = new AdvertisePagerAdapter(mContext);
			}
			apa.setAds(ads);
			mAdsViewpager.setAdapter(apa);
			mAdsViewpager.setVisibility(View.VISIBLE);
			if (ads.size() > 1) {
				mAdsViewpager.onStart();
			}
		} else {
			mAdsViewpager.setVisibility(View.GONE);
		}
	}

	/**
	 * getCount follows the string array, so adding a title adds a tab; getItem passes the tab
	 * position straight to BodyPartFragment.newInstance, so the first tab receives 0.
	 */
	private class SalePageAdapter extends FragmentPagerAdapter {
		private String[] mTitles;

		public SalePageAdapter(FragmentManager fm) {
			super(fm);
			mTitles = mContext.getResources().getStringArray(
					R.array.disease_body_part_age_title);
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		@Override
		public Fragment getItem(int position) {
			return BodyPartFragment.newInstance(position);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("BodyPartActivity");
		StatService.onPageStart(this,
				mContext.getResources().getString(R.string.title_disease_body_part));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("BodyPartActivity");
		StatService.onPageEnd(this,
				mContext.getResources().getString(R.string.title_disease_body_part));
	}

}
