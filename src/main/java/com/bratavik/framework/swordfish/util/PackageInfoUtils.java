/*
 * Reads this app's own package name and, through the PackageManager, its version code and version
 * name, returning a fallback value when the package lookup throws NameNotFoundException.
 */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public class PackageInfoUtils {
	
	public PackageInfoUtils() {
	}

	public static String getApplicationName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Returns -1 when the lookup fails, so callers can tell a missing value from a real version
	 * code.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			String packageName = PackageInfoUtils.getApplicationName(context);
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {

		}
		return versionCode;
	}

	/**
	 * Returns an empty string when the lookup fails; otherwise versionName is returned exactly as
	 * the PackageInfo holds it.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			String packageName = PackageInfoUtils.getApplicationName(context);
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}
}
