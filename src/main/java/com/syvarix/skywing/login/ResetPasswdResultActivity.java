/*
 * Shows the outcome of either a password reset or a registration, chosen by the boolean
 * "isResetPasswd" intent extra. The header title and the result text are set from that flag in
 * onCreate. The back arrow, the back text and the back-to-login button all start LoginActivity and
 * then finish this screen.
 */
package com.syvarix.skywing.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;

public class ResetPasswdResultActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInjector(id = R.id.head_title)
	private TextView headTitle;
	@ViewInjector(id = R.id.head_right_image)
	private Button mRightBtn;
	@ViewInjector(click = true, id = R.id.head_back)
	private View headBack;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;
	@ViewInjector(click = true, id = R.id.reset_backlogin_btn)
	private Button mBackLoginBtn;
	@ViewInjector(id = R.id.deal_result_tv)
	private TextView mResultTv;

	/**
	 * Starts a new LoginActivity. The caller finishes this screen right after, so it does not stay
	 * on the back stack.
	 */
	protected void returnToLogin() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
		case R.id.reset_backlogin_btn:
			returnToLogin();
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra defaults to false, so the registration text is shown. In that case the
		// title and the body both use R.string.register_success.
		boolean isResetPasswd = getIntent().getBooleanExtra(
				"isResetPasswd", false);
		headTitle
				.setText(getString(isResetPasswd ? R.string.reset_password
						: R.string.register_success));
		mResultTv
				.setText(getString(isResetPasswd ? R.string.reset_pw_success
						: R.string.register_success));
		// The right header button is not used on this screen.
		mRightBtn.setVisibility(View.GONE);
	}
}
