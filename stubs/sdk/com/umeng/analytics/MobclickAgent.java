// Stand-in for the Umeng analytics SDK (com.umeng.analytics): page statistics are not collected.
package com.umeng.analytics;

public final class MobclickAgent {
	private MobclickAgent() {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
