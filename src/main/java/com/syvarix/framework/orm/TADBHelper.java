/*
 * Opens a named, versioned database through SQLiteOpenHelper and hands version upgrades to an
 * optional TADBUpdateListener.
 */
package com.syvarix.framework.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <帮助类主要用处：1=数据库更新时候用到它，其次没有其它用，除此之外可以不用这个类>
 * 
 */
public class TADBHelper extends SQLiteOpenHelper {
	private TASQLiteDatabase.TADBUpdateListener mTadbUpdateListener;

	public TADBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	public TADBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, TASQLiteDatabase.TADBUpdateListener tadbUpdateListener) {
		super(context, name, factory, version);
		this.mTadbUpdateListener = tadbUpdateListener;

	}

	/**
	 * Creates nothing, so a new database file has no tables from this helper.
	 */
	@Override
	public void onCreate(SQLiteDatabase arg0) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Without a listener the upgrade does nothing, yet SQLiteOpenHelper still records the new
		// version afterwards.
		if (mTadbUpdateListener != null) {
			mTadbUpdateListener.onUpgrade(db, oldVersion, newVersion);
		}

	}

	/**
	 * Takes effect for upgrades triggered after this call, such as by the next
	 * getWritableDatabase.
	 */
	public void setOndbUpdateListener(TASQLiteDatabase.TADBUpdateListener tadbUpdateListener) {
		this.mTadbUpdateListener = tadbUpdateListener;
	}

}
