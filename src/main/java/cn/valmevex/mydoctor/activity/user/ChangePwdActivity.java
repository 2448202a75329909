/*
 * Lets a signed-in user change their password. Three input fields feed live mismatch warnings
 * while the user types. The confirm button runs checkOldPwd, then checkConfirm, then a network
 * check, and only then completeChangePassword posts the old and new password. Every check writes
 * into the same warning row (llWarn with tvWarn), so the check that ran last decides the text and
 * whether the row is visible. initView must run before any click or text change, because it binds
 * the fields that the listeners and checks read.
 */
package cn.valmevex.mydoctor.activity.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The three password inputs. The live watchers and the checks read them, and they are bound in
     * initView.
     */
    private EditText oldPwd;
    private EditText newPwd;
    private EditText confirmPwd;
    private Button confirmBtn;
    /**
     * Shared warning row and its text. Every check writes here, so the newest message replaces any
     * earlier one.
     */
    private LinearLayout llWarn;
    private TextView tvWarn;


    /**
     * Sends the old value as "password" and the new one as "newPassword" to the change endpoint.
     * It is reached only from onClick after both checks and the network check pass. The confirm
     * field is not sent, since checkConfirm already required it to equal the new password.
     */
    private void completeChangePassword(){
        HTTPRequestParams params = new HTTPRequestParams();
        String oldPasswordStr = oldPwd.getText().toString();
        String newPasswordStr = newPwd.getText().toString();
        params.addParameter("password", oldPasswordStr);
        params.addParameter("newPassword", newPasswordStr);
        new POSTRequest("/auth/local/changePassword", params, new HTTPResponseListener(){
            @Override
            public void onSuccess(Object data) {
                // On success, shows a toast and finishes, returning the user to the previous
                // screen.
                ToastUtils.showSuccess(mContext, mContext.getResources().getString(R.string.submit_v2_3_0));
                finish();
            }
        });
    }

    private void initTitleBar(){
        navigationBar.showBackButton();
        navigationBar.setTitle(mContext.getResources().getString(R.string.account_detail_manage_pwd));
    }

    private void initView(){
        oldPwd = (EditText)findViewById(R.id.edittext_changepwd_oldPwd);
        newPwd = (EditText) findViewById(R.id.edittext_changepwd_newPwd);
        confirmPwd = (EditText)findViewById(R.id.edittext_changepwd_confirmPwd);
        // StringsUtils.inputFilterSpace is applied to each field before the watchers are attached.
        StringsUtils.inputFilterSpace(oldPwd);
        StringsUtils.inputFilterSpace(newPwd);
        StringsUtils.inputFilterSpace(confirmPwd);
        // Live check while the new password changes. It compares the new password with the confirm
        // field but stays silent while the confirm field is empty, so the user is not warned
        // before reaching it. Example: new "abc123" with confirm empty hides the row; with confirm
        // "abc12" the mismatch text is shown.
        newPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String confirmStr = confirmPwd.getText().toString();
                if(TextUtils.isEmpty(confirmStr)){
                    llWarn.setVisibility(View.GONE);
                } else {
                    if(s.toString().equals(confirmStr)){
                        llWarn.setVisibility(View.GONE);
                    } else {
                        llWarn.setVisibility(View.VISIBLE);
                        tvWarn.setText(mContext.getResources().getString(R.string.passwords_must_100)); // 两次密码不相同
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Mirror check on the confirm field. Unlike the watcher above, an empty new password here
        // shows the enter-password prompt instead of staying silent.
        confirmPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pwdStr = newPwd.getText().toString();
                if(TextUtils.isEmpty(pwdStr)) {
                    llWarn.setVisibility(View.VISIBLE);
                    tvWarn.setText(mContext.getResources().getString(R.string.login_inputpassword_prompt)); // 请输入新密码
                }else if(s.toString().equals(pwdStr)){
                    llWarn.setVisibility(View.GONE);
                } else {
                    llWarn.setVisibility(View.VISIBLE);
                    tvWarn.setText(mContext.getResources().getString(R.string.passwords_must_100)); // 两次密码不相同
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The warning views are bound after the watchers are attached. This works because the
        // watchers only run on later text changes, after initView has returned.
        llWarn = (LinearLayout)findViewById(R.id.linearlayout_changepwd_warning);
        tvWarn = (TextView)findViewById(R.id.textview_changepwd_prompt);
        confirmBtn = (Button)findViewById(R.id.button_changepwd_confirm);
        confirmBtn.setOnClickListener(this);
    }

    /**
     * Old-password check. Empty input and input shorter than 6 characters get the same message,
     * and Chinese characters get the character-rule message. There is no upper length limit here,
     * unlike checkConfirm. On success the warning row is hidden.
     */
    public boolean checkOldPwd(){
        String pwd = oldPwd.getText().toString();
        if(TextUtils.isEmpty(pwd)){
            llWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(getContext().getString(R.string.passwords_must_1000)); // 旧密码输入不正确
            return false;
        } else {
            if(pwd.length() < 6) {
                llWarn.setVisibility(View.VISIBLE);
                tvWarn.setText(getContext().getString(R.string.passwords_must_1000)); // 旧密码输入不正确
                return false;
            }

            if(StringsUtils.isHasChinese(pwd)){
                llWarn.setVisibility(View.VISIBLE);
                tvWarn.setText(getContext().getString(R.string.passwordrequirement2));
                return false;
            }

            llWarn.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Validates the new password in this order: non-empty, length 6 to 16 inclusive, no Chinese
     * characters, then equal to the confirm field. The first failure sets the warning and returns
     * false. Example: "abcde" (5 characters) fails the length rule before the match check runs, so
     * a mismatch is not reported yet.
     */
    public boolean checkConfirm(){
        String pwdStr = newPwd.getText().toString();
        String confirm = confirmPwd.getText().toString();

        if(TextUtils.isEmpty(pwdStr)) {
            llWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(getResources().getString(R.string.login_inputpassword_prompt)); // 请输入新密码
            return false;
        }
        if(pwdStr.length() < 6 || pwdStr.length() > 16){
            llWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(getResources().getString(R.string.passwordrequirement1)); // 密码长度必须6～16位
            return false;
        }
        if(StringsUtils.isHasChinese(pwdStr)){
            llWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(getResources().getString(R.string.passwordrequirement2)); // 密码长度必须英文或数字
            return false;
        }
        if(!pwdStr.equals(confirm)){
            llWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(getResources().getString(R.string.passwords_must_100)); // 两次密码不相同
            return false;
        }

        llWarn.setVisibility(View.GONE);
        return true;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.button_changepwd_confirm: // 确定
                String confirmStr = newPwd.getText().toString();
                // Short-circuit: checkConfirm runs only if checkOldPwd passed, so the warning
                // shows the old-password problem first.
                if(!checkOldPwd() || !checkConfirm()){
                    break;
                }

                // Network availability is checked after input validation, so input errors are
                // still reported while offline.
                if(!NetWorkDetectionUtils.checkNetworkAvailable(mContext)){
                    llWarn.setVisibility(View.VISIBLE);
                    tvWarn.setText(mContext.getResources().getString(R.string.no_network));
                    break;
                }
                completeChangePassword();
                break;
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_changepwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initTitleBar();
        initView();
    }

    /**
     * Starts the page in both analytics SDKs. These calls are paired with the page-end calls in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ChangePwdActivity");
        StatService.onPageStart(this, mContext.getResources().getString(R.string.account_detail_manage_pwd));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ChangePwdActivity");
        StatService.onPageEnd(this, mContext.getResources().getString(R.string.account_detail_manage_pwd));
    }
}
