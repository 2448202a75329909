/*
 * Lists the hospitals of one insurance item on two read-only tabs, split by whether a hospital's
 * percent equals 1. onCreate builds the title bar and looks up the views. initData then takes the
 * item from the static field and clears it, reads the stored user location, and fetches the list.
 * The query sends the item id with the latitude and longitude, and each non-empty result is split
 * by the adapter and shown on the tabs.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.InsureMoreHospitalFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsuranceItemHospital;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

/**
 * 投保项目的医院列表
 */
public class InsureMoreHospital extends BaseActivity {

	/**
	 * Created on the first non-empty result and reused for later ones.
	 */
	private ItemHospitalAdapter adapter;
	private ViewPager pager;
	private PagerSlidingTabStrip tab;
	private YGInsuranceItem item;
	/**
	 * Remain 0 unless both stored values parse, in which case "0.0" is sent for each.
	 */
	private double dbLatitude;
	private double dbLongitude;
	/**
	 * Read once in initData and cleared, so each value serves a single screen.
	 */
	public static YGInsuranceItem mInsuranceItem;

	private static String PARAM_LATITUDE = "latitude";
	private static String PARAM_LONGITUDE = "longitude";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
		initData();
	}

	private void getHospitals() {
		// Without an item, no request is sent and no progress is shown.
		if (item != null) {
			showProgressDialog(true);
			HTTPRequestParams params = new HTTPRequestParams();
			params.addParameter("insurance", item.id);
			// A stored latitude of 31.2 is sent as "31.2"; with no stored location the text is
			// "0.0".
			params.addParameter(PARAM_LATITUDE, dbLatitude + "");
			params.addParameter(PARAM_LONGITUDE, dbLongitude + "");
			new GETTRequest("/insuranceItemHospitals", params,
					new HTTPResponseListener<List<YGInsuranceItemHospital>>() {

						@Override
						public void onSuccess(List<YGInsuranceItemHospital> results) {
							// A null or empty result leaves the pager untouched, but the dialog is
							// still hidden.
							if (results != null && results.size() > 0) {
								if (adapter == null) {
									adapter = new ItemHospitalAdapter(
											getSupportFragmentManager(), results);
								} else {
									adapter.update(results);
								}
								// Runs for a new or a reused adapter, binding the pager and tab
								// strip again each time.
								pager.setAdapter(adapter);
								tab.setViewPager(pager);
							}
							hideProgressDialog();
						}

					});
		}
	}

	private void initData() {
		if (mInsuranceItem != null) {
			item = mInsuranceItem;
			mInsuranceItem = null;
		}
		// With only two pages, a limit of 2 keeps both fragments alive once created, so update can
		// find both by tag.
		pager.setOffscreenPageLimit(2);
		checkUserLocation();
		getHospitals();
	}

	private void initTitleBar() {
		navigationBar.setTitle(getString(R.string.title_hospital_list));
		navigationBar.showBackButton();
	}

	private void initView() {
		tab = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
	}

	public void checkUserLocation() {
		// Both values come from the "user_location" preferences as text, with "" when unset.
		String dbTmpLatitude = PrefUtils.getStringPreference(mContext,
				"user_location", GPSUtils.KEY_LATITUDE, "");
		String dbTmpLongitude = PrefUtils.getStringPreference(mContext,
				"user_location", GPSUtils.KEY_LONGITUDE, "");
		if (!TextUtils.isEmpty(dbTmpLatitude)
				&& !TextUtils.isEmpty(dbTmpLongitude)) {
			// Latitude is parsed first, so if only longitude fails to parse, latitude keeps its
			// new value while longitude keeps its old one.
			try {
				dbLatitude = Double.valueOf(dbTmpLatitude);
				dbLongitude = Double.valueOf(dbTmpLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(InsureMoreHospital.this, mContext.getResources().getString(R.string.title_hospital_list));
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(InsureMoreHospital.this, mContext.getResources().getString(R.string.title_hospital_list));
	}

	@Override
	protected int getLayoutID() {
		return R.layout.toolbar_fragment_adjuster;
	}

	/**
	 * 医院列表的适配器
	 */
	private class ItemHospitalAdapter extends FragmentPagerAdapter {

		private String self = getString(R.string.I_self);
		private String full = getString(R.string.residues_full);
		private String[] TITLES;

		private List<YGInsuranceItemHospital> oneHospitals;
		private List<YGInsuranceItemHospital> zeroHospitals;

		private FragmentManager fm;
		private List<String> tagList;

		/**
		 * 按自付率是否为1，将医院分到两个页面
		 */
		public ItemHospitalAdapter(FragmentManager fm,
				List<YGInsuranceItemHospital> datas) {
			super(fm);
			sort(datas);
			tagList = new ArrayList<String>();
			this.fm = fm;
			initTitle();
		}

		/**
		 * Matches the tag FragmentPagerAdapter assigns, so findFragmentByTag can locate a page.
		 */
		private String makeFragmentName(int viewId, long index) {
			return "android:switcher:" + viewId + ":" + index;
		}

		private void sort(List<YGInsuranceItemHospital> datas) {

			oneHospitals = new ArrayList<YGInsuranceItemHospital>();
			zeroHospitals = new ArrayList<YGInsuranceItemHospital>();

			for (YGInsuranceItemHospital hospital : datas) {
				// Exactly 1 goes to the full page; any other value goes to the self page.
				if (hospital.percent == 1) {
					oneHospitals.add(hospital);
				} else {
					zeroHospitals.add(hospital);
				}
			}
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			InsureMoreHospitalFragment mFragment;
			// Chosen by title: position 0 is full with oneHospitals, position 1 is self with
			// zeroHospitals.
			if (TITLES[position].equals(full)) {
				mFragment = InsureMoreHospitalFragment.newInstance(oneHospitals,
						true);
			} else {
				mFragment = InsureMoreHospitalFragment.newInstance(
						zeroHospitals, false);
			}
			return mFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		/**
		 * 初始化title,只取SELF或者FULL
		 */
		public void initTitle() {
			TITLES = new String[] { full, self };
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			tagList.add(makeFragmentName(container.getId(), getItemId(position)));
			return super.instantiateItem(container, position);
		}

		/**
		 * Expects both pages to have been instantiated so that tagList has entries 0 and 1; pages
		 * not held by the manager are skipped.
		 */
		public void update(List<YGInsuranceItemHospital> hospitals) {
			sort(hospitals);
			InsureMoreHospitalFragment fragment = (InsureMoreHospitalFragment) fm
					.findFragmentByTag(tagList.get(0));
			InsureMoreHospitalFragment osFragment = (InsureMoreHospitalFragment) fm
					.findFragmentByTag(tagList.get(1));
			if (fragment != null) {
				fragment.update(oneHospitals);
			}
			if (osFragment != null) {
				osFragment.update(zeroHospitals);
			}
			notifyDataSetChanged();
		}
	}

}
