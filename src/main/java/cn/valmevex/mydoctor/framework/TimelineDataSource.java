/*
 * Adds cursor-based paging to ListDataSource. loadData issues a GETTRequest to apiPath with the
 * subclass's parameters plus a count of pageCount(), parses the returned entities into
 * getEntityClass(), then replaces the rows when no cursor is given or passes them to the
 * superclass insert when one is. notifyDataSetChanged recomputes cursor from the last row carrying
 * an id, so each loadMore asks for the page after it. loadingMore and hasMore keep loadMore from
 * overlapping requests or running past a short final page. Footer and placeholder rows live in
 * data beside real entities and are skipped by getData and hasData.
 */
package cn.valmevex.mydoctor.framework;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.valmevex.mydoctor.utils.HttpRequestUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 继承自ListDataSource，实现了ListView的数据分页加载功能
 */
public abstract class TimelineDataSource<T extends Entity> extends ListDataSource<T> {

    protected String apiPath;
    protected String cursor; // 分页的光标
    protected boolean loadingMore; // 判断当前是否正在加载更多
    /**
     * Starts true. It turns false once a page smaller than pageCount() arrives; after that,
     * loadMore reports onNoMoreData.
     */
    private boolean hasMore = true;

    private CheckDataListener checkDataListener;// 监听数据的变化

    /**
     * 实例化DataSource时可以通过传递apiPath来决定获取数据的URL,如果loadMore参数为true，需要传递apiPath，否则loadMore()方法不会正常执行
     *
     * @param apiPath：API接口的路径
     */
    public TimelineDataSource(String apiPath) {
        this.apiPath = apiPath;
    }

    /**
     * Null by default. A non-null path is handed to the request as the cache for a first load or
     * for a refresh.
     */
    protected String getCacheFilePath() {
        return null;
    }



    /**
     * Returns a new list without footer and placeholder rows; for example, [A, placeholder, B,
     * footer] gives [A, B].
     */
    public List<Entity> getData() {
        List<Entity> entities = new ArrayList<Entity>();
        if (hasData()) {

            for (Entity entity : data) {
                if (entity.getEntityType() == LoadMoreEntity.TYPE) {
                } else if (entity.getEntityType() == PlaceHolderEntity.TYPE) {
                } else {
                    entities.add(entity);
                }
            }
        }
        return entities;
    }

    /**
     * 返回View类型
     *
     * @param position
     * @param convertView 根据viewType重用视图
     * @param parent
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // New views are inflated with the layout chosen for this position.
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutID(position), null);
        }

        ListViewCell cell = (ListViewCell) convertView.getTag();

        // A recycled view keeps its cell in its tag, so a cell is built only once per view. Footer
        // and placeholder rows get the built-in cells, and other rows ask getCell for their class.
        if (cell == null) {
            if (getItem(position).getEntityType() == LoadMoreEntity.TYPE) {
                cell = new LoadMoreCell();
            } else if (getItem(position).getEntityType() == PlaceHolderEntity.TYPE) {
                cell = new PlaceHolderCell();
            } else {
                cell = getCell(getItem(position).getClass());
            }
        }

        setListViewCellSize(cell);

        convertView.setTag(cell);
        cell.setup(getItem(position), convertView, position);

        return convertView;
    }

    /**
     * 是否有数据（不计加载更多和占位项）
     *
     * @return 有实际数据时为true
     */
    protected boolean hasData() {
        // Returns true at the first row that is neither footer nor placeholder.
        if (data != null) {
            for (Entity entity : data) {
                if (entity.getEntityType() == LoadMoreEntity.TYPE || entity.getEntityType() == PlaceHolderEntity.TYPE) {

                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 往列表插入数据
     *
     * @param d      一个列表
     * @param isHead 是否从头部插入
     */
    public void insertData(List d, boolean isHead) {
        if (isHead) {
            // An empty first page clears the old rows and reports noData instead of keeping stale
            // rows.
            if (d.size() <= 0) {
                if (!data.isEmpty()) {
                    clearData();
                }
                if(checkDataListener!=null) checkDataListener.noData();
                return;
            }
            if(checkDataListener!=null) checkDataListener.hasData();
            // i advances only when a row is kept, because remove shifts later rows down. Only
            // footer rows survive, so [A, B, footer] plus [C, D] becomes [C, D, footer].
            for (int i = 0; i < data.size(); ) {
                if (data.get(i).getEntityType() != LoadMoreEntity.TYPE) {
                    data.remove(i);
                }
                else {
                    i++;
                }
            }
            data.addAll(0, d);
            notifyDataSetChanged();
        }
        else {
            super.insertData(d, isHead);
        }
    }

    /**
     * 加载数据
     *
     * @param cursor
     * @param listener
     */
    public void loadData(String cursor, final OnLoadDataListener listener) {
        // With no real rows yet the cache goes in as cachePath, on a refresh of existing rows it
        // goes in as cursorCache, and a paged load passes neither.
        String cachePath = null;
        String cursorCache = null;
        if (!hasData()) {
            cachePath = getCacheFilePath();
        } else if (cursor == null) {
            cursorCache = getCacheFilePath();
        }

        HTTPRequestParams query = new HTTPRequestParams();
        setupParameters(query);
        // Added after the subclass parameters, for example count=10 with the default pageCount().
        query.addParameter("count", pageCount());

        if(HttpRequestUtils.CheckNetWork()) {
            mHasNetWork = true;
            new GETTRequest(apiPath, query, cursor, new HTTPResponseListener() {

                @Override
                public void onHTTPResponseError(HTTPResponseError error, HTTPRequest request) {

                    listener.onFinishLoading(false);
                }

                @Override
                public void onHTTPResponseOK(HttpResponseOK result, HTTPRequest request) {
                    Class entityClass = getEntityClass();
                    if (result.getEntities() != null) {

                        if (entityClass != null) {

                            List<T> newList = (List<T>) JSON.parseArray(result.getEntities().toString(), entityClass);

                            processData(newList);

                            // cursor here is the method parameter, not the field, so only a load
                            // started without a cursor replaces the rows.
                            insertData(newList, cursor == null);

                            // With pageCount() 10, a page of 10 shows the footer, and a page
                            // of 7 ends paging.
                            if (newList.size() >= pageCount()) {
                                // A full page, including one from a refresh, sets hasMore back to
                                // true, so paging resumes after it had ended.
                                hasMore = true;
                                showLoadMoreFooter();
                            } else {
                                hasMore = false;
                                hideLoadMoreFooter();
                            }

                        }

                        // Reported as success even when getEntityClass() returned null and nothing
                        // was parsed.
                        listener.onFinishLoading(true);

                    } else {
                        listener.onFinishLoading(false);
                    }
                }

                @Override
                public void onNetWorkNoWifi() {
                    listener.onFinishLoading(false);
                }

                @Override
                public void onNetWorkNoWork() {
                    listener.onFinishLoading(false);
                }
            }, cachePath, cursorCache);
        }
        else {
            // Without a network the load fails at once and the footer is hidden.
            listener.onFinishLoading(false);
            mHasNetWork = false;
            hideLoadMoreFooter();
        }
    }

    /**
     * 加载更多数据
     */
    public void loadMore(final OnLoadMoreListener listener) {
        // A call made while a page is loading is dropped without any callback.
        if (!loadingMore && hasMore) {
            loadingMore = true;

            loadData(cursor, new OnLoadDataListener() {

                public void onFinishLoading(boolean tag) {

                    loadingMore = false;
                    // onCompleted fires whether the page loaded or failed; the tag is not passed
                    // on.
                    listener.onCompleted();
                }

            });
        } else if (!hasMore && listener != null) {
            listener.onNoMoreData();
        }

    }

    public void notifyDataSetChanged() {

        // Scanning from the end, for example over [A(id 5), B(id 9), footer], picks "9". If no row
        // has an id, cursor keeps its old value.
        int last = data.size() - 1;

        // 从列表末尾找到最后一个带id的数据，作为分页的cursor
        for (int pos = last; pos >= 0; pos--) {
            Entity entity = data.get(pos);
            if (entity.id!=null) {
                cursor = entity.id;
                break;
            } else if(!TextUtils.isEmpty(entity.getId())) {
                cursor = entity.getId();
                break;
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Page size used both for the count parameter and for the full-page test that decides hasMore.
     */
    protected int pageCount() {
        return 10;
    }

    /**
     * 取出数据之后，对数据进行处理
     *
     * @param list 要处理的数据
     */
    public void processData(List<T> list) {
    }

    /**
     * 刷新数据
     *
     * @param listener
     */
    public void refresh(final OnFinishRefreshLister listener) {
        // A null cursor makes loadData replace all rows with the first page.
        loadData(null, new OnLoadDataListener() {

            public void onFinishLoading(boolean tag) {
                if(tag)
                    listener.onFinishRefresh();
                else listener.onFailedRefresh();
            }

        });

    }

    /**
     * Matches on both type and id, taking the public id field before getId(). It notifies once at
     * the end, even when nothing matched.
     */
    public void removeEntity(int entityType, List<String> ids) {
        if (data != null) {
            for (String pID : ids) {
                for (int index = 0; index < data.size(); index++) {
                    Entity entity = data.get(index);

                    if (entity.getEntityType() == (entityType) && TextUtils.equals(pID, entity.id != null ? entity.id : entity.getId())) {
                        data.remove(index);
                        String file = getCacheFilePath();
                        if (file != null) {
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first matching row and returns whether one was found.
     */
    public boolean removeEntity(int entityType, String pID) {
        if (data != null) {
            for (int index = 0; index < data.size(); index++) {
                Entity entity = data.get(index);
                if (entity.getEntityType() == (entityType) && TextUtils.equals(pID, entity.id != null ? entity.id : entity.getId())) {
                    data.remove(index);

                    String file = getCacheFilePath();
                    if (file != null) {
                    }

                    notifyDataSetChanged();
                    return true;
                }
            }
        }
        return false;
    }

    public void setCheckDataListener(CheckDataListener checkDataListener) {
        this.checkDataListener = checkDataListener;
    }

    /**
     * The model class of the list's rows, which the "data" array is parsed into; null skips
     * parsing.
     */
    protected abstract Class getEntityClass();

    /**
     * 设置参数
     *
     * @param params 参数
     */
    protected abstract void setupParameters(HTTPRequestParams params);

    /**
     * position must be below the current size, otherwise nothing changes and false is returned.
     */
    public boolean updateEntity(int position, Entity entity) {
        if (data != null && entity != null && data.size() > position) {
            data.remove(position);
            data.add(position, entity);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public interface CheckDataListener {
        public void hasData();
        public void noData();
    }

   public interface OnLoadDataListener {
        public void onFinishLoading(boolean tag);
    }

    public interface OnLoadMoreListener {

        /**
         * 加载更多完成。
         */
        public void onCompleted();

        /**
         * 没有更多的数据
         */
        public void onNoMoreData();
    }

   public interface OnFinishRefreshLister {
        /**
         * 刷新完成
         */
        public void onFinishRefresh();
        /**
         * 刷新失败
         */
        public void onFailedRefresh();
    }
}
