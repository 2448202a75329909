/*
 * Backs a two-level animated expandable list of professional categories. Each group row shows a
 * category name plus a preview of up to three of its subcategories, and each child row shows one
 * subcategory name. Groups come from parentData and child lists from childData, matched by index.
 * Tapping a child row logs analytics events and opens FindDoctorActivity with that subcategory
 * serialized as JSON.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.FindDoctorActivity;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.view.widget.AnimatedExpandableListView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class ProfessionalAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private List<YGProfessional> parentData;
    /**
     * Indexed by group position in both getChild and getRealChildrenCount, so it must hold one
     * list for every entry in parentData or those lookups throw.
     */
    private List<List<YGProfessional>> childData;
    private Context context;
    /**
     * Shared parameter map reused for every child tap; gotoFindDoctor clears it first so keys from
     * an earlier tap never reach the next event.
     */
    private HashMap<String, String> map = new HashMap<String, String>();

    private static class GroupHolder {
        TextView title;
        TextView desc;
    }

    private static class ChildHolder {
        TextView title;
    }

    public ProfessionalAdapter(Context context,
            List<YGProfessional> parentList, List<List<YGProfessional>> childList) {
        this.context = context;
        this.parentData = parentList;
        this.childData = childList;
    }

    @Override
    public YGProfessional getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only the position inside the group, so the same id repeats across groups.
        return childPosition;
    }

    @Override
    public YGProfessional getGroup(int groupPosition) {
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
        GroupHolder groupHolder;
        YGProfessional professional = getGroup(groupPosition);
        // Inflates and caches the two TextViews only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listitem_professional,
                    null);

            groupHolder = new GroupHolder();
            groupHolder.title = (TextView) convertView
                    .findViewById(R.id.title_professional);
            groupHolder.desc = (TextView) convertView
                    .findViewById(R.id.desc_professional);
            convertView.setTag(groupHolder);

        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        groupHolder.title.setText(professional.name);
        StringBuilder sb = new StringBuilder();
        int childNum = 0;
        // Chooses the preview text: no children repeats the group name, one or two children lists
        // them all, three or more lists only the first three. With five children A to E the
        // description becomes "A、B、C".
        if (getRealChildrenCount(groupPosition) == 0) {
            sb.append(professional.name);
        } else if (getRealChildrenCount(groupPosition) < 3) {
            childNum = getRealChildrenCount(groupPosition);
        } else {
            childNum = 3;
        }
        for (int i = 0; i < childNum; i++) {
            sb.append(getChild(groupPosition, i).name);
            // Adds the separator only between names, so no trailing separator follows the last
            // one.
            if (i < childNum - 1)
                sb.append("、");
        }
        groupHolder.desc.setText(sb.toString());
        convertView.setId(groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        YGProfessional child = getChild(groupPosition, childPosition);
        if (convertView == null) {
            childHolder = new ChildHolder();
            convertView = View.inflate(context, R.layout.listitem_professional_child, null);
            childHolder.title = (TextView) convertView.findViewById(R.id.title_professional_child);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        childHolder.title.setText(child.name);
        // A fresh listener on every bind makes a recycled row open the child it currently shows,
        // not the one it showed before.
        convertView.setOnClickListener(new ProfessionalListener(child));
        // Child ids count down from Integer.MAX_VALUE (child 0 gets MAX_VALUE, child 1 gets
        // MAX_VALUE - 1), keeping them apart from the small group-position ids set in
        // getGroupView.
        convertView.setId(Integer.MAX_VALUE - childPosition);
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return childData.get(groupPosition).size();
    }

    class ProfessionalListener implements View.OnClickListener {
        private YGProfessional professional;
        public ProfessionalListener(YGProfessional professional) {
            this.professional = professional;
        }
        
        @Override
        public void onClick(View v) {
            gotoFindDoctor(professional);
        }
    }

    /**
     * Sends two Umeng events carrying the id and name, then two Baidu events, the second labelled
     * with name and id joined with no separator, and only then starts the activity.
     */
    public void gotoFindDoctor(YGProfessional professional) {
        map.clear();
        map.put("ProfessionalID", professional.id);
        map.put("name", professional.name);
        MobclickAgent.onEvent(context, "Subfamily_Section", map);
        MobclickAgent.onEventValue(context, "Home_District_Count",
                map, 1);
        StatService.onEvent(context, "Apartment", "点击各亚科");
        StatService.onEvent(context, "Home_District_Count", professional.name+professional.id);
        Intent intent = new Intent(context, FindDoctorActivity.class);
        // The receiving activity must read the subcategory back under the "professionalKey" extra.
        intent.putExtra("professionalKey", JSON.toJSONWithTime(professional));
        context.startActivity(intent);
    }
}
