/*
 * Restarts the stored task id through the activity's download helper whenever the dialog calls it,
 * whatever the button.
 */
package com.syvarix.skywing.downloads.ui;

import android.content.DialogInterface;

 class RestartDownloadListener implements DialogInterface.OnClickListener {
    DownloadListActivity activity;
 private long taskId;
 
 public RestartDownloadListener(DownloadListActivity activity, long taskId) {
  this.activity = activity;
  this.taskId = taskId;
 }

 @Override
 public void onClick(DialogInterface v, int which) {
  activity.downloadHelper.restartDownload(taskId);
 }
}
