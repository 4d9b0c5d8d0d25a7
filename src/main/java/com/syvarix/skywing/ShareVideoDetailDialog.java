/*
 * Wires the actions of a detail dialog for the shared video held in video. Dialog clicks close it
 * or hand the video to handleDownload, which picks a downloader call from the file's download
 * status. The comment handler fills the adapter and the count label, the detail handler passes a
 * successful response on, and clicks on a comment or the edit image open CommentActivity with the
 * video as the fileInfo extra. Context, video, adapter, label, downloader and clickTimes are not
 * assigned in this class, so they must be set before these listeners and handlers fire.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.downloads.IDownloader;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.dialog.DialogPlus;
import com.syvarix.skywing.widget.dialog.OnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ShareVideoDetailDialog implements View.OnClickListener {

	CommentAdapter commentAdapter;
	ShareVideoResult video;

	Context context;
	TextView commentCount;
	private IDownloader downloader;

	long[] clickTimes;

	/**
	 * The onClick parameter named dialog is the DialogPlus; the video is this outer instance's.
	 */
	OnClickListener dialogClickListener = new OnClickListener() {
	@Override
	public void onClick(DialogPlus dialog, View v) {
		switch (v.getId()) {
		case R.id.dialog_close:
			dialog.dismiss();
			break;

		case R.id.detail_download_btn:
		case R.id.circle_progress:
			SkyWingLog.logDebug("name=" + video.getTitle());
			// Name and file name are filled from the title and from the file URL's name just
			// before the download call, which uses both.
			video.setName(video.getTitle());
			video.setFileName(FileUtil.getFileName(video.getFileUrl()));
			handleDownload(video);
			
			break;
		}

	}
	};

	JsonHttpResponseHandler commentsHandler = new JsonHttpResponseHandler() {
	// Returns an empty list, never null, when the array is absent or empty; otherwise the array is
	// turned back into text and parsed as Comment objects.
	protected List<Comment> parseComments(JSONObject result) {
		List<Comment> vlist = new ArrayList<Comment>();
		JSONArray array = result.getJSONArray("openVideoCommentList");
		if (array != null && !array.isEmpty()) {
			vlist = JSON.parseArray(array + "", Comment.class);
		}
		return vlist;
	}

	@Override
	public void onSuccess(JSONObject result) {

		SkyWingLog.logDebug("share commentlist=" + result);

		JSONObject returnDto = result.getJSONObject("returnDto");
		// Without returnDto the list and count are left as they were; with it they are replaced
		// whatever the status.
		if (returnDto != null) {
			String errorCode = returnDto.getString("returnCode");
			boolean success = returnDto.getBooleanValue("status");
			if ("10012".equals(errorCode)) {
				success = true;
			}

			List<Comment> comments = parseComments(result);

			commentAdapter.setComments(comments);
			// The count shown is the number of parsed comments, e.g. three entries show 3 followed
			// by the label suffix.
			video.setCommentsTimes(comments.size());
			commentCount.setText(video.getCommentsTimes() + " 条评论");

		}

	}

	@Override
	public void onFailure(Throwable error, String content) {
		SkyWingLog.logError("comment failed content=" + content);
	}
	};

	JsonHttpResponseHandler detailHandler = new JsonHttpResponseHandler() {
	@Override
	public void onSuccess(JSONObject data) {
		SkyWingLog.logDebug("share:response=" + data);

		JSONObject returnDto = data.getJSONObject("returnDto");
		boolean status = false;
		if (returnDto != null) {
			String errorCode = returnDto.getString("returnCode");
			status = returnDto.getBooleanValue("status");
			"10012".equals(errorCode);
		}
		// Only a present returnDto with a true status goes on to handleDetail.
		if (status) {
			handleDetail(data);
		}

	}

	private void handleDetail(JSONObject data) {
	}

	@Override
	public void onFailure(Throwable error, String content) {
		SkyWingLog.logError("share video detail failed ");
	}
	};

	AdapterView.OnItemClickListener commentItemClickListener = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openActivity(CommentActivity.class);
	}
	};

	/**
	 * Does nothing for a null file or downloader, or for a click the rapid-click check rejects;
	 * that check uses clickTimes, which is shared across calls.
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
		// Status 1 starts the download, 2 pauses, 4 resumes and 16 retries by download id, and 8
		// opens the finished file from the SkyWing directory; other values are ignored.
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
		// The intent is built with the application context and started through context; the video
		// goes along as the fileInfo extra.
		Intent intent = new Intent(context.getApplicationContext(), clazz);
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
