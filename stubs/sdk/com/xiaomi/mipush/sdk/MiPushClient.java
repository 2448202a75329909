// Stand-in for the MiPush SDK's MiPushClient: nothing is registered with a server, the ids are kept.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String appId;
    public static String appKey;

    public static void registerPush(Context context, String id, String key) {
        appId = id;
        appKey = key;
    }
}
