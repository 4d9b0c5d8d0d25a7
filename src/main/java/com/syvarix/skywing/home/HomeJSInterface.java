/*
 * Exposes methods that JavaScript in a CustomWebView calls to open native screens from the home
 * page. The video and app detail calls and openUserVideo post their work to the activity's UI
 * thread with runOnUiThread. The detail calls look the id up in AllFileList and, if it is unknown,
 * still open the screen with a FileInfo holding only that id.
 */
package com.syvarix.skywing.home;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.VideoDetailActivity;
import com.syvarix.skywing.mall.SkyWingMarketActivity;
import com.syvarix.skywing.mall.SkyWingWebViewActivity;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.video.ShareVideosActivity;
import com.syvarix.skywing.widget.BaseJSInterface;
import com.syvarix.skywing.widget.CustomWebView;

public class HomeJSInterface extends BaseJSInterface {
	Activity activity;
	public HomeJSInterface(Activity activity,CustomWebView webview) {
		super(activity,webview);
		this.activity = activity;
	}
	/**
	 * Starts cls from the held activity with no extras.
	 */
	final void launchActivity(Class<?> cls){
		Intent intent = new Intent(activity,cls);
		activity.startActivity(intent);
	}
	@JavascriptInterface
	public void openVideoDetail(final String videoId) {
		// 打开视频详情
		if(!TextUtils.isEmpty(videoId)){
			SkyWingLog.logDebug("vid="+videoId);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// An id with non-digits is dropped without a message, and a digit string
					// beyond int range makes Integer.valueOf throw.
					if(TextUtils.isDigitsOnly(videoId)){
						FileInfo info;
						int vid = Integer.valueOf(videoId);
						info = AllFileList.getIns().getFileInfo(vid);
						// An unknown id still opens the detail screen, with a FileInfo that
						// carries only vid.
						if(info == null){
							SkyWingLog.logDebug("vid="+videoId+" not exist");
							info = new FileInfo();
							info.setVid(vid);
						}
						Intent intent = new Intent(activity,VideoDetailActivity.class);
						intent.putExtra("fileInfo", info);
						activity.startActivity(intent);
					}
				}
			});
		}
	}
	@JavascriptInterface
	public void openAppDetail(final String appId) {
		if(!TextUtils.isEmpty(appId)){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(TextUtils.isDigitsOnly(appId)){
						FileInfo info;
						int versionId = Integer.valueOf(appId);
						// The app id is looked up through the same getFileInfo call as video ids,
						// and only versionId is set when it is missing.
						info = AllFileList.getIns().getFileInfo(versionId);
						if(info == null){
							SkyWingLog.logDebug("versionId="+appId+" not exist");
							info = new FileInfo();
							info.setVersionId(versionId);
						}
						Intent intent = new Intent(activity,GameDetailActivity.class);
						intent.putExtra("fileInfo", info);
						activity.startActivity(intent);
					}
				}
			});
		}
	}
	@JavascriptInterface
	public void loadShop() {
		// 加载商城
		launchActivity(SkyWingMarketActivity.class);
	}
	@JavascriptInterface
	public void loadUrl(String url) {
		// 跳转到URL
		if(!TextUtils.isEmpty(url)){
			// The url is passed on unchanged in the "url" extra.
			Intent intent = new Intent(activity,SkyWingWebViewActivity.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		}
	}
	@JavascriptInterface
	public void openUserVideo() {
		// 跳转到用户视频区
		SkyWingLog.logDebug("openUserVideo=");
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				launchActivity(ShareVideosActivity.class);
			}
		});
	}
	@JavascriptInterface
	public void toMojing() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
}
