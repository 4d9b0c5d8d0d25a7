/*
 * Backs a list of setting rows in which each SettingInfo supplies an icon and a label, and a click
 * on a row is dispatched on the item's type to feedback, an update check, or one of three
 * activities. The update check reports its outcome by posting messages to the Handler given at
 * construction: what 3 carries the update response and what 1 carries a text message. The
 * updateAvailable flag decides whether the row whose label equals the check_update string shows
 * its indicator image. The flag starts from SelfDataHandler, can be set through
 * setUpdateAvailable, and is also set by a check that finds an update.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.skywing.me.SettingsActivity;
import com.syvarix.skywing.me.UsingHelpActivity;
import com.syvarix.skywing.model.SettingInfo;
import com.syvarix.skywing.util.SelfDataHandler;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

public class UserSettingAdapter extends BaseAdapter {
    /**
     * Only ever grows: addSettings appends and nothing removes entries, so positions stay valid
     * for rows already bound.
     */
    private List<SettingInfo> settings = new ArrayList<SettingInfo>();
    Context context;
    private LayoutInflater inflater;
    Handler handler;
    /**
     * Read on every getView, so a change only shows after the list is redrawn.
     */
    boolean updateAvailable = false;

    /**
     * Caches the row's child views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        private TextView labelText;
        private ImageView labelImage;
        private Button arrowButton;
        private ImageView lightImage;
    }

    public UserSettingAdapter(Context context, Handler mainHandler) {
        this.context = context;
        this.handler = mainHandler;
        this.inflater = LayoutInflater.from(this.context);
        // Cached once because getView compares every row's label to it to find the update row.
        checkUpdateText = this.context.getString(R.string.check_update);
        updateAvailable = SelfDataHandler.getInstance()
                .isAutoLoginEnabled();

    }

    public void addSettings(List<SettingInfo> data) {
        // Duplicates are kept, so passing the same list twice shows each row twice.
        settings.addAll(data);
        this.notifyDataSetChanged();
    }

    public void setUpdateAvailable(boolean available) {
        // Notifying makes every visible row rebind, which is what turns the indicator on or off.
        updateAvailable = available;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return settings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if rows are ever inserted ahead of
        // others.
        return position;
    }

    private String checkUpdateText;

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        SettingInfo item;
        ViewHolder vh;
        item = settings.get(position);
        if (v == null) {
            vh = new ViewHolder();
            // A new row is inflated only when there is no view to recycle; otherwise the holder
            // comes from the tag set below.
            v = inflater.inflate(R.layout.v_about_item, null);
            vh.labelImage = (ImageView) v.findViewById(R.id.me_label_image);
            vh.labelText = (TextView) v.findViewById(R.id.me_lable_text);
            vh.lightImage = (ImageView) v.findViewById(R.id.me_light_image);
            vh.arrowButton = (Button) v.findViewById(R.id.me_arrow_btn);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        vh.labelImage.setBackgroundResource(item.getLabelImageId());
        vh.labelText.setText(item.getLabelText());
        // Copied into a final local so the listener keeps this item's type even after the view is
        // recycled for another position.
        final int type = item.getType();
        // A fresh listener replaces the previous one on each bind, so a recycled row never acts on
        // the type of its earlier item.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Types 1 to 5 each open one screen or action; any other type does nothing on
                // click.
                switch (type) {
                case 1: {// 意见反馈
                    FeedbackAgent agent = new FeedbackAgent(context);
                    agent.d();
                }
                    break;
                case 2: { // 检查更新

                    checkForUpdate();
                }

                    break;
                case 3: { // 关于我们
                    Intent intent = new Intent(context, AboutActivity.class);
                    context.startActivity(intent);
                }
                    break;
                case 4: {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    context.startActivity(intent);
                }
                    break;
                case 5: {
                    Intent intent = new Intent(context, UsingHelpActivity.class);
                    context.startActivity(intent);
                }
                    break;
                default:
                    break;
                }

            }

            // Registers the result listener before the final call that takes the context, so the
            // outcome is reported through it.
            private void checkForUpdate() {
                com.umeng.update.UmengUpdateAgent.a();

                com.umeng.update.UmengUpdateAgent
                        .a(new UmengUpdateListener() {

                            @Override
                            public void a(int status,
                                    UpdateResponse updateresponse) {
                                String msg = null;

                                // Status 0 posts the response with what 3, statuses 1 to 3 post a
                                // message string with what 1, and any other status posts nothing.
                                switch (status) {
                                case 0: // has update
                                {
                                    // The flag is set without notifyDataSetChanged, so the
                                    // indicator only appears the next time the list rebinds.
                                    updateAvailable = true;
                                    if (handler != null)
                                        handler.obtainMessage(
                                                3,
                                                updateresponse).sendToTarget();
                                }

                                    break;
                                case 1: // has no update
                                    msg = "没有更新";
                                    handler.obtainMessage(
                                            1, msg)
                                            .sendToTarget();
                                    break;
                                case 2: // none wifi
                                    msg = "没有wifi连接， 只在wifi下更新";
                                    handler.obtainMessage(
                                            1, msg)
                                            .sendToTarget();
                                    break;
                                case 3: // time out
                                    msg = "超时";
                                    handler.obtainMessage(
                                            1, msg)
                                            .sendToTarget();
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
                com.umeng.update.UmengUpdateAgent.a(context);
            }
        });

        // Both branches set visibility because a recycled row keeps whatever visibility its
        // previous item left. For example, with the flag true, only the row whose label equals
        // check_update shows the image.
        if (updateAvailable && checkUpdateText.equals(item.getLabelText())) {
            vh.lightImage.setVisibility(View.VISIBLE);
        } else {
            vh.lightImage.setVisibility(View.INVISIBLE);
        }
        return v;
    }

}
