/*
 * Lists downloadable games as rows showing icon, name, size, download count and rating, with a
 * button whose action follows each file's download status. getView binds a FileInfo to a recycled
 * row and swaps the count-and-size area for a progress area when the status is 2 or 4. Button
 * presses pass through handleAction, which ignores rapid repeats. It then pauses, resumes,
 * removes, launches or starts the download through DownloadHelper and InteropService. Starting a
 * download also reports it to the server through GameApi.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.NetworkUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.vr.InteropService;

import java.util.ArrayList;
import java.util.List;

public class GameAdapter extends BaseAdapter {
	Context context;
	private LayoutInflater inflater;
	private List<FileInfo> files = new ArrayList<FileInfo>();
	private DownloadManager downloadManager;
	private DownloadHelper downloadHelper;
	private GameApi gameApi;
	private LazyImageLoader imageLoader;
	/**
	 * Two time samples used by CommonUtil.checkRapidClick. One array serves every row, so the
	 * guard spans all buttons rather than each file.
	 */
	long[] speedSamples = new long[2];

	public GameAdapter(Context context, DownloadManager downloadManager) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.downloadHelper = DownloadHelper.getInstance(context
				.getApplicationContext());
		this.downloadManager = downloadHelper.getDownloadManager();
		imageLoader = new LazyImageLoader(this.context.getApplicationContext());
		gameApi = new GameApi();
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it appear after the
	 * next notifyDataSetChanged; null is ignored.
	 */
	public void setFiles(List<FileInfo> files) {
		if (files != null) {
			this.files = files;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FileInfo info = files.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.v_filieinfo_item, null);

			holder.nameText = (TextView) convertView
					.findViewById(R.id.fileInfo_name_txt);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.fileInfo_image);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.fileSize_txt);
			holder.timesText = (TextView) convertView
					.findViewById(R.id.download_times_txt);
			holder.downloadButton = (Button) convertView
					.findViewById(R.id.file_download_btn);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.status_text);
			holder.progressText = (TextView) convertView
					.findViewById(R.id.progress_text);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.download_progress);
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.file_ratingBar);
			holder.downProgressLayout = (RelativeLayout) convertView
					.findViewById(R.id.down_progress_rl);
			holder.timesSizeLayout = (RelativeLayout) convertView
					.findViewById(R.id.times_size_rating_rl);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		imageLoader.displayImage(info.getIconLargeUrl(), holder.icon);
		holder.nameText.setText(info.getName());
		holder.sizeText.setText(FileUtil.formatFileSize(info
				.getFileSize()));
		holder.timesText.setText(info.getDownloadTimes() + "次");
		holder.ratingBar.setRating(info.getScore());

		// Listeners are set on every bind, not only on inflation, because a recycled row must act
		// on the FileInfo now at this position.
		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAction(info, holder.downloadButton);
			}
		});
		// The label resource is chosen by AllFileList from the download status and installed
		// state.
		int textId = AllFileList.getIns().getDownBtnText(
				info.getDownloadStatus(), info.isInstalled(), true);
		holder.downloadButton.setText(context.getString(textId));
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDetail(info);

			}

			private void openDetail(FileInfo info) {
				Intent intent = new Intent(context.getApplicationContext(),
						GameDetailActivity.class);
				intent.putExtra("fileInfo", info);
				context.startActivity(intent);
			}
		});

		// The button is disabled only while the status equals STATUS_BEFORE_PENDING, so presses
		// are blocked in that state; every other status re-enables it for recycled rows.
		if (info.getDownloadStatus() == FileInfo.STATUS_BEFORE_PENDING) {
			holder.downloadButton.setEnabled(false);

		} else {
			holder.downloadButton.setEnabled(true);
		}
		if (info.getDownloadStatus() == 4
				|| info.getDownloadStatus() == 2) {
			updateProgress(info, holder.statusText, holder.progressText,
					holder.progressBar);
			holder.timesSizeLayout.setVisibility(View.INVISIBLE);
			holder.downProgressLayout.setVisibility(View.VISIBLE);
		} else {
			holder.timesSizeLayout.setVisibility(View.VISIBLE);
			holder.downProgressLayout.setVisibility(View.GONE);
			// Resetting the bar keeps a recycled row from showing another file's progress.
			// updateProgress also reads this value on the next bind.
			holder.progressBar.setProgress(0);
		}
		return convertView;
	}

	/**
	 * Maps status codes to actions: 2 pauses, 4 resumes, 16 removes, 8 launches the app by package
	 * name with the file path, and 1 starts a download. Any other value does nothing.
	 */
	final void handleAction(FileInfo info, Button downloadButton) {
		// ignore repeated rapid clicks
		if (!CommonUtil
				.checkRapidClick(speedSamples)) {
			int status = info.getDownloadStatus();
			SkyWingLog.logDebug("title="
					+ info.getName() + ":status=" + status + ":info="
					+ info);
			switch (status) {
			case 2:
				pauseDownload(info.getDownloadId());
				break;

			case 4:
				resumeDownload(info.getDownloadId());
				break;
			case 16:
				removeDownload(info.getDownloadId());
				break;
			case 8:
				String filePath = info.getFilePath();
				SkyWingLog.logDebug("filePath=" + filePath);
				InteropService.launchApp(info.getAndroidPackName(),
						context, filePath);
				break;
			case 1:
				startDownload(info);
				break;
			default:
				break;

			}
		}
	}

	/**
	 * Computes the percentage from bytes so far and file size, capped at 100. It shows a rate text
	 * unless the status is 4, where the pause text is shown instead.
	 */
	private void updateProgress(final FileInfo info, TextView statusText,
			TextView progressText, ProgressBar progressBar) {
		long bytesSoFar = info.getCurrentBytes();
		long totalBytes = info.getFileSize();
		int max = 100;
		int downloadStatus = info.getDownloadStatus();
		int progress = FileUtil.percentOf(totalBytes, bytesSoFar);
		if (progress > max) {
			progress = max;
		}

		// This call gets the bar's value from the previous bind, because setProgress only updates
		// it on the next line; the result is shown as a per-second rate.
		long speed = FileUtil.estimateRemainingBytes(totalBytes,
				progressBar.getProgress(), bytesSoFar);
		progressBar.setProgress(progress);
		if (downloadStatus != 16
				&& downloadStatus != 8) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}

		boolean isPaused = downloadStatus == 4;

		if (!isPaused) {
			statusText.setText(formatSpeed(speed));
		} else {
			statusText.setText(context.getText(R.string.pause));
		}

		progressText.setText(progress + "%");

	}

	private void removeDownload(long downloadId) {
		if (downloadHelper == null) {
			SkyWingLog.logError("mDownloadHelper is null");
		} else {
			downloadHelper.removeDownload(downloadId);
		}
	}

	private void resumeDownload(long downloadId) {
		if (downloadHelper == null) {
			SkyWingLog.logError("mDownloadHelper is null");
		} else {
			downloadHelper.resumeDownload(downloadId);
		}
	}

	private void pauseDownload(long downloadId) {
		if (downloadHelper == null) {
			SkyWingLog.logError("mDownloadHelper is null");
		} else {
			downloadHelper.pauseDownload(downloadId);
		}
	}

	/**
	 * Does nothing when no network is available, and no message is shown. The download is started
	 * before the count is reported.
	 */
	private void startDownload(FileInfo info) {
		if (downloadManager == null) {
			SkyWingLog.logError("mDownloadManager is null");
		} else {
			if (NetworkUtil
					.isNetworkAvailable(this.context)) {
				downloadHelper.startDownload(info.getFileUrl(),
						info.getFileName(), info.getFileMd5(),
						info.getName());
				loadFileDetail(info.getVersionId());
			}

		}
	}

	private void loadFileDetail(int versionId) {
		// The empty JsonHttpResponseHandler means the reply to the count report is ignored.
		gameApi.countAppDownload(versionId, new JsonHttpResponseHandler());
	}

	protected String formatSpeed(long speed) {
		return formatSize(speed) + "/s";
	}

	/**
	 * Negative sizes print as 0, so a negative rate shows as 0/s; otherwise Android's Formatter
	 * gives a localized size text.
	 */
	protected String formatSize(long size) {
		if (size >= 0)
			return Formatter.formatFileSize(context, size);
		return "0";

	}

	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		private ImageView icon;
		private TextView nameText;
		private TextView sizeText;
		private TextView timesText;
		private RatingBar ratingBar;
		Button downloadButton;
		private RelativeLayout downProgressLayout;
		private RelativeLayout timesSizeLayout;
		private TextView statusText;
		private TextView progressText;
		private ProgressBar progressBar;

		private ViewHolder() {
		}
	}
}
