/*
 * Paged list of push messages for this device, with pull-up to fetch more. onCreate reads the
 * Umeng registration id as the device token, sets up the list and adapter, and requests page 1.
 * Each response arrives in mResponseHandler, which hands JsonTask either a JSONObject or, after a
 * failure, the cached JSON string. JsonTask parses on a worker thread, merges the cached earlier
 * pages into later ones, stores the result under the key message_list, sets mTotal, and passes the
 * full list to the adapter on the UI thread. mPageIndex, mTotal and mFromNetwork are shared by the
 * handler, both task classes and the refresh listener.
 */
package com.syvarix.skywing.me;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.MessagePushApi;
import com.syvarix.skywing.model.MessageDto;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;
import com.umeng.message.UmengRegistrar;

import java.util.List;

public class MessageListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;

	@ViewInjector(id = R.id.msg_center_list)
	PullToRefreshListView mPullRefreshListView;

	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;

	@ViewInjector(id = R.id.empty_view_tv)
	private TextView mEmptyView;

	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightBtn;

	private ListView mListView;

	/**
	 * Number of rows asked for per request; every page request uses this value.
	 */
	private int mPageSize = 10;
	/**
	 * Pages are 1-based: onCreate loads page 1 and each pull-up adds one; a failed page is taken back.
	 */
	private int mPageIndex = 1;

	private MessagePushApi mMessagePushApi;

	MessageListAdapter mAdapter;
	/**
	 * True when the current JsonTask input came from the network and false when it came from the
	 * cache; mergeCachedResults reads it to decide whether to prepend.
	 */
	boolean mFromNetwork;
	private String mDeviceToken;

	/**
	 * Results come back through mResponseHandler, using the device token read in onCreate.
	 */
	private void requestPage(int pageSize, int pageIndex) {
		mMessagePushApi.searchFeedback(mDeviceToken, pageSize, pageIndex,
				mResponseHandler);
	}

	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			mFromNetwork = true;
			// Type 2 is the only value updateAdapter reacts to.
			new JsonTask(2).execute(response);
		}

		@Override
		public void onFailure(Throwable error) {
			// On failure the cached JSON string is parsed instead. With no cache, the list keeps
			// its current rows. The page that failed is asked for again on the next pull-up.
			mFromNetwork = false;
			if (mPageIndex > 1) {
				mPageIndex -= 1;
			}
			String cache = FileUtil.getString("message_list");
			if (!TextUtils.isEmpty(cache)) {
				new JsonTask(2).execute(cache);
			}
		}
	};

	class JsonTask extends AsyncTask<Object, Integer, Void> {
		// Stays null unless a list was parsed; the adapter ignores null and keeps its rows.
		List<MessageDto> mMessages;
		private int mType;

		public JsonTask(int type) {
			this.mType = type;
		}

		/**
		 * getJSONArray yields null when results has no result key, which is why the caller checks
		 * for null.
		 */
		private JSONArray getCachedResults() {
			String cache = FileUtil.getString("message_list");
			JSONObject response = JSONObject.parseObject(cache);
			JSONObject resultObj = response == null ? null : response.getJSONObject("results");
			JSONArray array = new JSONArray();
			// With no cache or no "results", an empty array is returned in place of the cached results.
			if (resultObj != null) {
				array = resultObj.getJSONArray("result");
			}
			return array;
		}

		// Prepends the cached messages to a network result past the first page
		private void mergeCachedResults(JSONArray array) {
			if (mFromNetwork && mPageIndex > 1) {
				JSONArray cached = getCachedResults();
				if (cached != null) {
					// Walking backwards while inserting at index 0 keeps the cached order: cached
					// [a, b] and page [c] become [b, c] and then [a, b, c].
					for (int i = cached.size() - 1; i >= 0; i--) {
						array.add(0, cached.get(i));
					}
				}
			}
		}

		/**
		 * Leaves mMessages unchanged when the response is null, when returnDto.status is missing
		 * or false, or when results or its result array is absent.
		 */
		private void parseResponse(JSONObject response) {
			if (response != null) {
				SkyWingLog.logDebug("message type=" + mType + ":response.size="
						+ response.size());
			} else {
				return;
			}

			boolean requestResult = false;
			JSONObject returnDto = response.getJSONObject("returnDto");
			if (returnDto != null) {
				requestResult = returnDto.getBooleanValue("status");
			}
			if (!requestResult) {
				return;
			}

			JSONObject resultObj = response.getJSONObject("results");
			// parse messages
			JSONArray messages;
			if (resultObj != null) {
				// The server's count of all messages, which the pull-up listener compares with the
				// adapter's row count.
				mTotal = resultObj.getIntValue("total");
				messages = resultObj.getJSONArray("result");
				if (messages == null) {
					return;
				}
				// The merge changes the array held inside response, so the JSON saved next already
				// contains the cached rows. For example, a cached first page of 10 plus a second
				// page of 10 saves and shows 20 rows.
				mergeCachedResults(messages);
				// The list shown so far, for the next page's merge and for a failed request.
				FileUtil.saveString("message_list", response.toJSONString());

				mMessages = JSON.parseArray(messages.toJSONString(),
						MessageDto.class);
			}
		}

		protected Void doInBackgroundWork(Object... params) {
			if (params == null || params.length == 0) {
				return null;
			}
			JSONObject response = null;
			// Network results arrive as a JSONObject and cache reads arrive as a String; any other
			// type leaves response null.
			if (params[0] instanceof JSONObject) {
				response = (JSONObject) params[0];
			} else if (params[0] instanceof String) {
				response = JSONObject.parseObject((String) params[0]);
			}

			parseResponse(response);

			// Runs even when parseResponse returned early. The adapter then receives the
			// still-null mMessages, and the list keeps the rows it shows.
			publishProgress(mType);
			return null;
		}

		/**
		 * Runs on the UI thread through onProgressUpdate, so the adapter is only changed there.
		 */
		protected void updateAdapter(Integer... progress) {
			if (progress.length > 0 && progress[0] == 2) {
				mAdapter.setMessages(mMessages);
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			return doInBackgroundWork(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateAdapter(progress);
		}
	}

	private void initListView() {
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Another page is fetched only while fewer rows are shown than mTotal.
						// Otherwise the handler shows the no-more-data message after 500 ms and
						// ends the refresh state.
						int count = mAdapter.getCount();
						if (count < mTotal) {
							new GetDataTask().execute();
						} else {
							mHandler.sendEmptyMessageDelayed(1, 500);
						}
					}
				});

		mAdapter = new MessageListAdapter(this);
		mListView.setAdapter(mAdapter);
		mEmptyView.setText(getString(R.string.no_data));
		mListView.setEmptyView(mEmptyView);
	}

	/**
	 * Waits one second on a worker thread, advances mPageIndex and sends the request.
	 * onPostExecute then ends the pull-up animation, which can happen before the response has come
	 * back.
	 */
	class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPageIndex += 1;
			requestPage(mPageSize, mPageIndex);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showMsg(getString(R.string.no_more_data));
				mPullRefreshListView.onRefreshComplete();
			}
		}
	};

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

	/**
	 * Set from the last parsed response and 0 until one arrives; at 0 the row count is never below
	 * it, so pull-up reports no more data.
	 */
	int mTotal = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		$head_title.setText(getString(R.string.msg_center));
		mHeadRightBtn.setVisibility(View.GONE);

		mMessagePushApi = new MessagePushApi();
		mDeviceToken = UmengRegistrar.getRegistrationId(this);
		initListView();
		requestPage(mPageSize, mPageIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only title, content and time are passed, with no messagePushId, so MessageCenterActivity
		// shows these extras instead of fetching the message.
		MessageDto msg = (MessageDto) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, MessageCenterActivity.class);
		intent.putExtra("title", msg.getTitle());
		intent.putExtra("content", msg.getConten());
		intent.putExtra("time", msg.getMessagCreateDate());

		startActivity(intent);
	}
}
