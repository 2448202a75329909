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
     * Lesson list for this instance: newInstance fills it and viewDidLoad reuses it.
     */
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
        // The lesson is kept on this instance, so each call holds its own value.
        fragment.wkt = new ArrayList<YGWkt>();
        if (param != null)
        {
            fragment.wkt.add(param);
        }
        return fragment;
    }

    @Override
    protected void viewDidLoad()
    {
        // Zero or one entry. The list is kept, so a recreated view sees the same lesson.
        if (wkt == null)
        {
            wkt = new ArrayList<YGWkt>();
        }
        initMActivity();
        initView();
    }

    public WeClassReviewCatalogueFragment()
    {
        super(R.layout.fragment_weclass_catalogue);
    }

}
