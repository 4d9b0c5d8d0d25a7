package com.syvarix.skywing.util.lazyicon;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.send;
import static com.syvarix.skywing.StandInRule.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvarix.skywing.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LazyImageLoaderTest {
	private HttpServer server;
	private String base;
	private final CountDownLatch missingAsked = new CountDownLatch(1);
	private Application app;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		InputStream in = app.getResources().openRawResource(R.drawable.ic_game_image_default);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			png.write(buf, 0, n);
		}
		in.close();
		final byte[] image = png.toByteArray();
		server = serve(new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				boolean found = ex.getRequestURI().getPath().equals("/icon.png");
				if (!found) {
					missingAsked.countDown();
				}
				send(ex, found ? 200 : 404, found ? image : null);
			}
		});
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void showsALoopbackImageAndCachesIt() throws Exception {
		ImageView view = new ImageView(app);
		String url = base + "/icon.png";
		new LazyImageLoader(app).displayImageWithDefault(url, view, R.drawable.ic_ads_default);
		assertFalse(view.getDrawable() instanceof BitmapDrawable);

		idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// the file InteropService hands to the VR player is the one the loader wrote
		assertNotNull(new FileCache(app).getCacheFile(url));
	}

	@Test
	public void keepsTheDefaultForEmptyOrFailingUrls() throws Exception {
		LazyImageLoader loader = new LazyImageLoader(app);
		ImageView empty = new ImageView(app);
		loader.displayImageWithDefault("", empty, R.drawable.ic_ads_default);
		ImageView placeholder = new ImageView(app);
		loader.displayImageWithDefault("virtual_actor", placeholder, R.drawable.ic_ads_default);
		ImageView failing = new ImageView(app);
		loader.displayImageWithDefault(base + "/missing.png", failing, R.drawable.ic_ads_default);

		assertTrue(missingAsked.await(5, TimeUnit.SECONDS));
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		for (ImageView view : new ImageView[] { empty, placeholder, failing }) {
			assertNotNull(view.getDrawable());
			assertFalse(view.getDrawable() instanceof BitmapDrawable);
		}
		assertNull(new FileCache(app).getCacheFile(base + "/missing.png"));
	}

	@Test
	public void aRecycledViewKeepsItsLatestImage() throws Exception {
		LazyImageLoader loader = new LazyImageLoader(app);
		ImageView row = new ImageView(app);
		String late = base + "/icon.png?late";
		loader.displayImage(late, row);
		loader.displayImageWithDefault(null, row, R.drawable.ic_video_image_default);
		FileCache cache = new FileCache(app);
		idleUntil(() -> cache.getCacheFile(late) != null);
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertFalse(row.getDrawable() instanceof BitmapDrawable);
	}
}
