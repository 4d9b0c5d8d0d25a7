/*
 * Lists the app's downloads on three pager tabs (unfinished tasks, finished videos, finished apk
 * games) and routes list-item clicks to pause, resume, retry, play or delete. onCreate opens a
 * cursor over all downloads, registers a broadcast receiver and sets up the pager before
 * startLoading runs on a pool thread. That thread fills the shared FileInfo lists and sends
 * message 1, after which the main-thread handler hands each list to its fragment. Broadcasts,
 * delayed pause refreshes and delete callbacks come back as handler messages, so fragment updates
 * happen on the handler's thread. Cursor observers are attached in onResume and removed in
 * onPause.
 */
package com.syvarix.skywing.downloads.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.widget.viewpagerindicator.TabPageIndicator;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.downloads.DownloadService;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.DownloadDto;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.PendingEnqueueDto;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.ThreadManager;
import com.syvarix.skywing.widget.dialog.DialogPlus;
import com.syvarix.skywing.widget.dialog.OnClickListener;
import com.syvarix.skywing.widget.dialog.SkyWingDialog;
import com.syvarix.vr.InteropService;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Download manager screen with task, video and game tabs.
 */
public class DownloadManagerActivity extends BaseActivity implements
		DialogInterface.OnCancelListener, View.OnClickListener,
		AllFileList.TaskDeleteListener {
	/**
	 * Pages 0, 1 and 2 hold the task, video and game fragments, which the bind methods look up by
	 * a tag built from this pager's id and the page index.
	 */
	@ViewInjector(id = R.id.market_pager)
	private ViewPager mPager;

	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;

	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadQrcode;
	
	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitlTxt;
	
	private TabPageIndicator tabIndicator;

	/**
	 * Attached to the cursor only between onResume and onPause; a change re-checks the
	 * queued-download dialog.
	 */
	private MyContentObserver contentObserver = new MyContentObserver();

	private MyDataSetObserver dataSetObserver = new MyDataSetObserver();

	/**
	 * Download id behind the open queued dialog; set in handleStatusAction, cleared by onCancel,
	 * and checked by dismissQueuedDialog.
	 */
	private Long pendingId = null;

	private AlertDialog dialog;

	@ViewInjector(id = R.id.network_status_tv)
	private TextView mNetworkTextView;

	private DownloadManager downloadManager;

	/**
	 * Opened in onCreate over every download and closed in onDestroy; containsDownloadId moves its
	 * position.
	 */
	private Cursor cursor;

	private int statusColumn;

	private int statusColumnIndex;

	/**
	 * Column index that containsDownloadId compares against the pending id.
	 */
	private int idColumn;

	private UpdateReceiver updateReceiver;

	private boolean selectionFlag = false;

	/**
	 * Stays false until message 1 reaches the handler, so neither page selection nor the
	 * fragment-view callback binds half-filled lists.
	 */
	private boolean loaded;

	private DownloadFragmentAdapter adapter;

	/**
	 * Re-read from the fragment manager on every bind, so it stays null until the pager has
	 * created page 0.
	 */
	private TaskFragMent taskFragment;

	private VideoDownFragMent videoFragment;

	private GameDownFragMent gameFragment;

	DownloadHelper downloadHelper;

	private Set<Long> idSet = new HashSet<Long>();

	List<FileInfo> allFiles = new ArrayList<FileInfo>();

	/**
	 * Finished downloads whose url ends in ".apk"; written by collectDownloads on the pool thread,
	 * read on the main thread after message 1, and trimmed by removeFileByUrl.
	 */
	List<FileInfo> gameFiles = new ArrayList<FileInfo>();

	List<FileInfo> videoFiles = new ArrayList<FileInfo>();

	/**
	 * Every download not in status 8, followed by the pending-enqueue entries that addPendingFiles
	 * appends.
	 */
	List<FileInfo> taskFiles = new ArrayList<FileInfo>();
	
	private ThreadManager.ThreadPoolProxy threadPoolProxy;
	
	private Runnable refreshTask;

	private TabPageIndicator.OnTabReselectedListener tabReselectListener = new TabPageIndicator.OnTabReselectedListener() {

		@Override
		public void onTabReselected(int position) {
			SkyWingLog.logDebug("position=" + position);

		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			// The lists are still being filled on the pool thread until message 1 hands them over.
			if (!loaded) {
				return;
			}
			switch (position) {
			case 0: {
				bindTaskFragment();
				break;
			}

			case 1: {
				bindVideoFragment();
				break;
			}

			case 2: {
				bindGameFragment();
				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * Built with the creating thread's looper, the main thread for an activity field, so messages
	 * sent from the pool thread or the receiver are handled there. Message 1 ends loading, 2
	 * carries a removed url, and 3, 4 and 5 all refresh the task list.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			int what = msg.what;

			// Binds all three pages at once, so the page that is not currently shown already has
			// its list when selected.
			if (what == 1) {
				loaded = true;
				onTaskPageSelected();
				bindVideoFragment();
				bindGameFragment();
			} else if (what == 2) {
				String url = (String) msg.obj;
				refreshFragmentForUrl(url);
			}
			// 延迟处理消息
			else if (what == 3) {
				refreshTaskList();
			} 
			else if (4 == what)
			{
				refreshTaskList();
			}
			else if(5 == what)
			{
				refreshTaskList();
			}

		}
	};

	/**
	 * Reloads the record by id instead of trusting the row's data. When the download table has no
	 * such id, the item is treated as a pending-enqueue entry and deleted by url.
	 */
	private DownlistAdapter.OnCompClickListener compClickListener = new DownlistAdapter.OnCompClickListener() {
		@Override
		public
		void onCompClick(View view, long id, String url, int position) {
			// The id is a long, so concatenating it into the where clause cannot break the SQL.
			List<DownloadDto> downloadInfos = DownloadHelper.getInstance(getApplicationContext()).getDownloadDao().query(
											false, " _id = " + id, null, null,
											null, null);
						
			if (downloadInfos.isEmpty() ) {
				showDeleteUrlDialog(url);
			} else {
				switch (view.getId()) {
				case R.id.download_delete_complete_btn:
				case R.id.download_delete:
					showDeleteConfirmDialog(downloadInfos.get(0));
					break;

				case R.id.download_start_btn:
					handleStatusAction(downloadInfos.get(0));
					break;

				case R.id.file_control_btn:
					playDownload(downloadInfos.get(0));
					break;
				default:
					break;
				}
			}
		}
	};

	private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
		}
	};

	private void playDownload(DownloadDto dto) {
		final String fileURI = dto.get_data();
		if(fileURI.endsWith(".apk"))
		{
			final String packageName = FileUtil.getApkPackageName(fileURI);
			InteropService.launchApp(packageName, this, fileURI);
		}
		else
		{
			UnityPlayerNativeActivity.startUnityPlayer(this, "VIDEO", "file://" + dto.get_data());	
		}
	}

	/**
	 * Acts only while AllFileList still reports the file in status 16. Confirm then restarts the
	 * download and any button dismisses; otherwise the dialog stays open and only an error is
	 * logged.
	 */
	private void showFailureDialog(final DownloadDto dto, String content) {
		SkyWingDialog.showDialog(this, DialogPlus.Gravity.BOTTOM,
				4, new OnClickListener() {

					@Override
					public void onClick(DialogPlus dialog, View view) {
						int resourceId = view.getId();
						FileInfo info = AllFileList.getIns().getFileInfo(dto.getUri());
						if(info != null && info.getDownloadStatus() == 16)
						{
							if (resourceId == R.id.footer_confirm_button) {
								downloadHelper.restartDownload(dto.get_id());
							}
							dialog.dismiss();
						}
						else
						{
							SkyWingLog.logError("delete failed");
						}
					}
				});
	}
	

	/**
	 * Searches the task list first, then videos, then games, and stops at the first list holding
	 * the url, so at most one list is changed.
	 */
	private void removeFileByUrl(String url, long id) {
		List<FileInfo> removeList = new ArrayList<FileInfo>();

		boolean isFind = false;

		for (FileInfo info : taskFiles) {

			if (url.equals(info.getFileUrl())) {
				isFind = true;
				removeList.add(info);
				break;
			}
		}

		if (!isFind) {

			for (FileInfo info : videoFiles) {
				if (url.equals(info.getFileUrl())) {
					isFind = true;
					removeList.add(info);
					break;
				}
			}

			if (isFind) {
				videoFiles.removeAll(removeList);
			} else {
				for (FileInfo info : gameFiles) {
					if (url.equals(info.getFileUrl())) {
						isFind = true;
						removeList.add(info);
						break;
					}

				}

				if (isFind) {
					gameFiles.removeAll(removeList);
				}
			}
		}

		else {

			taskFiles.removeAll(removeList);
		}

	}

	/**
	 * Posting message 2 instead of refreshing here moves the fragment update onto the handler's
	 * thread, after the lists have been trimmed.
	 */
	@Override
	public void onDeleteListener(String url, long id) {
		SkyWingLog.logDebug("delete =" + url + ":id=" + id);

		removeFileByUrl(url, id);

		handler.obtainMessage(2, url).sendToTarget();
	}

	private class MyContentObserver extends ContentObserver
	{

		public MyContentObserver()
		{
			// The Handler is made during field initialisation on the main thread, so onChange is
			// delivered there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// May cancel the queued dialog if the pending download changed.
			dismissQueuedDialog();
			SkyWingLog.logDebug("MyContentObserver selfChange="
					+ selfChange + " :index=" + mPager.getCurrentItem());
		}
	}

	private class MyDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {

			SkyWingLog.logDebug("MyContentObserver");

		}
	}

	/**
	 * Broadcast receiver that refreshes the task list when downloads change.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// A system completion broadcast and the app's own content-change broadcast both end in
			// refreshTaskList, through messages 4 and 5.
			if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
				
				handler.obtainMessage(4).sendToTarget();
			}

			else if ("com.syvarix.skywing.ContentChange".equals(action)) {
				handler.obtainMessage(5).sendToTarget();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window feature has to be requested before super.onCreate, and the injected views are
		// used only after it returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		mHeadQrcode.setVisibility(View.GONE);
		mHeadTitlTxt.setText(getString(R.string.download_manager));
		
		initDownloadManager();
		downloadHelper = DownloadHelper.getInstance(getApplicationContext());
		DownloadManager.Query query = new DownloadManager.Query();
		// The query has no filter, so the cursor covers every download the manager knows.
		cursor = downloadManager.query(query);
		setNetworkStatusView(mNetworkTextView);

		updateReceiver = new UpdateReceiver();
		registerDownloadReceiver();
		// The pager must exist before loading starts, because message 1 finds the fragments
		// through the pager's tags.
		setupPager();

		threadPoolProxy = ThreadManager.getCommonPool();
		startLoading();
	}

	private void initDownloadManager() {
		downloadManager = DownloadHelper.getInstance(getApplicationContext()).getDownloadManager();

		// The service is started every time the screen is created.
		startDownloadService();
	}

	private void startDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}

	private void setupPager() {
		adapter = new DownloadFragmentAdapter(downloadManager,
				getSupportFragmentManager(), compClickListener);
		mPager.setAdapter(adapter);
		// A page whose view is made after loading ended gets its list then.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(
				new FragmentManager.FragmentLifecycleCallbacks() {
					@Override
					public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
						if (loaded) {
							bindTaskFragment();
							bindVideoFragment();
							bindGameFragment();
						}
					}
				}, false);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		tabIndicator.setViewPager(mPager);
		tabIndicator.setOnTabReselectedListener(tabReselectListener);
		tabIndicator.setOnPageChangeListener(pageChangeListener);
	}

	private void registerDownloadReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvarix.skywing.ContentChange");
		filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		registerReceiver(updateReceiver, filter);
	}

	private void unregisterDownloadReceiver() {
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver is unregistered here because it was registered in onCreate. Cursor
		// observers were already removed in onPause.
		unregisterDownloadReceiver();
		// the cursor opened in onCreate
		if (hasCursor()) {
			cursor.close();
		}
	}

	/**
	 * Only the visible page is refreshed; the others get their lists again when pageChangeListener
	 * binds them on selection.
	 */
	public void refreshFragmentForUrl(String url) {
		switch (mPager.getCurrentItem()) {
		case 0: {
			refreshTaskFragment(url);
			break;
		}

		case 1: {
			refreshVideoFragment(url);
			break;
		}

		case 2: {
			refreshGameFragment(url);
			break;
		}

		default:
			break;
		}

	}

	private void refreshGameFragment(String url) {
		if (null != gameFragment) {

			gameFragment.setInfos(gameFiles);

		}
	}

	private void refreshVideoFragment(String url) {
		if (null != videoFragment) {

			videoFragment.setInfos(videoFiles);
		}
	}

	private void refreshTaskFragment(String url) {

		if (null != taskFragment) {
			taskFragment.setInfos(taskFiles);
		}
	}

	/**
	 * Asks the fragment to redraw its current data; it does not reload the shared lists.
	 */
	final void refreshTaskList() {
		if (null != taskFragment) {
			SkyWingLog.logDebug("notify task");
			
			taskFragment.refresh();
		}
	}

	/**
	 * Leaves the cursor on the matching row so the caller can read that row's columns. An empty
	 * cursor or a miss returns false with the cursor past the last row.
	 */
	private boolean containsDownloadId(long downloadId) {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getLong(idColumn) == downloadId) {
				return true;
			}
			cursor.moveToNext();
		}
		return false;
	}

	private boolean isSuccessful(Cursor cursor) {
		int status = cursor.getInt(statusColumnIndex);
		return (status == 3);
	}

	/**
	 * Relies on containsDownloadId having positioned the cursor. The dialog stays open only when
	 * both status checks pass. Otherwise cancel() triggers onCancel, which clears pendingId and
	 * dialog.
	 */
	void dismissQueuedDialog() {
		if (pendingId != null && containsDownloadId(pendingId)) {
			if (cursor.getInt(statusColumn) == 4
					&& isSuccessful(cursor)) {
				return;
			}
			dialog.cancel();
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		pendingId = null;
		dialog = null;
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

	/**
	 * Each action also requires AllFileList's cached status to match the record, so a click on a
	 * row whose state has already moved on does nothing.
	 */
	private void handleStatusAction(final DownloadDto dto) {

		final long downloadId = dto.get_id();
		final int status = dto.getTranslateStatus();

		switch (status) {
		case 1:
		case 2:
			FileInfo info = AllFileList.getIns().getFileInfo(
					dto.getUri());
			if (null != info
					&& info.getDownloadStatus() == status) {

				downloadHelper.pauseDownload(dto.get_id());

				// The task list is redrawn through message 3 after 500 ms instead of right away.
				handler.sendEmptyMessageDelayed(3, 500);

			}

			break;

		case 4: {
			boolean isActiveDownload = (status == 3);
			if (isActiveDownload) {
				pendingId = downloadId;
				dialog = new AlertDialog.Builder(DownloadManagerActivity.this)
						.setTitle(R.string.dialog_title_queued_body)
						.setMessage(R.string.dialog_queued_body)
						.setPositiveButton(R.string.keep_queued_download, null)
						.setNegativeButton(R.string.remove_download,
								createRemoveListener(dto)).setOnCancelListener(
								DownloadManagerActivity.this).show();
				break;
			}
			// Resumes only when AllFileList also holds this file in status 4.
			FileInfo pausedInfo = AllFileList.getIns().getFileInfo(
					dto.getUri());
			if (null != pausedInfo
					&& pausedInfo.getDownloadStatus() == 4) {
				downloadHelper.resumeDownload(dto.get_id());
			}
			break;
		}

		case 16:

			showFailureDialog(dto, "");
			SkyWingLog.logError("download failed");
			break;

		case 8:
			playDownload(dto);
			break;

		default:
			break;
		}
	}

	/**
	 * Used as the negative button of the queued dialog, which removes the download instead of
	 * keeping it.
	 */
	private DialogInterface.OnClickListener createRemoveListener(
			final DownloadDto dto) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				deleteDownload(dto);

			}
		};
	}

	/**
	 * Records not in status 8 or 16 are removed with remove(id). Finished or failed records use
	 * the array form only when their path starts with the external storage path; other paths fall
	 * back to remove(id).
	 */
	private void deleteDownload(DownloadDto download) {
		long id = download.get_id();
		final int status = download.getTranslateStatus();
		boolean isWhileDownloading = (status != 8 && status != 16);
		if (isWhileDownloading) {
			downloadManager.remove(id);
		} else {

			String _data = download.get_data();

			// Finished or failed files on external storage are deleted together with their entries
			if (_data != null && _data.startsWith(Environment.getExternalStorageDirectory().getPath())) {
				downloadManager.remove(new long[] { id });
			}
			else {
				downloadManager.remove(id);
			}
		}
	}

	/**
	 * The tag ends in ":0" for page 0. The list is passed only once the fragment has a view; until
	 * then the lifecycle callback in setupPager binds it.
	 */
	void bindTaskFragment() {

		taskFragment = (TaskFragMent) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.market_pager + ":0");

		if (taskFragment != null && taskFragment.getView() != null) {
			taskFragment.setInfos(taskFiles);
		}
	}

	void bindVideoFragment() {
		videoFragment = (VideoDownFragMent) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.market_pager + ":1");
		if (videoFragment != null && videoFragment.getView() != null) {
			videoFragment.setInfos(videoFiles);
		}
	}

	void bindGameFragment() {
		gameFragment = (GameDownFragMent) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.market_pager + ":2");

		if (gameFragment != null && gameFragment.getView() != null) {
			gameFragment.setInfos(gameFiles);
		}
	}

	final void onTaskPageSelected() {
		bindTaskFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so that the observers receive changes only while the screen is in
		// the foreground.
		if (hasCursor()) {
			cursor.registerContentObserver(contentObserver);
			cursor.registerDataSetObserver(dataSetObserver);
		}
	}

	private boolean hasCursor() {
		return cursor != null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (hasCursor()) {
			cursor.unregisterContentObserver(contentObserver);
			cursor.unregisterDataSetObserver(dataSetObserver);
		}
	}

	/**
	 * The delete listener is set before the load starts, so deletions reported during loading
	 * already reach this activity.
	 */
	private void startLoading() {

		AllFileList.getIns().setTaskDeleteListener(this);

		refreshTask = new Runnable() {

			@Override
			public void run() {

				// This runs on a pool thread. The lists are handed to the fragments only once
				// message 1 has reached the main thread.
				allFiles.clear();
				List<DownloadDto> downloadDtos = DownloadHelper.getInstance(getApplicationContext())
						.getDownloadDao().query(false, null, null, null, null, null);
				
				collectDownloads(videoFiles, downloadDtos, gameFiles, taskFiles);
			

				List<PendingEnqueueDto> pendingDtos = DownloadHelper.getInstance(SkyWingApplication.getInstance2())
						.getPendingEnqueueDao().query(false, null, null, null, null, null);

				addPendingFiles(pendingDtos, taskFiles);

				// The lists are written on this thread, and no fragment reads them until message 1
				// is handled.
				handler.sendEmptyMessage(1);
			}
		};

		threadPoolProxy.execute(refreshTask);
	}

	/**
	 * Skips urls that AllFileList does not know or that are empty. The shared FileInfo is changed
	 * in place to STATUS_BEFORE_PENDING.
	 */
	private void addPendingFiles(List<PendingEnqueueDto> pendingDtos,
			List<FileInfo> taskFiles) {

		for (PendingEnqueueDto dto : pendingDtos) {
			FileInfo info = AllFileList.getIns().getFileInfo(dto.getUrl());

			if (null != info && !TextUtils.isEmpty(dto.getUrl())) {
				info.setDownloadStatus(FileInfo.STATUS_BEFORE_PENDING);
				taskFiles.add(info);
			}
		}
	}

	private void collectDownloads(List<FileInfo> videoFiles,
			List<DownloadDto> downloadDtos, List<FileInfo> gameFiles,
			List<FileInfo> taskFiles) {

		SkyWingLog.logDebug("downloadDtos.size=" + downloadDtos.size());
		for (DownloadDto dto : downloadDtos) {

			FileInfo info = AllFileList.getIns().getFileInfo(dto.getUri());

			if (info == null) {

				info = new FileInfo();
				info.setFileUrl(dto.getUri());
			}

			info.setName(dto.getDescription());
			info.setFileName(dto.getTitle());
			info.setDownloadId(dto.get_id());
			info.setDownloadStatus(dto.getTranslateStatus());

			info.setCurrentBytes(dto.getCurrent_Bytes());
			info.setFileSize(dto.getTotal_Bytes());

			info.setMimeType(dto.getMimetype());

			if (info.getDownloadStatus() == 8) {

				if (info.getFileUrl().endsWith(".apk")) {
					gameFiles.add(info);
				} else {

					videoFiles.add(info);
				}
			} else {
				taskFiles.add(info);
			}
		}
	}

	/**
	 * Confirm deletes through deleteDownload; any button, confirm included, dismisses the dialog.
	 */
	private void showDeleteConfirmDialog(final DownloadDto dto) {
		SkyWingDialog.showDialog(DownloadManagerActivity.this,
				DialogPlus.Gravity.BOTTOM, 2,
				new OnClickListener() {

					@Override
					public void onClick(DialogPlus dialog, View view) {
						int resourceId = view.getId();
						if (resourceId == R.id.footer_confirm_button) {
							deleteDownload(dto);
							SkyWingLog.logDebug("Confirm button clicked");
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * AllFileList is reset to status 1 and the visible page refreshed only when the pending row
	 * was actually deleted.
	 */
	final void showDeleteUrlDialog(final String url) {

		SkyWingDialog.showDialog(DownloadManagerActivity.this,
				DialogPlus.Gravity.BOTTOM, 2,
				new OnClickListener() {

					@Override
					public void onClick(DialogPlus dialog, View view) {
						int resourceId = view.getId();
						if (resourceId == R.id.footer_confirm_button) {

							String str = "delte url = " + url;

							if (deleteByUrl(url)) {

								AllFileList.getIns().updateStatus(url, 1);

								refreshFragmentForUrl(url);
							}
							SkyWingLog.logDebug(str);

						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * For the url a'b the where clause becomes " url = 'a''b'"; the result is whatever the DAO's
	 * delete reports.
	 */
	final boolean deleteByUrl(String url) {
		// Quotes are doubled so the url stays a single SQL string literal
		return DownloadHelper.getInstance(SkyWingApplication.getInstance2()).getPendingEnqueueDao()
				.delete(" url = '" + url.replace("'", "''") + "'");
	}

}
