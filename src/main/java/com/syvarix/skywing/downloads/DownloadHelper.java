package com.syvarix.skywing.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.syvarix.framework.orm.BaseDao;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.DownloadDto;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.PendingEnqueueDto;
import com.syvarix.skywing.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * The app-wide entry to downloads: enqueues, pauses, resumes, restarts and removes them, and
 * hands out the manager and the DAOs over the same database the provider serves. At most
 * MAX_ACTIVE downloads are pending or running; further requests wait in the pending_equeue table
 * until DownloadService moves them in.
 */
public class DownloadHelper {

	/**
	 * The ORM pool opens one database file for the whole app, whichever DAO comes first; this is
	 * the name HttpGetCache gives it too, so provider and DAOs always meet in the same file.
	 */
	static final String DB_NAME = "timothy.db";
	static final int DB_VERSION = 1;
	static final int MAX_ACTIVE = 3;

	private static final String ACTIVE = Downloads.COLUMN_STATUS + " IN ("
			+ Downloads.STATUS_PENDING + ", " + Downloads.STATUS_RUNNING + ")";

	private static DownloadHelper sInstance;

	private final Context mContext;
	private final ContentResolver mResolver;
	private final DownloadManager mDownloadManager;
	private final DownloadDao mDownloadDao;
	private final PendingEnqueueDao mPendingDao;

	static class DownloadDao extends BaseDao<DownloadDto> {
		DownloadDao() {
			super(DB_NAME, DB_VERSION);
		}
	}

	static class PendingEnqueueDao extends BaseDao<PendingEnqueueDto> {
		PendingEnqueueDao() {
			super(DB_NAME, DB_VERSION);
		}
	}

	private DownloadHelper(Context context) {
		mContext = context.getApplicationContext();
		mResolver = mContext.getContentResolver();
		mDownloadManager = new DownloadManager(mResolver);
		// The provider creates the downloads table first, with all its columns.
		mDownloadManager.query(new DownloadManager.Query()).close();
		mDownloadDao = new DownloadDao();
		mPendingDao = new PendingEnqueueDao();
	}

	public static synchronized DownloadHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadHelper(context);
		}
		return sInstance;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	public BaseDao<DownloadDto> getDownloadDao() {
		return mDownloadDao;
	}

	public BaseDao<PendingEnqueueDto> getPendingEnqueueDao() {
		return mPendingDao;
	}

	/**
	 * Saves url into the SkyWing folder under its last path segment. fileName becomes the row's
	 * title and displayName its description. With MAX_ACTIVE downloads under way it waits in the
	 * pending queue (status 17 in AllFileList).
	 */
	public void startDownload(String url, String fileName, String fileMd5, String displayName) {
		if (countActive() < MAX_ACTIVE) {
			insertDownload(url, fileName, displayName);
		} else {
			PendingEnqueueDto dto = new PendingEnqueueDto();
			dto.setUrl(url);
			dto.setTitle(fileName);
			dto.setFileMd5(fileMd5);
			dto.setDisplayName(displayName);
			mPendingDao.insert(dto);
			AllFileList.getIns().updateStatus(url, FileInfo.STATUS_BEFORE_PENDING);
		}
		startService();
	}

	public void pauseDownload(long id) {
		setStatus(id, Downloads.STATUS_PAUSED_BY_APP, null, ACTIVE);
	}

	/**
	 * Goes on from the bytes already saved; also retries a failed download.
	 */
	public void resumeDownload(long id) {
		setStatus(id, Downloads.STATUS_PENDING, null, Downloads.COLUMN_STATUS + " NOT IN ("
				+ Downloads.STATUS_RUNNING + ", " + Downloads.STATUS_SUCCESS + ")");
		startService();
	}

	/**
	 * Downloads the file again from its first byte.
	 */
	public void restartDownload(long id) {
		setStatus(id, Downloads.STATUS_PENDING, 0L, Downloads.COLUMN_STATUS + " <> "
				+ Downloads.STATUS_RUNNING);
		startService();
	}

	public void removeDownload(long id) {
		mDownloadManager.remove(id);
	}

	private void setStatus(long id, int status, Long currentBytes, String condition) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_STATUS, status);
		if (currentBytes != null) {
			values.put(Downloads.COLUMN_CURRENT_BYTES, currentBytes);
		}
		mResolver.update(Downloads.CONTENT_URI, values, Downloads._ID + " = ? AND " + condition,
				new String[] { String.valueOf(id) });
	}

	private void startService() {
		mContext.startService(new Intent(mContext, DownloadService.class));
	}

	private void insertDownload(String url, String fileName, String displayName) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_URI, url);
		values.put(Downloads._DATA, FileUtil.getSkyWingDir() + File.separator
				+ FileUtil.getFileName(url));
		values.put(Downloads.COLUMN_TITLE, fileName);
		values.put(Downloads.COLUMN_DESCRIPTION, displayName);
		values.put(Downloads.COLUMN_TOTAL_BYTES, 0L);
		values.put(Downloads.COLUMN_CURRENT_BYTES, 0L);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		mResolver.insert(Downloads.CONTENT_URI, values);
	}

	int countActive() {
		Cursor cursor = mResolver.query(Downloads.CONTENT_URI, new String[] { Downloads._ID },
				ACTIVE, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Moves queued requests into the downloads table, oldest first, while there is room.
	 * Returns how many still wait.
	 */
	int movePending() {
		List<PendingEnqueueDto> pending = mPendingDao.query(false, null, null, null, null, null);
		int active = countActive();
		int waiting = pending.size();
		for (PendingEnqueueDto dto : pending) {
			if (active >= MAX_ACTIVE) {
				break;
			}
			insertDownload(dto.getUrl(), dto.getTitle(), dto.getDisplayName());
			mPendingDao.delete(dto);
			active++;
			waiting--;
		}
		return waiting;
	}
}
