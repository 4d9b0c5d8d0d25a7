// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	/** Whether WeChat is installed. */
	boolean a();

	/** Same as registerApp. */
	boolean a(String appId);

	/** Same as sendReq. */
	boolean a(BaseReq req);

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
