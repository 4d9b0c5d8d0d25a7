// Stand-in for the QQ connect SDK (com.tencent.tauth) and the QQ app behind it. A sign-in is
// approved at once with a local test identity (access_token, expires_in, openid, unionid),
// answered on the main thread as QQ's answer would be. Obfuscated names sit beside the plain ones.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class Tencent {
	/** The extra under which a QQ answer travels in a result intent. */
	private static final String KEY_RESPONSE = "key_response";
	private static final String TEST_OPEN_ID = "qq-test-openid";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final QQToken token = new QQToken();

	private Tencent() {
	}

	/** Same as createInstance. */
	public static Tencent a(String appId, Context context) {
		return createInstance(appId, context);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** isSessionValid. */
	public boolean a() {
		return token.isSessionValid();
	}

	/** Signs in: the stand-in approves with its test identity. */
	public void a(Activity activity, String scope, final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("access_token", "qq-test-token-" + Long.toHexString(RANDOM.nextLong()));
			response.put("expires_in", "7776000");
			response.put("openid", TEST_OPEN_ID);
			response.put("unionid", "qq-test-unionid");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	/** Signs out. */
	public void a(Activity activity) {
		token.setOpenId(null);
		token.setAccessToken(null, "0");
	}

	/** setAccessToken. */
	public void a(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	/** setOpenId. */
	public void a(String openId) {
		token.setOpenId(openId);
	}

	/** getOpenId. */
	public String c() {
		return token.getOpenId();
	}

	/** Same as getQQToken. */
	public QQToken d() {
		return token;
	}

	public QQToken getQQToken() {
		return token;
	}

	/** Same as handleResultData. */
	public static void a(Intent data, IUiListener listener) {
		handleResultData(data, listener);
	}

	/** Hands the QQ answer carried by a result intent to the listener. */
	public static void handleResultData(Intent data, IUiListener listener) {
		String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
		if (response == null) {
			listener.onCancel();
			return;
		}
		try {
			listener.onComplete(new JSONObject(response));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}
}
