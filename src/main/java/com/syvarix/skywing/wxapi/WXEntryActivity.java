/*
 * Receives WeChat SDK callbacks and runs the sign-in chain that starts from them. The intent from
 * onCreate or onNewIntent goes to the SDK, which calls onResp. An accepted auth response supplies
 * a code for WeChatApi.getAccessToken. tokenHandler then requests the profile, and userInfoHandler
 * passes it to uploadWechatLogin, which posts to UserApi. Every HTTP failure, and the final server
 * answer, ends in a toast and finish().
 */
package com.syvarix.skywing.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.util.SkyWingLog;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxApi;
	private TextView statusView;
	WeChatApi weChatApi;
	private UserApi userApi;

	/**
	 * Second step: reads access_token and openid from the token reply and passes both to the
	 * profile request.
	 */
	private JsonHttpResponseHandler tokenHandler = new JsonHttpResponseHandler(){
		@Override
		public void onFailure(Throwable e) {
			SkyWingLog.logError("get token failed =" + e.getMessage());
			showMessageAndFinish(getString(R.string.login_failed));
		}

		@Override
		public void onSuccess(JSONObject response) {
			SkyWingLog.logDebug("get token success");
			String accessToken = response.getString("access_token");
			String openId = response.getString("openid");
			weChatApi.getUserInfo(accessToken, openId, userInfoHandler);
		}
	};

	/**
	 * Third step: reads the profile and forwards it to uploadWechatLogin, but only when openid is
	 * non-empty; otherwise the login ends as failed.
	 */
	JsonHttpResponseHandler userInfoHandler = new JsonHttpResponseHandler() {
		@Override
		public void onFailure(Throwable e) {
			SkyWingLog.logError("get userInfo failed =" + e.getMessage());
			showMessageAndFinish(getString(R.string.get_userinfo_failed));
		}

		@Override
		public void onSuccess(JSONObject response) {
			SkyWingLog.logDebug("get userInfo success =" + response);
			String userName = response.getString("nickname");
			String headImageUrl = response.getString("headimgurl");
			String openId = response.getString("openid");
			int infoValue = response.getIntValue("");
			String unionId = response.getString("unionid");

			if (TextUtils.isEmpty(openId) == false) {
				uploadWechatLogin(openId, userName, headImageUrl, headImageUrl, infoValue, unionId);
			} else {
				showMessageAndFinish(getString(R.string.get_userinfo_failed));
			}

		}

	};

	/**
	 * Final step of each login outcome: shows msg as a long toast, then closes the activity.
	 */
	private void showMessageAndFinish(String msg) {
		showToast(msg);
		finish();
	}

	final void uploadWechatLogin(String openId, String userName, String imageUrl, String avather_url, int infoValue, String unionId) {
		// Whole seconds since the epoch, sent as a string; for example 12345 ms becomes 12.
		Long timeStap = System.currentTimeMillis()/ 1000;
		userApi.postUnionLogin(3, openId,userName,imageUrl, avather_url,new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable e) {
				Toast.makeText(WXEntryActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
				SkyWingLog.logDebug("upload wechat failed=" +e.toString());
				showMessageAndFinish(getString(R.string.login_failed));
			}

			@Override
			public void onSuccess(JSONObject response) {
				SkyWingLog.logDebug("upload wechat response=" +response);
				boolean wxLoginSuccess = false;
				int resultId = R.string.login_failed;
				// Success needs a returnDto object whose status is true; a missing returnDto keeps
				// the default failed result.
				JSONObject json = response.getJSONObject("returnDto");
				if(json!=null) {
					SkyWingLog.logDebug("wechat login returnCode=" + json.getString("returnCode")+":returnDesc="+json.getString("returnDesc"));
					wxLoginSuccess = json.getBooleanValue("status");
				}

				if (wxLoginSuccess) {
					resultId = R.string.login_success;
				}
				// finish() only marks the activity to close, so the broadcast below still runs; it
				// goes out only from this success callback, never from onFailure.
				showMessageAndFinish(getString(resultId));
				sendLoginBroadcast(wxLoginSuccess);
			}

		}, timeStap.toString(), infoValue, unionId);
	}

	/**
	 * Tells receivers of the LoginSuccess action, through the boolean extra wechatLogin, whether
	 * the server accepted the login.
	 */
	private void sendLoginBroadcast(boolean wxLoginSuccess) {
		Intent intent = new Intent("com.syvarix.skywing.LoginSuccess");
		intent.putExtra("wechatLogin", wxLoginSuccess);
		sendBroadcast(intent);
	}
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	@Override
	public void onReq(BaseReq req) {
		SkyWingLog.logDebug("req=" +req.toString());
		switch (req.getType()) {
			default:
				break;
		}
	}

	/**
	 * Pay-type responses only get a dialog with the message and code. Other types are read as
	 * sign-in results. Denied or cancelled ends with a message, ERR_OK starts the token exchange,
	 * and any other errCode matches no case, which leaves the activity open.
	 */
	@Override
	public void onResp(BaseResp resp) {
		SkyWingLog.logDebug("resp=" + resp.toString());
		if (resp != null) {
			SkyWingLog.logDebug("errCode = " + resp.errCode);
			if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("");
				builder.setMessage(getString(R.string.pay_result_callback_msg,resp.b+";code="+ String.valueOf(resp.errCode)));
				builder.show();
			} else {
				String resultMessage = "";
				if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
					SkyWingLog.logDebug("onPayFinish,errCode=" + resp.errCode);

				}
				resultMessage = resp.b;
				switch (resp.errCode) {

					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						resultMessage = getString(R.string.access_denied);
						showMessageAndFinish(resultMessage);
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						resultMessage = getString(R.string.cancel);
						showMessageAndFinish(resultMessage);
						break;
					case BaseResp.ErrCode.ERR_OK:
						// Assumes a non-pay ERR_OK response is a SendAuth.Resp; any other response
						// type would throw ClassCastException here.
						SendAuth.Resp sendResp = (SendAuth.Resp) resp;
						String code = sendResp.e;
						weChatApi.getAccessToken(code,tokenHandler);
						SkyWingLog.logDebug("get code result=" + "");
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusView = new TextView(this);
		statusView.setText("");
		setContentView(statusView);
		userApi = new UserApi();
		weChatApi = new WeChatApi();
		// handleIntent parses the intent that started this activity and calls back onReq or onResp
		// on this instance.
		wxApi = WXAPIFactory.createWXAPI(this, "", false);
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest launch when the existing instance is
		// reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
		SkyWingLog.logDebug(intent.getAction());
	}
}
