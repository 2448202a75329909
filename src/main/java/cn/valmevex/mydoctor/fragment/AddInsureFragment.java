/*
 * Shows a list of insurance plans loaded from "/insurance/plan", one InsurePlanCell per plan, with
 * filter and sort values passed to the request as named parameters. newInstance parks a
 * CheckDataListener in a static field, and onCreate hands it to the data source and then clears
 * it, so each newInstance call should be followed by that fragment's onCreate before the next
 * call. viewDidLoad ties the parent refresh control to the list's scroll position, sets an empty
 * view that reloads on tap, and starts the first load.
 */
package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.InsurePlanCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.framework.TimelineDataSource.CheckDataListener;
import cn.valmevex.mydoctor.model.YGInsurancePlan;

public class AddInsureFragment extends SimpleListFragment<YGInsurancePlan>{
	private static final String PARAM_COMPANY = "companyId";
	private static final String PARAM_MINPRICE = "minPrice";
	private static final String PARAM_MAXPRICE= "maxPrice";
	private static final String PARAM_ORDERBY = "orderBy";
	private static final String PARAM_DESC = "desc";
	
	//由newInstance暂存，在onCreate中交给数据源
	public static  CheckDataListener mStaticListener;
	public AddInsureFragment() {
		super(R.layout.view_loading_timeline,R.id.loadingView,R.id.listView, false, "/insurance/plan");
	}

	/**
	 * If newInstance runs twice before the first fragment's onCreate, the second listener
	 * overwrites the first and goes to whichever fragment is created first; a fragment built only
	 * by the plain constructor finds null and gets no listener.
	 */
	public static AddInsureFragment newInstance(CheckDataListener checkDataListener) {
		mStaticListener=checkDataListener;
		 return new AddInsureFragment();
	}
	
	@Override
	protected ListViewCell getCellByEntityClass(Class<? extends Entity> class1) {
		// Every entity class gets the same cell type; the class argument is not consulted.
		return new InsurePlanCell(getActivity());
	}
	@Override
	protected void setupCellLayouts(EntityLayoutMappings mappings) {
		mappings.add(YGInsurancePlan.class, R.layout.view_cell_insurenceplan);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//传递回调接口
		if(mStaticListener!=null){
			dataSource.setCheckDataListener(mStaticListener);
			// Clearing the static reference keeps a later fragment from receiving the same
			// listener.
			mStaticListener=null;
		}
	}
	protected void viewDidLoad() {
		super.viewDidLoad();
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// firstVisibleItem == 0 alone is not enough, because row 0 can be partly scrolled off:
			// with its top at -12 refresh stays off until the row's top is back at 0 or below the
			// list edge; an empty list counts as at the top.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 列表位于顶部时才允许下拉刷新
				boolean atTop = firstVisibleItem == 0
						&& (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0);
				mLvParentSrp.setEnabled(atTop);
			}
		});

		setListViewEmptyView(2131034392, R.string.no_data,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshDataSource();
					}
				});
		refreshDataSource();
	}
	public void setCompanyId(String id) {
		setParameter(PARAM_COMPANY, id);
	}
	public void setPrices(String min, String max) {
		setParameter(PARAM_MINPRICE, min);
		setParameter(PARAM_MAXPRICE, max);
	}
	/**
	 * desc is sent as "1" when true and "0" when false; none of these setters calls
	 * refreshDataSource, so the list is not reloaded by them.
	 */
	public void setSort(String orderby, boolean desc) {

		setParameter(PARAM_ORDERBY, orderby);
		setParameter(PARAM_DESC, desc ? "1" : "0");
	}
	public void removeCompanyId() {
		removeParameter(PARAM_COMPANY);
	}
	public void removeAllParams() {

		removeAllParameter();
	}
}
