/*
 * Binds one insurance plan to a mall row and opens that plan's detail on a tap. The list calls
 * setup with the row's entity and view, and setup keeps the plan in a field. onItemClick then
 * reads that field, so a row must be set up before it is clicked. The price line shows the
 * stop-selling text instead of a price once a plan is no longer sold.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.InsureDetailActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGInsurancePlan;

/**
 * One plan of the insurance mall: name, description, premium and the two limits the mall sorts
 * by. A tap opens the plan's detail.
 */
public class InsurePlanCell extends ListViewCell<YGInsurancePlan> {

	private Context mContext;
	/**
	 * The plan last bound by setup; onItemClick uses it, so it is null until the first setup.
	 */
	private YGInsurancePlan plan;

	public InsurePlanCell(Context context) {
		mContext = context;
	}

	@Override
	public void setup(Entity entity, View view, int position) {
		// The cast expects the list to pass a YGInsurancePlan here; any other entity throws
		// ClassCastException.
		plan = (YGInsurancePlan) entity;
		((TextView) view.findViewById(R.id.tv_plan_name)).setText(plan.name);
		((TextView) view.findViewById(R.id.tv_plan_desc)).setText(plan.desc);
		((TextView) view.findViewById(R.id.tv_plan_price)).setText(plan.stopSaling
				? mContext.getString(R.string.stop_saling)
				: plan.getPriceStr(mContext));
		((TextView) view.findViewById(R.id.tv_plan_limits)).setText(
				mContext.getString(R.string.insure_plan_limits, plan.outLimit, plan.inLimit));
	}

	/**
	 * Only the plan's id goes in the intent; the detail screen gets everything else from that id.
	 */
	@Override
	public void onItemClick() {
		Intent intent = new Intent(mContext, InsureDetailActivity.class);
		intent.putExtra("id", plan.id);
		mContext.startActivity(intent);
	}
}
