package com.syvarix.skywing.util.lazyicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.ThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from the web in ImageViews: from memory, else from the FileCache, else downloaded
 * into it on a background thread. Only http(s) URLs are loaded. A view shows only the image of the
 * URL it was last given, so a recycled row never shows a late image of its former row.
 */
public class LazyImageLoader {
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final FileCache fileCache;
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LazyImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/**
	 * A URL that is not http(s) leaves the view as it is.
	 */
	public void displayImage(String url, ImageView view) {
		if (isWebUrl(url)) {
			load(url, view);
		} else {
			views.remove(view);
		}
	}

	/**
	 * Shows resId at once; it stays when the URL is not http(s) or its image cannot be loaded.
	 */
	public void displayImageWithDefault(String url, ImageView view, int resId) {
		view.setImageResource(resId);
		if (isWebUrl(url)) {
			load(url, view);
		} else {
			views.remove(view);
		}
	}

	private static boolean isWebUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	private void load(final String url, final ImageView view) {
		views.put(view, url);
		Bitmap cached = MEMORY.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		ThreadManager.getCommonPool().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				MEMORY.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(views.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		File file = fileCache.fileFor(url);
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			file.delete();
		}
		return bitmap;
	}

	private static boolean download(String url, File file) {
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return part.renameTo(file);
		} catch (IOException e) {
			SkyWingLog.logError("image " + url, e);
			part.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
