/*
 * Shows one advertisement as a full-size image page. newInstance stores the AdsImageInfo in the
 * fragment arguments, and onCreate reads it back and creates the image loader. onCreateView builds
 * the ImageView only once and returns the cached view on later calls. A tap on the image either
 * opens the shared-videos list or opens the game detail for the FileInfo registered under the ad's
 * resource id. A toast is shown when no such file is known.
 */
package com.syvarix.skywing.video;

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

public class MainAdsFragmet extends Fragment implements View.OnClickListener{

	private AdsImageInfo currentInfo;
	/**
	 * Serves as both the argument key for the ad info and the log prefix.
	 */
	private static String tag = "AdsFragmet";
	private LazyImageLoader imageLoader;
	/**
	 * Cached image view, reused when the fragment's view is created again.
	 */
	private View rootView;

	
	public static MainAdsFragmet newInstance(AdsImageInfo info) {
		MainAdsFragmet fragmet = new MainAdsFragmet();
		Bundle bundle = new Bundle();
		// The info must be Serializable to go into the Bundle; onCreate reads it back under the
		// same key.
		bundle.putSerializable(tag , info);
		
		fragmet.setArguments(bundle);
		
		SkyWingLog.logDebug("----" + tag + "-imageUrl="
				+ info.getUrl() + ":resourceId=" + info.getResourceId());
		return fragmet;
	}

	@Override
	public void onClick(View v) {
		// The ad is taken from the clicked view's tag, set in onCreateView, rather than from the
		// arguments.
		currentInfo = (AdsImageInfo) v.getTag();
		if (AdsImageInfo.TYPE_SHARE_VIDEO == currentInfo.getResourceType()) {
			Intent intent = new Intent(getActivity(), ShareVideosActivity.class);
			getActivity().startActivity(intent);
			
		} else {
			int resourceId = currentInfo.getResourceId();
			SkyWingLog.logDebug("resourceId=" + resourceId);
			// Only ads of other types reach this lookup; a resource id with no known file falls
			// into the toast branch below.
			FileInfo fileInfo = AllFileList.getIns().getFileInfo(resourceId);
			if (fileInfo == null) {
				Toast.makeText(getActivity(), getString(R.string.no_more_detail),
						Toast.LENGTH_SHORT).show();
				
			} else {
				Intent intent = new Intent(getActivity(),
						GameDetailActivity.class);
				intent.putExtra("fileInfo", fileInfo);
				getActivity().startActivity(intent);
			}
		}
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments exist only when the fragment was made through newInstance; the loader is
		// created only when an ad was stored.
		currentInfo = (AdsImageInfo) getArguments().getSerializable(tag);
		if (null != currentInfo) {
			SkyWingLog.logDebug("======ResourceId=" + currentInfo.getResourceId());
			
			imageLoader = new LazyImageLoader(getActivity().getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SkyWingLog.logDebug("mImageInfo.id=" + currentInfo.getResourceId());
	
		// A view can have only one parent, so the cached view is detached from its old container
		// before it is returned again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {

			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// Share-video ads show their own placeholder while loading, and every other ad type
			// shows the generic one.
			int drawable =  AdsImageInfo.TYPE_SHARE_VIDEO == currentInfo.getResourceType() ? R.drawable.sharevideo_ad : R.drawable.ic_ads_default;
			imageLoader.displayImageWithDefault(currentInfo.getUrl(), imageView, drawable);
			imageView.setOnClickListener(this);
			// The tag carries the ad info to onClick.
			imageView.setTag(currentInfo);
			
			rootView = imageView;
		}
		return rootView;
	}

}
