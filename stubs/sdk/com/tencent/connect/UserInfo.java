// Stand-in for the QQ connect SDK (com.tencent.connect): the signed-in QQ user's profile,
// answered on the main thread for the stand-in's test identity, or an error without a session.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** Same as getUserInfo. */
	public void a(IUiListener listener) {
		getUserInfo(listener);
	}

	public void getUserInfo(final IUiListener listener) {
		final boolean valid = token != null && token.isSessionValid();
		final JSONObject info = new JSONObject();
		try {
			info.put("ret", 0);
			info.put("nickname", "QQ test user");
			info.put("gender", "男");
			info.put("figureurl_qq_1", "");
			info.put("figureurl_qq_2", "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(info);
				} else {
					listener.onError(new UiError("not signed in to QQ"));
				}
			}
		});
	}
}
