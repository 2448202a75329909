/*
 * Lists insurance company names and colors the row at the selected position purple and all other
 * rows black. The selection starts at -1, which matches no row.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;

import java.util.List;

/**
 * ClassName:InsureChoiceCompanyAdapter
 * Description:保险公司选择列表的Adapter。
 */

public class InsureChoiceCompanyAdapter extends BaseAdapter {
	private       List<YGInsuranceCompany> companies;
	private       int                      selectedposition;
	private       Context                  mContext;
	private class ItemHolder {
		TextView name;
	}
	public InsureChoiceCompanyAdapter(Context context, List<YGInsuranceCompany> list) {
		this.selectedposition = -1;
		mContext = context;
		companies = list;
	}
	
	@Override
	public int getCount() {
		return companies.size();
	}
	
	@Override
	public Object getItem(int position) {
		return companies.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = View.inflate(mContext, R.layout.insure_choice_company_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.title_tv);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.name.setText(companies.get(position).name);
		// Both branches set a color because a recycled row may still carry the other one.
		if(selectedposition == position){
			holder.name.setTextColor(mContext.getResources().getColor(R.color.purple));
		}else{
			holder.name.setTextColor(mContext.getResources().getColor(R.color.app_black));
		}
		return convertView;
	}
	
	/**
	 * The currently held list is cleared before the reference is replaced. If the same list object
	 * is passed back in, it is kept as it is.
	 */
	public void refresh(List<YGInsuranceCompany>companies){
		if (this.companies != companies) {
			this.companies.clear();
		}
		this.companies = companies;
		notifyDataSetChanged();
	}

	/**
	 * This only stores the position, so the highlight moves on the next redraw, for example after
	 * notifyDataSetChanged.
	 */
	public void setSelectedPosition(int position) {
		selectedposition = position;
	}
}
