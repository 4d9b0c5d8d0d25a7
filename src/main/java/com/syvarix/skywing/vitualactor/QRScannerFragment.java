/*
 * Scans QR codes with the camera and sends each decoded text to the server through bindArUser for
 * activation. The scanner starts in onResume with this fragment as its result handler and stops in
 * onPause. A successful HTTP reply goes to GetDataTask, which reads returnDto in the background.
 * Back on the main thread, the task either closes the activity or shows a hint and restarts the
 * camera. A failed request shows a toast and restarts the camera the same way.
 */
package com.syvarix.skywing.vitualactor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.Result;
import com.syvarix.framework.barcodescanner.ZXingScannerView;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.VirtualRealityApi;
import com.syvarix.skywing.util.NetworkUtil;
import com.syvarix.skywing.util.SkyWingLog;

public class QRScannerFragment extends Fragment implements
		ZXingScannerView.ResultHandler {

	private ZXingScannerView scannerView;
	private VirtualRealityApi api;

	final void showToast(String msg) {

		// Empty messages are dropped, so no blank toast appears.
		if (!TextUtils.isEmpty(msg))
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onFailure(Throwable e, String response) {

			SkyWingLog.logError("ActivationCode failed content=" + response);

			// A reply can arrive after the fragment has left its activity, and getString needs an
			// attached fragment, so each callback checks isAdded first.
			if (!isAdded()) {
				return;
			}
			showToast(getString(R.string.activation_failed));
			// the camera stopped on the scan; a shown screen scans again
			if (isResumed()) {
				scannerView.startCamera();
			}
		}

		@Override
		public void onStart() {

			if (!isAdded()) {
				return;
			}
			showToast(getString(R.string.on_activating));
		}

		@Override
		public void onSuccess(JSONObject content) {

			// The array itself becomes execute's varargs array, so doInBackground receives a
			// JSONObject[] and its cast holds.
			new GetDataTask().execute(new JSONObject[] { content });

		}

	};

	class GetDataTask extends AsyncTask {

		private String parseReturnCode(JSONObject[] jsonObjects) {

			JSONObject jsonObject = null;
			boolean status = false;
			// The fallback code: it is kept when there is no object or no returnDto, and it leads
			// to the generic failure hint.
			String msgCode = "4";

			if (jsonObjects == null || jsonObjects.length < 1) {
				return msgCode;
			}

			jsonObject = jsonObjects[0];

			if (jsonObject == null) {
				return msgCode;
			}

			JSONObject returnDto = jsonObject
					.getJSONObject("returnDto");

			if (returnDto != null) {
				msgCode = returnDto
						.getString("returnCode");
				SkyWingLog.logDebug("getString returnCode=" + msgCode);
				status = returnDto
						.getBooleanValue("status");
			}

			// status true replaces whatever returnCode said with "5". Otherwise the background
			// thread waits 1.5 s; for example, {"returnDto":{"returnCode":"10030","status":false}}
			// sleeps, returns "10030", and ends with the qrcode_had_out hint and a camera restart.
			if (status) {

				msgCode = "5";

			} else {

				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}

			return msgCode;

		}

		protected String fetchReturnCode(JSONObject... jsonObjects) {

			return parseReturnCode(jsonObjects);
		}

		/**
		 * "5" and "10012" close the activity. "10030" and every other code keep it open and
		 * restart the camera for another scan while it shows. A fragment no longer added does
		 * nothing.
		 */
		protected void handleReturnCode(String msgCode) {

			super.onPostExecute(msgCode);

			if (!isAdded()) {
				return;
			}

			int hintId = R.string.activation_failed;

			if ("5".equals(msgCode)) {

				// the actor screen reloads its list on RESULT_OK, as after a typed code
				getActivity().setResult(android.app.Activity.RESULT_OK);
				getActivity().finish();

				hintId = R.string.activation_success;

			} else if ("10012".equals(msgCode)) {
				getActivity().finish();

				hintId = R.string.please_login;

			} else {
				if ("10030".equals(msgCode)) {
					hintId = R.string.qrcode_had_out;
				}

				if (isResumed()) {
					scannerView.startCamera();
				}
			}

			showToast(getString(hintId));
		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchReturnCode((JSONObject[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleReturnCode((String) result);
		}
	}

	@Override
	public void handleResult(Result rawResult) {

		String msg = null;
		String text = rawResult.getText();

		// An empty decode only shows a toast.
		if (TextUtils.isEmpty(rawResult.getText())) {

			msg = getString(R.string.invalid_qrcode);
			showToast(msg);

		} else {

			msg = "Contents = " + rawResult.getText() + ", Format = "
					+ rawResult.getBarcodeFormat().toString();

			SkyWingLog.logDebug(msg);

			// Without a network, no request is made and only a toast is shown.
			if (!NetworkUtil.isNetworkAvailable(getActivity())) {
				showToast(getString(R.string.network_unavailable));
			} else {

				api.bindArUser(text, responseHandler);
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// api is created with the view, before onResume registers this fragment as the handler, so
		// handleResult has it.
		scannerView = new ZXingScannerView(getActivity());
		api = new VirtualRealityApi();

		SkyWingLog.logDebug("QRScannerFragment");

		return scannerView;
	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is set again on each resume before the camera starts, so results from the
		// new camera session reach this fragment.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

}
