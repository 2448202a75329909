/*
 * Lists the children of one payment choice, insurance plans or insurance items, and reports a
 * tapped row through OnChoosePaymentMethodChildListener as an id plus INSURANCE_PLAN or
 * INSURANCE_ITEM. The adapter's type decides only whether an extra last row is appended. Each
 * entity's own _type decides how its row is cast, labelled and reported. selectedID and
 * selectedType pick the highlighted row. The listener is called directly from clicks, so it has to
 * be set before rows can be tapped.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsurancePlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentMethodChildAdapter extends BaseAdapter {
	
	/**
	 * These two values serve both as adapter types and as the Entity._type values that getView
	 * compares against, and they are passed back as the listener's idType.
	 */
	public static final String INSURANCE_ITEM = "InsuranceItem";
	public static final String INSURANCE_PLAN = "InsurancePlan";
	
	private OnChoosePaymentMethodChildListener onChoosePaymentMethodChildListener;
	private Context mContext;
	private List<Entity> entityList = new ArrayList<Entity>();
	private String type;
	private HashMap<String, String> map = new HashMap<String, String>();
	private String selectedID = "";
	private String selectedType = "";
	
	public PaymentMethodChildAdapter(Context context, List<Entity> list, String type) {
		mContext = context;
		this.entityList = list;
		this.type = type;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (type.equals(INSURANCE_ITEM)) {
			// Example: 3 entities with type INSURANCE_ITEM give 4 rows, the fourth being the extra
			// none row; any other type gives 3.
			count = entityList.size() + 1;
		} else {
			count = entityList.size();
		}
		return count;
	}
	
	@Override
	public Entity getItem(int position) {
		Entity entity = null;
		// The extra row has no entity, so null is returned for it instead of reading past the end
		// of the list.
		if (type.equals(INSURANCE_ITEM) && (position == getCount() - 1)) {
			entity = null;
		} else {
			entity = entityList.get(position);
		}
		return entity;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_payment_method_child_list_view, null);
			holder = new ViewHolder();
			holder.tvChildName = (TextView) convertView
					.findViewById(R.id.tv_item_payment_method_child_list_view_cname);
			holder.stopSale = (TextView) convertView.findViewById(R.id.tv_item_child_sale_stop);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled row may be a stopped plan's; only a stopped plan shows the label.
		holder.stopSale.setVisibility(View.GONE);
		Entity entity = getItem(position);
		
		if (entity != null && entity._type.equals(INSURANCE_PLAN)) {
			final YGInsurancePlan insurancePlan = (YGInsurancePlan) entity;
			if (insurancePlan.stopSaling) {
				holder.stopSale.setVisibility(View.VISIBLE);
			} else {
				holder.stopSale.setVisibility(View.GONE);
			}
			holder.tvChildName.setText(insurancePlan.name);
			holder.tvChildName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onChoosePaymentMethodChildListener.choosePlan(insurancePlan.id, INSURANCE_PLAN);
				}
			});
			// A plan row is highlighted only when the selection was stored as a plan with the same
			// id.
			if (selectedType.equals(INSURANCE_PLAN) && selectedID.equals(insurancePlan.id)) {
				holder.tvChildName.setTextColor(mContext.getResources().getColor(R.color.text_color_medium));
			} else {
				holder.tvChildName.setTextColor(mContext.getResources().getColor(R.color.text_color_dark_two));
			}
		} else if (entity != null && entity._type.equals(INSURANCE_ITEM)) {
			// Items follow the same pattern as plans, but they report INSURANCE_ITEM and have no
			// stop-sale label.
			final YGInsuranceItem insuranceItem = (YGInsuranceItem) entity;
			holder.tvChildName.setText(insuranceItem.name);
			holder.tvChildName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onChoosePaymentMethodChildListener.choosePlan(insuranceItem.id, INSURANCE_ITEM);
				}
			});
			if (selectedType.equals(INSURANCE_ITEM) && selectedID.equals(insuranceItem.id)) {
				holder.tvChildName.setTextColor(mContext.getResources().getColor(R.color.text_color_medium));
			} else {
				holder.tvChildName.setTextColor(mContext.getResources().getColor(R.color.text_color_dark_two));
			}
		} else {
			// A null entity at the extra-row position means the none row; tapping it reports an
			// empty id typed as INSURANCE_PLAN.
			if (type.equals(INSURANCE_ITEM) && (position == getCount() - 1)) {
				holder.tvChildName.setText(mContext.getResources().getString(R.string.entity_order_name_none));
				holder.tvChildName.setTextColor(mContext.getResources().getColor(R.color.text_color_dark_two));
				holder.tvChildName.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onChoosePaymentMethodChildListener.choosePlan("", INSURANCE_PLAN);
					}
				});
			} else {
				// Any other row, whose entity is null or has an unmatched _type, shows the unknown
				// label, and tapping it only asks the listener to dismiss.
				holder.tvChildName.setText(mContext.getResources().getString(R.string.entity_order_name_unknown));
				holder.tvChildName.setTextColor(mContext.getResources().getColor(R.color.text_color_dark_two));
				holder.tvChildName.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onChoosePaymentMethodChildListener.dismiss();
					}
				});
			}
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tvChildName, stopSale;
	}
	
	public interface OnChoosePaymentMethodChildListener {
		public void choosePlan(String id, String idType);
		
		public void dismiss();
	}
	
	public void setOnChoosePaymentMethodChildListener(
			OnChoosePaymentMethodChildListener onChoosePaymentMethodChildListener) {
		this.onChoosePaymentMethodChildListener = onChoosePaymentMethodChildListener;
	}
	
	/**
	 * Changing the type changes getCount by one but does not refresh; the list updates at the next
	 * notifyDataSetChanged.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Does not refresh either; the highlight is applied the next time rows are bound.
	 */
	public void setSelected(String id, String selectedType) {
		this.selectedID = id;
		this.selectedType = selectedType;
	}
}
