/*
 * Shows the comments for one game or video passed in by intent, pages them in from one of three
 * APIs, and lets the user post a rated comment. onCreate reads the fileInfo and fileType extras,
 * and each load goes through loadComments. The shared responseHandler turns each reply into a Page
 * for the list and recomputes the average score. Posting runs showCommentDialog, then
 * submitComment and addComment. The server's success reply is relayed through the Handler, which
 * puts the locally built comment at the top of the list.
 */
package com.syvarix.skywing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.widget.JSONArrayAdapter;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.api.ShareVideoApi;
import com.syvarix.skywing.api.VideoApi;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.video.CommentListCell;
import com.syvarix.skywing.widget.ReflashPagerListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseActivity implements View.OnClickListener,
		ReflashPagerListView.ReflashPagerListener {

	/**
	 * Message code sent by FileDetailHttpResponseHandler after a successful post; the Handler
	 * below is its only receiver.
	 */
	private static final int MSG_SUBMIT_SUCCESS = 1;
	private GameApi gameApi;
	private VideoApi videoApi;
	private ShareVideoApi shareVideoApi;
	private JSONArrayAdapter commentAdapter;
	@ViewInjector(id = R.id.total_comments_txt)
	TextView mTotalCommentText;
	@ViewInjector(id = R.id.avgscore_value_txt)
	private TextView mAvgscoreText;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightImage;
	@ViewInjector(id = R.id.list)
	ReflashPagerListView list;
	@ViewInjector(id = R.id.head_title)
	private TextView headTitle;
	@ViewInjector(click = true, id = R.id.head_back)
	private View headBack;
	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;
	@ViewInjector(click = true, id = R.id.detail_comment_btn)
	private Button mCommentBtn;
	private boolean loading = false;
	private FileInfo fileInfo;
	/**
	 * Picks the API in loadComments and submitComment: 1 is game app comments keyed by version id,
	 * 2 is video comments and 3 is shared-video comments, both keyed by vid. Any other value sends
	 * no request.
	 */
	int fileType;
	// / 当前加载第几页
	int currentPage = 1;
	/**
	 * Holds only the comment just posted: addComment clears it and adds one item, and the Handler
	 * prepends that item to the adapter on success.
	 */
	protected List<Comment> comments = new ArrayList<Comment>();

	/**
	 * Comment total shown in the header; for fileType 3 it is the length of the single list
	 * returned rather than a server count.
	 */
	protected int totalCount;

	/**
	 * Created as a field on the activity's thread, so the success message sent from the HTTP
	 * callback is handled on that thread before the adapter and views are touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUBMIT_SUCCESS:
				showMsg(getString(R.string.comment_success));
				updateList(comments);
				break;

			default:
				break;
			}
		}

		// Converts the Comment objects to a JSONArray with fastjson so they match the JSON rows
		// the adapter already holds, then recomputes the average including the new score.
		private void updateList(List<Comment> comments) {
			// The posted comment goes on top of the rows shown.
			commentAdapter.getAll().addAll(0, (JSONArray) JSON.toJSON(comments));
			commentAdapter.notifyDataSetChanged();
			updateAverageScore();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadRightImage.setVisibility(View.GONE);
		Intent intent = getIntent();
		fileInfo = (FileInfo) intent
				.getSerializableExtra("fileInfo");
		fileType = intent.getIntExtra(
				"fileType", 0);
		// Without a FileInfo the APIs and adapter stay null and no load is made, so the list stays
		// empty.
		if (fileInfo == null) {
			SkyWingLog.logError("fileinfo is null");
		} else {
			headTitle.setText(fileInfo.getName());
			gameApi = new GameApi();
			videoApi = new VideoApi();
			shareVideoApi = new ShareVideoApi();
			list.setCallbacks(this, this);
			commentAdapter = new JSONArrayAdapter(this,
					CommentListCell.class);
			list.setAdapter(commentAdapter);
			// Runs before any data arrives, so the average text starts at 0.0.
			updateAverageScore();
			loadComments(1);
		}

	}

	/**
	 * Records the page first because the shared responseHandler reads currentPage when the reply
	 * arrives to label the Page it builds. Every request asks for 10 items.
	 */
	private void loadComments(int page) {
		this.currentPage = page;
		switch (fileType) {
		case 1:
			gameApi.getAppComments(fileInfo.getVersionId(), page, 10,
					responseHandler);
			break;

		case 2:
			videoApi.getVideoComments(fileInfo.getVid(), page, 10,
					responseHandler);
			break;

		case 3:
			shareVideoApi.getVideoComments(fileInfo.getVid(), page, 10,
					responseHandler);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One handler serves every page request; it acts only when returnDto.status is true, so failed
	 * replies leave the list unchanged.
	 */
	private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			if (response != null) {
				JSONObject returnDto = response.getJSONObject("returnDto");
				if (returnDto != null && returnDto.getBooleanValue("status")) {
					// Shared-video replies have another shape: the list sits at top level under
					// openVideoCommentList instead of results.results.
					if (fileType == 3) {
						parseComments(response);
					} else {
						JSONObject results = response.getJSONObject("results");
						if (results != null) {
							// The server's count across all pages.
							totalCount = results.getIntValue("total");
							SkyWingLog.logDebug("total=" + totalCount);
							// Example: a total of 25 shows as 25条评论.
							mTotalCommentText.setText(totalCount + "条评论");
							JSONArray comments = results.getJSONArray("results");
							if (comments != null) {
								// The Page carries this batch with the last requested page number,
								// the size 10 and the server total to list.handlePage.
								Page page = new Page(comments, currentPage, 10,
										totalCount);
								list.handlePage(page);
								updateAverageScore();
							}

						}
					}
				}

			}

		}

		private void parseComments(JSONObject response) {
			if (response != null) {
				JSONArray comments = response.getJSONArray("openVideoCommentList");
				if (comments != null) {
					// Always labelled page 1 with size 10 and total 1, whatever currentPage holds;
					// the header total is this list's own length.
					Page page = new Page(comments, 1,
							10, 1);
					list.handlePage(page);
					totalCount = comments.size();
					SkyWingLog.logDebug("total=" + totalCount);
					mTotalCommentText.setText(totalCount + "条评论");
					updateAverageScore();
				}

			}
		}

		@Override
		public void onFailure(Throwable error) {
			SkyWingLog.logError("error=" + error);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_comment_btn:
			showCommentDialog(fileType);
			break;
		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog view is inflated on each call and captured by the positive-button listener, which
	 * reads the rating bar and text box from it when pressed.
	 */
	private void showCommentDialog(final int fileType) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.alert_dialog_text_entry,
				null);
		new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
				.setView(view)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								RatingBar rBar = (RatingBar) view
										.findViewById(R.id.comment_ratingBar);
								String msg = (rBar != null) ? "score="
										+ (rBar.getRating()) : ""
										+ "Confirm button clicked";
								EditText editText = (EditText) view
										.findViewById(R.id.comment_edit);
								String comment = (editText != null) ? editText
										.getText().toString() : "";
								SkyWingLog.logDebug(msg);
								// An empty text only shows a hint: no request is made and the
								// dialog still closes.
								if (TextUtils.isEmpty(comment)) {
									showMsg(getString(R.string.empty_comment));
								} else {
									// The float rating goes to both calls. submitComment truncates
									// it, so 3.5 stars is sent as 3 while the local copy keeps
									// 3.5.
									float score = rBar.getRating();
									submitComment(fileType, comment, score);
									// Built right after the request is issued so that comments
									// holds the new item when the Handler later handles the
									// success message.
									addComment(score, comment);
								}

							}

							private void addComment(final float score,
									final String comment) {
								// Clearing first keeps only the latest post, so a second post does
								// not add the first one again.
								comments.clear();
								Comment item = new Comment();
								item.setComment(comment);
								item.setNickName(SelfDataHandler.getInstance()
										.getDisplayName());
								item.setScore(score);
								item.setTime(CommonUtil.currentTimeSeconds());
								comments.add(item);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).create().show();
	}

	/**
	 * Sends the comment to the API matching fileType, with the score cast to int, which drops any
	 * half star. Other fileType values send nothing, so the Handler never fires.
	 */
	protected void submitComment(int fileType, String comment, float score) {
		FileDetailHttpResponseHandler commentListener = new FileDetailHttpResponseHandler(
				fileType);
		int intScore = (int) score;
		if (fileType == 1) {

			gameApi.sendAppComment(fileInfo.getVersionId(), comment,
					intScore, commentListener);

		} else if (fileType == 2) {
			videoApi.sendVideoComment(this.fileInfo.getVid(), comment,
					intScore, commentListener);

		} else if (fileType == 3) {

			shareVideoApi.addVideoComment(this.fileInfo.getVid(), comment,
					intScore, commentListener);

		}
	}

	/**
	 * Reply handler for a posted comment; type is used only in log lines.
	 */
	private class FileDetailHttpResponseHandler extends
			JsonHttpResponseHandler {
		private int type;

		public FileDetailHttpResponseHandler(int type) {
			this.type = type;
		}

		@Override
		public void onSuccess(JSONObject response) {
			SkyWingLog.logDebug("type=" + type + ":response=" + response);
			JSONObject returnDto = response.getJSONObject("returnDto");
			boolean success = false;
			// Starts as the generic failure text, used when the reply has no returnDto; otherwise
			// it is replaced by the server's returnDesc.
			String msg = getString(R.string.failed);
			if (returnDto != null) {
				String sCode = returnDto.getString("returnCode");
				msg = returnDto.getString("returnDesc");
				success = returnDto.getBooleanValue("status");
				// A returnCode of 10012 shows the login prompt, in addition to the returnDesc
				// message shown below when status is false.
				if ("10012".equals(sCode)) {
					showMsg(getString(R.string.please_login));
				}
			}
			if (success) {
				getString(R.string.success);
				// Success is relayed as a message so the list update runs on the Handler's thread.
				handler.sendEmptyMessage(MSG_SUBMIT_SUCCESS);
			} else {
				showMsg(msg);
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			SkyWingLog.logError("type=" + type + ":content=" + content);
		}
	}

	@Override
	public void onLoadPage(int pageIndex) {
		loadComments(pageIndex);
	}

	/**
	 * The pull-down: the list clears its rows and shows page 1 again.
	 */
	@Override
	public void onRefresh() {
		loadComments(1);
	}

	/**
	 * Reload, like refresh, restarts from page 1.
	 */
	@Override
	public void onReload() {
		loadComments(1);

	}

	/**
	 * Averages the score field over every adapter row, with the row count as divisor. Example:
	 * scores 4, 3 and 5 give 12 / 3 = 4, shown as 4.0.
	 */
	final void updateAverageScore() {
		int count = commentAdapter.getCount();
		float totalScore = 0;
		for (int i = 0; i < count; i++) {
			JSONObject comment = commentAdapter.getJSONObjectItemt(i);
			if (comment != null) {
				float score = comment.getFloatValue("score");
				totalScore += score;
			}
		}
		float aver = 0;
		String number = "0.0";
		// With no rows or all-zero scores the text stays 0.0. The .0 pattern prints an average
		// below 1, such as 0.5, as .5.
		if (count > 0 && totalScore > 0) {
			aver = totalScore / count;
			number = new DecimalFormat(".0").format(aver);
		}

		mAvgscoreText.setText(number);
	}
}
