/*
 * Shows every download task in one list, split into a video group and a game group, and routes
 * each row button to pause, resume, open, restart or remove. On creation it opens a cursor over
 * the download manager. A pooled task then rebuilds fileInfos from the download and
 * pending-enqueue tables and posts to the main-thread handler, which hands the list to the
 * adapter. Download-complete broadcasts and AllFileList deletions arrive through that same
 * handler, and cursor changes arrive through observers attached only between onResume and onPause.
 * onDestroy drops the queued task, the receiver and the cursor.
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.DownloadDto;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.PendingEnqueueDto;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.ThreadManager;
import com.syvarix.skywing.widget.BottomDialog;
import com.syvarix.skywing.widget.dialog.DialogPlus;
import com.syvarix.skywing.widget.dialog.OnClickListener;
import com.syvarix.skywing.widget.dialog.SkyWingDialog;
import com.syvarix.vr.InteropService;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DownloadListActivity extends BaseActivity implements
		DialogInterface.OnCancelListener, View.OnClickListener, AllFileList.TaskDeleteListener
{

	/**
	 * Cleared and refilled in place by the pooled refresh task, then passed to the adapter through
	 * EVENT_UPDATE_ADPTER_LIST; group header rows sit in it next to the real tasks.
	 */
	List<FileInfo> fileInfos = new ArrayList<FileInfo>();

	/**
	 * Only the download-complete action is acted on, and it becomes a handler message so the
	 * adapter refresh runs on the handler's thread.
	 */
	private final class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()))
			{
				handler.obtainMessage(EVENT_DOWN_COMP).sendToTarget();
			}
		}
	}

	@ViewInjector(id = R.id.size_ordered_list)
	private ListView mSizeOrderedListView;

	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private TextView mHeadBackTxt;

	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTittleTxt;

	@ViewInjector(click = true, id = R.id.head_right_image)
	private Button mDownloadManagerBtn;

	@ViewInjector(id = R.id.selection_delete)
	private Button mSelectionDeleteButton;

	@ViewInjector(id = R.id.selection_menu)
	private ViewGroup mSelectionMenuView;

	@ViewInjector(id = R.id.network_status_tv)
	private TextView mNetworkTextView;

	@ViewInjector(id = R.id.downlist_container_rl)
	View mContainerLayout;

	@ViewInjector(id = R.id.empty_view_rl)
	private View mEmptyView;

	private BottomDialog bottomDialog;
	private DownloadManager downloadManager;
	DownlistAdapter adapter;
	private ThreadManager.ThreadPoolProxy threadPool;
	/**
	 * Opened in onCreate from an empty query, read by hasDownloadId and the queued-dialog check,
	 * and closed in onDestroy.
	 */
	private Cursor downloadCursor;
	/**
	 * Kept so onDestroy can take the task back out of the pool.
	 */
	private Runnable refreshTask;

	private UpdateReceiver updateReceiver;

	private MyContentObserver contentObserver = new MyContentObserver();
	private MyDataSetObserver dataSetObserver = new MyDataSetObserver();

	/**
	 * Only written to and read from the saved instance state.
	 */
	private boolean sortedBySize = false;

	/**
	 * Copied into a long array for the saved state and refilled from it on restore.
	 */
	private Set<Long> selectedIds = new HashSet<>();

	private int statusColumnIndex;

	private int idColumnIndex;

	private AlertDialog queuedDialog;

	private int reasonColumnIndex;

	DownloadHelper downloadHelper;

	/**
	 * Id of the task whose queued dialog is open; onCancel sets it and queuedDialog back to null.
	 */
	private Long pendingDownloadId = null;

	private static final int EVENT_UPDATE_ADPTER_LIST = 1;
	private static final int EVENT_REMOVE_ITEM_BY_URL = 2;
	private static final int EVENT_REFRESH_ADAPTER = 3;
	private static final int EVENT_DOWN_COMP = 4;
	/**
	 * Created with the activity on the main thread, so every message below is handled there;
	 * EVENT_REFRESH_ADAPTER and EVENT_DOWN_COMP both just redraw the rows.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			int i = msg.what;
			if (i == EVENT_UPDATE_ADPTER_LIST)
			{
				updateAdapterList();
			}
			else if (i == EVENT_REMOVE_ITEM_BY_URL)
			{
				// The url arrives in msg.obj, put there by onDeleteListener.
				String url = (String) msg.obj;
				removeItemByUrl(url);
			}
			else if (i == EVENT_REFRESH_ADAPTER)
			{
				refreshAdapter();
			}
			else if (EVENT_DOWN_COMP == i)
			{
				refreshAdapter();
			}
		}
	};

	private DialogInterface.OnClickListener createRemoveListener(final DownloadDto dto)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				removeDownload(dto);
			}
		};
	}


	/**
	 * Sets the list container's alpha back when the bottom dialog closes.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss()
		{
			mContainerLayout.setAlpha(255);
		}
	};

	private void showFailedDialog(final DownloadDto dto, String reason)
	{
		SkyWingDialog.showDialog(this, DialogPlus.Gravity.BOTTOM,
				4, new OnClickListener()
				{
					@Override
					public void onClick(DialogPlus dialog, View view)
					{
						int id = view.getId();
						FileInfo info = AllFileList.getIns().getFileInfo(dto.getUri());

						// A restart happens only on the confirm button and only while AllFileList
						// still records status 16; then any button closes the dialog, otherwise
						// the click is only logged and the dialog stays open.
						if (info != null && info.getDownloadStatus() == 16)
						{
							if (id == R.id.footer_confirm_button)
							{
								downloadHelper.restartDownload(dto.get_id());
								adapter.notifyDataSetChanged();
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
	 * Scans from the first row and returns with the cursor still on the matching row, which lets
	 * cancelQueuedDialogIfDone read that row's columns next; with no match the cursor ends after
	 * the last row.
	 */
	private boolean hasDownloadId(long id)
	{
		downloadCursor.moveToFirst();
		while (!downloadCursor.isAfterLast())
		{
			long rowId = downloadCursor.getLong(idColumnIndex);
			if (rowId == id)
			{
				return true;
			}
			downloadCursor.moveToNext();
		}
		return false;
	}

	/**
	 * Reads the reason column of whatever row the cursor is on, so the caller must position the
	 * cursor first.
	 */
	private boolean isRowStatusMatch(Cursor cursor)
	{
		return cursor.getInt(reasonColumnIndex) == 3;
	}

	private void openDownload(DownloadDto dto)
	{
		String file = dto.get_data();
		if (file.endsWith(".apk"))
		{
			InteropService.launchApp(
					FileUtil.getApkPackageName(file), this, file);
		}
		else
		{
			UnityPlayerNativeActivity.startUnityPlayer(this, "VIDEO", "file://" + file);
		}
	}

	/**
	 * Statuses 1 and 2 pause, 4 resumes, 8 opens the file and 16 offers a restart. Pause and
	 * resume act only if AllFileList agrees on the task's state. Other statuses are ignored.
	 */
	private void handleDownloadClick(DownloadDto dto)
	{
		long taskId = dto.get_id();
		int status = dto.getTranslateStatus();
		switch (status)
		{
			case 1:
			case 2:
				FileInfo info = AllFileList.getIns().getFileInfo(dto.getUri());
				if (info != null && info.getDownloadStatus() == status)
				{
					downloadHelper.pauseDownload(dto.get_id());
					// The rows are redrawn half a second after the pause call rather than at once.
					handler.sendEmptyMessageDelayed(EVENT_REFRESH_ADAPTER, 500);
				}
				break;
			case 4:
				boolean isWaitingForNetwork = status == 3;
				if (isWaitingForNetwork)
				{
					pendingDownloadId = taskId;
					queuedDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.dialog_title_queued_body)
							.setMessage(R.string.dialog_queued_body)
							.setPositiveButton(R.string.keep_queued_download, null)
							.setNegativeButton(R.string.remove_download, createRemoveListener(dto)).setOnCancelListener(this).show();
				}
				else
				{
					// Resume is sent only if AllFileList also shows the task as paused (4).
					FileInfo info2 = AllFileList.getIns().getFileInfo(dto.getUri());
					if (info2 != null && info2.getDownloadStatus() == 4)
					{
						downloadHelper.resumeDownload(dto.get_id());
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 8:
				openDownload(dto);
				break;
			case 16:
				showFailedDialog(dto, "");
				SkyWingLog.logError("download failed");
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the pending-enqueue DAO's delete result for rows whose url column equals the given
	 * url; a null url is concatenated as the text null.
	 */
	private boolean deleteDownloadByUrl(String url)
	{
		// quotes are doubled so the url stays inside the SQL string literal
		String escapedUrl = url != null ? url.replace("'", "''") : null;
		return DownloadHelper.getInstance(SkyWingApplication.getInstance2()).getPendingEnqueueDao()
				.delete(" url = '" + escapedUrl + "'");
	}

	private void loadDownloads()
	{
		AllFileList.getIns().setTaskDeleteListener(this);
		// Runs on the common pool: it only queries the DAOs and fills lists, and leaves the
		// adapter update to the handler.
		refreshTask = new Runnable()
		{

			@Override
			public void run()
			{
				fileInfos.clear();

				List<DownloadDto> downloadDtos = DownloadHelper.getInstance(getApplicationContext())
						.getDownloadDao().query(false, null, null, null, null, null);
				SkyWingLog.logDebug("downloadDtos.size=" + downloadDtos.size());

				// 游戏
				List<FileInfo> gameTasks = new ArrayList<FileInfo>();

				// 视频
				List<FileInfo> videoTasks = new ArrayList<FileInfo>();

				// Download records are gathered before pending-enqueue rows, so within each group
				// the recorded tasks come first.
				addDownloadRecords(videoTasks, downloadDtos, gameTasks);

				List<PendingEnqueueDto> pendingDtos = DownloadHelper.getInstance(
						SkyWingApplication.getInstance2()).getPendingEnqueueDao().query(false, null, null, null, null, null);

				addPendingDownloads(videoTasks, pendingDtos, gameTasks);

				// 加入视频

				if (!videoTasks.isEmpty())
				{
					FileInfo videoGroup = new FileInfo();
					videoGroup.setDownloadId(-9L);
					videoGroup.setName(String.format(getString(R.string.video_task),
							videoTasks.size()));
					videoGroup.setFileUrl("");

					fileInfos.add(videoGroup);
					fileInfos.addAll(videoTasks);
				}
				if (!gameTasks.isEmpty())
				{
					// 游戏
					FileInfo gameGroup = new FileInfo();
					gameGroup.setDownloadId(-10L);
					gameGroup
							.setName(String.format(getString(R.string.game_task), gameTasks.size()));
					gameGroup.setFileUrl("");

					fileInfos.add(gameGroup);
					fileInfos.addAll(gameTasks);
				}
				// 最后显示UI代码

				handler.sendEmptyMessage(EVENT_UPDATE_ADPTER_LIST);
			}

			// Lists only pending urls that AllFileList already knows; their shared FileInfo is
			// marked STATUS_BEFORE_PENDING and placed by the .apk suffix.
			private void addPendingDownloads(List<FileInfo> videoTasks,
					List<PendingEnqueueDto> pendingDtos, List<FileInfo> gameTasks)
			{
				for (PendingEnqueueDto pendingEnqueueDto : pendingDtos)
				{
					FileInfo info = AllFileList.getIns().getFileInfo(pendingEnqueueDto.getUrl());
					if (info != null && !TextUtils.isEmpty(pendingEnqueueDto.getUrl()))
					{
						info.setDownloadStatus(FileInfo.STATUS_BEFORE_PENDING);

						String path = pendingEnqueueDto.getUrl();
						if (path.endsWith(".apk"))
						{
							gameTasks.add(info);
						}
						else
						{
							videoTasks.add(info);
						}
					}
				}
			}

			// Reuses AllFileList's FileInfo for the url or makes a new one, then overwrites its
			// name, size, progress and status from the record; the group comes from the FileInfo's
			// own url, which for a reused entry is the one AllFileList holds.
			private void addDownloadRecords(List<FileInfo> videoTasks,
					List<DownloadDto> downloadDtos, List<FileInfo> gameTasks)
			{
				for (DownloadDto dto : downloadDtos)
				{

					String url = dto.getUri();
					FileInfo fileInfo = AllFileList.getIns().getFileInfo(url);
					if (fileInfo == null)
					{
						SkyWingLog.logDebug("fileInfo == null uri=" + url);
						fileInfo = new FileInfo();
						fileInfo.setFileUrl(url);
					}
					fileInfo.setName(dto.getDescription());
					fileInfo.setFileName(dto.getTitle());
					fileInfo.setDownloadId(dto.get_id());
					fileInfo.setDownloadStatus(dto.getTranslateStatus());
					fileInfo.setCurrentBytes(dto.getCurrent_Bytes());
					fileInfo.setFileSize(dto.getTotal_Bytes());
					fileInfo.setMimeType(dto.getMimetype());

					// 最后判断是否游戏或者视频类型
					String path = fileInfo.getFileUrl();
					if (path.endsWith(".apk"))
					{
						gameTasks.add(fileInfo);
					}
					else
					{
						videoTasks.add(fileInfo);
					}
					SkyWingLog.logDebug("downlaodId=" + fileInfo.getDownloadId());
				}
			}
		};
		threadPool.execute(refreshTask);
	}

	private void initViews()
	{
		mSizeOrderedListView.setEmptyView(mEmptyView);
		mDownloadManagerBtn.setVisibility(View.GONE);
		mHeadTittleTxt.setText(getText(R.string.download_title));
		mSelectionDeleteButton.setOnClickListener(this);
		// The deselect button has no injected field, so it is looked up here.
		Button deselectAll = (Button) findViewById(R.id.deselect_all);
		deselectAll.setOnClickListener(this);

		bottomDialog = new BottomDialog(this);
		bottomDialog.setOnDismissListener(dismissListener);
	}

	/**
	 * Does nothing until the adapter exists.
	 */
	final void refreshAdapter()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	private void unregisterDownloadReceiver()
	{
		if (updateReceiver != null)
		{
			unregisterReceiver(updateReceiver);
		}
	}

	private boolean hasCursor()
	{
		return downloadCursor != null;
	}

	/**
	 * Copies the set into an array in its iteration order; an empty set gives an empty array.
	 */
	private long[] getSelectedIdsArray()
	{
		long[] ids = new long[selectedIds.size()];
		Iterator<Long> iterator = selectedIds.iterator();

		for (int index = 0; index < ids.length; index++)
		{
			ids[index] = iterator.next();
		}

		return ids;
	}

	private void showList()
	{
		mSizeOrderedListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Registers updateReceiver, so it has to run after onCreate has created it.
	 */
	private void registerDownloadReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		registerReceiver(updateReceiver, intentFilter);
	}

	/**
	 * Removal runs only on the confirm button; any button closes the dialog.
	 */
	final void showRemoveDialog(final DownloadDto dto)
	{

		SkyWingDialog.showDialog(this, DialogPlus.Gravity.BOTTOM,
				2, new OnClickListener()
				{
					@Override
					public void onClick(DialogPlus dialog, View view)
					{
						if (view.getId() == R.id.footer_confirm_button)
						{
							removeDownload(dto);
							SkyWingLog.logDebug("Confirm button clicked");
							adapter.notifyDataSetChanged();
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * A completed (8) or failed (16) task whose file lies under external storage goes through
	 * remove with an id array. Every other task goes through remove(id).
	 */
	private void removeDownload(DownloadDto dto)
	{
		long taskId = dto.get_id();
		int status = dto.getTranslateStatus();
		boolean isComplete = status == 8 || status == 16;
		String path = dto.get_data();
		if (isComplete && (path != null)
				&& path.startsWith(Environment.getExternalStorageDirectory().getPath()))
		{
			downloadManager.remove(new long[] { taskId });
		}
		else
		{
			downloadManager.remove(taskId);
		}
	}

	/**
	 * Cancels the queued dialog once the pending task's row shows a status other than 4 or a
	 * reason other than 3. Cancelling calls onCancel, which clears pendingDownloadId and
	 * queuedDialog. If the id is not found in the cursor, the dialog stays open.
	 */
	void cancelQueuedDialogIfDone()
	{
		if (pendingDownloadId != null && hasDownloadId(pendingDownloadId)
				&& (downloadCursor.getInt(statusColumnIndex) != 4 || !isRowStatusMatch(downloadCursor)))
		{
			queuedDialog.cancel();
		}
	}

	final void updateAdapterList()
	{
		if (adapter != null)
		{
			// Hands over the same fileInfos object the refresh task fills, not a copy made here.
			adapter.setInfos(fileInfos);
		}
	}

	/**
	 * Also makes the list visible again after the row is dropped.
	 */
	public void removeItemByUrl(String url)
	{
		if (adapter != null)
		{
			adapter.removeByUrl(url);
			showList();
		}
	}

	/**
	 * Registered with AllFileList in loadDownloads; the removal is posted to the handler so the
	 * adapter is touched on its thread, and an empty url is ignored.
	 */
	@Override
	public void onDeleteListener(String url, final long downloadId)
	{
		SkyWingLog.logDebug("delete =" + url);
		if (!TextUtils.isEmpty(url))
		{
			handler.obtainMessage(EVENT_REMOVE_ITEM_BY_URL, url).sendToTarget();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		pendingDownloadId = null;
		queuedDialog = null;
	}

	@Override
	public void onClick(View view)
	{
		// Only the two back views finish the activity; other ids, such as the selection buttons
		// wired in initViews, fall through.
		switch (view.getId())
		{
			case R.id.head_back:
			case R.id.head_back_text:
				SkyWingLog.logDebug("back");
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initViews reads the annotated view fields, so they must already be filled when
		// super.onCreate returns.
		initViews();
		downloadHelper = DownloadHelper.getInstance(getApplicationContext());
		downloadManager = downloadHelper.getDownloadManager();

		DownloadManager.Query baseQuery = new DownloadManager.Query();

		downloadCursor = downloadManager.query(baseQuery);

		threadPool = ThreadManager.getCommonPool();
		// The adapter is set before loadDownloads so the list the handler posts has somewhere to
		// go.
		adapter = new DownlistAdapter(this, compClickListener);
		mSizeOrderedListView.setAdapter(adapter);
		showList();
		loadDownloads();
		super.setNetworkStatusView(mNetworkTextView);
		updateReceiver = new UpdateReceiver();
		registerDownloadReceiver();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (threadPool != null && refreshTask != null)
		{
			threadPool.remove(refreshTask);
		}
		unregisterDownloadReceiver();
		// the cursor opened in onCreate
		if (hasCursor())
		{
			downloadCursor.close();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Observers are detached here and attached again in onResume, so cursor changes are
		// handled only while the activity is in front.
		if (hasCursor())
		{
			downloadCursor.unregisterContentObserver(contentObserver);
			downloadCursor.unregisterDataSetObserver(dataSetObserver);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		sortedBySize = savedInstanceState.getBoolean("isSortedBySize");
		// The current selection is cleared first so restored ids replace it instead of merging
		// with it.
		selectedIds.clear();

		long[] selection = savedInstanceState.getLongArray("selection");
		for (long id : selection)
		{
			selectedIds.add(id);
		}
		showList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (hasCursor())
		{
			downloadCursor.registerContentObserver(contentObserver);
			downloadCursor.registerDataSetObserver(dataSetObserver);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("isSortedBySize", sortedBySize);
		outState.putLongArray("selection", getSelectedIdsArray());
	}

	/**
	 * Its Handler is made on the main thread along with the activity, so onChange runs there; it
	 * checks the queued dialog first and then sends fileInfos to the adapter again.
	 */
	private class MyContentObserver extends ContentObserver
	{
		public MyContentObserver()
		{
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange)
		{
			cancelQueuedDialogIfDone();
			SkyWingLog.logDebug("MyContentObserver selfChange=" + selfChange);
			updateAdapterList();
		}
	}

	/**
	 * Only makes the list visible again.
	 */
	private class MyDataSetObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			showList();
			SkyWingLog.logDebug("MyContentObserver");
		}
	}

	/**
	 * Looks up the download record by the row's id; when there is none, the row is only a
	 * pending-enqueue entry and the only action offered is deleting it by url. Otherwise the
	 * clicked button picks remove, the status-driven action, or open.
	 */
	private DownlistAdapter.OnCompClickListener compClickListener = new DownlistAdapter.OnCompClickListener()
	{
		@Override
		public void onCompClick(View view, final long downId, final String url, int position)
		{
			List<DownloadDto> ts = DownloadHelper.getInstance(getApplicationContext()).getDownloadDao()
					.query(false, " _id = " + downId, null, null, null, null);
			if (ts.isEmpty())
			{
				showDeleteDialog(url);
			}
			else
			{
				switch (view.getId())
				{
					case R.id.download_delete:
					case R.id.download_delete_complete_btn:
						showRemoveDialog(ts.get(0));
						break;
					case R.id.download_start_btn:
						handleDownloadClick(ts.get(0));
						break;
					case R.id.file_control_btn:
						openDownload(ts.get(0));
						break;
				}
			}
		}
	};

	/**
	 * On confirm the pending row is deleted, and only when that succeeds does AllFileList get
	 * status 1 for the url and the row leave the list; any button closes the dialog.
	 */
	private void showDeleteDialog(final String url)
	{

		SkyWingDialog.showDialog(this, DialogPlus.Gravity.BOTTOM,
				2, new OnClickListener()
				{
					@Override
					public void onClick(DialogPlus dialog, View view)
					{
						if (view.getId() == R.id.footer_confirm_button)
						{
							String content = "delte url = " + url;
							if (deleteDownloadByUrl(url))
							{
								AllFileList.getIns().updateStatus(url, 1);
								removeItemByUrl(url);
							}
							SkyWingLog.logDebug(content);
						}

						dialog.dismiss();
					}
				});
	}


}
