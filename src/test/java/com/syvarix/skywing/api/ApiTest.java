package com.syvarix.skywing.api;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.reply;
import static com.syvarix.skywing.StandInRule.serverUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.version.OnReceiveVersionListener;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The API classes against the stand-in server, one test per call family. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	static String code(JSONObject reply) {
		return reply.getJSONObject("returnDto").getString("returnCode");
	}

	static boolean ok(JSONObject reply) {
		return reply.getJSONObject("returnDto").getBooleanValue("status");
	}

	private static JSONObject login(String account, String passwd) throws Exception {
		return reply(h -> new UserApi().login(account, passwd, h));
	}

	@Test
	public void signInRightAndWrongAndTheSessionGoesWithLaterCalls() throws Exception {
		JSONObject wrong = login("13800000001", "nope");
		assertFalse(ok(wrong));
		assertEquals("10004", code(wrong));

		assertTrue(ok(login("13800000001", "pass1234")));
		assertEquals("Test Pilot", serverUser().getString("nickName"));
	}

	@Test
	public void registerWithTheSmsCodeFromTheInbox() throws Exception {
		UserApi api = new UserApi();
		String mobile = "13900000009";
		assertTrue(ok(reply(h -> api.sendValidateCode(mobile, 1, h))));
		String sms = standIn.smsCode(mobile);
		assertTrue(ok(reply(h -> api.checkValidateCode(sms, 1, h))));
		assertTrue(ok(reply(h -> api.registerOrResetPassword(false, "secret99", h))));

		assertTrue(ok(login(mobile, "secret99")));
	}

	@Test
	public void aPageOfGamesAndOfVideos() throws Exception {
		JSONObject resultObj = reply(h -> new GameApi().searchApps("", 2, 2, h)).getJSONObject("resultObj");
		assertEquals(3, resultObj.getIntValue("total"));
		assertEquals(1, resultObj.getJSONArray("results").size());
		assertEquals("Star Archer", resultObj.getJSONArray("results").getJSONObject(0).getString("name"));

		JSONObject results = reply(h -> new VideoApi().searchVideos("", 1, 2, h)).getJSONObject("results");
		assertEquals(3, results.getIntValue("total"));
		assertEquals("Ocean Dive", results.getJSONArray("videoResults").getJSONObject(0).getString("name"));
		assertEquals(2, results.getJSONArray("videoResults").size());
	}

	@Test
	public void aPostedCommentIsListedWithTheNewTotal() throws Exception {
		login("13800000001", "pass1234");
		assertTrue(ok(reply(h -> new VideoApi().sendVideoComment(202, "Breathtaking", 3, h))));

		JSONObject results = reply(h -> new VideoApi().getVideoComments(202, 1, 3, h)).getJSONObject("results");
		assertEquals(1, results.getIntValue("total"));
		JSONObject comment = results.getJSONArray("results").getJSONObject(0);
		assertEquals("Breathtaking", comment.getString("comment"));
		assertEquals("Test Pilot", comment.getString("nickName"));
		assertEquals(3, comment.getIntValue("score"));
	}

	@Test
	public void activationWithAFreshAndAUsedCode() throws Exception {
		login("13800000001", "pass1234");
		VirtualRealityApi api = new VirtualRealityApi();
		assertTrue(ok(reply(h -> api.bindArUser("AR7Q2FRESH", h))));
		assertEquals("10030", code(reply(h -> api.bindArUser("AR7Q2FRESH", h))));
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
		assertEquals(standIn.base + "/files/skywing_2.apk", got[2]);
		assertEquals(false, got[3]);
	}
}
