/*
 * Lists insurance attributes as rows that can be toggled, showing a selected row in purple with a
 * check image. Selection is kept in a map keyed by the row position as a string, so it follows
 * positions rather than attributes, and getSelectedAttributes returns the selected attributes in
 * map order. getView sets the colors, then setSelectedAnimation repeats that check and attaches
 * the click toggle.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InsureResponsibilityAdapter extends BaseAdapter{
    private List<YGInsuranceAttribute> attributes;
    /**
     * Keys are positions as strings, for example "3" for the fourth row. The value is the
     * attribute that was at that position when it was selected.
     */
    private HashMap<String, YGInsuranceAttribute>   selectedAttributes;
    private Context mContext;
    private class ResponseHolder{
        LinearLayout response_ll;
        TextView name_tv;
        ImageView select_iv;
    }

    public InsureResponsibilityAdapter(Context context, List<YGInsuranceAttribute> attributes) {
        mContext = context;
        this.attributes = attributes;
        selectedAttributes = new HashMap<>();
    }
    /**
     * Applies the current state for the given position and installs a click listener that flips
     * it, updating the views and the map together. The listener captures position, so it is
     * replaced each time the row is bound.
     */
    private void setSelectedAnimation(LinearLayout ll,TextView name,ImageView select,int position) {
        if(selectedAttributes.containsKey(position + "")){
            name.setTextColor(mContext.getResources().getColor(R.color.insurance_edit_purple_text));
            select.setVisibility(View.VISIBLE);
        }else{
            name.setTextColor(mContext.getResources().getColor(R.color.app_gray));
            select.setVisibility(View.GONE);
        }
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedAttributes.containsKey(position + "")){
                    name.setTextColor(mContext.getResources().getColor(R.color.app_gray));
                    select.setVisibility(View.GONE);
                    selectedAttributes.remove(position + "");
                }else{
                    name.setTextColor(mContext.getResources().getColor(R.color.insurance_edit_purple_text));
                    select.setVisibility(View.VISIBLE);
                    selectedAttributes.put(position + "",attributes.get(position));
                }
            }
        });
    }

    @Override
    public int getCount() {
        return attributes.size();
    }

    @Override
    public Object getItem(int position) {
        return attributes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public List<YGInsuranceAttribute>getSelectedAttributes(){
        // Builds a new list from the map values; its order follows HashMap iteration, not row
        // order.
        Iterator<YGInsuranceAttribute>valuseItemIterators = selectedAttributes.values().iterator();

        List<YGInsuranceAttribute> list = new ArrayList<>();
        while (valuseItemIterators.hasNext()){
            list.add(valuseItemIterators.next());
        }
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResponseHolder holder;
        if (convertView == null) {
            holder = new ResponseHolder();
            convertView = View.inflate(mContext, R.layout.response_item, null);
            holder.response_ll = (LinearLayout) convertView.findViewById(R.id.response_ll);
            holder.name_tv = (TextView) convertView.findViewById(R.id.group_title_tv);
            holder.select_iv = (ImageView) convertView.findViewById(R.id.select_iv);
            convertView.setTag(holder);
        } else {
            holder = (ResponseHolder) convertView.getTag();
        }
        // Both branches set color and visibility because a recycled view may carry another row's
        // state.
        if(selectedAttributes.containsKey(position + "")){
            holder.name_tv.setTextColor(mContext.getResources().getColor(R.color.insurance_edit_purple_text));
            holder.select_iv.setVisibility(View.VISIBLE);
        }else{
            holder.name_tv.setTextColor(mContext.getResources().getColor(R.color.app_gray));
            holder.select_iv.setVisibility(View.GONE);
        }
        setSelectedAnimation(holder.response_ll, holder.name_tv, holder.select_iv, position);
        holder.name_tv.setText(attributes.get(position).name);

        return convertView;
    }
}
