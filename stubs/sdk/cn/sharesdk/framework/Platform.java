// Stand-in for ShareSDK's Platform: no sign-in service. The account stored on the device
// (PlatformDb) stands for the one the platform's client is signed in with: authorize and showUser
// (re)authorize it and complete (on the main looper), or report an error when there is none;
// removeAccount drops only the app's authorization ("removed"), as a sign-out.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public class Platform {
    private static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;
    public boolean sso = true;

    Platform(Context context, String name) {
        this.name = name;
        this.db = new PlatformDb(context, name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void SSOSetting(boolean disable) {
        sso = !disable;
    }

    public boolean isValid() {
        return isClientValid() && !db.prefs.getBoolean("removed", false);
    }

    /** No platform client app is installed here; a stored account stands for it. */
    public boolean isClientValid() {
        return !TextUtils.isEmpty(db.getToken());
    }

    public void authorize() {
        answer(ACTION_AUTHORIZING);
    }

    public void showUser(String account) {
        answer(ACTION_USER_INFOR);
    }

    public void removeAccount() {
        db.prefs.edit().putBoolean("removed", true).apply();
    }

    public void removeAccount(boolean removeCookie) {
        removeAccount();
    }

    private void answer(final int action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!isClientValid()) {
                    listener.onError(Platform.this, action, new IllegalStateException("no " + name + " account on this device"));
                    return;
                }
                db.prefs.edit().remove("removed").apply();
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("id", db.getUserId());
                res.put("nickname", db.getUserName());
                listener.onComplete(Platform.this, action, res);
            }
        });
    }
}
