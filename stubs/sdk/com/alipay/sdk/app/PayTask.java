// Stand-in for the Alipay SDK (com.alipay.sdk.app) and the Alipay app behind it. Every payment
// is answered as cancelled by the user (resultStatus 6001); nothing here can answer paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	/** Blocks like the real call, so it runs off the UI thread; returns the raw result string. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={cancelled (Alipay stand-in: no payment is made)};result={}";
	}
}
