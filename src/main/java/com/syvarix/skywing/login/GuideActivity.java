/*
 * Serves as the entry screen for signing in: it opens registration or password login, or signs the
 * user in through WeChat, QQ or Weibo. The QQ and Weibo paths fetch the user's profile and post it
 * through userApi.postThirdPartyLogin with uploadHandler, whose success calls onLoginSuccess. The
 * WeChat path only sends an auth request, and this class finishes that login only when
 * loginReceiver gets a broadcast whose wechatLogin extra is true. QQ and Weibo results come back
 * through onActivityResult. The nickName, account and passwd fields are filled during these flows
 * and persisted by saveUserInfo. onCreate must run before any click, because it creates wxApi,
 * ssoHandler and userApi.
 */
package com.syvarix.skywing.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.MainActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.RegisterActivity;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.weibo.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends BaseActivity implements View.OnClickListener,
		WeiboAuthListener, RequestListener {

	@ViewInjector(id = R.id.guide_register_btn, click = true)
	private Button mRegisterBtn;
	@ViewInjector(id = R.id.guide_login_btn, click = true)
	private Button mLoginBtn;
	@ViewInjector(id = R.id.weixin_login_imageBtn, click = true)
	private ImageButton mWeiXinBtn;
	@ViewInjector(id = R.id.qq_login_imageBtn, click = true)
	private ImageButton mQQLoginBtn;
	@ViewInjector(id = R.id.weibo_login_imageBtn, click = true)
	private ImageButton weiboLoginBtn;

	Tencent tencent;
	private IWXAPI wxApi;

	private AuthInfo authInfo;
	private Oauth2AccessToken accessToken;
	private SsoHandler ssoHandler;
	private UsersAPI usersApi;

	UserApi userApi;
	/**
	 * Shared by the Weibo and QQ uploads. On success the user goes to the main screen and is
	 * saved; on failure only a message is shown and this screen stays open.
	 */
	JsonHttpResponseHandler uploadHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, com.alibaba.fastjson.JSONObject response) {
			SkyWingLog.logDebug("upload=" + response);
			onLoginSuccess();
		}

		@Override
		public void onFailure(Throwable error, String content) {

			SkyWingLog.logError(error, "upload", content);
			showMsg("登录失败");

		}

	};

	/**
	 * Sends a Weibo profile with type 1 (QQ uses 2). Only nickName is set here, so saveUserInfo
	 * stores whatever account already holds, which is null unless a QQ upload set it earlier.
	 */
	private void uploadWeiboUser(User user) {

		// weibo gender: "m" is male, anything else counts as female
		nickName = user.screen_name;
		String iconUrl = user.avatar_large;
		String generalIcon = user.avatar_hd;
		// Converts milliseconds to whole seconds by integer division, so 5250 ms becomes 5, and
		// the result is sent as a string.
		Long loginTime = System.currentTimeMillis() / 1000;
		int type = 1;
		int gender = "m".equals(user.gender) ? 1 : 2;
		userApi.postThirdPartyLogin(type, user.id, user.screen_name, iconUrl,
				generalIcon, uploadHandler, loginTime.toString(), gender);
	}

	private void openActivity(Class<?> activityClass) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), activityClass);
		startActivity(intent);
	}

	/**
	 * Written by the upload methods and read by updateSelfData and saveUserInfo. passwd is not
	 * assigned anywhere in this class, so it is saved as null.
	 */
	String nickName;
	String account;
	private String passwd;

	/**
	 * getString throws if any of the four keys is missing, including unionid, which is read but
	 * not used. The empty catch then skips the whole step and tencent is left unchanged.
	 */
	private void saveQqToken(JSONObject jsonObject) {
		try {
			String accessToken = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			String unionId = jsonObject.getString("unionid");
			// The token, expiry and openid must all be non-empty before anything is passed to
			// tencent.
			if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				tencent.a(accessToken, expires);
				tencent.a(openId);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * No result comes back here. In this class the WeChat login finishes only through
	 * loginReceiver.
	 */
	private void loginWithWeChat() {
		if (!wxApi.a()) {
			showMsg(getString(R.string.please_install_wechat));
		} else {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "skywing";
			wxApi.sendReq(req);
		}
	}

	/**
	 * Called from onCreate, so wxApi is non-null before any button can be tapped.
	 */
	private void initWeChat() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * tencent is created on the first tap and reused afterwards. Only the first branch passes
	 * qqUiListener, which receives the token.
	 */
	private void loginWithQq() {

		if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		if (!tencent.a()) {
			SkyWingLog.logDebug("SDKQQAgentPref=FirstLaunch_SDK:"
					+ SystemClock.elapsedRealtime());
			tencent.a(this, "all", qqUiListener);
		} else {
			SkyWingLog.logDebug("openId" + tencent.c());
			tencent.a(this);
		}
	}

	/**
	 * Also used by onActivityResult through Tencent.handleResultData. The token is saved before
	 * the profile is fetched, because fetchQqUserInfo builds its request from
	 * tencent.getQQToken().
	 */
	IUiListener qqUiListener = new BaseUiListener() {

		@Override
		protected void handleResponse(JSONObject response) {
			SkyWingLog.logDebug("qq AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			saveQqToken(response);
			fetchQqUserInfo();
		}
	};

	/**
	 * Returns without doing anything if tencent is null or its check fails. Errors are only logged
	 * and a cancel is ignored, so neither shows anything to the user.
	 */
	final void fetchQqUserInfo() {
		if (tencent == null)
			return;
		if (tencent.a()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					SkyWingLog.logError("QQUserInfo=" + e.c);
				}

				@Override
				public void onComplete(final Object response) {

					SkyWingLog.logDebug("QQUserInfo=" + response);
					if (response != null) {
						// Assumes the SDK delivers the profile as a JSONObject; any other type
						// throws ClassCastException.
						uploadQqUserInfo((JSONObject) response);
					}
				}

				@Override
				public void onCancel() {

				}
			};
			UserInfo info = new UserInfo(this, tencent.getQQToken());
			info.getUserInfo(listener);
		}
	}

	/**
	 * Rejects a null response or an empty JSON object with a message before handleResponse runs.
	 * The base handleResponse does nothing, so subclasses override it to act on the data.
	 */
	class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {

			if (null == response) {
				showMsg("返回为空  登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				showMsg("返回为空 登录失败");
				return;
			}

			handleResponse(jsonResponse);

		}

		protected void handleResponse(JSONObject response) {

		}

		@Override
		public void onError(UiError e) {
			showMsg("QQ Login Error");
		}

		@Override
		public void onCancel() {

			Toast.makeText(
					GuideActivity.this, R.string.toast_auth_canceled,
					Toast.LENGTH_SHORT).show();
			SkyWingLog.logDebug("Auth");
		}
	}

	/**
	 * accessToken is still null when onCreate runs, so the usersApi built here is replaced in
	 * onComplete(Bundle) once a token exists.
	 */
	private void initWeibo() {
		authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		ssoHandler = new SsoHandler(this, authInfo);
		usersApi = new UsersAPI(this, "YOUR_WEIBO_APP_KEY", accessToken);
	}

	/**
	 * Nothing happens without a valid session. The profile reply is delivered to
	 * onComplete(String), because this activity is the RequestListener.
	 */
	private void fetchWeiboUser() {
		if (accessToken != null && accessToken.isSessionValid()) {
			long uid = Long.parseLong(accessToken.getUid());
			usersApi.show(uid, this);
			SkyWingLog.logDebug("weibo uid=" + uid);
		}
	}

	/**
	 * Marks the shared SelfDataHandler state as logged in, copies the fields into it, then writes
	 * them to the private "userInfo" preferences. commit() writes synchronously.
	 */
	private void saveUserInfo() {
		SelfDataHandler.getInstance().setLoggedIn(true);
		updateSelfData();
		SharedPreferences sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor et = sp.edit();
		et.putString("account", account);
		et.putString("passwd", passwd);
		et.putString("nickName", nickName);
		et.commit();
	}

	/**
	 * Creates and registers a UserInfo if none exists, so the setters below always have an object
	 * to write to.
	 */
	private void updateSelfData() {
		com.syvarix.skywing.model.UserInfo info = SelfDataHandler.getInstance().getUserInfo();
		if (info == null) {
			info = new com.syvarix.skywing.model.UserInfo();
			SelfDataHandler.getInstance().setUserInfo(info);
		}
		info.setAccount(account);
		info.setPasswd(passwd);

		info.setNickName(nickName);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. It ignores other actions, and it
	 * ignores a missing wechatLogin extra because that defaults to false.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.syvarix.skywing.LoginSuccess".equals(intent.getAction())) {
				boolean isLogin = intent.getBooleanExtra(
						"wechatLogin", false);
				SkyWingLog.logDebug("isLogin=" + isLogin);
				if (isLogin) {
					onLoginSuccess();
				}
			}

		}
	};

	private void registerLoginReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvarix.skywing.LoginSuccess");
		registerReceiver(loginReceiver, filter);
	}

	private void unregisterLoginReceiver() {
		if (loginReceiver != null)
			unregisterReceiver(loginReceiver);
	}

	final void openMainActivity() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		startActivity(intent);
	}

	private void openRegister() {
		openActivity(RegisterActivity.class);
	}

	private void openLogin() {
		openActivity(LoginActivity.class);
	}

	/**
	 * gender starts at 1 and the icon URLs start as null. If any key is missing, the JSONException
	 * is only printed, later fields keep those defaults, and the upload still runs. Gender is 1
	 * only when the value equals the localized R.string.man text; anything else gives 2.
	 */
	private void uploadQqUserInfo(JSONObject response) {
		account = tencent.c();

		int gender = 1;
		String iconUrl = null, loginAvatar = null;
		Long loginTime = System.currentTimeMillis() / 1000;
		int type = 2;

		try {
			nickName = response.getString("nickname");
			iconUrl = response.getString("figureurl_qq_1");
			loginAvatar = response.getString("figureurl_qq_2");
			gender = getString(R.string.man).equals(
					response.getString("gender")) ? 1 : 2;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SkyWingLog.logDebug("qq id = " + account);
		userApi.postThirdPartyLogin(type, account, nickName, iconUrl, loginAvatar,
				uploadHandler, loginTime.toString(), gender);
	}

	/**
	 * Reached from uploadHandler and from loginReceiver. The main screen opens and this activity
	 * finishes before the user data is saved.
	 */
	protected void onLoginSuccess() {
		openMainActivity();
		finish();
		saveUserInfo();
	}

	/**
	 * A QQ result is passed to the QQ listener only when resultCode is 10101. Every other request
	 * code goes to the Weibo SSO handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SkyWingLog.logDebug("requestCode=" + requestCode);
		switch (requestCode) {
		// QQ login request and result codes
		case 10100:
			if (resultCode == 10101) {
				Tencent.handleResultData(data, this.qqUiListener);
			}
			break;
		default:
			SkyWingLog.logDebug("sina mSsoHandler=" + ssoHandler);
			// SSO 授权回调
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userApi = new UserApi();
		initWeChat();
		initWeibo();
		registerLoginReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
	}

	/**
	 * Cancel callback for Weibo authorization. QQ cancels are handled in BaseUiListener.
	 */
	@Override
	public void onCancel() {
		Toast.makeText(GuideActivity.this, R.string.toast_auth_canceled,
				Toast.LENGTH_SHORT).show();
		SkyWingLog.logDebug("Auth");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.guide_register_btn:
			openRegister();
			break;
		case R.id.guide_login_btn:
			openLogin();
			break;
		case R.id.weixin_login_imageBtn:
			loginWithWeChat();
			break;
		case R.id.qq_login_imageBtn:
			loginWithQq();
			break;
		case R.id.weibo_login_imageBtn:
			// ssoHandler is set in initWeibo, so this depends on onCreate having run. The result
			// returns through onActivityResult and then onComplete(Bundle).
			ssoHandler.authorize(this);
			break;
		case R.id.head_back:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * With a valid token, it saves the token, rebuilds usersApi with it and requests the profile.
	 * Otherwise it shows the failure text, adding the returned code when one is present.
	 */
	@Override
	public void onComplete(Bundle values) {
		// 从 Bundle 中解析 Token
		this.accessToken = Oauth2AccessToken.parseAccessToken(values);
		String phoneNum = accessToken.getPhoneNum();
		if (accessToken.isSessionValid()) {
			// 保存 Token
			AccessTokenKeeper.writeAccessToken(this, accessToken);
			usersApi = new UsersAPI(this, "YOUR_WEIBO_APP_KEY", accessToken);

			fetchWeiboUser();
		} else {
			String code = values.getString("code");
			String message = getString(R.string.toast_auth_failed);
			if (!TextUtils.isEmpty(code)) {
				message = message + "\nObtained the code: " + code;
			}
			Toast.makeText(GuideActivity.this, message, Toast.LENGTH_SHORT)
					.show();
			SkyWingLog.logError("Auth message=" + message);
		}
	}

	/**
	 * Handles the Weibo profile reply from usersApi.show. An empty response is only logged. If
	 * parsing fails, the raw response is shown, so only a parsed user is uploaded.
	 */
	@Override
	public void onComplete(String response) {
		if (TextUtils.isEmpty(response)) {
			SkyWingLog.logError("login weibo response isempty");
		} else {
			SkyWingLog.logDebug(response);
			User user = User.parse(response);
			if (user != null) {
				Toast.makeText(GuideActivity.this,
						"获取User信息成功，用户昵称：" + user.screen_name, Toast.LENGTH_LONG)
						.show();
				SkyWingLog.logDebug("name=" + user.screen_name);
				uploadWeiboUser(user);
			} else {
				Toast.makeText(GuideActivity.this, response, Toast.LENGTH_LONG)
						.show();
				SkyWingLog.logError("weibo user is null,response=" + response);
			}
		}

	}

	/**
	 * Shows and logs the exception message. Nothing is retried and the screen stays open.
	 */
	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(GuideActivity.this, "exception : " + e.getMessage(),
				Toast.LENGTH_LONG).show();
		SkyWingLog.logError("exception=" + e.getMessage());
	}
}
