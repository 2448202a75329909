/*
 * Keeps one shared instance over the private "user_info" preferences file and writes the nickname
 * into it.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in user's details kept in preferences. */
public class SharePreHelper {
    private static SharePreHelper spHelper;
    private final SharedPreferences sp;

    private SharePreHelper(Context context) {
        sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    public static SharePreHelper getSpHelper(Context context) {
        if (spHelper == null) {
            // The application context is kept, so the shared instance does not hold on to the
            // caller's activity.
            spHelper = new SharePreHelper(context.getApplicationContext());
        }
        return spHelper;
    }

    public void saveNickName(String nickName) {
        // commit writes to disk before returning.
        sp.edit().putString("nick_name", nickName).commit();
    }
}
