/*
 * Posts a successful hot-game response to the owner's looper thread as type 3, where it is parsed
 * as the game list; failures are only logged, so no cached fallback is sent.
 */
package com.syvarix.skywing.home;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.util.SkyWingLog;

class HotGameResponseHandler extends JsonHttpResponseHandler {
	HomeAdsFunc owner;

	@Override
	public void onSuccess(JSONObject response) {
		owner.looperThread.handler.obtainMessage(3,
				response).sendToTarget();
	}

	@Override
	public void onFailure(Throwable e) {
		SkyWingLog.logError("load hot game failed" + e);
	}

}
