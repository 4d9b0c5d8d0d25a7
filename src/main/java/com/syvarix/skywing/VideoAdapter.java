/*
 * Shows FileInfo entries as rows with a thumbnail, name, download count and a badge for 3D or
 * panorama videos, and opens a detail screen when a row is clicked. setFiles swaps in a whole
 * list, and getView reads from that list by position, loading thumbnails through LazyImageLoader
 * with a default drawable. A click opens GameDetailActivity for file URLs ending in ".apk" and
 * VideoDetailActivity otherwise, passing the FileInfo under the "fileInfo" extra.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseAdapter {
	private Context context;

	private List<FileInfo> files = new ArrayList<FileInfo>();
	private LayoutInflater inflater;
	private LazyImageLoader imageLoader;

	public VideoAdapter(Context context) {
		super();
		this.context = context;

		inflater = LayoutInflater.from(this.context);
		imageLoader = new LazyImageLoader(this.context);
	}

	private void openFileDetail(FileInfo info) {
		// The suffix test is case-sensitive, so "game.APK" opens the video detail screen.
		Class<?> detailClz = info.getFileUrl().endsWith(".apk") ? GameDetailActivity.class
				: VideoDetailActivity.class;
		// Built on the application context, with the FileInfo put in the extras so the detail
		// screen can read it back.
		Intent intent = new Intent(context.getApplicationContext(), detailClz);
		intent.putExtra("fileInfo", info);
		context.startActivity(intent);
	}

	public void setFiles(List<FileInfo> files) {
		// A null list is ignored and the previous rows stay; a non-null list is kept by reference,
		// so later changes to it by the caller show up here.
		if (files != null) {
			this.files = files;

			notifyDataSetChanged();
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
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder vh;
		if (v == null) {
			vh = new ViewHolder();
			v = inflater.inflate(R.layout.v_market_video_item, null);
			vh.nameText = (TextView) v.findViewById(R.id.video_name_txt);
			vh.thumbImage = (ImageView) v.findViewById(R.id.video_image);
			vh.viewTimesText = (TextView) v.findViewById(R.id.view_times_txt);
			vh.typeImage = (ImageView) v.findViewById(R.id.video_type_image);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		// Logs instead of throwing when the position is past the end of the list, and returns the
		// view unchanged.
		if (position >= files.size()) {
			SkyWingLog.logError("error size");
		} else {
			final FileInfo info = files.get(position);
			// Falls back to the large icon when the normal icon URL is null or empty.
			String iconUrl = TextUtils.isEmpty(info.getIconUrl()) ? info
					.getIconLargeUrl() : info.getIconUrl();
			imageLoader.displayImageWithDefault(iconUrl, vh.thumbImage,
					R.drawable.ic_video_image_default);
			vh.nameText.setText(info.getName());
			// The download count gets the "次" suffix; for example, 120 becomes "120次".
			vh.viewTimesText
					.setText(new StringBuilder(String.valueOf(info
							.getDownloadTimes())).append("次").toString());

			// Each badge branch sets the badge visible because a recycled row may have left it
			// GONE; any other type hides it.
			if (info.getVideoType() == FileInfo.TYPE_3D) {
				vh.typeImage.setVisibility(View.VISIBLE);
				vh.typeImage.setImageResource(R.drawable.sand_video);
			} else if (info.getVideoType() == FileInfo.TYPE_PANORAMA) {
				vh.typeImage.setImageResource(R.drawable.panoramic_video);
				vh.typeImage.setVisibility(View.VISIBLE);
			} else
				vh.typeImage.setVisibility(View.GONE);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openFileDetail(info);
				}
			});
		}

		return v;
	}

	private class ViewHolder {
		private ImageView thumbImage;
		private TextView nameText;
		private TextView viewTimesText;
		private ImageView typeImage;// 普通或者sand 或者全景3D
	}

}
