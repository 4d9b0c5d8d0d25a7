/*
 * Declares an activity that receives click callbacks but ignores every one.
 */
package com.syvarix.skywing.mall;

import android.view.View;

import com.syvarix.skywing.BaseActivity;

public class TransactionDetailsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}
}
