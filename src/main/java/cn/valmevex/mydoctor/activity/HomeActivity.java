/*
 * Drives the app's home screen: a list with an advert pager header, a sticky shortcut bar, hot
 * hospitals and doctors, a city label in the title bar and a sliding drawer menu. onCreate wires
 * views in a fixed order, starts the city lookup and the first data load, and registers two
 * broadcast receivers that onDestroy removes. Pull-to-refresh reloads adverts, hospitals, doctors
 * and cities, with isMore blocking overlapping refreshes until the doctors request answers.
 * Scrolling moves a floating copy of the shortcut bar (invis_ll) through a curved shrink
 * animation. Notice dots combine message, update and feedback flags into one navigation-bar
 * indicator.
 */
package cn.valmevex.mydoctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.activity.user.UserInfoActivity;
import cn.valmevex.mydoctor.activity.weclass.WeClassReviewActivity;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.adapter.HomeAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.Pagination;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.model.YGCity;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.receiver.DataReceiver;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.utils.CityUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.StaticScheduleUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;
import cn.valmevex.mydoctor.view.slidingmenu.SlidingMenu;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request code for the first-launch mask page; onActivityResult opens the drawer when that
	 * page returns RESULT_OK.
	 */
	public static final int REQUEST_CODE_FOR_STAR_MASK_PAGE = 100;

	/**
	 * Request code used when opening system settings from the drawer; onActivityResult takes no
	 * action for it.
	 */
	private static final int REQUEST_SYSTEM_SETTING_CODE = 99;

	/**
	 * Feedback flag read by showFeedBackNotice and showNavNotice; within this class it keeps its
	 * initial false, so any true value comes from elsewhere.
	 */
	public static boolean hasFeedBackNotice = false;

	private ListView mListView;
	private HomeAdapter mAdapter;
	private View headView, moreDoctorView;
	AdvertisePagerAdapter advertisePagerAdapter;
	private AdvertisePagerAdapter mPagerAdapter;
	private AdvertiseViewPager mAdsViewpager;
	private LinearLayout invis_ll;
	private LinearLayout toOrderLayout;
	private LinearLayout departmentSearchLayout;
	private LinearLayout sicknessSearchLayout;
	private ImageView to_order_image;
	private TextView to_order_tv;
	private ImageView depart_search_iv;
	private TextView depart_search_tv;
	private ImageView sickness_search;
	private TextView sickness_search_tv;
	private LinearLayout invis_toOrderLayout;
	private LinearLayout invis_departmentSearchLayout;
	private LinearLayout invis_sicknessSearchLayout;
	/**
	 * In-flight guard for pull-to-refresh: set true in onRefresh and cleared by both callbacks of
	 * getHotDoctors, so a second pull is ignored until doctors answer.
	 */
	private boolean isMore = false;
	private Context mContext;
	private String[] cities;
	private YGCity currentCity;
	private List<YGCity> cityList;
	private long exitime;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout sectionHeader;
	/**
	 * -1.0 marks "no stored coordinate"; getCurrentCity sends coordinates only when both differ
	 * from it.
	 */
	private Double dbLongitude = -1.0;
	private Double dbLatitude = -1.0;
	/**
	 * Shared map of analytics event attributes; every handler clears it before putting its single
	 * key, so no attribute leaks between events.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	private LinearLayout userlayout;
	private RelativeLayout schedule_layout, case_layout, insurance_layout, settings_layout, news_layout, collect_layout,
			call_server;
	private RelativeLayout valmevexCardLayout;
	private ImageView userAvatar_iv;
	private TextView user_name_tv;
	private YGUser user;
	private ImageView iv_SystemNotice;
	private ImageView iv_CustomerNotice;
	private ImageView iv_notice;

	private boolean hasMessageNotice;
	private boolean hasUpdateNotice;
	/**
	 * City the server resolved for the device location, passed to the city chooser so it can be
	 * offered alongside the saved city.
	 */
	private YGCity apiCity;

	/**
	 * The flag is saved right after the mask page is launched, so the mask shows only once even if
	 * the user leaves it without finishing.
	 */
	private void checkFirstTimeOpen() {
		if (!PrefUtils.getBooleanData(mContext, FIRST_TIME_OPEN_APP, false)) {
			pushActivityForResult(HomeMaskActivity.class, REQUEST_CODE_FOR_STAR_MASK_PAGE);
			PrefUtils.saveBooleanData(mContext, FIRST_TIME_OPEN_APP, true);
		}
	}

	/**
	 * Keeps ads whose position equals the given value, in their original order; an empty input
	 * gives an empty list.
	 */
	private List<YGAdvertisement> filterAdvertisement(List<YGAdvertisement> ads, int position) {
		List<YGAdvertisement> returnAds = new ArrayList<YGAdvertisement>();
		for (int i = 0; i < ads.size(); i++) {
			YGAdvertisement ad = ads.get(i);
			if (ad.position == position) {
				returnAds.add(ad);
			}
		}
		return returnAds;
	}

	/**
	 * Shows cached ads for the home position; auto-scrolling starts only when there are at least
	 * two pages, otherwise the single ad stays still.
	 */
	private void getAdvertisement() {
		List<YGAdvertisement> ads = AdsUtils.getAds(AdsUtils.POSITION_HOME);
		if (ads != null && ads.size() > 0) {
			showAds();
			advertisePagerAdapter.setAds(ads);
			mAdsViewpager.setAdapter(advertisePagerAdapter);
			if (ads.size() > 1)
				mAdsViewpager.onStart();
		} else {
			hideAds();
		}

	}

	/**
	 * Fetches all ads, caches the full set, then shows only those with position 1; an empty or
	 * null reply hides the header and clears the cache.
	 */
	private void getAdvertisementFromNet() {
		HTTPRequestParams params = new HTTPRequestParams();
		new GETTRequest("/ads", params, new HTTPResponseListener<List<YGAdvertisement>>() {

			@Override
			public void onSuccess(List<YGAdvertisement> result) {
				if (result != null && result.size() > 0) {
					AdsUtils.saveAds(result);
					List<YGAdvertisement> returnAds = filterAdvertisement(result, 1);

					if (returnAds != null && returnAds.size() > 0) {
						showAds();
						advertisePagerAdapter.setAds(returnAds);
						advertisePagerAdapter.notifyDataSetChanged();
						mAdsViewpager.setAdapter(advertisePagerAdapter);
						if (returnAds.size() > 1)
							mAdsViewpager.onStart();
					} else {
						hideAds();
					}
				} else {
					hideAds();
					AdsUtils.saveAds(null);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				// Ads are hidden and the cache cleared only when the list has more than one
				// header, that is when the ads header added by initAds is present alongside the
				// section bar.
				if (mListView.getHeaderViewsCount() > 1) {
					hideAds();
					AdsUtils.saveAds(null);
				}
			}
		});
	}

	/**
	 * Asks the server which city matches the stored coordinates (or lets it decide without them)
	 * and compares it with the saved city.
	 */
	private void getCurrentCity() {
		HTTPRequestParams params = new HTTPRequestParams();
		if (dbLatitude != -1.0 && dbLongitude != -1.0) {
			params.addParameter("latitude", dbLatitude);
			params.addParameter("longitude", dbLongitude);
		}
		new GETTRequest("/cities/current", params, new HTTPResponseListener<YGCity>() {

			@Override
			public void onSuccess(final YGCity result) {
				if (result != null) {
					apiCity = result;
					if (currentCity != null) {
						// The cities match when the saved city has no id but the same name, or
						// when the ids are equal; otherwise the user is asked whether to switch.
						if ((TextUtils.isEmpty(currentCity.id) && result.name.equals(currentCity.name))
								|| result.id.equals(currentCity.id)) {
							setRightLabel(currentCity.name);
						} else {
							DialogFactory.showNormalDialog(mContext,
									mContext.getString(R.string.location_change_title),
									String.format(mContext.getString(R.string.location_change_content), result.name,
											result.name), false, new DialogFactory.OnDialogButtonClickListener() {

										@Override
										public void dialogDone() {
											// On confirm, the located city is persisted and
											// re-read so currentCity reflects what CityUtils
											// stored, then labels and lists reload for it.
											CityUtils.setYGCity(result);
											currentCity = CityUtils.getYGCity();
											ValmevexApplication.getApplication().setChangeCityLabel();
											setRightLabel(currentCity.name);
											initData();
										}
									});
						}
					}
				}
				// The city label becomes clickable on success and on error, so the chooser is
				// reachable even when location lookup fails.
				setRightLabelClick();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.show(mContext, mContext.getResources().getString(R.string.Eutopia));
				setRightLabelClick();
			}
		});
	}

	/**
	 * Parabola y = -x²/a used by setAnimatOffset to bend the shortcut icons and labels along a
	 * curve while they slide.
	 */
	private float getY(float x, float a) {
		return -(x * x) / a;
	}

	private void hideAds() {
		headView.setVisibility(View.GONE);
		mAdsViewpager.setVisibility(View.GONE);
	}

	/**
	 * Builds the advert header and adds it as the list's first header; initView must call this
	 * before adding the section bar so the ads sit above it.
	 */
	private void initAds() {
		inflater = LayoutInflater.from(HomeActivity.this);
		headView = inflater.inflate(R.layout.ways_advert_jpush, null);
		mAdsViewpager = (AdvertiseViewPager) headView.findViewById(R.id.viewpager);
		showAds();

		mListView.addHeaderView(headView, null, true);

		advertisePagerAdapter = new AdvertisePagerAdapter(mContext);
		mAdsViewpager.setAdapter(advertisePagerAdapter);
	}

	/**
	 * headViewCount is captured here, after initView has added both headers, so the scroll logic
	 * compares against the real header count (normally 2).
	 */
	private void initData() {
		headViewCount = mListView.getHeaderViewsCount();
		showUpdateNotice();

		if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {

			getAdvertisement();
			getHotHospitals();
			getHotDoctors();

			checkFirstTimeOpen();
		} else {
			ToastUtils.showNetFail(mContext);
		}
	}

	/**
	 * Reads the remote "upgrade_mode" parameter, a list of version names joined by '&'; if the
	 * installed versionName is one of them, the update dialog becomes forced. Example: "v1&v2"
	 * with installed "v2" forces it.
	 */
	private void initOnlineConfig() {
		OnlineConfigAgent.getInstance().updateOnlineConfig(mContext);

		String modeParams = OnlineConfigAgent.getInstance().getConfigParams(mContext, "upgrade_mode");

		if (!TextUtils.isEmpty(modeParams)) {
			String[] modes = modeParams.split("&");

			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(versionName)) {
				return;
			}
			boolean force = false;
			for (String mode : modes) {
				if (versionName.equals(mode)) {
					force = true;
					break;
				}
			}

			if (force) {
				// In forced mode any dialog button status other than 5 ends analytics and exits
				// the application.
				UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

					@Override
					public void onClick(int status) {
						switch (status) {
							case 5:

								break;

							default:
								MobclickAgent.onKillProcess(mContext);
								ValmevexApplication.valmevexApplication.exit();
								break;
						}

					}
				});
			}
		}
	}

	/**
	 * Fills the drawer header from the logged-in user; a null, empty or literal "null" avatar
	 * keeps the current image, and a missing user shows the login prompt and default avatar.
	 */
	private void initSlidMenuData() {
		if (ValmevexApplication.getApplication().getYgUser() != null) {
			user = ValmevexApplication.getApplication().getYgUser();
			if (user.avatar != null && !TextUtils.isEmpty(user.avatar) && !"null".equals(user.avatar)) {
				ImageLoader.INSTANCE.load(user.avatar, userAvatar_iv);
			}
			if (user.nickName != null && !"null".equals(user.nickName)) {
				user_name_tv.setText(user.nickName);
			} else {
				user_name_tv.setText("");
			}
		} else {
			user_name_tv.setText(getResources().getString(R.string.click_to_login));
			userAvatar_iv.setImageResource(R.drawable.slidingmenu_user_default_avatar_br);
		}
	}

	/**
	 * Looks up drawer views by id, so it must run after initTitleBar, which attaches the
	 * sliding_menu layout that contains them.
	 */
	private void initSlidingMenuView() {
		userAvatar_iv = (ImageView)findViewById(R.id.main_slidingmenu_portrait_img);
		user_name_tv = (TextView)findViewById(R.id.main_slidingmenu_username);
		call_server = (RelativeLayout)findViewById(R.id.main_slidingmenu_customer);
		userlayout = (LinearLayout)findViewById(R.id.main_slidingmenu_user_layout);
		schedule_layout = (RelativeLayout)findViewById(R.id.main_slidingmenu_my_booking_layout);
		case_layout = (RelativeLayout)findViewById(R.id.main_slidingmenu_case_layout);
		insurance_layout = (RelativeLayout)findViewById(R.id.main_slidingmenu_insurance_layout);
		settings_layout = (RelativeLayout)findViewById(R.id.main_slidingmenu_setting_layout);
		news_layout = (RelativeLayout)findViewById(R.id.main_slidingmenu_my_message_layout);
		collect_layout = (RelativeLayout)findViewById(R.id.main_slidingmenu_collection_layout);
		valmevexCardLayout = (RelativeLayout)findViewById(R.id.main_slidingmenu_valmevex_layout);
		RelativeLayout weclassLayout = (RelativeLayout)findViewById(R.id.main_slidingmenu_weclass_layout);

		iv_notice = (ImageView)findViewById(R.id.iv_notice);

		userAvatar_iv.setImageResource(R.drawable.slidingmenu_user_default_avatar_br);

		userlayout.setOnClickListener(this);
		call_server.setOnClickListener(this);
		userAvatar_iv.setOnClickListener(this);
		schedule_layout.setOnClickListener(this);
		case_layout.setOnClickListener(this);
		settings_layout.setOnClickListener(this);
		insurance_layout.setOnClickListener(this);
		news_layout.setOnClickListener(this);
		collect_layout.setOnClickListener(this);
		valmevexCardLayout.setOnClickListener(this);
		weclassLayout.setOnClickListener(this);

	}

	/**
	 * Loads stored coordinates first so getCurrentCity, reached later from the getCities callback,
	 * can send them.
	 */
	private void initTitleBar() {
		/*
		 * 改变城市指示标签样式
		 */

		checkUserLocation();

		Drawable right_drawable = getResources().getDrawable(R.drawable.navbar_arrow_heart);
		navigationBar.setRightLabelDrawable(null, null, right_drawable, null, 10);

		/*
		 * 显示搜索按钮
		 */
		navigationBar.showSearchButton();

		/*
		 * 显示滑出菜单
		 */
		navigationBar.showSlideMenu(R.layout.sliding_menu);
		/*
		 * 设置侧滑菜单关闭监听
		 */
		navigationBar.setSlidingMenuOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				// slidMenu mirrors the drawer state so onBackPressed can close an open drawer
				// instead of counting toward exit.
				slidMenu = false;
			}
		});
		/*
		 * 设置侧滑菜单打开监听
		 */
		navigationBar.setSlidingMenuOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				slidMenu = true;
			}
		});

		/*
		 * 设置搜索按钮响应
		 */
		navigationBar.setSearchButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				map.clear();
				map.put("Search_Home", "Search_Home");
				MobclickAgent.onEvent(mContext, "Search", map);
				StatService.onEvent(mContext, "Search", "点击首页搜索");
				startActivity(new Intent(HomeActivity.this, SearchActivity.class));
				overridePendingTransition(R.anim.activity_scale_in, R.anim.activity_scale_out);

			}
		});

		// Label starts enabled; onRefresh disables it and the doctors callbacks enable it again.
		navigationBar.setRightLabelEnable(true);

	}

	private int headViewCount;
	/**
	 * Height of the section bar in pixels, used by narrow to turn the bar's scrolled distance into
	 * a 0..1 offset.
	 */
	private float headsize;
	/**
	 * Pixel offsets from dimension resources that set how far labels and icons travel and how deep
	 * their curves are in setAnimatOffset.
	 */
	private float tv_x, tv_y, iv_x, iv_y;
	private AbsListView.OnScrollListener scrollListener;

	private Handler mHandler = new Handler();

	/**
	 * Sets the floating bar's shape from scroll position. Past the headers it is pinned at half
	 * size and the in-list bar hidden; otherwise offset = max((headsize - |top|) / headsize, 0),
	 * e.g. headsize 100 and top -30 give 0.7, and only offsets of at least 0.5 are applied.
	 */
	private void narrow(AbsListView view, int first_visible_position) {

		if (first_visible_position > headViewCount) {
			setAnimatOffset(0.5f);
			sectionHeader.setVisibility(View.GONE);
			invis_ll.setVisibility(View.VISIBLE);
		} else {
			sectionHeader.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) invis_ll.getLayoutParams();
			float height = Math.abs(sectionHeader.getTop());
			float offset = Math.max((headsize - height) / headsize, 0);
			if (offset < 0.5f) {

			} else {
				setAnimatOffset(offset);

			}
		}
	}

	/**
	 * Posts the stop onto the main thread's queue so it runs after the current callback, and only
	 * when a refresh spinner is actually showing.
	 */
	private void refreshComplete() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});

	}

	public static final String FIRST_TIME_OPEN_APP = "first_time_open_app";

	private MessageReceiver mMessageReceiver;

	/**
	 * Receives data-refresh broadcasts; for identify "Doctor" the payload is parsed as a YGDoctor
	 * and handed to the adapter, and parse failures are printed and dropped.
	 */
	public DataReceiver mDataReceiver = new DataReceiver() {

		@Override
		public void refreshData(String identify, String data) {
			if (identify.equals("Doctor")) {
				try {
					JSONObject jsonObj = new JSONObject(data);
					YGDoctor doc = JSON.parse(jsonObj, YGDoctor.class);
					if (mAdapter != null) {
						mAdapter.updateDoctor(doc);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void removeData(int index, String identify, String data) {
		}

		@Override
		protected void addData(int index, String identify, String data) {
		}
	};

	private void registerDataRefreshReceiver() {

		IntentFilter inf = new IntentFilter();
		// Registered with the highest priority and a permission, so only senders holding
		// ValmevexConstants.PERMISSION_BROADCAST reach this receiver.
		inf.setPriority(Integer.MAX_VALUE);
		inf.addAction("data_refresh_action");
		registerReceiver(mDataReceiver, inf, ValmevexConstants.PERMISSION_BROADCAST, null);
	}

	/**
	 * Animates the floating bar for offset between 0.5 and 1. Labels move right and up along a
	 * parabola: with a_tv = tv_x²/(2·tv_y), their Y shift works out to -2·tv_y·(1-offset)², so
	 * offset 0.5 lifts them by tv_y/2 and offset 1 leaves them in place. Icons move left and down
	 * by the mirrored curve, 2·iv_y·(1-offset)².
	 */
	private void setAnimatOffset(float offset) {
		float a_tv = tv_x * tv_x / (2 * tv_y);
		float a_iv = -iv_x * iv_x / (2 * iv_y);

		invis_ll.setPivotX(invis_ll.getLeft() + invis_ll.getPaddingLeft());
		invis_ll.setScaleY(offset);

		to_order_image.setScaleX(offset);
		to_order_image.setTranslationX(-iv_x * (1 - offset));
		to_order_image.setTranslationY(getY(-iv_x * (1 - offset), a_iv));

		// Labels stretch vertically as the bar shrinks: scale 1 + 2·(1-offset) gives 2 at offset
		// 0.5 and 1 at offset 1.
		to_order_tv.setScaleY(1 + 2 * (1 - offset));
		to_order_tv.setTranslationX(tv_x * (1 - offset));
		to_order_tv.setTranslationY(getY(tv_x * (1 - offset), a_tv));

		depart_search_iv.setScaleX(offset);
		depart_search_iv.setTranslationX(-iv_x * (1 - offset));
		depart_search_iv.setTranslationY(getY(-iv_x * (1 - offset), a_iv));

		depart_search_tv.setScaleY(1 + 2 * (1 - offset));
		depart_search_tv.setTranslationX(tv_x * (1 - offset));
		depart_search_tv.setTranslationY(getY(tv_x * (1 - offset), a_tv));

		sickness_search.setScaleX(offset);
		sickness_search.setTranslationX(-iv_x * (1 - offset));
		sickness_search.setTranslationY(getY(-iv_x * (1 - offset), a_iv));

		sickness_search_tv.setScaleY(1 + 2 * (1 - offset));
		sickness_search_tv.setTranslationX(tv_x * (1 - offset));
		sickness_search_tv.setTranslationY(getY(tv_x * (1 - offset), a_tv));

		invis_ll.invalidate();
	}

	/**
	 * Installs the city label click: if a city list is loaded it opens the chooser, otherwise it
	 * refetches cities, whose callback reinstalls this click via getCurrentCity.
	 */
	private void setRightLabelClick() {
		navigationBar.setRightLabelClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				map.clear();
				map.put("Location_Home", "Location_Home");
				MobclickAgent.onEvent(mContext, "Home", map);
				StatService.onEvent(mContext, "Home_PV", "点击位置按钮");

				if (cityList != null && cityList.size() > 0) {
					DialogFactory.showChooseCity(HomeActivity.this, apiCity, CityUtils.getYGCity(), cityList,
							new DialogFactory.ChooseCityInvoke() {

						@Override
						public void invoke(int position) {
							// Persists the chosen city, re-reads it, updates labels and reloads
							// all city-dependent data.
							CityUtils.setYGCity(cityList.get(position));
							currentCity = CityUtils.getYGCity();
							ValmevexApplication.getApplication().setChangeCityLabel();
							setRightLabel(currentCity.name);
							initData();
						}
					});
				} else {
					getCities();
				}
			}
		});
	}

	private void showAds() {
		headView.setVisibility(View.VISIBLE);
		mAdsViewpager.setVisibility(View.VISIBLE);
	}

	public HomeActivity() {
	}

	/**
	 * When logged in, asks the server for the unread count, expecting {"data":{"count":n}}; a
	 * count above zero shows the drawer dot. Logged out, the dot and flag are cleared at once.
	 * Both paths recompute the navigation-bar dot.
	 */
	public void checkNewMessage() {

		if (ValmevexApplication.getApplication().getYgUser() != null) {
			HTTPRequestParams params = new HTTPRequestParams();
			new GETTRequest("/messages/count", params, new HTTPResponseListener<String>() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						jsonObj = jsonObj.getJSONObject("data");
						int count = jsonObj.getInt("count");
						if (count > 0) {
							iv_notice.setVisibility(View.VISIBLE);
							hasMessageNotice = true;
						} else {
							iv_notice.setVisibility(View.INVISIBLE);
							hasMessageNotice = false;
						}
						showNavNotice();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} else {
			iv_notice.setVisibility(View.INVISIBLE);
			hasMessageNotice = false;
			showNavNotice();
		}
	}

	/**
	 * Reads the last saved coordinates as strings; if either is empty or fails to parse, the -1.0
	 * markers stay and no coordinates are sent.
	 */
	public void checkUserLocation() {
		String target = PrefUtils.getStringPreference(mContext, "user_location", GPSUtils.KEY_LATITUDE, "");
		String target1 = PrefUtils.getStringPreference(mContext, "user_location", GPSUtils.KEY_LONGITUDE, "");
		if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(target1)) {
			try {
				dbLatitude = Double.valueOf(target);
				dbLongitude = Double.valueOf(target1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Loads the city list, falling back to CityUtils.getCities() on a null reply, then shows the
	 * saved city and resolves the located city; on error it still resolves the located city so the
	 * label click gets installed.
	 */
	public void getCities() {
		HTTPRequestParams params = new HTTPRequestParams();
		new GETTRequest("/cities", params, new HTTPResponseListener<List<YGCity>>() {

			@Override
			public void onSuccess(List<YGCity> result) {
				if (result != null) {
					cityList = result;
				} else {
					cityList = CityUtils.getCities();
				}

				currentCity = CityUtils.getYGCity();
				if (currentCity != null && !TextUtils.isEmpty(currentCity.name)) {
					setRightLabel(currentCity.name);
				}
				getCurrentCity();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.show(mContext, mContext.getResources().getString(R.string.get_city_list_failed));
				getCurrentCity();
			}
		});
	}

	/**
	 * Loads the first 20 doctors of the saved city; both callbacks stop the spinner, clear isMore
	 * and re-enable the city label.
	 */
	public void getHotDoctors() {
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("city", CityUtils.getYGCity().id);

		new GETTRequest("/doctors", params, new Pagination("", 20), new HTTPResponseListener<List<YGDoctor>>() {

			@Override
			public void onSuccess(List<YGDoctor> result) {
				refreshComplete();
				// isMore is passed before being reset, so it is true only when this load came from
				// pull-to-refresh.
				mAdapter.setDoctors(result, isMore);
				isMore = false;
				navigationBar.setRightLabelEnable(true);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				refreshComplete();
				navigationBar.setRightLabelEnable(true);
				isMore = false;

			}
		});
	}

	/**
	 * Loads up to 6 hospitals of the saved city; there is no error handler here, so a failure
	 * leaves the previous hospitals shown.
	 */
	public void getHotHospitals() {
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("city", CityUtils.getYGCity().id);
		new GETTRequest("/hospitals/", params, new Pagination(null, 6), new HTTPResponseListener<List<YGHospital>>() {
			@Override
			public void onSuccess(List<YGHospital> result) {
				mAdapter.setHotHospitals(result);
			}

		});
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_main;
	}

	/**
	 * Headers must be added in this order, ads then section bar, because onScroll treats list
	 * child 1 as the section bar and headViewCount counts both.
	 */
	public void initView() {

		mListView = (ListView) findViewById(R.id.listview);
		initAds();
		mAdapter = new HomeAdapter(mContext, getSupportFragmentManager());

		invis_ll = (LinearLayout) findViewById(R.id.ll);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		sectionHeader = (LinearLayout) View.inflate(HomeActivity.this, R.layout.home_section_bar, null);
		mListView.addHeaderView(sectionHeader);
		moreDoctorView = View.inflate(mContext, R.layout.home_more_doctors, null);
		mListView.addFooterView(moreDoctorView);

		// The floating bar and the in-list section bar share the ids to_order, department_search
		// and sickness_search, so one onClick case serves both copies.
		invis_toOrderLayout = (LinearLayout) invis_ll.findViewById(R.id.to_order);
		invis_departmentSearchLayout = (LinearLayout) invis_ll.findViewById(R.id.department_search);
		invis_sicknessSearchLayout = (LinearLayout) invis_ll.findViewById(R.id.sickness_search);

		invis_toOrderLayout.setOnClickListener(this);
		invis_departmentSearchLayout.setOnClickListener(this);
		invis_sicknessSearchLayout.setOnClickListener(this);

		toOrderLayout = (LinearLayout) sectionHeader.findViewById(R.id.to_order);
		departmentSearchLayout = (LinearLayout) sectionHeader.findViewById(R.id.department_search);
		sicknessSearchLayout = (LinearLayout) sectionHeader.findViewById(R.id.sickness_search);
		toOrderLayout.setOnClickListener(this);
		departmentSearchLayout.setOnClickListener(this);
		sicknessSearchLayout.setOnClickListener(this);

		iv_SystemNotice = (ImageView)findViewById(R.id.iv_SystemNotice);
		iv_CustomerNotice = (ImageView)findViewById(R.id.iv_CustomerNotice);

		to_order_image = (ImageView) invis_ll.findViewById(R.id.to_order_image);
		to_order_tv = (TextView) invis_ll.findViewById(R.id.to_order_tv);
		depart_search_iv = (ImageView) invis_ll.findViewById(R.id.depart_search_iv);
		depart_search_tv = (TextView) invis_ll.findViewById(R.id.depart_search_tv);
		sickness_search = (ImageView) invis_ll.findViewById(R.id.sickness_search_iv);
		sickness_search_tv = (TextView) invis_ll.findViewById(R.id.sickness_search_tv);

		tv_x = getResources().getDimension(R.dimen.tv_x_offset);
		tv_y = getResources().getDimension(R.dimen.tv_y_offset);
		iv_x = getResources().getDimension(R.dimen.iv_x_offset);
		iv_y = getResources().getDimension(R.dimen.iv_y_offset);
		headsize = getResources().getDimension(R.dimen.section_header_height);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					// Skips the request batch when one is already running; spinner and label are
					// reset later by the doctors callbacks.
					if (!isMore) {
						isMore = true;
						navigationBar.setRightLabelEnable(false);
						getAdvertisementFromNet();
						getHotHospitals();
						getHotDoctors();
						getCities();
					}
				} else {
					refreshComplete();
					ToastUtils.showNetFail(mContext);
				}
			}
		});

		scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Once the section bar reaches the top (first visible item at or past the last
				// header), the floating bar takes over; above it, the floating bar hides and list
				// child 1, the section bar, is shown again.
				if (firstVisibleItem >= headViewCount - 1) {
					invis_ll.setVisibility(View.VISIBLE);
					narrow(view, firstVisibleItem);
				} else {
					invis_ll.setVisibility(View.GONE);
					View child = view.getChildAt(1);
					child.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		};

		mListView.setOnScrollListener(scrollListener);
		mListView.setAdapter(mAdapter);
		moreDoctorView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pushActivity(FindDoctorActivity.class);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the first-launch mask result is acted on: after the user finishes it, the drawer is
		// opened.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_FOR_STAR_MASK_PAGE:
				navigationBar.showSlidingMenu();
				break;
			}

		}

	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first and the press is consumed.
		if (slidMenu) {
			navigationBar.showContent();
			return;
		}
		// Exit needs two presses within 2000 ms: a press at t shows a toast and records t; a
		// second at t+1500 exits, while one at t+2500 shows the toast again and restarts the
		// window.
		if (System.currentTimeMillis() - exitime > 2000) {
			ToastUtils.show(mContext, getResources().getString(R.string.warm_prompt_overflow));
			exitime = System.currentTimeMillis();
		} else {
			MobclickAgent.onKillProcess(mContext);
			super.onBackPressed();
		}

	}

	@Override
	public void onClick(View view) {
		// Every drawer item except settings, customer service and the class review requires a
		// logged-in user; without one it opens LoginActivity and sends no analytics event.
		switch (view.getId()) {
		case R.id.sickness_search:
			map.clear();
			map.put("Disease_Home", "Disease_Home");
			MobclickAgent.onEvent(mContext, "Book", map);
			StatService.onEvent(this, "Book", "按疾病找");

			// The schedule tag added before navigating is cleared in onResume when the user
			// returns here.
			ValmevexApplication.getApplication().addScheduleTag(1);
			pushActivity(BodyPartActivity.class);
			break;
		case R.id.department_search:
			map.clear();
			map.put("Sections_Home", "Sections_Home");
			MobclickAgent.onEvent(mContext, "Book", map);
			StatService.onEvent(this, "Book", "按科室找");

			ValmevexApplication.getApplication().addScheduleTag(0);
			pushActivity(ProfessionalActivity.class);
			break;
		case R.id.to_order:
			map.clear();
			map.put("Book_Home", "Book_Home");
			MobclickAgent.onEvent(mContext, "Book", map);
			StatService.onEvent(this, "Book", "预约医生");

			ValmevexApplication.getApplication().addScheduleTag(3);
			pushActivity(FindDoctorActivity.class);
			break;

		case R.id.main_slidingmenu_user_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Avater_Drawer", "Avater_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "头像");

					startActivity(new Intent(mContext, UserInfoActivity.class));
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			break;

		case R.id.main_slidingmenu_my_booking_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Appointment_Drawer", "Appointment_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "我的预约");

					pushActivity(AppointmentsActivity.class);
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			break;
		case R.id.main_slidingmenu_my_message_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("News_Drawer", "News_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "我的消息");
					pushActivity(MessageListActivity.class);
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}

			break;
		case R.id.main_slidingmenu_case_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Case_Drawer", "Case_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "我的病历");

					startActivity(new Intent(mContext, MedicalRecordActivity.class));
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));

				}
			break;

		case R.id.main_slidingmenu_setting_layout:
				map.clear();
				map.put("Setting_Drawer", "Setting_Drawer");
				MobclickAgent.onEvent(mContext, "Drawer", map);
				StatService.onEvent(mContext, "Drawer", "系统设置");

				// Started for a result with REQUEST_SYSTEM_SETTING_CODE, though onActivityResult
				// only reacts to the mask page code.
				startActivityForResult(new Intent(mContext, SystemSettingActivity.class), REQUEST_SYSTEM_SETTING_CODE);
			break;
		case R.id.main_slidingmenu_portrait_img:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Avater_Drawer", "Avater_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "头像");

					Intent intent = new Intent(mContext, UserInfoActivity.class);
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			break;
		case R.id.main_slidingmenu_insurance_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Insure_Drawer", "Insure_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "我的保险");

					startActivity(new Intent(mContext, MyInsuranceActivity.class));
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			break;
		case R.id.main_slidingmenu_collection_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Keep_Drawer", "Keep_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "我的收藏");
					pushActivity(FavoriteActivity.class);
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			break;
		case R.id.main_slidingmenu_valmevex_layout:
				if (ValmevexApplication.getApplication().getYgUser() != null) {
					map.clear();
					map.put("Card_Drawer", "Card_Drawer");
					MobclickAgent.onEvent(mContext, "Drawer", map);
					StatService.onEvent(mContext, "Drawer", "我的示例卡");
					ValmevexApplication.getApplication().addScheduleTag(7);
					startActivity(new Intent(mContext, ValmevexCardActivity.class));
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			break;
		case R.id.main_slidingmenu_customer:
			StatService.onEvent(mContext, "Drawer", "联系客服");
			startActivity(new Intent(mContext, CustomerServiceActivity.class));
			break;

		case R.id.main_slidingmenu_weclass_layout:
			pushActivity(WeClassReviewActivity.class);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext must be set first; every later init step and network callback uses it.
		mContext = HomeActivity.this;
		cities = getResources().getStringArray(R.array.citykey);
		// Started before the views exist; its callback uses the navigation bar and coordinates,
		// which initTitleBar sets up during this same onCreate.
		getCities();
		initTitleBar();
		initSlidingMenuView();
		// Needs the drawer views found by initSlidingMenuView just before.
		initSlidMenuData();
		initView();
		// Must follow initView, which creates the list, adapter and headers that initData reads.
		initData();
		registerMessageReceiver();
		registerDataRefreshReceiver();
	}

	@Override
	protected void onDestroy() {
		// Each receiver is unregistered once and then nulled, matching the single registration in
		// onCreate.
		if (mMessageReceiver != null) {
			unregisterReceiver(mMessageReceiver);
		}

		mMessageReceiver = null;

		if (mDataReceiver != null) {
			unregisterReceiver(mDataReceiver);
		}
		mDataReceiver = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomeActivity");
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.home_page));
	}

	@Override
	public void onResume() {
		super.onResume();
		initSlidMenuData();
		if (currentCity != null) {
			setRightLabel(currentCity.name);
		}
		checkNewMessage();
		hideSoftKeyboard();
		showFeedBackNotice();
		MobclickAgent.onPageStart("HomeActivity");
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(R.string.home_page));
		// Assumes a saved city exists, as getHotDoctors and getHotHospitals also do.
		StatService.onEvent(this, "Home_PV", CityUtils.getYGCity().name);
		ValmevexApplication.getApplication().clearScheduleTag();
	}

	public void openFindDoctors(View v) {
		pushActivity(FindDoctorActivity.class);

	}

	public void openProfessionals(View v) {
		pushActivity(FindDoctorActivity.class);

	}

	public void openSymptoms(View v) {
		pushActivity(FindDoctorActivity.class);

	}

	public void registerMessageReceiver() {
		// The null check keeps repeated calls from registering a second receiver.
		if (mMessageReceiver == null) {
			mMessageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.setPriority(Integer.MAX_VALUE);
			filter.addAction(NotificationConfig.MESSAGE_RECEIVE_ACTION);
			registerReceiver(mMessageReceiver, filter, ValmevexConstants.PERMISSION_BROADCAST, null);
		}
	}

	/**
	 * Outside production the label carries a "TEST" or "DEV" prefix so the environment is visible
	 * on screen.
	 */
	public void setRightLabel(String str) {
		if (Urls.IS_PRODUCTION_ENVIRONMENT) {
			navigationBar.setRightLabel(str);
		} else {
			if (Urls.IS_TEST_ENVIRONMENT) {
				navigationBar.setRightLabel("TEST" + str);
			} else {
				navigationBar.setRightLabel("DEV" + str);
			}
		}
	}

	private boolean slidMenu = false;

	/**
	 * Sets the navigation-bar dot from the feedback flag alone; showNavNotice is the one that
	 * combines message, update and feedback flags.
	 */
	public void showFeedBackNotice() {
		if (hasFeedBackNotice) {
			navigationBar.showNotice();
			iv_CustomerNotice.setVisibility(View.VISIBLE);
		} else {
			navigationBar.hideNotice();
			iv_CustomerNotice.setVisibility(View.INVISIBLE);
		}
	}

	public void showNavNotice() {
		if (hasMessageNotice || hasUpdateNotice || hasFeedBackNotice) {
			navigationBar.showNotice();
		} else {
			navigationBar.hideNotice();
		}
	}

	/**
	 * Configures the update agent for manual handling (no automatic popup, any network, delta
	 * updates), then forces a check; the listener shows the dialog itself when an update exists.
	 */
	protected void showUpdateNotice() {

		initOnlineConfig();
		UmengUpdateAgent.setUpdateCheckConfig(false);
		UmengUpdateAgent.setDeltaUpdate(true);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					iv_SystemNotice.setVisibility(View.VISIBLE);
					hasUpdateNotice = true;
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					break;
				case 1: // has no update
					iv_SystemNotice.setVisibility(View.INVISIBLE);
					hasUpdateNotice = false;
					break;
				}
				// Runs for every status, so statuses other than 0 and 1 keep the previous
				// hasUpdateNotice but still recompute the combined dot.
				showNavNotice();
			}
		});
		UmengUpdateAgent.forceUpdate(this);

	}

	public void syncAppConfig() {
		StaticScheduleUtils.setAllStaticSchedulesWithoutDB();
	}

	/**
	 * On a message-received broadcast, re-runs checkNewMessage on the UI thread so the drawer and
	 * navigation dots update.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (NotificationConfig.MESSAGE_RECEIVE_ACTION.equals(action)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						checkNewMessage();
					}
				});
			}

		}
	}
}
