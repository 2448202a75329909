/*
 * Thin wrappers over SharedPreferences: boolean values and the version name live in the app's
 * default preferences, while string and int values go to a private file named by the caller. Every
 * save uses commit, so the write reaches disk before the call returns.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences access. Calls without a file name use the app's default preferences.
 */
public class PrefUtils {
    /**
     * Key for the version name in the default preferences, shared by getVersionName and
     * saveVersionName.
     */
    private static final String KEY_VERSION_NAME = "key_version_name";

    private static SharedPreferences getDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanData(Context context, String key, boolean defValue) {
        return getDefault(context).getBoolean(key, defValue);
    }

    public static void saveBooleanData(Context context, String key, boolean value) {
        getDefault(context).edit().putBoolean(key, value).commit();
    }

    public static String getStringPreference(Context context, String file, String key, String defValue) {
        // MODE_PRIVATE limits the named file to this app; an absent file or key returns defValue.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void saveStringPreferences(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static int getIntPreference(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void saveIntPreferences(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /** The user's city and the CDN host are plain strings in their own files. */
    public static String getUserCityPreference(Context context, String file, String key, String defValue) {
        // Same lookup as getStringPreference; the caller supplies file and key.
        return getStringPreference(context, file, key, defValue);
    }

    /** The version name stored at the last guide; empty when none is stored. */
    public static String getVersionName(Context context) {
        // Returns "" rather than null when nothing is stored, so comparing with the running
        // version needs no null check.
        return getDefault(context).getString(KEY_VERSION_NAME, "");
    }

    public static void saveVersionName(Context context, String versionName) {
        getDefault(context).edit().putString(KEY_VERSION_NAME, versionName).commit();
    }
}
