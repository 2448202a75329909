/*
 * Adapts a list of entities to an Android list view, choosing each row's layout and cell by entity
 * type and passing clicks to the cells. Subclasses register layouts in setupMappings and create
 * cells in getCell. A load-more footer and a placeholder row live in the same data list as
 * ordinary entities. Every change ends in notifyDataSetChanged, which, when showPlaceholder is
 * set, adds the placeholder to an empty list and removes it once other rows exist.
 * setLyaoutInflater must be called before rows are drawn, and the mappings are filled lazily on
 * the first getViewTypeCount call.
 */
package cn.valmevex.mydoctor.framework;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class ListDataSource<T extends Entity> extends BaseAdapter implements OnItemClickListener, OnItemLongClickListener {
    /**
     * Holds real entities plus footer and placeholder entries; after setData the adapter shares
     * and changes the caller's list.
     */
    protected List<Entity> data;
    protected LayoutInflater inflater;
    protected EntityLayoutMappings entityLayoutMappings;
    ValmevexApplication mYGApp = ValmevexApplication.getApplication();

    public boolean showPlaceholder;

    protected abstract void setupMappings(EntityLayoutMappings m);

    protected abstract ListViewCell getCell(Class type);

    //为false时不显示加载更多
    protected boolean mHasNetWork = true;

    public ListDataSource() {
        data = new ArrayList<Entity>();
        entityLayoutMappings = new EntityLayoutMappings();
    }

    /**
     * Registers the footer and placeholder first, so they take view types 0 and 1 and subclass
     * layouts start at 2; this runs only while no mapping exists yet.
     */
    protected EntityLayoutMappings getEntityLayoutMappings() {
        if (entityLayoutMappings.mappings.size() == 0) {
            entityLayoutMappings.add(LoadMoreEntity.TYPE, R.layout.load_more_footer);
            entityLayoutMappings.add(PlaceHolderEntity.TYPE, R.layout.place_holder_single_line);
            setupMappings(entityLayoutMappings);
        }
        return entityLayoutMappings;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Entity getItem(int arg0) {
        return data.size() > arg0 ? data.get(arg0) : null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the field directly, so it returns ITEM_VIEW_TYPE_IGNORE for every row until
        // getEntityLayoutMappings has filled it.
        return entityLayoutMappings.getViewTypeWithEntityType(getItem(position).getEntityType());
    }

    protected int getLayoutID(int position) {
        return entityLayoutMappings.getLayoutIdWithPosition(getItemViewType(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            // Inflated without a parent. A recycled view keeps its tag, so its cell is reused
            // rather than created again.
            view = inflater.inflate(getLayoutID(position), null);
        }
        Object cell = view.getTag();
        if (cell == null) {
            if (getItem(position).getEntityType() == LoadMoreEntity.TYPE) {
                cell = new LoadMoreCell();
            } else if (getItem(position).getEntityType() == PlaceHolderEntity.TYPE) {
                cell = new PlaceHolderCell();
            } else {
                // Rows of any other type get a cell from the subclass, chosen by the item's
                // runtime class.
                cell = getCell(getItem(position).getClass());
            }
        }
        // Recounted on every call by scanning data, so the cell always sees the current number of
        // real rows.
        setListViewCellSize((ListViewCell) cell);
        view.setTag(cell);
        ((ListViewCell) cell).setup(getItem(position), view, position);
        return view;
    }

    @Override
    public int getViewTypeCount() {

        // Adds 2 to a size that already includes the footer and placeholder; with one subclass
        // mapping the size is 3 and the count returned is 5.
        return 2 + getEntityLayoutMappings().mappings.size();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListViewCell cell = (ListViewCell) view.getTag();
        if (cell != null) {
            cell.onItemClick();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListViewCell cell = (ListViewCell) view.getTag();
        if (cell != null) {
            cell.onItemLongClick();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    public void setLyaoutInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    protected void setData(List<Entity> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    protected void insertData(List<T> data, boolean first) {

        if (first) {
            // Prepended rows go before everything, including a placeholder, which
            // notifyDataSetChanged then removes.
            this.data.addAll(0, data);
        } else {
            if (isShowLoadMoreFooter()) {
                // 插入到末尾的加载更多之前
                int index = this.data.size() - 1;
                // Skips trailing footer entries. For [A, B, LoadMore] and new [C], index stops at
                // 1 and C is inserted at 2, giving [A, B, C, LoadMore].
                while (index >= 0 && this.data.get(index).getEntityType() == LoadMoreEntity.TYPE) {
                    index--;
                }
                this.data.addAll(index + 1, data);
            } else {
                this.data.addAll(data);
            }
        }
        notifyDataSetChanged();

    }

    public void showLoadMoreFooter() {
        // Adds a footer only when the last row is not already one. When mHasNetWork is false no
        // footer is added, but listeners are still notified.
        if (!isShowLoadMoreFooter() && mHasNetWork) {
            data.add(new LoadMoreEntity());
        }
        notifyDataSetChanged();
    }

    public void hideLoadMoreFooter() {
        if (isShowLoadMoreFooter()) {
            // Removes only the last row, which isShowLoadMoreFooter has just confirmed is the
            // footer.
            data.remove(data.size() - 1);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        if (data != null) {
            data.clear();
        }
        notifyDataSetChanged();
    }

    protected String placeHolderTitle() {
        return mYGApp.getResources().getString(R.string.place_holder_title);
    }

    /**
     * 统计除占位和加载更多以外的数据条数，设置给cell
     */
    protected void setListViewCellSize(ListViewCell cell) {
        int currentSize = 0;
        for (int i = 0; i < data.size(); i++) {
            int type = data.get(i).getEntityType();
            if (type == PlaceHolderEntity.TYPE || type == LoadMoreEntity.TYPE) {
                continue;
            }
            currentSize++;
        }
        cell.setDataSize(currentSize);
    }

    public boolean isShowLoadMoreFooter() {
        if (data != null && data.size() > 0) {
            return data.get(data.size() - 1).getEntityType() == LoadMoreEntity.TYPE;
        }
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // Applies only when showPlaceholder is set. An empty list gets one placeholder, a list of
        // two or more rows loses all placeholders, and a single row is left alone. For example,
        // [Placeholder] followed by showLoadMoreFooter becomes [Placeholder, LoadMore] and then
        // just [LoadMore].
        if (showPlaceholder) {
            if (data.size() == 0) {
                data.add(new PlaceHolderEntity(placeHolderTitle()));
            } else if (data.size() > 1) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getEntityType() == PlaceHolderEntity.TYPE) {
                        data.remove(i);
                        // Steps back so the element shifted into index i is checked too.
                        i--;
                    }
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * The layout of each entity type, in the order added; a type's view type is its index.
     */
    public static class EntityLayoutMappings {

        /**
         * Each entry is {entityType, layoutId}, and an entry's list index is its view type.
         */
        private final List<int[]> mappings = new ArrayList<int[]>();

        public void add(int entityType, int layoutId) {
            mappings.add(new int[]{entityType, layoutId});
        }

        public void add(Class<? extends Entity> entityClass, int layoutId) {
            // Keys the class by the hash of its name, so it matches only entities whose
            // getEntityType returns that same hash.
            add(entityClass.getName().hashCode(), layoutId);
        }

        public int getViewTypeWithEntityType(int entityType) {
            for (int i = 0; i < mappings.size(); i++) {
                if (mappings.get(i)[0] == entityType) {
                    return i;
                }
            }
            // Returned for an entity type that has no entry.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        public int getLayoutIdWithPosition(int viewType) {
            // viewType must be an index returned by getViewTypeWithEntityType.
            return mappings.get(viewType)[1];
        }
    }
}
