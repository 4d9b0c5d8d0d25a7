/*
 * Runs a media store query for video files, the only category FileCategory has. Neither the
 * category argument nor the stored current category changes which table is read.
 */
package com.syvarix.skywing.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Lists the device's files of one category from the media store.
 */
public class FileCategoryHelper {
	public enum FileCategory {
		Video
	}

	private final Context context;
	private FileCategory currentCategory;

	public FileCategoryHelper(Context context) {
		this.context = context;
	}

	public FileCategory getCurrentCategory() {
		return currentCategory;
	}

	public void setCurrentCategory(FileCategory category) {
		currentCategory = category;
	}

	/**
	 * Columns: 0 _id, 1 the file's full path, 2 its size.
	 */
	public Cursor query(FileCategory category, FileSortHelper.SortMethod sort) {
		Uri uri = MediaStore.Video.Media.getContentUri("external");
		String[] columns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE };
		// The size method sorts by ascending size, and null leaves the media store's default
		// order.
		String order = sort == FileSortHelper.SortMethod.size ? MediaStore.Video.Media.SIZE + " asc" : null;
		return context.getContentResolver().query(uri, columns, null, null, order);
	}
}
