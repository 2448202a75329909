// Stand-in for the UMeng update SDK's UmengUpdateAgent: no update server. An update exists only
// when one is stored on the device: pref file "umeng_update", keys "version" and "update_log".
// The settings it is given are kept.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class UmengUpdateAgent {
    public static boolean updateCheckConfig = true;
    public static boolean deltaUpdate;
    public static boolean updateOnlyWifi = true;
    public static boolean updateAutoPopup = true;
    public static UmengUpdateListener updateListener;
    public static UmengDialogButtonListener dialogListener;

    public static void setUpdateCheckConfig(boolean check) {
        updateCheckConfig = check;
    }

    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
        dialogListener = listener;
    }

    public static void forceUpdate(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_update", Context.MODE_PRIVATE);
        String version = prefs.getString("version", "");
        final UpdateResponse response = TextUtils.isEmpty(version) ? null
                : new UpdateResponse(version, prefs.getString("update_log", ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateListener != null) {
                    updateListener.onUpdateReturned(response != null ? 0 : 1, response);
                }
                if (updateAutoPopup && response != null) {
                    showUpdateDialog(context, response);
                }
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialogListener != null) {
                    dialogListener.onClick(which == DialogInterface.BUTTON_POSITIVE ? 5 : 7);
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(response.version)
                .setMessage(response.updateLog)
                .setPositiveButton(android.R.string.ok, buttons)
                .setNegativeButton(android.R.string.cancel, buttons)
                .show();
    }
}
