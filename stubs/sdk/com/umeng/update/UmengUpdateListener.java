// Stand-in for the Umeng update SDK (com.umeng.update): receives the outcome of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
	/** status 0 update, 1 no update, 2 no wifi, 3 time out. */
	void a(int status, UpdateResponse response);
}
