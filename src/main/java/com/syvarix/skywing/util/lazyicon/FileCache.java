package com.syvarix.skywing.util.lazyicon;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * The disk cache of LazyImageLoader: one file per image URL in the app's cache folder.
 */
public class FileCache {
	private final File dir;

	public FileCache(Context context) {
		dir = new File(context.getCacheDir(), "lazyicon");
		dir.mkdirs();
	}

	/**
	 * Where the image of url is (or will be) kept.
	 */
	File fileFor(String url) {
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	/**
	 * The cached image of url, or null when it is not cached.
	 */
	public File getCacheFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		File file = fileFor(url);
		return file.exists() ? file : null;
	}
}
