/*
 * Shows question-and-answer entries in a list: newInstance stores a JSON array string as the
 * history argument, and viewDidLoad decodes it with Gson into QA items handed to
 * WeClassReviewQuestionAdapter.
 */
package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.WeClassReviewQuestionAdapter;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.model.QA;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WeClassReviewQuestionFragment extends BaseFragment
{

    private static final String PARAM_HISTORY = "history";

    private ListView listView;

    private List<QA> qa;

    private WeClassReviewQuestionAdapter adapter;

    private void initView()
    {
        qa = new ArrayList<QA>();
        // A missing or null argument becomes an empty string, which Gson decodes to null; the
        // check below then leaves the list empty instead of failing.
        String history = getArguments().getString(PARAM_HISTORY, "");
        Gson gson = new Gson();
        // The TypeToken keeps the element type, so items are built as QA objects rather than
        // generic maps.
        List<QA> data = gson.fromJson(history, new TypeToken<List<QA>>(){}.getType());
        if (data != null && !data.isEmpty())
        {
            qa.addAll(data);
        }
        listView = (ListView) findViewById(R.id.list);
        adapter = new WeClassReviewQuestionAdapter(mActivity, qa);
        listView.setAdapter(adapter);
    }

    public static WeClassReviewQuestionFragment newInstance(String param)
    {
        WeClassReviewQuestionFragment fragment = new WeClassReviewQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_HISTORY, param);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void viewDidLoad()
    {
        initMActivity();
        initView();
    }

    public WeClassReviewQuestionFragment()
    {
        super(R.layout.fragment_weclass_catalogue);
    }

}
