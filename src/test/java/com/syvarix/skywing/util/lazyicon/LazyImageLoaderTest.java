/*
 * Tests LazyImageLoader against a local HttpServer that serves the bytes of a drawable resource.
 * Setup reads the resource into memory and serves it for the path /icon.png, and every other path
 * gets a 404. Tests then ask the loader to fill ImageViews and wait for its background downloads.
 * They wait either on a view condition or on the completed-task count of the executor behind
 * ThreadManager's common pool. Results are checked on the view's drawable and on whether FileCache
 * holds a file for the URL.
 */
package com.syvarix.skywing.util.lazyicon;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilFinished;
import static com.syvarix.skywing.StandInRule.send;
import static com.syvarix.skywing.StandInRule.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvarix.skywing.R;
import com.syvarix.skywing.util.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LazyImageLoaderTest {
	private HttpServer server;
	private String base;
	private Application app;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		InputStream in = app.getResources().openRawResource(R.drawable.ic_game_image_default);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies the raw resource in 4096-byte chunks until read returns no more bytes, so the
		// server can send the whole image from memory.
		for (int n; (n = in.read(buf)) > 0; ) {
			png.write(buf, 0, n);
		}
		in.close();
		final byte[] image = png.toByteArray();
		server = serve(new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Only the path is compared, so a URL with a query string such as ?late still gets
				// the image.
				boolean found = ex.getRequestURI().getPath().equals("/icon.png");
				send(ex, found ? 200 : 404, found ? image : null);
			}
		});
		// The server is asked for its bound port, because each test starts it on a port the system
		// picks.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The pool the loader downloads on. */
	private static ThreadPoolExecutor pool() {
		// Reads the private executor field so tests can compare completed-task counts before and
		// after their requests.
		return ReflectionHelpers.getField(ThreadManager.getCommonPool(), "executor");
	}

	@Test
	public void showsALoopbackImageAndCachesIt() throws Exception {
		ImageView view = new ImageView(app);
		String url = base + "/icon.png";
		new LazyImageLoader(app).displayImageWithDefault(url, view, R.drawable.ic_ads_default);
		// The download has not run yet, so the view still shows the default rather than a decoded
		// bitmap.
		assertFalse(view.getDrawable() instanceof BitmapDrawable);

		idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		// 96 is the width the decoded resource has here. Matching it shows that the served bytes,
		// not the default, reached the view.
		assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// the file InteropService hands to the VR player is the one the loader wrote
		assertNotNull(new FileCache(app).getCacheFile(url));
	}

	@Test
	public void keepsTheDefaultForEmptyOrFailingUrls() throws Exception {
		LazyImageLoader loader = new LazyImageLoader(app);
		// The count is taken before submitting, so idleUntilFinished waits for exactly the tasks
		// started after this point.
		long done = pool().getCompletedTaskCount();
		ImageView empty = new ImageView(app);
		// An empty URL and a URL that gets a 404 both keep a non-bitmap drawable. Neither leaves a
		// cache file behind.
		loader.displayImageWithDefault("", empty, R.drawable.ic_ads_default);
		ImageView failing = new ImageView(app);
		loader.displayImageWithDefault(base + "/missing.png", failing, R.drawable.ic_ads_default);

		idleUntilFinished(pool(), done);
		for (ImageView view : new ImageView[] { empty, failing }) {
			assertNotNull(view.getDrawable());
			assertFalse(view.getDrawable() instanceof BitmapDrawable);
		}
		assertNull(new FileCache(app).getCacheFile(base + "/missing.png"));
	}

	@Test
	public void aRecycledViewKeepsItsLatestImage() throws Exception {
		LazyImageLoader loader = new LazyImageLoader(app);
		long done = pool().getCompletedTaskCount();
		ImageView row = new ImageView(app);
		String late = base + "/icon.png?late";
		// The same view is first given a URL to download, then reassigned to no URL with a
		// default, much as a list recycles a row.
		loader.displayImage(late, row);
		loader.displayImageWithDefault(null, row, R.drawable.ic_video_image_default);
		idleUntilFinished(pool(), done);
		// The late download still completes and is cached, but the view keeps the default set by
		// the later call.
		assertNotNull(new FileCache(app).getCacheFile(late));
		assertFalse(row.getDrawable() instanceof BitmapDrawable);
	}
}
