/*
 * request sends one GET with platform android. The reply reaches the listener only when returnDto
 * is present with status true; any other reply is dropped.
 */
package com.syvarix.skywing.api;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.version.IVersionApi;
import com.syvarix.framework.version.OnReceiveVersionListener;

/** Asks the server for the latest version of the app and hands it to the listener. */
public class VersionApi extends BaseApi implements IVersionApi {
	private OnReceiveVersionListener listener;

	@Override
	public void setOnReceiveVersionListener(OnReceiveVersionListener listener) {
		this.listener = listener;
	}

	@Override
	public void request() {
		// The listener is read when the reply arrives, so a listener set after request still gets
		// it.
		httpClient.get(buildUrl("/app/version/check.do"), params("platform", "android"), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				JSONObject returnDto = response.getJSONObject("returnDto");
				if (listener != null && returnDto != null && returnDto.getBooleanValue("status")) {
					// The fields come from the top level of the reply, not from returnDto; missing
					// numbers and flags read as 0 and false.
					listener.onReceive(response.getIntValue("versionCode"), response.getString("versionName"),
							response.getString("url"), response.getString("intro"), response.getBooleanValue("isForce"));
				}
			}
		});
	}
}
