/*
 * Pull-to-refresh list screens build on this base: a subclass passes the ids of its layout, its
 * SwipeRefreshLayout and its ListView, and fills in the title bar, the data loading and the
 * refresh listener. The two list fields are set only in initView, so setDataSource,
 * setOnItemClickListener, refreshComplete and setListViewEmptyView need initView to have run
 * first. After loading, a subclass calls refreshComplete to stop the spinner, and showEmptyView or
 * hideEmptyView to toggle the optional empty view.
 */
package cn.valmevex.mydoctor.framework;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A screen whose content is a ListView inside a SwipeRefreshLayout. onCreate runs initTitleBar,
 * initView (which finds the list) and initData; a pull calls getOnRefreshListener's listener.
 */
public abstract class BaseSwipeRefreshListActivity extends BaseActivity {

    /**
     * Resource ids given by the subclass: the layout is returned from getLayoutID, and the other
     * two are looked up in initView.
     */
    private final int layoutID;
    private final int swipeRefreshLayoutID;
    private final int listViewID;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ListView mListView;
    private View mEmptyView;

    public BaseSwipeRefreshListActivity(int layoutID, int swipeRefreshLayoutID, int listViewID) {
        this.layoutID = layoutID;
        this.swipeRefreshLayoutID = swipeRefreshLayoutID;
        this.listViewID = listViewID;
    }

    @Override
    protected int getLayoutID() {
        return layoutID;
    }

    protected abstract SwipeRefreshLayout.OnRefreshListener getOnRefreshListener();

    protected abstract void initTitleBar();

    protected abstract void initData();

    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(swipeRefreshLayoutID);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // getOnRefreshListener is called once, here, before initData runs, so the listener it
        // returns cannot rely on anything initData sets up.
        mSwipeRefreshLayout.setOnRefreshListener(getOnRefreshListener());
        mListView = (ListView) findViewById(listViewID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        initView();
        initData();
    }

    /**
     * Needs mListView, so this is valid only after initView, e.g. from initData.
     */
    protected void setDataSource(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    protected void refreshComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /** The view is laid over the list, in the list's parent, and shown by showEmptyView. */
    protected void setListViewEmptyView(View emptyView) {
        // The empty view starts hidden and is added as a sibling of the list; calling this twice
        // adds a second view to the parent.
        mEmptyView = emptyView;
        mEmptyView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(mEmptyView);
    }

    protected void showEmptyView() {
        // Without setListViewEmptyView this and hideEmptyView do nothing.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
