/*
 * Shows an ad or pushed page in a WebView, taking a URL, a title and an HTML body from the
 * launching Intent. onCreate runs initTitle, initView and initData in that order, because initData
 * needs the views that initView binds. initData sets the title, ties the progress bar to page
 * loading and starts loading. The type extra decides on back press whether HomeActivity is opened
 * first, and onDestroy detaches and destroys the WebView. onResume and onPause report page start
 * and end to the two analytics services.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.framework.BaseActivity;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 广告类Activity
 * 
 */

public class AdvertiseActivity extends BaseActivity {

	private static final String encoding = "utf-8"; // 设置编码

	private static final String mimeType = "text/html"; // 设置类型

	private LinearLayout llWebViewParent;
	
	private ProgressBar web_pb;

	private WebView webView;

	// 将`htmlBody`参数加载到webview上
	private void encodeHTMLZH(String htmlBody) {
		// Base URL and history URL are null; the body is loaded as text/html in UTF-8.
		webView.loadDataWithBaseURL(null, htmlBody, mimeType, encoding, null);
	}

	private void initData() {
		// 获取广告url,title
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		htmlBody = getIntent().getStringExtra("htmlBody");
		// The literal string "null" is treated the same as a missing title and replaced by the
		// default title resource.
		if (TextUtils.isEmpty(title) || "null".equals(title)) {
			navigationBar.setTitle(getResources().getString(
					R.string.title_activity_advertise));
		} else {
			// Long titles are cut to their first 10 characters plus "..."; e.g. a 14-character
			// title shows characters 0 to 9 followed by "...".
			if (title.length() > 10) {
				navigationBar.setTitle(title.substring(0, 10) + "...");
			} else {
				navigationBar.setTitle(title);
			}
		}

		// The bar is hidden at 100 and otherwise made visible again and updated, so a later load
		// inside the view shows progress again after an earlier one hid it.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// ---在这里更新ProgressBar的进度信息
				if (newProgress == 100) {
					// ---网页加载完毕，关闭ProBar
					web_pb.setVisibility(View.GONE);
				} else {
					// ---网页正在加载，打开ProBar并显示加载进度
					if (web_pb.getVisibility() == View.GONE)
						web_pb.setVisibility(View.VISIBLE);
					web_pb.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link in this same view keeps navigation inside
				// the WebView instead of passing the link elsewhere.
				loadUrl(view, url);
				return true;
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// 设置可以支持缩放
		webSettings.setSupportZoom(true);
		// 设置出现缩放工具
		webSettings.setBuiltInZoomControls(true);

		// Both sources are optional and independent; when both are present the URL load starts
		// first and the HTML body is then loaded into the same view.
		if (!TextUtils.isEmpty(url)) {
			loadUrl(webView, url);
		}
		if (!TextUtils.isEmpty(htmlBody)) {
			encodeHTMLZH(htmlBody);
		}
		type = getIntent().getStringExtra("type");
	}

	private String title;

	public String type; // 推送过来的通知栏类型

	private String url;

	private String htmlBody;

	private void initTitle() {
		navigationBar.showBackButton();
	}

	private void initView() {

		llWebViewParent = (LinearLayout) findViewById(R.id.web_framelayout);
		web_pb = (ProgressBar) findViewById(R.id.web_pb);
		webView = (WebView) findViewById(R.id.webView);

	}

	/**
	 * Any exception thrown by loadUrl is caught and the address from the test_http_url string
	 * resource is loaded instead.
	 */
	private void loadUrl(WebView webView, String url) {
		try {
			webView.loadUrl(url);
		} catch (Exception e) {
			webView.loadUrl(getResources().getString(R.string.test_http_url));
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_advertise;
	}

	@Override
	public void onBackPressed() {
		// For a screen opened from a notification, HomeActivity is started before the default back
		// handling finishes this one; any other type, or none, only goes back.
		if (!TextUtils.isEmpty(type) && NotificationConfig.PUSH_TYPE.equals(type)) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {// 释放webview内存
		if (webView != null && llWebViewParent != null) {

			// The WebView is taken out of its parent and stopped before destroy(); the field still
			// refers to the destroyed view afterwards.
			llWebViewParent.removeView(webView);
			webView.stopLoading();
			webView.removeAllViews();
			webView.clearCache(true);
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AdvertiseActivity");
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this,
				mContext.getResources().getString(R.string.title_activity_advertise));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AdvertiseActivity");
		MobclickAgent.onResume(this);
		StatService.onPageStart(this,
				mContext.getResources().getString(R.string.title_activity_advertise));
	}

}
