/*
 * First step of password recovery. The user enters an 11-character phone number, the app asks the
 * server whether an account exists, and only then requests an SMS code and starts a 30-second
 * resend countdown. An incoming code can reach the code field two ways: a content observer on the
 * SMS provider posts message 1 to mHandler, and a broadcast receiver registered while resumed
 * calls the backFill listener. Next validates the phone number and code length. Once mHasRegister
 * is true it passes both values to ForgetPwdCompleteActivity; otherwise it repeats the existence
 * check.
 */
package cn.valmevex.mydoctor.activity.user;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.SMSUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.tools.SMSBroadcastReceiver;
import cn.valmevex.mydoctor.utils.tools.SMSContentObserver;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements android.view.View.OnClickListener {
    private EditText phone_edt, vercode_edt;// 用户名、验证码
    private Button getCode_btn, next_btn;// 验证码、下一步按钮
    private TextView warn_tv;// 警告
    /**
     * Snapshots of the two fields, refreshed at the start of every click. checkHasRegister reads
     * phoneNumber from here rather than from the field.
     */
    private String phoneNumber = "", verCode = "";
    /**
     * Set to true only when the existence check reports an account. Nothing in this class sets it
     * back to false, so a later Next goes straight to the next screen.
     */
    private boolean mHasRegister = false;
    /**
     * Resend countdown, kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer timer;

    private SMSContentObserver smsContentObserver;
    /**
     * Fills the code field from an SMS body delivered through smsBroadcastReceiver. The null check
     * skips the fill when the field is not bound yet.
     */
    private SMSUtils.SMSBodyListener listener =new SMSUtils.SMSBodyListener() {
        @Override
        public void backFill(String smsbody) {
            if(vercode_edt!=null)
                vercode_edt.setText(smsbody);
        }
    };
    private SMSBroadcastReceiver smsBroadcastReceiver = new SMSBroadcastReceiver(listener);
    /**
     * Receives what SMSContentObserver posts. Message what 1 carries the code under KEY_CODE in
     * its data bundle.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if(vercode_edt!=null){
                        String code = msg.getData().getString(KEY_CODE);
                        vercode_edt.setText(code);
                    }
                    break;
            }
        }
    };

    @Override
    protected int getLayoutID() {
        return R.layout.activity_forgetpwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is set before initData and initTitleView because both read it.
        mContext = this;

        initView();

        initData();

        initTitleView();

        addListener();
    }

    private void initView() {
        phone_edt = (EditText) findViewById(R.id.edittext_forgetpwd_phone);
        vercode_edt = (EditText) findViewById(R.id.edittext_forgetpwd_vercode);

        /* 按钮 */
        getCode_btn = (Button) findViewById(R.id.button_forgetpwd_get_code);
        next_btn = (Button) findViewById(R.id.button_forgetpwd_next);

        /* 警告 */
        warn_tv = (TextView) findViewById(R.id.textview_common_warning);
    }

    /**
     * 初始化标题
     */
    private void initTitleView() {
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(R.string.forgetpwd));

    }

    /**
     * Observes the SMS content URI and its descendants (the true flag) for the whole life of the
     * activity; the observer is unregistered in onDestroy.
     */
    private void initData() {
        smsContentObserver = new SMSContentObserver(mContext, mHandler);
        getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, smsContentObserver);
    }

    private void addListener() {
        getCode_btn.setOnClickListener(this);
        next_btn.setOnClickListener(this);
        phone_edt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The get-code button is enabled only at exactly 11 characters. The full format is
                // checked on click by verifyPhoneNum.
                if (s.length() == 11) {
                    getCode_btn.setEnabled(true);
                    getCode_btn.setTextColor(android.graphics.Color.BLACK);
                } else {
                    getCode_btn.setEnabled(false);
                    getCode_btn.setTextColor(getResources().getColor(
                            R.color.login_text_disable));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both fields are read and the network is checked before the switch, so offline either
        // button only shows the no-network warning.
        phoneNumber = phone_edt.getText().toString();
        verCode = vercode_edt.getText().toString();

        if (!HttpRequestUtils.CheckNetWork()) {
            warning(mContext.getResources().getString(R.string.no_network));
            return ;
        }

        warningGone();

        switch (v.getId()) {
            case R.id.button_forgetpwd_get_code: // 获取验证码
                if (phoneNumber == null
                        || !StringsUtils.verifyPhoneNum(phoneNumber)) {
                    warning(mContext.getResources().getString(
                            R.string.format_mobile)); // 提示手机号输入不正确
                    return;
                }

                warningGone();

                // Disabled before the request so repeated taps do not start more checks while one
                // is pending. startCount's onFinish enables it again.
                getCode_btn.setEnabled(false);// 将该按钮设置为不可点击
                // 判断该手机号用户是否已经存在
                checkHasRegister();

                break;
            case R.id.button_forgetpwd_next: // 下一步
                if (phoneNumber == null) {
                    warning(mContext.getResources().getString(R.string.login_inputphontnumber_prompt)); // 请输入电话号码
                    return;
                }

                if (!StringsUtils.verifyPhoneNum(phoneNumber)) {
                    warning(mContext.getResources().getString(
                            R.string.format_mobile)); // 提示手机号输入不正确
                    return;
                }

                // Only a minimum of 4 characters is enforced here; e.g. "123" is rejected and
                // "12345" passes.
                if (verCode.length() < 4) {
                    warning(mContext.getResources().getString(
                            R.string.error_code_notEnough)); // 提示验证码不足4位
                    return;
                }

                warningGone();

                // Proceed only after a successful existence check. Otherwise the check runs again,
                // which also sends a code if the account exists.
                if (mHasRegister) {
                    Intent intent = new Intent(mContext, ForgetPwdCompleteActivity.class);
                    intent.putExtra("phoneNumber", phoneNumber);
                    intent.putExtra("verCode", verCode);

                    startActivity(intent);
                } else {
                    getCode_btn.setEnabled(false);// 将该按钮设置为不可点击
                    checkHasRegister();
                }

                break;
        }
    }

    /**
     * Asks the server to text a code to the number. On success it locks the phone field, so the
     * number cannot be edited during the countdown.
     */
    private void sendSMSVerifyCode(String phoneNumberStr) {
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("phoneNumber", phoneNumberStr);
        new POSTRequest("/auth/local/sendSMSVerifyCode", params, new HTTPResponseListener() {
            @Override
            public void onSuccess(Object data) {
                ToastUtils.show(mContext, mContext.getResources().getString(R.string.verify_code_sent));
                phone_edt.setEnabled(false);
                startCount();
            }
        });
    }

    /**
     * The response's "data" field is read with getString and parsed again as JSON. This accepts it
     * either as a nested object or as JSON text, e.g. {"data":{"existed":true}}. Malformed JSON is
     * caught and only printed, so no warning is shown.
     */
    private void checkHasRegister() {
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("phoneNumber", phoneNumber);
        new GETTRequest("/auth/local/existed", params, new HTTPResponseListener<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject object = new JSONObject(data);
                    String data1 = object.getString("data");
                    JSONObject data2 = new JSONObject(data1);
                    boolean hasRegister = data2.getBoolean("existed");
                    // When no account exists, the warning is shown and no SMS is requested.
                    if (hasRegister) {
                        mHasRegister = true;

                        warningGone();
                        sendSMSVerifyCode(phoneNumber);
                    } else {
                        warning(mContext.getResources().getString(
                                R.string.no_account));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Greys the button and the phone text, then ticks every 1000 ms for 30000 ms, putting the
     * remaining whole seconds in the button label (e.g. 29999 / 1000 = 29). onFinish restores the
     * enabled state, the label and the colours.
     */
    private void startCount() {
        getCode_btn.setTextColor(Color.rgb(153, 153, 153));
        phone_edt.setTextColor(getResources().getColor(
                R.color.login_text_disable));
        timer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCode_btn.setText(String.format(
                        mContext.getResources().getString(
                                R.string.get_verify_code_2),
                        millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                phone_edt.setEnabled(true);
                getCode_btn.setEnabled(true);
                getCode_btn.setText(getResources().getString(
                        R.string.get_verify_code));
                getCode_btn.setTextColor(Color.rgb(51, 51, 51));
                phone_edt.setTextColor(getResources().getColor(R.color.black));
            }
        };
        timer.start();
    }

    private void warning(String str) {
        warn_tv.setText(str);
        warn_tv.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the warning's layout space, so the views below it do not
     * move.
     */
    private void warningGone() {
        warn_tv.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ForgetPwdActivity");
        StatService.onPageStart(this, mContext.getResources().getString(R.string.forgetpwd));

        // Priority 1000 orders this receiver ahead of lower-priority receivers of the SMS
        // broadcast. It is registered here and unregistered in onPause, so it only runs while the
        // activity is resumed.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(1000); // 最高优先级
        registerReceiver(smsBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ForgetPwdActivity");
        StatService.onPageEnd(this, mContext.getResources().getString(R.string.forgetpwd));

        unregisterReceiver(smsBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so its callbacks stop updating the views once the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
        getContentResolver().unregisterContentObserver(smsContentObserver);
    }

    /**
     * Bundle key under which mHandler reads the code.
     */
    private static final String KEY_CODE = "code";
}
