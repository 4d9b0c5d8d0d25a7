package com.syvarix.skywing.api;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.R;

/**
 * A JsonHttpResponseHandler made with the screen that uses it. On a not-signed-in reply (returnCode
 * 10012) it asks the user to sign in, as the screens do, then hands the reply on.
 */
public class AuthJsonHandler extends JsonHttpResponseHandler {
	private final Context context;

	public AuthJsonHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		JSONObject returnDto = response.getJSONObject("returnDto");
		if (returnDto != null && "10012".equals(returnDto.getString("returnCode"))) {
			Toast.makeText(context, context.getString(R.string.please_login), Toast.LENGTH_SHORT).show();
		}
		super.onSuccess(statusCode, response);
	}
}
