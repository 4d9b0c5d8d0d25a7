/*
 * Hashes bytes with MessageDigest and returns the digest as lowercase hex, two characters per
 * byte, or null if anything throws.
 */
package com.syvarix.skywing.wxapi;

import java.security.MessageDigest;

/**
 * MD5
 */
public class MD5 {
	private MD5() {
		;
	}

	public final static String toHexDigest(byte[] bytes) {
		char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
				'e', 'f' };
		String s = null;
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("");
			mdTemp.update(bytes);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Byte 0xAB widens to 0xFFFFFFAB; >>> 4 then & 0xf keeps 10, giving 'a', and the
				// low nibble gives 'b'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换
				str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
			}
			s = new String(str); // 换后的结果转换为字符串

		} catch (Exception e) {
			;
		}

		return s;
	}
}
