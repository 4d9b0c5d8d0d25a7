package com.syvarix.skywing;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.util.SkyWingLog;

/**
 * Handles the video detail response. handleDetail runs only on a true status, and a missing
 * returnDto counts as failure.
 */
class ShareVideoDetailDialog$3 extends JsonHttpResponseHandler {
	ShareVideoDetailDialog dialog;

	@Override
	public void onSuccess(JSONObject data) {
		SkyWingLog.logDebug("share:response=" + data);

		JSONObject returnDto = data.getJSONObject("returnDto");
		String errorInfo = this.dialog.context.getString(R.string.failed);
		boolean status = false;
		if (returnDto != null) {
			String errorCode = returnDto.getString("returnCode");
			errorInfo = returnDto.getString("returnDesc");
			status = returnDto.getBooleanValue("status");
			"10012".equals(errorCode);
		}
		if (status) {
			String returnDesc = this.dialog.context.getString(R.string.success);
			handleDetail(data);
		}

	}

	private void handleDetail(JSONObject data) {
	}

	@Override
	public void onFailure(Throwable error, String content) {
		// A failure is only logged; nothing is shown to the user.
		SkyWingLog.logError("share video detail failed ");
	}

}
