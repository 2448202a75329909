/*
 * Feeds an expandable list from two parallel string lists, one question per group and one answer
 * child under each. The child for group i is answers.get(i), so answers must be at least as long
 * as questions. Both rows are plain TextViews built by textRow.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

import java.util.List;

/**
 * The help screen's questions, each opening to its one answer: question i goes with answer i.
 */
public class CustomerServiceListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<String> questions;
	private List<String> answers;

	public CustomerServiceListAdapter(Context context, List<String> questions, List<String> answers) {
		this.mContext = context;
		this.questions = questions;
		this.answers = answers;
	}

	@Override
	public int getGroupCount() {
		// The group count comes from questions alone; an answers list shorter than this throws
		// when a group opens.
		return questions.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Exactly one answer under every question.
		return 1;
	}

	@Override
	public String getGroup(int groupPosition) {
		return questions.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		// childPosition is ignored, since each group has one child.
		return answers.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions; hasStableIds is false, so the list does not rely on them across
		// changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return textRow(R.layout.item_customer_service_question, getGroup(groupPosition), convertView);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return textRow(R.layout.item_customer_service_answer, getChild(groupPosition, childPosition), convertView);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answers cannot be selected; tapping a question still opens or closes it.
		return false;
	}

	private View textRow(int layout, String text, View convertView) {
		// The root of both row layouts must be a TextView for these casts. A recycled row only
		// gets its text reset.
		TextView row = convertView == null ? (TextView) View.inflate(mContext, layout, null) : (TextView) convertView;
		row.setText(text);
		return row;
	}
}
