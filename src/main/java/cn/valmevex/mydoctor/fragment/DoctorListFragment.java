/*
 * Lists doctors from "/doctors", filtered by a department id sent as the "department" request
 * parameter, and gives each row cell the hospital id. Both ids arrive through newInstance's
 * arguments and are read in onCreate after the superclass's onCreate. The same method replaces the
 * data source and registers a receiver. A "data_refresh_action" broadcast carrying a doctor in the
 * "model" extra replaces the row with the same type and id. onDestroy unregisters that receiver,
 * and onResume and onPause mark the page for MobclickAgent.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.DoctorListCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.framework.SimpleListFragment.SimpleListDataSource;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.umeng.analytics.MobclickAgent;

/**
 * 医生列表
 */
public class DoctorListFragment extends SimpleListFragment<YGDoctor>{
	
	public BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("data_refresh_action".equals(action)){
				// 接收到通知刷新界面
				Bundle bundle = intent.getExtras();
				// A broadcast without extras yields a null doctor, which updateDataSource ignores.
				YGDoctor doctor = bundle != null ? (YGDoctor) bundle.getParcelable("model") : null;
				updateDataSource(doctor);
			}
		}
	};
	
	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	public static final String HOSPITAL_ID_KEY = "hospitalID";
	public static final String DEPARTMENT_ID_KEY = "departmentID";
	private static final String PARAM_DEPARTMENT = "department";
	private String mHospitalID;
	
	public static DoctorListFragment newInstance(String departmentID, String hospitalID){
		DoctorListFragment fragment = new DoctorListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(HOSPITAL_ID_KEY, hospitalID);
		bundle.putString(DEPARTMENT_ID_KEY, departmentID);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public DoctorListFragment(){
		super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true);
	}
	
	@Override
	protected ListViewCell getCellByEntityClass(
			Class<? extends Entity> entityClass) {
		DoctorListCell doctorListCell = new DoctorListCell(getActivity());
		// mHospitalID is read in onCreate; a cell built before then would get null.
		doctorListCell.setHospitalID(mHospitalID);
		return doctorListCell;
	}

	@Override
	protected void setupCellLayouts(EntityLayoutMappings mappings) {
		mappings.add(YGDoctor.class, R.layout.view_cell_doctor_list);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Needs the arguments from newInstance; a null department id is passed on to setParameter
		// as it is.
		setDepartment(bundle.getString(DEPARTMENT_ID_KEY));
		mHospitalID = bundle.getString(HOSPITAL_ID_KEY);
		// Assigned after super.onCreate and after setDepartment, so it overwrites any data source
		// the superclass set up.
		dataSource = new SimpleListDataSource(this, "/doctors");
		// 广播意图
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.setPriority(Integer.MAX_VALUE);
		intentFilter.addAction("data_refresh_action");
		// Only senders holding ValmevexConstants.PERMISSION_BROADCAST reach this receiver; the
		// priority orders it among receivers of the same ordered broadcast.
		getActivity().registerReceiver(mDataReceiver, intentFilter, ValmevexConstants.PERMISSION_BROADCAST, null);
	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
	}
	
	@Override
	public void onDestroy() {
		if (null != mDataReceiver) {
			getActivity().unregisterReceiver(mDataReceiver);
		}
		mDataReceiver = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorListFragment");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DoctorListFragment");
	}

	/**
	 * Only sets the parameter; it does not reload the list by itself.
	 */
	public void setDepartment(String id) {
		setParameter(PARAM_DEPARTMENT, id);
	}
	
	/**
	 * Replaces the first row whose entity type and id match the model, then ends the loop; a null
	 * model or no match changes nothing.
	 */
	public void updateDataSource(YGDoctor model){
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
