package com.syvarix.skywing.downloads;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.util.SkyWingLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the downloads of the provider, modelled on Android's DownloadService. On every change of
 * the downloads table it moves queued requests in while there is room, starts a transfer thread
 * for each pending row, copies every row into AllFileList and broadcasts
 * "com.syvarix.skywing.ContentChange" with the number of active downloads in "count".
 */
public class DownloadService extends Service {

	/** Progress is written at most this often, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 500;

	private Handler mHandler;

	/** Ids with a transfer thread; touched on the main thread only. */
	private final Set<Long> mRunning = new HashSet<Long>();

	private ContentObserver mObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		mObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				updateFromProvider();
			}
		};
		getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateFromProvider();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void updateFromProvider() {
		DownloadHelper helper = DownloadHelper.getInstance(this);
		int count = helper.movePending();
		Cursor cursor = getContentResolver().query(Downloads.CONTENT_URI, null, null, null,
				Downloads._ID);
		while (cursor.moveToNext()) {
			DownloadInfo info = new DownloadInfo(cursor);
			if (info.mStatus == Downloads.STATUS_PENDING || info.mStatus == Downloads.STATUS_RUNNING) {
				count++;
				if (!mRunning.contains(info.mId) && mRunning.size() < DownloadHelper.MAX_ACTIVE) {
					info.mStatus = Downloads.STATUS_RUNNING;
					mRunning.add(info.mId);
					new Thread(new DownloadThread(info)).start();
				}
			}
			AllFileList.getIns().updateFileInfo(info);
		}
		cursor.close();
		Intent intent = new Intent("com.syvarix.skywing.ContentChange");
		intent.putExtra("count", count);
		sendBroadcast(intent);
	}

	/**
	 * Fetches one row's url into its file, going on from the bytes saved when the server answers
	 * a range with 206. Each write only lands while the row is still running, so a pause or a
	 * removal stops the transfer at its next write.
	 */
	private class DownloadThread implements Runnable {
		private final DownloadInfo mInfo;

		DownloadThread(DownloadInfo info) {
			mInfo = info;
		}

		private boolean write(int status, long currentBytes, ContentValues values) {
			values.put(Downloads.COLUMN_STATUS, status);
			values.put(Downloads.COLUMN_CURRENT_BYTES, currentBytes);
			return getContentResolver().update(Downloads.CONTENT_URI, values,
					Downloads._ID + " = ? AND (" + Downloads.COLUMN_STATUS + " = ? OR "
							+ Downloads.COLUMN_STATUS + " = ?)",
					new String[] { String.valueOf(mInfo.mId),
							String.valueOf(Downloads.STATUS_PENDING),
							String.valueOf(Downloads.STATUS_RUNNING) }) > 0;
		}

		@Override
		public void run() {
			File file = new File(mInfo.mFileName);
			long current = (mInfo.mCurrentBytes > 0 && file.exists()) ? file.length() : 0;
			int status = Downloads.STATUS_HTTP_DATA_ERROR;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
				if (current > 0) {
					conn.setRequestProperty("Range", "bytes=" + current + "-");
				}
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					current = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					status = Downloads.isStatusError(code) ? code : status;
					return;
				}
				ContentValues values = new ContentValues();
				long length = conn.getContentLength();
				values.put(Downloads.COLUMN_TOTAL_BYTES, length < 0 ? 0 : current + length);
				values.put(Downloads.COLUMN_MIME_TYPE, conn.getContentType());
				if (!write(Downloads.STATUS_RUNNING, current, values)) {
					return;
				}
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file, current > 0);
				try {
					byte[] buffer = new byte[8192];
					long lastWrite = System.currentTimeMillis();
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						current += n;
						if (System.currentTimeMillis() - lastWrite >= PROGRESS_INTERVAL) {
							if (!write(Downloads.STATUS_RUNNING, current, new ContentValues())) {
								return;
							}
							lastWrite = System.currentTimeMillis();
						}
					}
				} finally {
					out.close();
					in.close();
				}
				status = Downloads.STATUS_SUCCESS;
			} catch (IOException e) {
				SkyWingLog.logError("download failed " + mInfo.mUri, e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				write(status, current, new ContentValues());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRunning.remove(mInfo.mId);
						updateFromProvider();
					}
				});
			}
		}
	}
}
