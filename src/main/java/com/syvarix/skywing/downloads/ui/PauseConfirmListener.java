/*
 * Dialog click handler that, on the confirm button, pauses the task only while AllFileList still
 * shows it with status 2 and then redraws the activity's rows; any button closes the dialog.
 */
package com.syvarix.skywing.downloads.ui;

import android.view.View;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.DownloadDto;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.widget.dialog.DialogPlus;
import com.syvarix.skywing.widget.dialog.OnClickListener;

 class PauseConfirmListener implements OnClickListener {
    /**
     * Its downloadHelper and adapter fields are read on click, so both must be set by then.
     */
    DownloadListActivity activity;
  private DownloadDto dto;
  
  public PauseConfirmListener(DownloadListActivity activity, DownloadDto dto) {
   this.activity = activity;
   this.dto = dto;
  }

  @Override
  public void onClick(DialogPlus dialog, View view) {
   int id = view.getId();
   if (id == R.id.footer_confirm_button) {
    FileInfo info = AllFileList.getIns().getFileInfo(dto.getUri());
    if (info != null && info.getDownloadStatus() == 2) {
     activity.downloadHelper.pauseDownload(dto.get_id());
     activity.adapter.notifyDataSetChanged();
    }
   }
   dialog.dismiss();
  }
 }
