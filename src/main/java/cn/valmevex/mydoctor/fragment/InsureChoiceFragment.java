/*
 * Builds a filter bar with three drop-down choosers for an insurance list: company, price range
 * and sort order. Each pick is reported through InsureChoiceListener. Each header shows an up
 * arrow and highlight colour while its pop is open and returns to a down arrow and the normal
 * colour on close. Opening one chooser first closes the other two, so at most one is visible.
 * viewDidLoad must run before any public method, because it creates every view and pop those
 * methods touch. The company list is loaded from the server, with a "limitless" entry placed
 * first.
 */
package cn.valmevex.mydoctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.InsureChoiceCompanyAdapter;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.SortMethod;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.PopMenu;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 保险商城筛选Fragment
 */
public class InsureChoiceFragment extends BaseFragment implements
		OnClickListener {
	private PopupWindow companyPopWindow;// 保险公司选择pop
	/**
	 * Shared by all three headers and swapped in as the right-hand compound drawable to mark a pop
	 * as open (up) or closed (down).
	 */
	private Drawable drawabledown, drawableup; // 显示向上或向下的箭头
	private LinearLayout companyLayout, feeLayout, sortLayout; // 供用户选择的三个部分，保险公司，费用，排序
	private TextView companyTextView, feeTextView, sortTextView;// 显示保险公司，费用，排序的TextView
	private PopupWindow mFeeWindow; // 费用pop
	private EditText minPrice, maxPrice; // 最低价和最高价
	/**
	 * Shortcut ranges in the fee pop; tapping one only fills both price fields, and the confirm
	 * button must still be pressed to apply it.
	 */
	private TextView first_section, second_section, third_section; // 最低价和最高价的便捷选项
	private View companyView; // 保险公司选项pop
	private ListView listView; // 保险公司选项
	private InsureChoiceCompanyAdapter adapter; // 保险公司listWindow的adapter
	private PopMenu sortPopMenu; // 排序pop
	private Activity mActivity;
	/**
	 * Anchor view under which all three pops drop down.
	 */
	private View choice_line;
	/**
	 * May be null until setChoiceListener is called; the fee and sort handlers check for null
	 * before reporting.
	 */
	private InsureChoiceListener choiceListener;

	public static InsureChoiceFragment newInstance() {
		InsureChoiceFragment fragment = new InsureChoiceFragment();
		return fragment;
	}

	public InsureChoiceFragment() {
		super(R.layout.fragment_insure_choice);
	}

	@Override
	protected void viewDidLoad() {
		// Order matters: mActivity is needed to inflate the pops, and initView must precede
		// initPopWindow because initSort and the dismiss listeners write to the header TextViews.
		mActivity = getActivity();
		initData();
		initView();
		initPopWindow();
	}

	/**
	 * 初始化获取的数据
	 */
	private void initData() {

	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		// setCompoundDrawables draws a drawable at its own bounds, so each arrow is given its
		// minimum size here; without bounds it would have zero size and not show.
		drawableup = this.getResources().getDrawable(
				R.drawable.triangle_arrow_up);
		drawableup.setBounds(0, 0, drawableup.getMinimumWidth(),
				drawableup.getMinimumHeight());
		drawabledown = this.getResources().getDrawable(
				R.drawable.triangle_arrow_down);
		drawabledown.setBounds(0, 0, drawabledown.getMinimumWidth(),
				drawabledown.getMinimumHeight());
		companyTextView = (TextView) findViewById(R.id.companyChoice);
		feeTextView = (TextView) findViewById(R.id.feeChoice);
		sortTextView = (TextView) findViewById(R.id.sortChoice);
		// 选择
		companyLayout = (LinearLayout) findViewById(R.id.companyLayout);
		feeLayout = (LinearLayout) findViewById(R.id.feeLayout);
		sortLayout = (LinearLayout) findViewById(R.id.sortLayout);
		choice_line = findViewById(R.id.choice_line);
		// The fragment itself handles header taps in onClick, keyed by view id.
		companyLayout.setOnClickListener(this);
		feeLayout.setOnClickListener(this);
		sortLayout.setOnClickListener(this);
	}

	/**
	 * init popwindow(fee,company,sort)
	 */
	private void initPopWindow() {
		// init fee pop
		initFee();
		// init company pop
		initCompany(DisplayUtils.getScreenWidth(mActivity),
				DisplayUtils.getScreenHeight(mActivity));
		// init sort pop
		initSort();
	}

	/**
	 * hide soft keyboard
	 */
	private void hideSoftKeyBoard() {
		// Only the focused view's window token can close the keyboard; with no focused view there
		// is nothing to hide.
		View view = mActivity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * init fee pop
	 */
	private void initFee() {
		// Inflated once; the EditTexts and section TextViews kept from it are reused on every
		// later showing of the fee pop.
		View view = View.inflate(mActivity, R.layout.pop_choice_fee, null);
		Button reset = (Button) view.findViewById(R.id.reset_btn);
		Button confirm = (Button) view.findViewById(R.id.confirm_btn);
		minPrice = (EditText) view.findViewById(R.id.choice_minPrice);
		maxPrice = (EditText) view.findViewById(R.id.choice_maxPrice);
		first_section = (TextView) view.findViewById(R.id.first_section);
		second_section = (TextView) view.findViewById(R.id.second_section);
		third_section = (TextView) view.findViewById(R.id.third_section);
		// 重置按钮
		reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the fields only; the fee already reported to the listener and the header
				// text are not changed.
				minPrice.setText("");
				maxPrice.setText("");
			}
		});
		// 确认按钮
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both bounds are required. The order the user typed them in does not matter,
				// because min and max are taken below. Example: min "500", max "100" reports
				// setFee("100","500") and shows "100-500".
				String minPriceStr = minPrice.getText().toString().trim();
				String maxPriceStr = maxPrice.getText().toString().trim();
				int minPriceInt, maxPriceInt;
				// 首先判断是否为空，然后判断是否为数字
				if (!TextUtils.isEmpty(minPriceStr)
						&& !TextUtils.isEmpty(maxPriceStr)) {
					try {
						// Integer.valueOf throws NumberFormatException for non-digits or values
						// outside int range; the catch below turns that into a warning and keeps
						// the pop open.
						minPriceInt = Integer.valueOf(minPriceStr);
						maxPriceInt = Integer.valueOf(maxPriceStr);
						// Without a listener, the fee is neither reported nor shown in the header,
						// but the pop still closes.
						if (choiceListener != null) {
							choiceListener
									.setFee(Math.min(minPriceInt, maxPriceInt)
											+ "", Math.max(minPriceInt,
											maxPriceInt)
											+ "");
							feeTextView.setText(Math.min(minPriceInt,
									maxPriceInt)
									+ "-"
									+ Math.max(minPriceInt, maxPriceInt));
						}

						// 收起软键盘
						hideSoftKeyBoard();
						// Reached only after both values parsed; dismissal triggers the
						// OnDismissListener, which resets the fee header styling.
						mFeeWindow.dismiss();
					} catch (Exception e) {
						ToastUtils.showWarning(
								mActivity,
								mActivity.getResources().getString(
										R.string.wrong_input));
					}
				} else {
					ToastUtils.showWarning(mActivity, mActivity.getResources()
							.getString(R.string.wrong_empty_price));
				}
			}
		});
		first_section.setOnClickListener(this);
		second_section.setOnClickListener(this);
		third_section.setOnClickListener(this);
		// Full-screen and focusable from construction so the price EditTexts can take keyboard
		// input.
		mFeeWindow = new PopupWindow(view, DisplayUtils
				.getScreenWidth(mActivity), DisplayUtils
				.getScreenHeight(mActivity), true);
		// A background drawable lets the PopupWindow close on outside touches and the back key.
		mFeeWindow.setBackgroundDrawable(new BitmapDrawable());
		mFeeWindow.setFocusable(true);
		mFeeWindow.setOutsideTouchable(true);
		mFeeWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setDefaultFeeColor();
			}
		});
	}


	/**
	 * init company pop
	 * @param width popwidth
	 * @param height popheight
	 */
	private void initCompany(int width, int height) {
		companyView = View.inflate(mActivity, R.layout.pop_list, null);
		// Focusable and outside-touchable are set in onClick when the pop is shown, followed by
		// update() to apply them.
		companyPopWindow = new PopupWindow(companyView, width, height, true);
		companyPopWindow.setBackgroundDrawable(new BitmapDrawable());
		// Every close path, including an outside touch, resets the company header to its closed
		// styling.
		companyPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setDefaultCompanyColor();
			}
		});
		/**
		 * 菜单弹出后点击屏幕其他区域，收起pop
		 */
		companyView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch that reaches the pop's root view outside the list closes the pop, and
				// the touch is consumed.
				if (null != companyPopWindow && companyPopWindow.isShowing()) {
					setDefaultCompanyColor();
					companyPopWindow.dismiss();
					setDefaultCompanyColor();
					return true;
				}
				return false;
			}
		});
		listView = (ListView) companyView.findViewById(R.id.lv_insureCompany);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is always the "limitless" entry added in onSuccess. It has no id, so
				// it is reported as null, meaning no company restriction.
				if (position == 0) {
					// 设置“不限”时，传null
					choiceListener.setCompany(null);
				} else {
					choiceListener.setCompany(((YGInsuranceCompany) adapter.getItem(position)).id);
				}
				// The header shows the picked name, including the "limitless" text for position 0.
				companyTextView.setText(((YGInsuranceCompany) adapter.getItem(position)).name);
				// Marks the row as selected in the adapter and redraws the list; resetChoice
				// clears this mark with -1.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				companyPopWindow.dismiss();
			}
		});
		// 请求数据
		new GETTRequest("/insurance/company",
				new HTTPRequestParams(),
				new HTTPResponseListener<List<YGInsuranceCompany>>() {
					@Override
					public void onSuccess(List<YGInsuranceCompany> data) {
						// Placeholder entry with only a name, inserted at index 0 so list
						// positions match the check in onItemClick.
						YGInsuranceCompany company = new YGInsuranceCompany();
						company.name = mActivity.getResources().getString(
								R.string.limitless);
						// A null response still yields a one-item list, so the pop always offers
						// at least the "limitless" choice.
						if (data != null) {
							data.add(0, company);
						} else {
							data = new ArrayList<YGInsuranceCompany>();
							data.add(company);
						}
						// The first response creates the adapter; if one already exists it is
						// refreshed with the new list.
						if (adapter == null) {
							adapter = new InsureChoiceCompanyAdapter(mActivity,
									data);
						} else {
							adapter.refresh(data);
						}
						listView.setAdapter(adapter);
					}

				});
	}
	




	/**
	 * init sort pop
	 */
	private void initSort() {
		// Each SortMethod takes an id, a display name and the value passed to setSort. Ascending
		// and descending variants share a value and differ only by id.
		List<SortMethod> list = new ArrayList<SortMethod>();
		SortMethod one = new SortMethod("1",
				mActivity.getResources().getString(R.string.recommend_insure),
				"comprehensive");
		SortMethod two = new SortMethod("2",
				mActivity.getResources().getString(R.string.price_ascending),
				"price");
		SortMethod three = new SortMethod("3",
				mActivity.getResources().getString(R.string.price_descending),
				"price");
		SortMethod four = new SortMethod("4",
				mActivity.getResources().getString(R.string.out_descending),
				"outLimit");
		SortMethod five = new SortMethod("5",
				mActivity.getResources().getString(R.string.out_ascending),
				"outLimit");
		SortMethod six = new SortMethod("6",
				mActivity.getResources().getString(R.string.in_descending),
				"inLimit");
		SortMethod seven = new SortMethod("7",
				mActivity.getResources().getString(R.string.in_ascending),
				"inLimit");
		list.add(one);
		list.add(two);
		list.add(three);
		list.add(four);
		list.add(five);
		list.add(six);
		list.add(seven);
		sortPopMenu = new PopMenu(mActivity, list,
				new PopMenu.SortMethodClickListener() {

					@Override
					public void sortMethodListener(SortMethod sort) {
						// Ids outside "1"–"7" leave position at -1 and isAscending false.
						int position=-1;
						boolean isAscending=false;
						String id = sort.getId();
						String value = sort.getValue();
						// The header text and menu selection below are updated even when the id or
						// value is empty or there is no listener.
						if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(value)&&choiceListener!=null) {
							// Maps the id to a list position and direction. Example: id "3" gives
							// position 2, descending, then setSort("price", false).
							switch (id) {
							case "1":// 推荐
								position=0;
								break;
							case "2":// 价格升序
								isAscending=true;
								position=1;
								break;
							case "3":// 价格降序
								isAscending=false;
								position=2;
								break;
							case "4":// 外部通保降序
								isAscending=false;
								position=3;
								break;
							case "5":// 外部通保升序
								isAscending=true;
								position=4;
								break;
							case "6":// 环球通保降序
								isAscending=false;
								position=5;
								break;
							case "7":// 环球通保升序
								isAscending=true;
								position=6;
								break;
							}
							//选择listener
							switch (position) {
							case 0:
								// The recommended choice clears all earlier filter parameters
								// first. Then setSort("comprehensive", false) is still called
								// below.
								choiceListener.removeAllParams();
								break;
							case 1:
								isAscending=true;
								break;
							case 2:
								isAscending=false;
								break;
							case 3:
								isAscending=false;
								break;
							case 4:
								isAscending=true;
								break;
							case 5:
								isAscending=false;
								break;
							case 6:
								isAscending=true;
								break;

							default:
								break;
							}
							choiceListener.setSort(value, isAscending);
						}
						// The menu's selected item must match the header text, so both are set
						// from the same SortMethod.
						sortTextView.setText(sort.getName());
						sortPopMenu.setSelectItem(sort);
						setDefaultSortColor();
						sortPopMenu.dismiss();
					}

					@Override
					public void setDefault() {
						setDefaultSortColor();
					}

					@Override
					public void dismiss(boolean isTouch) {
						// Only a touch dismissal resets the colour here; a dismissal after a pick
						// is already handled in sortMethodListener.
						if(isTouch){
							setDefaultSortColor();
						}
					}
				});
		// The recommended sort is preselected on setup; no listener call is made for it.
		sortTextView.setText(one.getName());
		sortPopMenu.setSelectItem(one);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The three section cases only prefill the price fields from string resources; nothing is
		// reported until confirm.
		case R.id.first_section:
			minPrice.setText(mActivity.getResources().getString(
					R.string.first_section_min));
			maxPrice.setText(mActivity.getResources().getString(
					R.string.first_section_max));
			break;
		case R.id.second_section:
			minPrice.setText(mActivity.getResources().getString(
					R.string.second_section_min));
			maxPrice.setText(mActivity.getResources().getString(
					R.string.second_section_max));
			break;
		case R.id.third_section:
			minPrice.setText(mActivity.getResources().getString(
					R.string.third_section_min));
			maxPrice.setText(mActivity.getResources().getString(
					R.string.third_section_max));
			break;
		case R.id.companyLayout:
			// The same analytics event is logged for taps on any of the three headers.
			StatService
					.onEvent(mActivity, "Insurance_sort", "各筛选条件点击次数");
			// Closes the other two choosers and resets their headers before toggling this one.
			setDefaultFeeColor();
			setDefaultSortColor();
			sortPopMenu.dismiss();
			mFeeWindow.dismiss();
			// A second tap on an open company pop closes it instead of reopening it.
			if (companyPopWindow != null) {
				if (companyPopWindow.isShowing()) {
					companyPopWindow.dismiss();
					setDefaultCompanyColor();
				} else {
					setSelectedCompanyColor();
					companyPopWindow.showAsDropDown(choice_line, 0, 0);
					// Applied after showing, and update() is needed for the changed flags to take
					// effect on the visible window.
					companyPopWindow.setFocusable(true);
					companyPopWindow.setOutsideTouchable(true);
					companyPopWindow.update();
				}

			}
			break;

		case R.id.feeLayout:
			StatService
					.onEvent(mActivity, "Insurance_sort", "各筛选条件点击次数");
			setDefaultCompanyColor();
			setDefaultSortColor();
			sortPopMenu.dismiss();
			if (companyPopWindow != null && companyPopWindow.isShowing()) {
				companyPopWindow.dismiss();
			}
			// A second tap on an open fee pop closes it, hiding the keyboard first in case a price
			// field has focus.
			if (mFeeWindow.isShowing()) {
				setDefaultFeeColor();
				hideSoftKeyBoard();
				mFeeWindow.dismiss();
			} else {
				setSelectedFeeColor();
				mFeeWindow.showAsDropDown(choice_line, 0, 0);
				mFeeWindow.update();
			}

			break;

		case R.id.sortLayout:
			StatService
					.onEvent(mActivity, "Insurance_sort", "各筛选条件点击次数");
			setDefaultCompanyColor();
			setDefaultFeeColor();
			if (companyPopWindow != null && companyPopWindow.isShowing()) {
				companyPopWindow.dismiss();
			}
			mFeeWindow.dismiss();
			// A second tap on an open sort menu closes it.
			if (sortPopMenu.isShow()) {
				sortPopMenu.dismiss();
				setDefaultSortColor();
			} else {
				sortPopMenu.showAsDropDown(choice_line);
				setSelectedSortColor();
			}
			break;
		}

	}
	
	/**
	 * The six helpers below pair a text colour with an arrow: list_filter_text with the down arrow
	 * for closed, menu_text_selected with the up arrow for open.
	 */
	private void setDefaultCompanyColor() {
		companyTextView.setTextColor(this.getResources().getColor(
				R.color.list_filter_text));
		companyTextView.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setSelectedCompanyColor() {
		companyTextView.setTextColor(this.getResources().getColor(
				R.color.menu_text_selected));
		companyTextView.setCompoundDrawables(null, null, drawableup, null);
	}

	private void setDefaultFeeColor() {
		feeTextView.setTextColor(this.getResources().getColor(
				R.color.list_filter_text));
		feeTextView.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setSelectedFeeColor() {
		feeTextView.setTextColor(this.getResources().getColor(
				R.color.menu_text_selected));
		feeTextView.setCompoundDrawables(null, null, drawableup, null);
	}

	private void setDefaultSortColor() {
		sortTextView.setTextColor(this.getResources().getColor(
				R.color.list_filter_text));
		sortTextView.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setSelectedSortColor() {
		sortTextView.setTextColor(this.getResources().getColor(
				R.color.menu_text_selected));
		sortTextView.setCompoundDrawables(null, null, drawableup, null);
	}
	
	/**
	 * dismiss all popWindows
	 */
	public void dismissAllPop(){
		// Resets all three headers first, then closes every pop. This expects viewDidLoad to have
		// run, since the pops are not null-checked here.
		setDefaultCompanyColor();
		setDefaultFeeColor();
		setDefaultSortColor();
		mFeeWindow.dismiss();
		companyPopWindow.dismiss();
		sortPopMenu.dismiss();
	}
	
	
	/**
	 * reset choice reset the namelist
	 */
	public void resetChoice() {
		// Only the displayed labels and selections are reset here. No InsureChoiceListener method
		// is called, so the owner must clear its own filter parameters.
		dismissAllPop();
		companyTextView.setText(mActivity.getResources().getString(
				R.string.all_company));
		feeTextView.setText(mActivity.getResources().getString(R.string.all_fee));
		sortTextView.setText(mActivity.getResources().getString(R.string.all_sort));
		// The adapter is null until the company request succeeds; -1 leaves no row highlighted.
		if (adapter != null) {
			adapter.setSelectedPosition(-1);
		}
		// Clears the sort menu's highlighted item, so none of the seven methods appears chosen.
		sortPopMenu.setSelectItem(null);
	}
	
	/**
	 * Replaces any previous listener; passing null stops fee and sort reports, but a company pick
	 * would still call it.
	 */
	public void setChoiceListener(InsureChoiceListener listener){
		choiceListener =listener;
	}

	/**
	 * 
	 * Description: 保险mall选择筛选条件的监听
	 */
	public interface InsureChoiceListener {

		/**
		 * A null companyId means no company restriction (the first list entry).
		 */
		public void setCompany(String companyId);
		/**
		 * Called with whole-number strings, min never greater than max.
		 */
		public void setFee(String min,String max);
		/**
		 * The value is the SortMethod value, for example "price" or "inLimit", with the direction
		 * chosen by the menu id.
		 */
		public void setSort(String value,boolean isAscending);
    	public void removeAllParams(); //当选中排序，推荐项不用传任何参数
	}
}
