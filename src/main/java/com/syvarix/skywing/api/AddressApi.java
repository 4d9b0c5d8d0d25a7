package com.syvarix.skywing.api;

import com.syvarix.framework.http.JsonHttpResponseHandler;

/** The signed-in user's delivery addresses, a page at a time. */
public class AddressApi extends BaseApi {

	public void getAddress(int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/muserAddress/list.do"),
				params("pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}
}
