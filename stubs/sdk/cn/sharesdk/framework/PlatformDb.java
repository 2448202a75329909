// Stand-in for ShareSDK's PlatformDb: a platform account kept on the device, in the pref file
// "sharesdk_<platform name>" (keys userId, token, expiresTime (long ms), userName, userGender
// "m"/"f", userIcon). A run signs a platform in by storing these.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    final SharedPreferences prefs;

    PlatformDb(Context context, String platformName) {
        prefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public long getExpiresTime() {
        return prefs.getLong("expiresTime", 0L);
    }

    public String getUserName() {
        return prefs.getString("userName", null);
    }

    public String getUserGender() {
        return prefs.getString("userGender", null);
    }

    public String getUserIcon() {
        return prefs.getString("userIcon", null);
    }
}
