// Stand-in for the Testin crash-report SDK's TestinAgent: nothing is reported, the settings are kept.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {
    public static String appKey;
    public static boolean localDebug;

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void setLocalDebug(boolean debug) {
        localDebug = debug;
    }
}
