/*
 * Backs Downloads.CONTENT_URI with the downloads table of one SQLite database, whatever Uri a call
 * passes. Query cursors are bound to CONTENT_URI. Insert, update and delete notify that Uri only
 * when they change a row, so DownloadService's observer and DownloadManager's live cursors re-read
 * only after real writes. DatabaseHelper makes the table on every open rather than in onCreate, so
 * the table exists the first time any method reaches the database.
 */
package com.syvarix.skywing.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves Downloads.CONTENT_URI from the downloads table of the database the ORM's DAOs open
 * (DownloadHelper.DB_NAME), and notifies CONTENT_URI after every write.
 */
public class DownloadProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Creates the table with all its columns before any DAO would create it from DownloadDto.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// onUpgrade does nothing, so raising DownloadHelper.DB_VERSION changes no schema here.
			super(context, DownloadHelper.DB_NAME, null, DownloadHelper.DB_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// IF NOT EXISTS makes this a no-op once the table exists, so a column added here is
			// not added to an existing table.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Downloads.TABLE + " ("
					+ Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Downloads.COLUMN_URI + " TEXT, "
					+ Downloads.COLUMN_MIME_TYPE + " TEXT, "
					+ Downloads._DATA + " TEXT, "
					+ Downloads.COLUMN_TITLE + " TEXT, "
					+ Downloads.COLUMN_DESCRIPTION + " TEXT, "
					+ Downloads.COLUMN_TOTAL_BYTES + " INTEGER, "
					+ Downloads.COLUMN_STATUS + " INTEGER, "
					+ Downloads.COLUMN_CURRENT_BYTES + " INTEGER)");
		}

		/**
		 * Left empty because onOpen runs after onCreate on every open, the first one included, and
		 * makes the table there.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// The database is opened on first use: providers are created before the application.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(Downloads.TABLE, projection,
				selection, selectionArgs, null, null, sortOrder);
		// Without this, the cursor from DownloadManager.query would not hear notifyChange.
		cursor.setNotificationUri(getContext().getContentResolver(), Downloads.CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/download";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(Downloads.TABLE, null, values);
		// insert returns -1 on failure, and then no notification is sent.
		if (id < 0) {
			return null;
		}
		notifyChange();
		return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(Downloads.TABLE, selection, selectionArgs);
		// A conditional update from DownloadThread.write that matches no row, as for a paused or
		// removed download, sends no notification and so does not wake DownloadService again.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(Downloads.TABLE, values, selection,
				selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}
}
