/*
 * Lists the insurance plans for one hospital, fetched from "/insurancePlans" with the hospital id
 * sent as the "hospital" request parameter rather than as part of the path. newInstance stores the
 * id in the arguments. onCreate reads the id, sets the parameter and then replaces the data
 * source. onResume and onPause mark the page start and end for MobclickAgent under the class's
 * name.
 */
package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.HospitalInsurancePlanCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.framework.SimpleListFragment.SimpleListDataSource;
import cn.valmevex.mydoctor.model.YGInsurancePlanHospital;

import com.umeng.analytics.MobclickAgent;

/**
 * 选择保险计划页
 */
public class HospitalInsurancePlanListFragment extends SimpleListFragment<YGInsurancePlanHospital>{
	/**
	 * Static, so the one path is shared by every instance.
	 */
	private static String API_PATH = "/insurancePlans";
	private static final String BUNDLE_ID_KEY = "id";
	private static final String PARAM_HOSPITAL = "hospital";
	private String mHospitalID;
	public static HospitalInsurancePlanListFragment newInstance(String id){
		HospitalInsurancePlanListFragment fragment = new HospitalInsurancePlanListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_ID_KEY, id);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public HospitalInsurancePlanListFragment(){
		super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true);
	}
	
	@Override
	protected ListViewCell getCellByEntityClass(
			Class<? extends Entity> entityClass) {
			// Every entity class gets a HospitalInsurancePlanCell; the class argument is not
			// consulted.
			return new HospitalInsurancePlanCell(getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments from newInstance; a missing id leaves mHospitalID null, and null is
		// then set as the hospital parameter.
		mHospitalID = getArguments().getString(BUNDLE_ID_KEY);
		
		setHospital(mHospitalID);
		// Built after the filter is set and after super.onCreate, so it overwrites any data source
		// the superclass set up.
		this.dataSource = new SimpleListDataSource(this, API_PATH);
	}

	@Override
	protected void setupCellLayouts(EntityLayoutMappings mappings) {
		mappings.add(YGInsurancePlanHospital.class, R.layout.view_cell_hospital_insurance_plan);
	}
	
	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalInsurancePlanListFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HospitalInsurancePlanListFragment");
	}

	public void setHospital(String id) {
		setParameter(PARAM_HOSPITAL, id);
	}

}
