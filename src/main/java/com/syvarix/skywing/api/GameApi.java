/*
 * Wraps the game endpoints of the server: each method sends one GET or POST built from buildUrl
 * and params and leaves the JSON reply to the caller's handler. Paged calls send pageIndex and
 * pageSize by name.
 */
package com.syvarix.skywing.api;

import com.syvarix.framework.http.JsonHttpResponseHandler;

/** Games (app versions): pages, detail, comments, download counts and the game ads. */
public class GameApi extends BaseApi {

	/**
	 * A null keyword is left out of the request by params.
	 */
	public void searchApps(String keyword, int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/game/list.do"),
				params("keyword", keyword, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	/** type: the resource type of the ads, 1 for games. */
	public void getAds(int type, JsonHttpResponseHandler responseHandler) {
		// Uses the same ads endpoint as VideoApi.getAds but sends no position.
		httpClient.get(buildUrl("/app/ads/list.do"), params("type", type), responseHandler);
	}

	public void getAppVersion(int versionId, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/game/detail.do"), params("versionId", versionId), responseHandler);
	}

	public void getAppComments(int versionId, int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/game/comments.do"),
				params("versionId", versionId, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	/**
	 * score goes as its decimal text; a null comment is left out of the request.
	 */
	public void sendAppComment(int versionId, String comment, int score, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/game/comment.do"),
				params("versionId", versionId, "comment", comment, "score", score), responseHandler);
	}

	public void countAppDownload(int versionId, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/game/download.do"), params("versionId", versionId), responseHandler);
	}
}
