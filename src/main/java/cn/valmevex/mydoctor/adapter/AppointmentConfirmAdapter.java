/*
 * Binds a list of appointments to rows of a confirmation list. Each row view carries a
 * ListViewCell in its tag. getView reuses that cell or creates an AppointmentCell through getCell,
 * then calls setup with the item, view and position to fill the row.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.AppointmentCell;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGAppointment;

import java.util.List;

/**
 * 预约确认信息列表Adapter
 */
public class AppointmentConfirmAdapter extends BaseAdapter {
	private List<YGAppointment> appointmentList;
	private Context context;
	public AppointmentConfirmAdapter(Context context,List<YGAppointment> appointmentList){
		this.context = context;
		this.appointmentList = appointmentList;
	}
	@Override
	public int getCount() {
		return appointmentList.size();
	}

	@Override
	public YGAppointment getItem(int position) {
		return appointmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Overriding this in a subclass changes the cell type used for rows that have no tag yet.
	 */
	ListViewCell getCell() {
		return new AppointmentCell(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_appointment_confrim_list, null);
		}
		ListViewCell holder = (ListViewCell) convertView.getTag();
		if (holder == null) {
			holder = getCell();
		}
		convertView.setTag(holder);
		holder.setup(getItem(position), convertView, position);
		return convertView;
	}

	/**
	 * Empties the list held so far in place, then keeps the caller's list itself rather than a
	 * copy.
	 */
	public void setData(List<YGAppointment> appointmentList){
		this.appointmentList.clear();
		this.appointmentList = appointmentList;
		this.notifyDataSetChanged();
	}
}
