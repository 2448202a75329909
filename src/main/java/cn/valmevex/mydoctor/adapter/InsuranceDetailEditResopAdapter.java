/*
 * Feeds an animated expandable list in which each group title heads a list of insurance attributes
 * whose values can be edited in place, followed by one extra row for adding an entry. The
 * constructor and refreshData append a blank attribute to each child list, so the last child of a
 * group serves as the add row, and getRealChildView switches its layout on isLastChild. Edited
 * values, cleared rows and add requests all go out through the update listener. Whether a row may
 * be cleared or an entry added depends on whether item.systemId is "0".
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.EditInsurance;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.view.PopListener;
import cn.valmevex.mydoctor.view.widget.AnimatedExpandableListView;

import java.util.HashMap;
import java.util.List;

/**
 * ClassName:InsuranceDetailEditResopAdapter
 * Description:可编辑保险责任的可展开列表adapter，每组末尾附加一个“添加”项
 */

public class InsuranceDetailEditResopAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	/**
	 * Resource text written into an attribute's detail when a row is cleared from the long-press
	 * menu; it is loaded once in the constructor.
	 */
	private String               nullResponse;
	private List<String>                     parentData;
	private List<List<YGInsuranceAttribute>> childData;
	private HashMap<String, String> map = new HashMap<String, String>();
	private Context                            context;
	private YGInsuranceItem                    item;
	/**
	 * Receives edited or cleared attributes through updateResponse and add requests through
	 * addInsureItem.
	 */
	private EditInsurance.UpdateInsureItemListener listener;
	
	/**
	 * This mutates the caller's child lists, so a group passed in with 2 attributes reports 3
	 * children. Handing the same lists to a second adapter would give them a second trailing
	 * blank.
	 */
	public InsuranceDetailEditResopAdapter(Context context, List<String> parent, List<List<YGInsuranceAttribute>> child, YGInsuranceItem item, EditInsurance.UpdateInsureItemListener listener) {
		this.context = context;
		parentData = parent;
		childData = child;
		// 每组末尾追加一个空项，作为“添加”入口
		for (int i = 0; i < childData.size(); i++) {
			childData.get(i).add(new YGInsuranceAttribute());
		}
		this.item = item;
		this.listener = listener;
		nullResponse = context.getResources().getString(R.string.response_null);
	}
	
	@Override
	public YGInsuranceAttribute getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public String getGroup(int groupPosition) {
		return parentData.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return parentData.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                         ViewGroup parent) {
		GroupHolder holder;
		String groupName = getGroup(groupPosition);

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.insurance_detail_item_top, null);
			holder = new GroupHolder();
			holder.title = (TextView) convertView.findViewById(R.id.company_item_tv);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		holder.title.setText(groupName);
		convertView.setId(groupPosition);
		return convertView;
	}
	
	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
	                             View convertView, ViewGroup parent) {
		ChildHolder holder;
		YGInsuranceAttribute attribute = getChild(groupPosition, childPosition);
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = View.inflate(context, R.layout.insurance_detail_child_item, null);
			holder.insure_add_respon_ll = (LinearLayout) convertView.findViewById(R.id.insure_add_respon_ll);
			holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
			holder.title = (TextView) convertView.findViewById(R.id.company_item_tv);
			holder.content = (EditText) convertView.findViewById(R.id.respon_tv);
			holder.edit_selected = convertView.findViewById(R.id.edit_selected);
			holder.response_line = convertView.findViewById(R.id.response_line);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		// Recycled views may come from either row type, so the background is reset before
		// branching.
		holder.edit_selected.setBackgroundResource(R.drawable.child_item_bg);
		// Every child except the trailing one is an attribute row. The visibilities set in both
		// branches must stay paired, because a recycled view may have last shown the other kind of
		// row.
		if (!isLastChild) {
			holder.response_line.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.indicator.setVisibility(View.GONE);
			
			if (!TextUtils.isEmpty(attribute.name)) {
				holder.title.setText(attribute.name);
			} else {
				holder.title.setText("");
			}
			if (attribute.value != null) {
				holder.content.setText(attribute.value);
			} else {
				holder.content.setText("");
			}
			// The menu appears only when systemId is not "0". Saving sends a fresh attribute that
			// carries the same id and type name with detail set to nullResponse, and it leaves the
			// shown attribute untouched. Returning false leaves the long click unconsumed.
			holder.insure_add_respon_ll.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!item.systemId.equals("0")) {
						PopListener popListener = new PopListener(context, R.layout.pop_menu_save);
						popListener.setSaveOnclickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								YGInsuranceAttribute at = new YGInsuranceAttribute();
								at.id = attribute.id;
								at.responsibilityTypeName = attribute.responsibilityTypeName;
								at.detail = nullResponse;
								listener.updateResponse(at);
							}
						});
						popListener.showPopupWindow(v, 0, R.dimen.app_aixin_pop_offset_x_ls, R.dimen.app_aixin_pop_offset_y_ls);
					}
					return false;
				}
			});
			// On focus gain, the field is tagged as being edited and highlighted. On focus loss,
			// only a tagged field is committed, and the tag is then cleared, so a later focus loss
			// without a new gain commits nothing.
			holder.content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						holder.content.setTag("doing");
						holder.insure_add_respon_ll.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryInsuranceEditActivity));
					} else {
						if (holder.content.getTag() != null) {
							// The listener is told after value is overwritten, so it sends the
							// typed value. Unchanged text skips the listener.
							String value = holder.content.getText().toString();
							boolean changed = !value.equals(attribute.value);
							attribute.value = value;
							if (changed)
								listener.updateResponse(attribute);
							holder.content.setTag(null);
						}
						holder.insure_add_respon_ll.setBackgroundColor(context.getResources().getColor(R.color.areabg));
					}
				}
			});
			// A tap anywhere on the row moves focus into the field, which runs the focus listener
			// above.
			holder.insure_add_respon_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.content.requestFocus();
				}
			});
		} else {
			// The trailing row hides the editor and the line, shows the indicator and carries the
			// add label instead of an attribute name.
			holder.response_line.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.indicator.setVisibility(View.VISIBLE);
			holder.title.setText(context.getString(R.string.insure_add_response));
			// The add request is sent only when systemId is "0"; the group position tells the
			// listener which group gets the new entry.
			holder.insure_add_respon_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = item.systemId;
					if (id.equals("0")) {
						listener.addInsureItem(groupPosition);
					}
				}
			});
			// Drops any long-press menu that a recycled attribute row may still carry.
			holder.insure_add_respon_ll.setOnLongClickListener(null);
		}
		// Child view ids count down from Integer.MAX_VALUE, so child 0 gets 2147483647 and child 2
		// gets 2147483645, while group views use their small group positions.
		convertView.setId(Integer.MAX_VALUE - childPosition);
		return convertView;
	}
	
	@Override
	public int getRealChildrenCount(int groupPosition) {
		// The count includes the trailing add row.
		return childData.get(groupPosition).size();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Replaces both lists. Pass isAdapter true when the new child lists lack the trailing blank
	 * and false when they already have it; otherwise the add row is missing or doubled.
	 */
	public void refreshData(List<String> list, List<List<YGInsuranceAttribute>> childData, boolean isAdapter) {
		parentData = list;
		this.childData = childData;
		if (isAdapter) {
			for (List<YGInsuranceAttribute> item : this.childData) {
				item.add(new YGInsuranceAttribute());
			}
		}
		notifyDataSetChanged();
	}
	
	
	private static class GroupHolder {
		public ImageView indicator;

		public TextView  title;
	}
	
	private static class ChildHolder {
		LinearLayout insure_add_respon_ll;
		public View response_line;
		TextView title;
		EditText content;
		ImageView indicator;
		View edit_selected;
	}
}
