/*
 * Runs a dedicated looper thread named "AdsThread" that turns home-screen JSON into model lists
 * and posts them to the caller's handler: ads images as type 0 and four file lists as types 1 to
 * 4. Network callbacks post a JSONObject, or for failed ads the cached JSON string, to that
 * thread's handler with what set to the type; a message with arg1 == 5 reads that type's cached
 * copy instead. Non-empty results go to the caller with the same what and, when fresh, are written
 * back to the cache under a per-type key. adsLoaded is shared between the ads callback and the
 * looper thread and decides whether ads are cached.
 */
package com.syvarix.skywing.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.api.HomeApi;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.JsonAdvertiseMentInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.ArrayList;
import java.util.List;

public class HomeAdsFunc {
	/**
	 * True after a successful ads response and false after a failed one; the looper thread reads
	 * it in handleAdsResult to decide whether to cache the ads JSON.
	 */
	public boolean adsLoaded;
	/**
	 * Caller's handler; each message's what is the request type, and its obj is a List of
	 * AdsImageInfo for type 0 or of FileInfo for types 1 to 4.
	 */
	Handler handler;
	private Context context;
	private HomeApi api;
	LooperThread looperThread;

	public HomeAdsFunc(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
		this.api = new HomeApi();
		looperThread = new LooperThread();
		// The thread starts at construction, but its handler field is only set once run() has
		// begun, so it can be null for a short time.
		startThread();
	}

	private void startThread() {

		if (looperThread == null) {
			SkyWingLog.logError("mThread == null");
		} else {
			// Calling start() twice on a Thread throws IllegalThreadStateException, which the
			// isAlive check avoids for a running thread.
			if (looperThread.isAlive() == false) {
				looperThread.start();
				SkyWingLog.logDebug("--------Video Thread.start------");
			}
		}
	}

	private class HttpResponseHandler extends JsonHttpResponseHandler {
		int videoType;
		HomeAdsFunc owner;

		@Override
		public void onSuccess(JSONObject response) {
			// This is set before the message is posted, so handleAdsResult treats the response as
			// fresh and may cache it.
			owner.adsLoaded = true;
			owner.looperThread.handler.obtainMessage(videoType, response)
					.sendToTarget();
		}

		@Override
		public void onFailure(Throwable e) {
			SkyWingLog.logError("Video type=" + videoType, e);
			// Only type 0 has a fallback key; for any other type cacheKey stays empty and the
			// caller's handler gets no message.
			String cacheKey = "";

			// ads images fall back to the cached list
			if (videoType == 0) {
				cacheKey = "video_ads_list";
			}
			// Setting this to false stops handleAdsResult from saving the cached JSON again when
			// it is replayed.
			owner.adsLoaded = false;

			if (!TextUtils.isEmpty(cacheKey)) {
				// The string is posted without arg1 5 and is parsed by toJsonObject; if it is
				// null, no JSONObject results and dispatchResult sends nothing.
				String json = FileUtil.getString(cacheKey);
				owner.looperThread.handler.obtainMessage(videoType, json)
						.sendToTarget();
			}
		}
	}

	class LooperThread extends Thread {
		/**
		 * Assigned inside run() after Looper.prepare(), so it stays null until the thread is
		 * running.
		 */
		public Handler handler;
		/**
		 * A new list is made for each ads message, so a list handed to the caller's handler is
		 * never changed afterwards.
		 */
		List<AdsImageInfo> imageList = new ArrayList<AdsImageInfo>();

		@Override
		public void run() {
			Thread.currentThread().setName("AdsThread");
			Looper.prepare();
			// The no-argument Handler binds to the looper prepared just above, so all parsing and
			// file writes run on this thread.
			handler = new Handler() {

				// Uses the same keys dispatchResult saves under; type 0 and unknown types leave
				// json null.
				private JSONObject loadLocalJson(int msgType) {
					String json = null;

					switch (msgType) {
					case 1:
						json = FileUtil.getString("home_re_video_list");
						break;

					case 3:
						json = FileUtil.getString("home_game_recommend");
						break;

					case 2:
						json = FileUtil.getString("home_thirdd_video");
						break;

					case 4:
						json = FileUtil.getString("home_panaoramic_video");
						break;

					default:
						break;
					}
					
					return JSONObject.parseObject(json);
				}

				// Accepts a JSONObject from a network callback or a String from the cache
				// fallback; any other object, including null, gives null.
				private JSONObject toJsonObject(Object obj) {
					JSONObject jsonObj = null;
					
					if (obj instanceof JSONObject) {
						jsonObj = (JSONObject) obj;
					} else if (obj instanceof String) {
						jsonObj = JSONObject.parseObject((String) obj);
					}
					
					return jsonObj;
				}
				
				// Reads results.videoResults, and a missing level gives an empty list, e.g.
				// {"results":{}} yields no files; jsonObj must be non-null.
				private List<FileInfo> parseVideoList(JSONObject jsonObj) {
					List<FileInfo> fileList = new ArrayList<FileInfo>();
					JSONObject results = null;

					results = jsonObj.getJSONObject("results");
					if (results != null) {
						JSONArray array = results.getJSONArray("videoResults");
						if (array != null) {
							fileList = JSON.parseArray(array.toJSONString(),
									FileInfo.class);
						}
					}
					
					return fileList;
				}
				
				// The game array sits under results.results, unlike the videoResults key used by
				// the video lists.
				private List<FileInfo> parseGameList(JSONObject jsonObj) {
					List<FileInfo> fileList = new ArrayList<FileInfo>();
					JSONObject results = null;

					results = jsonObj.getJSONObject("results");
					if (results != null) {
						JSONArray array = results.getJSONArray("results");
						if (array != null) {
							fileList = JSON.parseArray(array.toJSONString(),
									FileInfo.class);
						}
					}
					
					return fileList;
				}
				
				// Flattens each ad's comma-separated imgs into one AdsImageInfo per URL, all
				// sharing that ad's outTime, remark, resourceId and type; imgs "a.jpg,b.jpg" gives
				// two entries.
				private void handleAdsResult(boolean status, JSONObject jsonObj) {
					if (status) {
						JSONObject resultObj = jsonObj.getJSONObject("resultObj");
						if (resultObj != null) {
							JSONArray results = resultObj.getJSONArray("results");
							if (results != null) {
								// results + "" turns the array back into JSON text for parseArray.
								for (JsonAdvertiseMentInfo info : JSON.parseArray(results + "", JsonAdvertiseMentInfo.class)) {
									String[] arr = info.getImgs().split(",");
									for (int i = 0; i < arr.length; i++) {
										AdsImageInfo imageInfo = new AdsImageInfo();
										imageInfo.setUrl(arr[i]);
										imageInfo.setOutTime(info.getOutTime());
										imageInfo.setRemark(info.getRemark());
										imageInfo.setResourceId(info.getResourceId());
										imageInfo.setResourceType(info.getType());
										imageList.add(imageInfo);
									}
								}
								
								// Only a fresh response that produced at least one image is
								// cached, so a replayed cache is not rewritten and an empty result
								// cannot replace it.
								if (adsLoaded && !imageList.isEmpty()) {
									FileUtil.saveString("video_ads_list", jsonObj.toJSONString());
								}
								
							}
						}
					} else {
						SkyWingLog.logError("load video ads failed");
					}
				}
				
				// A null jsonObj sends nothing; the returnDto status is checked only for ads, and
				// the list types are parsed whatever it says.
				private void dispatchResult(int msgType, JSONObject jsonObj, boolean uselocal) {
					if (jsonObj != null) {
						JSONObject returnDto = jsonObj.getJSONObject("returnDto");
						String errorMsg = SkyWingApplication.getInstance2().getString(R.string.failed);
						List<FileInfo> fileList = null;
						boolean status = false;
						if (returnDto != null) {
							String code = returnDto.getString("returnCode");
							errorMsg = returnDto.getString("returnDesc");
							
							SkyWingLog.logDebug("returnCode=" + code + ":thread="
									+ Thread.currentThread().getName());
							
							status = returnDto.getBooleanValue("status");
						}
						
						switch (msgType) {
						// ads images
						case 0:
							imageList = new ArrayList<AdsImageInfo>();
							handleAdsResult(status, jsonObj);
							// An empty ads result sends nothing, so the caller hears nothing for
							// this request.
							if (!imageList.isEmpty()) {
								HomeAdsFunc.this.handler.obtainMessage(msgType, imageList)
										.sendToTarget();
							}
							break;

						// 首页推荐列表
						case 1:
							fileList = parseVideoList(jsonObj);

							// A list is forwarded only when non-empty, and the cache is written
							// only for network data, so replaying the cache never rewrites it.
							if (!fileList.isEmpty()) {
								HomeAdsFunc.this.handler.obtainMessage(msgType, fileList).sendToTarget();

								if (!uselocal) {
									FileUtil.saveString("home_re_video_list", jsonObj.toJSONString());
								}
							}
							break;

						// 游戏推荐列表
						case 3:
							// Type 3 uses parseGameList because its array is keyed differently.
							fileList = parseGameList(jsonObj);

							if (!fileList.isEmpty()) {
								HomeAdsFunc.this.handler.obtainMessage(msgType, fileList).sendToTarget();

								if (!uselocal) {
									FileUtil.saveString("home_game_recommend", jsonObj.toJSONString());
								}
							}
							break;

						// 3d热点
						case 2:
							// Types 2 and 4 parse like type 1 and differ only in their cache key;
							// the switch has no default, so other types are ignored.
							fileList = parseVideoList(jsonObj);

							if (!fileList.isEmpty()) {
								HomeAdsFunc.this.handler.obtainMessage(msgType, fileList).sendToTarget();

								if (!uselocal) {
									FileUtil.saveString("home_thirdd_video", jsonObj.toJSONString());
								}
							}
							break;

						// 全景热点
						case 4:
							fileList = parseVideoList(jsonObj);

							if (!fileList.isEmpty()) {
								HomeAdsFunc.this.handler.obtainMessage(msgType, fileList).sendToTarget();

								if (!uselocal) {
									FileUtil.saveString("home_panaoramic_video", jsonObj.toJSONString());
								}
							}
							break;
						}
					}
					
				}
				
				@Override
				public void handleMessage(Message msg) {
					int msgType = msg.what;
					SkyWingLog.logDebug("msg.what=" + msg.what);
					boolean uselocal = false;

					// arg1 == 5 means: read the cached copy instead of msg.obj
					if (msg.arg1 == 5) {
						uselocal = true;
					}
					
					// When reading from the cache, msg.obj is ignored.
					JSONObject jsonObj = uselocal ? loadLocalJson(msgType) : toJsonObject(msg.obj);

					dispatchResult(msgType, jsonObj, uselocal);
				}
			};
			Looper.loop();
		}
	}
}
