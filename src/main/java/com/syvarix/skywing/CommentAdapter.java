/*
 * Binds a list of Comment objects to comment_item rows with a rating bar, text, nickname and
 * formatted time. The adapter keeps its own list: setComments replaces the contents and
 * prependComments puts new items on top. Both ignore null and refresh the view. getView reuses row
 * views through a ViewHolder stored as the view's tag.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	private List<Comment> comments = new ArrayList<Comment>();
	private LayoutInflater inflater;

	public CommentAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Copies the items into the internal list, so later adds or removes on the caller's list do
	 * not change the rows.
	 */
	public void setComments(List<Comment> comments) {
		if (comments != null) {
			this.comments.clear();
			this.comments.addAll(comments);
			this.notifyDataSetChanged();
		}
	}

	public void prependComments(List<Comment> comments) {
		if (comments != null) {
			this.comments.addAll(0, comments);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int index) {
		return comments.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift when items are prepended.
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		final Comment comment = comments.get(index);
		ViewHolder holder;
		// Only a new row runs the findViewById lookups; a recycled row takes its holder from the
		// tag and is rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.comment_ratingBar);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.comment_content_txt);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.comment_name_txt);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.comment_time_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.ratingBar.setRating(comment.getScore());
		holder.contentText.setText(comment.getComment());
		holder.nameText.setText(comment.getNickName());
		String time = CommonUtil
				.formatDate(comment.getTime());
		holder.timeText.setText(time);
		return convertView;
	}

	private class ViewHolder {
		private RatingBar ratingBar;

		private TextView nameText;
		private TextView contentText;
		private TextView timeText;
	}
}
