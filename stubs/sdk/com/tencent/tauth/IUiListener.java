// Stand-in for the QQ connect SDK (com.tencent.tauth): receives the outcome of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
	/** response is an org.json.JSONObject. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
