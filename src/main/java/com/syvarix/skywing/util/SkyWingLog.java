/*
 * Writes debug and error lines to Android's log under the single tag SkyWing; the overloads differ
 * only in whether a label is joined to the content with ": " and whether a throwable's stack trace
 * follows.
 */
package com.syvarix.skywing.util;

import android.util.Log;

/**
 * The app's log, under one tag. Null messages are logged as "null".
 */
public class SkyWingLog {
	private static final String TAG = "SkyWing";

	public static void logDebug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void logError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * String concatenation already renders a null what or content as "null".
	 */
	public static void logError(String what, String content) {
		Log.e(TAG, what + ": " + content);
	}

	public static void logError(String msg, Throwable e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	public static void logError(Throwable e, String what, String content) {
		Log.e(TAG, what + ": " + content, e);
	}
}
