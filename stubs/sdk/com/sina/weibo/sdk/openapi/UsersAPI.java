// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the users/show API. It answers, on the main
// thread, the profile of the stand-in's test identity for a valid token of that uid, and the
// error a Weibo server gives otherwise.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
	private final Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(long uid, final RequestListener listener) {
		final JSONObject reply = new JSONObject();
		final boolean valid = accessToken != null && accessToken.isSessionValid()
				&& String.valueOf(uid).equals(accessToken.getUid());
		try {
			if (valid) {
				reply.put("id", String.valueOf(uid));
				reply.put("screen_name", "Weibo test user");
				reply.put("gender", "m");
				reply.put("avatar_large", "");
				reply.put("avatar_hd", "");
			} else {
				reply.put("error", "invalid_access_token");
				reply.put("error_code", 21332);
				reply.put("request", "/2/users/show.json");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(reply.toString());
				} else {
					listener.onWeiboException(new WeiboException(reply.toString()));
				}
			}
		});
	}
}
