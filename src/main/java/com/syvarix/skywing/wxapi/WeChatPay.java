/*
 * Prepares and sends WeChat in-app payment requests. A caller passes the server's 'key=value&...'
 * pay string to handleResult, which fills the shared payRequest, then calls sendPayReq to hand it
 * to the SDK; the reverse order sends unfilled fields. GetPrepayIdTask is a separate path: on a
 * background thread it builds a signed XML order, posts it and parses the XML reply, then on the
 * UI thread stores the map in payResult.
 */
package com.syvarix.skywing.wxapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.util.SkyWingLog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class WeChatPay {

	private static final SecureRandom RANDOM = new SecureRandom();

	final IWXAPI wxApi;

	/**
	 * Filled by handleResult and read by sendPayReq.
	 */
	private PayReq payRequest;

	private Context context;

	private Map<String,String> payResult;

	private StringBuffer logBuffer;
	public WeChatPay(Context context){
		this.logBuffer = new StringBuffer();
		this.payRequest = new PayReq();
		// The SDK client is created from the application instance; the passed context is kept only
		// for handleResult's toast.
		this.wxApi = WXAPIFactory.createWXAPI(SkyWingApplication.getInstance2(), null);
		this.wxApi.registerApp("");
		this.context = context;
	}
	private class GetPrepayIdTask extends AsyncTask<Void, Void, Map<String,String>> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Map<String,String> doInBackground(Void... params) {
			return requestPrepayId(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Map<String,String> result) {
			onPrepayResult(result);
		}

		protected void onPrepayResult(Map<String,String> result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			logBuffer.append("prepay_id\n" + result.get("prepay_id") +"\n\n");
			payResult = result;
		}

		protected Map<String,String> requestPrepayId(Void... params) {
			String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
			String entity = genProductArgs();
			Log.e("orion", entity);
			byte[] buf = Util.httpPost(url, entity);
			// Decodes the reply with the platform default charset before parsing.
			String content = new String(buf);
			Log.e("orion", content);
			Map<String,String> xml = parseXml(content);
			return xml;
		}
	}

	/**
	 * Joins each pair as name=value& in list order, appends key= and the key, hashes the text and
	 * uppercases the hex; for example, [(a,1),(b,2)] hashes 'a=1&b=2&key=' plus the key. A null
	 * digest makes toUpperCase throw, and genProductArgs catches that and returns null.
	 */
	private  String signParams(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<params.size();i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}

		sb.append("key=");
		sb.append("");

		String appSign = MD5.toHexDigest(sb.toString().getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;

	}

	/**
	 * Wraps each pair as a child element; for example, [(a,1)] gives <xml><a>1</a></xml>.
	 */
	private String toXml(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			sb.append("<"+params.get(i).getName()+">");
			sb.append(params.get(i).getValue());
			sb.append("</"+ params.get(i).getName()+">");
		}
		sb.append("</xml>");
		Log.e("orion", sb.toString());
		return sb.toString();
	}

	/**
	 * Both generators hash 16 fresh SecureRandom bytes through toHexDigest, so results differ from
	 * call to call.
	 */
	private String genNonceStr() {
		return MD5.toHexDigest(randomBytes());
	}

	private String genOutTradeNo() {
		return MD5.toHexDigest(randomBytes());
	}

	private static byte[] randomBytes() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private String genProductArgs() {
		StringBuffer xml = new StringBuffer();

		try {
			String nonceStr = genNonceStr();
			xml.append("</xml>");
			List<NameValuePair> packageParams = new LinkedList<>();
			packageParams
					.add(new BasicNameValuePair("appid", ""));
			packageParams.add(new BasicNameValuePair("body", "weixin"));
			packageParams
					.add(new BasicNameValuePair("", ""));

			packageParams.add(new BasicNameValuePair("nonce_str", nonceStr));
			packageParams.add(new BasicNameValuePair("notify_url",
					"http://203.0.113.10/test"));
			packageParams
					.add(new BasicNameValuePair("out_trade_no", genOutTradeNo()));
			packageParams
					.add(new BasicNameValuePair("spbill_create_ip", ""));
			packageParams.add(new BasicNameValuePair("total_fee", "1"));
			packageParams.add(new BasicNameValuePair("trade_type", "APP"));

			// Signing runs after every other pair is added, and sign is appended only afterwards.
			// It is therefore not part of its own input, and reordering the adds above changes the
			// signature.
			String sign = signParams(packageParams);
			packageParams.add(new BasicNameValuePair("sign", sign));

			return toXml(packageParams);
		} catch (Exception e) {
			Log.e("WeChatPay", "genProductArgs fail, ex = " + e.getMessage());
			return null;
		}

	}

	/**
	 * Maps each non-root element's name to its text; for example, <xml><a>1</a></xml> gives {a=1}.
	 * A repeated name keeps the last value. Any parse error, including an element that has child
	 * elements, returns null rather than a partial map.
	 */
	public Map<String, String> parseXml(String xml) {
		Map<String, String> map = null;
		XmlPullParser parser;
		try {
			map = new HashMap<>();
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// the root element itself carries no value
						if (!"xml".equals(nodeName)) {
							map.put(nodeName, parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e("orion", e.toString());
			map = null;
		}
		return map;
	}

	public void sendPayReq() {
		wxApi.registerApp(payRequest.c);
		wxApi.sendReq(payRequest);
		SkyWingLog.logDebug("wechatpay sendReq");
	}

	public void handleResult(String result) {
		// 检查参数完整性
		if(TextUtils.isEmpty(result)) {
			return;
		}
		if (result.contains("null")) {
			Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String, String> param = new HashMap<>();

		String[] temps = result.split("&");
		for(String temp : temps) {
			if(TextUtils.isEmpty(temp)) {
				continue;
			}
			// Only pieces with exactly one '=' are kept. 'sign=ab=cd' splits into three parts and
			// 'k=' into one, since split drops trailing empty strings, so both are skipped.
			String[] element = temp.split("=");
			if(element.length == 2) {
				param.put(element[0], element[1]);
			}
		}

		payRequest.c = param.get("appid");
		payRequest.d = param.get("partnerid");
		payRequest.e = param.get("prepayid");

		// The package value is fixed rather than read from the input; missing keys leave their
		// fields null.
		payRequest.h = "Sign=WXPay";
		payRequest.f = param.get("noncestr");

		payRequest.g = param.get("timestamp");

		List<NameValuePair> signParams = new LinkedList<>();
		signParams.add(new BasicNameValuePair("appid", payRequest.c));
		signParams.add(new BasicNameValuePair("noncestr", payRequest.f));
		signParams.add(new BasicNameValuePair("package", payRequest.h));
		signParams.add(new BasicNameValuePair("partnerid", payRequest.d));
		signParams.add(new BasicNameValuePair("prepayid", payRequest.e));
		signParams.add(new BasicNameValuePair("timestamp", payRequest.g));

		// The signature comes from the input's sign value; the signParams list above is only
		// logged, not hashed.
		payRequest.i = param.get("sign");
		logBuffer.append("sign\n" + payRequest.i +"\n\n");
		Log.e("orion", signParams.toString());
	}

	public boolean isWXAppInstalled() {
		return wxApi.a();
	}
}
