/*
 * Reads a device's pushed messages from the server, either a page of them or a single one by id;
 * each call carries the device token.
 */
package com.syvarix.skywing.api;

import com.syvarix.framework.http.JsonHttpResponseHandler;

/** Pushed messages of a device: a page of them and one message. */
public class MessagePushApi extends BaseApi {

	/**
	 * Takes pageSize before pageIndex; both are sent by name, so only callers depend on this
	 * order.
	 */
	public void searchFeedback(String deviceToken, int pageSize, int pageIndex, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/message/list.do"),
				params("deviceToken", deviceToken, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	public void getFeedbackDetail(int messageId, String deviceToken, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/message/detail.do"), params("id", messageId, "deviceToken", deviceToken),
				responseHandler);
	}
}
