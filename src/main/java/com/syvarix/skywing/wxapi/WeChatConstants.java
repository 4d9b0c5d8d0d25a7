/*
 * Holds only an empty nested ShowMsgActivity class and no constants.
 */
package com.syvarix.skywing.wxapi;

public class WeChatConstants {
	public static class ShowMsgActivity {
	}
}
