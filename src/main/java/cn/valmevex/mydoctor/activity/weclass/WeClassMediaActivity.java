/*
 * Loads one past class by the id in the launching intent, then builds an optional audio player, a
 * two-tab pager of question and catalogue fragments, and a bottom join button. Until that request
 * succeeds `wkt` is null and the pager has no adapter, so most later steps depend on the detail
 * having arrived. The join button leads the user through app login, chat account binding, chat
 * login and group joining before opening the group chat screen. A gesture detector fed by every
 * touch slides the button out of view or back in as the user scrolls.
 */
package cn.valmevex.mydoctor.activity.weclass;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.easemob.activity.ChatActivity;
import cn.valmevex.mydoctor.fragment.WeClassReviewCatalogueFragment;
import cn.valmevex.mydoctor.fragment.WeClassReviewMediaPlayerFragment;
import cn.valmevex.mydoctor.fragment.WeClassReviewQuestionFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.model.YGWkt;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.view.widget.PagerSlidingTabStrip;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.easemob.chat.EMChat;

import org.json.JSONObject;

import java.util.List;

public class WeClassMediaActivity extends BaseActivity implements OnClickListener,
																   OnGestureListener {
	private WeClassReviewAdapter adapter;
	private WeClassReviewMediaPlayerFragment mediaPlayer;
	private WeClassReviewQuestionFragment questionFragment;
	private WeClassReviewCatalogueFragment catalogueFragment;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private TextView join;
	private String category;
	private YGWkt wkt;
	/**
	 * True while the join button sits at its shown position, so each scroll direction starts only
	 * one slide animation.
	 */
	private boolean isVisibility = true;
	private GestureDetector detector;

	/**
	 * Compared with the push type in onBackPressed to tell whether the screen was opened from a
	 * notification.
	 */
	private String type;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_weclass_media;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The only activity started for a result here is the group chat (request code 1), and any
		// OK result from it closes this screen too; the request code is not checked.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	private void initTitleBar() {
		navigationBar.setTitle(getResources().getString(R.string.home_main_tab_weclass));
		navigationBar.showBackButton();
		// The detector must exist before the first touch, because dispatchTouchEvent calls it
		// unconditionally.
		detector = new GestureDetector(mContext, this);
	}

	private void initData() {
		join = (TextView) findViewById(R.id.btn_join);
		join.setOnClickListener(this);
		String wktId = getIntent().getStringExtra("wktId");
		type = getIntent().getStringExtra("type");
		// initFragment and initView run only from this request's success callback, so the tabs
		// stay empty until the detail loads.
		getOldClassDetail(wktId);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches go to the detector before normal dispatch, so scrolls that the pager's children
		// consume still reach onScroll; the detector's return value is ignored.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void initView() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.review_tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new WeClassReviewAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Converts 4 dp to pixels, e.g. 8 px at a display density of 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabs.setViewPager(pager);
	}

	private void initFragment() {
		// The player is added only when the class has an audio address; otherwise the mediaNav
		// container keeps its layout content.
		if (!TextUtils.isEmpty(wkt.audio)) {
			mediaPlayer = WeClassReviewMediaPlayerFragment.newInstance(wkt.audio, wkt.name, wkt.id);
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// This runs from a network callback that may arrive after the state is saved, when a
			// plain commit would throw.
			transaction.replace(R.id.mediaNav, mediaPlayer, "MediaPlayer").commitAllowingStateLoss();
		}
		// These instances must exist before initView builds the adapter, which hands them out
		// directly; the success callback keeps that order.
		questionFragment = WeClassReviewQuestionFragment.newInstance(wkt.historyContent);
		catalogueFragment = WeClassReviewCatalogueFragment.newInstance(wkt);
		join.setVisibility(View.VISIBLE);
		if (!wkt.isMember) {
			join.setText(mContext.getResources().getString(R.string.weclass_catalog_auth_join));
		} else {
			join.setText(mContext.getResources().getString(R.string.weclass_catalog_auth_group_chat));
		}
	}

	private void getOldClassDetail(String id) {
		showProgressDialog(false);
		new GETTRequest("/wkt/history/:id", id,
				new HTTPResponseListener<YGWkt>() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						hideProgressDialog();
						// On error `wkt` stays null and no fragments or tabs are built; a later
						// tap on the join button then reaches joinGroup, which returns at once.
						super.onErrorResponse(volleyError);
					}

					@Override
					public void onSuccess(YGWkt data) {
						hideProgressDialog();
						if (data != null) {
							wkt = data;
							initFragment();
							initView();
						}
					}
				});
	}

	/**
	 * Two fixed pages with titles from resources: position 0 is the questions fragment and every
	 * other position is the catalogue.
	 */
	private class WeClassReviewAdapter extends FragmentPagerAdapter {
		String[] titles;

		public WeClassReviewAdapter(FragmentManager fm) {
			super(fm);
			titles = new String[]{getResources().getString(R.string.weclass_qa_tab),
													   getResources().getString(R.string.weclass_catalog_tab)};
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			if (position == 0) {
				f = questionFragment;
			} else {
				f = catalogueFragment;
			}
			return f;
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_join:
				// No logged-in user goes to the login screen; a user without chat credentials is
				// bound first; a member opens the chat, logging into chat first if needed; anyone
				// else tries to join the group.
				YGUser user = ValmevexApplication.valmevexApplication.getYgUser();
				if (user != null) {
					if (user.huanxin == null) {
						bindHX();
					} else if (wkt != null && wkt.isMember) {
						if (EMChat.getInstance().isLoggedIn()) {
							startGroupChat();
						} else {
							loginHX(user);
						}
					} else {
						// The passed text is shown if the join request fails for any reason except
						// status 409.
						joinGroup(mContext.getResources().getString(R.string.weclass_catalog_auth_join_error));
					}
				} else {
					pushActivity(LoginActivity.class);
				}
				break;
		}
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float v, float v2) {
		if (join != null && join.getVisibility() == View.VISIBLE) {
			if (v2 > 1 && isVisibility) {
				isVisibility = false;
				ObjectAnimator.ofFloat(join, "translationY", 0, join.getMeasuredHeight()).start();
			} else if (v2 < 1 && !isVisibility) {
				isVisibility = true;
				ObjectAnimator.ofFloat(join, "translationY", join.getTranslationY(), 0).start();
			}
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
	}

	/**
	 * Posts empty parameters, stores the returned user as the application's current user, then
	 * logs into chat with the credentials it carries.
	 */
	private void bindHX() {
		HTTPRequestParams params = new HTTPRequestParams();
		new POSTRequest("/user/hx", params, params.getQueryObject(),
				new HTTPResponseListener<YGUser>() {
					@Override
					public void onSuccess(YGUser data) {
						if (data != null) {
							ValmevexApplication.valmevexApplication.setYgUser(data);
							loginWithUser(data.huanxin.username, data.huanxin.password);
						}
					}
				});
	}

	/**
	 * Used when the stored user already has chat credentials and is a member; on success it opens
	 * the group chat, -1001 shows a network failure, and other codes stay silent.
	 */
	private void loginHX(final YGUser user) {
		UserUtils.loginHX(mContext, user.huanxin.username, user.huanxin.password, new UserUtils.HXLoginListener() {

			@Override
			public void onSuccess() {
				startGroupChat();
			}

			@Override
			public void onFail(int errorCode, String error) {
				switch (errorCode) {
					case -1001:
						ToastUtils.showNetFail(mContext);
						break;
				}
			}
		});
	}

	/**
	 * Limits loginWithUser to one automatic retry; it is cleared on success and after the second
	 * failure, so the next tap gets a fresh retry.
	 */
	private boolean hxLoginRetried = false;

	private void loginWithUser(final String username, final String password) {
		UserUtils.loginHX(mContext, username, password, new UserUtils.HXLoginListener() {
			@Override
			public void onSuccess() {
				hxLoginRetried = false;
				// Membership is checked again after login, since bindHX is reached before the
				// membership branch in onClick.
				if (wkt.isMember) {
					startGroupChat();
				} else {
					joinGroup(mContext.getResources().getString(R.string.weclass_catalog_auth_join_error));
				}
			}

			@Override
			public void onFail(final int errorCode, String error) {
				switch (errorCode) {
					// Code 0 starts one more login with the same credentials; a second code 0
					// stops. -1001 shows a network failure. Other codes are ignored.
					case 0:
						if (!hxLoginRetried) {
							hxLoginRetried = true;
							loginWithUser(username, password);
						} else {
							hxLoginRetried = false;
						}
						break;
					case -1001:
						ToastUtils.showNetFail(mContext);
						break;
				}
			}
		});
	}

	/**
	 * Returns silently without class detail or a group. The request is sent from a new thread, and
	 * the toast and chat steps post their UI work with runOnUiThread, so they work whichever
	 * thread the listener calls back on.
	 */
	private void joinGroup(final String error) {
		if (wkt == null || wkt.group == null) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				new POSTRequest("/wkt/group/:id/members".replace(":id", wkt.group.id),
						new HTTPRequestParams(), new HTTPResponseListener<JSONObject>() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A missing network response counts as status 0 and shows the passed
						// message; 409 shows the already-joined message.
						switch (volleyError.networkResponse == null ? 0 : volleyError.networkResponse.statusCode) {
							case 409:
								showLongToast(mContext.getResources().getString(R.string.weclass_catalog_auth_repeat_join));
								break;
							default:
								showLongToast(error);
								break;
						}
					}

					@Override
					public void onSuccess(JSONObject data) {
						if (data != null) {
							// Marks membership locally so the next tap goes straight to the chat
							// branch.
							wkt.isMember = true;
							startGroupChat();
						} else {
							showLongToast(error);
						}
					}
				});
			}
		}).start();
	}

	private void showLongToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Needs `wkt` and its group to be non-null. Request code 1 ties the chat's result to
	 * onActivityResult, and the button label switches to the group chat text.
	 */
	private void startGroupChat() {
		Intent chatIntent = new Intent(mContext, ChatActivity.class);
		chatIntent.putExtra("chatType", 2);
		chatIntent.putExtra("wktId", wkt.id);
		chatIntent.putExtra("groupId", wkt.group.hxId);
		chatIntent.putExtra("WktIsAdminKey", wkt.isAdmin);
		chatIntent.putExtra("GroupChatNoticeTitleKey", wkt.group.noticeTitle);
		chatIntent.putExtra("GroupChatNoticeContentKey", wkt.group.noticeContent);
		chatIntent.putExtra("GroupName", wkt.group.name);
		chatIntent.putExtra("weGroupID", wkt.group.id);
		startActivityForResult(chatIntent, 1);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				join.setText(mContext.getResources().getString(R.string.weclass_catalog_auth_group_chat));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// When opened from a push and this is the only tracked activity, back opens the home
		// screen instead of leaving the app.
		if (NotificationConfig.PUSH_TYPE.equals(type) && isBackTraceEmpty()) {
			pushActivity(HomeActivity.class);
		} else {
			super.onBackPressed();
		}
	}

	//判断回退是最后一个页面
	private boolean isBackTraceEmpty() {
		boolean result = false;
		if (mContext != null) {
			List<?> activityList = ValmevexApplication.valmevexApplication.getActivitieList();
			// A null list or more than one activity gives false; zero or one gives true; a null
			// context also gives false.
			if (activityList == null || activityList.size() > 1) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
}
