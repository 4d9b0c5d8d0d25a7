/*
 * Shows the home page in a web view with a JavaScript interface and a progress bar. It loads the
 * portal's main redirect with the app's version code in the query and in the request headers. A
 * handler takes data by message code: code 0 carries a list of ads for the view pager and its line
 * indicator, and codes 1 to 4 carry video lists for the four video adapters. The handler is passed
 * to HomeAdsFunc when the view is first built.
 */
package com.syvarix.skywing.widget.viewpager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.widget.viewpagerindicator.LinePageIndicator;
import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.VideoAdapter;
import com.syvarix.skywing.home.HomeAdsFunc;
import com.syvarix.skywing.home.HomeJSInterface;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.video.ViewPageAdapter;
import com.syvarix.skywing.widget.CustomWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	private View rootView;
	private CustomWebView webView;
	private ProgressBar progressBar;

	ViewPager viewPager;

	LinePageIndicator pageIndicator;

	VideoAdapter firstVideoAdapter;
	VideoAdapter secondVideoAdapter;
	VideoAdapter thirdVideoAdapter;
	VideoAdapter fourthVideoAdapter;

	/**
	 * Message objects are used as raw lists, so each list's element type is left to the sender.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			SkyWingLog.logDebug("msg.key=" + what);

			List adsList = null;
			List videoList = null;
			ViewPageAdapter pageAdapter = null;
			
			switch (what) {
			case 0:
				adsList = (List) msg.obj;
				pageAdapter = new ViewPageAdapter(getActivity(), adsList);
				viewPager.setAdapter(pageAdapter);
				pageIndicator.setViewPager(viewPager);
				break;

			case 1:
				videoList = (List) msg.obj;

				firstVideoAdapter.setFiles(videoList);
				break;
			case 2:
				videoList = (List) msg.obj;

				secondVideoAdapter.setFiles(videoList);
				break;

			case 3:
				videoList = (List) msg.obj;

				thirdVideoAdapter.setFiles(videoList);
				break;

			case 4:
				videoList = (List) msg.obj;

				fourthVideoAdapter.setFiles(videoList);

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Built with the view, once the fragment is attached, so that it gets the activity as its context.
	 */
	private HomeAdsFunc adsFunc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates the view and builds adsFunc. Later calls reuse both, after
		// removing the view from its old parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.home_fragment, container,
					false);
			adsFunc = new HomeAdsFunc(handler, getActivity());
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		// The web view is set up and reloaded on every call, including calls that reuse the kept
		// view.
		webView = (CustomWebView)rootView.findViewById(R.id.market_wv);		
		webView.setJSInterface(new HomeJSInterface(getActivity(), webView));
		progressBar = (ProgressBar)rootView.findViewById(R.id.load_page_progress);
		webView.setProgressBar(progressBar);
		
		int versionCode = SkyWingApplication.getInstance().getVersionCode();
		StringBuffer buffer = new StringBuffer();
		buffer.append("https://www.vrportal.example").append("/portal/androidIntf/redirectMain.do?version=")
				.append(versionCode);
		// The two version codes come from two application singletons: the query uses
		// SkyWingApplication's and the header uses QApplication's.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("app_client_version",
				String.valueOf(QApplication.getInstance().getVersionCode()));
		headers.put("app_client_platform", "android");
		webView.loadUrl(buffer.toString(), headers);

		return rootView;
	}
}
