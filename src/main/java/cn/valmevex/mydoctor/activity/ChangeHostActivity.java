/*
 * Lets the user choose the API environment by typing a keyword. The saved keyword is loaded from
 * the yg_config preferences into the field. The Done label saves the typed text, sets the Urls
 * production and test flags from it, calls Urls.setHost and closes the screen.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.utils.PrefUtils;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class ChangeHostActivity extends BaseActivity {
	public static final String API_HOST_KEY = "api_host_key";

	public static final String API_DEV_HOST = "dev";
	public static final String API_TEXT_HOST = "test";
	private EditText etHost;
	/**
	 * Set to this activity in onCreate before initTilteView, which reads resources through it.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initTilteView();
		initView();
		initData();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_change_host;
	}

	private void initData() {
		// Read the saved API host from shared preferences.
		String host = PrefUtils.getStringPreference(mContext,
				"yg_config", API_HOST_KEY, "");
		etHost.setText(host);

	}

	private void initView() {
		etHost = (EditText) findViewById(R.id.et_host_url);
	}

	protected void initTilteView() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_change_host));
		navigationBar.setRightLabel(mContext.getResources().getString(
				R.string.done));
		navigationBar.setRightLabelClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String hostStr = etHost.getText().toString();
				etHost.setText(hostStr);
				PrefUtils.saveStringPreferences(mContext, "yg_config",
						API_HOST_KEY, hostStr);
				// Empty text means production, "dev" clears both flags, and "test" sets only the
				// test flag. Any other text is treated as empty: the field and the saved value are
				// reset and production is chosen, so an unknown keyword is never kept in
				// preferences.
				if (TextUtils.isEmpty(hostStr)) {
					Urls.IS_PRODUCTION_ENVIRONMENT = true;
					Urls.IS_TEST_ENVIRONMENT = false;
				} else if (hostStr.equals(API_DEV_HOST)) {
					Urls.IS_PRODUCTION_ENVIRONMENT = false;
					Urls.IS_TEST_ENVIRONMENT = false;
				} else if (hostStr.equals(API_TEXT_HOST)) {
					Urls.IS_PRODUCTION_ENVIRONMENT = false;
					Urls.IS_TEST_ENVIRONMENT = true;
				} else {
					etHost.setText("");
					Urls.IS_PRODUCTION_ENVIRONMENT = true;
					Urls.IS_TEST_ENVIRONMENT = false;
					PrefUtils.saveStringPreferences(mContext,
							"yg_config", API_HOST_KEY, "");
				}
				// Runs after every branch has assigned both flags, so it sees the final choice.
				Urls.setHost();
				ChangeHostActivity.this.finish();
			}
		});

	}

	/**
	 * Umeng names the page by the class name while Baidu uses the screen title.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ChangeHostActivity");
		StatService.onPageStart(this,
				mContext.getResources().getString(R.string.title_change_host));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("ChangeHostActivity");
		StatService.onPageEnd(this,
				mContext.getResources().getString(R.string.title_change_host));
	}
}
