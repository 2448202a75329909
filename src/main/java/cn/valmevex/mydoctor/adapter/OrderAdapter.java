/*
 * Lists hospitals by name in a grid, highlighting the selected hospital only while the
 * professional id set through setNowProfessionalId matches the one stored with the selection.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGHospital;

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<YGHospital> hospitalList;
	/**
	 * Starts empty, so before setNowProfessionalId is called the selected hospital stays dark
	 * unless the selection was stored with an empty professional id.
	 */
	private String nowProfessionalId = "";
	private String selectedHospitalId;
	private String selectedProfessionalId;
	
	/**
	 * The list arrives as Object and is cast unchecked; the cast checks only that it is an
	 * ArrayList, not its element type.
	 */
	public OrderAdapter(Context context, Object list) {
		mContext = context;
		hospitalList = (ArrayList<YGHospital>) list;
	}
	
	@Override
	public int getCount() {
		return hospitalList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return hospitalList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grid, null);
			holder.departTextView = (TextView) convertView.findViewById(R.id.tv_item_grid_depart_text_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		YGHospital hospital = hospitalList.get(position);
		// Example: after setSelectedId("h1", "p2"), hospital h1 is medium-colored while the
		// current professional id is p2 and dark once it becomes p3; every other hospital is
		// always dark.
		if (selectedHospitalId != null && selectedHospitalId.equals(hospital.getId())) {
			if (nowProfessionalId.equals(selectedProfessionalId)) {
				holder.departTextView.setTextColor(mContext.getResources().getColor(R.color.text_color_medium));
			} else {
				holder.departTextView.setTextColor(mContext.getResources().getColor(R.color.text_color_dark));
			}
		} else {
			holder.departTextView.setTextColor(mContext.getResources().getColor(R.color.text_color_dark));
		}
		
		holder.departTextView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_white));
		holder.departTextView.setText(hospital.name);
		
		return convertView;
	}
	
	class ViewHolder {
		TextView departTextView, phoneServiceTextView;
	}
	
	public void setNowProfessionalId(String professionalId) {
		nowProfessionalId = professionalId;
		notifyDataSetChanged();
	}
	
	/**
	 * Does not refresh the grid; the new highlight appears at the next setNowProfessionalId call
	 * or other refresh.
	 */
	public void setSelectedId(String hospitalId, String professionalId) {
		this.selectedHospitalId = hospitalId;
		this.selectedProfessionalId = professionalId;
	}
}
