/*
 * A bare activity whose creation only defers to BaseActivity.
 */
package com.syvarix.skywing.mall;

import android.os.Bundle;

import com.syvarix.skywing.BaseActivity;

public class AddressEditActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
