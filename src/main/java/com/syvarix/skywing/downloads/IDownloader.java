package com.syvarix.skywing.downloads;

import android.content.Context;

/**
 * What a screen that downloads a file does with it. openFile opens a finished file: a game is
 * installed or launched, a video played.
 */
public interface IDownloader {

	void startDownload(String url, String fileName, String md5, String title);

	void pauseDownload(long downloadId);

	void resumeDownload(long downloadId);

	void cancelDownload(long downloadId);

	void openFile(Context context, String path);

	/**
	 * A failed download goes on like a paused one.
	 */
	default void retryDownload(long downloadId) {
		resumeDownload(downloadId);
	}
}
