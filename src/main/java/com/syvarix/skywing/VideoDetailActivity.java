/*
 * Detail screen for one video passed in the "fileInfo" intent extra: it shows its metadata, tracks
 * its download in a circular progress control, and lists its comments under a header with totals.
 * When the extra is missing, onCreate stops after setting the title. Otherwise it builds the
 * views, looks up an existing download row by URL, and issues two loadDetail requests. Their
 * responses return through handleTypedResponse by request code: 1 for the video entity, 2 for
 * comments and 32 after a comment is posted. Resume, start and pause go to DownloadHelper only
 * when there is a connection; cancel goes there always.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.DownloadDto;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.widget.CircleProgress;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.util.List;

public class VideoDetailActivity extends BaseFileDetailActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Fields marked click = true have their clicks routed to onClick below.
	 */
	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;
	@ViewInjector(id = R.id.circle_progress, click = true)
	private CircleProgress mCircleProgress;
	@ViewInjector(id = R.id.video_detail_image)
	private ImageView mVideoImage;
	@ViewInjector(id = R.id.v_detail_download_times_txt)
	private TextView mDownloadTimesTxt;
	@ViewInjector(id = R.id.v_detail_name_txt)
	private TextView mNameTxt;
	@ViewInjector(id = R.id.videoDetail_ratingBar)
	private RatingBar mRatingBar;
	@ViewInjector(id = R.id.video_type_image)
	private ImageView mVideoTypeIv;
	@ViewInjector(id = R.id.comment_list)
	private ListView mCommentList;
	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitle;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightBtn;

	private CommentAdapter comAdapter;

	private DownloadHelper downloadHelper;
	private LazyImageLoader imageLoader;
	@ViewInjector(id = R.id.v_detail_story_content_txt)
	private TextView mStoryTxt;
	@ViewInjector(id = R.id.tab_video_into_rl)
	private RelativeLayout mTabIntroLayout;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private TextView mHeadBackTxt;
	@ViewInjector(id = R.id.tab_intro_btn, click = true)
	private Button mTabIntroBtn;
	@ViewInjector(id = R.id.tab_comment_btn, click = true)
	private Button mTabCommentBtn;
	private View headerView;
	private TextView totalCommentsTxt;
	private TextView avgScoreTxt;

	/**
	 * fileInfo can be null when the screen opened without the extra, so progress is only redrawn
	 * when it exists.
	 */
	@Override
	void refreshForCount(int downCount) {
		setDownloadCount(downCount, mHeadRightBtn);
		if (fileInfo != null)
			refreshProgress();
	}

	/**
	 * The adapter is only created in initViews, which is why it is checked here.
	 */
	private void showComments(List<Comment> comments) {
		if (comAdapter != null)
			comAdapter.setComments(comments);

		updateCommentCounts();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadTitle.setText(getString(R.string.detail));
		mHeadRightBtn.setVisibility(View.GONE);
		// Everything below depends on this object; without it no views are built and no requests
		// are made.
		fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
		if (fileInfo != null) {
			SkyWingLog.logDebug(fileInfo.toString());

			downloadHelper = DownloadHelper.getInstance(getApplicationContext());

			imageLoader = new LazyImageLoader(this);

			initViews();
			loadDownloadState();
			loadComments();
		}
	}

	private void initViews() {
		showFileInfo();

		// The header is added before setAdapter, which older ListView versions require.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.comment_list_header_layout, null);
		// Marked not selectable so header clicks never reach onItemClick; the listener on its
		// inner layout opens the comment screen instead.
		mCommentList.addHeaderView(headerView, null, false);
		headerView.findViewById(R.id.comment_list_head_rl)
				.setOnClickListener(this);
		totalCommentsTxt = (TextView) headerView
				.findViewById(R.id.total_comments_txt);
		avgScoreTxt = (TextView) headerView
				.findViewById(R.id.avgscore_value_txt);
		comAdapter = new CommentAdapter(getApplicationContext());
		mCommentList.setAdapter(comAdapter);

		View footerView = LayoutInflater.from(this).inflate(
				R.layout.comments_footview, null);
		mCommentList.addFooterView(footerView);
		mCommentList.setOnItemClickListener(this);
		// Draws the initial state from fileInfo before loadDownloadState overwrites its download
		// fields.
		refreshProgress();
	}

	private void showFileInfo() {
		// There is no else branch, so for other types the badge keeps whatever visibility the
		// layout gives it.
		if (fileInfo.getVideoType() == FileInfo.TYPE_3D) {
			mVideoTypeIv.setVisibility(View.VISIBLE);
			mVideoTypeIv.setImageResource(R.drawable.sand_video);
		} else if (fileInfo.getVideoType() == FileInfo.TYPE_PANORAMA) {
			mVideoTypeIv.setImageResource(R.drawable.panoramic_video);
			mVideoTypeIv.setVisibility(View.VISIBLE);
		}
		mNameTxt.setText(fileInfo.getName());

		StringBuffer buffer = new StringBuffer();
		// For example, 120 downloads shows "120次 | " followed by the size formatted by
		// FileUtil.formatFileSize.
		buffer.append(fileInfo.getDownloadTimes()).append("次").append(" | ")
				.append(FileUtil.formatFileSize(fileInfo.getFileSize()));
		mDownloadTimesTxt.setText(buffer);
		mRatingBar.setRating(fileInfo.getScore());
		imageLoader.displayImage(fileInfo.getIconUrl(), mVideoImage);
		mStoryTxt.setText(fileInfo.getIntro());
	}

	private void loadDownloadState() {
		// Starts the entity request first; its response arrives later through handleTypedResponse
		// with code 1.
		loadDetail(1);
		// single quotes are doubled so the url stays inside the SQL literal
		String escapedUrl = String.valueOf(fileInfo.getFileUrl()).replace("'", "''");
		// Only the first matching row is used; with no match fileInfo keeps its incoming download
		// state.
		List<DownloadDto> dtos = downloadHelper.getDownloadDao().query(false,
				" uri = '" + escapedUrl + "'",
				null, null, null, null);
		if (!dtos.isEmpty()) {
			DownloadDto dto = dtos.get(0);
			int downStatus = dto.getTranslateStatus();
			fileInfo.setFileName(dto.getTitle());
			fileInfo.setDownloadStatus(downStatus);
			fileInfo.setDownloadId(dto.get_id());

			SkyWingLog.logDebug("downloadId =" + fileInfo.getDownloadId()
					+ "downStatus=" + downStatus);

			AllFileList.getIns().getDownBtnText(
					fileInfo.getDownloadStatus(), false, false);
			SkyWingLog.logDebug("status=" + fileInfo.getDownloadStatus());
			// Redrawn here because the status and file name were just taken from the stored
			// download row.
			refreshProgress();
		}
	}

	private void loadComments() {
		loadDetail(2);
	}

	private void refreshProgress() {

		String progressText = getDownloadButtonText();
		long totalBytes = fileInfo.getFileSize();
		long currentBytes = fileInfo.getCurrentBytes();

		SkyWingLog.logDebug("currentBytes =" + currentBytes);
		int downStatus = fileInfo.getDownloadStatus();
		// Computed from the stored total and current bytes, then overridden below unless the
		// status is 2.
		int progress = FileUtil.percentOf(totalBytes, currentBytes);
		// Any status other than 2 passes -1 to the progress control instead of a percentage.
		if (downStatus != 2)
			progress = -1;
		// Status 8 resets the file name to one derived from the file URL.
		if (downStatus == 8) {
			fileInfo.setFileName(FileUtil.getFileName(fileInfo.getFileUrl()));
		}
		mCircleProgress.setDrawText(progressText);
		mCircleProgress.setProgress(progress);

	}

	@Override
	public void openFile(Context context, String filePath) {
		SkyWingLog.logDebug("path=" + filePath);

		UnityPlayerNativeActivity.startUnityPlayer(this, "VIDEO", "file://"
				+ filePath);

	}

	/**
	 * Needs the header views built by initViews. For example, a total of 15 shows as
	 * "15条评论".
	 */
	private void updateCommentCounts() {
		totalCommentsTxt.setText(new StringBuilder(String.valueOf(commentTotal))
				.append("条评论").toString());
		// The score is shown as Java prints a float, so 4.5 shows as "4.5" and 4 as "4.0".
		avgScoreTxt.setText(new StringBuilder(
				String.valueOf(fileInfo.getScore())).toString());
	}

	@Override
	void handleTypedResponse(int requestCode, JSONObject resp) {
		// Copies each field of "videoEntity" into fileInfo; when that object is absent, fileInfo
		// is left unchanged.
		if (requestCode == 1) {
			JSONObject detailObj = resp.getJSONObject("videoEntity");
			if (detailObj != null) {
				String nameVal = detailObj.getString("name");
				fileInfo.setName(nameVal);
				// getIntValue, getLongValue and getFloatValue give 0 for a missing key, so an
				// absent field zeroes the stored value.
				int times = detailObj.getIntValue("downloadTimes");
				fileInfo.setDownloadTimes(times);
				long fileSize = detailObj.getLongValue("fileSize");
				fileInfo.setFileSize(fileSize);
				float score = detailObj.getFloatValue("score");
				fileInfo.setScore(score);
				detailObj.getString("images");
				String iconUrl = detailObj.getString("iconUrl");
				fileInfo.setIconUrl(iconUrl);

				String intro = detailObj.getString("intro");
				fileInfo.setIntro(intro);

				String fileMd5 = detailObj.getString("fileMd5");
				fileInfo.setFileMd5(fileMd5);

				String fileUrl = detailObj.getString("fileUrl");
				fileInfo.setFileUrl(fileUrl);

				int videoType = detailObj.getIntValue("videoType");
				fileInfo.setVideoType(videoType);

				// The updated entry is registered in AllFileList and then redisplayed with the
				// fresh values.
				AllFileList.getIns().addVideoFile(fileInfo);
				showFileInfo();
			}
		} else if (requestCode == 2) {
			// Replaces the adapter's comments and refreshes the header totals.
			List<Comment> comments = parseComments(resp);
			showComments(comments);
		} else if (requestCode == 32) {
			// The comment just posted, kept in the inherited comments field, goes first.
			comAdapter.prependComments(comments);
			updateCommentCounts();
		}
	}

	@Override
	public void resumeDownload(long downloadId) {
		if (!isConnected())
			showMsg(getString(R.string.network_unavailable));
		else
			downloadHelper.resumeDownload(downloadId);

	}

	@Override
	public void startDownload(String videoUrl, String videoName, String fileMd5,
			String iconUrl) {
		if (!isConnected())
			showMsg(getString(R.string.network_unavailable));
		else {
			// The report to the server is sent only after the download has been handed to
			// DownloadHelper.
			downloadHelper.startDownload(videoUrl, videoName, fileMd5, iconUrl);
			reportDownload();
		}

	}

	@Override
	public void pauseDownload(long downloadId) {
		if (!isConnected())
			showMsg(getString(R.string.network_unavailable));
		else
			downloadHelper.pauseDownload(downloadId);

	}

	@Override
	public void cancelDownload(long downloadId) {
		// Removal does not check connectivity, unlike the other three download actions.
		downloadHelper.removeDownload(downloadId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Both back views finish the screen.
		switch (v.getId()) {
		case R.id.head_back_text:
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right_image:
			openDownloadOrLogin();
			break;
		// The progress control acts as the download button, so its click goes through the base
		// class's download handling.
		case R.id.circle_progress:
			onDownloadClick(fileInfo, mCircleProgress);
			break;
		// The two tab cases mirror each other: one view is shown, the other hidden, and the button
		// colours swap.
		case R.id.tab_comment_btn:
			mCommentList.setVisibility(View.VISIBLE);
			mTabIntroLayout.setVisibility(View.GONE);
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.head_title_bg_blue));
			break;
		case R.id.tab_intro_btn:
			mCommentList.setVisibility(View.GONE);
			mTabIntroLayout.setVisibility(View.VISIBLE);
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.head_title_bg_blue));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			break;
		case R.id.detail_comment_btn:
			// 32 matches the branch in handleTypedResponse that prepends the posted comment.
			showCommentDialog(32);
			break;
		case R.id.comment_list_head_rl:
			openCommentActivity();
			break;
		}
	}

	private void reportDownload() {
		// Skips reporting when the API client or the file is missing; the result of the report is
		// only logged.
		if (videoApi == null || fileInfo == null)
			return;

		videoApi.reportDownload(fileInfo.getVid(), new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error) {
				SkyWingLog.logError("download feedback=" + error);
			}

			@Override
			public void onSuccess(JSONObject response) {
				SkyWingLog.logDebug("download feedback=" + response);

			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openCommentActivity();
	}

	private void openCommentActivity() {
		Intent intent = new Intent();
		intent.setClass(this, CommentActivity.class);
		intent.putExtra("fileInfo", fileInfo);
		// Tells the comment screen which file type the FileInfo is.
		intent.putExtra("fileType", 2);
		startActivity(intent);
	}

}
