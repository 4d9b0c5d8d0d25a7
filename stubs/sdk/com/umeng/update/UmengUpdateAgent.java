// Stand-in for the Umeng update SDK (com.umeng.update): every check answers "no update"
// (status 1) on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UmengUpdateAgent {
	private static final int STATUS_NO_UPDATE = 1;
	private static UmengUpdateListener listener;

	private UmengUpdateAgent() {
	}

	/** Check settings: the stand-in has none. */
	public static void a() {
	}

	/** Sets the listener of the next checks. */
	public static void a(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** Starts a check. */
	public static void a(Context context) {
		final UmengUpdateListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.a(STATUS_NO_UPDATE, null);
			}
		});
	}

	/** No check reports an update, so there is never a response to show. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
