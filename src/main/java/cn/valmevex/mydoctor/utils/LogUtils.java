/*
 * Wraps android.util.Log levels d, v, w, e and i, passing tag and message through only while
 * IS_DEBUG is true.
 */
package cn.valmevex.mydoctor.utils;

import android.util.Log;

public class LogUtils {

	/**
	 * Setting this false makes every method here return without logging.
	 */
	public static final boolean IS_DEBUG = true;
	
	public static void D(String tag, String msg) {
		if (!IS_DEBUG)
			return;
		
		Log.d(tag, msg);
	}
	
	public static void V(String tag, String msg) {
		if (!IS_DEBUG)
			return;
		
		Log.v(tag, msg);
	}
	
	public static void W(String tag, String msg) {
		if (!IS_DEBUG)
			return;
		
		Log.w(tag, msg);
	}
	
	public static void E(String tag, String msg) {
		if (!IS_DEBUG)
			return;
		
		Log.e(tag, msg);
	}
	
	public static void I(String tag, String msg) {
		if (!IS_DEBUG)
			return;
		
		Log.i(tag, msg);
	}
}
