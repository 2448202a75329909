// Stand-in for the OneDrive SDK's MSAAuthenticator: no Microsoft account service; login signs in
// to the device's local drive and logout signs out (answered on the main looper).
package com.onedrive.sdk.authentication;

import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator {
    public boolean signedIn;

    public abstract String getClientId();

    public abstract String[] getScopes();

    public void login() {
        signedIn = true;
    }

    public void logout(final ICallback<Void> callback) {
        signedIn = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(null);
            }
        });
    }
}
