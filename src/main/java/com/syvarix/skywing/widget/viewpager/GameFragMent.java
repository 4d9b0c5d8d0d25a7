/*
 * Lists games in a pull-to-refresh list. It shows a cached response first, then pages fetched from
 * the game API. Both sources go through JsonTask, which parses the JSON off the main thread,
 * merges each entry with the downloads table and installed packages, stores the list in
 * AllFileList and hands it to the adapter. Pulling up loads the next page while the adapter holds
 * fewer rows than the server's total, and on a later page the cached entries are put in front of
 * the new ones. A package broadcast receiver keeps install state current and redraws the list
 * through the handler.
 */
package com.syvarix.skywing.widget.viewpager;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.GameAdapter;
import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameFragMent extends Fragment {	
	/**
	 * Stores downloadManager and the title in static fields, so every instance shares the values
	 * from the latest call. A null manager is only logged, and download removal in JsonTask then
	 * does nothing.
	 */
	public static GameFragMent newInstance(DownloadManager downloadManager,
			int position) {
		if (downloadManager == null) {
			SkyWingLog.logError("downloadManager is null");
		}
		GameFragMent.downloadManager = downloadManager;

		GameFragMent gameFragMent = new GameFragMent();
		// For example, position 3 gives the title "第3". It is kept across recreation through
		// onSaveInstanceState.
		title = "第" + position;
		return gameFragMent;
	}

	GameAdapter adapter;
	PullToRefreshListView refreshListView;
	private ListView listView;

	/**
	 * True once a network reply has arrived; a cached load sets it back to false.
	 */
	private boolean loaded;

	private GameApi gameApi;

	private static String title;

	private AppInstallReceiver installReceiver;

	private static DownloadManager downloadManager;

	private View rootView;

	/**
	 * Page numbers start at 1. page is reset in onCreateView and advanced by GetDataTask.
	 */
	private int pageSize = 10;
	private int page = 1;

	int totalCount = 0;

	/**
	 * Message 1, posted after the last page, shows the no-more-data toast and ends the pull
	 * animation. Message 2, sent by AppInstallReceiver, redraws the rows.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showToast(getString(R.string.no_more_data));
				refreshListView.onRefreshComplete();
			} else if (msg.what == 2) {
				refreshAdapter();
			}
		}
	};

	private GameAdsFragmentAdapter adsAdapter;

	private void loadCachedGames(int type) {
		// Clearing loaded marks the result as cached data, so JsonTask neither prepends the cache
		// to it nor saves it back.
		loaded = false;
		String cached = FileUtil.getString("game_list");
		JsonTask task = new JsonTask(type);
		task.execute(cached);		
	}

	// Shows the cached list first, then requests fresh data
	private void loadPage(int size, int page) {
		loadCachedGames(1);
		requestGames(size, page);		
	}
	
	private void requestGames(int size, int page) {
		// Searches with an empty query, and the reply reaches a JsonTask of type 1 through
		// GameHttpResponseHandler.
		gameApi.searchApps("", page, size, new GameHttpResponseHandler(1));
	}

	private void registerInstallReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		getActivity().registerReceiver(installReceiver, filter);
	}

	private void unregisterInstallReceiver() {
		if (installReceiver != null) {
			getActivity().unregisterReceiver(installReceiver);
		}
	}

	private void initListView() {			
		adapter = new GameAdapter(getActivity(), downloadManager);
		refreshListView = (PullToRefreshListView)rootView.findViewById(R.id.pull_refresh_list);

		listView = refreshListView.getRefreshableView();
			
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, with totalCount 25 and 20 rows shown, a new page is fetched; with
				// 30 rows, the no-more-data message is sent after 500 ms.
				if (adapter.getCount() < totalCount) {
					new GetDataTask().execute();
				} else {				
					handler.sendEmptyMessageDelayed(1, 500);
				}		
			
			}
		});
		
		listView.setAdapter(adapter);
		
		initEmptyView();	
	}
	
	private void initEmptyView() {
		View emptyView = rootView.findViewById(R.id.empty_view_rl);
		TextView txtEmpty = (TextView)rootView.findViewById(R.id.empty_txt);
		txtEmpty.setText(getString(R.string.no_data));
		listView.setEmptyView(emptyView);
	}
	
	public void refreshAdapter() {
		if (adapter != null) {
			SkyWingLog.logDebug("");
			adapter.notifyDataSetChanged();
		}
	}

	protected void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("GameFragment:Content")) {
			title = savedInstanceState.getString("GameFragment:Content");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. It is removed from its old parent
		// because Android raises an error when a view that already has a parent is added again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.game_fragement, container,
					false);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}	
		
		gameApi = new GameApi();
		
		initListView();
		
		// Runs on every onCreateView, starting again from page 1, since the list and the cache are
		// built again from there.
		page = 1;
		loadPage(pageSize, page);

		// A view built again replaces the receiver, so the one registered before goes first.
		unregisterInstallReceiver();
		installReceiver = new AppInstallReceiver();
		registerInstallReceiver();
		

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterInstallReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GameFragMent");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The page-start and page-end analytics calls are paired under the same name here and in
		// onPause.
		MobclickAgent.onPageStart("GameFragMent");
		// Redraws rows from the adapter's current data when the page returns to the front.
		refreshAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Read back in onCreate under the same key.
		state.putString("GameFragment:Content", title);
	}

	/**
	 * Turns a successful HTTP reply into a JsonTask of its own type. Failures are only logged, so
	 * the list keeps whatever the cache gave.
	 */
	private class GameHttpResponseHandler extends JsonHttpResponseHandler {
		int requestType;

		public GameHttpResponseHandler(int type) {
			super();
			this.requestType = type;
		}

		private void dispatchResponse(JSONObject response) {
			JsonTask task = new JsonTask(requestType);
			task.execute(response);
		}

		@Override
		public void onFailure(Throwable error) {
			SkyWingLog.logError("login onFailure", error);
		}

		@Override
		public void onSuccess(JSONObject response) {			
			// Set before dispatch, so the task treats the reply as network data: it may prepend
			// the cache and may save the reply.
			loaded = true;
			dispatchResponse(response);
		}
	}

	/**
	 * Takes either a JSONObject reply or a cached JSON string as its one parameter. Parsing and
	 * the downloads query run in doInBackground, and the list reaches the adapter in
	 * onProgressUpdate on the main thread.
	 */
	private class JsonTask extends AsyncTask {
		List<FileInfo> fileList = new ArrayList<FileInfo>();
		List<AdsImageInfo> adsList = new ArrayList<AdsImageInfo>();

		private int taskType;

		public JsonTask(int type) {
			super();
			this.taskType = type;
		}

		/**
		 * Fills each FileInfo in fileList from the downloads table, matching rows to entries by
		 * URL.
		 */
		private void updateDownloadState() {
			// The application's resolver: the task may still run after the fragment has left its
			// activity.
			ContentResolver cr = SkyWingApplication.getInstance2().getContentResolver();
			Cursor cursor = cr.query(Downloads.CONTENT_URI, null, null, null, null);
			// With no download rows, only installed packages are marked, as installed with status
			// 8.
			if (cursor == null || cursor.getCount() <= 0) {			
				for (FileInfo fileInfo : fileList) {
					String packName = fileInfo.getAndroidPackName();
					boolean installed = FileUtil.isPackageInstalled(packName);
					if (installed) {
						fileInfo.setInstalled(installed);
						fileInfo.setDownloadStatus(8);
					}
				}
				return;
			}

			try {

				int idColumn = cursor.getColumnIndexOrThrow("_id");
				int stateColumn = cursor
						.getColumnIndexOrThrow("status");
				int totalBytesColumn = cursor
						.getColumnIndexOrThrow("total_bytes");
				int currentBytesColumn = cursor
						.getColumnIndexOrThrow("current_bytes");
				int uriColumn = cursor
						.getColumnIndexOrThrow("uri");
				int nameColumn = cursor
						.getColumnIndexOrThrow("description");
				final StringBuffer downloadedPath = new StringBuffer();
				cursor.moveToFirst();
				// Rows with an empty uri are skipped. The install check below runs again after
				// each row that has one, so an installed package ends with status 8 whatever its
				// download row said.
				while (!cursor.isAfterLast()) {
					String urlName = cursor.getString(uriColumn);
					if (!TextUtils.isEmpty(urlName)) {
						int downloadState = cursor.getInt(stateColumn);
						int state = AllFileList.getIns().translateStatus(
								downloadState);

						long totalBytes = cursor.getLong(totalBytesColumn);
						long currentBytes = cursor.getLong(currentBytesColumn);
						String name = cursor.getString(nameColumn);

						long downloadId = cursor.getLong(idColumn);
						for (FileInfo fileInfo : fileList) {
							if (!urlName.equals(fileInfo.getFileUrl())) {
								continue;
							}

							fileInfo.setFileSize(totalBytes);
							fileInfo.setDownloadStatus(state);
							fileInfo.setCurrentBytes(currentBytes);
							fileInfo.setName(name);
							fileInfo.setDownloadId(downloadId);
							fileInfo.setFileName(FileUtil.getFileName(fileInfo
									.getFileUrl()));

							// For status 8 the file is looked for in the directory from
							// FileUtil.getSkyWingDir(), under the file name taken from the URL.
							if (fileInfo.getDownloadStatus() == 8) {
								downloadedPath.setLength(0);
								downloadedPath.append(FileUtil.getSkyWingDir())
										.append(File.separator)
										.append(fileInfo.getFileName());
								String downloadedFile = downloadedPath
										.toString();

								if (FileUtil.fileExists(downloadedFile)) {
									fileInfo.setFilePath(downloadedFile);
								} else {
									// The downloaded file is gone: reset the entry and drop the download
									fileInfo.setDownloadStatus(1);
									fileInfo.setCurrentBytes(0);
									fileInfo.setName(name);
									fileInfo.setDownloadId(0);

									removeDownloadTask(downloadId);
								}
							}

						}

						for (FileInfo fileInfo : fileList) {
							String packName = fileInfo.getAndroidPackName();
							boolean installed = FileUtil
									.isPackageInstalled(packName);
							if (installed) {
								fileInfo.setInstalled(installed);
								fileInfo.setDownloadStatus(8);
							}
						}
					}

					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}

		private void removeDownloadTask(long downloadId) {
			if (downloadManager != null) {
				downloadManager.remove(downloadId);
			}
		}

		// Puts the cached earlier pages in front of the newly loaded page
		private void prependCachedArray(JSONArray array) {
			if (loaded && page > 1) {
				JSONArray cachedList = readCachedArray();
				if (cachedList != null) {
					// Walking backwards while inserting at index 0 keeps the cached order: cache
					// [a, b] and page [c] give [b, c], then [a, b, c].
					for (int i = cachedList.size() - 1; i >=0 ; i--) {
						array.add(0, cachedList.get(i));
					}
				}
			}
		}

		private void parseResponse(JSONObject response) {
			// A null reply returns here, but doInBackground still publishes, so the adapter gets
			// the empty list.
			if (response == null) {
				return;
			}

			SkyWingLog.logDebug("game type=" + taskType + ":" + "response.size="
					+ response.size());

			JSONObject returnDto = response.getJSONObject("returnDto");

			String message = SkyWingApplication.getInstance2().getString(R.string.failed);
			boolean success = false;

			if (returnDto != null) {
				String returnCode = returnDto.getString("returnCode");
				String returnDesc = returnDto.getString("returnDesc");

				SkyWingLog.logDebug("returnCode=" + returnCode);

				success = returnDto.getBooleanValue("status");
			}

			// Only type 1 reaches handleResult.
			switch (taskType) {
			case 1:
				handleResult(success, response);
				break;
			default:
				break;
			}
		}

		/**
		 * On failure, or with no results, fileList stays empty. The downloads pass and the
		 * AllFileList replacement still run, so the shared game list is cleared.
		 */
		private void handleResult(boolean success, JSONObject response) {
			if (success) {
				JSONObject resultObj = response.getJSONObject("resultObj");
				if (resultObj != null) {

					// Written on the background thread and read by onPullUpToRefresh to decide
					// whether another page exists.
					totalCount = resultObj.getIntValue("total");
					JSONArray dataList = resultObj.getJSONArray("results");

					if (dataList != null) {

						prependCachedArray(dataList);

						String json = dataList.toJSONString();

						fileList = JSON.parseArray(json, FileInfo.class);
					}
				}
			}

			SkyWingLog.logDebug("mTotalApps=" + totalCount);

			updateDownloadState();

			AllFileList.getIns().clearGames();

			SkyWingLog.logDebug("gameSize=" + fileList.size());
			
			AllFileList.getIns().addGameFile(fileList);

			// Only network replies with entries and a positive total are cached, so an empty or
			// failed reply never overwrites the saved list.
			if (loaded && !fileList.isEmpty() && totalCount > 0) {
				FileUtil.saveString("game_list", response.toJSONString());
			}
		}

		/**
		 * Returns an empty array when the cached object has no resultObj.
		 */
		private JSONArray readCachedArray() {
			String cached = FileUtil.getString("game_list");
			JSONObject cachedObject = JSONObject.parseObject(cached);
			JSONObject resultObj = cachedObject.getJSONObject("resultObj");
			JSONArray cachedList = new JSONArray();
			if (resultObj != null) {
				cachedList = resultObj.getJSONArray("results");
			}
			
			return cachedList;
		}

		@Override
		protected Void doInBackground(Object... params) {			
			if (params == null || params.length == 0) {
				return  null;
			}
			
			JSONObject response = null;
			Object o = params[0];
			// A JSONObject comes from the HTTP handler and a String from the cache. Any other type
			// leaves response null.
			if (o instanceof JSONObject) {
				response = (JSONObject) o;
			} else if (o instanceof String) {
				response = JSONObject.parseObject((String) o);
			}
			
			parseResponse(response);	
			
			publishProgress(new Integer[] { taskType });
			
			return null;
		}

		protected void applyProgress(Integer... params) {
			int type = params[0];
			if (type == 1) {
				if (adapter != null) {
					adapter.setFiles(fileList);

					// After a later page, selects by the new count, moving toward the end of the
					// list.
					if (page > 1) {
						listView.setSelection(adapter.getCount());
					}
				}
			} else if (type == 2) {
				if (adsAdapter != null) {
					adsAdapter.setAdsInfos(adsList);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {			
			// The task is raw, so values arrive typed as Object[]. The cast holds because
			// doInBackground publishes an Integer[].
			applyProgress((Integer[])values);
		}
	}

	private class AppInstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean installed = false;
			String action = intent.getAction();
			// For example, a data URI package:com.example.game gives com.example.game.
			String packageName = intent.getData().getSchemeSpecificPart();
			SkyWingLog.logDebug("packageName=" + packageName);
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				installed = true;
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				installed = false;
			}

			// Updates the shared list first, then redraws through message 2 on the handler.
			AllFileList.getIns().handleUnInstall(packageName, installed);

			handler.obtainMessage(2).sendToTarget();
		}
	}

	/**
	 * Sleeps 500 ms off the main thread, advances page and requests it. The reply arrives later
	 * through GameHttpResponseHandler, while onPostExecute ends the pull animation right away.
	 */
	class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// For example, page 1 becomes 2, and the request asks for page 2 with pageSize 10.
			page += 1;

			requestGames(pageSize, page);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			refreshListView.onRefreshComplete();
		}
	}
}
