/*
 * Shows the user's insurance items in a pull-to-refresh list loaded from "/insuranceItems", with
 * an advertisement header above it and a pinned section card that shows one item's name and status
 * actions. viewDidLoad wires the views and then calls the inherited refreshDataSource. Each row
 * cell reports back through a RefreshFragmentListener, either to reload the list (tag -1) or to
 * fill the card (tag 0). The card's actions delete or re-validate an item through DELETE and PUT
 * requests. The index field is shared by the card, the scroll listener and the title tap; it holds
 * the card's list position, and -1 means no card.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.AddInsuranceActivity;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.cell.MyInsurancesCell;
import cn.valmevex.mydoctor.framework.DELETETRequest;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.HTTPRequestHandler;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.ListDataSource;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class MyInsurancesFragment extends SimpleListFragment<YGInsuranceItem>
		implements OnClickListener {
	
	private View headView;
	private AdvertiseViewPager mAdsViewpager;
	private AdvertisePagerAdapter apa;
	private Button go_to_btn;
	private RefreshFragmentListener refreshFragmentListener;
	/**
	 * Starts at -1, meaning no card is pinned; showSection overwrites it with the position it is
	 * given, and onScroll and the title tap read it.
	 */
	private int index = -1;
	private LinearLayout section_card_rl;
	private ImageView edit_insure_iv;
	private TextView cancel_verify_tv;
	private TextView insurance_plan_name_tv;
	private List<List<YGInsuranceAttribute>> childData;
	private List<String> parentData;
	private LinkedHashSet<String> catrgory;
	private String nullResponse;
	/**
	 * A single reusable event-parameter map, cleared before each analytics event so only that
	 * event's key is sent.
	 */
	private HashMap<String,String> map = new HashMap<String, String>();

	/**
	 * Callback from MyInsurancesCell rows into this fragment: tag -1 reloads the list and hides
	 * the card, tag 0 fills the card from the item, and any other tag is ignored.
	 */
	public interface RefreshFragmentListener {
		void refreshFragment(YGInsuranceItem item, int tag);
	}

	public MyInsurancesFragment() {
		// Passes the list layout, two resource ids given as raw numbers, a false flag and the
		// "/insuranceItems" path to SimpleListFragment, which decides what each of them means.
		super(R.layout.fragment_insure_items,
				2131493616, 2131493618,
				false, "/insuranceItems");
	}

	public static MyInsurancesFragment newInstance() {
		final MyInsurancesFragment fragment = new MyInsurancesFragment();
		return fragment;
	}

	@Override
	protected void setupCellLayouts(
			ListDataSource.EntityLayoutMappings layouts) {
		// Every YGInsuranceItem row is inflated from insurance_item; getCellByEntityClass supplies
		// the cell that fills it.
		layouts.add(YGInsuranceItem.class, R.layout.insurance_item);
	}

	/**
	 * 获取广告
	 */
	private void getAdvertisement() {
		// The header is inflated fresh on each call, and both branches below end with it added to
		// the list, so it stays in the list but is set to GONE when there are no ads.
		headView = inflater.inflate(R.layout.insurance_advertisement_head_view, null);
		mAdsViewpager = (AdvertiseViewPager) headView.findViewById(R.id.main_ads_vp);
		
		List ads = AdsUtils.getAds(AdsUtils.POSITION_INSURANCE_LIST);
		if (ads != null && ads.size() > 0) {
			// The adapter is created once and then reused, with only its ad list replaced on later
			// calls.
			if (apa == null) {
				apa = new AdvertisePagerAdapter(getActivity());
			}
			apa.setAds(ads);
			mAdsViewpager.setAdapter(apa);
			headView.setVisibility(View.VISIBLE);
			mAdsViewpager.setVisibility(View.VISIBLE);
			// Automatic paging starts only when there are two or more ads; a single ad is shown
			// still.
			if (ads.size()>1) {
				mAdsViewpager.onStart();
			}
		} else {
			headView.setVisibility(View.GONE);
			mAdsViewpager.setVisibility(View.GONE);
		}
		
		listView.addHeaderView(headView);
	}
	

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		// initView must run before the first refresh because it assigns refreshFragmentListener,
		// and getCellByEntityClass hands that listener to every cell built for the loaded data.
		initView();
		this.refreshDataSource();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nullResponse = getActivity().getResources().getString(R.string.personal_health_null_response);
	}
	

	private void initView() {
		section_card_rl = (LinearLayout) rootView
				.findViewById(R.id.section_card_rl);
		insurance_plan_name_tv = (TextView) rootView.findViewById(R.id.insurance_plan_name_tv);
		edit_insure_iv = (ImageView) rootView.findViewById(R.id.edit_insure_iv);
		cancel_verify_tv = (TextView) rootView.findViewById(R.id.cancel_verify_tv);
		insurance_plan_name_tv.setOnClickListener(this);
		
		// This view shows when the list has no items; its go_to_btn starts the add-insurance flow
		// handled in onClick.
		View emptyView = View.inflate(getActivity(), R.layout.view_insurance_detail_free_list_head, null);
		this.setListViewEmptyView(emptyView);
		go_to_btn = (Button) emptyView.findViewById(R.id.go_to_btn);
		go_to_btn.setOnClickListener(this);
		
		this.refreshFragmentListener = new RefreshFragmentListener() {
			@Override
			public void refreshFragment(YGInsuranceItem item, int tag) {
				switch (tag) {
				case -1:
					refreshDataSource();
					hideSection();
					break;
				case 0:
					showSection(item,tag);
					break;
				default:
					break;
				}
			}
		};
		
		this.setPTRLVScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With a card position set, scrolling back above it hides the card; for example,
				// with index 3, firstVisibleItem 2 takes the else branch.
				if (firstVisibleItem>=index && index!=-1) {
					showSection(null,0);
				}else {
					hideSection();
				}
			}
		});
	}
	
	@Override
	protected View getHeaderView() {
		// getAdvertisement adds the header to the list itself, so null is returned to the base
		// class.
		getAdvertisement();
		return null;
	}

	private void hideSection() {
		this.hideView(R.id.section_card_rl);
	}

	/**
	 * A null item leaves index and the card unchanged. Otherwise the item's status picks the
	 * actions: "reviewing" or "invalid" show a coloured text whose tap deletes the item, "valid"
	 * shows an edit icon whose tap re-validates it, and any other status hides both.
	 */
	private void showSection(final YGInsuranceItem item, int postion) {
		if (item!=null) {
			this.index = postion;
			this.showView(R.id.section_card_rl);
			if ("reviewing".equals(item.status)) {
				cancel_verify_tv.setVisibility(View.VISIBLE);
				cancel_verify_tv.setTextColor(getResources().getColor(R.color.plan_blue));
				cancel_verify_tv.setText(getString(R.string.in_review));
				edit_insure_iv.setVisibility(View.GONE);
				cancel_verify_tv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deleInsuranceItem(item.id);
					}
				});
			}else if ("valid".equals(item.status)) {
				cancel_verify_tv.setVisibility(View.GONE);
				edit_insure_iv.setVisibility(View.VISIBLE);
				edit_insure_iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						updateInsureItem(item);
					}
				});
				// The same views are reused for each item, so the delete listener left by an
				// earlier reviewing or invalid item is removed here.
				cancel_verify_tv.setOnClickListener(null);
			}else if ("invalid".equals(item.status)) {
				cancel_verify_tv.setVisibility(View.VISIBLE);
				cancel_verify_tv.setTextColor(getResources().getColor(R.color.bg_orange));
				cancel_verify_tv.setText(getString(R.string.verif_failure));
				edit_insure_iv.setVisibility(View.GONE);
				cancel_verify_tv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deleInsuranceItem(item.id);
					}
				});
			}else {
				cancel_verify_tv.setVisibility(View.GONE);
				edit_insure_iv.setVisibility(View.GONE);
			}
			
			// TextUtils.isEmpty is true for both null and "", so either one falls back to the
			// default card title.
			if (!TextUtils.isEmpty(item.name)) {
				insurance_plan_name_tv.setText(item.name);
			}else {
				insurance_plan_name_tv.setText(getString(R.string.section_card_head_string));
			}
		}
	}

	//按类别归类保险属性，值为空的属性不计入子列表
	private void sortPlanAttrbuties(List<YGInsuranceAttribute> list) {
		parentData = new ArrayList<String>();
		childData = new ArrayList<List<YGInsuranceAttribute>>();
		LinkedHashMap<String, List<YGInsuranceAttribute>> attributeMap = new LinkedHashMap<String, List<YGInsuranceAttribute>>();
		catrgory = new LinkedHashSet<String>();
		for (YGInsuranceAttribute attribute : list) {
			if (!TextUtils.isEmpty(attribute.category)) {
				catrgory.add(attribute.category);
				if (!nullResponse.equals(attribute.value)) {
					if (attributeMap.containsKey(attribute.category)) {
						attributeMap.get(attribute.category).add(attribute);
					} else {
						List<YGInsuranceAttribute> attributes = new ArrayList<YGInsuranceAttribute>();
						attributes.add(attribute);
						attributeMap.put(attribute.category, attributes);
					}
				}
			}
		}
		for (String category : catrgory) {
			parentData.add(category);
			if (attributeMap.get(category) != null) {
				childData.add(attributeMap.get(category));
			} else {
				childData.add(new ArrayList<YGInsuranceAttribute>());
			}
		}
	}

	@Override
	protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
		// Every entity class gets the same cell type, and each cell gets the shared
		// refreshFragmentListener.
		return new MyInsurancesCell(this.getActivity(), refreshFragmentListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.insurance_plan_name_tv:
			// Scrolls the pinned item's row to the top over 500 ms, then hides the card, since the
			// row itself is now visible.
			listView.smoothScrollToPositionFromTop(index, 0,500);
			hideSection();
			break;
		case R.id.go_to_btn:
			// Records the tap with both analytics services, then opens AddInsuranceActivity with
			// request code 1, which onActivityResult matches.
			map.clear();
			map.put("Add_Insure", "Add_Insure");
			MobclickAgent.onEvent(getActivity(), "Insure_Mine", map);
			StatService.onEvent(getActivity(),"Insure_Mine",  "添加保险");
			startActivityForResult(new Intent(getActivity(),AddInsuranceActivity.class), 1);
			break;
		default:
			break;
		}
	}

	//删除保险
	private void deleInsuranceItem(String id) {
		// The id is passed next to the ":id" path template. On success the list reloads, the card
		// hides and a short toast confirms.
		new DELETETRequest("/insuranceItems/:id", id,
				new HTTPRequestHandler<String>(getActivity()) {

					@Override
					protected void onDataReceived(String data) {
						refreshDataSource();
						hideSection();
						Toast.makeText(getActivity(), R.string.option_succed, Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	//更新保险
	private void updateInsureItem(YGInsuranceItem item) {
		// Sends status "valid" with an empty images value; on success only the list reloads, and
		// the card is not hidden.
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("images", "");
		params.addParameter("status", "valid");
		new PUTTRequest("/insuranceItems/:id",item.id,params , new HTTPRequestHandler<YGInsuranceItem>() {

			@Override
			protected void onDataReceived(YGInsuranceItem data) {
				refreshDataSource();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the add-insurance screen. The list reloads whatever resultCode is, so
		// returning without adding also refreshes.
		case 1:
			this.refreshDataSource();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause, so analytics time this page only while
		// it is resumed.
		MobclickAgent.onPageStart("MyInsurancesFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyInsurancesFragment");
	}
}
