/*
 * Lets a subclass show a paged list by naming only its entity type E, its cells and its request
 * parameters. The apiPath constructors create a SimpleListDataSource that calls back into the
 * fragment. setupCellLayouts and getCellByEntityClass supply layouts and cells, the query map
 * filled through setParameter supplies parameters for each load, and E, read by reflection from
 * the subclass declaration, is the class rows are parsed into. Constructors without apiPath leave
 * dataSource null for the subclass to set.
 */
package cn.valmevex.mydoctor.framework;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 简单实现数据ListView类型的Fragment
 */
public abstract class SimpleListFragment<E extends Entity> extends ListFragment<SimpleListFragment.SimpleListDataSource> {

    /**
     * Read on every load, so a change made through setParameter applies from the next request on.
     */
    protected Map<String, String> query = new HashMap<String, String>();

    public SimpleListFragment(int layoutID, int lvParentID, int listViewID, boolean loadMore) {
        super(layoutID, lvParentID, listViewID, loadMore);
    }

    public SimpleListFragment(int layoutID, int lvParentID, int listViewID, boolean loadMore, String apiPath) {
        super(layoutID, lvParentID, listViewID, loadMore);
        // Built before viewDidLoad binds it; the source keeps this fragment for its callbacks.
        dataSource = new SimpleListDataSource(this, apiPath);
    }

    public SimpleListFragment(int layoutID, int listViewID, boolean loadMore) {
        super(layoutID, listViewID, loadMore);
    }

    public SimpleListFragment(int layoutID, int listViewID, boolean loadMore, String apiPath) {
        super(layoutID, listViewID, loadMore);
        dataSource = new SimpleListDataSource(this, apiPath);
    }

    /**
     * 根据提供的Entity类型，创建显示的控件
     *
     * @param entityClass Entity类型
     * @return 显示该类型的控件
     */
    protected abstract ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass);


    protected String getParameter(String key) {
        return query.get(key);
    }

    protected void removeAllParameter() {
        query.clear();
    }

    protected void removeParameter(String key) {
        if (query.containsKey(key)) {
            query.remove(key);
        }
    }

    /**
     * 设置Layout列表，
     *
     * @param mappings 控件列表
     */
    protected abstract void setupCellLayouts(ListDataSource.EntityLayoutMappings mappings);

    /**
     * A null value removes the key instead of storing null; for example, setParameter("page",
     * null) drops "page".
     */
    protected void setParameter(String key, String value) {
        if (value == null) {
            removeParameter(key);
        } else {
            query.put(key, value);
        }
    }

    /**
     * Loads the owner's apiPath with the owner's parameters into the owner's cells. The rows are
     * parsed into the owner's type argument E.
     */
    public static class SimpleListDataSource extends TimelineDataSource {

        private final SimpleListFragment owner;

        public SimpleListDataSource(SimpleListFragment owner, String apiPath) {
            super(apiPath);
            this.owner = owner;
        }

        @Override
        protected void setupMappings(ListDataSource.EntityLayoutMappings m) {
            owner.setupCellLayouts(m);
        }

        @Override
        protected ListViewCell getCell(Class type) {
            return owner.getCellByEntityClass(type);
        }

        @Override
        protected void setupParameters(HTTPRequestParams params) {
            // owner is a raw SimpleListFragment, so its query map comes back raw and is cast to
            // its declared types.
            for (Map.Entry<String, String> e : ((Map<String, String>) owner.query).entrySet()) {
                params.addParameter(e.getKey(), e.getValue());
            }
        }

        @Override
        protected Class getEntityClass() {
            // SimpleListFragment is abstract, so the owner's runtime class is a strict subclass
            // and this walk always reaches the class that extends it directly.
            Class<?> c = owner.getClass();
            while (c.getSuperclass() != SimpleListFragment.class) {
                c = c.getSuperclass();
            }
            Type type = c.getGenericSuperclass();
            // For class A extends SimpleListFragment<Doctor>, this returns Doctor.class. A raw
            // declaration yields a plain Class rather than a ParameterizedType, which gives null
            // and makes loadData skip parsing. The type argument must be a concrete class for the
            // cast to succeed.
            return type instanceof ParameterizedType
                    ? (Class) ((ParameterizedType) type).getActualTypeArguments()[0] : null;
        }
    }
}
