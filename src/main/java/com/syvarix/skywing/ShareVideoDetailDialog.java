package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvarix.skywing.downloads.IDownloader;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;

import java.io.File;

@Deprecated
public class ShareVideoDetailDialog implements View.OnClickListener {

	CommentAdapter commentAdapter;
	ShareVideoResult video;

	Context context;
	TextView commentCount;
	private IDownloader downloader;

	long[] clickTimes;

	/**
	 * Returns early on a null file, a missing downloader, or repeated clicks detected through
	 * clickTimes. Otherwise it acts on the status: 1 start, 2 pause, 4 resume, 8 open, 16 retry.
	 */
	void handleDownload(FileInfo fileInfo) {
		if (fileInfo == null || downloader == null) {
			return;
		}
		if (CommonUtil.checkRapidClick(clickTimes)) {
			SkyWingLog.logError("shit click");
			return;
		}

		int status = fileInfo.getDownloadStatus();
		SkyWingLog.logDebug("title=" + fileInfo.getName() + ":status=" + status);
		switch (status) {
		case 1:
			downloader.startDownload(fileInfo.getFileUrl(), fileInfo.getFileName(), fileInfo.getFileMd5(), fileInfo.getName());
			break;
		case 2:
			downloader.pauseDownload(fileInfo.getDownloadId());

			break;
		case 4:
			downloader.resumeDownload(fileInfo.getDownloadId());
			break;
		case 8:
			// The file is opened from the SkyWing directory under its stored file name.
			String fullFileName = FileUtil.getSkyWingDir() + File.separator + fileInfo.getFileName();
			downloader.openFile(context, fullFileName);
			break;
		case 16:
			downloader.retryDownload(fileInfo.getDownloadId());
			break;
		default:
			break;
		}
	}

	void openActivity(Class<?> clazz) {
		Intent intent = new Intent(context.getApplicationContext(), clazz);
		// The video is passed under the "fileInfo" key.
		intent.putExtra("fileInfo", video);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.detail_fade_edit_image:
			openActivity(CommentActivity.class);
			break;

		default:
			break;
		}

	}
}
