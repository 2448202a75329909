// Stand-in for the Baidu statistics SDK's StatService: nothing is sent, each call is kept in calls.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every call is only stored as a text line in calls, while the real StatService sends statistics
 * to Baidu.
 */
public class StatService {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void keep(String call) {
        calls.add(call);
    }

    public static void setLogSenderDelayed(int seconds) {
        keep("setLogSenderDelayed " + seconds);
    }

    public static void setSessionTimeOut(int seconds) {
        keep("setSessionTimeOut " + seconds);
    }

    public static void onPageStart(Context context, String page) {
        keep("onPageStart " + page);
    }

    public static void onPageEnd(Context context, String page) {
        keep("onPageEnd " + page);
    }

    public static void onPause(Context context) {
        keep("onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        keep("onEvent " + eventId + " " + label);
    }
}
