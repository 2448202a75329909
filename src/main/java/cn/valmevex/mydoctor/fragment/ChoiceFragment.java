/*
 * Builds a filter bar of four tabs (sort order, department and hospital, payment method, date),
 * each opening its own popup, and reports what the user picks to a host through CheckListener.
 * onCreate unpacks the arguments set by newInstance. viewDidLoad then runs initView, which finds
 * the views, loads the arrow icons, starts a location request and creates all four popups.
 * Departments come from an HTTP request. Hospitals, insurance companies, items and plans come from
 * StaticScheduleDAO queries, most of them on AsyncTask. A tab click closes the other three popups
 * and resets their label colors. The payment popup has a child panel that slides between 25% and
 * 75% of the screen width.
 */
package cn.valmevex.mydoctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.ChoiceProfessionalAdapter;
import cn.valmevex.mydoctor.adapter.OrderAdapter;
import cn.valmevex.mydoctor.adapter.PaymentMethodChildAdapter;
import cn.valmevex.mydoctor.adapter.PaymentMethodRootAdapter;
import cn.valmevex.mydoctor.db.dao.StaticScheduleDAO;
import cn.valmevex.mydoctor.db.dao.YGStaticScheduleDAO;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.SortMethod;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.model.YGRelation;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.PopMenu;
import cn.valmevex.mydoctor.view.widget.PopupWindows;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Does no work in its constructor beyond field setup; views exist only once BaseFragment calls
 * viewDidLoad, so every popup and label is built from there.
 */
public class ChoiceFragment extends BaseFragment implements OnClickListener {
	private Activity mActivity;
	private TextView sortMethod;
	private TextView depatHosp;
	private TextView payMethod;
	private TextView time_tv;
	private View lineview;
	private PopMenu mPopMenuSort;
	/**
	 * Left margin of the child payment panel when it is slid open; set in initPaymentMethodWindow
	 * to 25% of the screen width, e.g. 270 px on a 1080 px screen.
	 */
	private float start;
	/**
	 * Left margin of the child payment panel when it is parked, and also its width: 75% of the
	 * screen width, e.g. 810 px on a 1080 px screen.
	 */
	private float end;
	/**
	 * Filled by getSortMethod. Index 0 is comprehensive, 1 is distance and 2 is praise, and the
	 * sort listener reads these fixed indexes to set the label and the selected item.
	 */
	private ArrayList<SortMethod> sortMethodList = new ArrayList<SortMethod>();
	private ExpandableListView rootList;
	private LinearLayout flChild;
	private ListView childList;
	private ChoiceProfessionalAdapter departAdapter;
	private PopupWindows timePopWindow;
	/**
	 * Id of the department chosen in rootChoose. It is sent together with hospitalId in
	 * chooseDeparHosp.
	 */
	private String departmentId;
	private String hospitalId;
	/**
	 * Short name of the chosen department, or "" when it has none. Its first three characters go
	 * into the department/hospital tab label.
	 */
	private String departName;
	/**
	 * Backs departAdapter. getDataFromDatabase clears and refills it in place, and rootChoose
	 * indexes into it by group position.
	 */
	private ArrayList<YGProfessional> professionalList;
	/**
	 * The list handed to hospitalOrderAdapter. It is cleared and refilled in place and the adapter
	 * is then notified; the field is never reassigned.
	 */
	private ArrayList<YGHospital> hospitalList;
	private OrderAdapter hospitalOrderAdapter;
	private ArrayList<YGRelation> relationsList;
	private YGStaticScheduleDAO dao;
	/**
	 * Empty when the chosen date is not today, otherwise the value of DateUtils.getFormatTime().
	 * This decides which of the two date callbacks fires.
	 */
	private String time;
	private PopupWindow mPopWin;
	private LinearLayout layout;
	/** 支付方式弹出层 */
	private PopupWindow mPaymentMethodPopWin;
	private FrameLayout mFLPaymentMethodLayout;
	private FrameLayout mFLRight;
	private FrameLayout mFLLeft;
	private FrameLayout mFLLeftParent;
	private FrameLayout mFLRightParent;
	private ListView mLVPaymentMethodRoot;
	private ListView mLVPaymentMethodChild;

	/**
	 * Row tapped in the root payment list. Row 0 is self-pay, row 1 is insurance items, and row n
	 * >= 2 is insurance company n - 2.
	 */
	private int rootPaymentMethodPosition;

	private PaymentMethodRootAdapter mPaymentMethodRootAdapter;
	private PaymentMethodChildAdapter mPaymentMethodChildAdapter;
	/**
	 * Layout params captured once from the panels, then mutated and reapplied after each slide to
	 * fix the panels' real positions.
	 */
	private LayoutParams leftParentParams;
	private LayoutParams rightParentParams;
	/**
	 * Set while a slide animation runs. Click handlers check it so that a second slide cannot
	 * start before onAnimationEnd has placed the panel.
	 */
	private boolean isAnimationRunning;
	/**
	 * Static, so the hospital last tapped in any instance stays readable from other classes until
	 * it is overwritten.
	 */
	public static YGHospital selectedHospital;
	/**
	 * Static date string from the date picker. setTime replaces null with today's date before
	 * using it.
	 */
	public static String orderTime = "";
	/**
	 * Preset department order parsed from the arguments in onCreate. When it is non-empty, the
	 * fetched departments are restricted to these ids and kept in this order.
	 */
	private List<YGProfessional> mYGProfessionalList;
	/**
	 * Scratch map reused for every analytics event. It is cleared before each event so keys from
	 * an earlier event are not sent again.
	 */
	private HashMap<String, String> map;

	/**
	 * Read from the arguments in onCreate and passed to ChoiceProfessionalAdapter when that
	 * adapter is built.
	 */
	private boolean isOpen;

	private String mProfessionalName;
	private Context mContext;

	private List<YGInsuranceCompany> insuranceCompanyList;
	/**
	 * Backs the child payment adapter. It holds YGInsuranceItem or YGInsurancePlan rows depending
	 * on which root row was last loaded.
	 */
	private List<Entity> entityList;
	private String mPaymentMethodCompanyID;

	/**
	 * Up arrow shown on a tab while its popup is open; drawabledown marks the closed state. Both
	 * get bounds in initView because setCompoundDrawables draws nothing without bounds.
	 */
	private Drawable drawableup;
	private Drawable drawabledown;

	/**点击切换页面事件的回调接口*/
	private CheckListener mCheckListener;

	/**
	 * Callbacks to the host. onClick opens no popup while no listener is set.
	 */
	public interface CheckListener {
		/**
		 * Receives "" for comprehensive or when the distance sort is refused, "distance" or
		 * "praise".
		 */
		public void chooseSortMethod(String sortmethod);

		public void chooseDeparHosp(String departid, String hospitalId);

		/**
		 * isYourSelf is 0 from payMySelf with empty strings, and -1 from the child panel with
		 * either a plan id or, in the third argument, an item id.
		 */
		public void choosePayWay(int isYourSelf, String planID,
				String planName);

		/**
		 * orderTime is the picked date, and time is DateUtils.getFormatTime() for today.
		 */
		public void chooseTodayTime(String orderTime, String time);

		/**
		 * Used when the picked date is not today, so no time of day is sent.
		 */
		public void chooseOtherDayTime(String orderTime);
	}

	/**
	 * Passes a layout resource id to BaseFragment. Strings start as "" and lists start empty, so
	 * the adapters created later in initPopMenu receive real lists, and later code such as
	 * departName.length() runs before any selection is made.
	 */
	public ChoiceFragment() {
		super(2130903278);
		departmentId = "";
		departName = "";
		professionalList = new ArrayList<YGProfessional>();
		hospitalList = new ArrayList<YGHospital>();
		hospitalId = "";
		relationsList = new ArrayList<YGRelation>();
		time = "";
		mYGProfessionalList = new ArrayList<YGProfessional>();
		map = new HashMap<String, String>();

		insuranceCompanyList = new ArrayList<YGInsuranceCompany>();
		entityList = new ArrayList<Entity>();
		isAnimationRunning = false;
		isOpen = false;
	}

	// 从右向左
	private void fromRightToLeft() {
		// Set before the slide starts, so taps arriving during the 500 ms are ignored until
		// onAnimationEnd clears the flag.
		isAnimationRunning = true;
		// Shifts the right panel left by end - start, e.g. 810 - 270 = 540 px on a 1080 px screen,
		// moving it from its parked margin to the open margin.
		TranslateAnimation animation = new TranslateAnimation(0, start - end, 0, 0);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A TranslateAnimation moves only the drawing, not the layout, so the real
				// position is set here through margins. The panel ends at margin start with width
				// end, covering 25% to 100% of the screen.
				isAnimationRunning = false;
				mFLLeft.setVisibility(View.VISIBLE);
				mFLLeftParent.setLayoutParams(leftParentParams);
				// mFLRight serves as the tap target while the panel is parked and mFLLeft while it
				// is open, so each one is hidden in the state where the other handles taps.
				mFLRight.setVisibility(View.GONE);
				rightParentParams.setMargins((int) start, 0, 0, 0);
				rightParentParams.width = (int) end;
				mFLRightParent.setLayoutParams(rightParentParams);
				// Assigns a zero-offset animation in place of the finished slide, so the view is
				// drawn at its new margins with no leftover shift.
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
				mFLRightParent.setAnimation(translateAnimation);
			}
		});
		animation.setDuration(500);
		mFLRightParent.startAnimation(animation);
		animation.startNow();
	}

	// 从左向右
	private void fromLeftToRight() {
		isAnimationRunning = true;
		// Reverse of fromRightToLeft. The panel moves right by end - start and is then parked at
		// margin end with width end, so it overhangs the right edge and only its first 25% of
		// screen width stays visible.
		TranslateAnimation animation = new TranslateAnimation(0, end - start, 0, 0);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimationRunning = false;
				mFLRight.setVisibility(View.VISIBLE);
				mFLLeft.setVisibility(View.GONE);
				mFLLeftParent.setLayoutParams(leftParentParams);
				rightParentParams.setMargins((int) end, 0, 0, 0);
				rightParentParams.width = (int) end;
				mFLRightParent.setLayoutParams(rightParentParams);
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
				mFLRightParent.setAnimation(translateAnimation);
			}
		});
		animation.setDuration(500);
		mFLRightParent.startAnimation(animation);
		animation.startNow();
	}

	private void getDataFromDatabase() {
		// Despite its name, this method makes an HTTP GET to /professionals. The result arrives in
		// onSuccess and replaces the department list.
		new GETTRequest("/professionals", new HTTPRequestParams(), new HTTPResponseListener<List<YGProfessional>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
			}

			@Override
			public void onSuccess(List<YGProfessional> response) {
				// A null or empty response leaves the current department list and adapter
				// unchanged.
				if (response != null && response.size() > 0) {
					professionalList.clear();
					// When a preset list exists, the result is rebuilt in preset order by looking
					// each preset id up among the top-level entries and their children. For
					// example, preset ids [B, x], where x is a child of A, give [B, x]. Ids with
					// no match are dropped.
					if (mYGProfessionalList != null
							&& mYGProfessionalList.size() > 0) {
						List<YGProfessional> selectedOrder = new ArrayList<YGProfessional>();
						for (int i = 0; i < mYGProfessionalList.size(); i++) {
							String professionalId = mYGProfessionalList
									.get(i).getId();

							loop: for (YGProfessional professional : response) {
								if (professional.getId().equals(professionalId)) {
									selectedOrder.add(professional);
									// Stops scanning the response once a top-level entry matches.
									// A match among children only leaves the inner loop.
									break loop;
								}
								if ((professional.children != null)
										&& (professional.children.size() > 0)) {
									for (YGProfessional professional2 : professional.children) {
										if (professional2.id
												.equals(professionalId)) {
											selectedOrder.add(professional2);
											break;
										}
									}
								}
							}
						}
						professionalList.addAll(selectedOrder);
					} else {
						professionalList.addAll(response);
					}
					// Pushes the rebuilt list to the adapter created in initHospitalPopMenu.
					departAdapter.refresh(professionalList);
				}
			}



		});

	}

	private ArrayList<SortMethod> getSortMethod() {
		// Each entry pairs an id, a label from a string resource and the value string that the
		// sort listener compares. Each call appends three more entries to the field.
		SortMethod sort1 = new SortMethod("1", mContext.getResources()
				.getString(2131034284), "comprehensive");
		SortMethod sort2 = new SortMethod("2", mContext.getResources()
				.getString(2131034285), "distance");
		SortMethod sort3 = new SortMethod("3", mContext.getResources()
				.getString(2131034286), "praise");
		sortMethodList.add(sort1);
		sortMethodList.add(sort2);
		sortMethodList.add(sort3);

		return sortMethodList;
	}

	/**
	 * 根据科室筛选医院或诊所
	 * */
	private void getHospitalFromDatabase(final List<YGRelation> relationsList) {
		// Runs the DAO lookup off the UI thread. The list and adapter are touched only in
		// onPostExecute on the UI thread.
		new AsyncTask<Void, Void, List<YGHospital>>() {
			@Override
			protected List<YGHospital> doInBackground(Void... params) {
				return StaticScheduleDAO.getAllHospitals(relationsList);
			}

			@Override
			protected void onPostExecute(List<YGHospital> result) {
				if (result != null && result.size() > 0) {
					hospitalList.clear();
					// Adds a "no limit" entry with an empty id. Its name and tinyName come from
					// the same string resource that the comparator tests, so it sorts first.
					YGHospital hopitalNoLimit = new YGHospital();
					hopitalNoLimit.id = "";
					hopitalNoLimit.name = mContext.getResources().getString(
							2131034278);
					hopitalNoLimit.tinyName = mContext.getResources()
							.getString(2131034278);
					result.add(hopitalNoLimit);
					hospitalList.addAll(result);
					// Any side whose name or tinyName starts with the "no limit" string is placed
					// first. All other entries compare by a Collator for Locale.CHINA on name,
					// falling back to tinyName when name is null.
					Collections.sort(hospitalList, new Comparator<YGHospital>() {

						@Override
						public int compare(YGHospital lhs, YGHospital rhs) {

							if (lhs.name != null && lhs.name.startsWith(mContext.getResources()
									.getString(2131034278))) {
								return -1;
							}
							if (lhs.tinyName.startsWith(mContext
									.getResources().getString(
											2131034278))) {
								return -1;
							}
							if (rhs.name != null && rhs.name.startsWith(mContext.getResources()
									.getString(2131034278))) {
								return 1;
							}
							if (rhs.tinyName.startsWith(mContext
									.getResources().getString(
											2131034278))) {
								return 1;
							}

							Collator c = Collator.getInstance(Locale.CHINA);
							String l = "";
							String r = "";
							if (lhs.name != null) {
								l = lhs.name;
							} else {
								l = lhs.tinyName;
							}
							if (rhs.name != null) {
								r = rhs.name;
							} else {
								r = rhs.tinyName;
							}
							return c.compare(l, r);
						}
					});
					hospitalOrderAdapter.notifyDataSetChanged();
				} else {
					hospitalList.clear();
					hospitalOrderAdapter.notifyDataSetChanged();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * First step of a two-step load. It finds the relation rows for a department id, and
	 * getHospitalFromDatabase then turns them into hospitals.
	 */
	private void getRelationFromDatabase(final String masterId) {
		// 根据科室id筛选关系表
		new AsyncTask<Void, Void, List<YGRelation>>() {
			@Override
			protected List<YGRelation> doInBackground(Void... params) {
				return StaticScheduleDAO.getAllRelations(masterId);
			}

			@Override
			protected void onPostExecute(List<YGRelation> result) {
				// Only a non-empty result moves on to the hospital query. Otherwise the hospital
				// list is cleared here, because that query never runs.
				if (result != null && result.size() > 0) {
					relationsList.clear();
					relationsList.addAll(result);
					getHospitalFromDatabase(result);
				} else {
					relationsList.clear();
					hospitalList.clear();
					hospitalOrderAdapter.notifyDataSetChanged();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void initHospitalPopMenu() {
		// Starts the department request. Its result lands in professionalList, which is the same
		// list given to departAdapter below.
		getDataFromDatabase();

		departAdapter = new ChoiceProfessionalAdapter(mContext,
				professionalList, isOpen);
		hospitalOrderAdapter = new OrderAdapter(mContext, hospitalList);

		// Full display size, so the department popup covers the whole screen below its anchor.
		int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
		int height = mActivity.getWindowManager().getDefaultDisplay()
				.getHeight();

		showPopupWindow(width, height);
	}

	private void initPaymentMethod() {
		// Insurance companies are read synchronously on the calling thread, unlike the items and
		// plans, which load in AsyncTasks.
		insuranceCompanyList = StaticScheduleDAO.getAllInsuranceCompanies();
		mPaymentMethodRootAdapter = new PaymentMethodRootAdapter(mContext,
				insuranceCompanyList);
		mPaymentMethodChildAdapter = new PaymentMethodChildAdapter(mContext,
				entityList, "InsurancePlan");
		// Starts with nothing selected in the child list. The child adapter starts with type
		// "InsurancePlan" and an empty entityList.
		mPaymentMethodChildAdapter.setSelected("", "");
		mPaymentMethodChildAdapter
				.setOnChoosePaymentMethodChildListener(mOnChoosePaymentMethodChildListener);

		initPaymentMethodWindow();
	}

	private void initPaymentMethodWindow() {
		// Inflates a full-screen, focusable popup that holds the root list on the left and the
		// sliding child panel on the right.
		mFLPaymentMethodLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(2130903293, null);
		int width = DisplayUtils.getScreenWidth(mContext);
		int height = DisplayUtils.getScreenHeight(mContext);
		mPaymentMethodPopWin = new PopupWindow(mFLPaymentMethodLayout, width,
				height, true);
		// On older Android versions a PopupWindow needs a background before outside touches and
		// the back key dismiss it, so an empty drawable is set.
		mPaymentMethodPopWin.setBackgroundDrawable(new BitmapDrawable());
		// Any dismissal resets the payment tab to its closed color and down arrow.
		mPaymentMethodPopWin.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				setDefaultPayColor();
			}
		});

		mFLRight = (FrameLayout) mFLPaymentMethodLayout
				.findViewById(R.id.fl_right);
		mFLLeftParent = (FrameLayout) mFLPaymentMethodLayout
				.findViewById(R.id.fl_left_parent);
		mFLLeft = (FrameLayout) mFLPaymentMethodLayout
				.findViewById(R.id.fl_left);
		mFLRightParent = (FrameLayout) mFLPaymentMethodLayout
				.findViewById(R.id.fl_right_parent);

		leftParentParams = (LayoutParams) mFLLeftParent.getLayoutParams();
		rightParentParams = (LayoutParams) mFLRightParent.getLayoutParams();
		// Both margins come from the current screen width, e.g. 1080 px gives start = 270 and end
		// = 810.
		start = DisplayUtils.getWidthPixels() * 0.25f;
		end = DisplayUtils.getWidthPixels() * 0.75f;
		// Parks the child panel before the first show: margin end and width end, so only its
		// leftmost 25% of screen width is visible.
		rightParentParams.width = (int) end;
		rightParentParams.setMargins((int) end, 0, 0, 0);
		mFLRightParent.setLayoutParams(rightParentParams);

		// Tapping the visible strip of the parked panel slides it open. The guard drops taps while
		// a slide is running.
		mFLRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimationRunning) {
					fromRightToLeft();
				}
			}
		});

		// Tapping mFLLeft while the panel is open slides it back to its parked position.
		mFLLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimationRunning) {
					fromLeftToRight();
				}
			}
		});

		mLVPaymentMethodRoot = (ListView) mFLPaymentMethodLayout
				.findViewById(R.id.lv_payment_method_root);
		mLVPaymentMethodChild = (ListView) mFLPaymentMethodLayout
				.findViewById(R.id.lv_payment_method_child);
		// Lets taps reach the child list rows rather than any focusable views inside them.
		mLVPaymentMethodChild.setItemsCanFocus(false);

		// A touch that reaches the root layout, rather than a list, closes the popup and resets
		// the tab inline, the same as setDefaultPayColor.
		mFLPaymentMethodLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPaymentMethodPopWin != null
						&& mPaymentMethodPopWin.isShowing()) {
					payMethod.setTextColor(getResources().getColor(
							2131427403));
					payMethod.setCompoundDrawables(null, null, drawabledown,
							null);
					mPaymentMethodPopWin.dismiss();
					return true;
				}
				return false;
			}
		});

		mLVPaymentMethodRoot.setAdapter(mPaymentMethodRootAdapter);
		mPaymentMethodRootAdapter.notifyDataSetChanged();
		mLVPaymentMethodRoot
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The selection is recorded and highlighted even when a running animation
						// causes the load below to be skipped.
						rootPaymentMethodPosition = position;
						mPaymentMethodRootAdapter
								.setSelectedPosition(rootPaymentMethodPosition);
						mPaymentMethodRootAdapter.notifyDataSetChanged();
						// Row 0 is self-pay and needs no child panel. Every other row slides the
						// panel open and loads its items or plans.
						if (position == 0) {
							payMySelf();
						} else {
							if (!isAnimationRunning) {
								fromRightToLeft();
								rootChoosePaymentMethod(position);
							}
						}
					}
				});
	}

	private void initPopMenu() {
		// Runs after initView has set mContext and the views. Popup construction reads both.
		initSortPopMenu();
		initHospitalPopMenu();
		initTimePopWindow();
		initPaymentMethod();
	}

	private void initSortPopMenu() {
		getSortMethod();
		// The sort tab starts with the comprehensive label, entry 0.
		sortMethod.setText(sortMethodList.get(0).getName());
		mPopMenuSort = new PopMenu(mContext, sortMethodList,
				new PopMenu.SortMethodClickListener() {
					@Override
					public void sortMethodListener(SortMethod method) {
						// "" means comprehensive. It stays "" when the distance sort is refused.
						String sortby_method = "";
						// Starts at entry 0. For example, choosing distance with no location
						// provider leaves defaultSort at entry 0 and the label unchanged, and
						// chooseSortMethod("") is still reported.
						SortMethod defaultSort = sortMethodList.get(0);
						// Picking comprehensive also resets all four tab colors, not only the sort
						// tab.
						if ("comprehensive".equals(method.getValue())) {
							// 综合排序被点击
							map.clear();
							map.put("Comprehensive_Sort",
									"Comprehensive_Sort");
							MobclickAgent.onEvent(mContext, "Sort_By", map);
							StatService.onEvent(mContext, "Sort_By", "综合排序");

							// 保存排序方式
							sortby_method = "";
							sortMethod.setText(sortMethodList.get(0)
									.getName());
							defaultSort = sortMethodList.get(0);
							setDefaultSortColor();
							setDefaultDepartColor();
							setDefaultPayColor();
							setDefaultTimeColor();
						} else if ("distance".equals(method.getValue())) {
							map.clear();
							map.put("Near_Sort", "Near_Sort");
							MobclickAgent.onEvent(mContext, "Sort_By", map);
							StatService.onEvent(mContext, "Sort_By", "离我最近");
							// Distance is allowed when either the GPS or the network location
							// provider is on; see isOPenGPS.
							if (isOPenGPS(mContext)) {
								// Only starts a location request. The coordinates are written to
								// preferences later, when the listener fires.
								saveLocation();
								// 保存排序方式
								sortby_method = "distance";
								defaultSort = sortMethodList.get(1);
								sortMethod.setText(sortMethodList.get(1)
										.getName());
							} else {
								ToastUtils.show(
										mContext,
										mContext.getResources().getString(
												2131034282));
							}
						} else if ("praise".equals(method.getValue())) {
							map.clear();
							map.put("HighSore_Sort", "HighSore_Sort");
							MobclickAgent.onEvent(mContext, "Sort_By", map);
							StatService.onEvent(mContext, "Sort_By", "评分最高");
							// 保存排序方式
							sortby_method = "praise";
							defaultSort = sortMethodList.get(2);
							sortMethod.setText(sortMethodList.get(2)
									.getName());
						}
						// The host is notified only when the network is available. The label and
						// the selected item update either way.
						if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
							if(mCheckListener != null)
								mCheckListener.chooseSortMethod(sortby_method);
						} else {
							ToastUtils.showNetFail(mContext);
						}
						setDefaultSortColor();
						mPopMenuSort.setSelectItem(defaultSort);
						mPopMenuSort.dismiss();
					}

					@Override
					public void setDefault() {
						setDefaultSortColor();
					}

					@Override
					public void dismiss(boolean flag) {
						// The popup passes true when the tab's closed state should be restored.
						if (flag) {
							setDefaultSortColor();
						}
					}
				});
	}

	private void initTimePopWindow() {
		// Anchored to lineview, like the other popups. The callbacks below fire on date picks and
		// dismissals.
		timePopWindow = new PopupWindows(mContext, lineview, null,
				new PopupWindows.TimeCallBackListener() {
					@Override
					public void setTime(String str) {
						// The popup is closed first, so an exception in the label formatting below
						// cannot leave it open.
						timePopWindow.dismiss();
						orderTime = str;
						try {
							// A null pick means today. It is formatted with dateFormatYZMZDZ
							// before being parsed back into a Date for the label.
							if (orderTime == null) {
								orderTime = DateUtils
										.dateFormatYZMZDZ(new Date());
							}
							// The label pattern comes from a string resource and is applied to the
							// parsed date. A parse failure leaves the label as it was.
							String format = mContext.getResources().getString(
									2131034288);
							Date date = DateUtils.getDateFromStr(orderTime);
							String mDateStr = DateUtils.dateFormat(date, format);
							time_tv.setText(mDateStr);

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Without a network the date label still changes, but no callback is sent.
						if (HttpRequestUtils.CheckNetWork()) {
							try {
								Date date = new Date();
								// orderTime is checked against the pattern "yyyy-MM-dd". Today
								// yields a time of day from getFormatTime(); any other day yields
								// "".
								if (DateUtils.isToday(orderTime,
										"yyyy-MM-dd")) {
									time = DateUtils.getFormatTime() + "";
								} else {
									time = "";
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The choice between the two callbacks rests only on whether time is
							// empty.
							if (TextUtils.isEmpty(time)) {
								mCheckListener.chooseOtherDayTime(orderTime);
							} else {
								mCheckListener.chooseTodayTime(orderTime, time);
							}

						}
						setDefaultTimeColor();
					}

					@Override
					public void setDefalut() {
						setDefaultTimeColor();
					}

					@Override
					public void dismisview(boolean flag) {
						if (flag) {
							setDefaultTimeColor();
						}
					}
				});
	}

	public static final boolean isOPenGPS(final Context context) {
		// Returns true when either provider is enabled. For example, GPS off with network location
		// on still returns true; both off returns false.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// getting GPS status
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// getting network status
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 创建碎片对象并传入参数
	 * */
	public static ChoiceFragment newInstance(List<YGProfessional> professionalList, String professionalName, boolean isOpen) {
		// The department list is stored as Gson JSON in the arguments Bundle, and onCreate parses
		// it back. Fragment arguments are kept when the system recreates the fragment.
		ChoiceFragment fragmentSmallA = new ChoiceFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isOpen", isOpen);
		bundle.putString("professionalName", professionalName);
		String professionalListStr = new Gson().toJson(professionalList);
		bundle.putString("professionalList", professionalListStr);
		fragmentSmallA.setArguments(bundle);
		return fragmentSmallA;
	}

	private void payMySelf() {// 点击自费
		// Self-pay closes the popup at once and returns the child panel to its parked layout
		// without animation. Unlike the plan choice, it sends its callback with no network check.
		map.clear();
		map.put("name", mContext.getResources().getString(2131034766));
		MobclickAgent.onEvent(mContext, "Insure", map);
		StatService.onEvent(mContext, "Sort_By", "点击保险方案");

		mPaymentMethodPopWin.dismiss();
		// Empties the child list and clears its selection, so no insurance row stays highlighted
		// after choosing self-pay.
		entityList.clear();
		mPaymentMethodChildAdapter.notifyDataSetChanged();
		mPaymentMethodChildAdapter.setSelected("", "");
		// Applies the same end state as fromLeftToRight's onAnimationEnd, without the slide.
		mFLRight.setVisibility(View.VISIBLE);
		mFLLeft.setVisibility(View.GONE);
		mFLLeftParent.setLayoutParams(leftParentParams);
		rightParentParams.setMargins((int) end, 0, 0, 0);
		mFLRightParent.setLayoutParams(rightParentParams);
		mCheckListener.choosePayWay(0,"","");
		payMethod.setText(mContext.getResources().getString(2131034766));
		setDefaultPayColor();
	}

	/**
	 * A chosen plan is reported as choosePayWay(-1, planID, ""), an insurance item as
	 * choosePayWay(-1, "", itemID), only when the network is available. The label shows the
	 * chosen row's name either way.
	 */
	private PaymentMethodChildAdapter.OnChoosePaymentMethodChildListener mOnChoosePaymentMethodChildListener = new PaymentMethodChildAdapter.OnChoosePaymentMethodChildListener() {

		@Override
		public void choosePlan(String planID, String idType) {
			// idType chooses the cast. Item rows are read as YGInsuranceItem and all other rows as
			// YGInsurancePlan.
			boolean isItem = PaymentMethodChildAdapter.INSURANCE_ITEM.equals(idType);
			// A fallback label used when no row in entityList has the given id. The loop does not
			// break, so the last matching row's name wins.
			String planName = mContext.getResources().getString(R.string.entity_order_name_none);
			for (Entity entity : entityList) {
				if (entity.id.equals(planID)) {
					planName = isItem ? ((YGInsuranceItem) entity).name : ((YGInsurancePlan) entity).name;
				}
			}
			if(HttpRequestUtils.CheckNetWork()){
				if(mCheckListener != null)
					 mCheckListener.choosePayWay(-1, isItem ? "" : planID, isItem ? planID : "");
			}else{
				ToastUtils.showNetFail(mContext);
			}
			payMethod.setText(planName);
			mPaymentMethodPopWin.dismiss();
			setDefaultPayColor();
		}

		@Override
		public void dismiss() {
			mPaymentMethodPopWin.dismiss();
			setDefaultPayColor();
		}
	};

	/**
	 * 选中科室并加载对应的医院列表
	 * */
	private void rootChoose(int groupPosition, int childPosition) {

		// A child position above 0 maps to children[childPosition - 1], because child row 0 stands
		// for the group itself. For example, childPosition 2 selects children.get(1). 0 selects
		// the group, and -1, which comes from a group with no children or from onClick, selects
		// the group with no child highlighted.
		YGProfessional ygProfessional;
		if (childPosition > 0) {
			ygProfessional = professionalList.get(groupPosition).children
					.get(childPosition - 1);
			departAdapter.setSelectedPosition(groupPosition, childPosition);
		} else if (childPosition == 0) {
			ygProfessional = professionalList.get(groupPosition);
			departAdapter.setSelectedPosition(groupPosition, childPosition);
		} else {
			ygProfessional = professionalList.get(groupPosition);
			departAdapter.setSelectedPosition(groupPosition, -1);
		}
		departAdapter.notifyDataSetChanged();
		// Tells the hospital adapter which department is current, before the async hospital load
		// replaces its list.
		hospitalOrderAdapter.setNowProfessionalId(ygProfessional.id);
		departmentId = ygProfessional.id;

		map.clear();
		map.put("DepartmentID", departmentId);
		map.put("name", ygProfessional.name);
		MobclickAgent.onEvent(mContext, "Section", map);
		MobclickAgent.onEventValue(mContext, "Sort_District_Count", map, 1);
		StatService.onEvent(mContext, "Sort_By", "点击科室");
		StatService.onEvent(mContext, "Sort_District_Count", ygProfessional.name + departmentId);

		// A null shortName becomes "", so the label code in the hospital click handler can call
		// length() safely.
		if (ygProfessional.shortName != null) {
			departName = ygProfessional.shortName;
		} else {
			departName = "";
		}

		 // Asynchronous. The hospital list updates later, when the relation and hospital tasks
		 // finish in turn.
		 getRelationFromDatabase(departmentId);

		// Reattached on each call, so the right-hand list always shows the hospital adapter.
		childList.setAdapter(hospitalOrderAdapter);
		hospitalOrderAdapter.notifyDataSetChanged();
	}

	/**
	 * 点击保险计划选择项
	 * */
	private void rootChoosePaymentMethod(int childPosition) {
		// Root row 1 loads insurance items, which do not depend on a company. Row n >= 2 loads
		// plans for company n - 2; for example, row 3 uses insuranceCompanyList.get(1). Row 0
		// never reaches here.
		if (childPosition == 1) {
			mPaymentMethodChildAdapter
					.setType("InsuranceItem");
			getInsuranceItemFromDatabase();
			mLVPaymentMethodChild.setAdapter(mPaymentMethodChildAdapter);
			mPaymentMethodChildAdapter.notifyDataSetChanged();
		} else if (childPosition >= 2) {
			mPaymentMethodChildAdapter
					.setType("InsurancePlan");
			// Offset by 2 because rows 0 and 1 of the root list are self-pay and insurance items.
			mPaymentMethodCompanyID = insuranceCompanyList.get(
					childPosition - 2).getId();
			getInsurancePlanFromDatabase(mPaymentMethodCompanyID);
			mLVPaymentMethodChild.setAdapter(mPaymentMethodChildAdapter);
			mPaymentMethodChildAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Kept in a field so that onDestroy can stop the location client that saveLocation started.
	 */
	GPSUtils gpsUtils;

	private void saveLocation() {
		// Registers and starts the client before attaching the listener. The listener stops the
		// client again after the first fix.
		gpsUtils = GPSUtils.getInstance();
		gpsUtils.registerLocationClient(mContext);
		gpsUtils.startLocationClient();
		gpsUtils.setYGLocationListener(new GPSUtils.YGLocationListener() {
			@Override
			public void pushLocation(Map<String, Double> map) {
				// Latitude and longitude are stored as strings under the "user_location"
				// preferences file, keyed by the GPSUtils key constants.
				PrefUtils.saveStringPreferences(mContext,
						"user_location", GPSUtils.KEY_LATITUDE, map
								.get(GPSUtils.KEY_LATITUDE) + "");
				PrefUtils.saveStringPreferences(mContext,
						"user_location", GPSUtils.KEY_LONGITUDE, map
								.get(GPSUtils.KEY_LONGITUDE) + "");
				gpsUtils.stopLocationClient();
			}

		});
	}

	/**
	 * 代码设置筛选的textView的颜色和标志
	 * */

	private void setDefaultDepartColor() {
		// Default state of a tab: the color resource for closed tabs plus the down arrow. The
		// setSelected methods use the other color and the up arrow.
		depatHosp.setTextColor(getResources().getColor(2131427403));
		depatHosp.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setDefaultPayColor() {
		payMethod.setTextColor(getResources().getColor(2131427403));
		payMethod.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setDefaultSortColor() {
		sortMethod.setTextColor(getResources().getColor(2131427403));
		sortMethod.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setDefaultTimeColor() {
		time_tv.setTextColor(getResources().getColor(2131427403));
		time_tv.setCompoundDrawables(null, null, drawabledown, null);
	}

	private void setSelectedDepartColor() {
		depatHosp.setTextColor(getResources().getColor(2131427404));
		depatHosp.setCompoundDrawables(null, null, drawableup, null);
	}

	private void setSelectedPayColor() {
		payMethod.setTextColor(getResources().getColor(2131427404));
		payMethod.setCompoundDrawables(null, null, drawableup, null);
	}

	private void setSelectedSortColor() {
		sortMethod.setTextColor(getResources().getColor(2131427404));
		sortMethod.setCompoundDrawables(null, null, drawableup, null);
	}

	private void setSelectedTimeColor() {
		time_tv.setTextColor(getResources().getColor(2131427404));
		time_tv.setCompoundDrawables(null, null, drawableup, null);
	}

	private void showPopupWindow(int width, int height) {
		// Inflates a full-screen layout with the expandable department list on the left and the
		// hospital list panel, flChild, beside it.
		layout = (LinearLayout) LayoutInflater.from(mContext).inflate(2130903291, null);
		mPopWin = new PopupWindow(layout, width, height, true);
		// The empty background lets outside touches and the back key dismiss the popup on older
		// Android versions. Any dismissal resets the department tab.
		mPopWin.setBackgroundDrawable(new BitmapDrawable());

		mPopWin.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				setDefaultDepartColor();
			}
		});

		rootList = (ExpandableListView) layout.findViewById(R.id.rootlist);
		flChild = (LinearLayout) layout.findViewById(R.id.fl_child_orderlist);
		childList = (ListView) layout
				.findViewById(R.id.childlist);
		// A touch that reaches the root layout, outside both lists, closes the popup.
		layout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPopWin != null && mPopWin.isShowing()) {
					depatHosp.setTextColor(getResources().getColor(
							2131427403));
					depatHosp.setCompoundDrawables(null, null, drawabledown,
							null);
					mPopWin.dismiss();
					return true;
				}
				return false;
			}
		});

		// departAdapter already exists, because initHospitalPopMenu builds it before calling this
		// method.
		rootList.setAdapter(departAdapter);

		// A child tap reveals the hospital panel and selects that department. Returning true marks
		// the click as handled.
		rootList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				flChild.setVisibility(View.VISIBLE);
				rootChoose(groupPosition, childPosition);
				return true;
			}
		});

		rootList.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Accordion behavior: opening one group collapses all the others.
				for (int i = 0; i < departAdapter.getGroupCount(); i++) {
					if (i != groupPosition) { // 收缩其他项
						rootList.collapseGroup(i);
					}
				}

				// getRealChildrenCount decides this case. A group with no real children is
				// selected as soon as it expands, with childPosition -1, because the user has no
				// child row to tap.
				if (departAdapter.getRealChildrenCount(groupPosition) == 0) {// 没有子项-->直接去布局
					flChild.setVisibility(View.VISIBLE);
					rootChoose(groupPosition, -1);
				}
			}
		});

		childList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The hospital is read from hospitalList by the clicked position, so the list and
				// the adapter must stay in step.
				hospitalOrderAdapter.notifyDataSetChanged();
				hospitalId = hospitalList.get(position).getId();

				map.clear();
				map.put("HospitalID", hospitalId);
				map.put("name", hospitalList.get(position).name);
				MobclickAgent.onEvent(mContext, "Hospital", map);
				StatService.onEvent(mContext, "Sort_By", "点击医院");

				// Marks the chosen hospital together with the current department in the adapter.
				hospitalOrderAdapter.setSelectedId(hospitalId, departmentId);
				// Recorded before the network check, so the static field changes even when no
				// callback is sent.
				selectedHospital = hospitalList.get(position);
				// Offline, the popup stays open and the host is not told. The tab label below is
				// still updated.
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					mCheckListener.chooseDeparHosp(departmentId, hospitalId);
					mPopWin.dismiss();
				} else {
					ToastUtils.showNetFail(mContext);
				}

				String shortDepart;
				String shortHospital;
				// The label joins the first three characters of the department short name and of
				// the hospital tinyName, or name when tinyName is null, with "/". For example,
				// department "ABCDE" and hospital "XY" give "ABC/XY".
				if (departName.length() > 3) {
					shortDepart = departName.substring(0, 3);
				} else {
					shortDepart = departName;
				}
				if (hospitalList.get(position).tinyName != null) {
					shortHospital = hospitalList.get(position).tinyName;
				} else {
					shortHospital = hospitalList.get(position).name;
				}

				if (shortHospital.length() > 3) {
					shortHospital = shortHospital.substring(0, 3);
				}

				String value = shortDepart + "/" + shortHospital;
				depatHosp.setText(value);
				setDefaultDepartColor();
			}
		});


	}


	public void dismissAllPop() {
		// Dismisses all four popups and resets each tab. initPopMenu must have run first, because
		// every popup field is dereferenced here.
		mPopMenuSort.dismiss();
		setDefaultSortColor();
		mPopWin.dismiss();
		setDefaultDepartColor();
		mPaymentMethodPopWin.dismiss();
		setDefaultPayColor();
		timePopWindow.dismiss();
		setDefaultTimeColor();
	}

	// 从数据库中获取保险项目
	public void getInsuranceItemFromDatabase() {
		// Replaces entityList in place on the UI thread once the DAO query ends. An empty or null
		// result empties the child list.
		new AsyncTask<Void, Void, List<YGInsuranceItem>>() {

			@Override
			protected List<YGInsuranceItem> doInBackground(Void... params) {
				return StaticScheduleDAO.getAllInsuranceItems();
			}

			@Override
			protected void onPostExecute(List<YGInsuranceItem> items) {
				if (items != null && items.size() > 0) {
					entityList.clear();
					entityList.addAll(items);
					mPaymentMethodChildAdapter.notifyDataSetChanged();
				} else {
					entityList.clear();
					mPaymentMethodChildAdapter.notifyDataSetChanged();
				}
				super.onPostExecute(items);
			}

		}.execute();
	}

	// 从数据库中获取对应保险公司下的保险计划
	public void getInsurancePlanFromDatabase(final String companyID) {
		// Loads plans for a single company and replaces entityList in the same way as the item
		// loader.
		new AsyncTask<Void, Void, List<YGInsurancePlan>>() {

			@Override
			protected List<YGInsurancePlan> doInBackground(Void... params) {
				return StaticScheduleDAO.getInsurancePlan(companyID);
			}

			@Override
			protected void onPostExecute(List<YGInsurancePlan> insurancePlans) {
				if (insurancePlans != null && insurancePlans.size() > 0) {
					entityList.clear();
					entityList.addAll(insurancePlans);
					mPaymentMethodChildAdapter.notifyDataSetChanged();
				} else {
					entityList.clear();
					mPaymentMethodChildAdapter.notifyDataSetChanged();
				}
				super.onPostExecute(insurancePlans);
			}

		}.execute();
	}

	protected void initData() {
		// Shows the preset department name from the arguments, if one was given, in place of the
		// layout's text.
		if (!TextUtils.isEmpty(mProfessionalName)) {
			depatHosp.setText(mProfessionalName);
		}
		// The date tab starts with a fixed string resource until a date is picked.
		time_tv.setText(mContext.getResources().getString(2131034280));
		dao = new YGStaticScheduleDAO(mContext);
		// The fragment handles all four tab clicks itself; onClick switches on the view id.
		sortMethod.setOnClickListener(ChoiceFragment.this);
		depatHosp.setOnClickListener(ChoiceFragment.this);
		payMethod.setOnClickListener(ChoiceFragment.this);
		time_tv.setOnClickListener(ChoiceFragment.this);
	}

	protected void initView() {
		// The Activity serves both as the window-size source and as the Context for resources and
		// adapters.
		mActivity = getActivity();
		mContext = getActivity();

		// 初始化view
		sortMethod = (TextView) findViewById(R.id.sort_method);
		depatHosp = (TextView) findViewById(R.id.depart_hospital);
		payMethod = (TextView) findViewById(R.id.pay_method);
		time_tv = (TextView) findViewById(R.id.time);
		lineview = findViewById(R.id.viewline);

		// 初始化标准图标
		drawableup = getResources().getDrawable(2130838018);
		drawableup.setBounds(0, 0, drawableup.getMinimumWidth(),
				drawableup.getMinimumHeight());
		drawabledown = getResources().getDrawable(
				2130837686);
		drawabledown.setBounds(0, 0, drawabledown.getMinimumWidth(),
				drawabledown.getMinimumHeight());

		// 保存位置信息
		saveLocation();
		// initData and initPopMenu run after the views and arrows exist, because both set tab
		// text, and the reset helpers use drawabledown.
		initData();
		// 初始化popWindow
		initPopMenu();

	}

	@Override
	public void onClick(View v) {

		// Each tab first logs its analytics event. The popups are handled only when a
		// CheckListener is set.
		switch (v.getId()) {
		case R.id.sort_method:
			map.clear();
			map.put("Sort_Doclist", "Sort_Doclist");
			MobclickAgent.onEvent(mContext, "Sort", map);
			StatService.onEvent(mContext, "Sort", "排序方式");
			// Closes the other three popups and resets their tabs before toggling this one, so
			// only one popup is open at a time.
			if (mCheckListener != null) {
				mPopWin.dismiss();
				setDefaultDepartColor();
				mPaymentMethodPopWin.dismiss();
				setDefaultPayColor();
				timePopWindow.dismiss();
				setDefaultTimeColor();
				setSelectedSortColor();
				if (!mPopMenuSort.isShow()) {
					mPopMenuSort.showAsDropDown(lineview);
				} else {
					mPopMenuSort.dismiss();
					setDefaultSortColor();
				}
			}

			break;
		case R.id.depart_hospital:
			map.clear();
			map.put("Sections_Doclist", "Sections_Doclist");
			MobclickAgent.onEvent(mContext, "Sort", map);
			StatService.onEvent(mContext, "Sort", "科室/医院");
			if (mCheckListener != null) {
				mPopMenuSort.dismiss();
				setDefaultSortColor();
				mPaymentMethodPopWin.dismiss();
				setDefaultPayColor();
				timePopWindow.dismiss();
				setDefaultTimeColor();
				setSelectedDepartColor();

				// When departments have loaded and nothing is selected yet, the first group is
				// selected, so the hospital panel has content on first open.
				if (professionalList.size() > 0
						&& departAdapter.getSelectedParentPosition() == -1
						&& departAdapter.getSelectedChildPosition() == -1) {
					rootChoose(0, -1);
				}

				// A second tap on the tab while its popup is showing acts as a close.
				if (!mPopWin.isShowing()) {
					mPopWin.showAsDropDown(lineview, 0, 0);
					// Focusable and outside-touchable are set again after showing, and update()
					// applies them to the visible window. An exception from update() is only
					// logged.
					mPopWin.setFocusable(true);
					mPopWin.setOutsideTouchable(true);
					try {
						mPopWin.update();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mPopWin.dismiss();
					setDefaultDepartColor();
				}
			}
			break;
		case R.id.pay_method:
			map.clear();
			map.put("Pay_Doclist", "Pay_Doclist");
			MobclickAgent.onEvent(mContext, "Sort", map);
			StatService.onEvent(mContext, "Sort", "支付方式");
			if (mCheckListener != null) {
				mPopMenuSort.dismiss();
				setDefaultSortColor();
				mPopWin.dismiss();
				setDefaultDepartColor();
				timePopWindow.dismiss();
				setDefaultTimeColor();
				setSelectedPayColor();

				// When the insurance-items row is selected, the items are reloaded into the child
				// list before the popup opens.
				if (mPaymentMethodRootAdapter.getSelectedPosition() == 1) {
					rootChoosePaymentMethod(1);
				}

				if (!mPaymentMethodPopWin.isShowing()) {
					mPaymentMethodPopWin.showAsDropDown(lineview);
				} else {
					mPaymentMethodPopWin.dismiss();
					setDefaultPayColor();
				}
			}
			break;
		case R.id.time:
			map.clear();
			map.put("Date_Doclist", "Date_Doclist");
			MobclickAgent.onEvent(mContext, "Sort", map);
			StatService.onEvent(mContext, "Sort", "选择日期");
			// Same toggle pattern as the other tabs, for the date popup.
			if (mCheckListener != null) {
				mPopMenuSort.dismiss();
				setDefaultSortColor();
				mPopWin.dismiss();
				setDefaultDepartColor();
				mPaymentMethodPopWin.dismiss();
				setDefaultPayColor();
				setSelectedTimeColor();
				if (!timePopWindow.isShowing()) {
					timePopWindow.showAsDropDown(lineview, 0, 0);
					timePopWindow.update();
				} else {
					timePopWindow.dismiss();
					setDefaultTimeColor();
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the arguments were set, as newInstance does. A fragment created with the bare
		// constructor has no bundle here.
		Bundle bundle = getArguments();
		isOpen = bundle.getBoolean("isOpen");
		mProfessionalName = bundle.getString("professionalName");
		String prefixSorts = bundle.getString("professionalList");
		try {
			// Rebuilds the preset department list. A JSONException only logs, and keeps whatever
			// entries were parsed before the error.
			JSONArray array = new JSONArray(prefixSorts);
			for (int i = 0; i < array.length(); i++) {
				YGProfessional prefixSort = (YGProfessional) JSON
						.parse(array.getJSONObject(i));
				mYGProfessionalList.add(prefixSort);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the location client only if saveLocation ever ran.
		if (gpsUtils != null) {
			gpsUtils.stopLocationClient();
		}
	}

	public void resetChoice(String professionalName) {
		// Restores every tab label and clears the selection in each adapter. It sends no callbacks
		// and leaves the static orderTime and selectedHospital as they were.
		dismissAllPop();
		sortMethod.setText(sortMethodList.get(0).getName());
		mPopMenuSort.setSelectItem(null);
		time_tv.setText(mContext.getResources().getString(2131034280));
		payMethod.setText(mContext.getResources().getString(2131034287));
		if (!TextUtils.isEmpty(professionalName)) {
			depatHosp.setText(professionalName);
		} else {
			depatHosp.setText(mContext.getResources().getString(
					2131034283));
		}
		// -1 in the department adapter means no selection, which lets onClick auto-select the
		// first department again.
		departAdapter.setSelectedPosition(-1, -1);
		hospitalOrderAdapter.setSelectedId(null, null);
		mPaymentMethodRootAdapter.setSelectedPosition(-1);
		mPaymentMethodChildAdapter.setSelected("", "");
	}

	@Override
	protected void viewDidLoad() {
		// BaseFragment's hook, called once the layout exists. All setup starts here.
		initView();
	}

	public void setOnCheckListener(CheckListener l) {
		// Until a listener is set, tab clicks log their events but open no popup.
		mCheckListener = l;
	}
}
