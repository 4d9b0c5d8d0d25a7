package com.syvarix.framework.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters in the order they were put. A later put of the same key replaces the value.
 */
public class RequestParams {
	private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();

	/**
	 * A null key or value is not kept.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/**
	 * "k1=v1&k2=v2", not URL-encoded.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	private List<NameValuePair> getParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	/**
	 * URL-encoded query string.
	 */
	String getParamString() {
		return URLEncodedUtils.format(getParamsList(), "UTF-8");
	}

	/**
	 * URL-encoded form body.
	 */
	HttpEntity getEntity() throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(getParamsList(), "UTF-8");
	}
}
