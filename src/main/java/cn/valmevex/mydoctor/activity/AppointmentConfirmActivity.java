/*
 * Submits an appointment passed in as a JSON string and shows the copy the server returns.
 * initData reads the appointment extra, parses it with JSON.parse and casts the result to
 * YGAppointment. If the extra is missing or fails to parse, a parameter-error toast is shown and
 * the activity finishes. Otherwise the appointment is posted to METHOD_MAKE_APPOINTMENT and the
 * response becomes the list view's adapter data. initView runs before initData so listView is
 * bound by the time the response arrives.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.AppointmentConfirmAdapter;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.YGAppointment;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约单确认和预约状态界面
 * 
 * 
 */
public class AppointmentConfirmActivity extends BaseActivity   {

	/**
	 * Intent extra key whose value is the appointment serialized as a JSON object string.
	 */
	public static final  String APPOINTMENT_KEY ="appointment";
	private ListView listView;
	public YGAppointment mYGAppointment;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_appointment_confirm;
	}

	private void initData() {
		Intent intent = getIntent() ;
		if(intent!=null){
			String appointment_str = intent.getStringExtra(APPOINTMENT_KEY);
			if(!TextUtils.isEmpty(appointment_str)){
				try {
					mYGAppointment = (YGAppointment) JSON.parse(new JSONObject(appointment_str)); 
				} catch (JSONException e) {
					// A malformed string leaves mYGAppointment null, which leads to the error
					// toast and finish below.
					e.printStackTrace();
				}
			}
		}
		
		 
		if(mYGAppointment!=null){
			// 提交预约，服务器记下后显示
			new POSTRequest(Urls.METHOD_MAKE_APPOINTMENT, mYGAppointment, new HTTPResponseListener<YGAppointment>() {
				@Override
				public void onSuccess(YGAppointment response) {
					// The adapter takes a list, so the single returned appointment is wrapped in a
					// one-item list.
					List<YGAppointment> list = new ArrayList<YGAppointment>();
					list.add(response);
					AppointmentConfirmAdapter adapter = new AppointmentConfirmAdapter(
							AppointmentConfirmActivity.this, list);
					listView.setAdapter(adapter);
				}
			});
		}else{
			ToastUtils.show(mContext, mContext.getResources().getString(R.string.error_params));
			this.finish();
		}

	}

	private void initTitleBar() {
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_appointment_confirm_activity));
		navigationBar.showBackButton();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		initTitleBar();
		initView();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		StatService.onPageEnd(this , mContext.getResources().getString(R.string.title_appointment_confirm_activity));

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this , mContext.getResources().getString(R.string.title_appointment_confirm_activity));
	}
 
 
}
