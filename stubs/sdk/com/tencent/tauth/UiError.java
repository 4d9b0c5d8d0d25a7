// Stand-in for the QQ connect SDK (com.tencent.tauth): a failed QQ call.
package com.tencent.tauth;

public class UiError {
	/** The error detail. */
	public final String c;

	public UiError(String detail) {
		this.c = detail;
	}
}
