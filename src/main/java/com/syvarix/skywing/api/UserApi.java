package com.syvarix.skywing.api;

import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.http.JsonHttpResponseHandler;

/**
 * Accounts: sign-in (own, third-party and WeChat union), sign-out, user info, and the SMS code steps of
 * registering and resetting a password. The server keeps the verified mobile in the session, so the
 * last step sends only the password.
 */
public class UserApi extends BaseApi {

	public void login(String account, String passwd, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/user/login.do"), params("account", account, "passwd", passwd,
				"version", QApplication.getInstance().getVersionCode()), responseHandler);
	}

	/** type 1 Weibo, 2 QQ; sex 1 male, 2 female. */
	public void postThirdPartyLogin(int type, String uid, String nickName, String iconUrl, String figureUrl,
			JsonHttpResponseHandler responseHandler, String time, int sex) {
		httpClient.post(buildUrl("/app/user/thirdLogin.do"), params("type", type, "uid", uid, "nickName", nickName,
				"iconUrl", iconUrl, "figureUrl", figureUrl, "time", time, "sex", sex), responseHandler);
	}

	/** type 3 WeChat. */
	public void postUnionLogin(int type, String openId, String nickName, String iconUrl, String figureUrl,
			JsonHttpResponseHandler responseHandler, String time, int sex, String unionId) {
		httpClient.post(buildUrl("/app/user/unionLogin.do"), params("type", type, "openId", openId, "nickName",
				nickName, "iconUrl", iconUrl, "figureUrl", figureUrl, "time", time, "sex", sex, "unionId", unionId),
				responseHandler);
	}

	public void logout(String account, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/user/logout.do"), params("account", account), responseHandler);
	}

	public void getUserInfo(JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/user/info.do"), params(), responseHandler);
	}

	/** type 1 register, 2 reset password. */
	public void sendValidateCode(String mobile, int type, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/user/sendCode.do"), params("mobile", mobile, "type", type), responseHandler);
	}

	public void checkValidateCode(String code, int type, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/user/checkCode.do"), params("code", code, "type", type), responseHandler);
	}

	public void registerOrResetPassword(boolean reset, String password, JsonHttpResponseHandler responseHandler) {
		String path = reset ? "/app/user/resetPassword.do" : "/app/user/register.do";
		httpClient.post(buildUrl(path), params("passwd", password), responseHandler);
	}
}
