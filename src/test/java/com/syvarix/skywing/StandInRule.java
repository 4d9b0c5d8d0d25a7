package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.net.NetworkObserver;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.wxapi.WeChatApi;

import org.junit.rules.ExternalResource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Starts the stand-in server on a free port and points the app's base URLs at it. */
public class StandInRule extends ExternalResource {
	StandInServer server;
	String base;

	@Override
	protected void before() throws Throwable {
		server = StandInServer.start(0);
		base = "http://127.0.0.1:" + server.port();
		BaseApi.setBaseUrl(base);
		WeChatApi.setBaseUrl(base);
		SelfDataHandler.getInstance().clearUserInfo();
		forgetNetworkObserver();
	}

	@Override
	protected void after() {
		server.stop();
		forgetNetworkObserver();
	}

	/** The static network observer stays bound to the application of the test that made it, deaf to later ones. */
	private static void forgetNetworkObserver() {
		try {
			Field instance = NetworkObserver.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until done holds (the HTTP reply has been handled). */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue("no reply", done.call());
	}

	/** The last SMS code the server "sent" to mobile, read from its inbox. */
	String smsCode(String mobile) throws Exception {
		try (InputStream in = new URL(base + "/test/sms?mobile=" + mobile).openStream()) {
			JSONArray messages = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
					.getJSONArray("messages");
			return messages.getJSONObject(messages.size() - 1).getString("code");
		}
	}

	/** The user the server holds for the app's session cookie, or null when not signed in. */
	static JSONObject serverUser() throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		new UserApi().getUserInfo(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				reply[0] = response;
			}
		});
		idleUntil(() -> reply[0] != null);
		return reply[0].getJSONObject("userInfo");
	}
}
