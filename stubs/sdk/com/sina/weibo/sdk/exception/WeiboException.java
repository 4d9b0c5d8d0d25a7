// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a failed Weibo call; the message is the
// server's JSON error.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
