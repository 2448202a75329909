/*
 * Shows the user's favorites as swipeable tabs, one page per entry of the `favorite_txt` string
 * array, each page a `FavoriteListFragment` created for its position. Selecting a tab logs an
 * event to both Umeng and Baidu stats, doctor favorites for position 0 and hospital favorites for
 * any other position. Page timing is started in `onResume` and ended in `onPause` for both stats
 * services.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.FavoriteListFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class FavoriteActivity extends BaseActivity {

	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private ViewPager viewPager;
	private SalePageAdapter salePageAdapter;
	/**
	 * Reused for every tab event and cleared first, so each event carries one entry.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.favorite));
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_favorite;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("FavoriteActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.favorite));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("FavoriteActivity");
		StatService.onPageStart(this, mContext.getResources().getString(R.string.favorite));
	}
	public void initView() {
		pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.shallow_blue));
		pagerSlidingTabStrip.setShouldExpand(true);// 满屏
		viewPager = (ViewPager) findViewById(R.id.pager);

		// Converts 4 dp to pixels; at a density of 2.0 that gives 8 px between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		viewPager.setPageMargin(pageMargin);
		salePageAdapter = new SalePageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(salePageAdapter);
		// Tab changes are observed through the strip's listener once the strip is bound to the
		// pager.
		pagerSlidingTabStrip.setViewPager(viewPager);
		pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				map.clear();
				// Position 0 logs "Doc_Keep"; every other position logs "Hospital_Keep", with the
				// event name as both key and value.
				String event = position == 0 ? "Doc_Keep" : "Hospital_Keep";
				map.put(event, event);
				MobclickAgent.onEvent(mContext, event, map);
				
				if(position == 0)
					StatService.onEvent(mContext, "Keep", "收藏医生");
				else
					StatService.onEvent(mContext, "Keep", "收藏医院");
			}
		});

	}

	private class SalePageAdapter extends FragmentPagerAdapter {

		/**
		 * The length of this array sets the page count, and each entry is that page's tab title.
		 */
		private String[] mTitles = mContext.getResources().getStringArray(R.array.favorite_txt);

		public SalePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The page position is passed to the fragment, which decides what to list for it.
			return FavoriteListFragment.newInstance(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}
	}
}
