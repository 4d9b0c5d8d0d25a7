/*
 * Adapter for a flat ListView in which a single VirtualActor list holds both header rows
 * (isSeparate true) and actor rows. Two view types keep recycled rows bound to the matching
 * layout, and each inflated row caches its holder in its tag. Actor rows show the name and the
 * first of the comma-separated image URLs, loaded through LazyImageLoader. Rows of actors that are
 * not activated are drawn gray at half opacity. It is marked @Deprecated, and VirtualActorActivity
 * uses ActorExpandableListAdapter instead.
 */
package com.syvarix.skywing.vitualactor;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.api.VirtualRealityApi;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class VirtualActorAdapter extends BaseAdapter {

    private List<VirtualActor> actors;

    private Context context;
    private LayoutInflater inflater;
    private LazyImageLoader imageLoader;
    private VirtualRealityApi api;

    public VirtualActorAdapter(Context context){
        actors = new ArrayList<VirtualActor>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = new LazyImageLoader(context);
        api = new VirtualRealityApi();
    }

    /**
     * Example: "a.png,b.png" gives "a.png". A null or empty input gives "". The input "," splits
     * into an empty array because Java drops trailing empty strings, so it also gives "".
     */
    private String getFirstImageUrl(String imgUrls){
        String result = "";
        if(TextUtils.isEmpty(imgUrls)){
            return "";
        }
        String[] urls = imgUrls.split(",");
        if(urls.length > 0){
            result = urls[0];
        }
        return result;
    }

    private boolean isSeparator(int position) {
        VirtualActor item = actors.get(position);
        return item.isSeparate();
    }

    /**
     * Returns false because separator rows are disabled, which makes the ListView ask isEnabled
     * for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public int getCount() {
        return actors.size();
    }

    public VirtualActor getActor(int position) {
        return actors.get(position);
    }

    public Object getItem(int position) {
        return getActor(position);
    }

    /**
     * The row position doubles as the id, so ids are not stable if the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 is a separator and type 1 is an actor; both values must stay below getViewTypeCount
     * (2).
     */
    @Override
    public int getItemViewType(int position) {
        return isSeparator(position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSeparator(position);
    }

    /**
     * The ListView only hands back a convertView of the same type as the position, so the tag read
     * in the reuse branch is always the holder class inflated for that type. This is why the casts
     * line up.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        TagViewHolder tagHolder = null;
        VirtualActor actor = actors.get(position);
        int type = getItemViewType(position);
        boolean create = convertView == null;
        if (create) {
            switch (type) {
                case 0:
                    tagHolder = new TagViewHolder();
                    convertView = inflater.inflate(R.layout.listview_separate_tag, null);
                    tagHolder.titleText = (TextView) convertView.findViewById(R.id.list_separate_tag);
                    convertView.setTag(tagHolder);
                    break;
                case 1:
                    viewHolder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.virtualactor_item, null);
                    viewHolder.contentImage = (ImageView) convertView.findViewById(R.id.virtual_content_image);
                    viewHolder.titleText = (TextView) convertView.findViewById(R.id.virtual_title_txt);
                    viewHolder.typeImage = (ImageView) convertView.findViewById(R.id.virtual_type_image);
                    convertView.setTag(viewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    tagHolder = (TagViewHolder) convertView.getTag();
                    break;
                case 1:
                    viewHolder = (ViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 0:
                tagHolder.titleText.setText(actor.getName());
                break;
            case 1:
                viewHolder.titleText.setText(actor.getName());
                String url = getFirstImageUrl(actor.getImgsUrl());
                imageLoader.displayImage(url, viewHolder.contentImage);

                // Background and alpha are set in both branches because a recycled row keeps
                // whatever the previous actor left on it.
                if(VirtualActor.ACTIVITED.equals(actor.getEnabled())){
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
                    convertView.setAlpha(1.0f);
                }else{
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.actorlist_item_gray));
                    convertView.setAlpha(0.5f);
                }
                break;
        }
        return convertView;
    }

    private class TagViewHolder{
        TextView titleText;
    }

    private class ViewHolder{
        TextView titleText;
        ImageView contentImage;
        ImageView typeImage;
    }


}
