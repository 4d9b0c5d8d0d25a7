package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.http.HttpGetCache;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.net.NetworkObserver;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.wxapi.WeChatApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share. As a rule: each test starts afresh (the app's statics dropped, no user signed in, the
 * screen in touch mode as under a user's finger) with the stand-in server on a free port and the app's base URLs
 * pointed at it. Beside it the waits on the main looper and the small steps many tests take.
 */
public class StandInRule extends ExternalResource {
	/** The test user; has an order awaiting payment (SO1001) and one awaiting goods (SO1002). */
	public static final String ACCOUNT = "13800000001", PASSWD = "pass1234";
	public StandInServer server;
	public String base;
	private int port;

	@Override
	protected void before() throws Throwable {
		resetStatics();
		SelfDataHandler.getInstance().clearUserInfo();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the two the application starts itself
		server = StandInServer.start(0);
		port = server.port();
		base = "http://127.0.0.1:" + port;
		BaseApi.setBaseUrl(base);
		WeChatApi.setBaseUrl(base);
	}

	@Override
	protected void after() {
		server.stop();
		resetStatics();
	}

	/** The app's statics outlive a test's application: each test starts without them and leaves none behind. */
	private static void resetStatics() {
		ReflectionHelpers.setStaticField(NetworkObserver.class, "instance", null);
		ReflectionHelpers.setStaticField(QApplication.class, "mSQLiteDatabasePool", null);
		ReflectionHelpers.setStaticField(HttpGetCache.class, "isntance", null);
		ReflectionHelpers.setStaticField(DownloadHelper.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AllFileList.class, "mIns", null);
	}

	/** Starts the server again, on its port, after the test stopped it. */
	public void restart() throws IOException {
		server = StandInServer.start(port);
	}

	/** Runs the main looper, its clock keeping pace, until done holds; fails after twenty seconds (a loaded machine). */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue("no reply", done.call());
	}

	/**
	 * For background work that shows nothing (a failed load): runs the main looper until pool finished more than
	 * done tasks and holds none running or waiting, then what they posted.
	 */
	public static void idleUntilFinished(ThreadPoolExecutor pool, long done) throws Exception {
		idleUntil(() -> pool.getCompletedTaskCount() > done && pool.getCompletedTaskCount() == pool.getTaskCount());
		shadowOf(getMainLooper()).idle();
	}

	public static void idleUntilCount(AdapterView<?> list, int count) throws Exception {
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	/** Makes an API call and returns the JSON reply its handler gets. */
	public static JSONObject reply(Consumer<JsonHttpResponseHandler> call) throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		call.accept(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				reply[0] = response;
			}
		});
		idleUntil(() -> reply[0] != null);
		return reply[0];
	}

	/** Signs the test user in through UserApi (the session cookie the API classes share) as the sign-in screen does. */
	public static void signIn() throws Exception {
		assertTrue(reply(h -> new UserApi().login(ACCOUNT, PASSWD, h)).getJSONObject("returnDto")
				.getBooleanValue("status"));
		UserInfo user = new UserInfo();
		user.setAccount(ACCOUNT);
		SelfDataHandler.getInstance().setUserInfo(user);
		SelfDataHandler.getInstance().setLoggedIn(true);
	}

	/** The user the server holds for the app's session cookie, or null when not signed in. */
	public static JSONObject serverUser() throws Exception {
		return reply(h -> new UserApi().getUserInfo(h)).getJSONObject("userInfo");
	}

	private String get(String path) throws IOException {
		try (InputStream in = new URL(base + path).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** The last SMS code the server "sent" to mobile, read from its inbox. */
	public String smsCode(String mobile) throws Exception {
		JSONArray messages = JSON.parseObject(get("/test/sms?mobile=" + mobile)).getJSONArray("messages");
		return messages.getJSONObject(messages.size() - 1).getString("code");
	}

	/** An item as the server describes it, e.g. ("video", "vid", 201, "videoEntity"). */
	public FileInfo detail(String kind, String idKey, int id, String key) throws Exception {
		return JSON.parseObject(get("/app/" + kind + "/detail.do?" + idKey + "=" + id)).getJSONObject(key)
				.toJavaObject(FileInfo.class);
	}

	/** A file entry with url, file name and display name. */
	public static FileInfo file(String url, String fileName, String name) {
		FileInfo f = new FileInfo();
		f.setFileUrl(url);
		f.setFileName(fileName);
		f.setName(name);
		return f;
	}

	/** A download row as the service leaves it, e.g. a finished video or a running game. */
	public static long insertRow(FileInfo f, int status, long current, long total) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_URI, f.getFileUrl());
		values.put(Downloads._DATA, FileUtil.getSkyWingDir() + File.separator + f.getFileName());
		values.put(Downloads.COLUMN_TITLE, f.getFileName());
		values.put(Downloads.COLUMN_DESCRIPTION, f.getName());
		values.put(Downloads.COLUMN_STATUS, status);
		values.put(Downloads.COLUMN_CURRENT_BYTES, current);
		values.put(Downloads.COLUMN_TOTAL_BYTES, total);
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Downloads.CONTENT_URI, values).getLastPathSegment());
	}

	/** The download row of url as { id, status }, or { -1, -1 }. */
	private static long[] row(String url) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Downloads.CONTENT_URI, null,
				"uri = ?", new String[] { url }, null);
		long[] row = c.moveToFirst() ? new long[] { c.getLong(c.getColumnIndexOrThrow(Downloads._ID)),
				c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_STATUS)) } : new long[] { -1, -1 };
		c.close();
		return row;
	}

	public static int status(String url) {
		return (int) row(url)[1];
	}

	/** Runs the main looper until the download row of url reaches status, and returns the row's id. */
	public static long idleUntilStatus(String url, int status) throws Exception {
		idleUntil(() -> row(url)[1] == status);
		return row(url)[0];
	}

	/** Hosts fragment in a plain FragmentActivity. */
	public static FragmentActivity host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/** The screen the activity asked to start, which must be of class screen. */
	public static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		assertTrue(intent.getComponent().getClassName(), screen.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A finger put down at fromY and lifted at toY, moving in steps as a real drag does, on the screen as drawn. */
	public static void drag(View view, float fromY, float toY) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10,
					fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
		shadowOf(getMainLooper()).idle();
	}

	/** A loopback server of the test's own, handler answering every path (for tests of the HTTP layer). */
	public static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** Answers ex with status and body (none when null). */
	public static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}
}
