/*
 * Logs error messages to Android's log under one fixed tag.
 */
package com.bratavik.framework.swordfish.util;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "swordfish";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
