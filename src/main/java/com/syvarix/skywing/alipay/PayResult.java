package com.syvarix.skywing.alipay;

/**
 * The raw reply of the Alipay SDK's pay call, "resultStatus={..};memo={..};result={..}", read
 * for its status and memo. A part that is missing reads as null.
 */
public class PayResult {
	private String resultStatus;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
	}

	/** The text between "key={" and the "}" that ends the part. */
	private static String getValue(String rawResult, String key) {
		String prefix = key + "={";
		int start = rawResult.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = rawResult.indexOf("};", start);
		if (end < 0) {
			end = rawResult.lastIndexOf('}');
		}
		return end < start ? rawResult.substring(start) : rawResult.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	/** The memo: the SDK's words for the outcome. */
	public String getResultDesc() {
		return memo;
	}
}
