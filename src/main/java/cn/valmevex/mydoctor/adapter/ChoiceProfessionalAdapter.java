/*
 * Feeds a two-level expandable list of professionals to the animated expandable list view and
 * draws the current selection. init rebuilds parentData and childData as parallel lists with one
 * entry per input item, so a group index always addresses the same slot in both. Group and child
 * rows share one ViewHolder type; child rows leave its indicator unset. setSelectedPosition only
 * stores the selected pair, and rows pick up the highlight when they are next drawn, for example
 * after refresh.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.view.widget.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class ChoiceProfessionalAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

	private Context mContext;
	// 父数据
	private List<YGProfessional> parentData;
	// 子数据
	private List<List<YGProfessional>> childData;
	/**
	 * When true, every group gets an empty child list, so no group has rows to expand.
	 */
	private boolean isOpen;
	//选中项的下标
	private int parentPosition = -1,childPosition = -1;
	
	public ChoiceProfessionalAdapter(Context mContext,
			List<YGProfessional> parentData,boolean isOpen) {
		this.mContext = mContext;
		this.childData = new ArrayList<List<YGProfessional>>();
		this.parentData = new ArrayList<YGProfessional>();
		this.isOpen = isOpen;
		init(parentData);
	}

	/**
	 * 初始化处理数据
	 */
	private void init(List<YGProfessional> professionalList){
		// Both lists are cleared and refilled with the input's elements, so later changes to the
		// caller's list show only after refresh.
		parentData.clear();
		childData.clear();
		if(isOpen){
			parentData.addAll(professionalList);
			for (int i = 0, len = professionalList.size(); i < len; i++) {
				List<YGProfessional> children = new ArrayList<YGProfessional>();
				childData.add(children);
			}
		}else{
			for (int i = 0, len = professionalList.size(); i < len; i++) {
				YGProfessional professional = professionalList.get(i);
				List<YGProfessional> children = new ArrayList<YGProfessional>();
				parentData.add(professional);
				// A group with children lists itself first: parent A with children B and C gets
				// child rows A, B, C, so child index 0 stands for the parent and index i for its
				// child i-1.
				if(professional.children!=null && professional.children.size()>0){
					children.add(professional);
					children.addAll(professional.children);
					childData.add(children);
				}else{
					// Groups without children still get an empty list so the indices stay aligned
					// with parentData.
					childData.add(new ArrayList<YGProfessional>());
				}
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null for a group with no child rows instead of indexing an empty list.
		return childData!=null && childData.get(groupPosition).size()>0
				? childData.get(groupPosition).get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	@Override
	public Object getGroup(int groupPosition) {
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder groupViewHolder;
		if (convertView == null) {
			groupViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_department, null);
			groupViewHolder.departTextView = (TextView) convertView
					.findViewById(R.id.department_text_view);
			groupViewHolder.indicator = (ImageView) convertView
					.findViewById(R.id.eListIndicator);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (ViewHolder) convertView.getTag();
		}
		YGProfessional department = parentData.get(groupPosition);
		//无数据状态下 选中状态背景一至
		if(parentPosition==groupPosition && getRealChildrenCount(groupPosition)<=0){
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.department_selected));
			groupViewHolder.departTextView.setBackgroundColor(mContext
					.getResources().getColor(R.color.department_selected));
		}else{
			convertView.setBackgroundResource(R.drawable.theme_bg_selector);
			groupViewHolder.departTextView.setBackgroundColor(mContext
					.getResources().getColor(
							R.color.department_unselected));
		}

		// A tick while expanded, an arrow while collapsed, and no icon for a group that cannot
		// expand.
		if (childData.get(groupPosition).size() > 0) {
			if (isExpanded) {
				groupViewHolder.indicator.setVisibility(View.VISIBLE);
				groupViewHolder.indicator.setImageResource(R.drawable.tick);
			} else {
				groupViewHolder.indicator.setVisibility(View.VISIBLE);
				groupViewHolder.indicator
						.setImageResource(R.drawable.arrow_setting);
			}
		} else {
			groupViewHolder.indicator.setVisibility(View.GONE);
		}
		groupViewHolder.departTextView.setText(department.name);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	class ViewHolder {
		TextView departTextView;
		ImageView indicator;
	}

	/**
	 * Rebuilds both lists from the new data; the stored selection indices are kept as they are.
	 */
	public void refresh(List<YGProfessional> yoList) {
		init(yoList);
		notifyDataSetChanged();
	}
	
	public int getSelectedParentPosition() {
		return parentPosition;
	}

	public int getSelectedChildPosition() {
		return childPosition;
	}
	
	/**
	 * Only stores the indices, with -1 meaning none; nothing is redrawn until the adapter next
	 * notifies or rows are rebound.
	 */
	public void setSelectedPosition(int parentPosition, int childPosition) {
		this.parentPosition = parentPosition;
		this.childPosition = childPosition;
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder childViewHolder;
		if (convertView == null) {
			childViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_child_department, null);
			childViewHolder.departTextView = (TextView) convertView
					.findViewById(R.id.department_text_view);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ViewHolder) convertView.getTag();
		}
		// When the group has children, index 0 here is the group's own entry, as built by init.
		YGProfessional child = childData.get(groupPosition).get(childPosition);
		// The highlight compares both the group index and the child index.
		if (this.parentPosition == groupPosition && this.childPosition == childPosition ) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.department_selected));
			childViewHolder.departTextView.setBackgroundColor(mContext
					.getResources().getColor(R.color.department_selected));
		} else {
			convertView.setBackgroundResource(R.drawable.theme_bg_selector);
			childViewHolder.departTextView
					.setBackgroundColor(
					mContext.getResources().getColor(R.color.department_unselected));
		}
		childViewHolder.departTextView.setText(child.name);
		return convertView;
	}

	
}
