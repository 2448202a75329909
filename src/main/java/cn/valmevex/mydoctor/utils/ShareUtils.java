/*
 * Both showShare overloads build the share text from the name and the share URL prefix plus the
 * id. They hand it to share, which opens the system chooser for a plain-text ACTION_SEND.
 */
package cn.valmevex.mydoctor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;

/** Shares a doctor's or hospital's page through the apps that take text. */
public class ShareUtils {

    public static void showShare(Context context, YGDoctor doctor, boolean isHospital) {
        share(context, doctor.name, Urls.METHOD_SHARE_DOCTOR + doctor.id);
    }

    public static void showShare(Context context, YGHospital hospital, boolean isHospital) {
        share(context, hospital.name, Urls.METHOD_SHARE_HOSPITAL + hospital.id);
    }

    private static void share(Context context, String name, String url) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        send.putExtra(Intent.EXTRA_TEXT, name + " " + url);
        // The chooser is shown every time instead of reusing a default app.
        Intent chooser = Intent.createChooser(send, context.getString(R.string.utils_share_title));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
