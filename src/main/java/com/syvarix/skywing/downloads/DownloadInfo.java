package com.syvarix.skywing.downloads;

import android.database.Cursor;

/**
 * One row of the downloads table as DownloadService and AllFileList see it. mStatus holds the raw
 * provider code (190..).
 */
public class DownloadInfo {
	public long mId;
	public String mUri;
	/** Full local path. */
	public String mFileName;
	public String mTitle;
	public int mStatus;
	public long mCurrentBytes;

	DownloadInfo(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow(Downloads._ID));
		mUri = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_URI));
		mFileName = cursor.getString(cursor.getColumnIndexOrThrow(Downloads._DATA));
		mTitle = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_TITLE));
		mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
		mCurrentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(Downloads.COLUMN_CURRENT_BYTES));
	}
}
