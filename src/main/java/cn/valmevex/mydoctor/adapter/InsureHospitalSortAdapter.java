/*
 * Shows hospitals grouped by the first character of firstLetter, with a header on the first row of
 * each group, and lets rows be toggled in and out of a selection. Sections are character codes
 * rather than indexes: getSectionForPosition returns the code, and getPositionForSection finds the
 * first row with that code, which getView uses to place headers. A header marks only the first row
 * for each letter, so rows need to be sorted by letter for the groups to be contiguous.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGHospital;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ClassName:InsureHospitalSortAdapter
 * Description:按首字母分组、可多选的医院列表adapter
 */

public class InsureHospitalSortAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Keys are hospital ids, so a selection stays with its hospital when refreshData hands in a
	 * different list.
	 */
	private HashMap<String, YGHospital>selectedHospitals;
	private List<YGHospital> models;
	private Context          mContext;
	/**
	 * 该类用来装载列表项主要的数据对象
	 */
	private class InsureHospitalHolder {
		public TextView   sort_title_tv;
		public TextView   name_tv;
		public ImageView  select_iv;
		public LinearLayout hospital_ll;
	}

	public InsureHospitalSortAdapter(Context context, List<YGHospital> list) {
		mContext = context;
		models = list;
		selectedHospitals = new HashMap<>();
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int i) {
		for (int j = 0; j < models.size(); j++) {
			String letter = models.get(j).firstLetter;
			if (!TextUtils.isEmpty(letter) && letter.charAt(0) == i)
				return j;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int i) {
		int s;
		String sort = models.get(i).firstLetter;
		if (!TextUtils.isEmpty(sort)) {
			s = sort.charAt(0);
		} else {
			s = -1;
		}
		return s;
	}

	@Override
	public Object[] getSections() {
		return new Object[0];
	}
	public List<YGHospital>getSelectedHospitals(){
		// Copies the selected hospitals into a new list in HashMap iteration order, not in row
		// order.
		Iterator<YGHospital>valuseItemIterators = selectedHospitals.values().iterator();
		List<YGHospital> list = new ArrayList<>();
		while (valuseItemIterators.hasNext()){
			list.add(valuseItemIterators.next());
		}
		return list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final InsureHospitalHolder holder;
		final YGHospital model = models.get(position);
		if (convertView == null) {
			holder = new InsureHospitalHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.insure_hospital_item, null);
			holder.hospital_ll = (LinearLayout) convertView.findViewById(R.id.hospital_ll);
			holder.select_iv = (ImageView) convertView.findViewById(R.id.select_iv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.sort_title_tv = (TextView) convertView.findViewById(R.id.sort_title_tv);
			convertView.setTag(holder);
		} else {
			holder = (InsureHospitalHolder) convertView.getTag();
		}
		convertView.setId(position);
		int section = getSectionForPosition(position);
		// 每个首字母分组的第一项显示分组标题
		if (position == getPositionForSection(section)) {
			holder.sort_title_tv.setVisibility(View.VISIBLE);
			holder.sort_title_tv.setText(models.get(position).firstLetter);
		} else {
			holder.sort_title_tv.setVisibility(View.GONE);
		}

		holder.name_tv.setText(model.name);
		// Selection is read by id on every bind, so a recycled view shows the state of the
		// hospital it now holds.
		if(selectedHospitals.containsKey(model.id)){
			holder.name_tv.setTextColor(mContext.getResources().getColor(R.color.insurance_edit_purple_text));
			holder.select_iv.setVisibility(View.VISIBLE);
		}else{
			holder.name_tv.setTextColor(mContext.getResources().getColor(R.color.app_gray));
			holder.select_iv.setVisibility(View.GONE);
		}
		// Toggles the selection by id and recolors this row's views directly, without calling
		// notifyDataSetChanged.
		holder.hospital_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedHospitals.containsKey(model.id)){
					holder.name_tv.setTextColor(mContext.getResources().getColor(R.color.app_gray));
					holder.select_iv.setVisibility(View.GONE);
					selectedHospitals.remove(model.id);
				}else{
					holder.name_tv.setTextColor(mContext.getResources().getColor(R.color.insurance_edit_purple_text));
					holder.select_iv.setVisibility(View.VISIBLE);
					selectedHospitals.put(model.id,model);
				}
			}
		});
		return convertView;
	}

	/**
	 * selectedHospitals is kept. Ids selected earlier stay selected if they appear in the new
	 * list, and getSelectedHospitals still returns them if they do not.
	 */
	public void refreshData(List<YGHospital> list) {
		models = list;
		notifyDataSetChanged();
	}
}
