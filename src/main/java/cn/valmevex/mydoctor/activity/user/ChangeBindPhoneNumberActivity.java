/*
 * Binds a new phone number to the user with an SMS code only, no password. The code button checks
 * format and network, asks the server whether the number is registered, and only for an
 * unregistered number requests a code and locks the button for 30 seconds. The next-step button
 * checks the code locally and posts the number and code to the connect endpoint; on success it
 * shows a toast and closes. No SMS auto-fill is set up, so the user types the code.
 */
package cn.valmevex.mydoctor.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.SettingLegalActivity;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改绑定手机
 */
public class ChangeBindPhoneNumberActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Sent as the smsService parameter in completeBind.
	 */
	private static final String SMS_SERVICE_TYPE_LOCAL = "local";
	
	private Button getVercode_btn, nextStep_btn;
	private EditText phoneNum_et, vercode_et;
	private TextView warn_tv, agreement_tv;
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initTitleBar();
		initView();
		initData();
		addListener();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_change_phone;
	}

	public void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.change_phone));
	}

	/**
	 * Nothing to prepare: no intent extras or SMS watchers are used on this screen.
	 */
	private void initData() {
	}

	private void initView() {
		getVercode_btn = (Button) findViewById(R.id.bp_getvercode_btn);
		nextStep_btn = (Button) findViewById(R.id.bp_nextstep_btn);
		phoneNum_et = (EditText) findViewById(R.id.bp_phoneNum_et);
		vercode_et = (EditText) findViewById(R.id.bp_verification_et);
		warn_tv = (TextView) findViewById(R.id.warn_tv);
		agreement_tv =  (TextView) findViewById(R.id.agreement_tv);
	}

	private void addListener() {
		getVercode_btn.setOnClickListener(this);
		nextStep_btn.setOnClickListener(this);
		agreement_tv.setOnClickListener(this);
	}

	/**
	 * Only the code is checked: it must be exactly 4 characters, so "12345" fails. The network
	 * check runs only after that passes.
	 */
	private boolean checkBind() {
		String verCode = getVerCode();
		if (TextUtils.isEmpty(verCode) || verCode.length() != 4) {
			warn_tv.setText(mContext.getResources().getString(
					R.string.verCodeFormatError));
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

		// Parses "data" as text and then as JSON holding the boolean "existed". A JSONException is
		// only printed, leaving the warning text unchanged.
		new GETTRequest("/auth/local/existed", params,
				new HTTPResponseListener<String>() {

					public void onSuccess(String model) {
						try {
							// The SMS goes to the phoneNumber argument that was checked, not to
							// the field's current text.
							final String phoneNum = phoneNumber;
							JSONObject jObject = new JSONObject(model);
							final String data = jObject.getString("data");
							jObject = new JSONObject(data);
							boolean existed = jObject.getBoolean("existed");
							
							// A registered number is refused here, so a code is never sent to it.
							if(existed){
								warn_tv.setText(mContext.getResources().getString(R.string.phoneExisted));
								warn_tv.setVisibility(View.VISIBLE);
							}else{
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

		// No error override, so a failed send is left to the listener's default and the countdown
		// does not start.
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
		// Reads the field at tap time; editing the number after requesting a code sends the new
		// text with the old code.
		final String phoneNum = getPhoneNum();
		final String verCode = getVerCode();
		
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("phoneNumber", phoneNum);
		params.addParameter("code", verCode);
		params.addParameter("smsService", SMS_SERVICE_TYPE_LOCAL);
		
		// Same endpoint as the bind screen but without a password parameter.
		new POSTRequest("/auth/local/connect", params,
				new HTTPResponseListener<Object>() {

					// Shows the bind-error toast before the default error handling runs.
					public void onErrorResponse(VolleyError error) {
						ToastUtils.show(mContext, mContext.getResources().getString(R.string.bindPhoneError));
						super.onErrorResponse(error);
					};

					@Override
					public void onSuccess(Object model) {
						// Only a toast and finish follow success; the application's user object is
						// not changed here.
						ToastUtils.showSuccess(mContext, mContext.getResources().getString(
								R.string.bindPhoneSuccess));
						hideSoftKeyboard();
						finish();
					}
				});
	}

	private void startCount() {
		getVercode_btn.setEnabled(false);
		getVercode_btn.setTextColor(Color.rgb(0x99, 0x99, 0x99));
		// 30-second lockout with a 1-second tick; for example, 15 000 ms left shows 15.
		countDownTimer = new CountDownTimer(30 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				getVercode_btn.setText(String.format(
						mContext.getResources().getString(
								R.string.recountbtnname), (millisUntilFinished / 1000)));
			}

			@Override
			public void onFinish() {
				getVercode_btn.setEnabled(true);
				getVercode_btn.setText(getResources().getString(R.string.getVecode));
				getVercode_btn.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			}
		};
		countDownTimer.start();
	}

	public String getPhoneNum() {
		return phoneNum_et.getText().toString();
	}

	public String getVerCode() {
		return vercode_et.getText().toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
				// 去服务器验证，然后绑定关系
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
	
	@Override
	protected void onDestroy() {
		// Stops ticks from updating the button after the screen is destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("BindPhoneNumberActivity");
		StatService.onPageStart(this, mContext.getResources().getString(R.string.change_phone));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("BindPhoneNumberActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.change_phone));
	}


	
}
