package com.syvarix.skywing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.syvarix.skywing.SkyWingApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Files, folders, installed packages, and the app's cached replies and settings.
 */
public class FileUtil {
	private static final String CACHE_PREFS = "skywing_cache";
	private static final String SETTINGS_PREFS = "skywing_settings";

	private static SharedPreferences prefs(String name) {
		return SkyWingApplication.getInstance2().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The text saved under key by saveString, or null.
	 */
	public static String getString(String key) {
		return prefs(CACHE_PREFS).getString(key, null);
	}

	public static void saveString(String key, String value) {
		prefs(CACHE_PREFS).edit().putString(key, value).commit();
	}

	public static int getInt(String key, int def) {
		return prefs(SETTINGS_PREFS).getInt(key, def);
	}

	public static void saveInt(String key, int value) {
		prefs(SETTINGS_PREFS).edit().putInt(key, value).commit();
	}

	/**
	 * The public "skywing" folder of external storage, where downloads go; made if missing.
	 */
	public static String getSkyWingDir() {
		File dir = Environment.getExternalStoragePublicDirectory("skywing");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * A folder inside getSkyWingDir(), made if missing.
	 */
	public static String getSkyWingSubDir(String name) {
		File dir = new File(getSkyWingDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void ensureDirExists(String path) {
		new File(path).mkdirs();
	}

	/**
	 * The text after the last '/'; "" for null or empty.
	 */
	public static String getFileName(String path) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean fileExists(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	public static boolean isPackageInstalled(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			SkyWingApplication.getInstance2().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The APK's details; "packageName" is absent when the file is no readable APK.
	 */
	public static Map<String, String> getApkInfo(Context context, String apkPath) {
		Map<String, String> info = new HashMap<String, String>();
		PackageInfo pkg = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		if (pkg != null) {
			info.put("packageName", pkg.packageName);
		}
		return info;
	}

	public static String getApkPackageName(String apkPath) {
		return getApkInfo(SkyWingApplication.getInstance2(), apkPath).get("packageName");
	}

	/**
	 * The file's MD5 in lower-case hex, or null when it cannot be read.
	 */
	public static String computeFileDigest(String path) {
		InputStream in = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				md5.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * current as a percentage of total; 0 when total is not positive.
	 */
	public static int percentOf(long total, long current) {
		if (total <= 0) {
			return 0;
		}
		return (int) (current * 100 / total);
	}

	/**
	 * The bytes gained since the progress stood at prevPercent of total.
	 */
	public static long estimateRemainingBytes(long total, int prevPercent, long current) {
		return current - total * prevPercent / 100;
	}

	/**
	 * e.g. "512B", "3.4KB", "12.3MB", "1.2GB".
	 */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", size, units[unit]);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
