/*
 * Base for ad pages whose subclass supplies only the arguments key through getKey;
 * ActorAdsFragment is one such page. onCreate reads the ad under that key and, when one is
 * present, builds the image loader. onCreateView builds one clickable ImageView and caches it.
 * onClick re-reads the ad from the arguments and routes by type as AdsFragment does, except that
 * the game and video detail pages receive the ad itself under ads_resource rather than a FileInfo.
 */
package com.syvarix.skywing.widget.viewpager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.VideoDetailActivity;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.video.ShareVideosActivity;
import com.syvarix.skywing.vitualactor.VirtualActorActivity;

public abstract class BaseAdsFragment extends Fragment implements View.OnClickListener {
	/**
	 * This page's ad, read from its own arguments in onCreate.
	 */
	private AdsImageInfo imageInfo;

	/**
	 * Created in onCreate only when an ad was found; it is used once to load the picture into the
	 * cached view.
	 */
	private LazyImageLoader imageLoader;

	/**
	 * The ImageView from the first onCreateView, returned again on later calls.
	 */
	private View contentView;
	
	/** Key under which the ads info is stored in the arguments. */
	public abstract String getKey();

	@Override
	public void onClick(View v) {
		String key = this.getKey();
		// Re-read from this fragment's own arguments.
		imageInfo = (AdsImageInfo) getArguments().getSerializable(key);
		SkyWingLog.logDebug("key=" + key+"type="+imageInfo.getResourceType());
		// Type 5 opens the virtual actor page, type 6 the shared videos page.
		if(AdsImageInfo.TYPE_VIRTUAL_ACTOR == imageInfo.getResourceType()){
			Intent actorIntent  = new Intent(this.getActivity(), VirtualActorActivity.class);
			this.getActivity().startActivity(actorIntent);
		}else if(AdsImageInfo.TYPE_SHARE_VIDEO == imageInfo.getResourceType()){
			Intent shareVideosIntent  = new Intent(this.getActivity(), ShareVideosActivity.class);
			this.getActivity().startActivity(shareVideosIntent);
		}else{	
			int resourceId = imageInfo.getResourceId();
			SkyWingLog.logDebug("resourceId=" + resourceId);
			// This lookup only decides whether a detail page can open; the intent below carries
			// the ad, not the FileInfo.
			if(AllFileList.getIns().getFileInfo(resourceId) == null){
				Toast.makeText(this.getActivity(), this.getString(R.string.no_more_detail), Toast.LENGTH_SHORT).show();
				return ;
			}
			Intent intent = null;
			Class<?> intentClass = null;
			// Type 1 is a game, type 2 a video.
			switch (imageInfo.getResourceType()) {
			case AdsImageInfo.TYPE_GAME:
				intentClass = GameDetailActivity.class;
				break;
			case AdsImageInfo.TYPE_VIDEO:
				intentClass = VideoDetailActivity.class;
				break;
			default:
				// Other types have no detail page either.
				Toast.makeText(this.getActivity(), this.getString(R.string.no_more_detail), Toast.LENGTH_SHORT).show();
				return ;
			}
			
			intent = new Intent(this.getActivity(), intentClass);
			intent.putExtra("ads_resource", imageInfo);
			this.getActivity().startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String key = this.getKey();
		imageInfo = (AdsImageInfo) getArguments().getSerializable(key);
		// With no ad under the key, imageLoader stays null. onCreateView reads both imageInfo and
		// the loader, so the arguments must hold an ad before the view is created.
		if (imageInfo != null) {
			SkyWingLog.logDebug("======id=" + imageInfo.getResourceId());
			imageLoader = new LazyImageLoader(this.getActivity()
					.getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SkyWingLog.logDebug("mImageInfo.id=" + imageInfo.getResourceId());
		// A reused view must first leave its old parent, because a view can have only one parent.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null){
				parent.removeView(contentView);
			}
			
		} else {
			ImageView image = new ImageView(this.getActivity());
			// ic_ads_default is the drawable passed along with the ad url.
			imageLoader.displayImageWithDefault(imageInfo.getUrl(), image,R.drawable.ic_ads_default);
			image.setOnClickListener(this);
			contentView = image;
		}
		return contentView;
	}

}
