/*
 * Backs an expandable list of virtual actors. Each group row is either a separator (view type 0)
 * or an actor row (type 1). An actor's integer children act as selection flags: 1 marks the actor
 * picked as a watch partner. Actor rows show the image, enabled state and download progress, and
 * tapping the progress ring starts actor and category downloads through VirtualActorManager. Child
 * rows hold a partner toggle, which keeps at most one actor selected and saves its id under
 * "cinema_actor", and an enter button that launches the Unity player. setActors replaces the data
 * and triggers a redraw.
 */
package com.syvarix.skywing.vitualactor;

import android.app.DownloadManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.NetworkUtil;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.VirtualActorManager;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.widget.DonutProgress;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

public class ActorExpandableListAdapter extends BaseExpandableListAdapter {

  Context context;
  VirtualActorManager actorManager;
  /**
   * The adapter's own list; setActors copies into it rather than keeping the caller's list.
   */
  List<VirtualActor> actors = new ArrayList<VirtualActor>();
  private LayoutInflater inflater;
  private LazyImageLoader imageLoader;
  private boolean doubleEnabled;

  public ActorExpandableListAdapter(Context context, VirtualActorManager actorManager) {
    this.context = context;
    inflater = LayoutInflater.from(this.context);
    imageLoader = new LazyImageLoader(this.context);
    this.actorManager = actorManager;
    doubleEnabled = SelfDataHandler.getInstance().isLoggedIn();
  }

  /**
   * Relies on getGroupTypeCount returning 2, so a recycled view always comes back with the same
   * row type and its tag casts to the matching holder.
   */
  private View buildGroupView(int groupPosition, View convertView) {
    VirtualActor actor = actors.get(groupPosition);
    int type = getGroupType(groupPosition);
    ViewHolder holder = null;
    TagViewHolder tagViewHolder = null;
    if (convertView == null) {
      switch (type) {
        case 0:
          tagViewHolder = new TagViewHolder();
          convertView = inflater.inflate(R.layout.listview_separate_tag, null);
          tagViewHolder.titleText = (TextView) convertView.findViewById(R.id.list_separate_tag);
          convertView.setTag(tagViewHolder);
          break;
        case 1:
          holder = new ViewHolder();
          convertView = inflater.inflate(R.layout.virtualactor_item, null);
          holder.contentImage = (ImageView) convertView.findViewById(R.id.virtual_content_image);
          holder.titleText = (TextView) convertView.findViewById(R.id.virtual_title_txt);
          holder.typeImage = (ImageView) convertView.findViewById(R.id.virtual_type_image);
          holder.progress = (DonutProgress) convertView.findViewById(R.id.donut_progress);
          convertView.setTag(holder);
          break;
      }
    } else {
      switch (type) {
        case 0:
          tagViewHolder = (TagViewHolder) convertView.getTag();
          break;
        case 1:
          holder = (ViewHolder) convertView.getTag();
          break;
      }
    }


    switch (type) {
      case 0:
        // Separator rows show only the actor's name as a heading.
        tagViewHolder.titleText.setText(actor.getName());
        tagViewHolder.titleText.setAlpha(1f);
        break;
      case 1:
        holder.titleText.setText(actor.getName());
        String imageUrl = firstImageUrl(actor.getImgsUrl());
        imageLoader.displayImageWithDefault(imageUrl, holder.contentImage, R.drawable.ic_ads_default);
        // Enabled actors get a white row and a fully opaque image; any other value gets a gray row
        // and the image at 0.3 alpha.
        if (VirtualActor.ACTIVITED.equals(actor.getEnabled())) {
          convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
          holder.contentImage.setAlpha(1f);
        } else {
          convertView.setBackgroundColor(context.getResources().getColor(R.color.actorlist_item_gray));
          holder.contentImage.setAlpha(0.3f);
        }
        // The title is visible only after a successful download; pending and every other status
        // hide it.
        if (actor.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL) {
          holder.titleText.setVisibility(View.VISIBLE);
        } else if (actor.getDownloadStatus() == DownloadManager.STATUS_PENDING) {
          holder.titleText.setVisibility(View.GONE);
        } else {
          holder.titleText.setVisibility(View.GONE);
        }
        bindProgress(holder.progress, actor);

        // The type icon marks the actor whose first child flag is 1, which is the currently
        // selected partner; actors with no children never show it.
        if (actor.getChildSize() > 0) {
          if (1 == actor.getChild(0)) {
            holder.typeImage.setVisibility(View.VISIBLE);
          } else {
            holder.typeImage.setVisibility(View.GONE);
          }
        } else {
          holder.typeImage.setVisibility(View.GONE);
        }
        break;
    }
    return convertView;
  }


  /**
   * The ring is visible only for enabled, non-group actors whose download is not yet successful.
   * Its text and value follow the download status: running shows a percentage from total and
   * current bytes, pending shows "download" at 0, and a failed download shows "re-download".
   */
  private void bindProgress(DonutProgress progress, final VirtualActor actor) {
    if (VirtualActor.ACTIVITED.equals(actor.getEnabled())
        && (actor.getDownloadStatus() != DownloadManager.STATUS_SUCCESSFUL)
        && (actor.getGroup() != VirtualActor.GROUP)) {
      progress.setVisibility(View.VISIBLE);
    } else {
      progress.setVisibility(View.GONE);
    }
    if (actor.getDownloadStatus() == DownloadManager.STATUS_RUNNING) {
      progress.setText(null);
      progress.setProgress(FileUtil.percentOf(actor.getSizeBytes(), actor.getCurrentBytes()));
    } else if (actor.getDownloadStatus() == DownloadManager.STATUS_PENDING) {
      progress.setText(context.getString(R.string.download));
      progress.setProgress(0);
    } else if (actor.getDownloadStatus() == VirtualActor.STATUS_UPDATE) {
      progress.setText(context.getText(R.string.update).toString());
    } else if (actor.getDownloadStatus() == DownloadManager.STATUS_FAILED) {
      progress.setText(context.getText(R.string.re_download).toString());
    } else {
      progress.setText(null);
      progress.setProgress(0);
    }
    // The listener is replaced on every bind, so it always acts on the actor currently shown in
    // this row.
    progress.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SkyWingLog.logDebug("actorId=" + actor.getId() + ":status=" + actor.getDownloadStatus() + ":categorystatus="
            + actor.getCategoryDownStatus());
        downloadActor();
      }

      private void downloadActor() {
        // Both the actor download and the category download start only when a network is
        // available; otherwise only a toast appears.
        if (NetworkUtil.isNetworkAvailable(SkyWingApplication.getInstance2())) {
          actorManager.downloadActor(actor);
          actorManager.downloadCategory(actor);
        } else {
          Toast.makeText(context, context.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private class ChildHolder {
    Button togetherBtn;
    Button enterBtn;
  }

  private class ViewHolder {
    ImageView contentImage;
    TextView titleText;
    ImageView typeImage;
    DonutProgress progress;
  }

  private class TagViewHolder {
    TextView titleText;
  }

  /**
   * Empty or null tips are dropped without a toast.
   */
  private void showToast(String tips) {
    if (!TextUtils.isEmpty(tips)) {
      Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
    }
  }

  private boolean isSeparator(int groupPostion) {
    return actors.get(groupPostion).isSeparate();
  }

  /**
   * Takes the first entry of a comma-separated URL list: "a.jpg,b.jpg" gives "a.jpg", and null or
   * "" gives "".
   */
  private String firstImageUrl(String imgsUrl) {
    String url = "";
    if (TextUtils.isEmpty(imgsUrl)) {
      url = "";
    } else {
      String[] images = imgsUrl.split(",");
      if (images.length > 0) {
        url = images[0];
      }
    }
    return url;
  }

  /**
   * An enableDouble of 1 maps to mode "S" and any other value to "D"; the positions only identify
   * the call.
   */
  protected void launchPlayer(int groupPosition, int childPosition, int enableDouble) {
    String type = 1 == enableDouble ? "S" : "D";
    SkyWingLog.logDebug("type=" + type);
    UnityPlayerNativeActivity.startUnityPlayer(context, "AR", type, "");
  }

  /**
   * A null list is ignored, so the current rows remain.
   */
  public void setActors(List<VirtualActor> actors) {
    if (null != actors) {
      this.actors.clear();
      this.actors.addAll(actors);
      notifyDataSetChanged();
    }
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return actors.get(groupPosition).getChild(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public View getChildView(final int i, final int child, boolean b, View view, ViewGroup viewGroup) {
    // The flag is read when the row is bound and captured by the toggle listener, so a click acts
    // on the value that was shown.
    final Integer integer = actors.get(i).getChild(child);
    ChildHolder childHoler = null;
    if (view == null) {
      view = inflater.inflate(R.layout.actor_list_child_item, null);
      childHoler = new ChildHolder();
      childHoler.togetherBtn = (Button) view.findViewById(R.id.together_btn);
      childHoler.enterBtn = (Button) view.findViewById(R.id.enter_btn);
      view.setTag(childHoler);
    } else {
      childHoler = (ChildHolder) view.getTag();
    }

    // A selected actor (flag 1) offers cancel; any other value offers picking it as a partner.
    if (1 == integer)
      childHoler.togetherBtn.setText(context.getString(R.string.cancel));
    else
      childHoler.togetherBtn.setText(context.getString(R.string.watch_film_partner));

    childHoler.togetherBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int newChild = 0;
        VirtualActor actor = actors.get(i);
        // Group entries and actors not yet downloaded are refused with a toast, and no flags
        // change.
        if (actor.getGroup() == VirtualActor.GROUP) {
          showToast(context.getString(R.string.please_select_other_actor));
        } else if (actor.getDownloadStatus() != DownloadManager.STATUS_SUCCESSFUL) {
          showToast(context.getString(R.string.please_download));
        } else {
          // only one actor can be selected at a time
          if (integer == 0) {
            // Selecting saves the actor id and calls setChild(0) on every other actor that has
            // children. For example, picking actor 7 while actor 3 holds flag 1 clears actor 3,
            // and then actor 7 gets flag 1 below.
            int actorId = actors.get(i).getId();
            SkyWingLog.logDebug("actorId=" + actorId + ":select=1");
            FileUtil.saveInt("cinema_actor", actorId);
            for (VirtualActor temp : actors) {
              if (actorId != temp.getId()) {
                int childSize = temp.getChildSize();
                if (childSize >= 1) {
                  temp.setChild(0);
                }
              }
            }
            newChild = 1;
          } else {
            // Deselecting saves 0, so no actor stays stored as the partner.
            FileUtil.saveInt("cinema_actor", 0);
          }
          SkyWingLog.logDebug("groupPosition=" + i + ":childPosition=" + child + ":newChild=" + newChild);
          actors.get(i).setChild(newChild);
          notifyDataSetChanged();
        }
      }
    });
    childHoler.enterBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VirtualActor actor = actors.get(i);
        // Entry is allowed once the download succeeded, or for group entries whatever their
        // download status.
        if (actor.getDownloadStatus() != DownloadManager.STATUS_SUCCESSFUL
            && actor.getGroup() != VirtualActor.GROUP) {
          Toast.makeText(context, context.getString(R.string.please_download), Toast.LENGTH_SHORT).show();
        } else {
          launchPlayer(i, child, actor.getEnableDouble());
        }
      }
    });
    return view;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return actors.get(groupPosition).getChildSize();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return actors.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return actors.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public int getGroupType(int groupPosition) {
    // Separators use type 0 and actors type 1, matching the two layouts in buildGroupView.
    return isSeparator(groupPosition) ? 0 : 1;
  }

  @Override
  public int getGroupTypeCount() {
    return 2;
  }

  @Override
  public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
    return buildGroupView(groupPosition, view);
  }

  @Override
  public boolean hasStableIds() {
    // Ids are plain positions, so they change whenever setActors reorders the data.
    return false;
  }

  @Override
  public boolean isChildSelectable(int i, int i1) {
    // Children act only through their two buttons, never through row selection.
    return false;
  }
}
