package cn.valmevex.mydoctor.utils;

import android.content.Intent;

import cn.valmevex.mydoctor.application.ValmevexApplication;

public class ValmevexConstants {
    /** Broadcast once the static schedules have been stored anew. */
    public static final String ACTION_NOTIFY_STATIC_SCHEDULE = "cn.valmevex.mydoctor.NOTIFY_STATIC_SCHEDULE";
    /**
     * A signature-level permission that only this app holds: receivers of the app's own broadcasts
     * are registered with it, so another installed app cannot send to them.
     */
    public static final String PERMISSION_BROADCAST = "cn.valmevex.mydoctor.permission.BROADCAST";

    public static void sendNoticeForNotifyStaticSchedule() {
        ValmevexApplication.getApplication().sendBroadcast(new Intent(ACTION_NOTIFY_STATIC_SCHEDULE));
    }
}
