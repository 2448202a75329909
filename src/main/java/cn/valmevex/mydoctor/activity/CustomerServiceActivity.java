/*
 * Shows a help page with a list of common questions from "/faq", a support phone number from
 * "/static", and a feedback entry that opens ChatActivity once a chat-SDK login has succeeded. The
 * FAQ request, the phone request and checkHXKF each open the shared loading dialog, and it closes
 * only after each has reported back, through the showTime/hideTime counters. checkHXKF picks the
 * chat identity: the logged-in user's chat account, or the device ID when there is none. The
 * login, register and retry callbacks set canChat, which decides whether a feedback click opens
 * the chat or offers a retry dialog.
 */
package cn.valmevex.mydoctor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.CustomerServiceListAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.DemoHXSDKHelper;
import cn.valmevex.mydoctor.easemob.activity.ChatActivity;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGCommonQuestion;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DeviceUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.utils.UserUtils.HXLoginListener;
import cn.valmevex.mydoctor.utils.UserUtils.HXRegisterListener;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.DialogFactory.OnWhichListener;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.easemob.chat.EMChat;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceActivity extends BaseActivity implements OnClickListener{

	private ExpandableListView edl_qa;
	private List<String> groupArray;
	private List<String> childArray;
	private CustomerServiceListAdapter adapter;
	private LinearLayout ll_feedback;
	private LinearLayout ll_phoneService;
	private Button btn_feedback;
	private Button btn_phone;
	/**
	 * True only after a chat login succeeds or an existing SDK session already matches the chosen
	 * identity; read by onClick for the feedback entries.
	 */
	private boolean canChat;
	private boolean hasClick;
	private String phoneNumberInService;
	/**
	 * Static, so its value is shared by every instance; showFeedBackNotice reads it on each
	 * resume.
	 */
	public static boolean hasFeedBackNotice;
	private ImageView ivNotice;

	private int showTime = 0;
	private int hideTime = 0;
	private HashMap<String, String> map = new HashMap<String, String>();
	
	@Override
	protected int getLayoutID() {
		return R.layout.activity_customer_service_qa;
	}

	/**
	 * Counts each request that wants the dialog but creates the dialog at most once, so
	 * overlapping requests share one dialog.
	 */
	public void showProgressDialog() {
		showTime++;
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, "", true);
		}
		mProgressDialog.setCancelable(false);
	}

	public void hideProgressDialog() {
		hideTime++;
		// The dialog stays up until the hides catch up with the shows. Example: onCreate makes
		// three shows (GetInfo, GetPhoneNumber, checkHXKF), so the dialog closes on the third
		// hide, whichever request finishes last.
		if (hideTime >= showTime) {
			super.hideProgressDialog();
		}
	}

	/**
	 * Posts the hide to the UI thread, so network callbacks can call it whichever thread they run
	 * on.
	 */
	public void hideProgressDialogOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		// Views are looked up first because initData's callbacks and addListener use edl_qa and
		// the other fields.
		initView();
		initTitleView();
		initData();
		addListener();
		checkHXKF();
	}

	/**
	 * If the SDK session is already logged in under the wanted name, it goes straight to the chat.
	 * Otherwise it logs that session out and logs in again, so the chat never runs under another
	 * account.
	 */
	private void checkHXKF() {
		showProgressDialog();
		YGUser user = ValmevexApplication.getApplication().getYgUser();
		// Without a user or the user's chat account, the device ID is the identity.
		if (user == null || user.huanxin == null) {
			if (EMChat.getInstance().isLoggedIn()) {
				String chatName = DemoHXSDKHelper.getInstance().getHXId();
				if (!TextUtils.isEmpty(chatName) && chatName.equals(DeviceUtils.getDeviceID())) {
					canChat = true;
					hideProgressDialog();
					pushActivity(ChatActivity.class);
				} else {
					UserUtils.logoutHX();
					loginWithoutUser();
				}
			} else {
				loginWithoutUser();
			}
		} else {
			if (EMChat.getInstance().isLoggedIn()) {
				String chatName = DemoHXSDKHelper.getInstance().getHXId();
				if (!TextUtils.isEmpty(chatName) && chatName.equals(user.huanxin.username)) {
					canChat = true;
					hideProgressDialog();
					pushActivity(ChatActivity.class);
				} else {
					UserUtils.logoutHX();
					loginWithUser(user.huanxin.username, user.huanxin.password);
				}
			} else {
				loginWithUser(user.huanxin.username, user.huanxin.password);
			}
		}
	}

	/**
	 * Shared by both login paths. It is reset on success and after the second code-0 failure, so
	 * each new attempt again gets one retry.
	 */
	private boolean hxLoginRetried = false;

	/**
	 * Code 0 retries the same login once; a second one ends loading with a network-failure toast.
	 * Any other failure tries to register the device account, which then calls this method again.
	 */
	private void loginWithoutUser() {
		// The device ID serves as both username and password, matching the account registerHX
		// creates.
		final String phoneIMEI = DeviceUtils.getDeviceID();
		UserUtils.loginHX(mContext, phoneIMEI, phoneIMEI, new HXLoginListener() {
			@Override
			public void onSuccess() {
				hxLoginRetried = false;
				canChat = true;
				hideProgressDialog();
			}

			@Override
			public void onFail(int code, String message) {
				switch (code) {
				case 0:
					if (!hxLoginRetried) {
						hxLoginRetried = true;
						loginWithoutUser();
					} else {
						hxLoginRetried = false;
						toastNetWorkFail();
					}
					break;
				default:
					registerHX();
					break;
				}
			}
		});
	}

	/**
	 * Unlike loginWithoutUser, no failure here leads to registration, because these credentials
	 * come from the user record.
	 */
	private void loginWithUser(final String username, final String password) {
		UserUtils.loginHX(mContext, username, password, new HXLoginListener() {
			@Override
			public void onSuccess() {
				hxLoginRetried = false;
				canChat = true;
				hideProgressDialog();
			}

			@Override
			public void onFail(int code, String message) {
				// Code 0 retries once with the same credentials. A second code 0 and other codes
				// end loading with a network-failure toast.
				switch (code) {
				case 0:
					if (!hxLoginRetried) {
						hxLoginRetried = true;
						loginWithUser(username, password);
					} else {
						hxLoginRetried = false;
						toastNetWorkFail();
					}
					break;
				default:
					toastNetWorkFail();
					break;
				}
			}
		});
	}

	/**
	 * Registers the device-ID account. On success, or on code -1015, it goes back to
	 * loginWithoutUser. Code -1001 ends with a network toast, and any other code ends loading with
	 * chat disabled.
	 */
	private void registerHX() {
		final String phoneIMEI = DeviceUtils.getDeviceID();
		UserUtils.registerHX(mContext, phoneIMEI, phoneIMEI, new HXRegisterListener() {

			@Override
			public void onSuccess() {
				loginWithoutUser();
			}

			@Override
			public void onFail(int code, String message) {
				switch (code) {
				case -1001:
					toastNetWorkFail();
					break;
				case -1015:
					// account already registered, log in with it
					loginWithoutUser();
					break;
				default:
					// Leaving canChat false makes a later feedback click show the retry dialog
					// instead of opening the chat.
					canChat = false;
					hideProgressDialog();
					break;
				}
			}
		});
	}

	/**
	 * Balances one show of the loading dialog and shows the toast, both on the UI thread.
	 */
	private void toastNetWorkFail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				ToastUtils.showNetFail(mContext);
			}
		});
	}

	private void initData() {
		// The lists exist before the requests start, so the FAQ callback can append to them.
		groupArray = new ArrayList<String>();
		childArray = new ArrayList<String>();
		GetInfo();
		GetPhoneNumber();
	}

	private void GetInfo() {
		showProgressDialog();
		HTTPRequestParams params = new HTTPRequestParams();
		new GETTRequest("/faq", params, new HTTPResponseListener<ArrayList<YGCommonQuestion>>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				hideProgressDialogOnUI();
			}

			@Override
			public void onSuccess(ArrayList<YGCommonQuestion> result) {
				// The adapter is rebuilt and reset for every item, so after the loop it covers all
				// questions. A null or empty result leaves the list without an adapter.
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						groupArray.add(result.get(i).question);
						childArray.add(result.get(i).answer);
						adapter = new CustomerServiceListAdapter(mContext, groupArray, childArray);
						edl_qa.setAdapter(adapter);
					}
				}
				// Hides on both success and error, so each show from this request is balanced.
				hideProgressDialogOnUI();
			}
		});
	}

	/**
	 * 获取客服电话
	 */
	private void GetPhoneNumber() {
		showProgressDialog();
		HTTPRequestParams requestParams = new HTTPRequestParams();
		new GETTRequest("/static", requestParams, new HTTPResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				hideProgressDialogOnUI();
			}

			@Override
			public void onSuccess(String jsonStr) {
				// The number sits at data.contact.phoneNumber. getString on a nested object
				// returns its JSON text, so each level parses whether the server sends an object
				// or a JSON string.
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					jsonObject = new JSONObject(jsonObject.getString("data"));
					jsonObject = new JSONObject(jsonObject.getString("contact"));
					phoneNumberInService = jsonObject.getString("phoneNumber");
					hideProgressDialogOnUI();
				} catch (JSONException e) {
					// On a parse failure phoneNumberInService stays as it was (null at first), and
					// a phone click then shows the warning instead of dialing.
					e.printStackTrace();
					hideProgressDialogOnUI();
				}
			}
		});
	}

	private void addListener() {
		ll_feedback.setOnClickListener(this);
		ll_phoneService.setOnClickListener(this);
		btn_feedback.setOnClickListener(this);
		btn_phone.setOnClickListener(this);

		edl_qa.setGroupIndicator(null);
		edl_qa.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every other group on expansion, so at most one answer is open at a
				// time.
				for (int i = 0; i < edl_qa.getExpandableListAdapter().getGroupCount(); i++) {
					if (groupPosition != i) {
						edl_qa.collapseGroup(i);
					}
				}

			}
		});
	}

	private void initView() {
		ll_feedback = (LinearLayout) findViewById(R.id.ll_feedback);
		ll_phoneService = (LinearLayout) findViewById(R.id.ll_phoneService);
		btn_feedback = (Button) findViewById(R.id.btn_feedback);
		btn_phone = (Button) findViewById(R.id.btn_phone);
		edl_qa = (ExpandableListView) this.findViewById(R.id.edl_qa);
		ivNotice = (ImageView) findViewById(R.id.iv_notice);
	}

	@Override
	public void onClick(View v) {
		// Every click logs the help event first. Phone clicks then log a second event below.
		map.clear();
		map.put("Help", "Help");
		MobclickAgent.onEvent(mContext, "Setting", map);
		StatService.onEvent(mContext, "Help", "问题反馈");
		if (v.getId() == R.id.ll_feedback || v.getId() == R.id.btn_feedback) {
			// hasClick is set and cleared within this same call, so only canChat decides this
			// branch.
			if (canChat && !hasClick) {
				hasClick = true;
				pushActivity(ChatActivity.class);
				hasClick = false;
			} else {
				hasClick=false;
				String content = mContext.getResources().getString(R.string.login_no_chat);
				String confirmText = mContext.getResources().getString(R.string.comm_retry);
				String cancelText = mContext.getResources().getString(R.string.comm_give_up);
				// The retry dialog reruns checkHXKF only when the listener receives CHOOSE_CANCEL.
				// Any other choice just closes it.
				DialogFactory.showCommDialog(mContext, "", content, confirmText, cancelText, true,
						new OnWhichListener() {
							@Override
							public void onConfirmClick(int which) {
								if (which == OnWhichListener.CHOOSE_CANCEL) {
									checkHXKF();
								}
							}
						});
			}
		} else if (v.getId() == R.id.ll_phoneService || v.getId() == R.id.btn_phone) {
			map.clear();
			map.put("Question_Setting", "Question_Setting");
			MobclickAgent.onEvent(mContext, "Setting", map);
			StatService.onEvent(mContext, "Help", "帮助");
			// The string "null" is rejected as well, since getString returns that text for a JSON
			// null phone number.
			if (TextUtils.isEmpty(phoneNumberInService) || "null".equals(phoneNumberInService) || phoneNumberInService == null) {
				ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.cant_get_phone_number));
				return;
			} else {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumberInService));
				startActivity(intent);
			}
		}
	}

	private void initTitleView() {
		navigationBar.setTitle(mContext.getResources().getString(R.string.help));
		navigationBar.showBackButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the red dot reflects the static flag's current value when the
		// user returns.
		showFeedBackNotice();
		StatService.onPageStart(this, mContext.getResources().getString(R.string.help));
		hasClick =false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.help));
	}

	/**
	 * 显示反馈小红点
	 */
	public void showFeedBackNotice() {
		if (hasFeedBackNotice) {
			ivNotice.setVisibility(View.VISIBLE);
		} else {
			ivNotice.setVisibility(View.GONE);
		}
	}
}
