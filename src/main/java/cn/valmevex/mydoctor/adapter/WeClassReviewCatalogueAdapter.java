/*
 * Lists weclasses by position, one catalogue row each with the name. A notice line is shown only
 * when the class has a group.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGWkt;

import java.util.List;

/**
 * Catalogue rows of weclasses: the class name and its group's notice.
 */
public class WeClassReviewCatalogueAdapter extends BaseAdapter {

	private Context context;
	private List<YGWkt> wktList;

	public WeClassReviewCatalogueAdapter(Context context, List<YGWkt> wktList) {
		this.context = context;
		this.wktList = wktList;
	}

	@Override
	public int getCount() {
		// The list is used as given; a null list cannot be counted.
		return wktList.size();
	}

	@Override
	public YGWkt getItem(int position) {
		return wktList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_weclass_catalogue, null);
		}
		YGWkt wkt = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_wkt_name)).setText(wkt.name);
		TextView notice = (TextView) convertView.findViewById(R.id.tv_wkt_notice);
		if (wkt.group != null) {
			notice.setVisibility(View.VISIBLE);
			// Title and content are joined on two lines. With no notice set, the literal text
			// "null" is shown in its place.
			notice.setText(wkt.group.noticeTitle + "\n" + wkt.group.noticeContent);
		} else {
			notice.setVisibility(View.GONE);
		}
		return convertView;
	}
}
