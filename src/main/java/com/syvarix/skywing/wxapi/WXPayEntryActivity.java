/*
 * Shows the outcome of a WeChat payment on the payresult layout. onCreate inflates the layout and
 * binds the views in initViews before it hands the intent to the SDK, because the onResp call that
 * follows writes to those views. onNewIntent repeats the hand-off for a reused instance. Only
 * pay-type responses update the screen, through showPayResult. The buttons then close the page or
 * move on to the order list or home screen.
 */
package com.syvarix.skywing.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.IndexActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.mall.OrderListActivity;
import com.syvarix.skywing.util.SkyWingLog;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements View.OnClickListener,
IWXAPIEventHandler {

	private IWXAPI wxApi;

	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;
	private View backButton;
	private View backTextView;
	private ImageView resultImage;
	private TextView priceText;
	private TextView deliveryTimeText;
	private TextView resultText;
	private Button completeButton;
	private Button backHomeButton;

	/**
	 * Looks up the result views and makes this activity the click listener for back, complete and
	 * home. It must run before showPayResult, which dereferences these fields.
	 */
	private void initViews() {
		this.backButton = ((ImageView) findViewById(R.id.head_back));
		this.backButton.setOnClickListener(this);
		this.backTextView = ((TextView) findViewById(R.id.head_back_text));
		this.backTextView.setOnClickListener(this);
		this.resultImage = ((ImageView) findViewById(R.id.deal_result_image));
		priceText = (TextView) findViewById(R.id.deal_price_tv);
		resultText = (TextView) findViewById(R.id.deal_result_tv);
		completeButton = ((Button) findViewById(R.id.deal_complete_btn));
		completeButton.setOnClickListener(this);
		this.priceText = ((TextView) findViewById(R.id.deal_price_tv));
		backHomeButton = ((Button) findViewById(R.id.deal_backhome_btn));
		backHomeButton.setOnClickListener(this);
		deliveryTimeText = ((TextView) findViewById(R.id.delivery_time_tv));

	}



	/**
	 * ERR_OK keeps the layout's success state apart from the image and price text. Any other code
	 * switches to the failure state: it shows resultMessage in priceText, reveals the home button
	 * and hides the delivery time.
	 */
	private void showPayResult(int errCode, String resultMessage) {
		if (errCode == BaseResp.ErrCode.ERR_OK) {
			this.resultImage.setImageResource(R.drawable.pay_success);
			priceText.setText("");
		} else{
			resultText.setText(getString(R.string.pay_failed));
			this.resultImage.setImageResource(R.drawable.pay_failed);
			completeButton.setText(getString(R.string.re_pay));
			completeButton.setBackgroundResource(R.drawable.re_pay_press);
			priceText.setText(resultMessage);
			backHomeButton.setVisibility(View.VISIBLE);
			deliveryTimeText.setVisibility(View.INVISIBLE);
		}
	}

	private void startPage(Class<?> clz){
		startActivity(new Intent(this, clz));
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		SkyWingLog.logDebug("onPayFinish, errCode = " + resp.errCode);
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String resultMessage = "";
			// resp.b is formatted into the callback message, which the failure state shows.
			resultMessage = getString(R.string.pay_result_callback_msg, resp.b);
			showPayResult(resp.errCode, resultMessage);
		}
	}

	/**
	 * The complete button keeps this handler after showPayResult relabels it for re-payment, so it
	 * still opens the order list.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_back:
			case R.id.head_back_text:
				this.finish();
				break;
			case R.id.deal_complete_btn:
				startPage(OrderListActivity.class);
				this.finish();
				break;
			case R.id.deal_backhome_btn:
				startPage(IndexActivity.class);
				this.finish();
				break;
			default:
				break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payresult);
		initViews();

		wxApi = WXAPIFactory.createWXAPI(this, "");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
}
