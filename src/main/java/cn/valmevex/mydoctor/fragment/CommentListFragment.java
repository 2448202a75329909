/*
 * Lists comments for one hospital or one doctor, chosen by the isHospital and id arguments that
 * newInstance stores. onCreate builds the data source path from them, "/hospitals/<id>/comments"
 * or "/doctors/<id>/comments", before the superclass's onCreate runs. It also registers a receiver
 * that, on a "data_refresh_action" broadcast, replaces the matching comment in place with the one
 * carried in the "model" extra. onDestroy unregisters that receiver, and onResume and onPause
 * bracket the page for MobclickAgent analytics.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.CommentCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.framework.SimpleListFragment.SimpleListDataSource;
import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.model.YGSchedule;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.umeng.analytics.MobclickAgent;

/**
 * 评价列表
 */
public class CommentListFragment extends SimpleListFragment<YGComment>{
	
	/**
	 * A broadcast without extras yields a null comment, which updateDataSource ignores.
	 */
	public BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("data_refresh_action".equals(action)){
				// 接收到通知刷新界面
				Bundle bundle = intent.getExtras();
				YGComment comment = bundle != null ? (YGComment) bundle.getParcelable("model") : null;
				updateDataSource(comment);
			}
		}
	};
	private String mYGDoctorID;
	private String mYGHospitalID;
	private boolean isHospital;
	
	public static CommentListFragment newInstance(Boolean isHospital, String id){
		CommentListFragment fragment = new CommentListFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isHospital", isHospital);
		bundle.putString("id", id);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public CommentListFragment(){
		super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needs the arguments set by newInstance; a fragment made only with the public constructor
		// has no bundle, and this read fails.
		Bundle bundle = getArguments();
		isHospital = bundle.getBoolean("isHospital");
		if(isHospital){
			mYGHospitalID = bundle.getString("id");
			// With a null or empty id no data source is built here; the same holds for the doctor
			// branch below.
			if(!TextUtils.isEmpty(mYGHospitalID)){
				this.dataSource = new SimpleListDataSource(this, "/hospitals/"+mYGHospitalID+"/comments");
			}
		}else{
			mYGDoctorID = bundle.getString("id");
			if(!TextUtils.isEmpty(mYGDoctorID)){
				this.dataSource = new SimpleListDataSource(this, "/doctors/"+mYGDoctorID+"/comments");
			}
		}
		// 广播意图
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.setPriority(Integer.MAX_VALUE);
		intentFilter.addAction("data_refresh_action");
		// Passing ValmevexConstants.PERMISSION_BROADCAST means only senders holding that
		// permission reach this receiver.
		getActivity().registerReceiver(mDataReceiver, intentFilter, ValmevexConstants.PERMISSION_BROADCAST, null);
		
		// Called last, so the superclass's onCreate already sees the data source chosen above.
		super.onCreate(savedInstanceState);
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
	protected ListViewCell getCellByEntityClass(
			Class<? extends Entity> entityClass) {
		// Every cell gets the isHospital flag, whatever entity class is asked for.
		return new CommentCell(getActivity(), isHospital);
	}

	@Override
	protected void setupCellLayouts(EntityLayoutMappings mappings) {
		mappings.add(YGComment.class, R.layout.view_cell_comment);
	}
	
	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		// Runs after the base setup in super.viewDidLoad, so the false setting is applied on top
		// of it.
		setSRLRefresh(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The page name matches the one in onResume, so MobclickAgent pairs the end with its
		// start.
		MobclickAgent.onPageEnd("CommentListFragment");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CommentListFragment");
	}
	
	/**
	 * Replaces the first row whose entity type and id match the model, then stops; a null model or
	 * no match changes nothing.
	 */
	public void updateDataSource(YGComment model){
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
