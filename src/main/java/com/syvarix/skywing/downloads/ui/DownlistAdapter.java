/*
 * Binds a list of FileInfo rows to two kinds of views: a plain TextView for header rows and an
 * inflated downlist_item for download rows. getView picks the kind from the item id, then fills in
 * the text and progress and shows either the unfinished pair of buttons or the finished pair. Each
 * button carries its row position as a tag, and onClick turns that back into the row's download id
 * and url for the listener. The list is shared with the caller, so removeByUrl also removes rows
 * from the caller's list.
 */
package com.syvarix.skywing.downloads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of the download lists. A row with a negative download id is a group header showing only
 * its name. Other rows show name, file name and progress; an unfinished one has the start button
 * (pause, resume or retry by status) and delete, a finished one open and delete. Every button
 * goes to the OnCompClickListener.
 */
public class DownlistAdapter extends BaseAdapter implements View.OnClickListener {

	public interface OnCompClickListener {
		void onCompClick(View v, long downloadId, String url, int position);
	}

	private Context context;
	private OnCompClickListener listener;
	private List<FileInfo> infos = new ArrayList<FileInfo>();

	public DownlistAdapter(Context context, OnCompClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Keeps the caller's list, so later changes of it show on the next redraw.
	 */
	public void setInfos(List<FileInfo> infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}

	/**
	 * url must not be null, and every row with that url is removed, duplicates included.
	 */
	public void removeByUrl(String url) {
		for (Iterator<FileInfo> it = infos.iterator(); it.hasNext();) {
			if (url.equals(it.next().getFileUrl())) {
				it.remove();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public FileInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return infos.get(position).getDownloadId();
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep ListView from handing a download row's view to a header, and the
		// TextView cast in getView relies on that.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemId(position) < 0 ? 1 : 0;
	}

	/**
	 * Status 2 gives pause, 4 gives resume and 16 gives retry; anything else, 8 included, gives
	 * pending.
	 */
	private static int getStartText(int status) {
		switch (status) {
		case 2:
			return R.string.pause;
		case 4:
			return R.string.resume_download;
		case 16:
			return R.string.retry;
		default:
			return R.string.pending;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileInfo info = getItem(position);
		if (getItemViewType(position) == 1) {
			TextView header = convertView == null ? new TextView(context) : (TextView) convertView;
			header.setText(info.getName());
			return header;
		}
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.downlist_item, parent, false);
		}
		((TextView) view.findViewById(R.id.download_name_txt)).setText(info.getName());
		((TextView) view.findViewById(R.id.download_file_txt)).setText(info.getFileName());
		// For example, a size of 2000 with current 500 gives 25%, and a size of 0 gives 0%.
		long size = info.getFileSize();
		long current = info.getCurrentBytes();
		((ProgressBar) view.findViewById(R.id.download_progress))
				.setProgress(FileUtil.percentOf(size, current));
		((TextView) view.findViewById(R.id.download_size_txt)).setText(
				FileUtil.formatFileSize(current) + "/" + FileUtil.formatFileSize(size));
		boolean finished = info.getDownloadStatus() == 8;
		Button start = (Button) view.findViewById(R.id.download_start_btn);
		start.setText(getStartText(info.getDownloadStatus()));
		int[] ids = { R.id.download_start_btn, R.id.download_delete,
				R.id.download_delete_complete_btn, R.id.file_control_btn };
		for (int i = 0; i < ids.length; i++) {
			View button = view.findViewById(ids[i]);
			// Indexes 0 and 1 are start and delete, 2 and 3 the finished buttons. With finished
			// true, i = 3 gives true == true and the button is visible, while i = 0 gives false ==
			// true and the button is hidden.
			button.setVisibility(finished == (i >= 2) ? View.VISIBLE : View.GONE);
			// The tag and listener are set on every bind because a recycled view still holds the
			// previous row's position.
			button.setTag(position);
			button.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// The list may have shrunk since the view was bound, as after removeByUrl, so a click with
		// a stale position is dropped.
		if (listener != null && position < infos.size()) {
			FileInfo info = infos.get(position);
			listener.onCompClick(v, info.getDownloadId(), info.getFileUrl(), position);
		}
	}
}
