// Stand-in for the UMeng analytics SDK's MobclickAgent: nothing is sent, each call is kept in calls.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void keep(String call) {
        calls.add(call);
    }

    public static void openActivityDurationTrack(boolean track) {
        // Only recorded here; in the SDK, false turns off automatic activity tracking so that
        // pages are counted through onPageStart and onPageEnd.
        keep("openActivityDurationTrack " + track);
    }

    public static void updateOnlineConfig(Context context) {
        keep("updateOnlineConfig");
    }

    public static void onResume(Context context) {
        keep("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        keep("onPause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        keep("onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        keep("onPageEnd " + page);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        keep("onEvent " + eventId + " " + map);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        keep("onEventValue " + eventId + " " + map + " " + value);
    }

    public static void onKillProcess(Context context) {
        keep("onKillProcess");
    }
}
