// Stand-in for ShareSDK's ShareSDK: no platform service; hands out platforms whose accounts are the
// ones stored on the device (see PlatformDb).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static boolean started;

    public static void initSDK(Context context) {
        started = true;
    }

    public static void stopSDK(Context context) {
        started = false;
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }
}
