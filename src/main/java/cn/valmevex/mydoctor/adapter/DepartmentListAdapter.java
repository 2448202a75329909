/*
 * Shows the departments of one hospital as text cells in a grid. Tapping a cell starts
 * DoctorListActivity with the department's id and its name as the title. It also passes the
 * hospital id and name given at construction, so every cell opens doctors of the same hospital.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.DoctorListActivity;
import cn.valmevex.mydoctor.model.YGDepartment;

import java.util.List;

/**
 * 科室数据适配器
 */
public class DepartmentListAdapter extends BaseAdapter {
	private Context context;
	private List<YGDepartment> departmentList;
	private String mHospitalName;
	/**
	 * The hospital id and name are fixed at construction and go unchanged into every launch
	 * intent.
	 */
	private String mHospitalId;
	public DepartmentListAdapter(Context context,List<YGDepartment> departmentList,String mHospitalId,String mHospitalName){
		this.context = context;
		this.departmentList = departmentList;
		this.mHospitalId = mHospitalId;
		this.mHospitalName = mHospitalName;
	}
	@Override
	public int getCount() {
		return departmentList.size();
	}

	@Override
	public YGDepartment getItem(int position) {
		return departmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated and their TextView is looked up only once; recycled views reuse the
		// holder from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grideview, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final YGDepartment department = getItem(position);
		holder.text.setText(department.name);
		// Set on every bind, so a recycled cell opens the department it now shows.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,DoctorListActivity.class);
				intent.putExtra(DoctorListActivity.KEY_DEPARTMENT_ID, department.id);
				// The department name doubles as the title of the doctor list screen.
				intent.putExtra(DoctorListActivity.KEY_TITLE, department.name);
				intent.putExtra(DoctorListActivity.KEY_HOSPITAL_ID, mHospitalId);
				// The hospital name goes under a literal extra key, while the other three extras
				// use constants of DoctorListActivity.
				intent.putExtra("hName", mHospitalName);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	private class ViewHolder {
		private TextView text;
	}
	
	/**
	 * The previous list is emptied in place before the reference is swapped. Passing the list
	 * already held keeps it as it is.
	 */
	public void setData(List<YGDepartment> departmentList){
		if (this.departmentList != departmentList) {
			this.departmentList.clear();
		}
		
		this.departmentList = departmentList;
		this.notifyDataSetChanged();
		
	}

}
