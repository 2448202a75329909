// Stand-in for the UMeng online-configuration SDK's OnlineConfigAgent: no config server; a
// parameter exists only when stored on the device (pref file "umeng_onlineconfig", key = name).
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    /** There is nothing to fetch: the parameters are the ones stored on the device. */
    public void updateOnlineConfig(Context context) {
    }

    public String getConfigParams(Context context, String name) {
        return context.getSharedPreferences("umeng_onlineconfig", Context.MODE_PRIVATE).getString(name, "");
    }
}
