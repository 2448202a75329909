/*
 * Fetches the class categories and shows one tab per category, each holding a list fragment for
 * that category id. If the request fails or returns no categories, an empty view with a retry
 * button replaces the tab area, and retry runs the same load again. initView must run before
 * initData, because the response callbacks toggle views that it looks up.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.WeClassReviewListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGWktCategory;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class WeClassReviewActivity extends BaseActivity {
	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private ViewPager viewPager;
	private View emptyView;
	private Button tryAgain;
	private LinearLayout llInfo;
	/**
	 * The adapter reads this field on every call, so replacing it with the response list changes
	 * the tab titles and page count.
	 */
	private List<YGWktCategory> mTitleList = new ArrayList<>();
	private WeClassPagerAdapter weClassPagerAdapter;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_weclass_review;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
		initData();
	}

	/**
	 * The empty view and the info area are always switched in opposite directions.
	 */
	public void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
		llInfo.setVisibility(View.VISIBLE);
	}

	public void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
		llInfo.setVisibility(View.GONE);
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.mine_weclass_review));
	}

	private void initView() {
		emptyView = findViewById(R.id.emptyView);
		tryAgain = (Button) findViewById(R.id.try_again);
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		llInfo = (LinearLayout) findViewById(R.id.ll_info);
		pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.ygorange));
		pagerSlidingTabStrip.setShouldExpand(true);
		viewPager = (ViewPager) findViewById(R.id.pager);
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
	}

	private void initData() {
		// Cleared on every load, including retries, before the request is sent.
		mTitleList.clear();
		new GETTRequest("/wkt/category", new HTTPRequestParams(),
				new HTTPResponseListener<List<YGWktCategory>>() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						super.onErrorResponse(volleyError);
						showEmptyView();
					}

					@Override
					public void onSuccess(List<YGWktCategory> data) {
						// An empty category list is treated like an error and shows the retry
						// view.
						if (data != null && data.size() > 0) {
							hideEmptyView();
							mTitleList = data;
							// setData is posted to the UI thread because it attaches the adapter
							// and the tab strip to views.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setData();
								}
							});
						} else {
							showEmptyView();
						}
					}
				});
	}

	private void setData() {
		// A new adapter is built on each successful load, so a retry rebuilds the tabs from the
		// current list.
		weClassPagerAdapter = new WeClassPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(weClassPagerAdapter);
		pagerSlidingTabStrip.setViewPager(viewPager);
	}

	public class WeClassPagerAdapter extends FragmentPagerAdapter {

		public WeClassPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitleList.get(position).name;
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh list fragment for the category at this position is created each time the
			// pager asks for a page.
			return WeClassReviewListFragment.newInstance(mTitleList.get(position).id);
		}

		@Override
		public int getCount() {
			return mTitleList.size();
		}
	}
}
