/*
 * Lists payment roots: two fixed rows labelled from the entity_order_name_self and
 * entity_order_name_insurance strings, followed by one row per insurance company. The row at
 * mSelectedPosition gets the highlight color, and no row has it while the value is -1.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodRootAdapter extends BaseAdapter {
	private Context mContext;
	private List<YGInsuranceCompany> ygInsuranceCompanyList = new ArrayList<YGInsuranceCompany>();
	private int mSelectedPosition = -1;
	
	public PaymentMethodRootAdapter(Context context, List<YGInsuranceCompany> list) {
		this.mContext = context;
		this.ygInsuranceCompanyList = list;
	}
	
	@Override
	public int getCount() {
		// Example: 3 companies give 5 rows, and row 4 shows the company at list index 2.
		return ygInsuranceCompanyList.size() + 2;
	}
	
	@Override
	public YGInsuranceCompany getItem(int position) {
		YGInsuranceCompany tempEntity = null;
		// The two fixed rows have no company behind them and return null.
		if (position <= 1) {
			tempEntity = null;
		} else {
			tempEntity = ygInsuranceCompanyList.get(position - 2);
		}
		return tempEntity;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_payment_method_root_list_view, null);
			holder = new ViewHolder();
			holder.tvRootName = (TextView) convertView
					.findViewById(R.id.tv_item_payment_method_list_view_rname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (position == 0) {
			holder.tvRootName.setText(mContext.getResources().getString(R.string.entity_order_name_self));
		} else if (position == 1) {
			holder.tvRootName.setText(mContext.getResources().getString(R.string.entity_order_name_insurance));
		} else if (position > 1 && getItem(position) != null) {
			holder.tvRootName.setText(getItem(position).name);
		} else {
			holder.tvRootName.setText(mContext.getResources().getString(R.string.entity_order_name_unknown));
		}
		
		// Rows 0 and 1 are highlighted the same way as company rows when selected.
		if (position == mSelectedPosition) {
			holder.tvRootName.setTextColor(mContext.getResources().getColor(R.color.text_color_medium));
		} else {
			holder.tvRootName.setTextColor(mContext.getResources().getColor(R.color.text_color_dark_two));
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView tvRootName;
	}
	
	/**
	 * Does not refresh; the highlight moves at the next notifyDataSetChanged, and -1 clears it.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.mSelectedPosition = selectedPosition;
	}
	
	public int getSelectedPosition() {
		return this.mSelectedPosition;
	}
}
