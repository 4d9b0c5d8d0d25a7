package com.syvarix.skywing.downloads;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.net.NetworkObserver;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the download tests share. */
public final class DownloadTestSupport {

	/**
	 * The statics of the app outlive one test's application: each test starts afresh, and a
	 * screen test leaves no observer of its application behind.
	 */
	public static void resetStatics() {
		ReflectionHelpers.setStaticField(NetworkObserver.class, "instance", null);
		ReflectionHelpers.setStaticField(QApplication.class, "mSQLiteDatabasePool", null);
		ReflectionHelpers.setStaticField(DownloadHelper.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AllFileList.class, "mIns", null);
	}

	/** An item as the server describes it, e.g. ("video", "vid", 201, "videoEntity"). */
	public static FileInfo detail(StandInServer server, String kind, String idKey, int id, String key)
			throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/app/" + kind
				+ "/detail.do?" + idKey + "=" + id).openStream()) {
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			return JSON.parseObject(body).getJSONObject(key).toJavaObject(FileInfo.class);
		}
	}

	/** Runs the main looper until the row of url reaches status, and returns the row's id. */
	public static long waitForStatus(String url, int status) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
					Downloads.CONTENT_URI, null, "uri = ?", new String[] { url }, null);
			DownloadInfo info = c.moveToFirst() ? new DownloadInfo(c) : null;
			c.close();
			if (info != null && info.mStatus == status) {
				return info.mId;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("status " + status + " never reached for " + url);
	}

	public static void createService() {
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
	}

	/** A row as the service leaves it, e.g. a finished video or a running game. */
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

	/** A file entry with url, file name and display name. */
	public static FileInfo file(String url, String fileName, String name) {
		FileInfo f = new FileInfo();
		f.setFileUrl(url);
		f.setFileName(fileName);
		f.setName(name);
		return f;
	}
}
