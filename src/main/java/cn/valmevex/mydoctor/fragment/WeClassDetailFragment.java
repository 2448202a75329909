package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.WeClassReviewCatalogueAdapter;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.model.YGWkt;

import java.util.ArrayList;
import java.util.List;

public class WeClassDetailFragment extends BaseFragment
{

    private static final String KEY_TYPE = "type";

    private ListView listView;

    /**
     * Static hand-off slots, selected by type: 0 uses nowWkt, any other value uses nextWkt. A slot
     * is filled by newInstance and emptied by a viewDidLoad that takes or already holds its lesson.
     */
    private static YGWkt nowWkt, nextWkt;

    private YGWkt lesson;

    private List<YGWkt> wkt;

    private WeClassReviewCatalogueAdapter adapter;

    private void initView()
    {
        listView = (ListView) findViewById(R.id.list);
        adapter = new WeClassReviewCatalogueAdapter(mActivity, wkt);
        listView.setAdapter(adapter);
    }

    /**
     * Only the type goes into the arguments. The lesson is kept on the instance and also parked in
     * the static slot for that type, replacing any value not yet taken.
     */
    public static WeClassDetailFragment newInstance(int type, YGWkt nowWkt)
    {
        WeClassDetailFragment fragment = new WeClassDetailFragment();
        fragment.lesson = nowWkt;
        if (type == 0)
        {
            WeClassDetailFragment.nowWkt = nowWkt;
        }
        else
        {
            WeClassDetailFragment.nextWkt = nowWkt;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void viewDidLoad()
    {
        // The instance's lesson is used, or the parked one is taken when the instance has none;
        // a slot holding that lesson is set to null, so the list holds at most one entry.
        Bundle bundle = getArguments();
        int type = bundle.getInt(KEY_TYPE);
        wkt = new ArrayList<YGWkt>();
        if (type == 0)
        {
            if (lesson == null)
            {
                lesson = nowWkt;
            }
            if (nowWkt == lesson)
            {
                nowWkt = null;
            }
        }
        else
        {
            if (lesson == null)
            {
                lesson = nextWkt;
            }
            if (nextWkt == lesson)
            {
                nextWkt = null;
            }
        }
        if (lesson != null)
        {
            wkt.add(lesson);
        }
        initMActivity();
        initView();
    }

    public WeClassDetailFragment()
    {
        super(R.layout.fragment_weclass_catalogue);
    }

}
