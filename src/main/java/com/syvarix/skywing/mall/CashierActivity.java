/*
 * Takes an order number and price from the launching intent and lets the user pay by Alipay or
 * WeChat. A tap on either option calls MallApi.payOrder with the order, a channel code ("1" for
 * Alipay, "0" for WeChat) and the phone's device id. A successful reply carries returnDto, whose
 * status decides whether its returnDesc is passed to AliPay.pay or to WeChatPay. Alipay reports
 * back through payHandler, which shows the outcome, opens PayResultActivity and closes this
 * screen. The WeChat path closes as soon as the request is sent.
 */
package com.syvarix.skywing.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.alipay.AliPay;
import com.syvarix.skywing.alipay.PayResult;
import com.syvarix.skywing.api.MallApi;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.wxapi.WeChatPay;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class CashierActivity extends BaseActivity implements View.OnClickListener {
	@ViewInjector(id = R.id.head_back, click = true)
	private View headBack;

	/* 返回按钮 */
	@ViewInjector(id = R.id.head_back_text, click = true)
	private TextView mBackTitle;

	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadQrcode;

	/* 标题 */
	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitlTxt;

	/** 结账的价格 **/
	@ViewInjector(id = R.id.please_checkout)
	private TextView mTotalPriceTv;

	/** 使用微信支付 **/
	@ViewInjector(id = R.id.cashier_wechatpay_rl, click = true)
	private RelativeLayout mWechatPayRl;
	@ViewInjector(id = R.id.alipay_rl, click = true)
	private RelativeLayout mAlipayRl;

	@ViewInjector(id = R.id.bank_grid)
	private GridView mBankGrid;

	private BankAdapter bankAdapter;

	private String orderNo;
	private String price;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		case R.id.alipay_rl:
			/** 使用支付宝支付 **/
			mallApi.payOrder(orderNo, "1", getPhoneDeviceId(),
					alipayResponseHandler);
			break;
		case R.id.cashier_wechatpay_rl:
			/** 用微信支付 **/

			if (wechatPay.isWXAppInstalled()) {
				// 用微信支付
				mallApi.payOrder(orderNo, "0", getPhoneDeviceId(),
						wechatResponseHandler);
			} else {
				showMsg(getString(R.string.please_install_wechat));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * TelephonyManager.getDeviceId requires the phone-state permission.
	 */
	private String getPhoneDeviceId() {
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr.getDeviceId();
	}

	@SuppressWarnings("unused")
	final IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);

	/**
	 * wechatPay, aliPay and mallApi are assigned in onCreate, which runs before any click can
	 * reach onClick.
	 */
	WeChatPay wechatPay;
	AliPay aliPay;
	private MallApi mallApi;
	private JsonHttpResponseHandler alipayResponseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onFailure(Throwable e, String error) {
			SkyWingLog.logError(error);
			Toast.makeText(CashierActivity.this, error, Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onSuccess(JSONObject response) {
			if (response != null) {
				JSONObject returnDto = response
						.getJSONObject("returnDto");
				if (returnDto != null) {
					boolean status = returnDto
							.getBoolean("status");
					String returnDesc = returnDto
							.getString("returnDesc");
					// Only a true status starts Alipay, with returnDesc as the payment data; any
					// other reply ends without feedback.
					if (status) {
						aliPay.pay(returnDesc);
						return;
					}

				}

			}
		}

	};
	private JsonHttpResponseHandler wechatResponseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onFailure(Throwable e, String error) {
			SkyWingLog.logError(error);
			Toast.makeText(CashierActivity.this, error, Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onSuccess(JSONObject response) {
			if (response != null) {
				SkyWingLog.logDebug("response=" + response.toJSONString());

				JSONObject returnDto = response
						.getJSONObject("returnDto");
				if (returnDto != null) {
					boolean status = returnDto
							.getBoolean("status");
					String returnDesc = returnDto
							.getString("returnDesc");
					// returnDesc is given to WeChatPay before sendPayReq, and the screen closes
					// right after sending; a false status shows returnDesc as the message instead.
					if (status) {
						wechatPay.handleResult(returnDesc);
						wechatPay.sendPayReq();
						finish();
						return;
					} else {
						showMsg(returnDesc);
					}

				}

			}
		}

	};

	/**
	 * 支付宝支付
	 */
	private Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 1 carries Alipay's raw result string. "9000" counts as success, "8000" as
			// still being confirmed and anything else as failure, and only "9000" sets status to
			// true.
			switch (msg.what) {
			case 1:
				PayResult payResult = new PayResult((String) msg.obj);
				String resultDesc = payResult.getResultDesc();
				String resultStatus = payResult.getResultStatus();
				boolean status = false;
				// resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					status = true;
					Toast.makeText(CashierActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(CashierActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						Toast.makeText(CashierActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				// Every result, pending ones included, opens the result screen and then closes the
				// cashier.
				startPayResult(status, resultDesc, resultStatus);

				finish();
				break;
			case 2: {
				Toast.makeText(CashierActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Puts the outcome into extras under the keys "status", "resultDec" and "resultCode".
	 */
	protected void startPayResult(boolean status, String resultDesc,
			String resultStatus) {
		Intent intent = new Intent(this, PayResultActivity.class);
		intent.putExtra("status", status);
		intent.putExtra("resultDec", resultDesc);
		intent.putExtra("resultCode", resultStatus);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		orderNo = intent.getStringExtra("orderNo");
		price = intent.getStringExtra("price");
		// The price string is shown as received after the yuan sign, with no formatting.
		mTotalPriceTv.setText("￥" + price);
		mHeadQrcode.setVisibility(View.GONE);
		mHeadTitlTxt.setText(getString(R.string.cashier));

		bankAdapter = new BankAdapter(this);

		mBankGrid.setVisibility(View.GONE);
		mallApi = new MallApi();
		wechatPay = new WeChatPay(this);
		// AliPay gets payHandler, so its results come back as the messages handled above.
		aliPay = new AliPay(this, payHandler);
	}
}
