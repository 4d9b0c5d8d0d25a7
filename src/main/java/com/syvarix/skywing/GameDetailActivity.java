/*
 * Shows one game's detail screen and drives its download button. onCreate takes the FileInfo
 * passed in the intent extra "fileInfo", opens a cursor over the download manager and builds the
 * comment list's header and footer. It then calls setupViews, refreshDownloadStatus (command 4)
 * and loadComments (command 8). handleTypedResponse, keyed by the same command numbers, fills
 * fileInfo, the size, rating and intro texts and the comment adapter. Download actions go to the
 * shared DownloadHelper, and onDestroy closes the cursor opened in onCreate.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Formatter;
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
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.widget.CircleProgress;
import com.syvarix.vr.InteropService;

import java.util.ArrayList;
import java.util.List;

/**
 * Header buttons, tabs, the progress circle and the comment header row all go to onClick; taps on
 * comment list rows go to onItemClick.
 */
public class GameDetailActivity extends BaseFileDetailActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitle;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightBtn;
	@ViewInjector(id = R.id.head_back, click = true)
	private View headBack;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private TextView mHeadBackTxt;
	@ViewInjector(id = R.id.video_detail_image)
	private ImageView mGameImage;
	@ViewInjector(id = R.id.v_detail_name_txt)
	private TextView mNameTxt;
	@ViewInjector(id = R.id.videoDetail_ratingBar)
	private RatingBar mRatingBar;
	@ViewInjector(id = R.id.v_detail_story_content_txt)
	private TextView mStoryTxt;
	@ViewInjector(id = R.id.v_detail_download_times_txt)
	private TextView mDownloadTimesTxt;
	@ViewInjector(id = R.id.game_ads_viewPager)
	private ViewPager mAdsPager;
	@ViewInjector(id = R.id.comment_list)
	private ListView mCommentList;
	@ViewInjector(click = true, id = R.id.tab_intro_btn)
	private Button mTabIntroBtn;
	@ViewInjector(click = true, id = R.id.tab_screenshot_btn)
	private Button mTabShotBtn;
	@ViewInjector(click = true, id = R.id.tab_comment_btn)
	private Button mTabCommentBtn;
	@ViewInjector(click = true, id = R.id.circle_progress)
	private CircleProgress mCircleProgress;
	@ViewInjector(id = R.id.tab_game_intro_rl)
	private RelativeLayout mTabIntroLayout;

	/**
	 * Looked up in the activity's own layout, unlike avgScoreTxt, and written only by
	 * updateCommentCount.
	 */
	private TextView totalCommentsTxt;
	private LazyImageLoader imageLoader;
	private AdPagerAdapter adPagerAdapter;
	private CommentAdapter commentAdapter;
	private View commentHeaderView;
	private DownloadHelper downloadHelper;
	private DownloadManager downloadManager;
	/**
	 * Opened once in onCreate from an unfiltered query; refreshDownloadStatus scans it and
	 * onDestroy closes it.
	 */
	private Cursor downloadCursor;
	private TextView avgScoreTxt;

	/**
	 * Needs commentHeaderView already inflated, because avgScoreTxt is looked up inside it. This
	 * also runs again after each version-detail response, which replaces the pager and keeps the
	 * comment adapter, whichever reply came first.
	 */
	private void setupViews() {
		mNameTxt.setText(fileInfo.getName());
		imageLoader.displayImage(fileInfo.getIconUrl(), mGameImage);
		setupAdPager();
		// Looked up again on every run, which is harmless because the view is the same each time.
		totalCommentsTxt = (TextView) findViewById(R.id.total_comments_txt);
		avgScoreTxt = (TextView) commentHeaderView
				.findViewById(R.id.avgscore_value_txt);
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(getApplicationContext());
			mCommentList.setAdapter(commentAdapter);
		}
		updateProgress();
	}

	/**
	 * Requests the version detail (command 4), then copies the download status of this game's
	 * row in the cursor opened in onCreate into fileInfo.
	 */
	private void refreshDownloadStatus() {
		loadDetail(4);
		SkyWingLog.logDebug("downloadId =" + fileInfo.getDownloadId());
		// A downloadId of zero or less means no download is recorded, so fileInfo's status is left
		// as it was.
		if (fileInfo.getDownloadId() > 0) {
			// Linear scan from the first row until _id equals the download id. For example, with
			// rows whose ids are 3, 7 and 9, a search for 7 stops on the second row; a search for
			// 5 ends after the last row.
			int idIndex = downloadCursor.getColumnIndexOrThrow("_id");
			downloadCursor.moveToFirst();
			while (!downloadCursor.isAfterLast()
					&& downloadCursor.getLong(idIndex) != fileInfo.getDownloadId())
				downloadCursor.moveToNext();
			int columnIndex = downloadCursor.getColumnIndexOrThrow("status");
			// Stays 1 when the status column resolves to index 0 or the row is gone.
			int downStatus = 1;
			if (columnIndex > 0 && !downloadCursor.isAfterLast())
				downStatus = AllFileList.getIns().translateStatus(downloadCursor.getInt(columnIndex));
			SkyWingLog.logDebug("downloadId =" + fileInfo.getDownloadId()
					+ "downStatus=" + downStatus);
			fileInfo.setDownloadStatus(downStatus);
			AllFileList.getIns().getDownBtnText(
					fileInfo.getDownloadStatus(), fileInfo.isInstalled(), true);
			SkyWingLog.logDebug("status=" + fileInfo.getDownloadStatus());
		}
	}

	private void loadComments() {
		loadDetail(8);
	}

	private void closeCursor() {
		if (downloadCursor != null) {
			downloadCursor.close();
		}
	}

	private int resolveColor(int colorId) {
		return getResources().getColor(colorId);
	}

	private void setupAdPager() {
		List<String> list = new ArrayList<String>();
		// images is a comma-separated list. "a.jpg,b.jpg" gives two pages, and a null or empty
		// value gives an empty pager.
		String images = fileInfo.getImages();
		if (!TextUtils.isEmpty(images)) {
			String[] strings = images.split(",");
			for (String s : strings) {
				list.add(s);
			}
		}
		// A new adapter is built on every call, so the images from the latest response replace the
		// earlier ones.
		adPagerAdapter = new AdPagerAdapter(this, list, imageLoader);
		mAdsPager.setAdapter(adPagerAdapter);
	}

	/**
	 * Puts the given comments at the top of the existing list; used after a comment is posted
	 * (command 16).
	 */
	private void showComments(List<Comment> commentList) {
		if (commentAdapter != null) {
			commentAdapter.prependComments(commentList);
		}
		updateCommentCount();
	}

	/**
	 * Replaces the adapter's contents with the fetched list; used for the comment list response
	 * (command 8).
	 */
	private void addComments(List<Comment> commentList) {
		if (commentAdapter != null) {
			commentAdapter.setComments(commentList);
		}
		updateCommentCount();
	}

	/**
	 * Tells the server about a download by version id. The reply is only logged, and nothing is
	 * sent if gameApi or fileInfo is null.
	 */
	private void reportDownload() {
		if (gameApi != null && fileInfo != null) {
			gameApi.countAppDownload(fileInfo.getVersionId(),
					new JsonHttpResponseHandler() {

						@Override
						public void onFailure(Throwable e) {
							SkyWingLog.logError("download feedback=" + e);
						}

						@Override
						public void onSuccess(JSONObject response) {
							SkyWingLog.logDebug("download feedback="
									+ response);
						}
					});
		}
	}

	/**
	 * Redraws the circular download button from fileInfo's total size, bytes downloaded so far and
	 * status. It runs after setup and after each count refresh.
	 */
	private void updateProgress() {
		String btnText = getDownloadButtonText();
		long totalBytes = fileInfo.getFileSize();
		long currentBytes = fileInfo.getCurrentBytes();
		SkyWingLog.logDebug("currentBytes =" + currentBytes);
		int downStatus = fileInfo.getDownloadStatus();
		int progress = FileUtil.percentOf(totalBytes, currentBytes);
		// progress is only drawn while the download is running
		if (downStatus != 2) {
			progress = -1;
		}
		mCircleProgress.setDrawText(btnText);
		mCircleProgress.setProgress(progress);
	}

	/**
	 * The commentAdapter check also guarantees that setupViews has already looked up both text
	 * views. For example, commentTotal 12 shows "12条评论", and a score of 4.5 shows "4.5".
	 */
	private void updateCommentCount() {
		if (commentAdapter != null) {
			totalCommentsTxt.setText(commentTotal + "条评论");
			avgScoreTxt.setText(String.valueOf(fileInfo
					.getScore()));
		}
	}

	/**
	 * Passes the whole fileInfo plus fileType 1 to the comment screen.
	 */
	private void openCommentActivity() {
		Intent intent = new Intent();
		intent.setClass(this, CommentActivity.class);
		intent.putExtra("fileInfo", fileInfo);
		intent.putExtra("fileType", 1);
		startActivity(intent);
	}

	@Override
	void refreshForCount(int count) {
		setDownloadCount(count, mHeadRightBtn);
		updateProgress();
	}

	@Override
	void handleTypedResponse(int queryCmd, JSONObject response) {
		if (response != null) {
			// 8: comment list, 4: app version detail, 16: comment posted
			if (queryCmd == 8) {
				List<Comment> commentList = parseComments(response);
				addComments(commentList);
			} else if (queryCmd == 4) {
				// If the reply has no "appVersion" object, fileInfo and the views stay unchanged.
				JSONObject jsObj = response.getJSONObject("appVersion");
				if (jsObj != null) {
					// The fastjson value getters return 0 for a missing key, so an absent
					// downloadTimes, fileSize or score is stored as 0.
					int downloadTimes = jsObj.getIntValue("downloadTimes");
					fileInfo.setDownloadTimes(downloadTimes);
					long fileSize = jsObj.getLongValue("fileSize");
					fileInfo.setFileSize(fileSize);
					float score = jsObj.getFloatValue("score");
					fileInfo.setScore(score);
					String images = jsObj.getString("images");
					fileInfo.setImages(images);
					String iconUrl = jsObj.getString("iconUrl");
					fileInfo.setIconUrl(iconUrl);
					String intro = jsObj.getString("intro");
					fileInfo.setIntro(intro);
					fileInfo.setName(jsObj.getString("name"));
					fileInfo.setFileUrl(jsObj.getString("fileUrl"));
					fileInfo.setFileName(jsObj.getString("fileName"));
					fileInfo.setFileMd5(jsObj.getString("fileMd5"));
					fileInfo.setAndroidPackName(jsObj.getString("androidPackName"));
					// Runs only after every field has been copied, so the shared list receives the
					// updated fileInfo.
					AllFileList.getIns().addGameFile(fileInfo);
					if (mDownloadTimesTxt != null) {
						StringBuffer downStr = new StringBuffer();
						// Builds text such as "1200次 | " followed by fileSize formatted by
						// Formatter as a readable size.
						downStr.append(downloadTimes).append("次").append(" | ")
								.append(Formatter.formatFileSize(getApplicationContext(), fileSize));
						mDownloadTimesTxt.setText(downStr);
					}
					if (mRatingBar != null) {
						mRatingBar.setRating(score);
					}
					if (mStoryTxt != null) {
						mStoryTxt.setText(intro);
					}
					imageLoader.displayImage(fileInfo.getIconLargeUrl(),
							mGameImage);
					// Re-run so the pager picks up the images just received.
					setupViews();
				}
			} else if (queryCmd == 16) {
				SkyWingLog.logDebug("send"+response);
				// The comment list held in comments is placed at the top of the adapter, and the
				// count and score are refreshed.
				showComments(comments);
			}
		}
	}

	@Override
	public void pauseDownload(long downloadId) {
		downloadHelper.pauseDownload(downloadId);
	}

	@Override
	public void openFile(Context context, String installPath) {
		// Launches the game by the package name that the version-detail response stored in
		// fileInfo.
		InteropService.launchApp(fileInfo.getAndroidPackName(), context,
				installPath);
	}

	@Override
	public void startDownload(String fileUrl, String fileName,
			String fileMd5, String description) {
		// An empty URL is only logged, and no network shows a message. Otherwise the download
		// starts and is reported, with the report sent regardless of the start's outcome.
		if (TextUtils.isEmpty(fileUrl)) {
			SkyWingLog.logError("fileUrl is empty");
		} else {
			if (!isConnected()) {
				showMsg(getString(R.string.network_unavailable));
			} else {
				downloadHelper.startDownload(fileUrl, fileName, fileMd5, description);
				reportDownload();
			}
		}
	}

	@Override
	public void resumeDownload(long downloadId) {
		downloadHelper.resumeDownload(downloadId);
	}

	@Override
	public void cancelDownload(long downloadId) {
		downloadHelper.removeDownload(downloadId);
	}

	@Override
	public void onClick(View v) {
		// Each tab case shows exactly one of the pager, comment list and intro layout, colors its
		// own tab blue and colors the other two black.
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		case R.id.head_right_image:
			openDownloadOrLogin();
			break;
		case R.id.tab_screenshot_btn:
			mTabShotBtn.setTextColor(resolveColor(R.color.head_title_bg_blue));
			mAdsPager.setVisibility(View.VISIBLE);
			mCommentList.setVisibility(View.GONE);
			mTabIntroLayout.setVisibility(View.GONE);
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			break;
		case R.id.tab_intro_btn:
			mTabShotBtn
					.setTextColor(resolveColor(R.color.video_item_name_black));
			mAdsPager.setVisibility(View.GONE);
			mCommentList.setVisibility(View.GONE);
			mTabIntroLayout.setVisibility(View.VISIBLE);
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.head_title_bg_blue));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			break;
		case R.id.tab_comment_btn:
			mTabShotBtn
					.setTextColor(resolveColor(R.color.video_item_name_black));
			mAdsPager.setVisibility(View.GONE);
			mCommentList.setVisibility(View.VISIBLE);
			mTabIntroLayout.setVisibility(View.GONE);
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.head_title_bg_blue));
			break;
		// The header row has its own listener because it was added as a non-selectable header, so
		// onItemClick never sees it.
		case R.id.comment_list_head_rl:
		case R.id.comment_list:
			openCommentActivity();
			break;
		case R.id.circle_progress:
			onDownloadClick(fileInfo, mCircleProgress);
			break;
		// Opens the comment dialog tagged 16; handleTypedResponse's command 16 branch handles the
		// reply.
		case R.id.detail_comment_btn:
			showCommentDialog(16);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadTitle.setText(getString(R.string.detail));
		mHeadRightBtn.setVisibility(View.GONE);
		// Without this extra nothing below runs, so the cursor, helper, loader and adapters all
		// stay null.
		fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
		if (fileInfo != null) {
			downloadHelper = DownloadHelper.getInstance(getApplicationContext());
			downloadManager = downloadHelper.getDownloadManager();
			downloadCursor = downloadManager.query(new DownloadManager.Query());
			imageLoader = new LazyImageLoader(this);
			commentHeaderView = LayoutInflater.from(this).inflate(
					R.layout.comment_list_header_layout, null);
			// Added as non-selectable, so tapping it does not produce an item click.
			mCommentList.addHeaderView(commentHeaderView, null, false);
			commentHeaderView.findViewById(R.id.comment_list_head_rl)
					.setOnClickListener(this);
			View footerView = LayoutInflater.from(this).inflate(
					R.layout.comments_footview, null);
			// The footer stays selectable, so tapping it reaches onItemClick and opens the comment
			// screen.
			mCommentList.addFooterView(footerView);
			mCommentList.setOnItemClickListener(this);
			// setupViews must come first because it creates commentAdapter, which addComments
			// needs. refreshDownloadStatus needs the cursor opened above.
			setupViews();
			refreshDownloadStatus();
			loadComments();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closeCursor checks for null, which covers the case where onCreate returned early without
		// a fileInfo.
		closeCursor();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openCommentActivity();
	}
}
