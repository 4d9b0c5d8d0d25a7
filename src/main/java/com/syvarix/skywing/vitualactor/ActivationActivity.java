/*
 * Activates a virtual-reality card from a typed code, and offers a toggle between the code-entry
 * layout and a QR-scanner layout. A non-empty code goes to VirtualRealityApi.bindArUser. A
 * transport failure shows a failure message directly. A successful reply goes to a fresh
 * GetDataTask, which parses the JSON in the background and shows the resulting message in
 * onPostExecute. When the reply's status is true, parsing also sets RESULT_OK and finishes the
 * activity. A message with what 1 sent to the handler hides the progress indicator;
 * CloseActivityTask sends that message.
 */
package com.syvarix.skywing.vitualactor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.VirtualRealityApi;
import com.syvarix.skywing.util.CommonUtil;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ActivationActivity extends BaseActivity implements View.OnClickListener {

	private ScheduledThreadPoolExecutor executor;

	private VirtualRealityApi api;

	@ViewInjector(id = R.id.active_code_edit)
	private EditText mActiveCodeEdit;
	@ViewInjector(id = R.id.active_summit_btn, click = true)
	private TextView mActiveSummitBtn;
	@ViewInjector(id = R.id.activation_switch_btn, click = true)
	private Button mSwitchActiveCodeBtn;
	@ViewInjector(id = R.id.head_back, click = true)
	private View $head_back;
	@ViewInjector(id = R.id.head_title, click = true)
	private TextView mHeadTitlTxt;
	@ViewInjector(id = R.id.switch_tip_txt)
	private TextView mSwitchTxt;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private TextView mHeadBackTxt;
	@ViewInjector(id = R.id.activation_layout_rl)
	private RelativeLayout mCodeEditLayout;
	@ViewInjector(id = R.id.qr_scanner_rl)
	private RelativeLayout mScannerLayout;

	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightBtn;

	/**
	 * Created while the activity is constructed, so it handles messages on that thread's looper;
	 * message code 1 is the only one acted on.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				hideProgress();
			}
		}
	};

	class GetDataTask extends AsyncTask<JSONObject, Object, String> {

		/**
		 * Starts from the generic failure text. Return codes 10012 and 10030 swap in more specific
		 * texts, and a true status overrides any code with the success text. For example,
		 * {returnCode:"10030", status:false} yields the expired-QR text, and {status:true} yields
		 * success and closes the screen.
		 */
		private String parseResult(JSONObject jsonObject) {
			String msg = getString(R.string.activation_failed);
			boolean isSuccessful = false;
			if (jsonObject != null) {
				SkyWingLog.logDebug("jsonObject=" + jsonObject);
				JSONObject returnDto = jsonObject.getJSONObject("returnDto");
				if (returnDto != null) {
					String returnCode = returnDto.getString("returnCode");
					if ("10012".equals(returnCode)) {
						msg = getString(R.string.login_out);
					} else if ("10030".equals(returnCode)) {
						msg = getString(R.string.qrcode_had_out);
					}
					SkyWingLog.logDebug("returnCode=" + returnCode);
					// A missing status reads as false, so the failure-type message stays.
					isSuccessful = returnDto.getBooleanValue("status");
				}
				if (isSuccessful) {
					msg = getString(R.string.activation_success);
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish(); 
				}
			}
			return msg;
		}

		/**
		 * Only the first JSON object is parsed; an empty or null argument array gives an empty
		 * string.
		 */
		protected String parseResults(JSONObject... json) {
			String result = "";
			if (json != null && json.length > 0) {
				result = parseResult(json[0]);
			}
			return result;
		}

		/**
		 * Runs on the UI thread through onPostExecute, so the message can be shown directly.
		 */
		protected void showResult(String result) {
			super.onPostExecute(result);
			showMsg(result);
		}

		@Override
		protected String doInBackground(JSONObject... jsonobject) {
			return parseResults(jsonobject);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

	}

	/**
	 * A new GetDataTask is made for each reply because an AsyncTask instance can run only once.
	 */
	private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onFailure(Throwable e) {
			SkyWingLog.logError("ActivationCode failed");
			showMsg(getString(R.string.activation_failed));
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			// Parsing happens off the UI thread; the result comes back through onPostExecute.
			new GetDataTask().execute(jsonObject);
		}
	};

	private void activate(String code) {
		api.bindArUser(code, responseHandler);
	}

	/**
	 * The switch button uses whether the scanner layout is shown to decide the mode. It then flips
	 * both layouts and sets its icon and tip text to describe the other mode.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activation_switch_btn:
			if (mScannerLayout.isShown()) {
				mScannerLayout.setVisibility(View.GONE);
				mCodeEditLayout.setVisibility(View.VISIBLE);
				mSwitchActiveCodeBtn.setBackgroundResource(R.drawable.scanner_qrcode_selector);
				mSwitchTxt.setText(getString(R.string.scanner_qrcod));
			} else {
				mSwitchActiveCodeBtn.setBackgroundResource(R.drawable.edit_actorcode_selector);
				mScannerLayout.setVisibility(View.VISIBLE);
				mCodeEditLayout.setVisibility(View.GONE);
				mSwitchTxt.setText(getString(R.string.edit_activecode));
			}

			break;
		case R.id.head_back_text:
		case R.id.head_back:
			finish();
			break;
		case R.id.active_summit_btn:
			String code = mActiveCodeEdit.getText().toString();
			// An empty entry shows a message and sends no request.
			if (TextUtils.isEmpty(code)) {
				showMsg("内容为空");
			} else {
				// Hides the keyboard before the request so the reply message is not covered.
				CommonUtil.hideKeyboard(this);
				activate(code);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadTitlTxt.setText(getString(R.string.active_card));
		mHeadRightBtn.setVisibility(View.GONE);
		// api must exist before any submit click, because activate calls it without checking.
		api = new VirtualRealityApi();
		executor = new ScheduledThreadPoolExecutor(2);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
