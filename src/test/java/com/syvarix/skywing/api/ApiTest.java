package com.syvarix.skywing.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.version.OnReceiveVersionListener;
import com.syvarix.skywing.R;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.wxapi.WeChatApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The API classes against the stand-in server, one test per call family. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	private StandInServer server;
	private String base;

	/** Keeps the reply that reaches the handler. */
	static class Reply extends JsonHttpResponseHandler {
		JSONObject json;
		boolean finished;

		@Override
		public void onSuccess(JSONObject response) {
			json = response;
		}

		@Override
		public void onFinish() {
			finished = true;
		}
	}

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0);
		base = "http://127.0.0.1:" + server.port();
		BaseApi.setBaseUrl(base);
	}

	@After
	public void stop() {
		server.stop();
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue("no reply", done.call());
	}

	static JSONObject await(Reply reply) throws Exception {
		idleUntil(() -> reply.finished);
		return reply.json;
	}

	static String code(JSONObject reply) {
		return reply.getJSONObject("returnDto").getString("returnCode");
	}

	static boolean ok(JSONObject reply) {
		return reply.getJSONObject("returnDto").getBooleanValue("status");
	}

	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static JSONObject login(String account, String passwd) throws Exception {
		Reply reply = new Reply();
		new UserApi().login(account, passwd, reply);
		return await(reply);
	}

	@Test
	public void signInRightAndWrongAndTheSessionGoesWithLaterCalls() throws Exception {
		JSONObject wrong = login("13800000001", "nope");
		assertFalse(ok(wrong));
		assertEquals("10004", code(wrong));
		assertEquals("10004", code(login("13999999999", "pass1234")));

		assertTrue(ok(login("13800000001", "pass1234")));
		Reply info = new Reply();
		new UserApi().getUserInfo(info);
		assertEquals("Test Pilot", await(info).getJSONObject("userInfo").getString("nickName"));

		Reply out = new Reply();
		new UserApi().logout("13800000001", out);
		assertTrue(ok(await(out)));
		Reply after = new Reply();
		new UserApi().getUserInfo(after);
		assertEquals("10012", code(await(after)));
	}

	@Test
	public void registerWithTheSmsCodeFromTheInbox() throws Exception {
		UserApi api = new UserApi();
		String mobile = "13900000009";
		Reply send = new Reply();
		api.sendValidateCode(mobile, 1, send);
		assertTrue(ok(await(send)));

		Reply wrong = new Reply();
		api.checkValidateCode("000000x", 1, wrong);
		assertEquals("10050", code(await(wrong)));
		Reply early = new Reply();
		api.registerOrResetPassword(false, "secret99", early);
		assertFalse(ok(await(early)));

		JSONArray inbox = JSON.parseObject(new String(fetch(base + "/test/sms?mobile=" + mobile), "UTF-8"))
				.getJSONArray("messages");
		Reply check = new Reply();
		api.checkValidateCode(inbox.getJSONObject(inbox.size() - 1).getString("code"), 1, check);
		assertTrue(ok(await(check)));
		Reply register = new Reply();
		api.registerOrResetPassword(false, "secret99", register);
		assertTrue(ok(await(register)));

		assertTrue(ok(login(mobile, "secret99")));
	}

	@Test
	public void aPageOfGamesAndOfVideosWithFilesThatMatchTheirMd5AndDownloadCounts() throws Exception {
		Reply games = new Reply();
		new GameApi().searchApps("", 2, 2, games);
		JSONObject resultObj = await(games).getJSONObject("resultObj");
		assertEquals(3, resultObj.getIntValue("total"));
		JSONObject game = resultObj.getJSONArray("results").getJSONObject(0);
		assertEquals(1, resultObj.getJSONArray("results").size());
		byte[] apk = fetch(game.getString("fileUrl"));
		assertEquals(game.getLongValue("fileSize"), apk.length);
		assertEquals(game.getString("fileMd5"),
				String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))));

		Reply videos = new Reply();
		new VideoApi().searchVideos("", 1, 2, videos);
		JSONObject results = await(videos).getJSONObject("results");
		assertEquals(3, results.getIntValue("total"));
		assertEquals("Ocean Dive", results.getJSONArray("videoResults").getJSONObject(0).getString("name"));
		assertEquals(2, results.getJSONArray("videoResults").size());

		int versionId = game.getIntValue("versionId");
		Reply count = new Reply();
		new GameApi().countAppDownload(versionId, count);
		assertTrue(ok(await(count)));
		Reply detail = new Reply();
		new GameApi().getAppVersion(versionId, detail);
		assertEquals(game.getLongValue("downloadTimes") + 1,
				await(detail).getJSONObject("appVersion").getLongValue("downloadTimes"));
	}

	@Test
	public void aPostedCommentIsListedFirstWithTheNewTotalAndAverage() throws Exception {
		login("13800000001", "pass1234");
		Reply post = new Reply();
		new VideoApi().sendVideoComment(202, "Breathtaking", 3, post);
		assertTrue(ok(await(post)));

		Reply list = new Reply();
		new VideoApi().getVideoComments(202, 1, 3, list);
		JSONObject results = await(list).getJSONObject("results");
		assertEquals(1, results.getIntValue("total"));
		JSONObject comment = results.getJSONArray("results").getJSONObject(0);
		assertEquals("Breathtaking", comment.getString("comment"));
		assertEquals("Test Pilot", comment.getString("nickName"));
		assertEquals(3, comment.getIntValue("score"));

		Reply detail = new Reply();
		new VideoApi().getVideoById(202, detail);
		assertEquals(3f, await(detail).getJSONObject("videoEntity").getFloatValue("score"), 0.01f);
	}

	@Test
	public void activationWithAFreshAndAUsedCode() throws Exception {
		login("13800000001", "pass1234");
		VirtualRealityApi api = new VirtualRealityApi();
		Reply fresh = new Reply();
		api.bindArUser("AR7Q2FRESH", fresh);
		assertTrue(ok(await(fresh)));
		Reply again = new Reply();
		api.bindArUser("AR7Q2FRESH", again);
		assertEquals("10030", code(await(again)));

		Reply groups = new Reply();
		api.getActorGroups(groups);
		JSONObject lumi = await(groups).getJSONArray("actorGroups").getJSONObject(1).getJSONArray("groups").getJSONObject(0);
		assertEquals("Lumi", lumi.getString("name"));
		assertEquals("0", lumi.getString("enabled"));
	}

	@Test
	public void notSignedInTheAuthHandlerAsksToSignInAndHandsTheReplyOn() throws Exception {
		final JSONObject[] got = new JSONObject[1];
		Context context = RuntimeEnvironment.getApplication();
		new AddressApi().getAddress(1, 15, new AuthJsonHandler(context) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				got[0] = response;
			}
		});
		idleUntil(() -> got[0] != null);
		assertEquals("10012", code(got[0]));
		assertEquals(context.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());

		Reply bind = new Reply();
		new VirtualRealityApi().bindArUser("AR7Q2FRESH", bind);
		assertEquals("10012", code(await(bind)));
		login("13800000001", "pass1234");
		Reply addresses = new Reply();
		new AddressApi().getAddress(1, 15, addresses);
		assertEquals(1, await(addresses).getIntValue("total"));
	}

	@Test
	public void weChatOAuthGivesATokenThenTheUserOfIt() throws Exception {
		WeChatApi.setBaseUrl(base);
		Reply token = new Reply();
		new WeChatApi().getAccessToken("auth-code-1", token);
		JSONObject t = await(token);
		Reply user = new Reply();
		new WeChatApi().getUserInfo(t.getString("access_token"), t.getString("openid"), user);
		JSONObject u = await(user);
		assertEquals(t.getString("openid"), u.getString("openid"));
		assertEquals(t.getString("unionid"), u.getString("unionid"));
		Reply forged = new Reply();
		new WeChatApi().getUserInfo("forged", t.getString("openid"), forged);
		assertEquals(40001, await(forged).getIntValue("errcode"));
	}

	@Test
	public void theVersionReplyReachesTheListener() throws Exception {
		final Object[] got = new Object[4];
		VersionApi api = new VersionApi();
		api.setOnReceiveVersionListener(new OnReceiveVersionListener() {
			@Override
			public void onReceive(int versionCode, String versionName, String url, String intro, boolean isForce) {
				got[0] = versionCode;
				got[1] = versionName;
				got[2] = url;
				got[3] = isForce;
			}
		});
		api.request();
		idleUntil(() -> got[0] != null);
		assertEquals(2, got[0]);
		assertEquals("1.1", got[1]);
		assertEquals(base + "/files/skywing_2.apk", got[2]);
		assertEquals(false, got[3]);
	}
}
