/*
 * Provides a fragment-based title bar that host screens configure at runtime. viewDidLoad looks up
 * the child views once, and the public setters then change text, images, listeners and visibility
 * on the left, title, right, second-right and search areas. The setters need viewDidLoad to have
 * run, because the view fields are null until then. The bar can also build a left sliding menu and
 * attach it to the host activity. The menu and an application context are kept in static fields,
 * so the newest menu is shared by every NavigationBar instance, and onDestroy releases it only if
 * this instance built it.
 */
package cn.valmevex.mydoctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.view.slidingmenu.SlidingMenu;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class NavigationBar extends BaseFragment {

	/**
	 * Static and set from the application context in viewDidLoad; ShareSDK init, the SlidingMenu
	 * constructor and the analytics event all use it.
	 */
	private static Context mContext;
	ImageView leftIV;
	LinearLayout leftLayout;

	TextView titleLabel;

	LinearLayout rightLayout;
	TextView rightLabel;
	ImageView rightButton;

	LinearLayout searchLayout;
	EditText searchEditText;
	TextView searchCancelLabel;
	ImageButton searchButton;
	private RelativeLayout nav_rl;
	private TextView leftLabel;
	
	private ImageView right2Btn;		//标题栏第二个按钮

	private LinearLayout right2LL;
	public NavigationBar() {
		super(R.layout.fragment_nav);
	}

	/**
	 * Static, so showContent and showSlidingMenu on any instance act on the menu most recently
	 * built by any instance.
	 */
	private static SlidingMenu mSlidingMenu;
	/**
	 * Records the menu this instance built, so onDestroy can tell whether the shared static menu
	 * belongs to it.
	 */
	private SlidingMenu mOwnSlidingMenu;
	private Activity mActivity;

	private ImageView iv_notice;
	private HashMap<String, String> map = new HashMap<String, String>();

	@Override
	protected void viewDidLoad() {
		mActivity = getActivity();
		mContext = mActivity.getApplicationContext();

		leftIV = (ImageView) findViewById(R.id.nav_btn_left_iv);
		leftLayout = (LinearLayout) findViewById(R.id.nav_btn_left);
		searchButton = (ImageButton) findViewById(R.id.nav_fav_search);
        leftIV.setBackgroundColor(getResources().getColor(R.color.transparent));
		titleLabel = (TextView) findViewById(R.id.nav_lbl_title);
		rightLayout = (LinearLayout) findViewById(R.id.nav_btn_right);
		rightButton = (ImageView) findViewById(R.id.nav_btn_right_btn);
		rightLabel = (TextView) findViewById(R.id.nav_btn_right_label);
		searchLayout = (LinearLayout) findViewById(R.id.nav_search_layout);
		searchEditText = (EditText) findViewById(R.id.nav_search_edittext);
		searchCancelLabel = (TextView) findViewById(R.id.nav_lbl_cancel);
		iv_notice = (ImageView) findViewById(R.id.iv_notice);
		nav_rl = (RelativeLayout) findViewById(R.id.nav_rl);
		right2LL = (LinearLayout) findViewById(R.id.nav_btn_right2);
		right2Btn = (ImageView) findViewById(R.id.nav_btn_right2_btn);
		leftLabel = (TextView) findViewById(R.id.nav_btn_left_label);
	}

	public void addSearchTextChangedListener(TextWatcher watcher) {
		searchEditText.addTextChangedListener(watcher);
	}

	public String getRightLabel() {
		return rightLabel.getText().toString();
	}
	
	public TextView getRightLabelView() {
		return rightLabel;
	}

	public EditText getSearchEditText() {
		return searchEditText;
	}

	public Editable getSearchText() {
		return searchEditText.getText();
	}

	public void hideLeftButton() {
		leftLayout.setVisibility(View.GONE);
	}
	
	public void hideLeftLabel(){
		leftLabel.setVisibility(View.GONE);
	}
	
	public void hideNotice() {
		iv_notice.setVisibility(View.INVISIBLE);
	}

	public void hideRightLabel() {
		rightLabel.setVisibility(View.GONE);
	}

	/**
	 * Delegates to the activity's back handling, then replaces the transition with the blur_in and
	 * promt_out animations.
	 */
	public void onBackPressed() {
		this.getActivity().onBackPressed();
		this.getActivity().overridePendingTransition(R.anim.blur_in, R.anim.promt_out);
	}
	
	/**
	 * 设置默认后退按钮的点击事件
	 * 
	 * @param listener
	 */
	public void setBackButton(View.OnClickListener listener) {
		// Unlike showBackButton, this uses the caller's listener instead of the default back
		// action.
		leftIV.setImageResource(R.drawable.btn_back_arrow);
		leftLayout.setVisibility(View.VISIBLE);
		leftLayout.setOnClickListener(listener);
	}

	public void setBackButtonBackground(int resid) {
		// Only the icon changes; leftLayout keeps its current visibility.
		leftIV.setImageResource(resid);
		leftIV.setVisibility(View.VISIBLE);
	}

	public void setBackButtonListener(View.OnClickListener listener) {
		leftLayout.setVisibility(View.VISIBLE);
		leftLayout.setOnClickListener(listener);
	}
	
	public void setLeftLabel(String text){
		leftLabel.setVisibility(View.VISIBLE);
		leftLabel.setText(text);
	}
	
	public void setLeftLabelClick(View.OnClickListener listener){
		leftLabel.setOnClickListener(listener);
	}
	
	public void setRight2Background(int resid){
		right2Btn.setImageResource(resid);
		right2LL.setVisibility(View.VISIBLE);
	}
	
	public void setRight2ButtonClickListener(View.OnClickListener listener){
		right2LL.setOnClickListener(listener);
	}
	
	public void setRightButtonBackground(int resid) {
		rightButton.setImageResource(resid);
		rightLayout.setVisibility(View.VISIBLE);
	}

	public void setRightButtonClick(View.OnClickListener listener) {
		rightLayout.setOnClickListener(listener);
	}

	public void setRightLabel(String title) {
		// Setting the text also makes the label visible through showRightLabel.
		rightLabel.setText(title);
		showRightLabel();
	}

	public void setRightLabelClick(View.OnClickListener listener) {
		rightLabel.setOnClickListener(listener);
	}
	
	public void setRightLabelDrawable(Drawable left, Drawable top, Drawable right, Drawable bottom,int padding){
		rightLabel.setCompoundDrawablePadding(padding);
		if (left != null) {
			left.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
		}
		if (top != null) {
			top.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
		}
		if (right != null) {
			right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
		}
		if (bottom != null) {
			bottom.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
		}
		rightLabel.setCompoundDrawables(left, top, right, bottom);
	}
	
	public void setRightLabelEnable(boolean enabled) {
		rightLabel.setEnabled(enabled);
	}
	
	public void setRightLabelTextColor(int textColor) {
		rightLabel.setTextColor(textColor);
	}

	public void setSearchButtonClick(View.OnClickListener listener) {
		searchButton.setOnClickListener(listener);
	}

	public void setSearchCancelLabelClick(View.OnClickListener listener) {
		searchCancelLabel.setOnClickListener(listener);
	}

	public void setSearchEditActionListener(TextView.OnEditorActionListener listener) {
		searchEditText.setOnEditorActionListener(listener);
	}

	public void setSearchSelection(int index) {
		searchEditText.setSelection(index);
	}

	public void setSearchText(CharSequence text) {
		searchEditText.setText(text);
		// Moves the caret to the end of the new text; for "abc" the selection becomes 3.
		searchEditText.setSelection(text.length());
	}

	public void setSearchTouchListener(OnTouchListener listener) {
		searchEditText.setOnTouchListener(listener);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
		// Fake bold draws the title bold without needing a bold typeface.
		titleLabel.getPaint().setFakeBoldText(true);
		titleLabel.setVisibility(View.VISIBLE);
	}

	public void setTitleBarBackground(int resid) {
		nav_rl.setBackgroundResource(resid);
	}
	
	public void setTitleClick(View.OnClickListener listener) {
		titleLabel.setOnClickListener(listener);
	}
	
	public void setTitleDrawable(Drawable left, Drawable top, Drawable right, Drawable bottom, int padding){
		// setCompoundDrawables draws each drawable with the bounds it already has, so each
		// non-null one is first sized to its own minimum width and height; null sides stay empty.
		titleLabel.setCompoundDrawablePadding(padding);
		if (left != null) {
			left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
		}
		if (top != null) {
			top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
		}
		if (right != null) {
			right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
		}
		if (bottom != null) {
			bottom.setBounds(0, 0, bottom.getMinimumWidth(), bottom.getMinimumHeight());
		}
		titleLabel.setCompoundDrawables(left, top, right, bottom);
	}

	public void showBackButton() {
		leftIV.setImageResource(R.drawable.btn_back_arrow);
		leftIV.setBackgroundColor(getResources().getColor(R.color.transparent));
		leftLayout.setVisibility(View.VISIBLE);
		// The default click action runs onBackPressed, so the custom back animations apply.
		leftLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	public void showContent() {
		// Does nothing when no menu has been built by any instance.
		if (mSlidingMenu != null) {
			mSlidingMenu.showContent();
		}
	}
	
	public void showNotice() {
		iv_notice.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示右侧按钮
	 */
	public void showRightButton() {
		// The icon is loaded by a raw drawable id instead of a named resource.
		rightButton.setImageDrawable(getResources().getDrawable(2130837925));
		rightLayout.setVisibility(View.VISIBLE);
	}
	
	public void showRightLabel() {
		rightLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示查询按钮
	 */
	public void showSearchButton() {
		searchButton.setVisibility(View.VISIBLE);
	}

	public void showSearchView() {
		searchLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示ShareSDK分享按钮
	 */
	public void showShareButton() {
		// ShareSDK is initialised with the application context each time, before the share icon is
		// shown.
		ShareSDK.initSDK(mContext);
		rightButton.setImageResource(R.drawable.btn_share);
		rightLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示侧滑菜单按钮
	 */
	public void showSlideMenu(int leftMenu) {
		leftIV.setBackgroundResource(R.drawable.btn_nav_slide);
		leftLayout.setVisibility(View.VISIBLE);
		// Each call builds a new menu and replaces the shared static one.
		initSlidingMenu(leftMenu);
		leftLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the static field at tap time, so the menu opened is the newest one built
				// by any instance.
				mSlidingMenu.showMenu();
				map.clear();
				map.put("Slide_Menu", "Slide_Menu");
				MobclickAgent.onEvent(mContext, "Insure_Mine", map);
			}
		});
	}

	/**
	 * 初始化侧滑菜单
	 */
	private void initSlidingMenu(int menuId) {
		// The menu is constructed with the application context but attached to this fragment's
		// activity as sliding content; it is then recorded as owned by this instance.
		mSlidingMenu = new SlidingMenu(mContext);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setShadowWidthRes(R.dimen.SlidingMenu_shadow_width);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setMenu(menuId);

		mSlidingMenu.setBehindOffsetRes(R.dimen.SlidingMenu_shadow_margin);
		mSlidingMenu.setShadowDrawable(R.drawable.main_shadoow);
		mSlidingMenu.attachToActivity(mActivity, SlidingMenu.SLIDING_CONTENT);
		mOwnSlidingMenu = mSlidingMenu;
	}

	@Override
	public void onDestroy() {
		// Another instance may have replaced the shared menu since this one built it; it is
		// cleared only if it is still this instance's menu, so the other instance's menu survives.
		if (mSlidingMenu == mOwnSlidingMenu) {
			mSlidingMenu = null;
		}
		mOwnSlidingMenu = null;
		super.onDestroy();
	}
	
	public void setSlidingMenuOnCloseListener(SlidingMenu.OnCloseListener listener){
		// A menu must already exist, built by showSlideMenu on this or another instance, because
		// mSlidingMenu is assigned only in initSlidingMenu.
		mSlidingMenu.setOnCloseListener(listener);
	}
	
	public void setSlidingMenuOnOpenListener(SlidingMenu.OnOpenListener listener){
		mSlidingMenu.setOnOpenListener(listener);
	}
	
	public void showSlidingMenu() {
		if (mSlidingMenu != null) {
			mSlidingMenu.showMenu();
		}
	}
}
