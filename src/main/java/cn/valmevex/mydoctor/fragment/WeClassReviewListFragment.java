/*
 * Lists past weclasses for a category taken from the arguments, one name per row. Each cell keeps
 * the entity from its last setup, so a click opens WeClassMediaActivity with that weclass's id
 * under "wktId".
 */
package cn.valmevex.mydoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.weclass.WeClassMediaActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGWkt;

/**
 * Past weclasses of one category ("/wkt/history?category="); a row opens its replay.
 */
public class WeClassReviewListFragment extends SimpleListFragment<YGWkt> {

    private static final String KEY_CATEGORY = "category";

    public static WeClassReviewListFragment newInstance(String categoryId) {
        WeClassReviewListFragment fragment = new WeClassReviewListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CATEGORY, categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public WeClassReviewListFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/wkt/history");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent as the "category" request parameter; a missing key gives null.
        setParameter(KEY_CATEGORY, getArguments().getString(KEY_CATEGORY));
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return new WktCell();
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        mappings.add(YGWkt.class, R.layout.view_cell_weclass_review);
    }

    /**
     * An inner class rather than a static one, because the click uses the fragment's getActivity
     * and startActivity.
     */
    private class WktCell extends ListViewCell<YGWkt> {
        /**
         * Replaced on each setup, so a reused cell opens the weclass it shows now.
         */
        private YGWkt wkt;

        @Override
        public void setup(Entity item, View view, int position) {
            wkt = (YGWkt) item;
            ((TextView) view.findViewById(R.id.tv_wkt_name)).setText(wkt.name);
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(getActivity(), WeClassMediaActivity.class);
            intent.putExtra("wktId", wkt.id);
            startActivity(intent);
        }
    }
}
