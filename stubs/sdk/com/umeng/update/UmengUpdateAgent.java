// Stand-in for the UMeng update SDK's UmengUpdateAgent: no update server. An update exists only
// when one is stored on the device: pref file "umeng_update", keys "version" and "update_log",
// and the stored version is newer than the app's versionName. The settings it is given are kept.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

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
        final UpdateResponse response = !newer(context, version) ? null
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

    /** Whether version is newer than the installed versionName, compared number by number. */
    private static boolean newer(Context context, String version) {
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installed = "";
        }
        String[] stored = version.split("\\."), own = installed.split("\\.");
        for (int i = 0; i < Math.max(stored.length, own.length); i++) {
            int a = part(stored, i), b = part(own, i);
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialogListener != null) {
                    // Pressing update downloads nothing here, whereas in the SDK the update button
                    // starts downloading the new package.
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
