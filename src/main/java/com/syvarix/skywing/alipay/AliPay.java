package com.syvarix.skywing.alipay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;

/**
 * Pays a signed order through the Alipay SDK. The SDK call blocks, so it runs off the UI thread;
 * its raw reply goes to the handler as message 1.
 */
public class AliPay {
	private final Activity activity;
	private final Handler handler;

	public AliPay(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void pay(final String orderInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				handler.obtainMessage(1, result).sendToTarget();
			}
		}).start();
	}
}
