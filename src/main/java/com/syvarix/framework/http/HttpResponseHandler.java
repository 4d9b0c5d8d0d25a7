/*
 * Turns HTTP results into start, progress, success, failure and finish messages and routes each
 * one to overridable callbacks. Each send method packs its arguments into a Message whose what is
 * one of the integer codes. If the instance was constructed on a thread with a Looper, the message
 * is posted to that thread; otherwise handleMessage runs at once on the caller's thread.
 * handleMessage unpacks the payload and calls the handle methods, which call the on methods. The
 * on overloads chain from the most specific signature down to the simplest, so a subclass
 * overrides whichever level it needs.
 */
package com.syvarix.framework.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpResponseHandler {

	protected final static int PROGRESS_MESSAGE = 0;
	protected final static int FAILURE_MESSAGE = 1;
	protected final static int START_MESSAGE = 2;
	protected final static int FINISH_MESSAGE = 3;
	protected final static int SUCCESS_MESSAGE = 4;

	private Handler handler;
	private HttpResponse _response;

	/**
	 * The Handler is bound to the constructing thread's Looper, so the instance must be built on
	 * the thread that should receive the callbacks.
	 */
	public HttpResponseHandler() {
		// Set up a handler to post events back to the correct thread if
		// possible
		if (Looper.myLooper() != null) {
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					HttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}

	protected String formartResponse(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, getCharset());
	}

	protected String getCharset() {
		return "UTF-8";
	}

	public HttpResponse getHttpResponse() {
		return _response;
	}

	protected void handleFailureMessage(Throwable error, String content) {
		onFailure(error, content);
	}

	/**
	 * Payload layouts must match the senders: progress is three Longs; success is an Integer
	 * status, a Header array and a String body; failure is a Throwable and a String. Unknown codes
	 * are ignored.
	 */
	protected void handleMessage(Message msg) {
		Object[] response;
		switch (msg.what) {
		case PROGRESS_MESSAGE:
			response = (Object[]) msg.obj;
			handleProgressMessage(((Long) response[0]).longValue(), ((Long) response[1]).longValue(), ((Long) response[2]).longValue());
			break;
		case SUCCESS_MESSAGE:
			response = (Object[]) msg.obj;
			handleSuccessMessage(((Integer) response[0]).intValue(), (Header[]) response[1], (String) response[2]);
			break;
		case FAILURE_MESSAGE:
			response = (Object[]) msg.obj;
			handleFailureMessage((Throwable) response[0], (String) response[1]);
			break;
		case START_MESSAGE:
			onStart();
			break;
		default:
			break;
		case FINISH_MESSAGE:
			onFinish();
			break;
		}
	}

	protected void handleProgressMessage(long progress, long size, long speed) {
		onProgress(progress, size, speed);
	}

	protected void handleSuccessMessage(int statusCode, Header headers[], String responseBody) {
		onSuccess(statusCode, headers, responseBody);
	}

	/**
	 * Without a Handler the message has no target and is handled only through the direct call in
	 * sendMessage.
	 */
	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg;
		if (handler != null) {
			msg = handler.obtainMessage(responseMessage, response);
		} else {
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	public void onFailure(Throwable error) {
	}

	public void onFailure(Throwable throwable, String responseBody) {
		onFailure(throwable);
	}

	public void onFinish() {
	}

	public void onProgress(long bytesReceived, long bytesTotal, long bytesPerSecond) {
	}

	public void onStart() {
	}

	public void onSuccess(int statusCode, String responseBody) {
		onSuccess(responseBody);
	}

	public void onSuccess(int statusCode, Header[] headers, String responseBody) {
		onSuccess(statusCode, responseBody);
	}

	public void onSuccess(String responseBody) {
	}

	public void sendFailureMessage(Throwable e, String responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody }));
	}

	/**
	 * Decodes the body bytes with getCharset, the same charset formartResponse uses, so a subclass
	 * that changes it affects both success and failure text.
	 */
	public void sendFailureMessage(Throwable e, byte[] responseBody) {
		sendFailureMessage(e, responseBody == null ? null : new String(responseBody, Charset.forName(getCharset())));
	}

	public void sendFinishMessage() {
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}

	protected void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	/**
	 * Status codes of 300 and above, for example 404, become failures carrying an
	 * HttpResponseException and the body text; a 204 goes to success. If reading the entity
	 * throws, a failure is sent and the status branch still runs afterwards with content left
	 * null.
	 */
	protected void sendResponseMessage(HttpResponse response) {
		String content = null;
		setHttpResponse(response);
		StatusLine status = response.getStatusLine();
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null)
				content = formartResponse(new BufferedHttpEntity(entity));
		} catch (IOException ioex) {
			sendFailureMessage(ioex, (String) null);
		}
		if (status.getStatusCode() >= 300)
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), content);
		else
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), content);
	}

	public void sendStartMessage() {
		sendMessage(obtainMessage(START_MESSAGE, null));
	}

	public void sendSuccessMessage(int statusCode, Header headers[], String responseBody) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, responseBody }));
	}

	/**
	 * Used to replay stored bodies: the status is fixed at 200 and the headers are null.
	 */
	public void sendSuccessMessage(String responseContent) {
		sendSuccessMessage(200, null, responseContent);
	}

	protected void setHttpResponse(HttpResponse response) {
		_response = response;
	}
}
