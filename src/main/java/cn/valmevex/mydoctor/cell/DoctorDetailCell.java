/*
 * A doctor's detail view: it binds the profile, a rotating ad strip, comments, favorite state and
 * a bookable schedule, and dials the hospital to make a booking. onBind starts it all, and
 * getSummary fetches a per-day count of open slots. The first day with a count above zero is
 * loaded through getScheduleList, whose rows are built by addView, addScheduleView and
 * setScheduleTime. A dial from a row registers a call-state listener, and an outgoing call then
 * opens the order screen with that row's schedule, period, department and hospital. The calendar
 * dialog, favorite toggling and commenting all work through the same entity, and a submitted
 * comment reloads the doctor and binds again.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.CommentListActivity;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.activity.OrderNumberActivity;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.framework.ColorUtils;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestCallback;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.JSONParser;
import cn.valmevex.mydoctor.framework.ViewCell;
import cn.valmevex.mydoctor.framework.YGError;
import cn.valmevex.mydoctor.listener.PhoneCallListener;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGSale;
import cn.valmevex.mydoctor.model.YGSchedule;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ViewScrollUtils;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;
import cn.valmevex.mydoctor.view.widget.DateTimePicker;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.DrawableLeftCenterButton;
import cn.valmevex.mydoctor.view.widget.PopupWindows;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cell is bound to one YGDoctor held in the inherited entity field. Most network callbacks
 * return early once isBind() is false, so a late reply does not touch views the cell no longer
 * owns.
 */
public class DoctorDetailCell extends ViewCell<YGDoctor> {
	/**
	 * The rows of the day currently shown, replaced on each successful schedule load.
	 */
	private List<YGSchedule> scheduleList = new ArrayList<YGSchedule>();
	/**
	 * Counts outgoing calls seen by the call listener; the analytics events fire only when it is
	 * still 0, so only for the first call this cell tracks.
	 */
	private int count;
	/**
	 * Rows already added for period codes 1, 2 and 3 (m, a and e lists), used by setScheduleTime
	 * to label only the first row of each period.
	 */
	private List<View> mViewList = new ArrayList<View>();
	private List<View> aViewList = new ArrayList<View>();
	private List<View> eViewList = new ArrayList<View>();
	/**
	 * The raw day counts from the summary response, copied into the summary array after parsing.
	 */
	private List<Integer> summaryList = new ArrayList<Integer>();
	/**
	 * True when the shown day is today; then the schedule request sends the time field, and
	 * addView hides periods that are already over.
	 */
	private boolean isToday;
	/**
	 * The last day requested; call() falls back to it when a schedule has no date of its own, and
	 * the calendar dialog opens on it.
	 */
	private Date appointmentTime;
	private PopupWindows timePopWindow;
	private ViewScrollUtils viewScrollUtils;
	private TextView descContent;
	private ImageView descMore;
	private View descView;
	private Context mContext;
	private AdvertisePagerAdapter apa;
	private AdvertiseViewPager mAdsViewpager;
	/**
	 * Starts false and is only changed by the server's favorited flag or by a successful add or
	 * delete.
	 */
	private boolean isFavorite = false;
	private TelephonyManager mTelephonyMgr;
	PhoneCallListener listener;
	/**
	 * A scratch map of analytics parameters; each event clears it before filling it, so values
	 * from one event do not leak into the next.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Set while the calendar dialog is open so a second tap does not open another; cleared on
	 * cancel or when a schedule load succeeds.
	 */
	private boolean isShowCalendar = false;

	/**
	 * The current-time value from DateUtils.getFormatTime(), compared against period codes in
	 * addView and sent as the time parameter when the shown day is today.
	 */
	private int time;
	/**
	 * The per-day slot counts handed to the calendar dialog; it stays null until a summary has
	 * been parsed.
	 */
	private int[] summary;

	/**
	 * The context is also kept as mContext, which the ad adapter and some string lookups use.
	 */
	public DoctorDetailCell(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Dials the hospital and arranges for the order screen to open once the outgoing call is seen;
	 * i is the index into schedule.time naming the period.
	 */
	private void call(String phoneNumber, final int i, final YGSchedule schedule, final YGDepartment department, final YGHospital hospital) {
		// Without a login nothing is dialled and no listener is registered.
		if (!checkLogin()) {
			goToLogin();
			return;
		}
		// A new listener per call; its callbacks capture this row's schedule, period index,
		// department and hospital.
		listener = new PhoneCallListener(new PhoneCallListener.OnPhoneStateChangedListener() {

			@Override
			public void onOutHospitality() {
				// Registering with LISTEN_NONE unhooks the listener, so later call states no
				// longer reach it.
				mTelephonyMgr.listen(listener, PhoneStateListener.LISTEN_NONE);
			}

			@Override
			public void onOnRinging(String incomingNumber) {
			}

			@Override
			public void onOffHospitality() {
			}

			@Override
			public void onOutgoing(String outgoingNumber) {
				// Rows always pass a schedule, but the guard keeps a null one from reaching the
				// dereferences below.
				if (schedule == null) {
					return;
				}
				if (count == 0) {
					map.clear();
					map.put("Call_Doc", "Call_Doc");
					MobclickAgent.onEvent(context, "Doc_Detail", map);
					StatService.onEvent(context, "Doc_Detail", "打电话挂号");
					map.clear();
					map.put("phone", "DoctorPhone");
					MobclickAgent.onEvent(context, "Call_Doc", map);
				}
				count++;
				// Empty strings stand in for a missing department or hospital so every extra is
				// set.
				String shortName = "";
				String deptName = "";
				String date = "";
				String hosId = "";
				// The schedule's own date wins. For example, a schedule with no date booked after
				// picking a day in the calendar falls back to appointmentTime.
				if (schedule.date != null) {
					date = DateUtils.dateFormat(schedule.date, "yyyy-MM-dd");
				} else if (appointmentTime != null) {
					date = DateUtils.dateFormat(appointmentTime, "yyyy-MM-dd");
				}
				// This local time is the period code at index i (1 to 3 in setScheduleTime), not
				// the field of the same name.
				int time = schedule.time.get(i);
				if (department != null) {
					deptName = department.name;
				}
				if (hospital != null) {
					shortName = hospital.shortName;
					hosId = hospital.id;
				}
				// The order screen gets the doctor, hospital, department, schedule id, date as
				// yyyy-MM-dd and the period code.
				Intent intent = new Intent(context, OrderNumberActivity.class);
				intent.putExtra("hospitalID", hosId);
				intent.putExtra("docId", entity.id);
				intent.putExtra("docName", entity.name);
				intent.putExtra("shortName", shortName);
				intent.putExtra("hospitalName", hospital == null ? "" : hospital.name);
				intent.putExtra("deptName", deptName);
				intent.putExtra("deptId", department == null ? "" : department.id);
				intent.putExtra("scheduleId", schedule.id);
				intent.putExtra("date", date);
				intent.putExtra("time", time);
				context.startActivity(intent);

			}

			@Override
			public void onIncomingTime() {
			}
		});
		// Handing the manager and the new listener to replaceLast before listening.
		PhoneCallListener.replaceLast(mTelephonyMgr, listener);
		// Listening must start before the dialer opens, or the outgoing state that triggers
		// onOutgoing could be missed.
		mTelephonyMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		// ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		this.startActivity(intent);
	}

	/**
	 * Fetches slot counts per day for this doctor, then opens the first day that has any; it runs
	 * on each bind.
	 */
	protected void getSummary() {
		// Kept in the field so the same value is later compared in addView and sent with today's
		// schedule request.
		time = DateUtils.getFormatTime();
		HTTPRequestParams params = new HTTPRequestParams();
		// Hospital ids that are empty or the literal text null are left out, so the summary covers
		// every hospital.
		if (!TextUtils.isEmpty(entity.hospitalID) && !"null".equals(entity.hospitalID)) {
			params.addParameter("hospital", entity.hospitalID);
		}
		params.addParameter("doctor", entity.id);
		params.addParameter("time", time);
		// The request goes through the cell's getRequest with a callback.
		this.getRequest("/schedules/summary", params, new HTTPRequestCallback() {
			@Override
			public void onPreStart() {
				// The spinner replaces the date label until the request ends either way.
				bind(R.id.scheduleLayout, R.id.load, true);
				bind(R.id.scheduleLayout, R.id.calendar, false);
			}

			@Override
			public void onSuccess(Object object) {
				// An unbound cell drops the reply and keeps the spinner state as it was.
				if (isBind() == false) {
					return;
				}
				String json = (String) object;
				try {
					JSONObject obj = new JSONObject(json);
					JSONArray array = obj.getJSONArray("data");
					// Cleared first so a second bind does not append to the old counts.
					summaryList.clear();
					for (int i = 0; i < array.length(); i++) {
						summaryList.add(array.getInt(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A body that is not JSON with a data array of ints is rethrown as a
					// RuntimeException that carries the raw text.
					throw new RuntimeException("解析" + object + "错误！");
				}
				// summary[k] is the count for the day k days after today; for example data
				// [0,0,3,1] gives mLength 2, so the schedule for today plus two days is loaded.
				summary = new int[summaryList.size()];
				// first day that has a schedule
				mLength = -1;
				for (int i = 0; i < summaryList.size(); i++) {
					summary[i] = summaryList.get(i);
					if (mLength == -1 && summary[i] > 0) {
						mLength = i;
					}
				}
				bind(R.id.scheduleLayout, R.id.load, false);
				bind(R.id.scheduleLayout, R.id.calendar, true);
				addAction(R.id.calendar, "showCalendar");
				// When every count is zero mLength stays -1, no schedule is requested and the date
				// label keeps the empty text from onBind.
				if (mLength >= 0) {
					getScheduleList(mLength);
				}
			}

			@Override
			public void onFailure(YGError error) {
				bind(R.id.scheduleLayout, R.id.load, false);
				bind(R.id.scheduleLayout, R.id.calendar, true);
				// Error code -4 gets its own message; any other error shows the server text.
				if (error.getErrorCode() == -4) {
					showToast("暂时还没有可预约的日期，请明天再查询吧");
				} else {
					showToast(error.getError());
				}
			}
		});
	}

	/**
	 * Shows the ads for the doctor detail position, or hides the pager when there are none.
	 */
	private void getAdvertisement() {
		List<YGAdvertisement> ads = AdsUtils.getAds(AdsUtils.POSITION_DOCTOR_DETAIL);
		if (ads != null && ads.size() > 0) {
			// The adapter is created once and reused when the cell binds again.
			if (apa == null) {
				apa = new AdvertisePagerAdapter(mContext);
			}
			apa.setAds(ads);
			mAdsViewpager.setAdapter(apa);
			mAdsViewpager.setVisibility(View.VISIBLE);
			// Auto-paging starts only with two or more ads.
			if (ads.size() > 1) {
				mAdsViewpager.onStart();
			}
		} else {
			mAdsViewpager.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the doctor fields and starts the requests; refreshData calls it again with a new
	 * entity, so each step has to tolerate running twice.
	 */
	@Override
	public void onBind() {

		mAdsViewpager = (AdvertiseViewPager) findViewById(R.id.viewpager);
		getAdvertisement();

		// Must be set before any call button is tapped, since call() uses it to listen.
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// 医生头像
		bindDoctorAvatar(R.id.avatar, entity.avatar, entity.gender);
		// 医生姓名
		bind(R.id.doctor_name, entity.name);
		// A title that is empty or the literal text null leaves the title view as it was.
		if (!TextUtils.isEmpty(entity.title) && !"null".equals(entity.title)) {
			bind(R.id.doctor_title, entity.title);
			showView(R.id.doctor_title);
		}
		// With no rating, star is bound to 0 and the score text stays hidden, but the star view is
		// shown either way.
		if (entity.star > 0) {
			bind(R.id.star, entity.star);
			bind(R.id.consult_rate, entity.getCommentScore(context));
			showView(R.id.consult_rate);
		} else {
			bind(R.id.star, 0);
		}
		showView(R.id.star);
		if (entity.starCount > 0) {
			bind(R.id.starCount, entity.getStarCountStr(context));
			showView(R.id.starCount);
		}
		if (entity.goodCommentsRate > 0) {
			bind(R.id.goodCommentsRate, entity.getGoodCommentsRate(context));
			showView(R.id.goodCommentsRate);
		}
		String pro = entity.getProfessionals();
		if (!TextUtils.isEmpty(pro)) {
			bind(R.id.professional, pro);
		}

		bind(R.id.years_work, entity.getCareerDisplay(context));


		if (!TextUtils.isEmpty(entity.special) && !"null".equals(entity.special)) {
			SpannableStringBuilder rule = StringsUtils.getBoldText(context.getResources().getString(R.string.adept_at), entity.special, context.getResources().getColor(R.color.appui_item_bg_on_pressed));
			TextView specialTextView = (TextView) findViewById(R.id.special);
			specialTextView.setText(rule);
			showView(R.id.special);
		}
		// Logged-out users see the not-favorited button; logged-in users wait for the server's
		// answer.
		if (checkLogin()) {
			checkFavorite();
		} else {
			showFavorite();
		}
		// Clears the date label before the summary request fills it from the first open day.
		bind(R.id.calendar, "");
		// 获取该医生id日期汇总信息
		getSummary();

		if (!TextUtils.isEmpty(entity.desc) && !"null".equals(entity.desc)) {
			SpannableStringBuilder rule = StringsUtils.getBoldText(context.getResources().getString(R.string.doctor_introduced), entity.desc, context.getResources().getColor(R.color.appui_item_bg_on_pressed));
			TextView descTextView = (TextView) findViewById(R.id.desc);
			descTextView.setText(rule);
			showView(R.id.desc);
			descView = findViewById(R.id.desc_layout);
			descContent = (TextView) findViewById(R.id.desc);
			descMore = (ImageView) findViewById(R.id.desc_more);
			// The last argument, mListener, decides whether the text can expand and wires the
			// click that expands it.
			viewScrollUtils = new ViewScrollUtils(context, descView, descContent, descMore, entity.desc, 3, mListener);
			viewScrollUtils.setNeedScroll(false);
		}
		// 患者评论
		bind(R.id.count, entity.getStarCount(context));
		// The schedule area is shown even before any schedule has loaded.
		showView(R.id.scheduleLayout);
		addAction(R.id.comment, "comment");
		addAction(R.id.favorited, "favorite");
		addAction(R.id.favorite, "favorite");
		addAction(R.id.show_comment, "showComment");
		initComment();
	}

	/**
	 * Shows up to three comments when the doctor has any rating count: it uses comments carried in
	 * the entity, or fetches them from the doctor's comments path.
	 */
	private void initComment() {
		// A zero or negative starCount hides the comment list without a request.
		if (entity.starCount > 0) {
			// 页面传递的entity中有评论，直接加载出来
			if (entity.comments != null && entity.comments.size() > 0) {
				fillComments(entity.comments);
			} else {
				HTTPRequestParams params = new HTTPRequestParams();
				new GETTRequest("/doctors/" + entity.id + "/comments", params, new HTTPRequestCallback() {

					@Override
					public void onPreStart() {
					}

					@Override
					public void onSuccess(Object object) {
						if (isBind() == false) {
							return;
						}
						JSONParser parser = new JSONParser(object);
						List<YGComment> comments = parser.parseList("data", YGComment.class);
						if (comments != null && comments.size() > 0) {
							fillComments(comments);
						} else {
							// A fetch that comes back empty hides the list, even though starCount
							// was above zero.
							hideView(R.id.comments);
						}
					}

					@Override
					public void onFailure(YGError error) {
						error.alert();
					}
				});
			}

		} else {
			hideView(R.id.comments);
		}
	}

	/**
	 * Called back by ViewScrollUtils once it knows whether the description needs expanding.
	 */
	private ViewScrollUtils.CanScrollListener mListener = new ViewScrollUtils.CanScrollListener() {
		@Override
		public void canScroll(boolean canScroll) {
			// the description can only be expanded when it is longer than the collapsed view
			if (canScroll) {
				addAction(R.id.desc_layout, "desc");
			} else {
				hideView(R.id.desc_more);
			}
		}
	};

	/**
	 * Fills the comment layout with at most three comments, for example a list of 5 shows the
	 * first 3.
	 */
	private void fillComments(List<YGComment> comments) {
		int count = comments.size();
		if (count > 3) {
			count = 3;
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.comments);
		// Removing old rows first keeps a rebind from listing comments twice.
		layout.removeAllViews();
		showView(R.id.comments);
		for (int i = 0; i < count; i++) {
			YGComment comment = comments.get(i);
			View view = View.inflate(context, R.layout.cell_comment, null);
			new CommentCell(context, true).setup(comment, view, i);
			layout.addView(view);
		}
	}

	/**
	 * Index of the first day in summary with a count above zero, or -1 when there is none.
	 */
	private int mLength = -1;

	/**
	 * Adds one row per period and department. A schedule with periods [1, 3] and two departments
	 * gives four rows.
	 */
	protected void addView(YGSchedule schedule) {
		for (int i = 0; i < schedule.time.size(); i++) {
			// For today, periods whose code is below the current time value are skipped; with time
			// 2, a period 1 row is left out.
			if (isToday && (time > schedule.time.get(i))) {
				continue;
			}
			YGDepartment dept = schedule.department;
			List<YGDepartment> list = new ArrayList<YGDepartment>();
			// A departments list wins over the single department. The single department is used
			// only when both it and the schedule's hospital are set, and otherwise that period
			// adds no rows.
			if (schedule.departments != null && schedule.departments.size() > 0) {
				list.addAll(schedule.departments);
			} else if (schedule.department != null && schedule.hospital != null) {
				list.add(dept);
				// Copies the schedule's hospital onto the department object so addScheduleView can
				// read dept.hospital the same way for both cases.
				list.get(0).hospital = schedule.hospital;
			}
			for (int j = 0; j < list.size(); j++) {
				dept = list.get(j);
				addScheduleView(schedule, dept, dept.hospital, i);
			}
		}
	}

	/**
	 * Inflates one appointment row for a schedule, department, hospital and period index, fills it
	 * and appends it to layout_items.
	 */
	public void addScheduleView(final YGSchedule schedule, final YGDepartment dept, final YGHospital hospital, final int i) {
		View mView = View.inflate(context, R.layout.cell_appointment, null);
		TextView time = (TextView) mView.findViewById(R.id.time);
		TextView hospitalName = (TextView) mView.findViewById(R.id.hospital);
		TextView dept_name = (TextView) mView.findViewById(R.id.dept_name);
		LinearLayout call = (LinearLayout) mView.findViewById(R.id.call);
		TextView callTel = (TextView) mView.findViewById(R.id.callTel);

		final LinearLayout detailLayout = (LinearLayout) mView.findViewById(R.id.detail);
		LinearLayout horizontalSaleLayout = (LinearLayout) mView.findViewById(R.id.horizontal_sale_list);

		final LinearLayout expendDetailLayout = (LinearLayout) mView.findViewById(R.id.expend_detail);
		LinearLayout verticalSaleList = (LinearLayout) mView.findViewById(R.id.vertical_sale_list);
		// A missing hospital leaves the name blank; the row click and the sale tags then do
		// nothing.
		if (hospital != null) {
			hospitalName.setText(hospital.shortName);
		} else {
			hospitalName.setText("");
		}
		// A schedule with no date and weekday -1 shows fixed texts for both labels; its call
		// button opens the calendar instead of dialling (see PhoneCallClickListener).
		if (schedule.date == null && schedule.weekday == -1) {
			dept_name.setText(context.getResources().getString(R.string.str_unicrue));
			callTel.setText(mContext.getResources().getString(R.string.startAppoint));
		} else {
			if (dept != null) {
				dept_name.setText(dept.name);
			} else {
				dept_name.setText(context.getResources().getString(R.string.str_unicrue));
				callTel.setText(mContext.getResources().getString(R.string.startAppoint));
			}
		}
		// Tapping the row body opens the hospital screen for this row's hospital.
		mView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hospital == null) {
					return;
				}
				// The hospital screen reads only the id.
				YGHospital h = new YGHospital();
				h.id = hospital.id;
				h.shortName = hospital.shortName;
				Intent intent = new Intent(context, HospitalDetailActivity.class);
				intent.putExtra("id", h.id);
				startActivity(intent);
			}
		});

		// The call area carries its own listener so the row click does not trigger it.
		call.setOnClickListener(new PhoneCallClickListener(schedule, i, dept, hospital));
		// The compact and expanded detail areas each hide themselves and show the other when
		// tapped.
		expendDetailLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				expendDetailLayout.setVisibility(View.GONE);
				detailLayout.setVisibility(View.VISIBLE);
			}
		});
		detailLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				detailLayout.setVisibility(View.GONE);
				expendDetailLayout.setVisibility(View.VISIBLE);
			}
		});

		// Set once any tag is added; the compact detail area is shown only then.
		boolean isHaveSale = false;
		if (hospital != null && hospital.sales != null) {
			for (int index = 0; index < hospital.sales.size(); index++) {
				YGSale sale = hospital.sales.get(index);
				addHorizontalSale(horizontalSaleLayout, sale);
				addVerticalSale(verticalSaleList, sale, index);
				isHaveSale = true;
				if (index == 0) {
					isHaveSale = true;
				}
			}
		}
		// The minimum-price tag needs both a non-empty price text and a minPrice above 0.
		if (hospital != null && !TextUtils.isEmpty(hospital.getMinPriceStr(context)) && hospital.minPrice > 0) {
			isHaveSale = addMinPrice(horizontalSaleLayout, verticalSaleList, hospital, isHaveSale);
		}
		if (hospital != null && hospital.insurancePlans != null && hospital.insurancePlans.size() > 0) {
			isHaveSale = addInsuranceItem(horizontalSaleLayout, verticalSaleList, hospital, isHaveSale);
		}
		// With no tags the detail area keeps its layout default.
		if (isHaveSale) {
			detailLayout.setVisibility(View.VISIBLE);
		}

		// Must run before the row is added so setScheduleTime sees the rows of earlier periods in
		// its lists.
		setScheduleTime(schedule, i, time, mView);
		((LinearLayout) findViewById(R.id.layout_items)).addView(mView);
	}

	/**
	 * Adds the lower-price tag to the compact strip and a row with the price text to the expanded
	 * list, returning the updated tag flag.
	 */
	private boolean addMinPrice(LinearLayout horizontalSaleLayout, LinearLayout expendDetailLayout, YGHospital mHospital,
			boolean isHaveSale) {

		String boolDescString = context.getResources().getString(R.string.str_hospitality_price_lower);
		int bgColler = context.getResources().getColor(R.color.appui_doctor_detail_hospitality_price_lower_bg_color);
		LinearLayout holizontalView = (LinearLayout) View.inflate(context, R.layout.cell_sale_layout, null);
		TextView titleTextView = (TextView) holizontalView.findViewById(R.id.title);
		titleTextView.setText(boolDescString);
		titleTextView.setBackgroundColor(bgColler);
		horizontalSaleLayout.addView(holizontalView);

		LinearLayout verticalView = (LinearLayout) View.inflate(context, R.layout.cell_sale_layout, null);
		TextView titleTextView1 = (TextView) verticalView.findViewById(R.id.title);
		TextView saleDec = (TextView) verticalView.findViewById(R.id.sale_desc);
		ImageView arrowImageView = (ImageView) verticalView.findViewById(R.id.look_detail_arrow);
		titleTextView1.setText(boolDescString);
		titleTextView1.setBackgroundColor(bgColler);
		saleDec.setText(mHospital.getMinPriceStr(context));
		saleDec.setVisibility(View.VISIBLE);
		// The arrow goes only on the first expanded row: if a sale was added already, this row
		// gets none.
		if (!isHaveSale) {
			arrowImageView.setVisibility(View.VISIBLE);
			isHaveSale = true;
		}
		expendDetailLayout.addView(verticalView);
		return isHaveSale;
	}

	/**
	 * 医保政策
	 * 
	 * @param horizontalSaleLayout
	 * @param expendDetailLayout
	 * @param mHospital
	 * @param isHaveSale
	 */
	private boolean addInsuranceItem(LinearLayout horizontalSaleLayout, LinearLayout expendDetailLayout, YGHospital mHospital,
			boolean isHaveSale) {

		// Works like addMinPrice but for insurance plans, and its expanded row shows the plan
		// count.
		String boolDescString = context.getResources().getString(R.string.str_medical_policy);
		int bgColler = context.getResources().getColor(R.color.appui_doctor_detail_insurance_bg_color);
		LinearLayout holizontalView = (LinearLayout) View.inflate(context, R.layout.cell_sale_layout, null);
		TextView titleTextView = (TextView) holizontalView.findViewById(R.id.title);
		titleTextView.setText(boolDescString);
		titleTextView.setBackgroundColor(bgColler);
		horizontalSaleLayout.addView(holizontalView);

		LinearLayout verticalView = (LinearLayout) View.inflate(context, R.layout.cell_sale_layout, null);

		TextView titleTextView1 = (TextView) verticalView.findViewById(R.id.title);
		TextView saleDec = (TextView) verticalView.findViewById(R.id.sale_desc);
		ImageView arrowImageView = (ImageView) verticalView.findViewById(R.id.look_detail_arrow);
		titleTextView1.setText(boolDescString);
		titleTextView1.setBackgroundColor(bgColler);
		String insuranceCountFormat = context.getResources().getString(R.string.str_insurance_count);
		// insurancePlanCount is formatted into the string resource, which is expected to hold one
		// placeholder.
		saleDec.setText(String.format(insuranceCountFormat, mHospital.insurancePlanCount));
		saleDec.setVisibility(View.VISIBLE);
		if (!isHaveSale) {
			arrowImageView.setVisibility(View.VISIBLE);
			isHaveSale = true;
		}
		expendDetailLayout.addView(verticalView);
		return isHaveSale;
	}

	/**
	 * 特价
	 * 
	 * @param verticalSaleLayout
	 * @param sale
	 * @param index
	 */
	private void addVerticalSale(LinearLayout verticalSaleLayout, YGSale sale, int index) {
		// Adds one sale as an expanded row with its name, title and colour from colorHEX.
		LinearLayout item = (LinearLayout) View.inflate(context, R.layout.cell_sale_layout, null);
		TextView title = (TextView) item.findViewById(R.id.title);
		TextView saleDesc = (TextView) item.findViewById(R.id.sale_desc);
		ImageView arrowImageView = (ImageView) item.findViewById(R.id.look_detail_arrow);
		title.setText(sale.name);
		title.setBackgroundColor(ColorUtils.getColorFromString(sale.colorHEX));
		saleDesc.setText(sale.title);
		saleDesc.setVisibility(View.VISIBLE);
		// Only the first sale's row shows the arrow.
		if (index == 0) {
			arrowImageView.setVisibility(View.VISIBLE);
		}
		verticalSaleLayout.addView(item);
	}

	/**
	 * Adds one sale as a compact tag sized to its text.
	 */
	private void addHorizontalSale(LinearLayout horizontalSaleLayout, YGSale sale) {
		LinearLayout item = (LinearLayout) View.inflate(context, R.layout.cell_sale_layout, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(sale.name);
		title.setBackgroundColor(ColorUtils.getColorFromString(sale.colorHEX));
		horizontalSaleLayout.addView(item, params);
	}

	/**
	 * Labels a row with its period and records it in that period's list, so only the first row of
	 * a period shows the label.
	 */
	private void setScheduleTime(YGSchedule schedule, int i, TextView timeView, View view) {
		// Codes 1, 2 and 3 map to morning, afternoon and evening; any other code leaves the label
		// untouched and the row unrecorded.
		switch (schedule.time.get(i)) {
		case 1:
			if (mViewList.size() == 0) {
				timeView.setText(context.getResources().getString(R.string.morning));
				timeView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the label's space, so later rows stay aligned
				// with the first.
				timeView.setVisibility(View.INVISIBLE);
			}
			mViewList.add(view);
			break;
		case 2:
			if (aViewList.size() == 0) {
				timeView.setText(context.getResources().getString(R.string.afternoon));
				timeView.setVisibility(View.VISIBLE);
			} else {
				timeView.setVisibility(View.INVISIBLE);
			}
			aViewList.add(view);
			break;
		case 3:
			if (eViewList.size() == 0) {
				timeView.setText(context.getResources().getString(R.string.evening));
				timeView.setVisibility(View.VISIBLE);
			} else {
				timeView.setVisibility(View.INVISIBLE);
			}
			eViewList.add(view);
			break;
		}
	}

	// 点击评论
	public void onClickComment(View view) {
		// The comment dialog is only offered after login; the dialog's values go straight to
		// commentStarDoctor.
		if (checkLogin()) {
			showCommentStarDialog(new OnCommentStarListener() {
				public void onCommit(int rateStar, String evaluate, String getUserPhoneNum) {
					commentStarDoctor(rateStar, getUserPhoneNum, evaluate);
				}
			});
		} else {
			goToLogin();
		}
	}

	// 点击描述
	public void onClickDesc(View view) {
		// viewScrollUtils exists only when a description was bound, and this action is only
		// registered when the text can expand.
		viewScrollUtils.startScroll();
	}

	// 点击收藏
	public void onClickFavorite(View view) {
		// isFavorite picks the request: delete when it is set, add otherwise.
		if (checkLogin()) {
			if (isFavorite) {
				deleteFavoriteDoctor();
			} else {
				favoriteDoctor();
			}
		} else {
			goToLogin();
		}
	}

	/**
	 * Logs the date-picking event on every tap, even when a dialog is already open.
	 */
	public void onClickShowCalendar(View view) {
		map.clear();
		map.put("Date_Doc", "Date_Doc");
		MobclickAgent.onEvent(context, "Doc_Detail", map);
		StatService.onEvent(context, "Doc_Detail", "选择看病日期");
		// Blocks a second dialog while one is open.
		if (!isShowCalendar) {
			showTimeDialog();
		}
	}

	public void onClickShowComment(View view) {
		// Opens the full comment list for this doctor.
		Intent intent = new Intent(context, CommentListActivity.class);
		intent.putExtra("id", entity.id);
		intent.putExtra("isHospital", false);
		startActivity(intent);
	}

	/**
	 * Loads the schedule of the day that is the given number of days after today.
	 * 
	 * @param days
	 */
	protected void getScheduleList(int days) {
		// Positive offsets add days to today; 0, and any negative value, means today and sets
		// isToday.
		Date date;
		if (days > 0) {
			date = DateUtils.getDateAdd(new Date(), days);
			isToday = false;
		} else {
			isToday = true;
			date = new Date();
		}
		getScheduleList(date);
	}

	/**
	 * 设置点击某一天的出诊医生的排班信息
	 * 
	 * @param appointmentTime
	 */
	protected void getScheduleList(Date appointmentTime) {
		// Loads the schedule of one day and rebuilds the schedule rows from the reply.
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("doctor", entity.id);
		// The current time value is sent only for today.
		if (isToday) {
			params.addParameter("time", time);
		}
		params.addParameter("date", DateUtils.dateFormat(appointmentTime, "yyyy-MM-dd"));
		if (!TextUtils.isEmpty(entity.hospitalID) && !"null".equals(entity.hospitalID)) {
			params.addParameter("hospital", entity.hospitalID);
		}
		// Stored before the request so call() and the calendar dialog use the chosen day even
		// while the reply is pending.
		this.appointmentTime = appointmentTime;
		// The label shows the new day at once, before the request returns.
		bind(R.id.calendar, DateUtils.dateFormatYZMZDZ(appointmentTime));
		this.getRequest("/schedules", params, new HTTPRequestCallback() {
			@Override
			public void onPreStart() {
				bind(R.id.scheduleLayout, R.id.load, true);
			}

			@Override
			public void onSuccess(Object object) {
				if (isBind() == false) {
					return;
				}
				// Rows are rebuilt from scratch on every successful reply.
				scheduleList.clear();
				JSONParser parser = new JSONParser(object);
				List<YGSchedule> list = parser.parseList("data", YGSchedule.class);
				if (list != null && list.size() > 0) {
					scheduleList.addAll(list);
				}
				LinearLayout layout = (LinearLayout) findViewById(R.id.layout_items);
				layout.removeAllViews();
				isShowCalendar = false;
				// An empty day shows the no-schedule view and leaves the period lists untouched,
				// since no rows follow.
				if (scheduleList.size() <= 0) {
					bind(R.id.scheduleLayout, R.id.load, false);
					bind(R.id.scheduleLayout, R.id.load_none, true);
					return;
				}
				bind(R.id.scheduleLayout, R.id.load, false);
				bind(R.id.scheduleLayout, R.id.load_none, false);
				showView(R.id.scheduleLayout);
				// The period lists are cleared so the first row of each period is labelled again
				// for the new day.
				mViewList.clear();
				aViewList.clear();
				eViewList.clear();
				for (YGSchedule schedule : scheduleList) {
					addView(schedule);
				}
			}

			@Override
			public void onFailure(YGError error) {
				bind(R.id.scheduleLayout, R.id.load, false);
				error.alert();
			}
		});
	}

	/**
	 * Asks the server whether this doctor is a favorite, then updates the buttons through
	 * parseFavoriteJson.
	 */
	protected void checkFavorite() {
		getRequest("/favorites", getParams(), new HTTPRequestCallback() {
			@Override
			public void onPreStart() {
			}

			@Override
			public void onSuccess(Object obj) {
				if (isBind() == false) {
					return;
				}
				parseFavoriteJson(obj);
			}

			@Override
			public void onFailure(YGError error) {
				error.alert();
			}
		});
	}

	/**
	 * Reads data.favorited from the reply; a body without it is rethrown as a RuntimeException
	 * with the raw text.
	 */
	protected void parseFavoriteJson(Object object) {
		try {
			JSONObject obj = new JSONObject((String) object);
			JSONObject obj1 = obj.getJSONObject("data");
			isFavorite = obj1.getBoolean("favorited");
			showFavorite();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("解析" + object + "错误！");
		}
	}

	/**
	 * The doctor id is the only parameter for the favorites check, add and delete.
	 */
	protected HTTPRequestParams getParams() {
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("doctor", entity.id);
		return params;
	}

	/**
	 * Logs the event, then posts the favorite; the spinner covers the request.
	 */
	protected void favoriteDoctor() {
		map.clear();
		map.put("DoctorID", entity.id);
		map.put("name", entity.name);
		MobclickAgent.onEvent(context, "Keep_Doc", map);
		StatService.onEvent(context, "Doc_Detail", "收藏");
		postRequest("/favorites", getParams(), new HTTPRequestCallback() {
			@Override
			public void onPreStart() {
				showLoading();
			}

			@Override
			public void onSuccess(Object obj) {
				if (isBind() == false) {
					return;
				}
				hideLoading();
				showToast("您收藏的按钮操作成功");
				// The flag changes only after the server accepts, so a failure leaves the buttons
				// as they were.
				isFavorite = true;
				showFavorite();
			}

			@Override
			public void onFailure(YGError error) {
				hideLoading();
				error.alert();
			}
		});
	}

	/**
	 * Deletes the favorite; like favoriteDoctor it flips the flag only on success.
	 */
	protected void deleteFavoriteDoctor() {
		StatService.onEvent(context, "Doc_Detail", "取消收藏");
		deleteRequest("/favorites", getParams(), new HTTPRequestCallback() {
			@Override
			public void onPreStart() {
				showLoading();
			}

			@Override
			public void onSuccess(Object obj) {
				if (isBind() == false) {
					return;
				}
				hideLoading();
				showToast("您取消收藏的按钮操作成功");
				isFavorite = false;
				showFavorite();
			}

			@Override
			public void onFailure(YGError error) {
				hideLoading();
				error.alert();
			}
		});

	}

	/**
	 * Exactly one of the two buttons is visible, chosen by isFavorite.
	 */
	protected void showFavorite() {
		DrawableLeftCenterButton button1 = (DrawableLeftCenterButton) findViewById(R.id.favorited);
		DrawableLeftCenterButton button2 = (DrawableLeftCenterButton) findViewById(R.id.favorite);
		if (isFavorite) {
			button1.setVisibility(View.VISIBLE);
			button2.setVisibility(View.GONE);
		} else {
			button1.setVisibility(View.GONE);
			button2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts a rating for the doctor and, on success, reloads the doctor so the new rating shows.
	 */
	protected void commentStarDoctor(int rateStar, String getUserPhoneNum, String evaluate) {
		map.clear();
		map.put("DoctorID", entity.id);
		map.put("name", entity.name);
		MobclickAgent.onEvent(context, "Review_Doc", map);
		StatService.onEvent(context, "Doc_Detail", "点评");
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("doctor", entity.id);
		params.addParameter("doctorStar", rateStar);
		// The phone number and text are optional and sent only when non-empty, while the star
		// rating is always sent.
		if (!TextUtils.isEmpty(getUserPhoneNum)) {
			params.addParameter("phoneNumber", getUserPhoneNum);
		}
		if (!TextUtils.isEmpty(evaluate)) {
			params.addParameter("doctorDesc", evaluate);
		}
		// The same parameters go both as the request parameters and as the query object from
		// getQueryObject().
		postRequest("/comments", params, params.getQueryObject(), new HTTPRequestCallback() {

			@Override
			public void onPreStart() {
				showLoading();
			}

			@Override
			public void onSuccess(Object object) {
				if (isBind() == false) {
					return;
				}
				hideLoading();
				showToast("评价成功");
				// A successful comment triggers a full reload and rebind.
				refreshData();
			}

			@Override
			public void onFailure(YGError error) {
				hideLoading();
				error.alert();
			}
		});
	}

	/**
	 * Tells the listener, if set, then fetches the doctor by id and binds again with the result.
	 */
	public void refreshData() {
		if (onRefreshDataListener != null) {
			onRefreshDataListener.notifyRefreshData();
		}
		// The id fills the :id placeholder in the path.
		new GETTRequest("/doctors/:id", entity.id, new HTTPRequestCallback() {

			@Override
			public void onPreStart() {
			}

			@Override
			public void onSuccess(Object object) {
				if (isBind() == false) {
					return;
				}
				JSONParser parser = new JSONParser(object);
				YGDoctor doctor = parser.parse("data", YGDoctor.class);
				if (doctor != null) {
					// Replacing entity before onBind makes the rebind use the new data, and it
					// repeats every request onBind starts.
					entity = doctor;
					onBind();
				}
			}

			@Override
			public void onFailure(YGError error) {
				error.alert();
			}
		});
	}

	/**
	 * Click handler for a row's call area, holding that row's schedule, period index, department
	 * and hospital.
	 */
	class PhoneCallClickListener implements android.view.View.OnClickListener {
		private String phoneNumber;
		private int i;
		private YGSchedule schedule;
		private YGDepartment dept;
		private YGHospital hospital;

		public PhoneCallClickListener(YGSchedule schedule, int i, YGDepartment dept, YGHospital hospital) {
			this.schedule = schedule;
			this.i = i;
			this.dept = dept;
			this.hospital = hospital;
		}

		@Override
		public void onClick(View v) {
			// A row with no date and weekday -1 opens the calendar, matching the button text set
			// for such rows.
			if (schedule.date == null && schedule.weekday == -1) {
				onClickShowCalendar(v);
			} else {
				map.clear();
				map.put("Schedule_Doc", "Schedule_Doc");
				MobclickAgent.onEvent(context, "Doc_Detail", map);
				StatService.onEvent(context, "Doc_Detail", "电话挂号");
				// Without a hospital the field keeps its last value, which stays null until a
				// hospital has given one.
				if (hospital != null) {
					phoneNumber = hospital.getHospitalPhonePromptString(context);
				}
				// Dials only when a number is present and not the literal text null; otherwise a
				// toast is shown.
				if (!TextUtils.isEmpty(phoneNumber) && !"null".equals(phoneNumber)) {
					call(phoneNumber, i, schedule, dept, hospital);
				} else {
					showToast("该医院还没有提供预约号码，请选择其他医院进行预约！");
				}
			}
		}

	}

	/**
	 * Opens the calendar dialog with the day counts and the current day preselected.
	 */
	private void showTimeDialog() {
		// Set first so taps while the dialog is opening are blocked.
		isShowCalendar = true;
		// Defaults to today when no day has been loaded yet.
		if (appointmentTime == null) {
			appointmentTime = new Date();
		}
		DialogFactory.showChooseCalendarDialog(context, summary, DateUtils.dateFormat(appointmentTime, "yyyy-MM-dd"), new DateTimePicker.OnDateTimeChangeListener() {
			@Override
			public void onTimeChange(DateTimePicker picker, int year, int month, int dayOfMonth) {
				Date date = DateUtils.toDate(year, month, dayOfMonth);
				// isToday compares the yyyy-MM-dd text of the picked day and of today, so the time
				// of day plays no part.
				isToday = DateUtils.dateFormat(date, "yyyy-MM-dd").equals(DateUtils.dateFormat(new Date(), "yyyy-MM-dd"));
				getScheduleList(date);
			}

			@Override
			public void doCancel() {
				// Cancelling only releases the block; the shown schedule stays as it was.
				isShowCalendar = false;
			}
		});
	}
}
