/*
 * Saves the fields of a Weibo OAuth2 token under four keys of one private preferences file, so
 * they outlive the process; each call overwrites whatever was stored before.
 */
package com.syvarix.skywing.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in private preferences.
 */
public class AccessTokenKeeper {
  private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

  public static void writeAccessToken(Context context, Oauth2AccessToken token) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE).edit();
    editor.putString("uid", token.getUid());
    editor.putString("access_token", token.getToken());
    editor.putLong("expires_in", token.getExpiresTime());
    editor.putString("phone_num", token.getPhoneNum());
    // commit writes on the calling thread, so the token is on disk when the method returns.
    editor.commit();
  }
}
