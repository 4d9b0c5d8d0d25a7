/*
 * Issues the two WeChat OAuth GETs of the sign-in flow: code-for-token, then profile. Each call
 * builds query parameters, prefixes the path with the shared static base URL and sends the request
 * on this instance's QHttpClient, passing the reply to the caller's handler.
 */
package com.syvarix.skywing.wxapi;

import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.http.PersistentCookieStore;
import com.syvarix.framework.http.QHttpClient;
import com.syvarix.framework.http.RequestParams;
import com.syvarix.skywing.util.SkyWingLog;

public class WeChatApi {
    /** The WeChat API's base URL: the system property "skywing.wechat" if set, else this machine's stand-in server. */
    private static String baseUrl = System.getProperty("skywing.wechat", "http://127.0.0.1:18080");

    protected QHttpClient httpClient = new QHttpClient();

    public WeChatApi() {
        if(useCookieStore()) {
            this.httpClient.setCookieStore(new PersistentCookieStore(QApplication.getInstance()));
        }

    }

    /**
     * The constructor calls this, so an override runs before subclass fields are initialised; here
     * it returns false, so no cookie store is set.
     */
    protected boolean useCookieStore() {
        return false;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Plain concatenation, read at call time, so setBaseUrl affects every instance; a base ending
     * in '/' would give '//sns/userinfo'.
     */
    protected String buildUrl(String path) {
        return baseUrl + path;
    }

    public void getAccessToken(String code, JsonHttpResponseHandler responseHandler) {
        SkyWingLog.logDebug("code received");
        RequestParams params = new RequestParams();
        params.put("appid", "");
        params.put("secret", "");
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        this.httpClient.get(buildUrl("/sns/oauth2/access_token"), params, responseHandler);
    }

    public void getUserInfo(String accessToken, String openId,JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("openid", openId);
        this.httpClient.get(buildUrl("/sns/userinfo"), params, responseHandler);
    }
}
