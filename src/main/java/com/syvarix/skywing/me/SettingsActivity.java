/*
 * Drives the settings screen. onCreate reads the current user from SelfDataHandler and shows the
 * logout and reset-password rows only when logged in. It also sets four switches from ints saved
 * through FileUtil, and onCheckedChanged writes each toggle back under the same key. Back clicks
 * finish the screen. Logout sends UserApi.logout with a LogoutHandler, which finishes this
 * activity and opens the login screen. The reset row opens RegisterActivity with a reset-password
 * title unless the account is judged a third-party login.
 */
package com.syvarix.skywing.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.RegisterActivity;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.framework.utility.InputChecker;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;

public class SettingsActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@ViewInjector(click = true, id = R.id.head_back)
	private ImageView $head_back;

	@ViewInjector(click = true, id = R.id.head_right_image)
	private Button mHeadRightImage;

	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitleTxt;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private TextView mHeadBackTxt;

	@ViewInjector(id = R.id.not_image_sw)
	private Switch mDownlaodImageSw;

	@ViewInjector(id = R.id.head_tittle_rl)
	private View mHeadTittleLayout;

	@ViewInjector(click = true, id = R.id.logout_btn)
	private Button mLogoutBtn;

	@ViewInjector(id = R.id.logout_rl)
	private RelativeLayout mLogoutLayout;

	@ViewInjector(id = R.id.me_card_welcome_sw)
	private Switch mPlayCardWelcomeSwitch;

	@ViewInjector(id = R.id.me_wifi_sw)
	private Switch mWifiSwitch;

	@ViewInjector(id = R.id.push_msg_sw)
	private Switch mPushMsgSwitch;

	@ViewInjector(click = true, id = R.id.reset_passwd_rl)
	private RelativeLayout mResetLayout;

	private UserInfo userInfo;
	/**
	 * Captured once in onCreate and stays null when SelfDataHandler has no user info; it is the
	 * value sent with the logout request.
	 */
	private String account;

	/**
	 * One handler, bound to this activity, is reused for every logout tap.
	 */
	private JsonHttpResponseHandler logoutHandler = new LogoutHandler(this);

	private void startResetPassword(String account) {
		String title = getString(R.string.reset_password);
		Intent mIntent = new Intent(SettingsActivity.this,
				RegisterActivity.class);
		mIntent.putExtra("activity_title", title);
		mIntent.putExtra("user_account", account);
		startActivity(mIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadRightImage.setVisibility(View.GONE);
		mHeadTitleTxt.setText(getString(R.string.setting));

		userInfo = SelfDataHandler.getInstance().getUserInfo();
		if (userInfo!=null) {
			account = userInfo.getAccount();
		}
		
		if (SelfDataHandler.getInstance().isLoggedIn()) {
			mLogoutLayout.setVisibility(View.VISIBLE);
			mResetLayout.setVisibility(View.VISIBLE);

		} else {
			mLogoutLayout.setVisibility(View.GONE);
			mResetLayout.setVisibility(View.GONE);
		}

		// Each switch is stored as 1 or 0, and a missing key reads as 0 (off). The listener is
		// attached after setChecked so the initial state isn't written straight back.
		int isCheck = FileUtil.getInt("play_card_welcome", 0);
		mPlayCardWelcomeSwitch.setChecked(isCheck == 1);
		mPlayCardWelcomeSwitch.setOnCheckedChangeListener(this);

		int downOnlyWifi = FileUtil.getInt("down_only_wifi", 0);
		mWifiSwitch.setChecked(downOnlyWifi == 1);
		mWifiSwitch.setOnCheckedChangeListener(this);

		int noImage = FileUtil.getInt("no_image", 0);
		mDownlaodImageSw.setChecked(noImage == 1);
		mDownlaodImageSw.setOnCheckedChangeListener(this);

		// This key must match the one used in onCheckedChanged exactly, or the saved state won't
		// be read back.
		int hasPushmsg = FileUtil.getInt("push _msg", 0);
		mPushMsgSwitch.setChecked(hasPushmsg == 1);
		mPushMsgSwitch.setOnCheckedChangeListener(this);
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Maps the switch's view id to its key and saves true as 1, false as 0; ids not listed are
		// ignored.
		int id = buttonView.getId();
		SkyWingLog.logDebug("isChecked=" + isChecked);
		switch (id) {
		case R.id.me_card_welcome_sw:
			FileUtil.saveInt("play_card_welcome", isChecked ? 1 : 0);
			break;

		case R.id.me_wifi_sw:
			FileUtil.saveInt("down_only_wifi", isChecked ? 1 : 0);
			break;

		case R.id.not_image_sw:
			FileUtil.saveInt("no_image", isChecked ? 1 : 0);
			break;

		case R.id.push_msg_sw:
			FileUtil.saveInt("push _msg", isChecked ? 1 : 0);
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		case R.id.logout_btn:
			UserApi userApi = new UserApi();
			// Sends the account read in onCreate, not a fresh read.
			userApi.logout(account, logoutHandler);
			break;

		case R.id.reset_passwd_rl:
			// Reads the account again at click time; this local shadows the field.
			String account = SelfDataHandler.getInstance().getUserInfo()
					.getAccount();
			boolean phoneNumber = InputChecker.isMobile(account);
			// A non-empty account that isn't a mobile number is treated as a third-party login, so
			// only a toast is shown; an empty account or a mobile number goes on to the reset
			// screen.
			if (!TextUtils.isEmpty(account) && !phoneNumber) {
				Toast.makeText(this, "你当前是用第三方账号登陆", Toast.LENGTH_SHORT).show();
			} else {
				startResetPassword(account);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
