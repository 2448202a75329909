package cn.valmevex.mydoctor.fragment;

import android.widget.ListAdapter;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseFragment;

/**
 * The list under the search box (the search history); without an adapter it says that nothing was
 * found.
 */
public class SearchFragment extends BaseFragment {

    private ListView listView;

    public SearchFragment() {
        super(R.layout.fragment_search);
    }

    @Override
    protected void viewDidLoad() {
        listView = (ListView) findViewById(R.id.lv_search);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
        if (adapter == null) {
            showView(R.id.tv_empty);
        } else {
            hideView(R.id.tv_empty);
        }
    }
}
