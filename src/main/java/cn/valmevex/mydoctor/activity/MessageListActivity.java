/*
 * Opens a message's web page in AdvertiseActivity, either straight from a url extra or, given only
 * an id, after a GET of /messages/:id returns a message with a url. After that GET succeeds, it
 * sends a PUT for the same id with read set to 1. When the PUT response says the message is read,
 * it broadcasts data_refresh_action carrying the message as JSON. The type extra decides whether a
 * back press opens HomeActivity first.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGMessage;
import cn.valmevex.mydoctor.utils.DeviceUtils;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

public class MessageListActivity extends BaseActivity {

	private RelativeLayout empty_layout;

	/**
	 * Set from the launching intent's type extra; onBackPressed compares it with
	 * NotificationConfig.PUSH_TYPE.
	 */
	public String type;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_msg_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getStringExtra("type");
			String id = intent.getStringExtra("id");
			String url = intent.getStringExtra("url");
			String title = intent.getStringExtra("title");
			// A url extra takes precedence: with both url and id present, only the web page opens
			// and no request is made for the id.
			if (!TextUtils.isEmpty(url)) {
				gotoWeb(MessageListActivity.this, title, url);
			} else if (!TextUtils.isEmpty(id)) {
				getMessage(id, false);
			}
		}
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.title_message));
	}

	@Override
	public void onBackPressed() {
		
		// When launched with the push type, HomeActivity is started before this activity finishes,
		// so backing out leads to the home screen rather than to whatever the task held beneath.
		if (!TextUtils.isEmpty(type) && NotificationConfig.PUSH_TYPE.equals(type)) {
			Intent intent = new Intent(MessageListActivity.this,
					HomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	public void getMessage(final String id, boolean isRead) {
		HTTPRequestParams params = new HTTPRequestParams();
		if (isRead) {
			params.addParameter("read", 1);
		}
		GETTRequest request = new GETTRequest("/messages/:id", id,
				new HTTPResponseListener<YGMessage>() {

					@Override
					public void onSuccess(YGMessage msg) {
						// Only a message with a url leads anywhere: its page opens and the read
						// update follows, otherwise the response is ignored.
						if (!TextUtils.isEmpty(msg.url)) {
							gotoWeb(MessageListActivity.this,msg.title,msg.url);
							updateMessage(id,true);
						}
					}
				});
	}

	private void updateMessage(final String id, boolean isRead) {
		HTTPRequestParams params = new HTTPRequestParams();
		if (isRead) {
			params.addParameter("read", 1);
		}

			// The read parameter is added only when isRead is true, and the single caller,
			// getMessage's success handler, always passes true.
			PUTTRequest request = new PUTTRequest("/messages/:id",
					id, params, new HTTPResponseListener<YGMessage>() {

						@Override
						public void onSuccess(YGMessage msg) {
							if (msg.read) {
								Intent intent = new Intent();
								intent.setAction("data_refresh_action");
								// The entity key falls back to Message when the response has no
								// _type, so receivers always get a non-empty key.
								if (!TextUtils.isEmpty(msg._type)) {
									intent.putExtra("intent_entity_key",
											msg._type);
								} else {
									intent.putExtra("intent_entity_key",
											"Message");
								}
								intent.putExtra("intent_json_key",
										new Gson().toJson(msg));
								sendBroadcast(intent);
							}
						}
					});

	}

    private void gotoWeb(Context context,String title,String url) {
        Intent intent = new Intent(context, AdvertiseActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url",url);
        // When DeviceUtils reports the app as not running, the push type is forwarded, the same
        // marker this activity checks in onBackPressed.
        if(!DeviceUtils.isRunning(context)){
            intent.putExtra("type", NotificationConfig.PUSH_TYPE);
        }
        // NEW_TASK lets the start succeed when the given context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(R.string.title_message));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.title_message));
	}
}
