/*
 * Shows one game ad as a clickable image page. newInstance stores the ad under a fixed key,
 * onCreate reads it back and builds the image loader, and onCreateView returns a cached ImageView
 * holding the ad picture. A tap opens the virtual actor page for that type. For every other type
 * it looks up the FileInfo by resource id and opens the game detail page with it, or shows a toast
 * when none is found.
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
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.vitualactor.VirtualActorActivity;

public class GameAdsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Every instance stores its ad under this same name; that works because each fragment has its
	 * own arguments bundle.
	 */
	private static String argKey = "GameAdsFragment";
	private AdsImageInfo imageInfo;

	private LazyImageLoader imageLoader;

	/**
	 * Kept from the first onCreateView so later calls reuse the same ImageView.
	 */
	private View contentView;

	public static GameAdsFragment newInstance(AdsImageInfo imageInfo) {
		GameAdsFragment adsFragment = new GameAdsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(argKey, imageInfo);
		adsFragment.setArguments(bundle);
		SkyWingLog.logDebug("----GameAdsFragment-imageUrl=" + imageInfo.getUrl()+":resourceId="+imageInfo.getResourceId());
		return adsFragment;
	}

	@Override
	public void onClick(View v) {
		// Type 5 opens the virtual actor page.
		if(AdsImageInfo.TYPE_VIRTUAL_ACTOR == imageInfo.getResourceType()){
			Intent actorIntent  = new Intent(this.getActivity(), VirtualActorActivity.class);
			this.getActivity().startActivity(actorIntent);
		}else{
			int resourceId = imageInfo.getResourceId();
			SkyWingLog.logDebug("resourceId=" + resourceId);
			// Every type other than virtual actor goes to the game detail page; this lookup
			// decides whether that page can open.
			FileInfo fileInfo = AllFileList.getIns().getFileInfo(resourceId);
			if(fileInfo == null){
				Toast.makeText(this.getActivity(), this.getString(R.string.no_more_detail), Toast.LENGTH_SHORT).show();
				return ;
			}
			Intent intent = new Intent(this.getActivity(), GameDetailActivity.class);
			intent.putExtra("fileInfo", fileInfo);
			this.getActivity().startActivity(intent);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageInfo = (AdsImageInfo) getArguments().getSerializable(argKey);
		// A missing ad leaves imageLoader null, so onCreateView depends on newInstance having
		// stored an ad.
		if (imageInfo != null) {
			SkyWingLog.logDebug("======ResourceId=" + imageInfo.getResourceId());
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(argKey))
				;
			imageLoader = new LazyImageLoader(this.getActivity()
					.getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SkyWingLog.logDebug("mImageInfo.id=" + imageInfo.getResourceId());
		// The cached view is removed from its old container so it can be returned and attached
		// again.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null){
				parent.removeView(contentView);
			}
			
		} else {
			ImageView image = new ImageView(this.getActivity());
			imageLoader.displayImageWithDefault(imageInfo.getUrl(), image,
					R.drawable.ic_ads_default);
			image.setOnClickListener(this);
			contentView = image;
		}
		return contentView;
	}
}
