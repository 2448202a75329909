/*
 * Registers a new account from a phone number, a four-character SMS code and a password. Tapping
 * the get-code button checks the network and the number's format, then asks the server whether the
 * number is taken; only an unused number gets a code sent, which then starts a 30-second lockout
 * on the button. Because IS_LOCAL is true, an SMS content observer (through mHandler) and an SMS
 * broadcast receiver (through listener) are registered in initData and removed in onDestroy; both
 * can fill in the received code. Tapping next validates every field before posting the signup, and
 * on success it stores the user, opens the home screen and closes this one.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.SMSUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.utils.tools.SMSBroadcastReceiver;
import cn.valmevex.mydoctor.utils.tools.SMSContentObserver;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements OnClickListener {
	/**
	 * Set to this activity in onCreate before any other setup, so every later use of it reads
	 * resources from this activity.
	 */
	private Context mContext;
	private EditText phoneNum_et;
	private EditText vercode_et;
	private EditText pwd_et;
	private TextView getVercode_btn;
	private TextView warn_tv;
	private Button nextStep_btn;
	/**
	 * phone and verCode are overwritten on every click; password is read only when next is tapped.
	 */
	private String phone = "";
	private String verCode = "";
	private String password = "";
	/**
	 * Chooses both whether the SMS observer and receiver are registered and which smsService value
	 * goes with the signup request.
	 */
	private static final boolean IS_LOCAL = true;//是否使用本地短信服务
	/** 通过短信服务验证手机号 短信验证码 key */
	private static final String SMS_SERVICE_TYPE_LOCAL = "local";
	/** 通过ShareSDK短信服务验证手机号 短信验证码 key */
	private static final String SMS_SERVICE_TYPE_SHARE_SDK = "ShareSDK";
	/**
	 * Bundle key that mHandler reads the auto-filled code from.
	 */
	private static final String KEY_CODE = "code";
	private SMSContentObserver smsContentObserver;
	private CountDownTimer countDownTimer;
	/**
	 * Called by smsBroadcastReceiver with a code taken from an incoming message; the null check
	 * guards a call that arrives before initView has found the field.
	 */
	private SMSUtils.SMSBodyListener listener = new SMSUtils.SMSBodyListener() {
		@Override
		public void backFill(String code) {
			if (vercode_et != null) {
				vercode_et.setText(code);
			}
		}
	};
	/** 广播 */
	private SMSBroadcastReceiver smsBroadcastReceiver = new SMSBroadcastReceiver(listener);
	/** 服务条款 */
	private TextView agreement_tv;
	@Override
	protected int getLayoutID() {
		return R.layout.activity_register;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initTitleView();
		initView();
		initData();
		addListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.reg_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, mContext.getResources().getString(R.string.reg_title));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsContentObserver);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (IS_LOCAL) {
			unregisterReceiver(smsBroadcastReceiver);
		} 
	}

	/** 初始化标题*/
	private void initTitleView() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.reg_title));
	}

	private void initView() {
		getVercode_btn = (Button) findViewById(R.id.btn_getVercode);
		nextStep_btn = (Button) findViewById(R.id.btn_next);
		phoneNum_et = (EditText) findViewById(R.id.et_phoneNumber);
		vercode_et = (EditText) findViewById(R.id.et_vercode);
		pwd_et = (EditText) findViewById(R.id.et_pwd);
		StringsUtils.inputFilterSpace(pwd_et);
		warn_tv = (TextView) findViewById(R.id.tv_warn);
		agreement_tv = (TextView) findViewById(R.id.tv_agreement);
	}

	private void addListener() {
		getVercode_btn.setOnClickListener(this);
		nextStep_btn.setOnClickListener(this);
		agreement_tv.setOnClickListener(this);
	}

	private void initData() {
		// The same constant guards the unregister calls in onDestroy, so registration and removal
		// stay paired.
		if (IS_LOCAL) {
			smsContentObserver = new SMSContentObserver(mContext, mHandler);
			getContentResolver().registerContentObserver(
					Uri.parse("content://sms/"), true, smsContentObserver);
		    //注册本地广播
			IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			// 1000 is the highest priority Android accepts for an intent filter, which puts this
			// receiver ahead of lower-priority receivers for ordered SMS broadcasts.
			filter.setPriority(1000);
			registerReceiver(smsBroadcastReceiver, filter);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Both fields are refreshed on every click, including the agreement link. completeRegister
		// reads these fields.
		phone = phoneNum_et.getText().toString();
		verCode = vercode_et.getText().toString();
		Intent intent = null;
		switch (view.getId()) {
			case R.id.btn_getVercode:// 获取验证码
				// Each failed check shows its message in warn_tv and leaves the switch, so no
				// request is made.
				if(!HttpRequestUtils.CheckNetWork()){//检查网络
					warn_tv.setText(mContext.getResources().getString(R.string.network_unavailable));
					warn_tv.setVisibility(View.VISIBLE);
					break;
				}
				if (!StringsUtils.verifyPhoneNum(phone)) {
					warn_tv.setText(mContext.getResources().getString(R.string.phone_wrong_hint));
					warn_tv.setVisibility(View.VISIBLE);
					break;
				}
				// The code request is chained from the existence check's reply rather than sent
				// here.
				isExisted(phone);
				break;
			case R.id.btn_next:// 下一步
				password = pwd_et.getText().toString();
				// The checks run in order, and only the first failure is shown; the network is
				// checked last, after every field has passed.
				if (TextUtils.isEmpty(phone)) { // 手机号码不能为空
					warn_tv.setText(mContext.getResources().getString(R.string.phone_hint));
					warn_tv.setVisibility(View.VISIBLE);
				} else if (!StringsUtils.verifyPhoneNum(phone)) { // 手机号码格式不正确
					warn_tv.setText(mContext.getResources().getString(R.string.phone_wrong_hint));
					warn_tv.setVisibility(View.VISIBLE);
				} else if (TextUtils.isEmpty(verCode) || verCode.length() != 4) { //验证码不能为空且须为4位
					warn_tv.setText(mContext.getResources().getString(R.string.vercode_error));
					warn_tv.setVisibility(View.VISIBLE);
				} else if (TextUtils.isEmpty(password)) { //密码不能为空
					warn_tv.setText(mContext.getResources().getString(R.string.pwd_hint));
					warn_tv.setVisibility(View.VISIBLE);
				}else if (password.length() > 16 || password.length() < 6) { //密码长度须为6到16位
					warn_tv.setText(getResources().getString(R.string.eightpwd_hint));
					warn_tv.setVisibility(View.VISIBLE);
				} else {
					if(!HttpRequestUtils.CheckNetWork()){//检查网络
						warn_tv.setText(mContext.getResources().getString(R.string.network_unavailable));
						warn_tv.setVisibility(View.VISIBLE);
						break;
					}
					//完成注册
					completeRegister();
				}
				break;
			case R.id.tv_agreement:// 服务条款
				intent = new Intent(mContext, SettingLegalActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * 完成注册
	 */
	private void completeRegister() {
		// The form fields travel in the params map as the POST body, while requestParams stays
		// empty.
		Map<String, String> params = new HashMap<String, String>();
		HTTPRequestParams requestParams = new HTTPRequestParams();
		params.put("password", password);
		params.put("phoneNumber", phone);
		params.put("code", verCode);
		if (IS_LOCAL) {
			params.put("smsService", SMS_SERVICE_TYPE_LOCAL);
		} else {
			params.put("smsService", SMS_SERVICE_TYPE_SHARE_SDK);
		}
		
		// Errors are left to the base listener's handling, so a failed signup keeps the user on
		// this screen with the fields intact.
		new POSTRequest("/auth/local/signup", requestParams, params, new HTTPResponseListener<YGUser>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
			}

			@Override
			public void onSuccess(YGUser user) {
				ToastUtils.showSuccess(mContext,mContext.getResources().getString(R.string.reg_success_hint));
				// The user is stored before HomeActivity starts, and finish removes this screen so
				// Back does not return to it.
				UserUtils.saveUser(user);
				Intent intent = new Intent(mContext, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private void isExisted(final String phone) {
		HTTPRequestParams requestParams = new HTTPRequestParams();
		requestParams.addParameter("phoneNumber", phone);
		// The reply's data field is parsed again as its own JSON object to read the boolean
		// existed.
		new GETTRequest("/auth/local/existed", requestParams, new HTTPResponseListener<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject root = new JSONObject(result);
					JSONObject data = new JSONObject(root.getString("data"));
					boolean existed =data.getBoolean("existed");
					if (existed) {
						warn_tv.setText(mContext.getResources().getString(R.string.register_phone_used));
						warn_tv.setVisibility(View.VISIBLE);
					} else {
						warn_tv.setVisibility(View.INVISIBLE);
						// Sends to the number that was validated and checked. A code is requested only
						// once the server reports the number unused.
						sendSMSVerifyCode(phone);
					}
				} catch (JSONException e) {
					// A malformed reply only prints the exception, so no warning is shown and no
					// code is sent.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param phone
	 */
	private void sendSMSVerifyCode(String phone) {
		HTTPRequestParams requestParams = new HTTPRequestParams();
		requestParams.addParameter("phoneNumber", phone);
		// The countdown starts only after the server accepts the send request; if the request
		// fails, the button stays enabled.
		new POSTRequest("/auth/local/sendSMSVerifyCode",requestParams, new HTTPResponseListener() {
			@Override
			public void onSuccess(Object obj) {
				ToastUtils.show(mContext, mContext.getResources().getString(R.string.vercode_send_hint));
				startCount();
			}
		});
	}

	/**
	 * 倒计时
	 */
	private void startCount() {
		// Disabling the button and greying its text blocks repeat code requests until the timer
		// finishes.
		getVercode_btn.setEnabled(false);
		getVercode_btn.setTextColor(Color.rgb(153, 153, 153));
		// Runs for 30000 ms with a tick every 1000 ms; a tick with 29500 ms left shows 29, because
		// integer division drops the remainder.
		countDownTimer = new CountDownTimer(30 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				getVercode_btn.setText(String.format(mContext.getResources().getString(R.string.get_vercode_second),millisUntilFinished / 1000));
			}
			@Override
			public void onFinish() {
				// Restores the button's enabled state, label and darker text colour so a new code
				// can be requested.
				getVercode_btn.setEnabled(true);
				getVercode_btn.setText(getResources().getString(R.string.register_vercode_btn));
				getVercode_btn.setTextColor(Color.rgb(51, 51, 51));
			}
		};
		countDownTimer.start();
	}
	
	
	/**
	 * Passed to SMSContentObserver in initData; it runs on the main thread, so it can set the code
	 * field directly.
	 */
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1 is handled: it carries the code in the message Bundle under KEY_CODE,
            // and all other messages are ignored.
            switch (msg.what) {
	            case 1:
	                //验证码
	                if (vercode_et != null) {
	                	Bundle data = msg.getData();
				        String verCode = data.getString(KEY_CODE);
				        vercode_et.setText(verCode);
	                }
	                break;
            }
        }
    };
}
