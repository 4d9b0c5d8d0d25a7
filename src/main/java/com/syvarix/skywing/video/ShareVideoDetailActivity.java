/*
 * Shows the detail screen for one shared video. onCreate looks the video up in AllFileList by the
 * "fileUrl" extra. Only when it is found does it build the helpers, fill the views, request the
 * detail and the first comments from ShareVideoApi, and register a receiver for content-change
 * broadcasts. The circular progress view serves as both the download button and its progress
 * display; its clicks go through handleDownloadClick to the IDownloader methods, which call
 * DownloadHelper. Broadcasts and the detail reply both reach the UI through the shared handler:
 * message 1 redraws the progress, and message 2 rewrites the download-count text.
 */
package com.syvarix.skywing.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.CommentActivity;
import com.syvarix.skywing.CommentAdapter;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.ShareVideoApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.IDownloader;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.widget.CircleProgress;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareVideoDetailActivity extends BaseActivity implements
		View.OnClickListener, IDownloader {

	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;

	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;

	@ViewInjector(click = true, id = R.id.tab_intro_btn)
	private Button mTabIntroBtn;

	@ViewInjector(click = true, id = R.id.tab_comment_btn)
	private Button mTabCommentBtn;

	@ViewInjector(click = true, id = R.id.head_right_image)
	private Button mHeadRightImage;

	@ViewInjector(click = true, id = R.id.detail_fade_edit_image)
	private Button mFadeEditBtn;

	@ViewInjector(click = true, id = R.id.comment_layout)
	private RelativeLayout mCommentLayout;

	@ViewInjector(id = R.id.detail_intro_txt)
	private TextView mIntroTxt;

	@ViewInjector(id = R.id.download_times_txt)
	TextView mDownTimesTxt;
	
	/**
	 * Found in initViews, which runs before loadComments, so the comment callback can update it.
	 */
	TextView commentCountTxt;
	CommentAdapter commentAdapter;
	private AdapterView<ListAdapter> commentList;

	private CircleProgress progress;
	private DownloadHelper downloadHelper;

	private UpdateReceiver receiver;
	private LazyImageLoader imageLoader;
	private ShareVideoApi api;
	
	/**
	 * Two timestamps that CommonUtil.checkRapidClick uses to reject taps that come too quickly
	 * after one another.
	 */
	long[] lastClickTimes = new long[2];

	/**
	 * The video being shown; set in onCreate and read and updated by every later step.
	 */
	ShareVideoResult result;
	
	/**
	 * Built as a field while the activity is constructed, so it runs messages on the main thread's
	 * looper. Both the receiver and the detail callback change views only through it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				refreshProgress();
				
			} else if (what == 2) {
				// Rebuilds the same "count | size" text that initViews first writes, using the
				// count updateDownloadTimes stored.
				StringBuffer sb = new StringBuffer();
				sb.append(result.getDownloadTimes()).append("次")
						.append(" | ")
						.append(FileUtil.formatFileSize(result.getFileSize()));
				
				mDownTimesTxt.setText(sb.toString());
			}
		};
	};

	/**
	 * A null file or a tap rejected by the rapid-click check does nothing. Otherwise the download
	 * status picks the action: 1 starts, 2 pauses, 4 resumes, 8 opens the file, and 16 retries;
	 * any other value is ignored.
	 */
	private void handleDownloadClick(FileInfo fileInfo) {

		if (fileInfo != null) {
			if (CommonUtil.checkRapidClick(lastClickTimes)) {
				SkyWingLog.logError("shit click");
				return;
			}

			int status = fileInfo.getDownloadStatus();
			SkyWingLog.logDebug("title=" + fileInfo.getName() + ":status="
					+ status);
			switch (status) {
			case 1:
				startDownload(fileInfo.getFileUrl(), fileInfo.getFileName(), fileInfo.getFileMd5(),
						fileInfo.getName());
				break;

			case 2:
				pauseDownload(fileInfo.getDownloadId());
				break;

			case 8:
				// The local path is the SkyWing directory plus the file name that onClick set just
				// before this call.
				openFile(this, FileUtil.getSkyWingDir() + File.separator
						+ fileInfo.getFileName());
				break;

			case 16:
				retryDownload(fileInfo.getDownloadId());
				break;

			case 4:
				resumeDownload(fileInfo.getDownloadId());
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The button is disabled only while the status equals FileInfo.STATUS_BEFORE_PENDING.
	 */
	private void setProgressEnabled(String buttonTxt) {
		if (progress != null) {
			boolean enabled = result.getDownloadStatus() != FileInfo.STATUS_BEFORE_PENDING;
			progress.setEnabled(enabled);
		}
	}
	
	/**
	 * The order matters: initViews needs imageLoader and commentAdapter, and loadDetail and
	 * loadComments need api. They also need commentCountTxt, which initViews sets.
	 */
	private void initData() {
		downloadHelper = DownloadHelper.getInstance(getApplicationContext());
		imageLoader = new LazyImageLoader(this);
		
		
		api = new ShareVideoApi();
		
		commentAdapter = new CommentAdapter(this);
		
		initViews();
		loadDetail();
		loadComments();
	}
	
	/**
	 * Replaces the adapter's comments with the server's first page (three at most). The reply
	 * carries no total, so the video's own comment count is kept, raised to the number returned
	 * when that is larger.
	 */
	private void loadComments() {
		api.getVideoComments(result.getId(), 1, 3, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				SkyWingLog.logDebug("share commentlist=" + response);
				JSONObject dtoObj = response.getJSONObject("returnDto");
				if (dtoObj != null) {
					// The comment array is read from the top-level response, but only when
					// returnDto is present; otherwise the adapter keeps its old rows.
					List<Comment> commentList = parseComments(response);
					commentAdapter.setComments(commentList);
					// For example, a stored count of 0 with 2 comments returned becomes 2, while a
					// stored 10 with 3 returned stays 10.
					result.setCommentsTimes(Math.max(result.getCommentsTimes(), commentList.size()));
					commentCountTxt.setText(result.getCommentsTimes()+" 条评论");
				} 
			}
			protected List<Comment> parseComments(JSONObject response) {
				List<Comment> commentList = new ArrayList<Comment>();
				JSONArray cArray = response.getJSONArray("openVideoCommentList");

				// A missing or empty array gives an empty list, so the adapter is cleared.
				if (cArray != null && !cArray.isEmpty()) {
					commentList = JSON.parseArray(cArray + "", Comment.class);
				}
				return commentList;
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				SkyWingLog.logError("comment failed content=" + errorResponse);
			}
		});
	}
	
	private void loadDetail() {
		api.getVideoDetail(result.getId(), new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				SkyWingLog.logDebug("share:response=" + response);
				JSONObject dtoObj = response.getJSONObject("returnDto");
				// A missing returnDto leaves status false, so the download count is not updated.
				boolean status = false;
				if (dtoObj != null) {
					String returnCode = dtoObj.getString("returnCode");
					status = dtoObj.getBooleanValue("status");
					
					if ("10012".equals(returnCode)) {
					}
				}
				
				if (status) {
					updateDownloadTimes(response);
				}
			}
			
			// Stores the server's countDownload on the result and posts message 2 so that the
			// handler rewrites the download text.
			private void updateDownloadTimes(JSONObject response){
				JSONObject jo = response.getJSONObject("openVideoClientDto");
				
				if(jo != null){
					// fastjson gives 0 when countDownload is absent, and that 0 is stored.
					long count = jo.getLongValue("countDownload");
					result.setDownloadTimes(count);
					
					handler.sendEmptyMessage(2);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				SkyWingLog.logError("share video detail failed ");
			}
		});
	}
	
	/**
	 * Fills the static fields from the stored result, wires the progress button and comment list,
	 * and ends with a first progress draw so the button text matches the current status.
	 */
	private void initViews() {
		ImageView coverImage = (ImageView) findViewById(R.id.fileInfo_image);
		imageLoader.displayImage(result.getCoverUrl(), coverImage);
		
		TextView nameTxt = (TextView) findViewById(R.id.fileInfo_name_txt);
		nameTxt.setText(result.getTitle());
		
		StringBuffer sb = new StringBuffer();
		sb.append(result.getDownloadTimes()).append("次")
				.append(" | ")
				.append(FileUtil.formatFileSize(result.getFileSize()));
		
		mDownTimesTxt.setText(sb.toString());
		
		RatingBar ratingBar = (RatingBar) findViewById(R.id.file_ratingBar);
		ratingBar.setRating(result.getScore());
		
		mIntroTxt.setText(result.getIntro());
		
		TextView scoreTxt = (TextView) findViewById(R.id.avgscore_value_txt);
		scoreTxt.setText(result.getScore()+"");
		
		commentCountTxt = (TextView) findViewById(R.id.total_comments_txt);
		commentCountTxt.setText(result.getCommentsTimes()+" 条评论");
		
		progress = (CircleProgress) findViewById(R.id.circle_progress);
		progress.setOnClickListener(this);
		
		setProgressEnabled(getDownloadButtonText());
		
		/**
		 * comments list
		 */
		commentList = (ListView)findViewById(R.id.comment_list);
		commentList.setAdapter(commentAdapter);
		// Tapping any comment row opens the full comment screen for this video.
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startCommentActivity(CommentActivity.class);
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		/**
		 * footView
		 */
		View footView = inflater.inflate(R.layout.comments_footview, null);
		TextView emptyView = (TextView) findViewById(R.id.comment_empty_view);
		// The empty view is shown while the adapter has no comments, for example before
		// loadComments returns.
		commentList.setEmptyView(emptyView);
		
		refreshProgress();
		
	}

	
	
	/**
	 * AllFileList maps the status, the installed flag and whether the URL ends in ".apk" to a
	 * string resource. When there is no result or the text is empty, the plain download label is
	 * used.
	 */
	private String getDownloadButtonText() {
		String s = null;
		if(result != null){
			boolean isApk = result.getFileUrl().endsWith(".apk");

			int downloadStatus = result.getDownloadStatus();
			s = getString(AllFileList.getIns().getDownBtnText(downloadStatus, result.isInstalled(), isApk));
		}

		if (TextUtils.isEmpty(s)) {
			s = getString(R.string.download);
		}
		SkyWingLog.logDebug(s);
		return s;
	}

	/**
	 * Called at the end of initViews and for each message 1 from the content-change receiver.
	 */
	final void refreshProgress() {
		String btnTxt = getDownloadButtonText();
		long total = result.getFileSize();
		long cur = result.getCurrentBytes();
		int status = result.getDownloadStatus();

		// The percent of total bytes already received, worked out by FileUtil.percentOf.
		int percent = FileUtil.percentOf(total, cur);
		if (status != 2) {
			// Only status 2, the state that a click pauses, shows a percent; every other status
			// passes -1.
			percent = -1;
		}

		progress.setDrawText(btnTxt);
		progress.setProgress(percent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The injected views are already used here, right after super.onCreate, so they must be
		// bound by then.
		$head_title.setText(getString(R.string.detail));
		mHeadRightImage.setVisibility(View.GONE);
		
		String fileUrl = getIntent().getStringExtra("fileUrl");
		result = AllFileList.getIns().getShareVideo(fileUrl);
		// With no matching video, no data is loaded and no receiver is registered, and the screen
		// keeps only its header.
		if(result != null){
			SkyWingLog.logDebug("shareFile=" + result);
			initData();

			registerUpdateReceiver();
		}
	}

	private void registerUpdateReceiver() {
		receiver = new UpdateReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvarix.skywing.ContentChange");

		registerReceiver(receiver, filter);
	}

	/**
	 * receiver stays null when onCreate found no video, so onDestroy then skips unregistering.
	 */
	private void unregisterUpdateReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void cancelDownload(long downloadId) {
		downloadHelper.removeDownload(downloadId);

	}

	@Override
	public void openFile(Context context, String path) {
		UnityPlayerNativeActivity.startUnityPlayer(this, "VIDEO", "file://" + path);

	}
	
	void startCommentActivity(Class<?> cla) {
		Intent intent = new Intent(getApplicationContext(),
				cla);
		
		// The screen opened here receives the whole result as "fileInfo", along with fileType 3.
		intent.putExtra("fileInfo", result);
		intent.putExtra("fileType", 3);
		startActivity(intent);
	}

	@Override
	public void startDownload(String url, String fileName, String md5, String title) {
		// An empty URL is only logged, and no network only shows a message. Otherwise the download
		// starts and is reported to the server with a handler that ignores the reply.
		if (TextUtils.isEmpty(url)) {
			SkyWingLog.logError("fileUrl is empty");

		} else if(!isConnected()){
			showMsg(getString( R.string.network_unavailable));
			
		} else {
			downloadHelper.startDownload(url, fileName, md5, title);
			api.recordVideoDownload(result.getId(), new JsonHttpResponseHandler());
		}
	}

	@Override
	public void resumeDownload(long downloadId) {
		downloadHelper.resumeDownload(downloadId);

	}

	@Override
	public void pauseDownload(long downloadId) {
		downloadHelper.pauseDownload(downloadId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.detail_fade_edit_image:
		case R.id.comment_layout:
			startCommentActivity(CommentActivity.class);
			break;

		case R.id.circle_progress:
			SkyWingLog.logDebug("name=" + result.getTitle());
			// The name and file name are filled from the title and the URL first, because
			// startDownload and the open-file path read them.
			result.setName(result.getTitle());
			result.setFileName(FileUtil.getFileName(result.getFileUrl()));
			handleDownloadClick(result);
			break;
			
		// The two tabs swap their text colours and switch between the intro text and the comment
		// block.
		case R.id.tab_intro_btn:
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.head_title_bg_blue));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			mIntroTxt.setVisibility(View.VISIBLE);
			mCommentLayout.setVisibility(View.GONE);
			break;

		case R.id.tab_comment_btn:
			mTabIntroBtn.setTextColor(getResources().getColor(
					R.color.video_item_name_black));
			mTabCommentBtn.setTextColor(getResources().getColor(
					R.color.head_title_bg_blue));
			mIntroTxt.setVisibility(View.GONE);
			mCommentLayout.setVisibility(View.VISIBLE);
			break;

		case R.id.head_back_text:
		case R.id.head_back: // title back
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUpdateReceiver();
	}

	/**
	 * Listens for com.syvarix.skywing.ContentChange and passes the redraw to the handler.
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		private void refreshUi() {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syvarix.skywing.ContentChange".equals(action)) {
				refreshUi();
			}
		}
	}
}
