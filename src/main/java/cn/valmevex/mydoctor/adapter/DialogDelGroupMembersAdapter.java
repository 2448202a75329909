/*
 * Lists names in a dialog, one row each with a tick icon, and tracks which names the user has
 * ticked. Selection is kept by text value in selectTextList, so it survives view recycling. When
 * the same text appears twice, both rows tick and untick together.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

import java.util.ArrayList;
import java.util.List;

public class DialogDelGroupMembersAdapter extends BaseAdapter {

	private Context context;
	List<String> textList = new ArrayList<String>();
	List<String> selectTextList = new ArrayList<String>();

	public DialogDelGroupMembersAdapter(Context context,List<String> textList) {
		this.context = context;
		this.textList = textList;
	}

	@Override
	public int getCount() {
		return textList.size();
	}

	@Override
	public String getItem(int position) {
		return textList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_dialog_choosemen,
					null);
			holder = new ViewHolder();
			holder.ivTag = (ImageView) convertView.findViewById(R.id.iv_tag);
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String text = getItem(position);
		final ImageView ivTag = holder.ivTag;
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles membership by equality: tapping a ticked name removes it from
				// selectTextList and swaps the icon; otherwise the name is added.
				if (selectTextList.contains(text)) {
					setIvTag(false, ivTag);
					selectTextList.remove(text);
				} else {
					setIvTag(true, ivTag);
					selectTextList.add(text);
				}
			}
		};
		// Reapplied on every bind so a recycled row shows the tick state of its new text, not of
		// its previous one.
		setIvTag(selectTextList.contains(text), ivTag);

		// The icon and the text share one listener, so tapping either one toggles the row.
		holder.ivTag.setOnClickListener(listener);
		holder.tvText.setOnClickListener(listener);
		holder.tvText.setText(text);
		return convertView;
	}

	class ViewHolder {
		ImageView ivTag;
		TextView tvText;
	}

	/**
	 * 设置tag的图片样式
	 */
	public void setIvTag(boolean status, ImageView ivTag) {
		int resId = status ? R.drawable.choice : R.drawable.non_choice;
		ivTag.setImageResource(resId);
	}

	/**
	 * Returns the live selection list, not a copy; it is in tap order, not list order.
	 */
	public List<String> getSelectText() {
		return selectTextList;
	}
}
