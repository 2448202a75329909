/*
 * Shows a plan's detail as two-line rows of title and value in a ListView. viewDidLoad builds the
 * adapter over a rows list, hooks a scroll listener and, if a plan is set, calls loadRows.
 * loadRows is what subclasses override to produce their own rows, and they hand the rows to
 * setRows. While the list scrolls, it posts a Boolean on the default EventBus telling whether it
 * is scrolled to the very top.
 */
package cn.valmevex.mydoctor.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.model.YGInsurancePlan;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The responsibilities tab of a plan's detail: its outpatient and inpatient limits, as titled
 * rows. While the list scrolls it posts on EventBus whether it is at its top, which
 * InsureDetailActivity turns into the header's drag mode. The other two tabs extend it with their
 * own rows.
 */
public class InsureDetailResponseFragment extends BaseFragment {

	/**
	 * Set by the newInstance factories, not from arguments; when it is null, no rows are loaded.
	 */
	protected YGInsurancePlan plan;
	/**
	 * Each entry is {title, value}; getView shows index 0 in text1 and index 1 in text2.
	 */
	private List<String[]> rows = new ArrayList<String[]>();
	/**
	 * Created in viewDidLoad; setRows uses it, so rows can only be set after the view is loaded.
	 */
	private BaseAdapter adapter;

	public InsureDetailResponseFragment() {
		super(R.layout.fragment_insure_detail_list);
	}

	public static InsureDetailResponseFragment newInstance(YGInsurancePlan plan) {
		InsureDetailResponseFragment fragment = new InsureDetailResponseFragment();
		fragment.plan = plan;
		return fragment;
	}

	@Override
	protected void viewDidLoad() {
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public String[] getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Positions double as ids, since rows have no ids of their own.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
				((TextView) convertView.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True only when the first row is at the top and not scrolled up, or the list is
				// empty; for example, first item 0 with its top at -12 posts false.
				EventBus.getDefault().post(firstVisibleItem == 0
						&& (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0));
			}
		});
		// A fragment made without a plan shows an empty list instead of failing in loadRows.
		if (plan != null) {
			loadRows();
		}
	}

	/** Fills the rows from plan. */
	protected void loadRows() {
		List<String[]> list = new ArrayList<String[]>();
		list.add(new String[]{getString(R.string.label_out_limit), limit(plan.outLimit)});
		list.add(new String[]{getString(R.string.label_in_limit), limit(plan.inLimit)});
		setRows(list);
	}

	private String limit(int amount) {
		// Amounts of zero or less show the "none" text; for example, 5000 is formatted through
		// insure_amount.
		return amount > 0 ? getString(R.string.insure_amount, amount) : getString(R.string.response_null);
	}

	protected void setRows(List<String[]> list) {
		// The given list replaces the current one and is used as-is, not copied.
		rows = list;
		adapter.notifyDataSetChanged();
	}
}
