/*
 * Runs a search screen built around the navigation bar's search field. Typed text fetches
 * suggestions. A word chosen by the search key, a suggestion, a hot tag or a history entry becomes
 * the static keyword and goes out in one combined request, whose hospital, doctor and department
 * lists fill three result fragments. Words entered through toSearch are also saved to a local
 * history table that is read back when the screen opens. The screen switches state only by
 * toggling the visibility of a few containers: main panel, suggestion list, result scroll and
 * more-results container. Most user actions also send events to two analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.SearchAdapter;
import cn.valmevex.mydoctor.adapter.SearchAdapter.OnClickToSearchListener;
import cn.valmevex.mydoctor.adapter.SearchSuggestAdapter;
import cn.valmevex.mydoctor.fragment.SearchFragment;
import cn.valmevex.mydoctor.fragment.SearchResultFragment;
import cn.valmevex.mydoctor.fragment.SearchResultMoreFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.HistoryWords;
import cn.valmevex.mydoctor.model.YGSearchIndex;
import cn.valmevex.mydoctor.model.YGSearchResult;
import cn.valmevex.mydoctor.utils.CityUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.tools.DbHelper;
import cn.valmevex.mydoctor.utils.tools.EmojiFilter;
import cn.valmevex.mydoctor.view.widget.FlowLayout;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SearchActivity extends BaseActivity implements OnClickListener {

	private Context mContext;
	private FragmentManager fm;

	private RelativeLayout rl_1, rl_2, rl_3, history_rl;
	private LinearLayout search_main_ll, search_fragment_ll,
			hos_more_ll, doc_more_ll, depart_more_ll,
			hot_search_words_ll, fragment_container_ll;

	/**
	 * Static, so it is shared by every instance; it is read by search(), displayEmptyLayout() and
	 * the "more" clicks, and cleared in onDestroy.
	 */
	public static String keyword;// 搜索关键字

	private FlowLayout hotSearchLayout;
	private TextView history_deldete_tv;

	private SearchFragment searchFragment;
	private SearchResultFragment hosFragment, docFragment, departFragment;
	private SearchResultMoreFragment srmFragment;

	/**
	 * Deduplicated in-memory copy of the history table; the same list object is handed to
	 * searchAdapter and refreshed through it.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	/**
	 * Filled once by getHotSearch and shared with searchAdapter and setHotSearchTags.
	 */
	private ArrayList<String> hotList = new ArrayList<String>();
	private ScrollView search_result_scll;
	private SearchAdapter searchAdapter;

	/**
	 * Both coordinates stay 0.0 unless checkUserLocation parses stored values; they are sent with
	 * every search and passed to the more-results fragment.
	 */
	private double dbLatitude;
	private double dbLongitude;
	/**
	 * The three flags are rewritten by every successful search response and together decide
	 * whether the empty layout is shown.
	 */
	private boolean hasHos = false;
	private boolean hasDoc = false;
	private boolean hasDepart = false;
	private DbUtils db;
	/**
	 * Scratch parameter map reused by every analytics call; each user is expected to clear it
	 * first.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Makes the "Search_" event fire at most once per activity instance, on the first successful
	 * response.
	 */
	private boolean hasSendMob = false;
	private ListView suggestView;
	private SearchSuggestAdapter suggestAdapter;
	/**
	 * Last text seen by the watcher; a suggestion request is skipped when onTextChanged reports
	 * the same text again.
	 */
	private String temp;
	/**
	 * These two fields keep the in-flight request so a newer suggestion or search cancels the
	 * older one before its answer arrives.
	 */
	private GETTRequest getSuggest = null;
	private GETTRequest searchRequest = null;

	@Override
	public void onClick(View v) {
		// The three "more" links differ only in the type string, hospital, doctor or professional,
		// which selects the category the more-results fragment loads.
		switch (v.getId()) {
		case R.id.history_deldete_tv:
			setdeleteHistoryClick();
			break;
		case R.id.hos_more_ll:
			map.clear();
			map.put("type", "hospital");
			MobclickAgent.onEventValue(mContext, "Search_Class_Count", map, 1);
			StatService.onEvent(mContext, "Search_Class_Count", "医院");
			startResultMoreFragment(keyword, "hospital");
			break;
		case R.id.doc_more_ll:
			map.clear();
			map.put("type", "doctor");
			MobclickAgent.onEventValue(mContext, "Search_Class_Count", map, 1);
			startResultMoreFragment(keyword, "doctor");
			StatService.onEvent(mContext, "Search_Class_Count", "医生");
			break;
		case R.id.depart_more_ll:
			map.clear();
			map.put("type", "professional");
			MobclickAgent.onEventValue(mContext, "Search_Class_Count", map, 1);
			startResultMoreFragment(keyword, "professional");
			StatService.onEvent(mContext, "Search_Class_Count", "科室");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static word stops a later instance from starting with the previous search
		// term.
		keyword = null;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		checkUserLocation();
		// Hot words need the network, but saved history is loaded either way.
		if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
			getHotSearch();
		} else {
			ToastUtils.showNetFail(mContext);
		}
		searchWordFromDataBase();
	}

	/**
	 * 初始化Fragment对象
	 */
	private void initFragment() {
		searchFragment = (SearchFragment) fm
				.findFragmentById(R.id.search_fragment);
		hosFragment = (SearchResultFragment) fm
				.findFragmentById(R.id.hos_result_fragment);
		docFragment = (SearchResultFragment) fm
				.findFragmentById(R.id.doc_result_fragment);
		departFragment = (SearchResultFragment) fm
				.findFragmentById(R.id.depart_result_fragment);
	}

	/**
	 * 搜索栏设置
	 */
	private void initSearchBar() {

		// The text watcher below uses views that are only looked up in initView, so it relies on
		// no text change arriving before onCreate finishes.
		final EditText search = navigationBar.getSearchEditText();
		navigationBar.showSearchView();
		navigationBar.setSearchCancelLabelClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyBoard(search);
				finish();
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});

		navigationBar.setSearchEditActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				// Only the search action is consumed (returns true); other editor actions fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String searchText = navigationBar.getSearchText()
							.toString();

					toSearch(searchText);
					flag = true;
				}
				return flag;
			}

		});

		navigationBar.addSearchTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {// 输入框里面有东东，提示候选列表
					suggestView.setVisibility(View.VISIBLE);
					search_main_ll.setVisibility(View.GONE);
					search_fragment_ll.setVisibility(View.GONE);
					fragment_container_ll.setVisibility(View.GONE);
					search_result_scll.setVisibility(View.GONE);
					// Skips a network call when the text equals the value seen on the previous
					// callback.
					if (!s.toString().equals(temp)) {
						getSearchSuggest(s.toString());
					}
				} else {// 输入框为空，搜索栏回到原来向初始状态
					suggestView.setVisibility(View.GONE);
					search_main_ll.setVisibility(View.VISIBLE);
					search_fragment_ll.setVisibility(View.VISIBLE);
					fragment_container_ll.setVisibility(View.VISIBLE);
					search_result_scll.setVisibility(View.VISIBLE);
					// An empty field restores the search adapter, which displayEmptyLayout may
					// have replaced with null.
					if (searchFragment != null && searchAdapter != null) {
						searchFragment.setAdapter(searchAdapter);
					}
				}
				temp = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Replaces any previous filters on the field with the emoji filter alone.
		search.setFilters(new InputFilter[] { new EmojiFilter() });

	}

	/**
	 * 初始化视图组件
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		history_rl = (RelativeLayout) findViewById(R.id.history_rl);
		hotSearchLayout = (FlowLayout) findViewById(R.id.hot_search_words_fl);
		history_deldete_tv = (TextView) findViewById(R.id.history_deldete_tv);

		// Clicks inside the adapter's hot and history lists set the keyword and run
		// initSearchResult directly. They bypass toSearch, so there is no length check, network
		// check or history save.
		searchAdapter = new SearchAdapter(mContext, navigationBar, hotList,
				historyList, new OnClickToSearchListener() {

					@Override
					public void click(String keyword) {
						SearchActivity.keyword = keyword;
						initSearchResult();
					}
				});
		// searchFragment comes from initFragment, which therefore has to run before this method.
		searchFragment.setAdapter(searchAdapter);

		search_main_ll = (LinearLayout) findViewById(R.id.search_main_ll);
		search_result_scll = (ScrollView) findViewById(R.id.search_result_scll);
		search_fragment_ll = (LinearLayout) findViewById(R.id.search_fragment_ll);
		hot_search_words_ll = (LinearLayout) findViewById(R.id.hot_search_words_ll);
		rl_1 = (RelativeLayout) findViewById(R.id.rl_hos_result);
		rl_2 = (RelativeLayout) findViewById(R.id.rl_doc_result);
		rl_3 = (RelativeLayout) findViewById(R.id.rl_depart_result);

		hos_more_ll = (LinearLayout) findViewById(R.id.hos_more_ll);
		doc_more_ll = (LinearLayout) findViewById(R.id.doc_more_ll);
		depart_more_ll = (LinearLayout) findViewById(R.id.depart_more_ll);
		fragment_container_ll = (LinearLayout) findViewById(R.id.fragment_container_ll);
		suggestView = (ListView) findViewById(R.id.search_suggest_lv);

		hos_more_ll.setOnClickListener(this);
		doc_more_ll.setOnClickListener(this);
		depart_more_ll.setOnClickListener(this);
		history_deldete_tv.setOnClickListener(this);
		suggestView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The suggestion's hanzi text becomes both the field text and the searched word.
				YGSearchIndex mYGSearchIndex = suggestAdapter.getItem(position);
				navigationBar.setSearchText(mYGSearchIndex.hanzi);
				toSearch(mYGSearchIndex.hanzi);
			}
		});
		// Returning false hides the keyboard on touch while still letting the list scroll and
		// receive item clicks.
		suggestView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard();
				return false;
			}

		});
	}

	/**
	 * 搜索点击事件
	 * 
	 * @param str
	 *            搜索词
	 */
	private void toSearch(String str) {
		hideSoftKeyboard();
		// Words under two characters are rejected, e.g. "a" shows a warning and nothing is
		// searched.
		if (TextUtils.isEmpty(str) || str.length() < 2) {
			ToastUtils.showWarning(mContext,
					mContext.getResources().getString(R.string.all_words));
		} else if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
			try {
				// Each search inserts a row with a fresh random id, so the table can hold the same
				// word many times; duplicates are dropped when history is read back.
				db.saveOrUpdate(new HistoryWords(UUID.randomUUID().toString(),
						str));
				// The in-memory list stays unique, e.g. searching "fever" twice adds it only once.
				if (!historyList.contains(str)) {
					history_rl.setVisibility(View.VISIBLE);
					historyList.add(str);
					searchAdapter.refreshHistoryKey(historyList);
				}
				SearchActivity.keyword = str;
				map.clear();
				map.put("name", str);
				MobclickAgent.onEvent(mContext, "contentText_Search", map);
				StatService.onEvent(mContext, "Search", "搜索内容");
				StatService.onEvent(mContext, "Search_PV", CityUtils.getYGCity().name);
				initSearchResult();
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtils.showNetFail(mContext);
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_search;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		fm = getSupportFragmentManager();
		// The database handle must exist before initData, whose history load reads it.
		db = DbHelper.getDbUtils((short) 1);
		// Order matters: the bar, then the fragments, then views and adapter, and finally data
		// whose callbacks touch those views.
		initSearchBar();
		initFragment();
		initView();
		initData();// 初始化历史搜索
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * 获取热门搜索
	 */
	private void getHotSearch() {
		HTTPRequestParams params = new HTTPRequestParams();
		// Only the GETTRequest constructor runs here and no reference is kept, so this request is
		// never cancelled.
		new GETTRequest("/search/hot", params,
				new HTTPResponseListener<List<String>>() {

					@Override
					public void onSuccess(List<String> response) {
						if (response != null && response.size() > 0) {
							hot_search_words_ll.setVisibility(View.VISIBLE);
							// addAll appends, so the list relies on this being called once per
							// activity; an empty or null response hides the whole hot-words
							// section.
							hotList.addAll(response);
							setHotSearchTags();
						} else {
							hot_search_words_ll.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * 生成搜索提示
	 * 
	 * @param keyword
	 *            搜索关键字
	 */
	private void getSearchSuggest(String keyword) {

		// Cancelling the pending request keeps answers for older text from overwriting suggestions
		// for newer text.
		if (getSuggest != null && !getSuggest.isCanceled()) {
			getSuggest.cancel();
		}

		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("q", keyword);
		getSuggest = new GETTRequest("/search/suggest", params,
				new HTTPResponseListener<List<YGSearchIndex>>() {

					@Override
					public void onSuccess(List<YGSearchIndex> response) {
						if (response != null) {
							// The adapter is created on the first answer and refreshed afterwards;
							// a null answer leaves the current suggestions unchanged.
							if (suggestView.getAdapter() == null) {
								suggestAdapter = new SearchSuggestAdapter(
										mContext, response);
								suggestView.setAdapter(suggestAdapter);
							} else {
								suggestAdapter.refresh(response);
							}
						}
					}
				});
	}

	/**
	 * 获取用户经纬度
	 */
	public void checkUserLocation() {
		String latitude = PrefUtils.getStringPreference(mContext,
				"user_location", GPSUtils.KEY_LATITUDE, "");
		String longitude = PrefUtils.getStringPreference(mContext,
				"user_location", GPSUtils.KEY_LONGITUDE, "");
		// Both values must be present before either is parsed; a parse failure is printed and the
		// remaining fields keep their earlier values.
		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			try {
				dbLatitude = Double.valueOf(latitude);
				dbLongitude = Double.valueOf(longitude);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPageEnd(
				this,
				this.mContext.getResources().getString(
						R.string.page_fragment_search));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(
				this,
				this.mContext.getResources().getString(
						R.string.page_fragment_search));
	}

	/**
	 * 设置热门选项EditText view
	 */
	private void setHotSearchTags() {
		// Shows at most five tags, e.g. eight hot words give five tags and three give three.
		final int count = 5;
		if (hotList == null || hotList.size() == 0) {
			return;
		}
		// Clearing first keeps repeated calls from stacking duplicate tags.
		hotSearchLayout.removeAllViews();
		hotSearchLayout.setHorizontalSpacing(10);
		final int listSize = hotList.size();
		final int newListSize = (listSize > count) ? count : listSize;
		for (int i = 0; i < newListSize; i++) {
			final TextView tag = (TextView) inflater.inflate(
					R.layout.search_list_item_adapter, null);
			tag.setText(hotList.get(i));
			tag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard();
					String briefTag = tag.getText().toString();
					map.clear();
					map.put("name", briefTag);
					MobclickAgent.onEvent(mContext, "Hot_Search", map);
					MobclickAgent.onEventValue(mContext,
							"Search_Suggest_Count", map, 1);
					StatService.onEvent(mContext, "Search", "点击热门");
					StatService.onEvent(mContext, "Search_Suggest_Count", briefTag);
					navigationBar.setSearchText(briefTag);
					// Moves the cursor to the end of the inserted word. The search then runs
					// directly, without saving the word to history.
					navigationBar.setSearchSelection(briefTag.length());
					SearchActivity.keyword = briefTag;
					initSearchResult();
				}
			});
			hotSearchLayout.addView(tag);
		}
	}

	/**
	 * 删除历史记录点击事件
	 */
	private void setdeleteHistoryClick() {
		map.clear();
		map.put("Empty_History", "Empty_History");
		MobclickAgent.onEvent(mContext, "Search", map);
		StatService.onEvent(mContext, "Search", "清空");
		// The list and adapter are emptied before the table drop, so the screen clears even if the
		// drop throws.
		historyList.clear();
		searchAdapter.refreshHistoryKey(historyList);
		try {
			db.dropTable(HistoryWords.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 搜索初始化
	 */
	private void initSearchResult() {
		search_result_scll.setVisibility(View.VISIBLE);
		search_main_ll.setVisibility(View.GONE);
		search_fragment_ll.setVisibility(View.GONE);
		suggestView.setVisibility(View.GONE);
		// Each result fragment is given its category before every search.
		hosFragment.setParamSearchType("hospital");
		docFragment.setParamSearchType("doctor");
		departFragment.setParamSearchType("professional");
		search();
	}

	/**
	 * 进行搜索
	 */
	private void search() {
		HTTPRequestParams params = new HTTPRequestParams();
		// The three repeated "types" parameters are passed as an extra query fragment beside
		// keyword, latitude and longitude.
		String search = "&types=hospital&types=professional&types=doctor";
		StringBuilder builder = new StringBuilder(search);
		params.addParameter("q", SearchActivity.keyword);
		params.addParameter("latitude", dbLatitude);
		params.addParameter("longitude", dbLongitude);
		// Only the newest search may deliver results; an older pending one is cancelled.
		if (searchRequest != null && !searchRequest.isCanceled()) {
			searchRequest.cancel();
		}
		searchRequest = new GETTRequest("/search", params, builder,
				new HTTPResponseListener<YGSearchResult>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						displayEmptyLayout();
					}

					@Override
					public void onSuccess(YGSearchResult response) {
						// Each category is shown or hidden on its own, and emptied fragments are
						// cleared so results from the previous word do not remain.
						if (response != null) {
							if (response.hospitals != null
									&& response.hospitals.size() > 0) {
								hosFragment.insertData(response.hospitals);
								rl_1.setVisibility(View.VISIBLE);
								hasHos = true;
							} else {
								hosFragment.clearData();
								rl_1.setVisibility(View.GONE);
								hasHos = false;
							}
							if (response.professionals != null
									&& response.professionals.size() > 0) {
								departFragment
										.insertData(response.professionals);
								rl_3.setVisibility(View.VISIBLE);
								hasDepart = true;
							} else {
								departFragment.clearData();
								rl_3.setVisibility(View.GONE);
								hasDepart = false;
							}
							if (response.doctors != null
									&& response.doctors.size() > 0) {
								docFragment.insertData(response.doctors);
								rl_2.setVisibility(View.VISIBLE);
								hasDoc = true;
							} else {
								docFragment.clearData();
								rl_2.setVisibility(View.GONE);
								hasDoc = false;
							}
							// Only when all three categories are empty is the search treated as
							// having no result.
							if (!hasDoc && !hasHos && !hasDepart) {
								// 搜索为空
								displayEmptyLayout();
							}
							if (!hasSendMob) {
								hasSendMob = true;
								StatService.onEvent(mContext, "Search_", CityUtils.getYGCity().name);
							}
						} else {
							displayEmptyLayout();
						}
					}
				});
	}

	/**
	 * 显示空页面
	 */
	private void displayEmptyLayout() {
		map.clear();
		map.put("keyword", keyword);
		MobclickAgent.onEvent(mContext, "noResult", map);
		MobclickAgent.onEventValue(mContext, "Search_No_Result_Count", map, 1);
		StatService.onEvent(mContext, "Search_No_Result_Count", keyword);
		// Shows the search fragment with a null adapter instead of results; clearing the text
		// field later puts the adapter back.
		search_main_ll.setVisibility(View.GONE);
		search_fragment_ll.setVisibility(View.VISIBLE);
		search_result_scll.setVisibility(View.GONE);
		searchFragment.setAdapter(null);
	}

	private void startResultMoreFragment(String keyword, String type) {
		fragment_container_ll.setVisibility(View.VISIBLE);
		search_main_ll.setVisibility(View.GONE);
		search_result_scll.setVisibility(View.GONE);
		// A fresh fragment replaces whatever was in the container. It is not added to the back
		// stack, so the back key closes the activity.
		srmFragment = SearchResultMoreFragment.newInstance();
		srmFragment.setParamSearchType(type);
		srmFragment.setParamSearchKeyword(keyword);
		srmFragment.setLatitude(dbLatitude);
		srmFragment.setLongitude(dbLongitude);
		// commitAllowingStateLoss lets the transaction run even after the activity state has been
		// saved.
		fm.beginTransaction()
				.replace(R.id.fragment_container_ll, srmFragment,
						"RESULT_MORE").commitAllowingStateLoss();
	}

	/**
	 * 从数据库里获取关键字显示在历史记录处
	 */
	private void searchWordFromDataBase() {
		new AsyncTask<Void, Void, List<HistoryWords>>() {

			@Override
			protected List<HistoryWords> doInBackground(Void... params) {
				List<HistoryWords> hisList = null;
				try {
					// Reads up to 1000 rows off the main thread. A failure returns null, which
					// leaves the current history untouched.
					hisList = db.findAll(Selector.from(HistoryWords.class)
							.offset(0).limit(1000));
				} catch (DbException e) {
					e.printStackTrace();
				}
				return hisList;
			}

			@Override
			protected void onPostExecute(List<HistoryWords> result) {

				if (result != null) {
					// Rebuilds the list without repeats, e.g. rows "cold", "cold", "fever" become
					// ["cold", "fever"].
					historyList.clear();
					for (HistoryWords item : result) {
						if (!historyList.contains(item.getNames())) {
							historyList.add(item.getNames());
						}
					}
					// The history section is only ever made visible here; an empty result does not
					// hide it.
					if (historyList.size() > 0) {
						history_rl.setVisibility(View.VISIBLE);
						searchAdapter.refreshHistoryKey(historyList);
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
			}

		}.execute();

	}

}
