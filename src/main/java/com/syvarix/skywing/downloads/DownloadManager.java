package com.syvarix.skywing.downloads;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.syvarix.skywing.model.AllFileList;

import java.io.File;

/**
 * The app's download manager over Downloads.CONTENT_URI, modelled on Android's DownloadManager.
 * Downloads are enqueued through DownloadHelper.startDownload.
 */
public class DownloadManager {

	private final ContentResolver mResolver;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Selects every download.
	 */
	public static class Query {
	}

	DownloadManager(ContentResolver resolver) {
		mResolver = resolver;
	}

	/**
	 * A live cursor: its content observers hear every change of the downloads table.
	 */
	public Cursor query(Query query) {
		return mResolver.query(Downloads.CONTENT_URI, null, null, null, Downloads._ID);
	}

	/**
	 * Stops and deletes each download: its row, its file, and its state in AllFileList, whose
	 * TaskDeleteListener is told on the main thread. A running transfer stops at its next write.
	 */
	public int remove(long... ids) {
		int count = 0;
		for (long id : ids) {
			String[] args = { String.valueOf(id) };
			Cursor cursor = mResolver.query(Downloads.CONTENT_URI, null, Downloads._ID + " = ?",
					args, null);
			if (cursor == null) {
				continue;
			}
			if (cursor.moveToFirst()) {
				final DownloadInfo info = new DownloadInfo(cursor);
				count += mResolver.delete(Downloads.CONTENT_URI, Downloads._ID + " = ?", args);
				if (info.mFileName != null) {
					new File(info.mFileName).delete();
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						AllFileList.getIns().handleDownloadTaskDeleted(info.mUri, info.mId);
					}
				});
			}
			cursor.close();
		}
		return count;
	}
}
