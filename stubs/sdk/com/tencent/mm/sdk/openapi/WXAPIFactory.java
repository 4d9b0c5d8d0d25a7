// Stand-in for the WeChat SDK (com.tencent.mm.sdk) and the WeChat app behind it. It plays the
// WeChat app's part: a sign-in request is approved with a local test code, and a payment request
// is always answered as cancelled (nothing here can answer paid). Each answer starts the app's
// <package>.wxapi.WXEntryActivity or WXPayEntryActivity with the response, as WeChat does.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.security.SecureRandom;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	/** Same as createWXAPI(Context, String, boolean). */
	public static IWXAPI a(Context context, String appId, boolean checkSignature) {
		return createWXAPI(context, appId, checkSignature);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(context);
	}

	static final class PayResp extends BaseResp {
		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_PAY_BY_WX;
		}
	}

	static final class StandInApi implements IWXAPI {
		private static final String EXTRA_TYPE = "wx_standin_type";
		private static final String EXTRA_ERR_CODE = "wx_standin_err_code";
		private static final String EXTRA_ERR_STR = "wx_standin_err_str";
		private static final String EXTRA_CODE = "wx_standin_code";
		private static final SecureRandom RANDOM = new SecureRandom();

		/** May be an activity not yet attached (a field initialiser), so it is used only later. */
		private final Context context;

		StandInApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean a() {
			return true;
		}

		@Override
		public boolean a(String appId) {
			return registerApp(appId);
		}

		@Override
		public boolean a(BaseReq req) {
			return sendReq(req);
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent answer = new Intent();
			String entry;
			if (req instanceof SendAuth.Req) {
				answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				answer.putExtra(EXTRA_CODE, "test-code-" + Long.toHexString(RANDOM.nextLong()));
				entry = ".wxapi.WXEntryActivity";
			} else if (req instanceof PayReq) {
				answer.putExtra(EXTRA_ERR_STR, "cancelled (WeChat Pay stand-in: no payment is made)");
				entry = ".wxapi.WXPayEntryActivity";
			} else {
				return false;
			}
			answer.putExtra(EXTRA_TYPE, req.getType());
			String pkg = context.getPackageName();
			answer.setComponent(new ComponentName(pkg, pkg + entry));
			answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(answer);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
				return false;
			}
			BaseResp resp;
			if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.e = intent.getStringExtra(EXTRA_CODE);
				auth.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
				resp = auth;
			} else {
				// A payment is never answered as paid, whatever the intent holds.
				resp = new PayResp();
				resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			}
			resp.b = intent.getStringExtra(EXTRA_ERR_STR);
			handler.onResp(resp);
			return true;
		}
	}
}
