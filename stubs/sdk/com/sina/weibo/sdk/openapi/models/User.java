// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a Weibo user read from users/show's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String id;
	public String screen_name;
	public String gender;
	public String avatar_large;
	public String avatar_hd;

	/** Null when the text is not a user's JSON. */
	public static User parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			if (!o.has("id")) {
				return null;
			}
			User user = new User();
			user.id = o.optString("id");
			user.screen_name = o.optString("screen_name");
			user.gender = o.optString("gender");
			user.avatar_large = o.optString("avatar_large");
			user.avatar_hd = o.optString("avatar_hd");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
