/*
 * Provides the telephony device ID and checks whether this app's main process is listed among
 * running processes, logging whether it is in the foreground or background. The TelephonyManager
 * is taken once from the application when the class loads.
 */
package cn.valmevex.mydoctor.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.valmevex.mydoctor.application.ValmevexApplication;

import java.util.List;

public class DeviceUtils {

	public static final TelephonyManager tm = (TelephonyManager) ValmevexApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

	public static String getDeviceID() {
		// Android requires the phone-state permission for this call.
		return tm.getDeviceId();
	}

	/**
	 * 判断应用程序进程是否在运行，并记录其处于前台还是后台
	 * 
	 * @param mContext
	 * @return true 进程存在 false 进程不存在
	 */
	public static boolean isRunning(Context mContext) {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Only a process whose name equals the package name counts, so extra processes named
			// like "package:suffix" are not matched.
			if (appProcess.processName.equals(mContext.getPackageName())) {
				if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					LogUtils.I(mContext.getPackageName(), "处于后台" + appProcess.processName);
				} else {
					LogUtils.I(mContext.getPackageName(), "处于前台" + appProcess.processName);
				}
				// Returns true whether the process is in the foreground or background; the
				// importance check affects only the log message.
				return true;
			}
		}
		return false;
	}

}
