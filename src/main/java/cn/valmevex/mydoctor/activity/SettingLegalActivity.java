/*
 * Fetches the legal notice from the "/static" endpoint with name=legal and shows the "data" string
 * of the JSON reply in one TextView. onCreate sets the title, binds the view and then loads, but
 * only when the network check passes; otherwise it shows a network-failure toast. onResume loads
 * again once the view is bound, and onPause/onResume report page start and end to two analytics
 * services.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 法律声明
 * 
 */
public class SettingLegalActivity extends BaseActivity
{
    /**
     * Null until initView runs in onCreate; onResume relies on that to skip loading before the
     * view exists.
     */
    private TextView    setting_legal_tv;
    private Context     mContext;
    /**
     * 获取法律声明内容并显示
     */
    private void getLegal(){
        // A reply that is not JSON or lacks a "data" string throws JSONException, which is only
        // printed and leaves the text unchanged.
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("name","legal");
        new GETTRequest("/static", params, new HTTPResponseListener<String>() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    setting_legal_tv.setText(json.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initData()
    {
        // Without network no request is made, and the user sees a toast instead.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext))
        {
            getLegal();
        }
        else
        {
            ToastUtils.showNetFail(mContext);
        }
    }

    private void initTitle()
    {
        // The same string resource is the StatService page name in onPause and onResume, keeping
        // the two events paired.
        navigationBar.setTitle(getResources().getString(2131034841));
        navigationBar.showBackButton();
    }

    private void initView()
    {
        setting_legal_tv = (TextView) findViewById(R.id.setting_legal_tv);
    }

    @Override
    protected int getLayoutID()
    {
        return 2130903098;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before initData, which hands it to the network check and the toast.
        mContext = this;
        initTitle();
        initView();
        initData();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("SettingLegalActivity");
        MobclickAgent.onPause(this);
        StatService.onPageEnd(this, mContext.getResources().getString(2131034841));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("SettingLegalActivity");
        // After onCreate the view is bound, so each resume, the first one included, fetches the
        // notice again.
        if (setting_legal_tv != null) {
            initData();
        }
        StatService.onPageStart(this, mContext.getResources().getString(2131034841));
    }
}
