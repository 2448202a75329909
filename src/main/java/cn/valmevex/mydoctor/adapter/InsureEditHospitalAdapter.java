/*
 * Lists hospitals, each with an editable self-pay percentage. When a field loses focus with text
 * that differs from the hospital's value, the text is written into the hospital, the hospital is
 * flagged, and a running count exposed by getModifyCount goes up by one. Every keystroke also asks
 * the title bar listener to reset, and values strictly between the two bounds recolor the row.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.EditHospitalPercentActivity;
import cn.valmevex.mydoctor.model.YGHospital;

import java.util.List;

/**
 * ClassName:InsureEditHospitalAdapter
 * Description:关于修改医院列表的adapter
 */

public class InsureEditHospitalAdapter extends BaseAdapter {
	/**
	 * Exclusive lower bound. Nothing assigns it, so it holds the int default of 0, and empty text
	 * is read as 0.
	 */
	private static int MIN_VALUE;
	private static final int MAX_VALUE = 100;
	private List<YGHospital> hospitals;
	private Context          mContext;
	/**
	 * Counts committed changes, including repeated edits of the same hospital; refreshData does
	 * not reset it.
	 */
	private int count = 0;
	private EditHospitalPercentActivity.ResetTitleBarListener listener;
	/**
	 * 该类用于保存列表项主要信息的类
	 */
	private class HospitalHolder {
		public EditText percent;
		public TextView name;
		TextView pay_self_tv;
		TextView percent_tv;
	}

	/**
	 * 构造方法
	 *
	 * @param context  上下文
	 * @param hospital 需要显示的医院列表
	 * @param listener 重置标题栏的回调
	 */
	public InsureEditHospitalAdapter(Context context, List<YGHospital> hospital, EditHospitalPercentActivity.ResetTitleBarListener listener) {
		mContext = context;
		hospitals = hospital;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return hospitals.size();
	}

	@Override
	public Object getItem(int position) {
		return hospitals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getModifyCount() {
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HospitalHolder holder;
		YGHospital hospital = hospitals.get(position);
		if (convertView == null) {
			holder = new HospitalHolder();
			convertView = View.inflate(mContext, R.layout.insure_set_hospital_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.title_tv);
			holder.percent = (EditText) convertView.findViewById(R.id.respon_tv);
			holder.pay_self_tv = (TextView) convertView.findViewById(R.id.pay_self_tv);
			holder.percent_tv = (TextView) convertView.findViewById(R.id.percent_tv);
			convertView.setTag(holder);
		} else {
			holder = (HospitalHolder) convertView.getTag();
		}
		// The field is refilled from the model each time the row is bound, so recycled rows show
		// their own hospital's value.
		holder.percent.setText(hospital.getPayPercentSelf());
		holder.percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// getPayPercentSelf() must be non-null. A changed value is counted, flagged with
					// nameIsSelected = 1 and copied into the model.
					if (!hospital.getPayPercentSelf().equals(holder.percent.getText().toString())) {
						count++;
						holder.percent.setTextColor(mContext.getResources().getColor(R.color.edit_text));
						hospital.nameIsSelected = 1;
						hospital.setPayPercentSelf(holder.percent.getText().toString());
					} else {
						// Unchanged text gets the edit_line color instead of the changed color.
						holder.percent.setTextColor(mContext.getResources().getColor(R.color.edit_line));
					}
				}
			}
		});
		holder.percent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The reset runs on every text change, before the range check.
				listener.reset();
				// Both bounds are exclusive. "50" gives 0 < 50 < 100 and recolors the row, while
				// "100", "0" and empty text (read as MIN_VALUE) leave the colors as they are.
				if (Integer.parseInt(s.toString().equals("") ? MIN_VALUE + "" : s.toString()) < MAX_VALUE && Integer.parseInt(s.toString().equals("") ? MIN_VALUE + "" : s.toString()) > MIN_VALUE) {
					holder.pay_self_tv.setTextColor(mContext.getResources().getColor(R.color.app_startetime_defaut_color));
					holder.percent.setTextColor(mContext.getResources().getColor(R.color.amount_item));
					holder.percent_tv.setTextColor(mContext.getResources().getColor(R.color.amount_item));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		holder.name.setText(hospital.name);
		return convertView;
	}

	/**
	 * Swaps only the list reference; the modify count carries over.
	 */
	public void refreshData(List<YGHospital> list) {
		hospitals = list;
		notifyDataSetChanged();
	}
}
