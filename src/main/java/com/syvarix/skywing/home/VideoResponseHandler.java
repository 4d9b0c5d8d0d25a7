/*
 * Posts a successful response to the owner's looper thread with requestType as the message type,
 * so one class can serve each list type; failures are only logged, with no cached fallback.
 */
package com.syvarix.skywing.home;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.util.SkyWingLog;

class VideoResponseHandler extends JsonHttpResponseHandler {
	HomeAdsFunc owner;
	int requestType;
	@Override
	public void onSuccess(JSONObject response) {
		SkyWingLog.logDebug("threadname="+Thread.currentThread().getName());
		owner.looperThread.handler.obtainMessage(requestType, response).sendToTarget();
	}
	@Override
	public void onFailure(Throwable e) {
		SkyWingLog.logError("load video error");
	}
}
