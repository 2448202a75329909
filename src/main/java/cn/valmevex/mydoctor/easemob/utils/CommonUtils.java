package cn.valmevex.mydoctor.easemob.utils;

import android.content.Context;
import android.content.Intent;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.domain.UserGroupNotice;
import cn.valmevex.mydoctor.utils.PrefUtils;

import com.google.gson.Gson;

/**
 * Group-chat helpers: the users' group settings, kept on the device per user and group, and the
 * broadcast that a group the user is in has changed.
 */
public class CommonUtils {
    private static final String NOTICE_FILE = "user_group_notice";
    public static final String GROUP_CHANGE_ACTION = "cn.valmevex.mydoctor.GROUP_CHANGE_ACTION";

    /** The stored setting of the notice's user and group, or null when none is stored. */
    public static UserGroupNotice getUserGroupNotice(UserGroupNotice notice) {
        String json = PrefUtils.getStringPreference(ValmevexApplication.applicationContext, NOTICE_FILE, key(notice), null);
        return json == null ? null : new Gson().fromJson(json, UserGroupNotice.class);
    }

    /** Stores the setting, replacing the one of the same user and group. */
    public static void importUserNotice(UserGroupNotice notice) {
        PrefUtils.saveStringPreferences(ValmevexApplication.applicationContext, NOTICE_FILE, key(notice), new Gson().toJson(notice));
    }

    public static void sendGroupChangeBroadcastReceiver(Context context) {
        context.sendBroadcast(new Intent(GROUP_CHANGE_ACTION));
    }

    private static String key(UserGroupNotice notice) {
        return notice.userID + "/" + notice.groupID;
    }
}
