/*
 * Signs a user in, either with account and password or through QQ, Sina Weibo or WeChat
 * authorization, then stores the returned user and logs into the chat service. Password login
 * checks the fields in checkLogin, then login posts them to /auth/local/signin. A third-party
 * button clears any stored platform account and calls showUser. onComplete then passes to
 * completeThirdPartyLogin, which builds a nested body from the platform's stored data and posts it
 * to the same path. Both success paths run updateUserInfo, set up schedules and push, and finish
 * the activity. The three Platform fields, isWechatLogin and hxLoginRetried are shared state
 * across these callbacks.
 */
package cn.valmevex.mydoctor.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.RegisterActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.DemoHXSDKHelper;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.PlatformTypeEnum;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.StaticScheduleUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.utils.tools.SharePreHelper;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.LogUtils;
import com.easemob.chat.EMChat;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback, PlatformActionListener {
	/**
	 * Fetched in init3rdAccount. exitThirdLogin refetches a null handle or else removes its stored
	 * account, so each button press asks for authorization again.
	 */
	private Platform qqPlat, weChatPlat, sinaPlat;
	private EditText etAccount, etPassword;
	private TextView tvForgetPass, tvRegister;
	private Button btnLogin;
	private ImageButton btnQQ, btnSina, btnWeChat;

	/**
	 * Written only in initData, from the intent's phoneNumber extra.
	 */
	private String phoneNumber = "";

	private SharePreHelper spHelper;

	/**
	 * Codes sent through UIHandler to handleMessage. MSG_USER_ID_FOUND is matched there but never
	 * sent by this class.
	 */
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private static final int MSG_USER_ID_FOUND = 1;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets the next onResume read a phoneNumber extra from the new
		// intent. Without it, getIntent would keep returning the first one.
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
		initListener();
		// initListener must follow initView because it attaches to the views found there.
		// init3rdAccount follows ShareSDK.initSDK, which also runs in initView.
		init3rdAccount();
	}

	/**
	 * 页面显示时刷新数据并开始统计
	 */
	@Override
	public void onResume() {
		// This runs on every resume. The account field is filled from a "phoneNumber" extra only
		// once, and the extra is then removed so typed input is kept on later resumes.
		initData();
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("LoginActivity");
		StatService.onPageStart(this, mContext.getResources().getString(
				R.string.login_button));
	}

	/**
	 * 页面离开时结束统计
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("LoginActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(
				R.string.login_button));
	}

	@Override
	protected void onDestroy() {
		// Pairs with ShareSDK.initSDK in initView.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.ygl_activity_login;
	}

	/**
	 * 标题栏显示调用
	 */
	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.login_button));
	}

	/**
	 * view 初始化
	 */
	private void initView() {
		mContext = this;
		spHelper = SharePreHelper.getSpHelper(getApplicationContext());
		etAccount = (EditText) findViewById(R.id.et_account);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		tvRegister = (TextView) findViewById(R.id.tv_register);
		tvForgetPass = (TextView) findViewById(R.id.tv_forgetpwd);
		btnQQ = (ImageButton) findViewById(R.id.btn_qq);
		btnSina = (ImageButton) findViewById(R.id.btn_sina);
		btnWeChat = (ImageButton) findViewById(R.id.btn_weixin);

		// Must run before init3rdAccount asks ShareSDK for platforms.
		ShareSDK.initSDK(mContext);

	}

	/**
	 * 事件监听
	 */
	private void initListener() {
		btnLogin.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvForgetPass.setOnClickListener(this);
		btnQQ.setOnClickListener(this);
		btnSina.setOnClickListener(this);
		btnWeChat.setOnClickListener(this);
	}

	/**
	 * 返回、跳转页处理
	 */
	@Override
	public void onBackPressed() {
		// Closes the progress dialog before the activity goes away.
		hideProgressDialog();
		super.onBackPressed();
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("phoneNumber")) {
			phoneNumber = intent.getStringExtra("phoneNumber");
			etAccount.setText(phoneNumber);
			intent.removeExtra("phoneNumber");
		}
		// Reapplied on every resume, since initData runs from onResume.
		StringsUtils.inputFilterSpace(etPassword);
	}

	/**
	 * View.OnClickListener.onClick
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_register: // 注册按钮
			Intent intent = new Intent(mContext, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_forgetpwd: // 忘记密码启动修改密码逻辑处理
			startActivity(new Intent(mContext, ForgetPwdActivity.class));
			break;
		case R.id.btn_login: // 登录

			// checkLogin shows its own warning and returns false, so the dialog appears only when
			// a request is really sent.
			if (checkLogin()) {
				showProgressDialog();
				login();
			}
			break;
		case R.id.btn_qq: // QQ钮登录
			// Clears any cached QQ account before authorizing, so the user must authorize again
			// rather than reuse a stored token.
			exitThirdLogin();
			if (HttpRequestUtils.CheckNetWork()) {
				showProgressDialog();
				authorize(qqPlat);
			}
			break;
		case R.id.btn_sina: // 新浪登录（微博）
			exitThirdLogin();
			if (HttpRequestUtils.CheckNetWork()) {
				showProgressDialog();
				authorize(sinaPlat);
			}
			break;
		case R.id.btn_weixin: // 微信登录
			exitThirdLogin();
			if (HttpRequestUtils.CheckNetWork()) {
				showProgressDialog();
				// Lets onStop close the dialog once the activity stops during the WeChat flow.
				isWechatLogin = true;
				authorize(weChatPlat);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 登录操作
	 */
	public void login() {

		// Uses the same getters as checkLogin, so an account with Chinese characters is sent
		// URL-encoded.
		String myAccountStr = getAccountStr();
		String myPasswordStr = getPasswordStr();

		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("login", myAccountStr);
		params.addParameter("password", myPasswordStr);

		// The body is params.getQueryObject(), which carries the login and password just added.
		new POSTRequest("/auth/local/signin", params,
				params.getQueryObject(), new HTTPResponseListener<YGUser>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						hideProgressDialog();
					}

					@Override
					public void onSuccess(YGUser responseJson) {
						hideSoftKeyboard();
						// Saves the user and may start the chat login before the activity
						// finishes.
						updateUserInfo(responseJson);
						StaticScheduleUtils.setAllStaticSchedulesWithoutDB();
						ValmevexApplication.getApplication().initXGPush();
						hideProgressDialog();
						ToastUtils.showSuccess(mContext, mContext.getResources()
								.getString(R.string.wlan_login_success));
						LoginActivity.this.finish();
					}
				});
	}

	/**
	 * 检测登录 账号、密码等
	 * 
	 * @return boolean
	 */
	public boolean checkLogin() {

		// Stays false unless every check passes and the network check succeeds. For example,
		// password "abc12" (5 chars) fails the 6–16 length rule, while "abc123" passes it.
		boolean login = false;

		String myAccountStr = getAccountStr();
		String myPasswordStr = getPasswordStr();

		String warningMessage = getResources().getString(
				R.string.lab_password_tips);
		// Only the first failing check shows a warning, in this order: account empty, password
		// length, Chinese in the password.
		if (TextUtils.isEmpty(myAccountStr)) {
			ToastUtils.showWarning(
					mContext,
					mContext.getResources().getString(
							R.string.login_tips_account));
		} else if (TextUtils.isEmpty(myPasswordStr) || myPasswordStr.length() < 6
				|| myPasswordStr.length() > 16) {
			ToastUtils.showWarning(mContext, warningMessage);
		} else if (StringsUtils.isHasChinese(myPasswordStr)) {
			ToastUtils.showWarning(
					mContext,
					mContext.getResources().getString(
							R.string.login_pwdcannotchinese));
		} else {
			if (HttpRequestUtils.CheckNetWork()) {
				login = true;
			}
		}
		return login;
	}

	/**
	 * 获取账户 输入框字符串
	 * 
	 * @return
	 */
	public String getAccountStr() {
		String myAccountStr = etAccount.getText().toString().trim();
		// Chinese text is percent-encoded as UTF-8, e.g. "张" becomes "%E5%BC%A0". If encoding
		// throws, the trimmed raw text is returned.
		if (StringsUtils.isHasChinese(myAccountStr)) {
			try {
				myAccountStr = URLEncoder.encode(myAccountStr, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return myAccountStr;
	}

	/**
	 * 获取密码 输入框字符串
	 * 
	 * @return
	 */
	public String getPasswordStr() {
		// Trimmed, so leading or trailing spaces do not count toward the 6–16 length.
		return etPassword.getText().toString().trim();
	}

	/**
	 * android.os.Handler.Callback.handleMessage
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USER_ID_FOUND: {
			LogUtils.e("用户信息已存在，正在跳转登录操作…");

		}
			break;
		case MSG_LOGIN: {
			ToastUtils.showSuccess(mContext, getResources().getString(R.string.wlan_login_success));
			hideProgressDialog();
		}
			break;
		case MSG_AUTH_CANCEL: {
			ToastUtils.show(mContext,
					getResources().getString(R.string.auth_cancel));
			LogUtils.e("授权操作已取消");
			hideProgressDialog();
		}
			break;
		case MSG_AUTH_ERROR: {
			ToastUtils.show(mContext,
					getResources().getString(R.string.auth_error));
			hideProgressDialog();
			LogUtils.e("授权操作遇到错误，可能原因：微信登录，需要微信客户端");
		}
			break;
		case MSG_AUTH_COMPLETE: {
			LogUtils.e("授权成功，正在跳转登录操作…");
		}
			break;
		}
		// Returns false in every case. The work happens in the side effects of each branch.
		return false;
	}

	/**
	 * PlatformActionListener.onCancel 第三方授权取消
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		hideProgressDialog();
		// The dialog closes for any action. The cancel toast is shown only for the user-info
		// action started by showUser in authorize.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * 微信登录点击后处理
	 */
	@Override
	protected void onStop() {
		// During the WeChat flow the activity may stop as another app comes to the front. The
		// dialog is closed then and the flag reset, so later stops do nothing.
		if (isWechatLogin) {
			hideProgressDialog();
			isWechatLogin = false;
		}
		super.onStop();
	}

	private boolean isWechatLogin = false;

	/**
	 * PlatformActionListener.onComplete 第三方授权完成
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {

		// Only the user-info action goes on to the server login. Other actions leave the dialog as
		// it is.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);

			hideProgressDialog();

			completeThirdPartyLogin(platform);
		}
	}

	/**
	 * 第三方登录
	 */
	private void completeThirdPartyLogin(Platform platform) {
		PlatformDb platDB = platform.getDb();
		final String platName = platform.getName();

		String platType = "";
		// Maps the ShareSDK platform name to the provider value. Any other name leaves platType as
		// initialized.
		if ("SinaWeibo".equals(platName)) {
			platType = PlatformTypeEnum.Weibo.getValue();
		} else if ("Wechat".equals(platName)) {
			platType = PlatformTypeEnum.Wechat.getValue();
		} else if ("QQ".equals(platName)) {
			platType = PlatformTypeEnum.QQ.getValue();
		}

		String identifier = platDB.getUserId();
		String accessToken = platDB.getToken();
		// The stored expiry, read as epoch milliseconds, is formatted as "yyyy-MM-dd HH:mm:ss" for
		// the tokens map.
		String expires = DateUtils.dateFormat(new Date(Long.valueOf(platDB
				.getExpiresTime())), "yyyy-MM-dd HH:mm:ss");
		Log.v("TOK:", expires);
		String nickName = platDB.getUserName();

		// Defaults to true. Any gender value other than "f", including null, stays true.
		boolean gender = true;
		if ("m".equals(platDB.getUserGender())) {
			gender = true;
		} else if ("f".equals(platDB.getUserGender())) {
			gender = false;
		}
		String avatar = platDB.getUserIcon();

		final YGUser user = new YGUser();
		user.avatar = avatar;
		user.gender = gender;
		user.nickName = nickName;

		HTTPRequestParams params = new HTTPRequestParams();
		Map<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put("accessToken", accessToken);
		tokenMap.put("expires", expires);

		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("nickName", user.nickName);
		// Sent as the text "true" or "false".
		userMap.put("gender", user.gender + "");
		userMap.put("avatar", user.avatar);

		// Body shape: provider, identifier, tokens {accessToken, expires} and user {nickName,
		// gender, avatar}.
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("provider", platType);
		bodyMap.put("identifier", identifier);
		bodyMap.put("tokens", tokenMap);
		bodyMap.put("user", userMap);

		HTTPResponseListener<YGUser> listener = new HTTPResponseListener<YGUser>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				hideProgressDialog();
			}

			@Override
			public void onSuccess(YGUser responseJson) {
				// Queues MSG_LOGIN so handleMessage shows the success toast through UIHandler.
				login(platName);
				updateUserInfo(responseJson);
				StaticScheduleUtils.setAllStaticSchedulesWithoutDB();
				ValmevexApplication.getApplication().initXGPush();
				hideProgressDialog();
				finish();
			}
		};

		// params holds no parameters here; all data goes in bodyMap, posted to the same path as
		// password login.
		new POSTRequest("/auth/local/signin", params, bodyMap, listener);
	}

	/**
	 * 退出第三方账号授权登录
	 */
	private void exitThirdLogin() {
		// A handle that was null is only fetched, not cleared, on this call. A handle that already
		// exists has its account removed if it is valid.
		if (qqPlat == null) {
			qqPlat = ShareSDK.getPlatform(mContext, QQ.NAME);
		} else if (qqPlat.isValid()) {
			qqPlat.removeAccount(true);
		}

		if (sinaPlat == null) {
			sinaPlat = ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
		} else if (sinaPlat.isValid()) {
			sinaPlat.removeAccount(true);
		}

		if (weChatPlat == null) {
			weChatPlat = ShareSDK.getPlatform(LoginActivity.this, Wechat.NAME);
		} else if (weChatPlat.isValid()) {
			weChatPlat.removeAccount(true);
		}
	}

	/**
	 * 第三方平台初始化
	 */
	private void init3rdAccount() {
		qqPlat = ShareSDK.getPlatform(LoginActivity.this, QQ.NAME);
		sinaPlat = ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
		weChatPlat = ShareSDK.getPlatform(LoginActivity.this, Wechat.NAME);
	}

	/**
	 * 3rd授权登录
	 */
	private void authorize(Platform platform) {
		// The listener is set before showUser so the cancel, error and complete callbacks reach
		// this activity. showUser(null) asks for the current user, reported as ACTION_USER_INFOR.
		platform.setPlatformActionListener(this);
		platform.SSOSetting(false);
		platform.showUser(null);
		// The WeChat client check comes after showUser has been called. If no client is found, a
		// toast is shown and the dialog closed.
		if (platform == weChatPlat) {
			boolean isClientValid = platform.isClientValid();
			if (!isClientValid) {
				ToastUtils.show(mContext, getResources().getString(R.string.weixin_not_installed));
				hideProgressDialog();
			}
		}
	}

	/**
	 * PlatformActionListener.onError 第三方授权出错
	 */
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		hideProgressDialog();
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		// The stack trace is printed for every action, not only user-info.
		t.printStackTrace();
	}

	/**
	 * 第三方登录完成
	 * 
	 * @param platName
	 */
	private void login(String platName) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		// handleMessage never reads obj, so the platform name has no effect there.
		msg.obj = platName;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * 更新用户信息
	 */
	public void updateUserInfo(YGUser user) {
		// The user is saved first. The chat login runs only when the response carries huanxin
		// credentials.
		UserUtils.saveUser(user);
		if (user.huanxin != null) {
			if (EMChat.getInstance().isLoggedIn()) {
				String hxId = DemoHXSDKHelper.getInstance().getHXId();
				// Nothing happens when the chat session already belongs to the same username.
				// Otherwise it logs out and logs in with the new credentials.
				if (TextUtils.isEmpty(hxId) || !hxId.equals(user.huanxin.username)) {
					UserUtils.logoutHX();
					loginWithUser(user.huanxin.username,
							user.huanxin.password);
				}
			} else {
				loginWithUser(user.huanxin.username, user.huanxin.password);
			}
		}
	}

	/**
	 * Set before the retry so a second code-0 failure stops. It is reset on success or after that
	 * second failure, so a later login gets one retry again.
	 */
	private boolean hxLoginRetried = false;

	private void loginWithUser(final String username, final String password) {
		UserUtils.loginHX(mContext, username, password,
				new UserUtils.HXLoginListener() {

					@Override
					public void onSuccess() {
						hxLoginRetried = false;
					}

					@Override
					public void onFail(int errorCode , String msg) {
						switch (errorCode) {
							case -1001:
								ToastUtils.showNetFail(mContext);
								break;
							// Code 0 retries once with the same credentials; a second failure
							// stops. Code -1001 shows a network toast. Other codes are ignored.
							case 0:
								// 重新尝试登录
								if (!hxLoginRetried) {
									hxLoginRetried = true;
									loginWithUser(username, password);
								} else {
									hxLoginRetried = false;
								}
								break;
							default :
								break;
						}
					}
				});
	}
}
