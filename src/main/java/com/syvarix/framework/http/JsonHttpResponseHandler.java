/*
 * Extends the response handler so success bodies are parsed as JSON before they are delivered. The
 * overridden sendSuccessMessage parses on the sending thread and posts the parsed object under its
 * own message code. handleMessage intercepts that code before deferring to the base class, and
 * parsing errors are turned into failure messages. Failure bodies are parsed too, on the receiving
 * thread, and routed to the JSONObject, JSONArray or plain-text onFailure overloads. Page reads a
 * paged list out of a parsed object.
 */
package com.syvarix.framework.http;

import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.Header;

public class JsonHttpResponseHandler extends HttpResponseHandler {

	/**
	 * Chosen outside the base codes 0 to 4 so the two switches do not collide.
	 */
	protected static final int SUCCESS_JSON_MESSAGE = 100;

	public static class Page {

		private JSONArray list;
		private int page_size;
		private int page_index;
		private int total_item;

		/**
		 * Note the argument order: the page index comes before the page size.
		 */
		public Page(JSONArray list, int page_index, int page_size, int total_item) {
			this.page_size = page_size;
			this.page_index = page_index;
			this.list = list;
			this.total_item = total_item;
		}

		public Page(JSONObject response) {
			this(response, "perpage", "page", "list", "total");
		}

		/**
		 * A null response leaves every field at its default: zero counts and a null list.
		 */
		public Page(JSONObject response, String perpageKey, String pageKey, String listKey, String totalKey) {
			if (response != null) {
				page_size = response.getIntValue(perpageKey);
				page_index = response.getIntValue(pageKey);
				list = response.getJSONArray(listKey);
				total_item = response.getIntValue(totalKey);
			}
		}

		public JSONArray getList() {
			return list;
		}

		public int getPageIndex() {
			return page_index;
		}

		public int getPageSize() {
			return page_size;
		}

		public int getTotalItem() {
			return total_item;
		}
	}

	
	@Override
	protected void handleFailureMessage(Throwable e, String responseBody) {
		try {
			if (responseBody != null) {
				Object jsonResponse = parseResponse(responseBody);
				if (jsonResponse instanceof JSONObject)
					onFailure(e, (JSONObject) jsonResponse);
				else if (jsonResponse instanceof JSONArray)
					onFailure(e, (JSONArray) jsonResponse);
				else
					onFailure(e, responseBody);
			} else {
				onFailure(e, "");
			}
		} catch (JSONException e2) {
			onFailure(e, responseBody);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case SUCCESS_JSON_MESSAGE:
			Object[] response = (Object[]) msg.obj;
			handleSuccessJsonMessage(((Integer) response[0]).intValue(), (Header[]) response[1], response[2]);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	/**
	 * Text that does not start with a brace or bracket reaches here as a String, for example a
	 * body of OK, and is reported as a failure with a null JSONObject.
	 */
	protected void handleSuccessJsonMessage(int statusCode, Header[] headers, Object jsonResponse) {
		if (jsonResponse instanceof JSONObject)
			onSuccess(statusCode, headers, (JSONObject) jsonResponse);
		else if (jsonResponse instanceof JSONArray)
			onSuccess(statusCode, headers, (JSONArray) jsonResponse);
		else
			onFailure(new JSONException("Unexpected type " + jsonResponse.getClass().getName()),
					(JSONObject) null);
	}

	public void onFailure(Throwable throwable, JSONArray jsonResponse) {
	}

	public void onFailure(Throwable throwable, JSONObject jsonResponse) {
	}

	public void onSuccess(int statusCode, JSONArray jsonResponse) {
		onSuccess(jsonResponse);
	}

	public void onSuccess(int statusCode, JSONObject jsonResponse) {
		onSuccess(jsonResponse);
	}

	public void onSuccess(int statusCode, Header[] headers, JSONArray jsonResponse) {
		onSuccess(statusCode, jsonResponse);
	}

	public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
		onSuccess(statusCode, jsonResponse);
	}

	public void onSuccess(JSONArray jsonResponse) {
	}

	public void onSuccess(JSONObject jsonResponse) {
	}
	
	/**
	 * Only the first non-blank character picks the parser; a null parse result falls back to the
	 * trimmed text, so callers can receive a String.
	 */
	protected Object parseResponse(String responseBody) {
		Object jsonResponse = null;
		if (responseBody == null)
			throw new JSONException("no body");
		responseBody = responseBody.trim();
		if (responseBody.startsWith("{"))
			jsonResponse = JSONObject.parseObject(responseBody);
		else if (responseBody.startsWith("["))
			jsonResponse = JSONObject.parseArray(responseBody);
		else
			jsonResponse = responseBody;

		return jsonResponse != null ? jsonResponse : responseBody;
	}

	@Override
	public void sendSuccessMessage(int statusCode, Header[] headers, String responseBody) {
		// A 204 carries no body, so an empty JSONObject is delivered instead of parsing.
		if (statusCode != 204) {
			try {
				Object jsonResponse = parseResponse(responseBody);
				sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, jsonResponse }));
			} catch (JSONException e) {
				sendFailureMessage(e, responseBody);
			}
		} else {
			sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, new JSONObject() }));
		}
	}
}
