// Stand-in for the QQ connect SDK (com.tencent.connect.auth): the session of a QQ sign-in.
package com.tencent.connect.auth;

public class QQToken {
	String accessToken;
	String openId;
	long expiresAt;

	public boolean isSessionValid() {
		return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
	}

	public String getOpenId() {
		return openId;
	}

	public void setAccessToken(String token, String expiresInSeconds) {
		accessToken = token;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000L;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
