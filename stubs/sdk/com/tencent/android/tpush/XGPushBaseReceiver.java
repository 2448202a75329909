// Stand-in for the XGPush SDK's XGPushBaseReceiver: a run delivers a push by sending a broadcast
// to the app's subclass (registered for ACTION_PUSH_MESSAGE and ACTION_FEEDBACK):
//   ACTION_PUSH_MESSAGE, extras "title", "content", "custom_content" -> onTextMessage;
//   ACTION_FEEDBACK, extra "type" = "clicked" (title, custom_content), "showed", "register",
//   "unregister", "set_tag" or "delete_tag" (extras "error_code", "tag_name") -> the matching callback.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String custom = intent.getStringExtra("custom_content");
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(title, intent.getStringExtra("content"), custom));
            return;
        }
        if (!ACTION_FEEDBACK.equals(intent.getAction())) {
            return;
        }
        int errorCode = intent.getIntExtra("error_code", 0);
        String tagName = intent.getStringExtra("tag_name");
        String type = String.valueOf(intent.getStringExtra("type"));
        switch (type) {
            case "clicked":
                onNotifactionClickedResult(context, new XGPushClickedResult(title, custom));
                break;
            case "showed":
                // The showed result is empty here, whereas the SDK's XGPushShowedResult carries
                // the shown notification's title, content and custom content.
                onNotifactionShowedResult(context, new XGPushShowedResult());
                break;
            case "register":
                // The register result is empty here, whereas the SDK's XGPushRegisterResult
                // carries the device token and account.
                onRegisterResult(context, errorCode, new XGPushRegisterResult());
                break;
            case "unregister":
                onUnregisterResult(context, errorCode);
                break;
            case "set_tag":
                onSetTagResult(context, errorCode, tagName);
                break;
            case "delete_tag":
                onDeleteTagResult(context, errorCode, tagName);
                break;
        }
    }
}
