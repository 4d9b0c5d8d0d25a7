/*
 * Sends a UTF-8 body by POST and collects the whole reply in memory; any exception, including the
 * IOException that getInputStream throws for an HTTP error status, is logged and turns into an
 * empty array.
 */
package com.syvarix.skywing.wxapi;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

	/**
	 * Posts body to url on the calling thread and returns the reply's bytes; empty when the call
	 * fails.
	 */
	public static byte[] httpPost(String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toByteArray();
		} catch (Exception e) {
			Log.e("Util", "httpPost " + url + ": " + e);
			// An empty array also results from a successful call with an empty reply body, so the
			// two cannot be told apart by the result.
			return new byte[0];
		}
	}
}
