/*
 * Backs the actor-group list by holding a list of ActorGroup. For each row it shows the group's
 * name, its count formatted through the actor_num string, and its image from LazyImageLoader with
 * a default drawable. setGroups replaces the list and redraws.
 */
package com.syvarix.skywing.vitualactor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.ActorGroup;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ActorGroupAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	/**
	 * Starts empty, so getCount is 0 and the list's empty view shows until setGroups receives a
	 * non-null list.
	 */
	private List<ActorGroup> groups = new ArrayList<ActorGroup>();
	private LayoutInflater inflater;
	private LazyImageLoader imageLoader;

	public ActorGroupAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		imageLoader = new LazyImageLoader(this.context);

	}

	public ActorGroup getGroup(int position) {

		return groups.get(position);
	}

	public void setGroups(List<ActorGroup> groups) {

		if (groups != null) {
			// The caller's list is kept, not copied, so later changes to it appear on the next
			// redraw; a null list is ignored and the old one stays.
			this.groups = groups;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {

		return groups.size();
	}

	@Override
	public Object getItem(int position) {

		return getGroup(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are row positions, so an id does not follow a group when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ActorGroup group = groups.get(position);
		ViewHolder holder = null;

		// A recycled row already carries its ViewHolder in its tag, so only new rows are inflated
		// and searched. Every row still gets all three fields set, because a recycled row holds
		// another group's values.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.actor_group_item, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.actor_group_name_tv);
			holder.countView = (TextView) convertView
					.findViewById(R.id.actor_group_count_tv);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.actor_group_iv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(group.getGroupName());
		holder.countView.setText(String.format(
				context.getString(R.string.actor_num), group.getCount()));
		imageLoader.displayImageWithDefault(group.getImageUrl(),
				holder.iconView, R.drawable.ic_ads_default);

		return convertView;
	}

	private class ViewHolder {
		public TextView nameView;
		public TextView countView;
		public ImageView iconView;

	}

	@Override
	public void onClick(View view) {

	}

}
