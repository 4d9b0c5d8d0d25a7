// Stand-in for the Weibo SDK (com.sina.weibo.sdk) and the Weibo app behind it. A sign-in is
// approved at once with a local test identity (uid, access_token, expires_in), answered on the
// main thread as the Weibo app's answer would be.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.SecureRandom;

public class SsoHandler {
	/** The uid of the stand-in's test identity. */
	private static final String TEST_UID = "5000000001";
	private static final SecureRandom RANDOM = new SecureRandom();

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", TEST_UID);
		values.putString("access_token", "weibo-test-token-" + Long.toHexString(RANDOM.nextLong()));
		values.putString("expires_in", "157679999");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** The stand-in answers authorize directly, so no activity result is ever pending here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
