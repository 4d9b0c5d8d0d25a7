/*
 * Handles the server's reply to a logout request sent from SettingsActivity. onSuccess reads the
 * status flag inside returnDto. When it is true, logout() wipes the userInfo preferences, the
 * in-memory user data, WebView cookies and the CookiePrefsFile store, opens LoginActivity,
 * finishes the settings screen and clears activation in AllFileList. On a false status or a
 * request failure it shows a message, finishes the settings screen and opens LoginActivity, but
 * leaves stored data in place.
 */
package com.syvarix.skywing.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;

class LogoutHandler extends JsonHttpResponseHandler {

	final SettingsActivity activity;

	LogoutHandler(SettingsActivity act) {
		activity = act;
	}

	private void logout() {
		SharedPreferences pre = activity.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		Editor editor = pre.edit();
		editor.clear();
		// commit() writes synchronously, so the cleared user data is on disk before the login
		// screen starts.
		editor.commit();

		// 清除单例内存数据
		SelfDataHandler.getInstance().clearUserInfo(); // 清除用户数据

		startLoginActivity();
		clearCookies();
		activity.finish();

		AllFileList.getIns().clearActivation();
	}

	private void startLoginActivity() {
		Intent intent = new Intent(activity.getApplicationContext(),
				LoginActivity.class);
		activity.startActivity(intent);
	}

	private void clearCookies() {
		// createInstance sets up the sync manager that older WebView versions require before
		// CookieManager is used.
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		SharedPreferences preferences = activity.getSharedPreferences(
				"CookiePrefsFile", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		SkyWingLog.logDebug("Clear cookies from persistent store");
	}

	@Override
	public void onFailure(Throwable error) {
		activity.showMsg("退出失败");
		activity.finish();
		startLoginActivity();
	}

	@Override
	public void onSuccess(JSONObject response) {
		SkyWingLog.logDebug("response=" + response);
		boolean success = false;
		String desc = "请求失败";
		// If returnDto is missing, success stays false and desc stays "请求失败", which takes the
		// failure path.
		JSONObject returnDto = response.getJSONObject("returnDto");
		if (returnDto != null) {
			String returnCode = returnDto.getString("returnCode");
			desc = returnDto.getString("returnDesc");
			SkyWingLog.logDebug("login returnCode=" + returnCode);
			// getBooleanValue yields false when status is absent, so a reply without it takes the
			// failure path.
			success = returnDto.getBooleanValue("status");
		}
		if (success) {
			desc = "Logout请求成功";
			logout();
		} else {
			activity.showMsg(desc);
			activity.finish();
			startLoginActivity();
		}
		SkyWingLog.logDebug("return status" + desc);

	}
}
