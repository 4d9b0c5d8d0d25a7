package com.syvarix.skywing.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {
	private static final long RAPID_CLICK_MS = 500L;

	/**
	 * times holds the last click times, oldest first. The new click is stored, and true (drop it)
	 * is returned when it comes less than 500 ms after the previous one.
	 */
	public static boolean checkRapidClick(long[] times) {
		return checkRapidClick(times, RAPID_CLICK_MS);
	}

	public static boolean checkRapidClick(long[] times, long intervalMs) {
		long now = SystemClock.uptimeMillis();
		long last = times[times.length - 1];
		System.arraycopy(times, 1, times, 0, times.length - 1);
		times[times.length - 1] = now;
		return last != 0 && now - last < intervalMs;
	}

	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * seconds since the epoch, shown as "yyyy-MM-dd HH:mm" in the device's time zone.
	 */
	public static String formatDate(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	public static float spToPx(Resources res, int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
	}

	public static float dpToPx(Resources res, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
