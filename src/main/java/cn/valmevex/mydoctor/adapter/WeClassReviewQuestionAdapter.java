/*
 * Lists question and answer pairs by position. Each row fills both its text views from one QA.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.QA;

import java.util.List;

/**
 * Q&A rows of a past weclass: each question with its answer below.
 */
public class WeClassReviewQuestionAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference as given; the adapter has no method to change it.
	 */
	private List<QA> qaList;

	public WeClassReviewQuestionAdapter(Context context, List<QA> qaList) {
		this.context = context;
		this.qaList = qaList;
	}

	@Override
	public int getCount() {
		return qaList.size();
	}

	@Override
	public QA getItem(int position) {
		return qaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the layout root's own params are not applied until the
			// list adds the row.
			convertView = View.inflate(context, R.layout.item_weclass_question, null);
		}
		QA qa = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_question)).setText(qa.question);
		((TextView) convertView.findViewById(R.id.tv_answer)).setText(qa.answer);
		return convertView;
	}
}
