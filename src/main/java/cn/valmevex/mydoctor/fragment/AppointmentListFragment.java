/*
 * Lists the user's appointments from "/appointments" and lets the user cancel one after a phone
 * call about it. A broadcast receiver registered in onCreate and unregistered in onDestroy takes
 * hang-up notices; its cancelAppointment hook parses the appointment JSON into ygAppointment and
 * raises isPhoneHangUp. The next onResume asks for confirmation, and on confirmation
 * updateAppointment sends a PUT with the state "canceled", parses the reply back into
 * ygAppointment and swaps the matching row in the list. When the list is empty, a custom view
 * offers a button that opens HomeActivity at the section given by AppDefines.FRAGMENT_INDEX_FIND.
 */
package cn.valmevex.mydoctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import cn.valmevex.mydoctor.AppDefines;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.cell.AppointmentCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.framework.PUTTRequest.PUTTRequestListener;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGAppointment;
import cn.valmevex.mydoctor.receiver.PhoneStateReceiver;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.DialogFactory.OnDialogButtonClickListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 我的预约列表
 */
public class AppointmentListFragment extends SimpleListFragment<YGAppointment>{
	
	/**
	 * Set in viewDidLoad and used as the context for the empty view and for the intent its button
	 * starts.
	 */
	Activity mActivity;
	
	/**
	 * Only records the hang-up of a call made to cancel an appointment, and that appointment. The
	 * cancel prompt waits until onResume, when this fragment is back in front.
	 */
	public PhoneStateReceiver mPhoneStateReceiver = new PhoneStateReceiver() {
		public void onReceive(Context context, Intent intent) {
			// 监听电话挂断信息的广播
			String action = intent.getAction();
			// Any other action is dropped here, so the base receiver only ever handles the hang-up
			// action.
			if ("phone_hang_up_action".equals(action)) {
				super.onReceive(context, intent);
			}
		};
		// An empty body, so a create call on this receiver changes nothing in the list.
		public void createAppointment(String date, int detailTime, String entityName, String json, String department,
				String appointmentDepartment, String hospital, String appointmentHospital) {}
		public void cancelAppointment(String entityName, String json) {
			if (EntityType.APPOINTMENT_TYPE.equals(entityName)) {
				processJson(json);
				// Stays true until updateAppointment runs, so every onResume shows the cancel
				// prompt again until the user confirms. No prompt is shown without a parsed appointment.
				isPhoneHangUp = ygAppointment != null;
			}
		}
	};
	private HashMap<String, String> map = new HashMap<String, String>();
	private boolean isPhoneHangUp = false;
	YGAppointment ygAppointment;
	
	public AppointmentListFragment(){
		super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/appointments");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 电话通话结束的广播意图
		IntentFilter phoneFilter = new IntentFilter();
		// The priority orders this receiver among other receivers of the same ordered broadcast.
		phoneFilter.setPriority(Integer.MAX_VALUE);
		phoneFilter.addAction("phone_hang_up_action");
		getActivity().registerReceiver(mPhoneStateReceiver, phoneFilter);
	}
	
	@Override
	public void onDestroy() {
		if (null != mPhoneStateReceiver) {
			getActivity().unregisterReceiver(mPhoneStateReceiver);
		}
		// Nulled after unregistering, so the null check skips the unregister if onDestroy runs
		// again.
		mPhoneStateReceiver = null;
		super.onDestroy();
	}
	
	@Override
	protected ListViewCell getCellByEntityClass(
			Class<? extends Entity> entityClass) {
			return new AppointmentCell(getActivity());
	}

	@Override
	protected void setupCellLayouts(EntityLayoutMappings mappings) {
		mappings.add(YGAppointment.class, R.layout.view_cell_appointment);
	}
	
	@Override
	protected void viewDidLoad() {
		mActivity = getActivity();
		super.viewDidLoad();
		setEmptyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		
		final Context mContext = getActivity();
		super.onResume();
		// The prompt is shown on every resume while isPhoneHangUp is true; its message and its
		// cancel and OK labels come from string resources, and only dialogDone starts the cancel
		// request.
		if (isPhoneHangUp) {
			DialogFactory.showCommDialog(mContext, "", mContext.getResources()
					.getString(R.string.is_cancel_appoint), mContext
					.getResources().getString(R.string.btn_cancel), mContext
					.getResources().getString(R.string.btn_ok), true,
					new OnDialogButtonClickListener() {
						@Override
						public void dialogDone() {
							updateAppointment();
						}
					});
		}
	}
	
	/**
	 * Clears the flag first, so no later onResume repeats the prompt even if the request fails. It
	 * relies on ygAppointment being non-null, which cancelAppointment checks before raising the
	 * flag; the appointment id goes with the "/appointments/:id" path and the body carries
	 * state=canceled.
	 */
	private void updateAppointment() {
		isPhoneHangUp = false;
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("state", "canceled");
		new PUTTRequest("/appointments/:id", ygAppointment.id, params,
				new PUTTRequestListener() {
					@Override
					public void onResult(String result) {
						// The server reply replaces ygAppointment; if the reply fails to parse,
						// ygAppointment becomes null and updateDataSource leaves the list
						// unchanged.
						processJson(result);
						updateDataSource(ygAppointment);
					}
				});
	}

	public void processJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// If parsing fails, the exception is only printed and ygAppointment is cleared.
			ygAppointment = JSON.parse(jsonObject, YGAppointment.class);
		} catch (Exception e) {
			e.printStackTrace();
			ygAppointment = null;
		}
	}
	
	private void setEmptyView(){
		
		View view = View.inflate(mActivity, R.layout.view_no_yuyue, null);
		Button btn = (Button) view.findViewById(R.id.btn_yuyue);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, HomeActivity.class);
				// The "gointent" extra carries the part of the main screen to open.
				intent.putExtra("gointent", AppDefines.FRAGMENT_INDEX_FIND);
				startActivity(intent);
			}
		});
		setListViewEmptyView(view);
	}
	
	/**
	 * Walks the rows in order and replaces only the first one with the same entity type and id,
	 * then stops. A null model, or no matching row, leaves the list as it is.
	 */
	public void updateDataSource(YGAppointment model){
		if(model!=null){
			for(int i=0;i<dataSource.getCount();i++){
				Entity entity = dataSource.getItem(i);
				if(entity.getEntityType() == model.getEntityType() && entity.id.equals(model.id)){
					dataSource.updateEntity(i, model);
					return;
				}
			}
		}
	}
	
}
