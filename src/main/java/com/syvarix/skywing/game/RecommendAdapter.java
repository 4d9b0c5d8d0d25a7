/*
 * Grid adapter for recommended games: each cell shows one FileInfo's large icon, name, download
 * count and rating, and a tap opens GameDetailActivity with that FileInfo as the "fileInfo" extra.
 * setItems swaps in a new list and redraws the grid.
 */
package com.syvarix.skywing.game;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RecommendAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private LazyImageLoader imageLoader;
    /**
     * Starts empty so getCount is 0 before setItems; setItems keeps the given list itself rather
     * than a copy.
     */
    private List<FileInfo> items=new ArrayList<FileInfo>();

    public RecommendAdapter(Context context) {
        this.context=context;
        inflater = LayoutInflater.from(this.context);
        imageLoader=new LazyImageLoader(this.context);
    }
    
    private void openDetail(FileInfo info) {
        // The intent is built with the application context but started through the adapter's
        // context, which RecommendFragment supplies as its activity.
        Intent intent = new Intent(context.getApplicationContext(), GameDetailActivity.class);
        intent.putExtra("fileInfo", info);
        context.startActivity(intent);
    }
    
    public void setItems(List<FileInfo> fInfos) {
        // A null list is ignored and the previous items stay.
        if (fInfos!=null) {
            this.items=fInfos;
            this.notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        final FileInfo info = items.get(position);
        // A recycled view reuses the ViewHolder stored in its tag, so findViewById runs only when
        // a cell is first inflated.
        if (convertView == null) {
            holder=new ViewHolder();
            convertView = inflater.inflate(R.layout.recommend_item, null);
            holder.name=(TextView) convertView.findViewById(R.id.video_name_txt);
            holder.icon=(ImageView) convertView.findViewById(R.id.video_image);
            holder.timesText=(TextView) convertView.findViewById(R.id.view_times_txt);
            holder.ratingBar=(RatingBar) convertView.findViewById(R.id.file_ratingBar);
            convertView.setTag(holder);
        } else {
            holder=(ViewHolder) convertView.getTag();
        }
        
        imageLoader.displayImageWithDefault(info.getIconLargeUrl(), holder.icon, R.drawable.ic_video_image_default);
        holder.name.setText(info.getName());
        holder.timesText.setText(info.getDownloadTimes()+"次");
        holder.ratingBar.setRating(info.getScore());
        
        // The listener is set again on every bind so a recycled cell opens the item it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openDetail(info);
            }
        });
        
        return convertView;
    }

    private class ViewHolder {
        private TextView name;
        private ImageView icon;
        private TextView timesText;
        private RatingBar ratingBar;
    }

}
