/*
 * Bare activity whose only addition is an AuthJsonHandler bound to it, with success passed
 * straight to the parent handler.
 */
package com.syvarix.skywing;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.skywing.api.AuthJsonHandler;

public class TestActivity extends BaseActivity {

	private AuthJsonHandler authHandler = new AuthJsonHandler(this) {
		@Override
		public void onSuccess(JSONObject data) {
			super.onSuccess(data);

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
}
