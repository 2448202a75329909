/*
 * Shows one hospital's details, which arrive as a parcel or as an id in the intent. checkData uses
 * the parcel directly when it already has departments and sales; otherwise it loads the record
 * from "/hospitals/:id". Either way, fillData inflates a HospitalDetailCell into the container and
 * hides the progress dialog. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, swaps in edited comments and rebinds the cell. All touches pass through a
 * GestureDetector so that scrolling slides the phone button out of view and back. Views, shares
 * and calls are reported to both analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.ConstantsValue;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.HospitalDetailCell;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ViewCell;
import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.receiver.DataReceiver;
import cn.valmevex.mydoctor.utils.CityUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.ShareUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 医院详情
 */
public class HospitalDetailActivity extends BaseActivity implements
		OnClickListener, OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * The hospital being shown. It starts as the intent parcel and is replaced by the fetched
	 * record.
	 */
	private YGHospital mYGHospital;
	public String mHospitalId, type;
	private Button btnPhoneCounseling;

	private GestureDetector detector;
	private LinearLayout llHospitalDetail;

	/**
	 * Time of the last accepted share click, used to ignore repeats within one second.
	 */
	private long clickTime = 0;

	/**
	 * True while the phone button sits in place. It stops every scroll event from restarting the
	 * same animation.
	 */
	private boolean isVisibility = true;

	/**
	 * Reused analytics parameter map. HospitalID and name are overwritten on each use.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	ViewCell<YGHospital> viewCell;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detector = new GestureDetector(mContext, this);
		initView();
		initTitleBar();
		// initData must run before checkData, because checkData reads the id and parcel it sets.
		initData();
		checkData();

		IntentFilter filter = new IntentFilter();
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction("data_refresh_action");
		// The highest priority runs this receiver early. The permission argument limits delivery
		// to senders holding ValmevexConstants.PERMISSION_BROADCAST.
		registerReceiver(mDataReceiver, filter, ValmevexConstants.PERMISSION_BROADCAST, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("HospitalDetailActivity"); // 统计页面
		StatService.onPageStart(this, mContext.getResources()
				.getString(R.string.hospital_detail_title));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("HospitalDetailActivity"); // 统计页面
		StatService.onPageEnd(this, mContext.getResources()
				.getString(R.string.hospital_detail_title));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the detector first, so onScroll sees scrolls over any child view.
		// Normal dispatch then proceeds unchanged.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_hospital_detail;
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.hospital_detail_title));
		navigationBar.showShareButton();
		navigationBar.setRightButtonClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mYGHospital) {
					map.clear();
					map.put("HospitalID", mYGHospital.id);
					map.put("name", mYGHospital.name);
					MobclickAgent.onEvent(mContext, "Share_Hospital", map);// 统计分享医院
				}
				if (HttpRequestUtils.CheckNetWork()) {
					StatService.onEvent(mContext, "Hospital_Detail", "分享");
					long curTime = (new Date()).getTime();
					// Example: accepted clicks at 5000 and 5600 ms open one share, because the
					// second is ignored. A click at 6100 ms opens again, since clickTime is still
					// 5000.
					if (curTime - clickTime > 1000) {
						clickTime = curTime;
						ShareUtils.showShare(mContext, mYGHospital, true);
					}
				}
			}
		});
	}

	private void initData() {
		Intent intent = getIntent();
		if (null != intent) {
			mHospitalId = intent.getStringExtra("id");
			mYGHospital = intent.getParcelableExtra(ConstantsValue.KEY_HOSPITAL);
			type = intent.getStringExtra("type");
		}
	}

	private void initView() {
		btnPhoneCounseling = (Button) findViewById(R.id.btn_phone_counseling);
		btnPhoneCounseling.setOnClickListener(this);

		llHospitalDetail = (LinearLayout) findViewById(R.id.ll_hospital_detail);
	}

	/**
	 * 检查医院详细信息
	 */
	private void checkData() {
		// The dialog is hidden by fillData, by the request's error callback, or below when there
		// is neither a parcel nor an id.
		showProgressDialog();
		if (null != mYGHospital) {
			if (checkNeedRequest()) {// 需要重新请求
				mHospitalId = mYGHospital.id;
				getHospitalWidthID();
			} else {
				// Count events are logged here for a complete parcel and in onSuccess for a
				// fetched one, so each path counts the visit once.
				fillData();
				map.clear();
				map.put("HospitalID", mYGHospital.id);
				map.put("name", mYGHospital.name);
				MobclickAgent.onEventValue(mContext, "Hospital_Count", map, 1);// 统计医院
				StatService.onEvent(mContext, "Hospital_Count", CityUtils
						.getYGCity().name
						+ "_"
						+ mYGHospital.name
						+ mYGHospital.id);
				StatService.onEvent(mContext, "Hospital_Detail_PV", CityUtils
						.getYGCity().name);
			}
		} else {
			if (!TextUtils.isEmpty(mHospitalId)) {
				getHospitalWidthID();
			} else {
				hideProgressDialog();
			}
		}
	}

	/**
	 * 检查医院详细信息
	 * 
	 * @return 是否需要重新请求
	 */
	private boolean checkNeedRequest() {
		// True when departments or sales is null or empty. For example, 3 departments and 0 sales
		// returns true, which forces a request.
		return (null == mYGHospital.departments
				|| mYGHospital.departments.size() <= 0
				|| null == mYGHospital.sales || mYGHospital.sales.size() <= 0) ? true
				: false;
	}

	/**
	 * 填充数据
	 */
	private void fillData() {

		// Each call appends a new cell view to the container; nothing is removed first.
		View sentenceItemView = inflater.inflate(
				R.layout.cell_hospital_detail_layout, null);
		viewCell = new HospitalDetailCell(this);
		viewCell.setup(mYGHospital, sentenceItemView);
		llHospitalDetail.addView(sentenceItemView);

		hideProgressDialog();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone_counseling:// 电话预约
			// Only a hospital with a phone number reacts. ACTION_DIAL opens the dialer with the
			// number filled in; it does not place the call.
			if ((null != mYGHospital)
					&& !TextUtils.isEmpty(mYGHospital.phoneNumber)) {
				map.clear();
				map.put("HospitalID", mYGHospital.id);
				map.put("name", mYGHospital.name);
				MobclickAgent.onEvent(mContext, "Book_Hospital", map);// 统计预约医院
				MobclickAgent.onEventValue(mContext, "Hospital_Call_Count", map,
						1);// 统计拨号
				StatService.onEvent(mContext, "Hospital_Detail", "预约");
				StatService.onEvent(mContext, "Hospital_Call_Count", CityUtils
						.getYGCity().name
						+ mYGHospital.name
						+ mYGHospital.id);
				startActivity(new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + mYGHospital.phoneNumber)));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 获取医院详细信息
	 */
	public void getHospitalWidthID() {
		// Requests the record for mHospitalId. On failure, only the progress dialog is closed and
		// the page stays empty.
		new GETTRequest("/hospitals/:id",
				mHospitalId, new HTTPResponseListener<YGHospital>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						hideProgressDialog();
					}

					@Override
					public void onSuccess(YGHospital mYGHospital) {
						// The parameter shadows the field, hence the qualified name when storing
						// it.
						HospitalDetailActivity.this.mYGHospital = mYGHospital;
						map.put("HospitalID", HospitalDetailActivity.this.mYGHospital.id);
						map.put("name", HospitalDetailActivity.this.mYGHospital.name);
						MobclickAgent.onEventValue(
								HospitalDetailActivity.this, "Hospital_Count",
								map, 1);// 统计医院
						StatService.onEvent(mContext, "Hospital_Count",
								CityUtils.getYGCity().name + "_"
										+ HospitalDetailActivity.this.mYGHospital.name
										+ HospitalDetailActivity.this.mYGHospital.id);
						StatService.onEvent(mContext, "Hospital_Detail_PV",
								CityUtils.getYGCity().name);
						fillData();
					}
				});
	}

	public DataReceiver mDataReceiver = new DataReceiver() {

		@Override
		public void refreshData(String dataKey, String dataContent) {
			// Only "Comment" broadcasts are handled. Any parse error is caught and logged, and the
			// page is left as it was.
			if (dataKey.equals("Comment")) {
				try {
					JSONObject jsObject = new JSONObject(dataContent);
					YGComment comment = JSON.parse(jsObject, YGComment.class);
					updateDataSource(comment);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void removeData(int entityType, String entityID,
				String bundleData) {
		}

		@Override
		protected void addData(int entityType, String entityID, String bundleData) {
		}
	};

	/**
	 * 通过接收到的Comment更新页面显示
	 * 
	 * @param comment
	 */
	public void updateDataSource(YGComment comment) {
		// The first comment with the same entity type and id is replaced at the same index, and
		// the cell rebinds. If nothing matches, nothing changes.
		if (null != comment && null != mYGHospital) {
			YGComment tmpComment = null;
			for (int i = 0; i < mYGHospital.comments.size(); i++) {
				tmpComment = mYGHospital.comments.get(i);
				if (tmpComment.getEntityType() == comment.getEntityType()
						&& tmpComment.id.equals(comment.id)) {
					mYGHospital.comments.remove(i);
					mYGHospital.comments.add(i, comment);
					if (null != viewCell) {
						viewCell.onBind();
					}
					return;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy and then dropped.
		if (null != mDataReceiver) {
			unregisterReceiver(mDataReceiver);
		}
		mDataReceiver = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// When the page was opened from a push notification, HomeActivity is started so that Back
		// lands on the home screen instead of leaving the app.
		if (!TextUtils.isEmpty(type) && NotificationConfig.PUSH_TYPE.equals(type)) {
			/** 返回到首页 */
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// A positive distanceY slides the button down by its own height. A negative one brings it
		// back from its current offset to 0.
		if (distanceY > 0 && isVisibility) {
			isVisibility = false;
			ObjectAnimator.ofFloat(btnPhoneCounseling, "translationY", 0,
					btnPhoneCounseling.getMeasuredHeight()).start();
		} else if (distanceY < 0 && !isVisibility) {
			isVisibility = true;
			ObjectAnimator
					.ofFloat(btnPhoneCounseling, "translationY",
							btnPhoneCounseling.getTranslationY(), 0).start();
		}
		// Returning true marks each scroll as handled by the detector, whether or not an animation
		// started.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
