/*
 * Exercises QHttpClient, JsonHttpResponseHandler and HttpGetCache against a local HttpServer
 * started before each test and stopped after it. The server answers /form with the method, content
 * type and body it received. It answers /missing with a 404 and a JSON error, and any other path
 * with the raw query string. Each test can therefore read back what the client actually sent.
 * Recorder captures every hook, and await requires onStart and onFinish, so assertions read the
 * fields only after delivery is complete.
 */
package com.syvarix.framework.http;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.send;
import static com.syvarix.skywing.StandInRule.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvarix.skywing.StandInRule;

import java.io.IOException;
import java.util.Scanner;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QHttpClientTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private HttpServer server;
	private String base;

	/** Records what reaches the app-facing hooks. */
	static class Recorder extends JsonHttpResponseHandler {
		/**
		 * await requires started and waits on finished; the other fields stay null unless their
		 * hook fires.
		 */
		boolean started, finished;
		Object json;
		Throwable error;
		Object failureBody;

		@Override
		public void onStart() {
			started = true;
		}

		@Override
		public void onSuccess(JSONObject response) {
			json = response;
		}

		@Override
		public void onSuccess(JSONArray response) {
			json = response;
		}

		@Override
		public void onFailure(Throwable e) {
			error = e;
		}

		@Override
		public void onFailure(Throwable e, JSONObject response) {
			error = e;
			failureBody = response;
		}

		@Override
		public void onFinish() {
			finished = true;
		}
	}

	@Before
	public void startServer() throws IOException {
		server = serve(new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// The \A delimiter makes the whole body one token; an empty body has no token,
				// hence the hasNext check.
				Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String body = in.hasNext() ? in.next() : "";
				int status = 200;
				Object reply;
				if (path.equals("/form")) {
					// The post test reads these back by index: 0 method, 1 Content-Type, 2 body.
					reply = new JSONArray().fluentAdd(ex.getRequestMethod()).fluentAdd(ex.getRequestHeaders().getFirst("Content-Type")).fluentAdd(body);
				} else if (path.equals("/missing")) {
					status = 404;
					reply = new JSONObject().fluentPut("error", "nope");
				} else {
					reply = new JSONObject().fluentPut("query", ex.getRequestURI().getRawQuery());
				}
				send(ex, status, reply.toString().getBytes("UTF-8"));
			}
		});
		// The port is read back from the bound address, so base points at whichever port the
		// server got.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static Recorder await(Recorder h) throws Exception {
		// The condition given to idleUntil is that onFinish has run; afterwards onStart must also
		// have run.
		idleUntil(() -> h.finished);
		assertTrue(h.started);
		return h;
	}

	private static RequestParams params(String... kv) {
		// kv must hold an even number of strings, each key followed by its value.
		RequestParams p = new RequestParams();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void getAndPostReachTheJsonHandler() throws Exception {
		QHttpClient client = new QHttpClient();
		RequestParams p = params("name", "a b&c", "id", "7");
		// toString shows the pairs unescaped, so the & inside the value looks just like the
		// separator.
		assertEquals("name=a b&c&id=7", p.toString());

		Recorder get = await(sendGet(client, base + "/list", p));
		JSONObject obj = (JSONObject) get.json;
		// On the wire the value is form-encoded: the space becomes + and & becomes %26.
		assertEquals("name=a+b%26c&id=7", obj.getString("query"));

		Recorder post = new Recorder();
		client.post(base + "/form", params("text", "你好"), post);
		JSONArray arr = (JSONArray) await(post).json;
		assertEquals("POST", arr.getString(0));
		assertTrue(arr.getString(1).startsWith("application/x-www-form-urlencoded"));
		// Each of the two characters is three UTF-8 bytes, so the body carries six percent
		// escapes.
		assertEquals("text=%E4%BD%A0%E5%A5%BD", arr.getString(2));
	}

	private static Recorder sendGet(QHttpClient client, String url, RequestParams p) {
		Recorder h = new Recorder();
		client.get(url, p, h);
		return h;
	}

	@Test
	public void errorsReachTheFailureHooks() throws Exception {
		QHttpClient client = new QHttpClient();
		// Null params send the bare URL.
		Recorder notFound = await(sendGet(client, base + "/missing", null));
		assertNull(notFound.json);
		// A 404 arrives as an HttpResponseException carrying the status, and its JSON body goes to
		// the two-argument onFailure.
		assertEquals(404, ((HttpResponseException) notFound.error).getStatusCode());
		assertEquals("nope", ((JSONObject) notFound.failureBody).getString("error"));

		// With the server stopped the connection fails, which must surface as an IOException with
		// no body.
		server.stop(0);
		Recorder refused = await(sendGet(client, base + "/list", null));
		assertTrue(refused.error instanceof IOException);
		assertNull(refused.failureBody);
	}

	/** A failure given its body as bytes, and a success that came with no body at all: both reach the failure hooks. */
	@Test
	public void aByteBodyFailureAndABodilessSuccessReachTheFailureHooks() throws Exception {
		Recorder bytes = new Recorder();
		// The bytes are expected to arrive parsed as a JSONObject in the two-argument onFailure.
		bytes.sendFailureMessage(new IOException("lost"), "{\"error\":\"nope\"}".getBytes("UTF-8"));
		idleUntil(() -> bytes.error != null);
		assertEquals("nope", ((JSONObject) bytes.failureBody).getString("error"));

		Recorder bodiless = new Recorder();
		// A 200 with no entity is still routed to a failure hook, so error is set and json stays
		// null.
		bodiless.sendResponseMessage(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"));
		idleUntil(() -> bodiless.error != null);
		assertNull(bodiless.json);
	}

	@Test
	public void getCacheReplaysAStoredBody() throws Exception {
		// getInstance returns shared state; the first check requires that nothing is stored yet
		// under the page=1 key.
		HttpGetCache cache = HttpGetCache.getInstance();
		RequestParams p = params("page", "1");
		String key = cache.generateKey(base + "/list", p);
		assertFalse(cache.tryFetchCache(key, new Recorder()));

		Recorder live = new Recorder();
		// The wrapper is expected to pass the live response on to live and store its body under
		// key.
		new QHttpClient().get(base + "/list", p, new HttpGetCache.HttpGetCacheResponseHandlerWraper(live, key));
		await(live);
		// With the server gone, a successful replay can only come from the cache.
		server.stop(0);

		Recorder replay = new Recorder();
		assertTrue(cache.tryFetchCache(key, replay));
		assertEquals("page=1", ((JSONObject) await(replay).json).getString("query"));
		// Other params give another key, so page=2 finds nothing.
		assertFalse(cache.tryFetchCache(cache.generateKey(base + "/list", params("page", "2")), new Recorder()));
	}
}
