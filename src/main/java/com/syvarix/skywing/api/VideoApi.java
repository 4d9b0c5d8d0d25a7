/*
 * Wraps the video endpoints of the server: each method sends one GET or POST made by buildUrl and
 * params, keyed by vid, and leaves the JSON reply to the caller's handler.
 */
package com.syvarix.skywing.api;

import com.syvarix.framework.http.JsonHttpResponseHandler;

/** Videos: pages, detail, comments, download counts and the video ads. */
public class VideoApi extends BaseApi {

	/**
	 * A null keyword is left out of the request.
	 */
	public void searchVideos(String keyword, int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/video/list.do"),
				params("keyword", keyword, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	/** type: the resource type of the ads (2 videos); position: the ad position, -1 for all. */
	public void getAds(int type, int position, JsonHttpResponseHandler responseHandler) {
		// position is an int, so it is always sent, -1 included; GameApi.getAds uses the same ads
		// endpoint and sends no position.
		httpClient.get(buildUrl("/app/ads/list.do"), params("type", type, "position", position), responseHandler);
	}

	public void getVideoById(int vid, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/video/detail.do"), params("vid", vid), responseHandler);
	}

	public void getVideoComments(int vid, int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/video/comments.do"),
				params("vid", vid, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	public void sendVideoComment(int vid, String comment, int score, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/video/comment.do"),
				params("vid", vid, "comment", comment, "score", score), responseHandler);
	}

	/**
	 * Posts only the vid; no file is fetched here.
	 */
	public void reportDownload(int vid, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/video/download.do"), params("vid", vid), responseHandler);
	}
}
