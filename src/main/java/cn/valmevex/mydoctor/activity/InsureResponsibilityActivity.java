/*
 * Lets the user pick insurance responsibilities from a list handed over through the static
 * staticAttributes field. initData copies that list into its own list, clears the field, and shows
 * the copy through the adapter. Confirm collects the selected attributes, passes them to
 * InsureEditResponseActivity through that screen's static field, starts it and closes this one;
 * with nothing selected, the tap does nothing.
 */
package cn.valmevex.mydoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.InsureResponsibilityAdapter;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

/**
 * 投保责任选择
 */
public class InsureResponsibilityActivity extends BaseActivity implements
		OnClickListener {

	private ListView list_view;
	private List<YGInsuranceAttribute> attributes;

	private InsureResponsibilityAdapter adapter;

	/**
	 * Read and cleared once in initData; if it is null, the screen starts with an empty list.
	 */
	public static List<YGInsuranceAttribute> staticAttributes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
		initData();
	}

	private void initData() {
		// A new list is used, so clearing the static field does not empty what the adapter shows.
		attributes = new ArrayList<YGInsuranceAttribute>();
		if (staticAttributes != null) {
			attributes.addAll(staticAttributes);
			staticAttributes = null;
		}
		adapter = new InsureResponsibilityAdapter(mContext, attributes);
		list_view.setAdapter(adapter);
	}

	private void initTitleBar() {
		navigationBar.setTitle(getString(R.string.title_responsiblity));
		navigationBar.showBackButton();
		navigationBar.setRightLabel(getString(R.string.confirm));
		navigationBar.setRightLabelClick(this);
	}

	private void initView() {
		list_view = (ListView) findViewById(R.id.lis);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_insure_response_list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_btn_right_label:
			// Copied into a new list so the next screen does not share the adapter's selection
			// list.
			List<YGInsuranceAttribute> resultAttributes = new ArrayList<YGInsuranceAttribute>();
			if (adapter != null) {
				resultAttributes.addAll(adapter.getSelectedAttributes());
			}
			// With no selection the screen stays open and nothing is passed on.
			if (resultAttributes.size() != 0) {
				// 通过静态字段直接传给下一界面
				InsureEditResponseActivity.staticAttributes = resultAttributes;
				pushActivity(InsureEditResponseActivity.class);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(InsureResponsibilityActivity.this, mContext.getResources().getString(R.string.title_responsiblity));
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(InsureResponsibilityActivity.this, mContext.getResources().getString(R.string.title_responsiblity));
	}
}
