package com.mimetra.drugcodemanager.utils;

import android.util.Log;

/**
 * Log output for the whole app. Called from worker threads too, so it never throws.
 */
public class LogUtil {
	private static final String TAG = "drugcodemanager";

	public static void error(String msg, Throwable tr) {
		try {
			Log.e(TAG, String.valueOf(msg), tr);
		} catch (Throwable ignore) {
		}
	}

	public static void debug(String msg) {
		try {
			Log.d(TAG, String.valueOf(msg));
		} catch (Throwable ignore) {
		}
	}
}
