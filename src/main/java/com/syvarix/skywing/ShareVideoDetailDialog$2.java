package com.syvarix.skywing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.ArrayList;
import java.util.List;

class ShareVideoDetailDialog$2 extends JsonHttpResponseHandler {
	ShareVideoDetailDialog dialog;

	/**
	 * Returns an empty list, never null, when openVideoCommentList is missing or empty.
	 */
	protected List<Comment> parseComments(JSONObject result) {
		List<Comment> vlist = new ArrayList<Comment>();
		JSONArray array = result.getJSONArray("openVideoCommentList");
		if (array != null && !array.isEmpty()) {
			// The array is turned back into text and reparsed into Comment objects.
			vlist = JSON.parseArray(array + "", Comment.class);
		}
		return vlist;
	}

	@Override
	public void onSuccess(JSONObject result) {

		SkyWingLog.logDebug("share commentlist=" + result);

		JSONObject returnDto = result.getJSONObject("returnDto");
		String errorContent = this.dialog.context.getString(R.string.failed);
		if (returnDto != null) {
			String errorCode = returnDto.getString("returnCode");
			errorContent = returnDto.getString("returnDesc");
			boolean success = returnDto.getBooleanValue("status");
			if ("10012".equals(errorCode)) {
				success = true;
			}

			// The comments are applied whenever returnDto exists, whatever the status is.
			List<Comment> comments = parseComments(result);

			dialog.commentAdapter.setComments(comments);
			// The shown count is the number of parsed comments, not a server total.
			dialog.video.setCommentsTimes(comments.size());
			dialog.commentCount.setText(this.dialog.video.getCommentsTimes() + " 条评论");

		}

	}

	@Override
	public void onFailure(Throwable error, String content) {
		SkyWingLog.logError("comment failed content=" + content);
	}

}
