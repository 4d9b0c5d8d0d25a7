package com.syvarix.skywing.downloads;

import android.net.Uri;

/**
 * Columns and status codes of the app's own download provider, modelled on Android's
 * Downloads.Impl. The authority is the app's own, so it never meets the system's downloads.
 */
public final class Downloads {

	public static final String AUTHORITY = "com.syvarix.skywing.downloads";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

	/** The table DownloadDto names with @TATableName. */
	public static final String TABLE = "downloads";

	public static final String _ID = "_id";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_MIME_TYPE = "mimetype";
	/** Full local path of the file. */
	public static final String _DATA = "_data";
	/** The file name. */
	public static final String COLUMN_TITLE = "title";
	/** The name shown to the user. */
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	public static final String COLUMN_STATUS = "status";

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_SUCCESS = 200;
	/** The transfer broke off, or the reply was neither 200 nor 206 nor an HTTP error code. */
	public static final int STATUS_HTTP_DATA_ERROR = 495;

	private Downloads() {
	}

	public static boolean isStatusError(int status) {
		return status >= 400 && status < 600;
	}
}
