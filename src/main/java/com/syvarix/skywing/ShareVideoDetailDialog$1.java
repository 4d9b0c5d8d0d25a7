package com.syvarix.skywing;

import android.view.View;

import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.dialog.DialogPlus;
import com.syvarix.skywing.widget.dialog.OnClickListener;

/**
 * The onClick parameter named dialog shadows the field. Inside onClick, this.dialog refers to the
 * ShareVideoDetailDialog.
 */
class ShareVideoDetailDialog$1 implements OnClickListener {

	ShareVideoDetailDialog dialog;
	private ShareVideoResult video;
	@Override
	public void onClick(DialogPlus dialog, View v) {
		switch (v.getId()) {
		case R.id.dialog_close:
			dialog.dismiss();
			break;

		case R.id.detail_download_btn:
		case R.id.circle_progress:
			SkyWingLog.logDebug("name=" + this.dialog.video.getTitle());
			// The title is copied into the name, and the file name is derived from the URL before
			// the download is handled.
			this.dialog.video.setName(this.dialog.video.getTitle());
			this.dialog.video.setFileName(FileUtil.getFileName(this.dialog.video.getFileUrl()));
			this.dialog.handleDownload(video);
			
			break;
		}

	}
}
