/*
 * List adapter that shows message rows with a title, a summary, a formatted date and an optional
 * lazily loaded image. The owning activity replaces the whole list through setMessages, and
 * getView fills recycled row views through a ViewHolder stored in each view's tag.
 */
package com.syvarix.skywing.me;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.MessageDto;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Starts empty, so getCount is 0 before the first setMessages call.
     */
    private List<MessageDto> mMessages = new ArrayList<MessageDto>();

    private Context mContext;
    private LayoutInflater mInflater;
    private LazyImageLoader mImageLoader;

    public MessageListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = new LazyImageLoader(mContext);
    }

    /**
     * A null list is ignored, so the rows already shown stay. Otherwise the given list itself
     * becomes the backing list and the view is told to redraw.
     */
    public void setMessages(List<MessageDto> messages) {
        if (messages != null) {
            this.mMessages = messages;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int index) {
        return mMessages.get(index);
    }

    /**
     * The position doubles as the id, so ids are not stable across list replacements.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        MessageDto message = mMessages.get(position);

        View view = convertView;
        // Newly inflated views get their child lookups done once and cached in a ViewHolder;
        // recycled views reuse that holder from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.message_center_item, null);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);

            viewHolder.imageIv = (ImageView) view.findViewById(R.id.msg_image_iv);
            viewHolder.lineIv = (ImageView) view.findViewById(R.id.msg_line_iv);
            viewHolder.titleTv = (TextView) view.findViewById(R.id.msg_title_tv);
            viewHolder.contentTv = (TextView) view.findViewById(R.id.msg_content_tv);
            viewHolder.timeTv = (TextView) view.findViewById(R.id.msg_time_tv);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // An empty or null image address hides both the image and its separator line. Because rows
        // are recycled, the else branch has to make both visible again.
        if (TextUtils.isEmpty(message.getImgs())) {
            viewHolder.imageIv.setVisibility(View.GONE);
            viewHolder.lineIv.setVisibility(View.GONE);
        } else {
            viewHolder.imageIv.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(message.getImgs(), viewHolder.imageIv);
            viewHolder.lineIv.setVisibility(View.VISIBLE);
        }

        viewHolder.titleTv.setText(message.getTitle());
        viewHolder.contentTv.setText(message.getSummary());
        viewHolder.timeTv.setText(CommonUtil.formatDate(message.getMessagCreateDate()));
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        default:
            break;
        }

    }

    private class ViewHolder {
        ImageView imageIv;
        ImageView lineIv;
        TextView titleTv;
        TextView contentTv;
        TextView timeTv;
    }
}
