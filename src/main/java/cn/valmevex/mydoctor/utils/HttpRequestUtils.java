/*
 * Checks network availability against the application context; CheckNetWork also shows the
 * network-failure toast when no network is available, while CheckNetWorkWithOutToast only returns
 * the result.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;

import cn.valmevex.mydoctor.application.ValmevexApplication;

import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;

public class HttpRequestUtils {
    /**
     * Captured once when the class loads, so both checks use the application context instead of a
     * caller's context.
     */
    private static Context mContext = ValmevexApplication.getApplication();

    public static boolean CheckNetWork() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            return true;
        } else {
            // The toast is shown before false is returned, so callers need not report the failure
            // again.
            ToastUtils.showNetFail(mContext);
            return false;
        }
    }

    public static boolean CheckNetWorkWithOutToast() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            return true;

        } else {
            return false;
        }
    }

}
