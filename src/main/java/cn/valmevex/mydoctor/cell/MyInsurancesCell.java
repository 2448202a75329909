/*
 * Binds one of the user's insurance items to a row and decides what a tap does from the item's
 * status. setup shows the name, a coloured status label and up to three labelled lines, and hides
 * each line whose value is empty. A tap on a "valid" item groups its attributes by category. It
 * puts the item and the groups in EditInsurance's static fields, then starts that screen for a
 * result. Any other tap, and every long press, hands the item to the fragment's
 * RefreshFragmentListener with 0.
 */
package cn.valmevex.mydoctor.cell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.EditInsurance;
import cn.valmevex.mydoctor.fragment.MyInsurancesFragment.RefreshFragmentListener;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.utils.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One of the user's insurance items. A tap on a valid item opens EditInsurance (request 1, so the
 * host reloads on RESULT_OK); on any other item it pins the item's status card in the fragment.
 */
public class MyInsurancesCell extends ListViewCell<YGInsuranceItem> {

	private Context mContext;
	/**
	 * Callback into the owning fragment; both click paths call refreshFragment(item, 0) on it.
	 */
	private RefreshFragmentListener listener;
	/**
	 * The item last bound by setup; both click handlers read it.
	 */
	private YGInsuranceItem item;

	public MyInsurancesCell(Context context, RefreshFragmentListener listener) {
		mContext = context;
		this.listener = listener;
	}

	@Override
	public void setup(Entity entity, View view, int position) {
		item = (YGInsuranceItem) entity;
		TextView name = (TextView) view.findViewById(R.id.tv_insurance_name);
		TextView status = (TextView) view.findViewById(R.id.tv_insurance_status);
		// An item with no name falls back to a fixed card heading so the row is never blank.
		name.setText(TextUtils.isEmpty(item.name) ? mContext.getString(R.string.section_card_head_string) : item.name);
		if ("reviewing".equals(item.status)) {
			status.setText(R.string.in_review);
			status.setTextColor(mContext.getResources().getColor(R.color.plan_blue));
		} else if ("invalid".equals(item.status)) {
			status.setText(R.string.verif_failure);
			status.setTextColor(mContext.getResources().getColor(R.color.bg_orange));
		} else {
			// Any status other than reviewing or invalid, including null and "valid", shows no
			// label.
			status.setText("");
		}
		setLine(view, R.id.tv_insurance_full_name, R.string.label_insured_name, item.fullName);
		setLine(view, R.id.tv_insurance_number, R.string.label_card_number, item.number);
		setLine(view, R.id.tv_insurance_end_date, R.string.label_end_date,
				item.endDate == null ? null : DateUtils.dateFormatYZMZDZ(item.endDate));
	}

	/** A labelled line, hidden when the value is empty. */
	private void setLine(View view, int id, int label, String value) {
		TextView line = (TextView) view.findViewById(id);
		// The line is hidden when its value is empty, but its text is still formatted below, so an
		// empty value never leaves text from a recycled row showing.
		line.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
		line.setText(mContext.getString(R.string.insure_label_value, mContext.getString(label), value));
	}

	/** A long press pins the item's status card, whatever its status. */
	@Override
	public void onItemLongClick() {
		listener.refreshFragment(item, 0);
	}

	@Override
	public void onItemClick() {
		// Every status except exactly "valid" (null included) pins the status card instead of
		// opening the editor.
		if (!"valid".equals(item.status)) {
			listener.refreshFragment(item, 0);
			return;
		}
		// Responsibilities grouped by category, in the order met; those valued "none" only name
		// their group.
		String nullResponse = mContext.getString(R.string.personal_health_null_response);
		// A LinkedHashMap keeps categories in first-seen order, so the key and value lists built
		// below line up index by index.
		LinkedHashMap<String, List<YGInsuranceAttribute>> groups = new LinkedHashMap<String, List<YGInsuranceAttribute>>();
		if (item.attributes != null) {
			for (YGInsuranceAttribute attribute : item.attributes) {
				// Attributes without a category are dropped entirely.
				if (TextUtils.isEmpty(attribute.category)) {
					continue;
				}
				// The group is created before the value check, so a category whose attributes are
				// all "none" still appears, with an empty child list.
				if (!groups.containsKey(attribute.category)) {
					groups.put(attribute.category, new ArrayList<YGInsuranceAttribute>());
				}
				// Example: attributes A:x, A:none, B:none give parents [A, B] and children [[x],
				// []].
				if (!nullResponse.equals(attribute.value)) {
					groups.get(attribute.category).add(attribute);
				}
			}
		}
		// EditInsurance reads these static fields after it starts, so all three must be set before
		// the activity is launched.
		EditInsurance.insuranceItem = item;
		EditInsurance.mParentData = new ArrayList<String>(groups.keySet());
		EditInsurance.mChildData = new ArrayList<List<YGInsuranceAttribute>>(groups.values());
		((Activity) mContext).startActivityForResult(new Intent(mContext, EditInsurance.class), 1);
	}
}
