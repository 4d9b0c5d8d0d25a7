// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the answer WeChat hands back to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	/** The error text. */
	public String b;

	public abstract int getType();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{type=" + getType() + ", errCode=" + errCode + ", errStr=" + b + "}";
	}
}
