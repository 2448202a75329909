package cn.valmevex.mydoctor.utils;

import android.content.Intent;

import cn.valmevex.mydoctor.application.ValmevexApplication;

public class ValmevexConstants {
    /** Broadcast once the static schedules have been stored anew. */
    public static final String ACTION_NOTIFY_STATIC_SCHEDULE = "cn.valmevex.mydoctor.NOTIFY_STATIC_SCHEDULE";

    public static void sendNoticeForNotifyStaticSchedule() {
        ValmevexApplication.getApplication().sendBroadcast(new Intent(ACTION_NOTIFY_STATIC_SCHEDULE));
    }
}
