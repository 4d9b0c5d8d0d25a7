/*
 * A shared base for game and video detail screens. It creates GameApi and VideoApi in onCreate,
 * loads details and comments by numeric request type, submits ratings from a comment dialog, and
 * drives a download button from the file's download status. Every request goes through
 * FileDetailHttpResponseHandler, which passes successful responses to the subclass's
 * handleTypedResponse with the same type code. A receiver registered from onCreate to onDestroy
 * refreshes fileInfo from AllFileList on content-change broadcasts and passes the download count
 * to refreshForCount. Subclasses must set fileInfo before calling loadDetail or submitComment.
 */
package com.syvarix.skywing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.api.VideoApi;
import com.syvarix.skywing.downloads.IDownloader;
import com.syvarix.skywing.downloads.ui.DownloadListActivity;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.CircleProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFileDetailActivity extends BaseActivity implements
		IDownloader {
	protected GameApi gameApi;
	protected VideoApi videoApi;
	private UpdateReceiver updateReceiver;
	protected FileInfo fileInfo;
	protected List<Comment> comments = new ArrayList<Comment>();
	/**
	 * The total comment count from the server, set as a side effect of parseComments; it keeps its
	 * old value when results is missing.
	 */
	protected int commentTotal;

	private class FileDetailHttpResponseHandler extends JsonHttpResponseHandler {
		/**
		 * The type code is handed back to handleTypedResponse, so one handler class serves
		 * details, comment lists and comment submissions (4, 8, 1, 2, 16, 32 below).
		 */
		private int requestType;

		public FileDetailHttpResponseHandler(int requestType) {
			this.requestType = requestType;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			SkyWingLog.logError("type=" + requestType + ":content=" + content);
		}

		@Override
		public void onSuccess(JSONObject response) {
			SkyWingLog.logDebug("type=" + requestType + ":response=" + response);
			JSONObject returnDto = response.getJSONObject("returnDto");
			String status = getString(R.string.failed);
			boolean flag = false;
			if (returnDto != null) {
				String returnCode = returnDto.getString("returnCode");
				status = returnDto.getString("returnDesc");
				flag = returnDto.getBooleanValue("status");
				// 10012 表示未登陆
				if ("10012".equals(returnCode)) {
					showMsg(getString(R.string.please_login));
				}
			}
			// 请求API正常执行
			if (flag) {
				status = getString(R.string.success);
				handleTypedResponse(requestType, response);
			}
		}
	}

	private class UpdateReceiver extends BroadcastReceiver {
		private void refreshFileInfo() {
			if (fileInfo != null) {
				// The entry is looked up by file URL; if AllFileList has none, the current
				// fileInfo is kept.
				FileInfo item = AllFileList.getIns().getFileInfo(
						fileInfo.getFileUrl());
				if (item != null) {
					fileInfo = item;
				}
			}
		}

		private void handleCountChange(int downCount) {
			// fileInfo is refreshed first so refreshForCount sees the latest download status.
			refreshFileInfo();
			refreshForCount(downCount);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syvarix.skywing.ContentChange".equals(action)) {
				// The count defaults to 0 when the broadcast carries none, which setDownloadCount
				// shows as the plain download-list icon.
				int downCount = intent.getIntExtra("count", 0);
				handleCountChange(downCount);
			}
		}

	}

	private void registerUpdateReceiver() {
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvarix.skywing.ContentChange");
		registerReceiver(updateReceiver, intentFilter);
	}

	private void unregisterUpdateReceiver() {
		unregisterReceiver(updateReceiver);
	}

	/**
	 * Never returns null: a missing results object or an empty inner array yields an empty list. A
	 * non-empty array is turned back into text and parsed into Comment objects.
	 */
	protected List<Comment> parseComments(JSONObject response) {
		List<Comment> commentList = new ArrayList<Comment>();
		JSONObject results = response.getJSONObject("results");
		if (results != null) {
			commentTotal = results.getIntValue("total");
			JSONArray comments = results.getJSONArray("results");
			if (comments != null && !comments.isEmpty()) {
				commentList = JSON.parseArray("" + comments, Comment.class);
			}
		}

		return commentList;
	}

	abstract void handleTypedResponse(int requestType, JSONObject response);

	abstract void refreshForCount(int downCount);

	void setDownloadCount(int downCount, Button headRightButton) {
		if (headRightButton != null) {
			// Example: 3 gives the numbered badge background with text "3"; 0 or less gives the
			// plain entry selector with no text.
			if (downCount > 0) {
				headRightButton
						.setBackgroundResource(R.drawable.ic_market_downlist_num_default);
				headRightButton.setText(downCount + "");
			} else {
				headRightButton
						.setBackgroundResource(R.drawable.market_downlist_enter_selector);
				headRightButton.setText("");
			}
		}
	}

	private class UserCommentListener implements DialogInterface.OnClickListener {
		final BaseFileDetailActivity activity = BaseFileDetailActivity.this;
		private final int type;
		private final View view;

		private void addLocalComment(float score, String comment) {
			// Afterwards the list holds only the new comment, built from the current display name
			// and the time in seconds.
			activity.comments.clear();
            Comment aComment = new Comment();
            aComment.setComment(comment);
            aComment.setNickName(SelfDataHandler.getInstance().getDisplayName());
            aComment.setScore(score);
            long timeSeconds = CommonUtil.currentTimeSeconds();
            aComment.setTime(timeSeconds);
            activity.comments.add(aComment);
		}

		public UserCommentListener(int type, View view) {
			this.type = type;
			this.view = view;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// User clicked OK, so save the comment
            String logStr = "Confirm button clicked";
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.comment_ratingBar);
            if (ratingBar != null) {
                float score = ratingBar.getRating();
                logStr = "score=" + score;
            }
            EditText edit = (EditText) view.findViewById(R.id.comment_edit);
            String comment = "";
            if (edit != null) {
                comment = edit.getText().toString();
            }
            SkyWingLog.logDebug(logStr);
            // An empty comment is rejected with a message and nothing is sent; otherwise the
            // rating goes to the server and into the local list.
            if(TextUtils.isEmpty(comment)) {
            	activity.showMsg(activity.getString(R.string.empty_comment));
			} else {
				float score = ratingBar.getRating();
	            activity.submitComment(type, comment, score);
	            addLocalComment(score, comment);
			}
		}
	}

	private class UserCancelListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// User cancelled the dialog
			dialog.cancel();
		}
	}

	protected void showCommentDialog(int type) {
		LayoutInflater factory = LayoutInflater.from(this);
		// The inflated view is handed to UserCommentListener, which reads the rating bar and text
		// field from it when OK is tapped.
		final View dialogView = factory.inflate(
				R.layout.alert_dialog_text_entry, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		AlertDialog alertDialog = dialogBuilder.setView(dialogView)
				.setPositiveButton(R.string.sure, new UserCommentListener(type, dialogView))
				.setNegativeButton(R.string.cancel, new UserCancelListener())
				.create();
		alertDialog.show();
	}

	
	protected void openDownloadOrLogin() {
		if (SelfDataHandler.getInstance().isLoggedIn()) {
			openActivity(DownloadListActivity.class);
		} else {
			openActivity(LoginActivity.class);
		}
		// This screen finishes in both branches, after the next activity has been started.
		finish();
	}
	
	void openActivity(Class<?> activity) {
		Intent downloadIntent = new Intent(getApplicationContext(), activity);
		startActivity(downloadIntent);
	}

	void loadDetail(int requestType) {
		JsonHttpResponseHandler responseHandler = new FileDetailHttpResponseHandler(
				requestType);

		// Codes 4 and 8 use the file's versionId with GameApi, and 1 and 2 use its vid with
		// VideoApi. Comment requests ask for page 1 with 3 items. Any other code sends nothing.
		switch (requestType) {
		case 4:
			gameApi.getAppVersion(fileInfo.getVersionId(), responseHandler);
			break;
		case 8:
			gameApi.getAppComments(fileInfo.getVersionId(), 1, 3,
					responseHandler);
			break;
		case 1:
			videoApi.getVideoById(fileInfo.getVid(), responseHandler);
			break;
		case 2:
			videoApi.getVideoComments(fileInfo.getVid(), 1, 3, responseHandler);
			break;
		default:
			break;
		}
	}

	protected void submitComment(int type, String comment, float score) {
        // The cast truncates the rating, so 3.5 stars is sent as 3.
        int intScore = (int) score;
        
		JsonHttpResponseHandler responseHandler = new FileDetailHttpResponseHandler(
				type);
		// 16 sends a game comment and 32 a video comment; any other type sends nothing.
		if (type == 16) {
			gameApi.sendAppComment(fileInfo.getVersionId(), comment,
					intScore, responseHandler);
		} else if (type == 32) {
			videoApi.sendVideoComment(fileInfo.getVid(), comment,
					intScore, responseHandler);
		}
	}
	
	/**
	 * Click times shared by all download clicks on this screen, passed to
	 * CommonUtil.checkRapidClick with 650L; a click it reports as rapid is ignored.
	 */
	long[] clickTimes = new long[2];
	
	protected void onDownloadClick(FileInfo fileInfo, CircleProgress progressView) {
		if(fileInfo == null || progressView == null) {
			return;
		}
		
		boolean isRapid = CommonUtil.checkRapidClick(clickTimes, 650L);
		
		if(isRapid) {
			SkyWingLog.logError("shit click");
			return;
		}
		
		// Status picks the action: 1 starts a new download, 2 pauses, 16 retries, 4 resumes, and 8
		// opens the file by name from the SkyWing directory; other values do nothing.
		int status = fileInfo.getDownloadStatus();
		SkyWingLog.logDebug("name=" + fileInfo.getName() + ":status=" + status);
		switch (status) {
		case 1:
			startDownload(fileInfo.getFileUrl(), fileInfo.getFileName(),
					fileInfo.getFileMd5(), fileInfo.getName());
			break;
		case 2:
			pauseDownload(fileInfo.getDownloadId());
			break;
		case 16:
			retryDownload(fileInfo.getDownloadId());
			break;
		case 4:
			resumeDownload(fileInfo.getDownloadId());
			break;
		case 8:
			String apkFile = FileUtil.getSkyWingDir() + File.separator
					+ fileInfo.getFileName();
			openFile(this, apkFile);
			break;
		default:
			break;
		}
	}

	String getDownloadButtonText() {
		int downStatus = 0;
		boolean isInstalled = false;
		String text = null;
		
		// A URL ending in .apk is treated as a game when choosing the label. Without fileInfo or a
		// URL, or when the lookup gives empty text, the label falls back to the generic download
		// string.
		if (fileInfo != null && !TextUtils.isEmpty(fileInfo.getFileUrl())) {
			downStatus = fileInfo.getDownloadStatus();
			isInstalled = fileInfo.isInstalled();
			String fileUrl = fileInfo.getFileUrl();
			boolean isGame = fileUrl.endsWith(".apk");
			int buttonText = AllFileList.getIns().getDownBtnText(downStatus, isInstalled, isGame);
			text = getString(buttonText);
		}
		if(TextUtils.isEmpty(text)) {
			text = getString(R.string.download);
		}
		SkyWingLog.logDebug(text);
		return text;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameApi = new GameApi();
		videoApi = new VideoApi();
		// Registered here and unregistered in onDestroy; these two calls must stay paired.
		registerUpdateReceiver();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUpdateReceiver();
	}

}
