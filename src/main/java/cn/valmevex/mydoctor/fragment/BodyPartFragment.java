/*
 * Lists the body parts from "/bodyParts" for adults or children, and shows each part's symptoms as
 * tappable tags. newInstance stores the tab position in the arguments. onCreate turns it into the
 * "child" request parameter, and getCellByEntityClass passes it to every BodyPartCell. A tapped
 * tag opens the doctor search with that symptom and the same child flag.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.FindDoctorActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGBodyPart;
import cn.valmevex.mydoctor.model.YGSymptom;
import cn.valmevex.mydoctor.view.widget.FlowLayout;

/**
 * The body parts for adults (position 0) or children (1), each with its symptoms; a symptom looks
 * for the doctors who treat it.
 */
public class BodyPartFragment extends SimpleListFragment<YGBodyPart> {

    private static final String POSITION_KEY = "position";
    /**
     * The tab index read from the arguments; 1 means children, anything else adults.
     */
    private int position;

    /**
     * The fragment must be made here, because onCreate reads the position from the arguments and
     * has no fallback.
     */
    public static BodyPartFragment newInstance(int position) {
        BodyPartFragment fragment = new BodyPartFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION_KEY, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public BodyPartFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/bodyParts");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(POSITION_KEY);
        // Example: position 1 sends child=true; position 0 sends child=false.
        setParameter("child", String.valueOf(position == 1));
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        // Every entity class gets the same cell, which carries the tab position.
        return new BodyPartCell(getActivity(), position);
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        mappings.add(YGBodyPart.class, R.layout.view_cell_body_part);
    }

    private static class BodyPartCell extends ListViewCell<YGBodyPart> {

        private final Context context;
        /**
         * Holds the tab position as an int; it goes into the intent as an int extra, while the
         * request parameter above is a string.
         */
        private final int child;

        BodyPartCell(Context context, int child) {
            this.context = context;
            this.child = child;
        }

        @Override
        public void setup(Entity item, View view, int position) {
            YGBodyPart bodyPart = (YGBodyPart) item;
            ((TextView) view.findViewById(R.id.tv_name)).setText(bodyPart.name);
            FlowLayout symptoms = (FlowLayout) view.findViewById(R.id.fl_symptoms);
            // Removing old tags first stops a reused row from keeping tags of the part it showed
            // before.
            symptoms.removeAllViews();
            // The symptoms list is iterated directly, so each body part is expected to carry a
            // non-null list.
            for (final YGSymptom symptom : bodyPart.symptoms) {
                // Inflated with attachToRoot false so the tag gets the FlowLayout's layout params
                // but is added only once, by addView below.
                TextView tag = (TextView) LayoutInflater.from(context).inflate(R.layout.search_list_item_adapter, symptoms, false);
                tag.setText(symptom.name);
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FindDoctorActivity.class);
                        intent.putExtra(FindDoctorActivity.SYMPTOM_KEY, JSON.toJSONWithTime(symptom));
                        intent.putExtra("child", child);
                        context.startActivity(intent);
                    }
                });
                symptoms.addView(tag);
            }
        }
    }
}
