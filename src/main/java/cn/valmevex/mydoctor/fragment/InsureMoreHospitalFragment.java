/*
 * Shows one tab of an insurance item's hospitals in a two-line list. The adapter reads the
 * hospitals field on every call, so update can swap in a new list and only notify. update may run
 * before the view exists. In that case the adapter is still null, and viewDidLoad later builds it
 * on the latest list.
 */
package cn.valmevex.mydoctor.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.model.YGInsuranceItemHospital;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of an insurance item's hospitals: those it pays in full, or those where the insured pays
 * a share, which each row shows.
 */
public class InsureMoreHospitalFragment extends BaseFragment {

	protected List<YGInsuranceItemHospital> hospitals = new ArrayList<YGInsuranceItemHospital>();
	/**
	 * True for the tab paid in full; it decides what the second line of each row shows.
	 */
	protected boolean isFull;
	protected ListView listView;
	private BaseAdapter adapter;

	public InsureMoreHospitalFragment() {
		super(R.layout.fragment_insure_hospital);
	}

	public static InsureMoreHospitalFragment newInstance(List<YGInsuranceItemHospital> hospitals, boolean isFull) {
		InsureMoreHospitalFragment fragment = new InsureMoreHospitalFragment();
		fragment.hospitals = hospitals;
		fragment.isFull = isFull;
		return fragment;
	}

	@Override
	protected void viewDidLoad() {
		listView = (ListView) findViewById(R.id.list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return hospitals.size();
			}

			@Override
			public YGInsuranceItemHospital getItem(int position) {
				return hospitals.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				// The second line shows the self share: percent 0.75 gives round(0.25 * 100) = 25.
				// A full tab shows a fixed text instead.
				YGInsuranceItemHospital itemHospital = getItem(position);
				((TextView) convertView.findViewById(android.R.id.text1))
						.setText(itemHospital.hospital == null ? "" : itemHospital.hospital.name);
				((TextView) convertView.findViewById(android.R.id.text2)).setText(isFull
						? getString(R.string.residues_full)
						: getString(R.string.insure_pay_self, Math.round((1 - itemHospital.percent) * 100)));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
	}

	public void update(List<YGInsuranceItemHospital> hospitals) {
		this.hospitals = hospitals;
		// The adapter is null until viewDidLoad has run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
