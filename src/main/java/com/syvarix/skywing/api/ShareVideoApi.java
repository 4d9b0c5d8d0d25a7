/*
 * Wraps the server's shared-video endpoints; each method sends one request keyed by the video's id
 * and passes the JSON reply to the caller's handler.
 */
package com.syvarix.skywing.api;

import com.syvarix.framework.http.JsonHttpResponseHandler;

/** Videos that users share: pages, detail, comments and download counts. */
public class ShareVideoApi extends BaseApi {

	/**
	 * A null keyword is left out, so the server then gets only the paging values.
	 */
	public void searchVideos(String keyword, int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/share/list.do"),
				params("keyword", keyword, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	public void getVideoDetail(int id, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/share/detail.do"), params("id", id), responseHandler);
	}

	public void getVideoComments(int id, int pageIndex, int pageSize, JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/share/comments.do"),
				params("id", id, "pageIndex", pageIndex, "pageSize", pageSize), responseHandler);
	}

	/**
	 * A comment and its score go as one POST; a null comment is dropped from the parameters.
	 */
	public void addVideoComment(int id, String comment, int score, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/share/comment.do"),
				params("id", id, "comment", comment, "score", score), responseHandler);
	}

	/**
	 * Posts only the id; no file is fetched here.
	 */
	public void recordVideoDownload(int id, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/share/download.do"), params("id", id), responseHandler);
	}
}
