package com.syvarix.skywing.mall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.util.SelfDataHandler;

import java.util.concurrent.Callable;

/** The stand-in server for the mall and "me" tests, and a session signed in on it. */
public final class MallServer {
	/** Has an order awaiting payment (SO1001) and one awaiting goods (SO1002). */
	public static final String ACCOUNT = "13800000001", PASSWD = "pass1234";

	private MallServer() {
	}

	public static StandInServer start() throws Exception {
		StandInServer server = StandInServer.start(0);
		BaseApi.setBaseUrl("http://127.0.0.1:" + server.port());
		return server;
	}

	/** Signs in through UserApi and keeps the user as the sign-in screen does. */
	public static void signIn(String account, String passwd) throws Exception {
		final boolean[] done = { false };
		new UserApi().login(account, passwd, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				done[0] = response.getJSONObject("returnDto").getBooleanValue("status");
			}
		});
		idleUntil(() -> done[0]);
		UserInfo user = new UserInfo();
		user.setAccount(account);
		SelfDataHandler.getInstance().setUserInfo(user);
		SelfDataHandler.getInstance().setLoggedIn(true);
	}

	/** Runs the main looper until done holds, or fails after ten seconds. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue("no reply", done.call());
	}
}
