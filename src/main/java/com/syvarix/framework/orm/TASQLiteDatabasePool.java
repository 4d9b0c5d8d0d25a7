package com.syvarix.framework.orm;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * <数据库连接池> Every TASQLiteDatabase it hands out shares one TADBHelper. A released database goes
 * back to the idle list, and one that was closed is opened again when it is handed out.
 */
public class TASQLiteDatabasePool {
	private final TADBHelper mDatabaseHelper;
	private final ArrayList<TASQLiteDatabase> mIdleDatabases = new ArrayList<TASQLiteDatabase>();

	private TASQLiteDatabasePool(TADBHelper helper) {
		mDatabaseHelper = helper;
	}

	/**
	 * Makes a new pool; the caller keeps it. With isSdcard the file lies in the app's external
	 * files folder.
	 */
	public static TASQLiteDatabasePool getInstance(Context context, String dbName, int version, boolean isSdcard) {
		String name = isSdcard ? new File(context.getExternalFilesDir(null), dbName).getPath() : dbName;
		return new TASQLiteDatabasePool(new TADBHelper(context, name, null, version));
	}

	public synchronized void createPool() {
		if (mIdleDatabases.isEmpty()) {
			mIdleDatabases.add(new TASQLiteDatabase(mDatabaseHelper));
		}
	}

	/**
	 * Null when the database cannot be opened.
	 */
	public synchronized TASQLiteDatabase getSQLiteDatabase() {
		TASQLiteDatabase db = mIdleDatabases.isEmpty() ? new TASQLiteDatabase(mDatabaseHelper)
				: mIdleDatabases.remove(mIdleDatabases.size() - 1);
		try {
			db.openDatabase();
			return db;
		} catch (SQLiteException e) {
			Log.e("TASQLiteDatabasePool", "open", e);
			mIdleDatabases.add(db);
			return null;
		}
	}

	public synchronized void releaseSQLiteDatabase(TASQLiteDatabase db) {
		if (db != null && !mIdleDatabases.contains(db)) {
			mIdleDatabases.add(db);
		}
	}
}
