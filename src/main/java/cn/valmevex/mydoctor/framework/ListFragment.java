/*
 * Builds a ListView-backed fragment whose rows come from a TimelineDataSource. viewDidLoad finds
 * the list, inside a SwipeRefreshLayout when srpLVParentID is positive, then adds any header views
 * and binds the data source as adapter, item-click listener and long-click listener.
 * Pull-to-refresh calls refreshDataSource. When this fragment is the list's scroll listener,
 * reaching the last row calls loadMore if mCanLoadMore is set and the source shows its footer. A
 * broadcast receiver, registered in onStart and unregistered in onDestroy, removes deleted
 * entities from the source and shows the empty view once nothing is left.
 */
package cn.valmevex.mydoctor.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import java.util.Arrays;
import java.util.List;

/**
 * 以ListView作为显示内容的Fragment
 *
 * 父类自动完成Fragment生命周期的管理，负责创建界面相关的资料，子类负责管理数据内容 setDataSource()设置
 *
 * 支持在ListView的头部添加自定义的View
 */
public abstract class ListFragment<DST extends TimelineDataSource> extends BaseFragment implements AbsListView.OnScrollListener {
    protected DST dataSource;
    protected ListView listView;
    protected int listViewID;
    protected boolean loadMore;
    /**
     * Zero, as the three-argument constructor leaves it, makes viewDidLoad look up listViewID
     * directly instead of a swipe layout.
     */
    protected int srpLVParentID;
    /**
     * Gates paging in onScroll. viewDidLoad and a successful refresh set it true, and
     * setCanLoadMore lets subclasses turn it off.
     */
    protected boolean mCanLoadMore;
    protected SwipeRefreshLayout mLvParentSrp;
    /**
     * First FrameLayout child of the swipe layout. When it exists, the empty view is added into it
     * and shown or hidden by showEmptyView and hideEmptyView rather than by the ListView.
     */
    protected FrameLayout mLvParentFL;
    protected View mEmptyView;
    /**
     * Set in onStart and cleared in onDestroy, so null means no registration is live and the next
     * onStart registers again.
     */
    BroadcastReceiver receiver;

    private ListFragment(int layoutID) {
        super(layoutID);
    }

    public ListFragment(int layoutID, int srpLVParentID, int listViewID, boolean loadMore) {
        super(layoutID);

        this.srpLVParentID = srpLVParentID;
        this.listViewID = listViewID;
        this.loadMore = loadMore;
    }

    public ListFragment(int layoutID, int listViewID, boolean loadMore) {
        super(layoutID);

        this.listViewID = listViewID;
        this.loadMore = loadMore;
    }

    /**
     * Used when there is no swipe layout. listView stays null if the id names anything other than
     * a ListView.
     */
    private void loadPullToRefreshView() {

        View lv = rootView.findViewById(listViewID);

        if (lv instanceof ListView) {
            listView = (ListView) lv;
        }

    }

    private void loadSwipeRefreshLayout() {
        View parent = rootView.findViewById(srpLVParentID);

        // Only a SwipeRefreshLayout parent gets colors, an empty-view host and a refresh listener.
        // Otherwise the view under srpLVParentID is taken as the list itself.
        if (parent != null && parent instanceof SwipeRefreshLayout) {
            mLvParentSrp = (SwipeRefreshLayout) parent;
            mLvParentSrp.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
            // Stops at the first FrameLayout child, so any later FrameLayout children are ignored.
            for(int i=0;i<mLvParentSrp.getChildCount();i++) {
                View child = mLvParentSrp.getChildAt(i);
                if(child instanceof FrameLayout) {
                    mLvParentFL = (FrameLayout) child;
                    break;
                }
            }
            View lv = rootView.findViewById(listViewID);
            if (lv != null && lv instanceof ListView) {
                listView = (ListView) lv;
            }

            // Without a list there is nothing to refresh, so the pull gesture gets no listener.
            if (listView != null)
                mLvParentSrp.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshDataSource();
                    }
                });
        } else {
            listView = (ListView) parent;
        }

    }

    /**
     * Subclasses return a positive layout id to have it inflated as a header. 0 means no header.
     */
    protected int getHeaderID() {
        return 0;
    }

    /**
     * May be combined with getHeaderID; the inflated layout header is added first and this view
     * second.
     */
    protected View getHeaderView() {
        return null;
    }

    public void hideEmptyView() {
        if (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Both outcomes only close the progress dialog, because TimelineDataSource.loadData inserts
     * the rows and shows or hides the footer itself.
     */
    protected void loadMore() {
        dataSource.loadMore(new TimelineDataSource.OnLoadMoreListener() {

            @Override
            public void onCompleted() {
                // The answer can arrive after the fragment is detached, and with no activity there
                // is nothing to update. runOnUiThread keeps the dialog work on the main thread
                // whatever thread the callback runs on.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }

                });
            }

            @Override
            public void onNoMoreData() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }

                });
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
             getActivity().unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The swipe gesture is allowed only at the very top of the list. This way, dragging down
        // mid-list scrolls the rows instead of starting a refresh.
        if(mLvParentSrp !=null) {
            if(firstVisibleItem==0) {
                View firstItem=null;
                if(view.getChildCount()>0) firstItem = view.getChildAt(0);
                // Parsed as (firstItem present && tops equal) || list empty. For example, row 0
                // scrolled up by 20 px gives different tops and disables swiping, while an empty
                // list always enables it.
                if (firstItem != null && view.getTop() == firstItem.getTop() || totalItemCount == 0) {
                    mLvParentSrp.setEnabled(true);
                } else {
                    mLvParentSrp.setEnabled(false);
                }
            } else mLvParentSrp.setEnabled(false);
        }
        // Fires when the last item is on screen; for example, first 5 plus 6 visible equals 11 in
        // total. It also needs paging enabled and the footer showing.
        if (((firstVisibleItem + visibleItemCount) == totalItemCount) && mCanLoadMore) {
            if (dataSource.isShowLoadMoreFooter()) {
                loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {

    }

    @Override
    public void onSelectCurrent() {
        super.onSelectCurrent();
        // Jumps back to the first row.
        if (listView != null)
            listView.setSelection(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only once per fragment instance. Passing the permission means only senders
        // holding ValmevexConstants.PERMISSION_BROADCAST reach this receiver.
        if(receiver==null) {
            receiver = new ListFragmentBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_entity_deleted");
            intentFilter.addAction("action_entity_list_delete");
            getActivity().registerReceiver(receiver, intentFilter, ValmevexConstants.PERMISSION_BROADCAST, null);
        }
        // Redraws the rows and, through TimelineDataSource.notifyDataSetChanged, recomputes the
        // paging cursor from the last row that has an id.
        if(dataSource!=null) {
            dataSource.notifyDataSetChanged();
        }
    }

    /**
     * Reloads only when a swipe layout exists. The progress dialog
     * is shown in either case.
     */
    public void refreshDataSource() {
        showProgressDialog(true);
        if (mLvParentSrp != null) {
            dataSource.refresh(new TimelineDataSource.OnFinishRefreshLister() {
                @Override
                public void onFinishRefresh() {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a successful refresh re-enables paging; a failed one just stops
                            // the spinner.
                            mCanLoadMore = true;
                            mLvParentSrp.setRefreshing(false);
                            hideProgressDialog();
                        }

                    });
                }

                @Override
                public void onFailedRefresh() {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLvParentSrp.setRefreshing(false);
                            hideProgressDialog();
                        }

                    });
                }
            });
            // Rebinding re-attaches the adapter. If the source is still empty, it also shows the
            // footer and hooks onScroll again.
            if(dataSource!=null) setDataSource(dataSource);
        }
    }

    public void reloadData() {
        if (dataSource!=null)
            dataSource.notifyDataSetChanged();
    }

    protected void setCanLoadMore(boolean b) {
        mCanLoadMore = b;
    }

    /**
     * Requires listView, so it can only run after viewDidLoad has found it. The fragment becomes
     * the scroll listener here only when loadMore is on and the source has 0 rows. In this class,
     * the only other way onScroll gets hooked is setPTRLVScrollListener.
     */
    protected void setDataSource(DST dst) {
        dataSource = dst;

        if (loadMore && dataSource.getCount() == 0) {
            dataSource.showLoadMoreFooter();
            listView.setOnScrollListener(this);
        }

        listView.setAdapter(dataSource);
        listView.setOnItemClickListener(dataSource);
        // TimelineDataSource.getView inflates new rows with this inflater.
        dataSource.setLyaoutInflater(inflater);
    }

    /**
     * Fills the listview_empty template with the given string resources and wires its refresh
     * button to listener.
     */
    public void setListViewEmptyView(int titleRes, int messageRes, View.OnClickListener listener) {
        View emptyView = View.inflate(this.getActivity(), R.layout.listview_empty, null);

        TextView tvTitle = (TextView) emptyView.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) emptyView.findViewById(R.id.tv_message);
        Button btnRefresh = (Button) emptyView.findViewById(R.id.btn_refresh);

        String title = this.getActivity().getResources().getString(titleRes);
        String message = this.getActivity().getResources().getString(messageRes);

        tvTitle.setText(title);
        tvMessage.setText(message);
        btnRefresh.setOnClickListener(listener);

        this.setListViewEmptyView(emptyView);
    }

    public void setListViewEmptyView(View emptyView) {
        // Inside a swipe layout, the view is added hidden and toggled by hand. Otherwise
        // ListView.setEmptyView lets the list show it whenever the adapter is empty.
        if (mLvParentFL != null) {
            mEmptyView = emptyView;
            mEmptyView.setVisibility(View.GONE);
            mLvParentFL.addView(mEmptyView);
        } else if (listView != null) {
            listView.setEmptyView(emptyView);
        }
    }

    /**
     * The wrapper sends each event to this fragment first, so paging and swipe gating keep working
     * alongside the caller's listener.
     */
    public void setPTRLVScrollListener(AbsListView.OnScrollListener onScrollListener) {
        if (listView != null) {
            WrapScrollListener wrapScrollListener = new WrapScrollListener(onScrollListener);
            listView.setOnScrollListener(wrapScrollListener);
        }
    }

    protected void setSRLRefresh(boolean b) {
        if (mLvParentSrp != null) {
            mLvParentSrp.setEnabled(b);
        }
    }

    protected void setViewData(int viewID, String field) {
        setViewData(findViewById(viewID), field);
    }

    /**
     * Chooses by view type. Images go to ImageLoader, and ratings are parsed from the string.
     */
    protected void setViewData(View view, String data) {
        if (view instanceof TextView) {
            ((TextView) view).setText(data);
        } else if (view instanceof EditText) {
            ((EditText) view).setText(data);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            ImageLoader.INSTANCE.load(data, imageView);
        }  else if (view instanceof RatingBar) {
            // data must parse as a float, for example "4.5". Otherwise Float.valueOf throws
            // NumberFormatException.
            float rating = Float.valueOf(data);
            ((RatingBar) view).setRating(rating);
        }
    }

    public void showEmptyView() {
        // Re-enables swiping so the user can pull to refresh from the empty state.
        if (mEmptyView != null && dataSource.isEmpty() && mEmptyView.getVisibility() == View.GONE) {
            mEmptyView.setVisibility(View.VISIBLE);
            mLvParentSrp.setEnabled(true);
        }
    }

    @Override
    protected void viewDidLoad() {

        if (srpLVParentID > 0) {
            loadSwipeRefreshLayout();
        } else {
            loadPullToRefreshView();
        }

        // Headers are added before setDataSource calls setAdapter. Before Android 4.4, ListView
        // rejects addHeaderView once an adapter is set.
        if (getHeaderID() > 0) {
            View headerView = inflater.inflate(getHeaderID(), null);
            listView.addHeaderView(headerView);
        }

        View headerView = getHeaderView();
        if (headerView != null) {
            listView.addHeaderView(headerView);
        }

        // Set even when dataSource is still null, which leaves the long-click listener empty.
        listView.setOnItemLongClickListener(dataSource);


        if (dataSource!=null)
            setDataSource(dataSource);

        // Paging starts enabled once the view is ready.
        mCanLoadMore = true;
    }


    private class ListFragmentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("action_entity_list_delete")) {

                // pid may hold several comma-separated ids, for example "12,15", which becomes
                // ["12", "15"].
                String pid = intent.getExtras().getString("pid");
                String pstatus = intent.getExtras().getString("pstatus");

                if (!TextUtils.isEmpty(pid)) {

                    if (dataSource == null) return;
                    final List<String> ids = Arrays.asList(pid.split(","));

                    // Removes every listed id whose row has type Constant.MESSAGE_STATUS_UPDATE.
                    dataSource.removeEntity(Constant.MESSAGE_STATUS_UPDATE,ids);

                    // data still counts footer and placeholder rows, so this fires only when the
                    // list holds nothing at all.
                    if (dataSource.data.isEmpty()) {
                        dataSource.clearData();
                        showEmptyView();
                    }
                }

            } else if (action.equalsIgnoreCase("action_entity_deleted")) {

                String pid = intent.getExtras().getString("pid");
                String pstatus = intent.getExtras().getString("pstatus");

                if (!TextUtils.isEmpty(pid)) {
                    int pType = Constant.MESSAGE_CELL_TYPE;
                    // The row type to match depends on pstatus: 0 when it equals
                    // Constant.short_url_status, otherwise Constant.MESSAGE_CELL_TYPE.
                    if(pstatus.equals(Constant.short_url_status)) pType = 0;
                    if (dataSource != null && dataSource.removeEntity(pType, pid)) {
                        if (dataSource.data.isEmpty()) {
                            dataSource.clearData();
                            showEmptyView();
                        }
                    }
                }

            }
        }

    }

    /**
     * Lets a caller observe scrolling without displacing the fragment's own onScroll handling.
     */
    private class WrapScrollListener implements AbsListView.OnScrollListener {

        private WrapScrollListener(AbsListView.OnScrollListener listener) {
            this.listener = listener;
        }

        AbsListView.OnScrollListener listener;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            ListFragment.this.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);

            if (listener != null) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            ListFragment.this.onScrollStateChanged(view, scrollState);
            if (listener != null) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

    }

}
