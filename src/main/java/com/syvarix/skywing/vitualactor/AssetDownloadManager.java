/*
 * Keeps VirtualActor download state in step with the system DownloadManager. A private looper
 * thread does all the work: messages 2 and 3 enqueue an actor's asset file or category file.
 * Message 1 reads every download row, writes status, bytes and local path back onto the actors in
 * AllFileList, and then posts what 1 to the UI handler. Between registerObserver and
 * unregisterObserver, a ContentObserver on the downloads URI turns each change into a message 1.
 * Rows are matched to actors by their description, which startDownload sets to the actor id or the
 * role name.
 */
package com.syvarix.skywing.vitualactor;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;

import java.io.File;
import java.util.List;

public class AssetDownloadManager {

	private Context context;
	private Handler uiHandler;
	private DownloadManager downloadManager;
	private DownloadChangeObserver changeObserver ;

	public static final Uri MY_DOWNLOADS_URI = Uri
			.parse("content://downloads/my_downloads");
	
	/**
	 * The thread field is initialised before this body runs, so startThread can start it, and
	 * it waits until the thread has assigned workHandler.
	 */
	public AssetDownloadManager(Context context,Handler handler){
		
		this.context = context;
		uiHandler = handler;
		startThread();
		downloadManager = (DownloadManager) this.context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		changeObserver = new DownloadChangeObserver();
		
	}

	private void updateDownloadStatus(long downloadID, String uri,
			int downloadStatus, String description, long currentBytes,
			long sizeBytes, String localFile) {

		// A row reported as successful whose file is gone counts as not downloaded. Its status
		// becomes pending, path and bytes are cleared, and remove drops the record, so the request
		// methods will accept the actor again.
		if (!fileExists(localFile) && downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
			SkyWingLog.logError("downloadId=" + downloadID + " file is not exist");
			downloadStatus = DownloadManager.STATUS_PENDING;
			localFile = "";
			currentBytes = 0 ;
			downloadManager.remove(downloadID);
		}	

		if (TextUtils.isEmpty(description)) {

			SkyWingLog.logError("descri is empty");

		} else {

			List<VirtualActor> actors = AllFileList.getIns().getActors();
			if (!TextUtils.isDigitsOnly(description)) {
				
				// a non-numeric description is the role name of a category download
				int status ;
				// There is no break, so every actor with the role name gets the same status and
				// path; description "Guard" updates all actors whose role name is "Guard".
				for (VirtualActor actor : actors) {

					if (description.equals(actor.getRoleName())) {

						// The row was fetched from a URL other than the actor's current category
						// URL, so the status becomes STATUS_UPDATE while the old path is still
						// recorded.
						if (isUrlChanged(uri, actor.getCategoryAndroidUrl())) {
							downloadStatus = VirtualActor.STATUS_UPDATE;
						} 
						status = downloadStatus;
							
						actor.setCategoryDownStatus(status);
						actor.setCategoryPath(localFile);

					}

				}
			} else {
				// a numeric description is the id of an actor download
				int downloadId = Integer.valueOf(description);

				// Stops at the first match; description "42" updates only the first actor whose id
				// is 42.
				for (VirtualActor actor : actors) {

					if (downloadId == actor.getId()) {
                        int status ;
						// Same test for the asset URL. Progress is reset to 0 so that a row from
						// the old URL does not show as partly done.
						if (isUrlChanged(uri, actor.getAndroidAssetsUrl())) {
							   status = VirtualActor.STATUS_UPDATE;
							  currentBytes = 0;
						}
						else
							   status = downloadStatus;
						
						actor.setDownloadStatus(status);
						actor.setCurrentBytes(currentBytes);
						actor.setSizeBytes(sizeBytes);
						actor.setAssetbundlePath(localFile);
						break;
					}
				}
			}

		}

	}

	/**
	 * The description set here is the key that updateDownloadStatus later reads back. Files land
	 * in Download/skywing/asset/ named after the URL's file name, so two URLs with the same file name share
	 * a destination.
	 */
	private void startDownload(String url, String description) {

		if (TextUtils.isEmpty(url)) {

			SkyWingLog.logError("uri string isempty");

		} else {

			Uri uri = Uri.parse(url);

			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription(description);
			request.setVisibleInDownloadsUi(false);

			String fileName = FileUtil.getFileName(url);

			StringBuffer sb = new StringBuffer();
			sb.append("asset");
			sb.append(File.separator);
			sb.append(fileName);

			StringBuffer tempSb = new StringBuffer();
			// only standard public folders are accepted from Android 10 on, so the folder made here
			// and the request's destination both lie in Download
			tempSb.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			tempSb.append(File.separator);
			tempSb.append("skywing");
			tempSb.append(File.separator);
			tempSb.append("asset");
			// The folder is created first, and the request then names its path relative to the
			// public Download directory.
			FileUtil.ensureDirExists(tempSb.toString());
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "skywing" + File.separator + sb);

			// enqueue returns at once; progress reaches the actors only through later observer
			// changes and queries.
			long downloadId = downloadManager.enqueue(request);

			SkyWingLog.logDebug("start download downlaodId=" + downloadId
					+ " :description=" + description);

		}

	}

	/**
	 * Assigned on the worker thread once it has run Looper.prepare; startThread waits for it.
	 */
	volatile Handler workHandler = null;

	private void sendMessage(int msg) {
		
		// A manager built without a UI handler still tracks downloads; it just posts nothing.
		if (uiHandler!=null) {
			
			uiHandler.obtainMessage(msg).sendToTarget();
		}

	}

	private boolean fileExists(String path) {

		if (TextUtils.isEmpty(path))
			return false;
		else
			return new File(path).exists();

	}

	private boolean isUrlChanged(String newUrl, String oldUrl) {
		
		// A missing or empty new URL counts as unchanged, so rows without a URI never mark an
		// update; "x/a.zip" against "x/b.zip" counts as a change.
		if (newUrl == null || newUrl.isEmpty() || newUrl.equals(oldUrl))
			return false;
		else
			return true;
	}

	private void startThread() {

		if (!thread.isAlive()) {

			thread.start();
			// requests may come as soon as the constructor returns
			while (workHandler == null) {
				Thread.yield();
			}
			SkyWingLog.logDebug("-----------mActorThread.start------");

		}

	}

	private Thread thread = new Thread(new Runnable() {

		@Override
		public void run() {

			// prepare must come before the handler is built, because Handler binds to the current
			// thread's looper. The assignment then releases the wait in startThread, and loop
			// blocks for the life of the thread.
			Looper.prepare();
			workHandler = new DownloadMsgHandler();
			Looper.loop();

		}

	}, "VirtualManagerThread");

	class DownloadMsgHandler extends Handler {

		/**
		 * Holds the actor of the latest message only; it is read within the same handleMessage
		 * call.
		 */
		VirtualActor actor;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:

				queryDownloads();

				break;

			case 2:

				actor = (VirtualActor) msg.obj;
				startDownload(actor.getAndroidAssetsUrl(), "" + actor.getId());
				break;

			case 3:

				actor = (VirtualActor) msg.obj;
				startDownload(actor.getCategoryAndroidUrl(),
						actor.getRoleName());

				break;
			default:
				break;
			}

		}

	};

	public void registerObserver() {
		
		// true for descendants, so changes to individual download rows under this URI also fire.
		context.getContentResolver().registerContentObserver(
				MY_DOWNLOADS_URI, true, changeObserver);
		
	}
	
	public void deleteByDescription(int description) {

		ContentResolver resolver = context.getContentResolver();
		// Matches rows whose description is this number, which is what startDownload sets for
		// actor downloads; category rows carry role names and are not matched.
		int num = resolver.delete(MY_DOWNLOADS_URI, "description='" + description+"'", null);
		
		SkyWingLog.logDebug("num="+num + " had delete");
		
	}

	public void requestActorDownload(VirtualActor actor) {

		// Actors already running or finished are not enqueued again, and group entries have
		// nothing to fetch. The enqueue runs on the worker through message 2, so this returns at
		// once.
		if ( actor.getDownloadStatus() != DownloadManager.STATUS_RUNNING && actor.getDownloadStatus() != DownloadManager.STATUS_SUCCESSFUL) {
			
			if (actor.getGroup() == VirtualActor.GROUP) {
				SkyWingLog.logError("group no need download actor="+actor.getName());
				return;
			}
			
			Message msg = workHandler
					.obtainMessage(2);
			msg.obj = actor;
			msg.sendToTarget();
		}
		
	}

	public void deleteByUri(String uri){
		
		ContentResolver resolver = context.getContentResolver();
		int num  = resolver.delete(MY_DOWNLOADS_URI, "uri=?", new String[] { String.valueOf(uri) });
		
		SkyWingLog.logDebug("num="+num + " had delete");
		
	}
	
	public void unregisterObserver() {
		
		context.getContentResolver().unregisterContentObserver(changeObserver);
	}

	public void requestCategoryDownload(VirtualActor actor) {

		// Same gate for the category file, which has its own status on the actor.
		if ( actor.getCategoryDownStatus() != DownloadManager.STATUS_RUNNING && actor.getCategoryDownStatus() != DownloadManager.STATUS_SUCCESSFUL) {
			
			if (actor.getGroup() == VirtualActor.GROUP) {
				SkyWingLog.logError("group no need download roleName="+actor.getName());
				return;
			}
			
			Message msg = workHandler
					.obtainMessage(3);
			msg.obj = actor;
			msg.sendToTarget();
		}
		
	}

	public void queryDownloads() {

		SkyWingLog.logDebug("begin query asset");

		DownloadManager.Query query = new DownloadManager.Query();
		// An unfiltered query: every download of this app is walked.
		Cursor cursor = downloadManager.query(query);

		if (cursor != null) {
			int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
			int reasonIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_REASON);
			int titleIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_TITLE);
			int stateindex = cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
			int description = cursor
					.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
			int currentBytes = cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			int totalSize = cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			int localFile = cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

			while (cursor.moveToNext()) {
				String title = cursor.getString(titleIndex);
				int reason = cursor.getInt(reasonIndex);
				long downloadId = cursor.getLong(idIndex);
				String uri = cursor.getString(uriIndex);
				int downloadStatus = cursor.getInt(stateindex);
				long downloadCurrent = cursor.getLong(currentBytes);
				long downloadTotal = cursor.getLong(totalSize);
				String localUri = cursor.getString(localFile);
				// The local URI is turned into a plain path for File checks; a row without a file
				// keeps null, which fileExists treats as missing.
				String localPath = localUri == null ? null : Uri.parse(localUri).getPath();
				String descri = cursor.getString(description);

				updateDownloadStatus(downloadId, uri, downloadStatus, descri,
						downloadCurrent, downloadTotal, localPath);

			}

			// Posted once, after all rows are applied, so the UI redraws against the complete
			// update.
			sendMessage(1);

			cursor.close();

		} else {

			SkyWingLog.logError("cursor == null");

		}

	}

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {
			// onChange is dispatched on uiHandler's thread. It only hands off to the worker, where
			// the query runs.
			super(uiHandler);
		}

		@Override
		public void onChange(boolean selfChange) {

			workHandler.obtainMessage(1)
					.sendToTarget();

		}

	}

}
