package com.syvarix.skywing;

import android.os.Bundle;

/**
 * Adds nothing to BaseActivity; onCreate only delegates to it.
 */
public class IndexActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
