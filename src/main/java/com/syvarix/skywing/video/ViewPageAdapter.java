/*
 * Shows ad images in a ViewPager and opens a matching screen when one is tapped. The constructor
 * builds one ImageView per ad up front, and its image loads through the lazy loader. Page index i
 * in the view list always pairs with index i in the ad list. instantiateItem attaches the prebuilt
 * view and binds a click listener that uses that index. The listener reads the ad's resource type
 * to choose between the actor list, the shared-videos screen and a game or video detail screen.
 */
package com.syvarix.skywing.video;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.VideoDetailActivity;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.vitualactor.ActorGroupActivity;

import java.util.ArrayList;
import java.util.List;

public class ViewPageAdapter extends PagerAdapter {

  /**
   * Filled once in the constructor with one view per ad; getCount, instantiateItem and destroyItem
   * all index into it.
   */
  private List<View> pageViews = new ArrayList<View>();
  Context context;

  List<AdsImageInfo> imageInfos = new ArrayList<AdsImageInfo>();

  private LazyImageLoader imageLoader;

  public ViewPageAdapter(Context context, List<AdsImageInfo> imageInfos) {
    this.context = context;
    // The loader gets the application context, while each ImageView is created with the given
    // context.
    imageLoader = new LazyImageLoader(context.getApplicationContext());
    for (AdsImageInfo info : imageInfos) {
      ImageView view = new ImageView(context);
      imageLoader.displayImage(info.getUrl(), view);
      pageViews.add(view);
    }
    // The caller's list is stored by reference, so ads and views stay index-aligned only while
    // that list is left unchanged.
    this.imageInfos = imageInfos;
  }

  /**
   * Only detaches the view from the pager; it stays in pageViews so a later instantiateItem can
   * attach it again.
   */
  @Override
  public void destroyItem(View view, int position, Object object) {
    ((ViewPager) view).removeView(pageViews.get(position));
  }

  @Override
  public void finishUpdate(View view) {
  }

  @Override
  public int getCount() {
    return pageViews.size();
  }

  @Override
  public int getItemPosition(Object object) {
    return super.getItemPosition(object);
  }

  /**
   * Reuses the prebuilt view for position i and replaces its click listener on every call, so the
   * listener always captures the current index.
   */
  @Override
  public Object instantiateItem(View view, final int i) {
    final View itemView = pageViews.get(i);
    ((ViewPager) view).addView(itemView);
    itemView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AdsImageInfo info = imageInfos.get(i);
        SkyWingLog.logDebug("viewPage=" + info.getRemark() + " id=" + info.getResourceId());
        openDetail(info);
      }

      private void openDetail(AdsImageInfo info) {
        Intent intent;
        int resourceType = info.getResourceType();
        // type 5 opens the actor list, the first page always opens the shared videos
        if ((AdsImageInfo.TYPE_VIRTUAL_ACTOR == resourceType)) {
          intent = new Intent(context, ActorGroupActivity.class);
          context.startActivity(intent);
        } else if (i == 0) {
          intent = new Intent(context, ShareVideosActivity.class);
          context.startActivity(intent);
        } else {
          SkyWingLog.logDebug("resourceId=" + info.getResourceId());
          // Only types 1 and 2 produce a FileInfo. Any other type gets the toast, so detailClass is
          // never null when an Intent is built.
          FileInfo fileInfo = findFileInfo(info);
          Class<?> detailClass = null;
          switch (resourceType) {
            case AdsImageInfo.TYPE_GAME:
              detailClass = GameDetailActivity.class;
              break;
            case AdsImageInfo.TYPE_VIDEO:
              detailClass = VideoDetailActivity.class;
              break;
          }
          if (fileInfo == null) {
            Toast.makeText(context, context.getString(R.string.no_more_detail),Toast.LENGTH_SHORT).show();
          } else {
            intent = new Intent(context, detailClass);
            intent.putExtra("fileInfo", fileInfo);
            context.startActivity(intent);
          }
        }
      }

      // Looks the id up in the AllFileList catalogue first; on a miss it builds a stub named by
      // the remark or a default string. For example, an uncached video ad with id 42 and an empty
      // remark gives a FileInfo named with R.string.video and vid 42.
      private FileInfo findFileInfo(AdsImageInfo info) {
        int resourceId = info.getResourceId();
        FileInfo fileInfo = null;
        String remark = info.getRemark();
        switch (info.getResourceType()) {
          case AdsImageInfo.TYPE_GAME:
            fileInfo = AllFileList.getIns().getGame(resourceId);
            if (fileInfo == null) {
              fileInfo = new FileInfo();
              fileInfo.setName(TextUtils.isEmpty(remark) ? context.getString(R.string.game) : remark);
              fileInfo.setVersionId(resourceId);
            }
            break;
          case AdsImageInfo.TYPE_VIDEO:
            fileInfo = AllFileList.getIns().getVideo(resourceId);
            if (fileInfo == null) {
              fileInfo = new FileInfo();
              fileInfo.setName(TextUtils.isEmpty(remark) ? context.getString(R.string.video) : remark);
              fileInfo.setVid(resourceId);
            }
            break;
        }
        return fileInfo;
      }
    });
    return itemView;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself as the key, so identity comparison is enough.
    return view == object;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  @Override
  public Parcelable saveState() {
    // No pager state is kept, and restoreState ignores whatever it is given.
    return null;
  }

  @Override
  public void startUpdate(View view) {
  }
}
