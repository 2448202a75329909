/*
 * Turns the suggestion list into rows that show each entry's hanzi. refresh swaps the list and
 * tells the view to redraw.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGSearchIndex;

import java.util.List;

/**
 * The words suggested for the text typed into the search box.
 */
public class SearchSuggestAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Held by reference; refresh replaces it.
     */
    private List<YGSearchIndex> suggests;

    public SearchSuggestAdapter(Context context, List<YGSearchIndex> suggests) {
        this.inflater = LayoutInflater.from(context);
        this.suggests = suggests;
    }

    public void refresh(List<YGSearchIndex> suggests) {
        this.suggests = suggests;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null, since the count and rows read it directly.
        return suggests.size();
    }

    @Override
    public YGSearchIndex getItem(int position) {
        return suggests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is the id, so ids change when refresh reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent for its layout params but not attached; the list view
            // attaches it.
            convertView = inflater.inflate(R.layout.listitem_suggest, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title_suggest)).setText(getItem(position).hanzi);
        return convertView;
    }
}
