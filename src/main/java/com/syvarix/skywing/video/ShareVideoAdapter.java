/*
 * Backs a list of shared videos. setResults swaps in a new list and asks the list view to redraw.
 * getView reuses recycled rows through a ViewHolder kept in each row's tag, then binds the cover,
 * title, download count, size, rating, intro, uploader badge, nickname and upload date. Tapping a
 * row opens ShareVideoDetailActivity with the video's file URL, which that screen uses to look the
 * video up again.
 */
package com.syvarix.skywing.video;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.downloads.IDownloader;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareVideoAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount is 0 until setResults is called.
	 */
	private List<ShareVideoResult> results = new ArrayList<ShareVideoResult>();
	
	private Context context;
	private LayoutInflater inflater;
	private LazyImageLoader imageLoader;
	private IDownloader downloader;

	/**
	 * The inflater and the image loader are both built from the given context, which openDetail
	 * also uses to start activities.
	 */
	public ShareVideoAdapter(Context context, IDownloader downloader) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		imageLoader = new LazyImageLoader(this.context);
		this.downloader = downloader;
	}
	
	private void openDetail(FileInfo fileInfo) {
		// Only the file URL is sent; the detail screen finds the full record by it.
		Intent intent = new Intent(context.getApplicationContext(), ShareVideoDetailActivity.class);
		intent.putExtra("fileUrl", fileInfo.getFileUrl());
		
		context.startActivity(intent);
	}
	

	/**
	 * A null list is ignored and the old rows stay. Otherwise the caller's list object itself is
	 * kept, not copied.
	 */
	public void setResults(List<ShareVideoResult> results) {
		if (null != results){
			this.results = results;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ShareVideoResult result = results.get(position);
		
		ViewHolder holder;
		// A new row is inflated and its child views are looked up only when the list offers no
		// recycled view. Recycled rows get their holder back from the tag.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sharevideo_item,
					null);
			holder.nameTxt = (TextView) convertView
					.findViewById(R.id.fileInfo_name_txt);
			holder.coverImage = (ImageView) convertView
					.findViewById(R.id.fileInfo_image);
			
			holder.sizeTxt = (TextView) convertView
					.findViewById(R.id.fileSize_txt);
			
			holder.downloadTimesTxt = (TextView) convertView.findViewById(R.id.download_times_txt);
			
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.file_ratingBar);
			
			holder.introTxt = (TextView) convertView.findViewById(R.id.sharevideo_intro_txt);
			
			holder.userBadge = (ImageView) convertView.findViewById(R.id.userContactBadge);
			
			holder.accountTxt = (TextView) convertView.findViewById(R.id.user_account_txt);
			
			holder.dateTxt = (TextView) convertView.findViewById(R.id.share_date_txt);
			
			convertView.setTag(holder);
		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The default drawable shows until the cover loads, or stays when it does not.
		imageLoader.displayImageWithDefault(result.getCoverUrl(), holder.coverImage, R.drawable.ic_video_image_default);
		
		holder.nameTxt.setText(result.getTitle());
		// The download count is shown followed by a fixed text suffix.
		holder.downloadTimesTxt.setText(result.getDownloadTimes()+"次下载");
		holder.sizeTxt.setText(FileUtil.formatFileSize(result.getFileSize()));
		
		
		imageLoader.displayImage(result.getIconUrl(), holder.userBadge);
		holder.ratingBar.setRating(result.getScore());
		holder.introTxt.setText(result.getIntro());
		holder.accountTxt.setText(result.getNickName());
		holder.dateTxt.setText(CommonUtil.formatDate(result.getUpTime()));
		
		// A fresh listener is attached on every bind so that a recycled row opens the item it now
		// shows, not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The ShareVideoResult is passed where a FileInfo is expected, so it is a FileInfo
				// subtype.
				openDetail(result);
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views so they are looked up once per inflated row.
	 */
	private class ViewHolder {
		private ImageView userBadge;
		private ImageView coverImage;
		private RatingBar ratingBar;
		private TextView nameTxt;
		private TextView downloadTimesTxt;
		private TextView sizeTxt;
		private TextView introTxt;
		private TextView accountTxt;
		private TextView dateTxt;

	}
}
