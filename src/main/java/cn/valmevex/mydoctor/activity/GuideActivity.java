/*
 * Full-screen onboarding pager of four inflated pages with a row of dot indicators that tracks the
 * selected page. onCreate runs initView, initData and addListener in that order, since initData
 * needs viewPager and pointView and addListener needs skip_tv. The skip text and the last page's
 * button both open HomeActivity and finish, and the skip text is hidden on the last page.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
	private ViewPager viewPager;
	private List<View> views = new ArrayList<View>();
	private View guide1, guide2, guide3, guide4;
	private TextView skip_tv;
	private TextView turn2home_btn;
	private LinearLayout pointView;
	/**
	 * Its length of 4 fixes how many dots setPoint draws, one per page.
	 */
	private ImageView imageViews[] = new ImageView[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initView();
		initData();
		addListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("GuideActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.guide_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("GuideActivity");
		StatService.onPageStart(this, mContext.getResources().getString(R.string.guide_title));
	}

	private void addListener() {
		skip_tv.setOnClickListener(new mClick());
	}

	private void initData() {
		mContext = GuideActivity.this;

		guide1 = View.inflate(mContext, R.layout.item_guide_pager, null);
		guide2 = View.inflate(mContext, R.layout.item_guide_pager_two, null);
		guide3 = View.inflate(mContext, R.layout.item_guide_pager_three, null);
		guide4 = View.inflate(mContext, R.layout.item_guide_pager_four, null);

		views.add(guide1);
		views.add(guide2);
		views.add(guide3);
		views.add(guide4);
		// Draws the first dot as selected before any page-change event arrives.
		setPoint(0);
		PagerAdapter pagerAdapter = new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are cached views, so removing the same instance lets it be added again
				// later.
				container.removeView(views.get(position));
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Looks up the button in the fourth page whichever position is requested,
				// resetting its listener each time a page is created.
				turn2home_btn = (TextView) guide4.findViewById(R.id.turn2home_btn);
				turn2home_btn.setOnClickListener(new mClick());

				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page object is the View itself, so identity comparison is enough.
				return arg0 == arg1;
			}
		};
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Index views.size() - 1, which is 3, is the last page, where skip is hidden in
				// favour of that page's own button.
				if (arg0 == views.size() - 1) {
					skip_tv.setVisibility(View.GONE);
				} else {
					skip_tv.setVisibility(View.VISIBLE);
				}
				setPoint(arg0);
			}
		});

	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.mViewPager);
		skip_tv = (TextView) findViewById(R.id.skip_tv);
		pointView = (LinearLayout) findViewById(R.id.point_layout);
	}

	/**
	 * Shared by the skip text and the last page's button; both finish after pushing HomeActivity
	 * so the guide does not remain in the back stack.
	 */
	class mClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.skip_tv:
				pushActivity(HomeActivity.class);
				finish();
				break;

			case R.id.turn2home_btn:
				pushActivity(HomeActivity.class);
				finish();
				break;
			}
		}

	}

	/**
	 * Rebuilds every dot on each call: it clears the layout, creates four new ImageViews with
	 * 10-pixel side margins, and marks only the given index blue. For example, index 2 gives gray,
	 * gray, blue, gray.
	 */
	private void setPoint(int index) {
		pointView.removeAllViews();
		for (int i = 0; i < imageViews.length; i++) {
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(params);
			imageViews[i] = imageView;
			if (i == index) {
				imageViews[i].setImageResource(R.drawable.blue_dot);
			} else {
				imageViews[i].setImageResource(R.drawable.gray_dot);
			}
			pointView.addView(imageViews[i]);
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_guide;
	}
}
