/*
 * Message detail screen that shows one message, either from data carried in the launching Intent
 * or, when a push id is given, by asking MessagePushApi for it. onCreate decides the path: with no
 * messagePushId it writes the title, the formatted time and the HTML content straight into the
 * views; otherwise loadMessageDetail issues the request. A successful response is handed to
 * JsonTask, whose background step publishes progress so the WebView is touched only on the UI
 * thread.
 */
package com.syvarix.skywing.me;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.MessagePushApi;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.umeng.message.UmengRegistrar;

public class MessageCenterActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;

	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;

	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightBtn;

	@ViewInjector(id = R.id.msg_detail_title_tv)
	private TextView mTitleTv;

	@ViewInjector(id = R.id.msg_detail_time)
	private TextView mTimeTv;

	@ViewInjector(id = R.id.msg_detail_wv)
	private WebView mWebView;

	private String mMessageId;
	private MessagePushApi mMessagePushApi;

	/**
	 * Sends nothing when the id is empty. A digits-only id is converted, so "42" becomes 42, while
	 * other text such as "a1" is sent as 0. A digits-only id too large for an int makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private void loadMessageDetail() {
		String deviceToken = UmengRegistrar.getRegistrationId(this);
		if (!TextUtils.isEmpty(mMessageId)) {
			int messageId = 0;
			if (TextUtils.isDigitsOnly(mMessageId)) {
				messageId = Integer.valueOf(mMessageId);
			}
			mMessagePushApi.getFeedbackDetail(messageId, deviceToken,
					mResponseHandler);
		}
	}

	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			new JsonTask(1).execute(response);
		}

		@Override
		public void onFailure(Throwable error) {
			SkyWingLog.logError("message detail error");
		}
	};

	/**
	 * mStep is the progress value published from the worker thread. onProgressUpdate then runs
	 * showContent on the UI thread, which acts only when the first value is 1.
	 */
	class JsonTask extends AsyncTask<Object, Integer, Void> {
		private int mStep;

		public JsonTask(int step) {
			this.mStep = step;
		}

		protected Void doInBackgroundWork(Object... params) {
			if (params == null || params.length == 0) {
				return null;
			}
			publishProgress(mStep);
			return null;
		}

		protected void showContent(Integer... progress) {
			if (progress.length > 0 && progress[0] == 1) {
				mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
				mWebView.loadData("", "text/html", "UTF-8");
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			return doInBackgroundWork(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			showContent(progress);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back_text:
		case R.id.head_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		$head_title.setText(getString(R.string.msg_detail));
		mHeadRightBtn.setVisibility(View.GONE);

		mMessagePushApi = new MessagePushApi();

		Intent intent = getIntent();
		mMessageId = intent.getStringExtra("messagePushId");

		if (TextUtils.isEmpty(mMessageId)) {
			String title = intent.getStringExtra("title");
			String content = intent.getStringExtra("content");
			long msgCreateDate = intent.getLongExtra("time", 0);

			mTitleTv.setText(title);

			// A missing time extra reads as 0. That value is replaced with the current time in
			// seconds, so formatDate never receives 0.
			if (msgCreateDate == 0) {
				msgCreateDate = CommonUtil.currentTimeSeconds();
			}

			mTimeTv.setText(CommonUtil.formatDate(msgCreateDate));

			// The default encoding is set before loadData so the content is read as UTF-8.
			mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			mWebView.loadData(content, "text/html", "UTF-8");
		} else {
			loadMessageDetail();
		}
	}

}
