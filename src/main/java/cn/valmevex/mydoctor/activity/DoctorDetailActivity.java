/*
 * Shows one doctor's detail page. It takes a doctor id from the launching intent, fetches that
 * doctor from "/doctors/:id", inflates a DoctorDetailCell into the root layout and logs view and
 * share events to two analytics services. Two broadcast receivers are registered in onCreate and
 * unregistered in onDestroy. A hang-up broadcast stores schedule, department and hospital JSON
 * with a date and time, and the next onResume turns that into a confirm dialog that builds a
 * YGAppointment and opens AppointmentConfirmActivity. A data-refresh broadcast carrying a changed
 * comment swaps it into the loaded doctor's comment list and rebinds the cell.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.cell.DoctorDetailCell;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ViewCell;
import cn.valmevex.mydoctor.model.YGAppointment;
import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGSchedule;
import cn.valmevex.mydoctor.receiver.DataReceiver;
import cn.valmevex.mydoctor.receiver.PhoneStateReceiver;
import cn.valmevex.mydoctor.utils.CityUtils;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.LogUtils;
import cn.valmevex.mydoctor.utils.ShareUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * @ClassName: DoctorDetailActivity
 * @Description: 医生详情
 * 
 */
public class DoctorDetailActivity extends BaseActivity
{

	public DoctorDetailActivity()
	{
	}
	
	/**
	 * Holds the intent's "type" extra; onBackPressed compares it with NotificationConfig.PUSH_TYPE
	 * to decide whether to open HomeActivity first.
	 */
	public String type;
	
	/**
	 * Epoch millis of the last accepted share click; it starts at 0, so the first click always
	 * passes the 1000 ms gap check.
	 */
	private long clickTime =0;

	/** 医生id */
	public String mDoctorId;
	@Override
	protected int getLayoutID()
	{
		return R.layout.activity_doctor_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Order matters: initView must set the root layout before fillData can add to it, and
		// initData must read mDoctorId before checkData uses it.
		initTitleBar();
		initView();
		initData();
		checkData();
		initReceiver();
	}
	



	private void initTitleBar()
	{
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.doctor_detail_title_text));
		navigationBar.showShareButton();
		// Share click order is analytics first, then the network check, then the one-second
		// debounce.
		navigationBar.setRightButtonClick(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(mYGDoctor !=null){
					map.clear();
					map.put("DoctorID",mYGDoctor.id);
					map.put("name", mYGDoctor.name);
					MobclickAgent.onEvent(mContext,"Share_Doc",map);
				}
				StatService
				.onEvent(mContext, "Doc_Detail", "分享按钮");
				// Without a network the click stops here after the analytics event and clickTime
				// is not updated, so the next click is not debounced against it.
				if(!HttpRequestUtils.CheckNetWork()){
					return;
				}
				long time = new Date().getTime();
				// 防止一秒内重复点击分享
				if (time-clickTime>1000) {
					clickTime = time;
					ShareUtils.showShare(mContext, mYGDoctor, false);
				}
			}
		});
	}
	
	

	/** 根布局 */
	LinearLayout llDoctorDetail;
	/**
	 * Scratch map for analytics event attributes; every use clears it first so keys from an
	 * earlier event do not leak into the next.
	 */
	private HashMap<String, String>map = new HashMap<String, String>();
	/**
	 * The loaded doctor, assigned only in the GET request's onSuccess.
	 */
	private YGDoctor mYGDoctor;
	/** 获取控件 */
	protected void initView()
	{
		llDoctorDetail = (LinearLayout) findViewById(R.id.ll_doctor_detail);
		
	}
	

	@Override
	public void onBackPressed()
	{
		// Only a push-type launch opens HomeActivity before the normal back handling finishes this
		// page; any other or missing type just finishes.
		if (!TextUtils.isEmpty(type)&&NotificationConfig.PUSH_TYPE.equals(type)) {
			Intent intent = new Intent(this,HomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}
	
	/**
	 * Appointment context written by the hang-up receiver and read by createAppointmentDialog:
	 * schedule JSON, detail time (-1 until set), parsed date and optional department and hospital
	 * JSON.
	 */
	private String mJsonStr="";
	private int mDetailTime =-1;
	private Date mAppointmentDate = null;
	private String departmentJsonStr = "";
	private String hospitalJsonStr = "";
	private void initData()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			// Absent extras leave these null; checkData treats an empty or null id as nothing to
			// load.
			mDoctorId = intent.getStringExtra("id");
			type =  intent.getStringExtra("type");
		}
	}
	
	/**
	 * 检测是否有数据源
	 */
	private void checkData()
	{
		// The progress dialog is shown before any branch, and each path hides it: directly when
		// there is no id, in fillData, or in the request's error callback.
		showProgressDialog();
		if(mYGDoctor != null){
			// A doctor without comments counts as incomplete and is fetched again by id instead of
			// being shown.
			if(checkNeedUpdate()){
				mDoctorId = mYGDoctor.id;
				getDoctorWidthID();
			}else{
				fillData();
				map.clear();
				map.put("DoctorID",mYGDoctor.id);
				map.put("name", mYGDoctor.name);
				MobclickAgent.onEventValue(mContext, "Doc_Count", map, 1);
				// This branch's page-view event carries the city name, while the request's
				// onSuccess logs doctor name plus id instead.
				StatService.onEvent(mContext, "Doc_Count" , CityUtils.getYGCity().name+"_"+mYGDoctor.name+mYGDoctor.id);
				StatService.onEvent(mContext, "Doctor_Detail_PV", CityUtils.getYGCity().name);

			}
			return;
		}
		if(!TextUtils.isEmpty(mDoctorId)){
			getDoctorWidthID();
		}else{
			hideProgressDialog();
		}
	}
	
	private boolean checkNeedUpdate() {
		// True for a missing doctor, a null comment list or an empty one; for example a doctor
		// with 0 comments is refetched.
		if(mYGDoctor == null || mYGDoctor.comments == null ||mYGDoctor.comments.size()<1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Set by fillData and rebound by updateDataSource after a comment is replaced.
	 */
	ViewCell<YGDoctor> viewCell;
	private void fillData(){
		// Each call inflates a new cell view and appends it to the root layout, so the detail
		// appears once per call.
		View mView = View.inflate(mContext, R.layout.cell_doctor_detail, null);
		viewCell = new DoctorDetailCell(mContext);
		viewCell.setup(mYGDoctor,mView);
		llDoctorDetail.addView(mView);
		hideProgressDialog();
	}
	public void getDoctorWidthID(){
		// On success stores the doctor, logs count and page-view events, then fills the page; on
		// error it only hides the progress dialog, leaving the page empty.
		new GETTRequest("/doctors/:id",mDoctorId , new HTTPResponseListener<YGDoctor>()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				super.onErrorResponse(error);
				hideProgressDialog();
			}

			@Override
			public void onSuccess(YGDoctor response)
			{
				mYGDoctor = response;
				map.clear();
				map.put("DoctorID",mYGDoctor.id);
				map.put("name", mYGDoctor.name);
				MobclickAgent.onEventValue(mContext, "Doc_Count", map, 1);
				StatService.onEvent(mContext, "Doc_Count" , CityUtils.getYGCity().name+"_"+mYGDoctor.name+mYGDoctor.id);
				StatService.onEvent(mContext, "Doctor_Detail_PV", mYGDoctor.name+mYGDoctor.id);
				fillData();
			}
		});
	}

	/**
	 * 电话挂断
	 */
	private boolean isPhoneHangUp = false;

	/**
	 * @Title: createAppointmentDialog
	 * @Description: 电话挂断
	 * void 返回类型
	 */
	public void createAppointmentDialog()
	{
		try
		{
			// Cleared first so one hang-up broadcast yields at most one dialog, even when parsing
			// below throws.
			isPhoneHangUp = false;
			
			// An empty mJsonStr makes the JSONObject constructor throw, which the catch below
			// absorbs, so no dialog appears.
			JSONObject obj = new JSONObject(mJsonStr);
			final YGSchedule schedule = JSON.parse(obj,YGSchedule.class);
			
			// Empty department or hospital strings give null models, which the confirm branch then
			// tries to fill from the schedule.
			JSONObject obj1 = TextUtils.isEmpty(departmentJsonStr) ? null : new JSONObject(departmentJsonStr);
			JSONObject obj2 = TextUtils.isEmpty(hospitalJsonStr) ? null : new JSONObject(hospitalJsonStr);
			final YGDepartment ygDepartment = obj1 == null ? null : JSON.parse(obj1,YGDepartment.class);
			final YGHospital ygHospital  = obj2 == null ? null : JSON.parse(obj2,YGHospital.class);
			
			DialogFactory.showCommDialog(this, "", getResources()
					.getString(R.string.appointment_dialog_title),
					getResources().getString(R.string.appointment_cancel),
					getResources().getString(R.string.appointment_ok), true,
					new DialogFactory.OnWhichListener()
					{

						@Override
						public void onConfirmClick(int which)
						{
							// Index 0 only logs a failed booking; index 1 builds the appointment
							// and opens the confirm page.
							switch (which)
							{
								case 0:
									map.clear();
									map.put("Result_Book", "fail");
									MobclickAgent.onEvent(mContext, "Result_Book", map);
									StatService.onEvent(mContext, "Doc_Detail", "失败预约");
									break;
								case 1:

									YGDepartment department = ygDepartment;
									YGHospital hospital  = ygHospital;
									
									// If either broadcast model is missing, the schedule's first
									// department and its hospital are tried first; otherwise the
									// schedule's own department and hospital are used only when
									// both are present. If that first department has no hospital,
									// the hospital keeps its earlier value.
									if(department ==null||hospital==null){
										if(schedule.departments != null && schedule.departments.size()>0){
											department = schedule.departments.get(0);
											if(department != null && department.hospital!=null){
												hospital  = schedule.departments.get(0).hospital;
											}
										}else if(schedule.hospital != null && schedule.department!=null){
											department = schedule.department;
											hospital  = schedule.hospital;
										}
									}
									
									YGAppointment appointment = new YGAppointment();
									appointment.doctor = schedule.doctor;
									appointment.doctorId = schedule.doctor.id;
									appointment.doctorName = schedule.doctor.name;
									// A null hospital or department leaves the matching
									// appointment fields unset.
									if(hospital!=null){
										appointment.hospital = hospital;
										appointment.hospitalId = hospital.id;
										appointment.hospitalName = hospital.name;
									}
									if(department !=null){
										appointment.department = department;
										appointment.departmentId = department.id;
										appointment.departmentName = department.name;
									}
									appointment.state = "confirm";
									// Date parsed from the broadcast's "yyyy-MM-dd" text and the
									// raw detail time from the same broadcast.
									appointment.date = mAppointmentDate;
									appointment.time = mDetailTime;
									appointment.ygUser = ValmevexApplication
											.getApplication().getYgUser();
									appointment.userId = appointment.ygUser.id;
									appointment.scheduleId = schedule.id;
									// 跳转到预约确认页面，将资料传过去
									Intent mIntent = new Intent(mContext,
											AppointmentConfirmActivity.class);
									// 将预约实体传到预约提交页面
									mIntent.putExtra("appointment",
											JSON.toJSONWithTime(appointment));
									// The appointment travels as JSON text in the "appointment"
									// extra.
									startActivity(mIntent);
									map.clear();
									map.put("Result_Book", "success");
									MobclickAgent.onEvent(mContext, "Result_Book", map);
									StatService.onEvent(mContext, "Doc_Detail", "成功预约");
									// Records which entry point led to this successful booking.
									setAppointmentFrom();
									break;
								default:
									break;
							}
						}
					});
		} catch (Exception e)
		{
			// The catch covers only building the dialog; the click callback runs later, outside
			// this try.
			e.printStackTrace();
		}
	}

	/**
	 * Only a "Schedule" type broadcast has any effect. It stores date, time and schedule JSON and
	 * sets the flag that makes onResume show the dialog.
	 */
	public PhoneStateReceiver mPhoneStateReceiver = new PhoneStateReceiver()
	{

		@Override
		public void createAppointment(String datetime, int detailTime, String scheduleType, String jsonStr,
				String departmentType, String departmentJsonStr, String hospitalType, String hospitalJsonStr) {
			//电话挂断，提示预约
			LogUtils.E("DoctorDetailActivity", DoctorDetailActivity.this.hashCode()+"---Activity的HashCode");
			if(scheduleType.equals("Schedule")){
				isPhoneHangUp = true;
				mAppointmentDate = DateUtils.getDateFromStr(datetime, "yyyy-MM-dd");
				mDetailTime = detailTime;
				mJsonStr = jsonStr;
				LogUtils.E("DoctorDetailActivity", "jsonStr"+jsonStr);
				// A non-matching type keeps the earlier stored string, so a previous broadcast's
				// department or hospital can carry over.
				if(departmentType.equals("Department")){
					DoctorDetailActivity.this.departmentJsonStr = departmentJsonStr;
				}
				LogUtils.E("DoctorDetailActivity", "departmentJsonStr"+DoctorDetailActivity.this.departmentJsonStr);
				if(hospitalType.equals("Hospital")){
					DoctorDetailActivity.this.hospitalJsonStr = hospitalJsonStr;
				}
				LogUtils.E("DoctorDetailActivity", "HospitalJsonStr"+DoctorDetailActivity.this.hospitalJsonStr);
			}
		}

		@Override
		public void cancelAppointment(String appointmentID,String appointmentState) {
			
		}
		
		
		
	};

	/**
	 * Only refreshData for "Comment" does anything; add and remove events are ignored.
	 */
	public DataReceiver mDataReceiver = new DataReceiver()
	{

		@Override
		protected void removeData(int n, String dataType, String jsonStr) {
			
		}

		@Override
		protected void addData(int n, String dataType, String jsonStr) {
			
		}

		@Override
		public void refreshData(String dataType, String jsonStr) {
			//评论变化
			if(dataType.equals("Comment")){
				try {
					// A malformed comment payload is printed and otherwise ignored.
					JSONObject obj = new JSONObject(jsonStr);
					YGComment comment = JSON.parse(obj,YGComment.class);
					updateDataSource(comment);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private void initReceiver()
	{
		IntentFilter mIntentFilter = new IntentFilter();
		// The hang-up receiver takes any sender, while the data receiver only accepts broadcasts
		// from senders holding ValmevexConstants.PERMISSION_BROADCAST.
		mIntentFilter.setPriority(Integer.MAX_VALUE);
		mIntentFilter.addAction("phone_hang_up_action");
		registerReceiver(mPhoneStateReceiver, mIntentFilter);
		
		IntentFilter mIntentFilter1 = new IntentFilter();
		mIntentFilter1.setPriority(Integer.MAX_VALUE);
		mIntentFilter1.addAction("data_refresh_action");
		registerReceiver(mDataReceiver, mIntentFilter1, ValmevexConstants.PERMISSION_BROADCAST, null);
	}
	
	/**
	 * 监控预约来源
	 */
	private void setAppointmentFrom() {
		// Maps the application's schedule tag 0 to 15 to a source label; any other tag leaves the
		// label empty and no event is sent.
		int tag = ValmevexApplication.getApplication().getScheduleTag();
		String appointmentFrom = "";
		switch (tag)
		{
		case 0:
			appointmentFrom = "首页科室预约";
			break;
		case 1:
			appointmentFrom = "首页症状预约";
			break;
		case 2:
			//热搜标签
			appointmentFrom = "更多热搜医生预约";
			break;
		case 3:
			appointmentFrom = "首页直接预约";
			break;
		case 4:
			appointmentFrom = "首页热搜医生预约";
			break;
		case 5:
			appointmentFrom = "首页热搜医院预约";
			break;
		case 6:
			appointmentFrom = "更多热搜医院预约";
			break;
		case 7:
			appointmentFrom = "育果卡点击医院预约";
			break;
		case 8:
			appointmentFrom = "从收藏医生预约";
			break;
		case 9:
			appointmentFrom = "从收藏医院预约";
			break;
		case 10:
			appointmentFrom = "从搜索医生预约";
			break;
		case 11:
			appointmentFrom = "从搜索医院预约";
			break;
		case 12:
			appointmentFrom = "从搜索科室预约";
			break;
		case 13:
			appointmentFrom = "从分享医生预约";
			break;
		case 14:
			appointmentFrom = "从分享医院预约";
			break;
			
		case 15:
			appointmentFrom = "保险详情";
			break;
		default:
			break;
		}
		if (!TextUtils.isEmpty(appointmentFrom)) {
			StatService.onEvent(mContext,
					"Appointment_Success", appointmentFrom);
		}
	}
	
	private void updateDataSource(YGComment comment){
		// Nothing to update until a doctor with comments has been loaded.
		if(mYGDoctor == null ||mYGDoctor.comments ==null || mYGDoctor.comments.size()<=0){
			return;
		}
		for(int i=0;i<mYGDoctor.comments.size();i++){
			// Matches by id and replaces at the same index so list order is kept. It rebinds the
			// cell and stops at the first match; a comment with no match is dropped.
			if(mYGDoctor.comments.get(i).id.equals(comment.id)){
				mYGDoctor.comments.remove(i);
				mYGDoctor.comments.add(i,comment);
				viewCell.onBind();
				return;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Both receivers are unregistered and then nulled.
		if (mPhoneStateReceiver != null)
			unregisterReceiver(mPhoneStateReceiver);
		mPhoneStateReceiver = null;
		if(mDataReceiver != null)
			unregisterReceiver(mDataReceiver);
		mDataReceiver = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DoctorDetailActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(
				R.string.doctor_detail_title_text));
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("DoctorDetailActivity");
		StatService.onPageStart(this, mContext.getResources().getString(
				R.string.doctor_detail_title_text));
		// Set by the hang-up receiver, so returning to this page after a call prompts the booking
		// dialog.
		if (isPhoneHangUp) {
			createAppointmentDialog();
		}
	}
	
}
