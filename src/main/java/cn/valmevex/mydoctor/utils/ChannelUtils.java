/*
 * Reads a channel string from the application's manifest meta-data.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtils {

    /** The distribution channel named by the manifest's UMENG_CHANNEL meta-data; "" when none. */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                // String.valueOf turns a non-string value, such as a number the manifest stored as
                // an integer, into text.
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is only logged and falls through to the empty result.
            e.printStackTrace();
        }
        return "";
    }
}
