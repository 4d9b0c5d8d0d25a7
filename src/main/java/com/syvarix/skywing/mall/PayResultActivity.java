/*
 * Shows the result of a payment, read from the "status" boolean and "resultDec" string extras of
 * the starting intent. On success only the success image is set and the layout's own texts stay.
 * On failure the image, the message and the complete button's label and background change, the
 * description replaces the price, the back-home button appears and the delivery time is hidden.
 * Either button opens another screen and closes this one.
 */
package com.syvarix.skywing.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.IndexActivity;
import com.syvarix.skywing.R;

public class PayResultActivity extends BaseActivity implements
View.OnClickListener{
	@ViewInjector(id = R.id.head_back, click = true)
	private View $head_back;
	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private View mHeadBackTxt;
	@ViewInjector(id = R.id.deal_result_tv)
	private TextView mResultText;
	@ViewInjector(id = R.id.deal_result_image)
	private ImageView mResultImage;
	@ViewInjector(id = R.id.deal_backhome_btn,click=true)
	private Button mBackHomeBtn;
	@ViewInjector(id = R.id.deal_complete_btn,click=true)
	private Button mCompleteBtn;
	@ViewInjector(id = R.id.head_right_image,click=true)
	private Button mHeadRightImage;
	@ViewInjector(id = R.id.deal_price_tv)
	private TextView mPriceTv;
	@ViewInjector(id = R.id.delivery_time_tv)
	private TextView mDeliveryTimeTv;
	
	/**
	 * Defaults to false when the intent has no "status" extra, so a missing extra shows the
	 * failure screen.
	 */
	private boolean paySuccess;
	
	
	private void openActivity(Class<?> pClass) {
		Intent intent = new Intent(this, pClass);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The complete button opens the order list in both outcomes, including when it reads as
		// re-pay after a failure; finishing afterwards keeps the result screen off the back stack.
		case R.id.deal_complete_btn:
			openActivity(OrderListActivity.class);
			finish();
			break;
		case R.id.deal_backhome_btn:
			openActivity(IndexActivity.class);
			finish();
			break;
		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		default:
			break;
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		paySuccess = intent.getBooleanExtra("status", false);
		String resultDec = intent.getStringExtra("resultDec");
		if(paySuccess){
			mResultImage.setImageResource(R.drawable.pay_success);
		}else{
			mResultText.setText(getString(R.string.pay_failed));
			mResultImage.setImageResource(R.drawable.pay_failed);
			mCompleteBtn.setText(getString(R.string.re_pay));
			mCompleteBtn.setBackgroundResource(R.drawable.re_pay_press);
			// On failure the text view that would show the price shows the result description
			// instead.
			mPriceTv.setText(resultDec);
			mBackHomeBtn.setVisibility(View.VISIBLE);
			mDeliveryTimeTv.setVisibility(View.INVISIBLE);
		}
	}
	
	
}
