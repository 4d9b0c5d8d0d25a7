/*
 * Drives a phone-number registration or password reset in three steps held in step: enter a
 * mobile, request and verify a text code, then set a password. Text watchers keep mobile, code and
 * password with their validity flags and enable the buttons. onClick sends requests through
 * UserApi, and three response handlers either advance step or restore the inputs. A title extra
 * equal to the reset_password string switches to reset mode, which sends requestType 2 and
 * prefills the mobile. TimeCount keeps the resend button locked for about a minute after each code
 * is sent.
 */
package com.syvarix.skywing;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.utility.InputChecker;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.login.ResetPasswdResultActivity;
import com.syvarix.skywing.util.SkyWingLog;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;
	@ViewInjector(id = R.id.head_back, click = true)
	private View $head_back;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private View mHeadBackTxt;
	@ViewInjector(id = R.id.register_mobile)
	EditText mMobileEdit;

	@ViewInjector(id = R.id.register_auth_code)
	EditText mVerificationCodeEdit;

	@ViewInjector(id = R.id.register_auth_resend, click = true)
	Button mGetVerificationCodeBtn;

	@ViewInjector(id = R.id.register_submit, click = true)
	Button mSummitBtn;
	@ViewInjector(id = R.id.register_passwd_submit_btn, click = true)
	Button mSumitPasswdBtn;

	@ViewInjector(id = R.id.reg_account_tips_txt)
	TextView mRegisterTips;

	@ViewInjector(id = R.id.head_right_image, click = true)
	private Button mHeadRightImage;

	@ViewInjector(id = R.id.edit_passwd_rl)
	RelativeLayout mEditPasswdLayout;

	@ViewInjector(id = R.id.register_passwd)
	EditText mPasswdEdit;

	@ViewInjector(id = R.id.register_passwd2)
	private EditText mPasswdEdit02;

	private UserApi userApi;
	// 2 when the code is requested for a password reset
	private int requestType = 1;

	/**
	 * Validity flags set by the watchers; the password button needs all three true.
	 */
	boolean mobileValid;
	boolean codeValid;
	boolean passwordValid;

	/**
	 * Latest text of the mobile, code and second password fields, copied by the watchers; mobile
	 * is what the resend click sends.
	 */
	String mobile;
	String verificationCode;
	String password;
	/**
	 * A new countdown is made and started on each successful code send.
	 */
	TimeCount timeCount;

	/**
	 * True in reset mode; passed to registerOrResetPassword and to the result screen.
	 */
	boolean resetPasswd = false;

	/**
	 * 1 while entering the mobile, 2 while entering the code, 3 once the password layout is shown;
	 * the submit click branches on it and does nothing in step 3.
	 */
	int step = 1;
	/**
	 * Handles the password request: inputs are locked and the submit label changed while it runs,
	 * and unlocked again on failure.
	 */
	private JsonHttpResponseHandler resetPasswdHandler = new JsonHttpResponseHandler() {
		@Override
		public void onFailure(Throwable e, String content) {
			showMsg(content);
			mMobileEdit.setEnabled(true);
			mVerificationCodeEdit.setEnabled(true);
			mPasswdEdit.setEnabled(true);
			mSummitBtn.setText(getString(R.string.register_now));

		}

		@Override
		public void onStart() {
			mMobileEdit.setEnabled(false);
			mVerificationCodeEdit.setEnabled(false);
			mPasswdEdit.setEnabled(false);
			mSummitBtn.setText(getString(R.string.on_registering));

		}

		@Override
		public void onSuccess(JSONObject data) {
			JSONObject returnDto = data.getJSONObject("returnDto");
			// A missing returnDto counts as success here; only an explicit false status keeps the
			// user on this screen.
			if (returnDto != null) {
				boolean status = returnDto.getBooleanValue("status");
				if (!status) {
					mMobileEdit.setEnabled(true);
					mVerificationCodeEdit.setEnabled(true);
					mPasswdEdit.setEnabled(true);
					// On a false status the inputs are reopened, the code submit button hidden and
					// step held at 3, so the password button can be pressed again; no message is
					// shown.
					mSummitBtn.setVisibility(View.INVISIBLE);
					step = 3;
					return;
				}
			}
			// Success opens the result screen with the mode flag, reports RESULT_FIRST_USER to the
			// caller and closes this screen.
			openResetResult(resetPasswd);
			setResult(RESULT_FIRST_USER);
			finish();

		}

	};

	private void openResetResult(boolean isResetPasswd) {
		Intent intent = new Intent();
		intent.putExtra("isResetPasswd", isResetPasswd);
		intent.setClass(getApplicationContext(), ResetPasswdResultActivity.class);
		startActivity(intent);

	}

	/**
	 * Handles a code send. onStart locks the mobile field and the resend button; after a success
	 * the mobile stays locked until the countdown ends.
	 */
	private JsonHttpResponseHandler sendCodeHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			mMobileEdit.setEnabled(false);
			mGetVerificationCodeBtn.setEnabled(false);
			mGetVerificationCodeBtn.setText(getString(R.string.on_getting_code));
		}

		@Override
		public void onSuccess(JSONObject data) {
			JSONObject returnDto = data.getJSONObject("returnDto");
			// Shown when returnDto is missing; otherwise replaced by the server's returnDesc,
			// which is shown for success and failure alike.
			String returnDesc = "failed";
			if (returnDto != null) {
				boolean status = returnDto.getBooleanValue("status");
				returnDesc = returnDto.getString("returnDesc");
				SkyWingLog.logDebug("returnDesc=" + returnDesc);
				if (status) {
					// 60 * 1000 ms in total with a tick every 1000 ms, so the resend label counts
					// down for about 60 seconds.
					timeCount = new TimeCount(60 * 1000, 1000);
					timeCount.start();
					// Moving to step 2 and enabling submit lets the entered code be checked; the
					// tip text names the mobile the code went to.
					step = 2;
					mSummitBtn.setEnabled(true);
					mRegisterTips.setText(String.format(getString(R.string.verification_code_had_sended), mMobileEdit.getText()
							.toString()));

				} else {
					mMobileEdit.setEnabled(true);
					mGetVerificationCodeBtn.setEnabled(true);
					mGetVerificationCodeBtn.setText(getString(R.string.resend));
				}
			}
			showMsg(returnDesc);
		}

		@Override
		public void onFailure(Throwable e, String content) {
			showMsg(getString(R.string.connect_exception));
			mMobileEdit.setEnabled(true);
			mGetVerificationCodeBtn.setEnabled(true);
			mGetVerificationCodeBtn.setText(getString(R.string.resend));
		}
	};

	/**
	 * Handles the code check; success swaps the mobile and code inputs for the password layout.
	 */
	private JsonHttpResponseHandler verifyCodeHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject data) {
			JSONObject returnDto = data.getJSONObject("returnDto");
			String returnDesc = "failed";
			if (returnDto != null) {
				boolean status = returnDto.getBooleanValue("status");
				returnDesc = returnDto.getString("returnDesc");
				SkyWingLog.logDebug("returnDesc=" + returnDesc);
				String returnCode = returnDto.getString("returnCode");

				if (status) {
					step = 3;
					mMobileEdit.setVisibility(View.GONE);
					mVerificationCodeEdit.setVisibility(View.GONE);
					mGetVerificationCodeBtn.setVisibility(View.GONE);
					mEditPasswdLayout.setVisibility(View.VISIBLE);
					// Submit is made invisible rather than gone, so it keeps its space; from here
					// only the password button acts.
					mSummitBtn.setVisibility(View.INVISIBLE);

				} else {
					mMobileEdit.setEnabled(true);
					mGetVerificationCodeBtn.setEnabled(true);
					mGetVerificationCodeBtn.setText(getString(R.string.resend));

					// Two return codes are replaced with local messages; any other failure shows
					// the server text.
					if ("10050".equals(returnCode)) {
						returnDesc = getString(R.string.verification_code_illegal);
					} else if ("10022".equals(returnCode)) {
						returnDesc = getString(R.string.verification_code_outdate);
					}
				}
			}
			showMsg(returnDesc);
		}

		@Override
		public void onFailure(Throwable e, String content) {
			showMsg(getString(R.string.connect_exception));
			mMobileEdit.setEnabled(true);
			mGetVerificationCodeBtn.setEnabled(true);
			mGetVerificationCodeBtn.setText(getString(R.string.resend));
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_passwd_submit_btn:
			// The password is the second field's text, kept by the password fields' watcher. This
			// button is enabled only when mobile, code and password are all valid.
			userApi.registerOrResetPassword(resetPasswd, password, resetPasswdHandler);
			break;

		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		case R.id.register_submit:
			// Step 1 only swaps the mobile field for the code field; submit stays off until the
			// code watcher sees four or more characters.
			if (step == 1) {
				mMobileEdit.setVisibility(View.GONE);
				mVerificationCodeEdit.setVisibility(View.VISIBLE);
				mGetVerificationCodeBtn.setVisibility(View.VISIBLE);
				mSummitBtn.setEnabled(false);
			} else if (step == 2) {
				String code = mVerificationCodeEdit.getText().toString();
				if (TextUtils.isEmpty(code)) {
					showMsg(getString(R.string.empty_content));
					return;
				}
				// The code is sent trimmed, together with the mode's requestType.
				userApi.checkValidateCode(code.trim(), requestType, verifyCodeHandler);
			}

			break;
		case R.id.register_auth_resend:
			// Sends the mobile last seen by the watcher, or the prefilled one in reset mode.
			userApi.sendValidateCode(mobile, requestType, sendCodeHandler);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Injected views are used right after super.onCreate, so they must be bound by then.
		mHeadRightImage.setVisibility(View.GONE);
		String title = getString(R.string.free_register);

		// Without an intent the default title and an empty account are kept; a missing or empty
		// title extra also falls back to the default title.
		String account = "";
		Intent intent = getIntent();
		if (intent != null) {
			title = intent.getStringExtra("activity_title");
			if (TextUtils.isEmpty(title)) {
				title = getString(R.string.free_register);
			}
			account = intent.getStringExtra("user_account");

		}

		// Reset mode is chosen by comparing the title text, e.g. a caller passing the
		// reset_password string as activity_title gets requestType 2 and a prefilled mobile.
		resetPasswd = getString(R.string.reset_password).equals(title);
		if (resetPasswd) {
			requestType = 2;
			// The watcher is not attached yet, so this setText does not update the mobile, its
			// validity or the buttons. They are set by hand here and below.
			mMobileEdit.setText(account);
			mobile = account;
			mobileValid = InputChecker.isMobile(account);
			mSummitBtn.setEnabled(mobileValid);
		}
		$head_title.setText(title);
		userApi = new UserApi();

		// Enabled for a valid prefilled mobile, else disabled until the watcher sees one.
		mGetVerificationCodeBtn.setEnabled(mobileValid);

		mMobileEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit rechecks the mobile and enables both the resend and the submit button
				// only for a valid one.
				mobile = s.toString();
				mobileValid = InputChecker.isMobile(mobile);

				mGetVerificationCodeBtn.setEnabled(mobileValid);

				mSummitBtn.setEnabled(mobileValid);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mVerificationCodeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				verificationCode = s.toString();
				// At least four characters count as a code, e.g. 1234 enables submit and 123
				// disables it.
				codeValid = verificationCode.length() > 3;

				mSummitBtn.setEnabled(codeValid);
				// Typing a code puts the flow in step 2 even before a send succeeds, so the next
				// submit checks the code.
				step = 2;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		TextWatcher passwdWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				password = mPasswdEdit02.getText().toString();
				// The password needs at least 6 characters and must match the first field. Both
				// fields are watched, so an edit of either one checks again.
				passwordValid = password.length() > 5 && password.equals(mPasswdEdit.getText().toString());

				// The mobile and code flags stay as their watchers last set them, since those
				// fields are hidden by now.
				mSumitPasswdBtn.setEnabled(mobileValid && codeValid && passwordValid);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		mPasswdEdit.addTextChangedListener(passwdWatcher);
		mPasswdEdit02.addTextChangedListener(passwdWatcher);
	}

	/**
	 * Countdown tied to the resend button: ticks update its label, and the finish reopens the
	 * mobile field and the button.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			timeCount.cancel();
			mMobileEdit.setEnabled(true);
			mGetVerificationCodeBtn.setEnabled(true);
			mGetVerificationCodeBtn.setText(getString(R.string.resend));
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Whole seconds left by integer division, e.g. 42500 ms shows the resend label with
			// (42).
			mGetVerificationCodeBtn.setText(getString(R.string.resend) + " (" + millisUntilFinished / 1000 + ")");
		}
	}
}
