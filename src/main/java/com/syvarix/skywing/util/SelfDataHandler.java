package com.syvarix.skywing.util;

import android.text.TextUtils;

import com.syvarix.skywing.model.UserInfo;

/**
 * The signed-in user of this run of the app, held in memory.
 */
public class SelfDataHandler {
	private static SelfDataHandler instance;

	private UserInfo userInfo;
	private boolean loggedIn;

	public static synchronized SelfDataHandler getInstance() {
		if (instance == null) {
			instance = new SelfDataHandler();
		}
		return instance;
	}

	/**
	 * Null when no user is set.
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void clearUserInfo() {
		userInfo = null;
		loggedIn = false;
	}

	/**
	 * The nickname, else the account; "" without a user.
	 */
	public String getDisplayName() {
		if (userInfo == null) {
			return "";
		}
		if (!TextUtils.isEmpty(userInfo.getNickName())) {
			return userInfo.getNickName();
		}
		return userInfo.getAccount() == null ? "" : userInfo.getAccount();
	}

	/**
	 * Nothing in the app turns automatic sign-in on.
	 */
	public boolean isAutoLoginEnabled() {
		return false;
	}
}
