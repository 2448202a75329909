// Stand-in for the XGPush SDK's XGPushManager: no push server; it keeps the account, tags and
// notification builder it is given and answers registerPush on the main looper.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class XGPushManager {
    public static String account;
    public static final Set<String> tags = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static XGCustomPushNotificationBuilder notificationBuilder;

    public static void registerPush(Context context, final String newAccount, final XGIOperateCallback callback) {
        account = newAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(newAccount, 0);
            }
        });
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void setDefaultNotificationBuilder(Context context, XGCustomPushNotificationBuilder builder) {
        notificationBuilder = builder;
    }

    /** The stand-in posts no notifications, so no activity is started from one. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        return null;
    }
}
