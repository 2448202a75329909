/*
 * Lists shops for the category given to newInstance, each in the named cell with its name,
 * description and address. A scroll listener posts a Boolean on the default EventBus on every
 * scroll callback, true only when the list is at its very top. Subclasses may replace the data
 * source and add parameters after this onCreate has set the category.
 */
package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGShop;

import de.greenrobot.event.EventBus;

/**
 * The shops of one category that give card holders a benefit. While scrolling it posts on the
 * default EventBus whether the list is at its top, so the card screen lets its panel be dragged
 * only then.
 */
public class ValmeVexCardSalesFragment extends SimpleListFragment<YGShop> {

    private static final String CATEGORY_KEY = "category";

    public static ValmeVexCardSalesFragment newInstance(String categoryId) {
        ValmeVexCardSalesFragment fragment = new ValmeVexCardSalesFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_KEY, categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ValmeVexCardSalesFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/shops");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An argument Bundle without the key gives a null category.
        setParameter(CATEGORY_KEY, getArguments().getString(CATEGORY_KEY));
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        setPTRLVScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first child's top tells a fully shown first row (top 0 or more) apart from
                // one pushed partly off the screen.
                View first = view.getChildAt(0);
                // Posted on every callback, even when unchanged. First row at index 0 with top 0
                // gives true, top -12 gives false, and an empty list with no child gives true.
                EventBus.getDefault().post(firstVisibleItem == 0 && (first == null || first.getTop() >= 0));
            }
        });
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return new ListViewCell<YGShop>() {
            @Override
            public void setup(Entity item, View view, int position) {
                YGShop shop = (YGShop) item;
                ((TextView) view.findViewById(R.id.tv_name)).setText(shop.name);
                ((TextView) view.findViewById(R.id.tv_desc)).setText(shop.desc);
                ((TextView) view.findViewById(R.id.tv_extra)).setText(shop.address);
            }
        };
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        mappings.add(YGShop.class, R.layout.view_cell_named);
    }
}
