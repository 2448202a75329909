package cn.valmevex.mydoctor.fragment;

import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.WeClassReviewCatalogueAdapter;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.model.YGWkt;

import java.util.ArrayList;
import java.util.List;

public class WeClassReviewCatalogueFragment extends BaseFragment
{

    private ListView listView;

    /**
     * Single static hand-off slot: newInstance fills it and viewDidLoad empties it.
     */
    private static YGWkt staticWkt;

    private List<YGWkt> wkt;

    private WeClassReviewCatalogueAdapter adapter;

    private void initView()
    {
        listView = (ListView) findViewById(R.id.list);
        adapter = new WeClassReviewCatalogueAdapter(mActivity, wkt);
        listView.setAdapter(adapter);
    }

    public static WeClassReviewCatalogueFragment newInstance(YGWkt param)
    {
        WeClassReviewCatalogueFragment fragment = new WeClassReviewCatalogueFragment();
        // The lesson is not put in the arguments. A second call before the view loads overwrites
        // the first value.
        staticWkt = param;
        return fragment;
    }

    @Override
    protected void viewDidLoad()
    {
        // Zero or one entry. The slot is cleared after it is taken, so only the first viewDidLoad
        // sees the lesson.
        wkt = new ArrayList<YGWkt>();
        if (staticWkt != null)
        {
            wkt.add(staticWkt);
            staticWkt = null;
        }
        initMActivity();
        initView();
    }

    public WeClassReviewCatalogueFragment()
    {
        super(R.layout.fragment_weclass_catalogue);
    }

}
