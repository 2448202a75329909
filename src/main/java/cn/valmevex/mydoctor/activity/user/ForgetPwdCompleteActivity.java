/*
 * Final step of password recovery. It receives the phone number and SMS code from the previous
 * screen, checks the two new-password fields, and posts phone, password, code and SMS service type
 * to the reset endpoint. A progress dialog covers the request and is hidden on success, on error
 * and on cancel. On success it opens LoginActivity with the phone number from the response and
 * closes itself.
 */
package cn.valmevex.mydoctor.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ForgetPwdCompleteActivity extends BaseActivity implements android.view.View.OnClickListener {
    /**
     * SMS service type values; Complete sends the local one.
     */
    private static final String SMS_SERVICE_TYPE_LOCAL = "local";
    private static final String SMS_SERVICE_TYPE_SHARE_SDK = "ShareSDK";

    private static final boolean IS_LOCAL = true; // 开关

    private EditText pwd_edt, pwd_repeat_edt;
    private Button complete_btn;
    private TextView warn_tv;// 警告
    /**
     * pwd1 and pwd2 are refreshed on each click, and Complete reads pwd1. phoneNumber and verCode
     * come from the launching intent.
     */
    private String pwd1, pwd2, phoneNumber, verCode;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_forgetpwd_complete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

        initData();

        initTitleView();

        addListener();
    }

    private void initView() {
        pwd_edt = (EditText) findViewById(R.id.edittext_forgetpwd_pwd1);
        pwd_repeat_edt = (EditText) findViewById(R.id.edittext_forgetpwd_pwd2);
        complete_btn = (Button) findViewById(R.id.button_forgetpwd_complete);
        /* 警告 */
        warn_tv = (TextView) findViewById(R.id.textview_common_warning);
    }

    /**
     * The extra keys match the ones ForgetPwdActivity puts. A missing extra leaves the matching
     * field null.
     */
    private void initData(){
        mContext = this;

        StringsUtils.inputFilterSpace(pwd_edt);
        StringsUtils.inputFilterSpace(pwd_repeat_edt);
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phoneNumber");
        verCode = intent.getStringExtra("verCode");
    }

    private void initTitleView(){
        navigationBar.setTitle(mContext.getResources().getString(R.string.forgetpwd));
        navigationBar.showBackButton();
    }

    private void addListener() {
        complete_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        pwd1 = pwd_edt.getText().toString();
        pwd2 = pwd_repeat_edt.getText().toString();

        if (v == complete_btn) {
            warningGone();
            // Length must be 6 to 16 inclusive; e.g. 5 or 17 characters fail here, before the
            // match check. There is no character-set check on this screen, unlike the
            // change-password screen.
            if (pwd1.length() < 6 || pwd1.length() > 16) {
                warning(mContext.getResources().getString(
                        2131035006)); // 密码长度6-16位
                return;
            }

            // Runs after the length check, so a short pair that also differs reports the length
            // problem first.
            if (!pwd1.equals(pwd2)) {
                warning(mContext.getResources()
                        .getString(2131035000)); // 两次密码不一致
                return;
            }

            if (!HttpRequestUtils.CheckNetWork()) {
                warning(mContext.getResources().getString(2131035011));
                return;
            }
                // Cancelling the dialog only hides it; this listener does not stop the request.
                Complete();
                showProgressDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideProgressDialog();
                    }
                });

        }
    }

    private void Complete() {
        HTTPRequestParams params = new HTTPRequestParams();
        // The fields go into requestMap while params stays empty; this POSTRequest overload takes
        // both.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("phoneNumber", phoneNumber);
        requestMap.put("password", pwd1);
        requestMap.put("code", verCode);
        // smsService is always the local type.
        requestMap.put("smsService", SMS_SERVICE_TYPE_LOCAL);
        new POSTRequest("/auth/local/resetPassword", params, requestMap, new HTTPResponseListener<YGUser>() {
            @Override
            public void onSuccess(YGUser data) {
                warningGone();
                hideProgressDialog();

                ToastUtils.showSuccess(mContext, mContext.getResources().getString(R.string.reset_success));

                // The phone passed to login is read from the response's YGUser, not from the
                // typed value. If it is null, userID + "" yields the string "null".
                String userID = data.phoneNumber;
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("phoneNumber", userID + "");
                startActivity(intent);
                hideSoftKeyboard();
                finish();
            }
            // Hides the dialog before handing the error to the listener's default handling.
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                super.onErrorResponse(error);
            }
        });
    }

    /**
     * Shows the text in the shared warning view. warningGone hides it with INVISIBLE, so its
     * layout space is kept.
     */
    private void warning(String str) {
        warn_tv.setText(str);
        warn_tv.setVisibility(View.VISIBLE);
    }

    private void warningGone() {
        warn_tv.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ForgetPwdCompleteActivity");
        StatService.onPageStart(this, mContext.getResources().getString(R.string.forgetpwd));
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ForgetPwdCompleteActivity");
        StatService.onPageEnd(this, mContext.getResources().getString(R.string.forgetpwd));
    }
}
