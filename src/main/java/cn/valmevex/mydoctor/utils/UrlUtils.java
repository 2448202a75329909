/*
 * Opens an ad link in the app's own screen, passing the URL and title as extras.
 */
package cn.valmevex.mydoctor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.valmevex.mydoctor.activity.AdvertiseActivity;

public class UrlUtils {

    /** Opens an ad's link in AdvertiseActivity; an ad without a link opens nothing. */
    public static void openUrl(Context context, String link, String title, String desc, String imgLink) {
        // A link stored as the text "null" is skipped like a missing one.
        if (TextUtils.isEmpty(link) || "null".equals(link)) {
            return;
        }
        Intent intent = new Intent(context, AdvertiseActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("title", title);
        if (!(context instanceof Activity)) {
            // Without this flag, startActivity from a non-Activity context throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
