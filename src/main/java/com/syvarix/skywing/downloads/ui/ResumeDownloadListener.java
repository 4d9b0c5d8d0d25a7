/*
 * Resumes the stored task id through the activity's download helper whenever the dialog calls it,
 * whatever the button.
 */
package com.syvarix.skywing.downloads.ui;

import android.content.DialogInterface;

 class ResumeDownloadListener implements DialogInterface.OnClickListener {
    DownloadListActivity activity;
 private long taskId;
 
 public ResumeDownloadListener(DownloadListActivity activity, long taskId) {
  this.activity = activity;
  this.taskId = taskId;
 }

 @Override
 public void onClick(DialogInterface v, int which) {
  activity.downloadHelper.resumeDownload(taskId);
 }
}
