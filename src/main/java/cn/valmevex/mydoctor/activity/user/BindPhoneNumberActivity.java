/*
 * Binds a phone number to the user with an SMS code and a new password. The code button checks the
 * number's format and the network, asks the server whether the number is already registered, and
 * only if it is not asks the server to send a code, then locks the button for 30 seconds. An
 * incoming SMS can fill the code field through either of two paths. One is the broadcast receiver,
 * registered from onResume to onPause. The other is the observer on the SMS provider, which posts
 * to mHandler. The next-step button checks the code and password locally, then posts the number,
 * code and password; on success it stores the number in the application's user object and closes.
 */
package cn.valmevex.mydoctor.activity.user;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.ApplyCardActivity;
import cn.valmevex.mydoctor.activity.SettingLegalActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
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
import cn.valmevex.mydoctor.utils.tools.SMSBroadcastReceiver;
import cn.valmevex.mydoctor.utils.tools.SMSContentObserver;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机
 */
public class BindPhoneNumberActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Parameter name under which completeBind sends the typed verification code.
	 */
	private static final String KEY_CODE = "code";
	/**
	 * Sent as the smsService parameter when binding.
	 */
	private static final String SMS_SERVICE_TYPE_LOCAL = "local";
	
	private Button getVercode_btn, nextStep_btn;
	private EditText phoneNum_et, vercode_et, pwd_et;
	private TextView warn_tv, agreement_tv;
	private SMSContentObserver smsContentObserver;
	/**
	 * Read from the launching intent's "isApplyCard" extra, default false; when true, a successful
	 * bind also opens ApplyCardActivity before this screen closes.
	 */
	private boolean isApplyCard = false;
	private CountDownTimer countDownTimer;
	
	/**
	 * Callback given to the broadcast receiver; it writes the code it is handed into the code
	 * field, and the null check covers a call arriving before initView has run.
	 */
	private SMSUtils.SMSBodyListener listener = new SMSUtils.SMSBodyListener() {
		
		@Override
		public void backFill(String tmpCode) {
			if (vercode_et != null) {
				vercode_et.setText(tmpCode);
			}
		}
	}; 
	
	/**
	 * Field initializers run in textual order, so this must stay below listener; declared above
	 * it, the receiver would be built with a null listener.
	 */
	private SMSBroadcastReceiver smsBroadcastReceiver = new SMSBroadcastReceiver(
			listener);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before initTitleBar, which reads the title string through mContext.
		mContext = this;
		initTitleBar();
		initView();
		initData();
		addListener();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_bind_phone;
	}

	public void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.bind_phone));
	}

	private void initView() {
		getVercode_btn = (Button) findViewById(R.id.bp_getvercode_btn);
		nextStep_btn = (Button) findViewById(R.id.bp_nextstep_btn);
		phoneNum_et = (EditText) findViewById(R.id.bp_phoneNum_et);
		vercode_et = (EditText) findViewById(R.id.bp_verification_et);
		pwd_et = (EditText) findViewById(R.id.bp_setpwd_et);
		warn_tv = (TextView) findViewById(R.id.warn_tv);
		agreement_tv =  (TextView) findViewById(R.id.agreement_tv);
	}
	
	private void initData(){
		isApplyCard = getIntent().getBooleanExtra("isApplyCard", false);
		// mHandler is declared further down, but every field initializer runs during construction,
		// so it is already non-null here.
		smsContentObserver = new SMSContentObserver(mContext, mHandler);
		// Watches the whole SMS provider including descendant URIs; unregistered in onDestroy, so
		// it stays active while the activity is paused.
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsContentObserver);
	}

	private void addListener() {
		getVercode_btn.setOnClickListener(this);
		nextStep_btn.setOnClickListener(this);
		agreement_tv.setOnClickListener(this);
	}

	/**
	 * Runs the checks in order and shows only the first failure. For example, code "123" fails the
	 * length-4 rule before the password is looked at. The phone number is not rechecked here.
	 */
	private boolean checkBind() {
		String verCode = getVerCode();
		String pwdStr = getPwdStr();
		if (TextUtils.isEmpty(verCode) || verCode.length() != 4) {
			warn_tv.setText(mContext.getResources().getString(R.string.verCodeFormatError));
			warn_tv.setVisibility(View.VISIBLE);
			return false;
		}
		// Accepts 6 to 16 characters inclusive: "abc12" (5) is rejected and "abc123" (6) passes.
		if(pwdStr.length() < 6 || pwdStr.length()>16){
			warn_tv.setText(mContext.getResources().getString(R.string.pwdFormatError));
			warn_tv.setVisibility(View.VISIBLE);
			return false;
		}
		if(StringsUtils.isHasChinese(pwdStr)){
			warn_tv.setText(mContext.getResources().getString(R.string.pwdFormatError1));
			warn_tv.setVisibility(View.VISIBLE);
			return false;
		}
		if (!HttpRequestUtils.CheckNetWork()) {
			warn_tv.setText(mContext.getResources().getString(R.string.neterror));
			warn_tv.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * @describe 号码是否存在，不存在才发验证吗
	 */
	private void isExisted(final String phoneNumber){
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("phoneNumber", phoneNumber);

		// Expects a body whose "data" value, read as text, parses again as JSON holding a boolean
		// "existed", e.g. {"data":{"existed":false}}; a body that does not match is only printed.
		new GETTRequest("/auth/local/existed", params,
				new HTTPResponseListener<String>() {
					@Override
					public void onSuccess(String response) {
						try {
							// The number is taken from the phoneNumber argument, so the code goes
							// to the number that was checked, not to whatever the field holds
							// when the response arrives.
							final String phoneNum = phoneNumber;
							JSONObject jObject = new JSONObject(response);
							final String data = jObject.getString("data");
							jObject = new JSONObject(data);
							boolean existed = jObject.getBoolean("existed");
							
							// An already registered number gets a warning and no code is sent.
							if(existed){
								warn_tv.setText(mContext.getResources().getString(R.string.phoneExisted));
								warn_tv.setVisibility(View.VISIBLE);
							}else{
								// INVISIBLE rather than GONE keeps the warning's space, so the
								// layout does not shift.
								warn_tv.setVisibility(View.INVISIBLE);
								//发送验证码短信马
								sendSMSVerifyCode(phoneNum);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * 
	 * @describe 获取短信验证码
	 */
	private void sendSMSVerifyCode(String phoneNumber){
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("phoneNumber", phoneNumber);

		// The countdown starts only in onSuccess, so a failed send leaves the button enabled for a
		// retry.
		new POSTRequest("/auth/local/sendSMSVerifyCode", params,
				new HTTPResponseListener<Object>() {

					@Override
					public void onSuccess(Object model) {
						ToastUtils
								.show(mContext,
										mContext.getResources().getString(
												R.string.varCodeSuccess));
						startCount();
					}
				});
	}
	
	/**
	 * 
	 * @describe 完成绑定
	 */
	private void completeBind(){
		// Values are read at tap time, so the number sent is the field's current text, which may
		// differ from the number the code was sent to.
		final String phoneNum = getPhoneNum();
		final String verCode = getVerCode();
		final String pwdStr = getPwdStr();
		
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("phoneNumber", phoneNum);
		params.addParameter(KEY_CODE, verCode);
		params.addParameter("password", pwdStr);
		params.addParameter("smsService", SMS_SERVICE_TYPE_LOCAL);
		
		new POSTRequest("/auth/local/connect", params,
				new HTTPResponseListener<Object>() {

					@Override
					public void onSuccess(Object model) {
						// Started before finish so the card screen takes this screen's place.
						if(isApplyCard){
							Intent intent = new Intent(mContext,ApplyCardActivity.class);
							startActivity(intent);
						}
						// Writes the bound number into the shared user object so other screens see
						// it without reloading.
						YGUser ygUser = ValmevexApplication.valmevexApplication.getYgUser();
						ygUser.phoneNumber = phoneNum;
						ValmevexApplication.valmevexApplication.setYgUser(ygUser);
						hideSoftKeyboard();
						ToastUtils.showSuccess(mContext, mContext.getResources().getString(
								R.string.bind_success));
						finish();
					}
					
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.show(mContext, R.string.bind_failed);
						// Shows the failure toast, then leaves the remaining handling to the
						// listener's default.
						super.onErrorResponse(error);
					}
				});
	}

	private void startCount() {
		getVercode_btn.setEnabled(false);
		getVercode_btn.setTextColor(Color.rgb(0x99, 0x99, 0x99));
		// Runs 30 000 ms with 1 000 ms ticks. A tick at 29 999 ms left shows 29 through the
		// integer division below.
		countDownTimer = new CountDownTimer(30 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				getVercode_btn.setText(String.format(
						mContext.getResources().getString(
								R.string.recountbtnname), (millisUntilFinished / 1000)));
			}

			@Override
			public void onFinish() {
				// Restores the enabled state, label and darker colour that startCount changed.
				getVercode_btn.setEnabled(true);
				getVercode_btn.setText(getResources().getString(R.string.getVecode));
				getVercode_btn.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			}
		};
		countDownTimer.start();
	}

	/**
	 * Returns the raw field text, untrimmed; the getters below do the same.
	 */
	public String getPhoneNum() {
		return phoneNum_et.getText().toString();
	}

	public String getVerCode() {
		return vercode_et.getText().toString();
	}

	public String getPwdStr() {
		return pwd_et.getText().toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only format and network are checked here; the server's existence check decides whether a
		// code is sent.
		case R.id.bp_getvercode_btn:
			// 验证输入的手机号是否正确
			final String phoneNum = getPhoneNum();
			if (!StringsUtils.verifyPhoneNum(phoneNum)) {
				warn_tv.setText(mContext.getResources().getString(R.string.phoneFormatError));
				warn_tv.setVisibility(View.VISIBLE);
				return;
			}
			if (!HttpRequestUtils.CheckNetWork()) {
				warn_tv.setText(mContext.getResources().getString(R.string.neterror));
				warn_tv.setVisibility(View.VISIBLE);
				return;
			}
			isExisted(phoneNum);
			
			break;
		case R.id.bp_nextstep_btn:
			if (checkBind()) {
				// 去服务器验证，然后绑定关系,注册密码
				completeBind();
			}
			break;
		case R.id.agreement_tv:
			Intent i = new Intent(mContext, SettingLegalActivity.class);
			startActivity(i);
			break;
		default:
			break;	
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity. A
	 * message with what 1 carries the code under "code" in its data bundle.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (vercode_et != null) {
					Bundle bundle = msg.getData();
					String code = bundle.getString("code");
					vercode_et.setText(code);
				}

				break;

			default:
				break;
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		// Cancelling stops later ticks from writing to the button after the screen is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
		 getContentResolver().unregisterContentObserver(smsContentObserver);  
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("BindPhoneNumberActivity");
		StatService.onPageStart(this, mContext.getResources().getString(R.string.bind_phone));
		// Registered on every resume and unregistered on every pause, so the calls stay paired.
		// Priority 1000 puts this receiver early among ordered SMS_RECEIVED receivers.
		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		intentFilter.setPriority(1000);
		registerReceiver(smsBroadcastReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("BindPhoneNumberActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.bind_phone));
		unregisterReceiver(smsBroadcastReceiver);
	}


	
}
