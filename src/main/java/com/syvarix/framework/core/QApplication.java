/*
 * Process-wide application object that stores itself in a static field in onCreate and keeps track
 * of the most recently resumed QActivity. It also holds a single shared database pool, created the
 * first time it is requested.
 */
package com.syvarix.framework.core;

import android.app.Application;
import android.content.pm.PackageManager;

import com.syvarix.framework.net.NetworkObserver;
import com.syvarix.framework.orm.TASQLiteDatabase;
import com.syvarix.framework.orm.TASQLiteDatabasePool;

public class QApplication extends Application {

	/**
	 * Remains null until onCreate runs.
	 */
	private static QApplication instance;
	private QActivity current_activity;
	private static TASQLiteDatabasePool mSQLiteDatabasePool;

	public static QApplication getInstance() {
		return instance;
	}

	/**
	 * The first call's name and version create the pool; later calls return that same pool and
	 * ignore their arguments.
	 */
	public static TASQLiteDatabasePool getSQLiteDatabasePool(
			String databaseName,
			int version) {
		if (mSQLiteDatabasePool == null) {
			mSQLiteDatabasePool = TASQLiteDatabasePool.getInstance(
					getInstance(),
					databaseName,
					version,
					false);
			mSQLiteDatabasePool.createPool();
		}

		return mSQLiteDatabasePool;
	}

	/**
	 * Does nothing if no pool has been created yet.
	 */
	public static void releaseSQLiteDatabase(TASQLiteDatabase db) {
		if (mSQLiteDatabasePool != null) {
			mSQLiteDatabasePool.releaseSQLiteDatabase(db);
		}
	}

	public QActivity getCurrentActivity() {
		return current_activity;
	}

	public NetworkObserver getNetworkObserver() {
		return NetworkObserver.getInstance(this);
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int getVersionCode() {
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public void onActivityResume(QActivity activity) {
		current_activity = activity;
	}

	public void onActivityStop(QActivity activity) {
		// For example, if B resumes before A stops, A stopping leaves B as the current activity.
		if (current_activity == activity)
			current_activity = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
