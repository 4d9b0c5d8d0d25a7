/*
 * Profile hub screen that fills a settings list and routes taps to account, shop, order and
 * address screens. onCreate creates an image loader and then runs initViews, which sets up the
 * header, binds the contact row and the settings ListView, and feeds four SettingInfo rows into a
 * UserSettingAdapter. The adapter receives mHandler, which gives it a way to post toast text, an
 * update flag or an update dialog back to the UI thread. onClick picks the next activity from the
 * tapped view id, and uses the login state from SelfDataHandler for the contact row.
 */
package com.syvarix.skywing.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.AccountInfoActivity;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.UserSettingAdapter;
import com.syvarix.skywing.mall.AddressActivity;
import com.syvarix.skywing.mall.AwaitingPaymentActivity;
import com.syvarix.skywing.mall.IncomingOrderActivity;
import com.syvarix.skywing.mall.OrderListActivity;
import com.syvarix.skywing.mall.SkyWingMarketActivity;
import com.syvarix.skywing.model.SettingInfo;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

public class MeActivity extends BaseActivity implements View.OnClickListener {
	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(click = true, id = R.id.head_back_text)
	private View mHeadBackTxt;

	@ViewInjector(click = true, id = R.id.me_buy_glass_rl)
	private RelativeLayout mGlassMallRl;

	@ViewInjector(click = true, id = R.id.me_myorder_rl)
	private RelativeLayout mOrderLayout;

	@ViewInjector(click = true, id = R.id.me_payment_iv)
	private ImageView mPayMentsIv;

	@ViewInjector(click = true, id = R.id.me_wait_pay_tv)
	private TextView mPayMentTv;

	@ViewInjector(click = true, id = R.id.me_wait_goods_iv)
	private ImageView mWaitGoodsIv;

	@ViewInjector(click = true, id = R.id.me_wait_goods_tv)
	private TextView mWaitGoods;

	@ViewInjector(click = true, id = R.id.me_goods_addr_iv)
	private ImageView mGoodsAddrIv;

	@ViewInjector(click = true, id = R.id.me_goods_addr_tv)
	private TextView mGoodsAddrTv;

	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitlTxt;

	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadQrcode;

	private TextView mUserAccountTxt;
	private ImageView mUserContactBadge;

	private UserSettingAdapter mSettingAdapter;
	private LazyImageLoader mImageLoader;

	/**
	 * Opens another screen with an explicit Intent and no extras; every navigation branch in
	 * onClick goes through here.
	 */
	private void launchActivity(Class<?> clazz) {
		startActivity(new Intent(MeActivity.this, clazz));
	}

	/**
	 * Bound to the thread that creates the activity, so messages it handles run on the UI thread.
	 * what 1 shows msg.obj as a String, 2 flags an available update on the list, and 3 opens the
	 * Umeng update dialog for the UpdateResponse in msg.obj; obj must have the matching type or
	 * the cast throws.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showMsg((String) msg.obj);
				break;

			case 2:
				showUpdateAvailable();
				break;
			case 3:
				UmengUpdateAgent.showUpdateDialog(MeActivity.this, (UpdateResponse) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing while mSettingAdapter is still null, which is the case until initViews has run.
	 */
	final void showUpdateAvailable() {
		if (mSettingAdapter != null) {
			mSettingAdapter.setUpdateAvailable(true);
			SkyWingLog.logDebug("update available");
		}
	}

	private void initViews() {
		mHeadTitlTxt.setText(getString(R.string.my));
		$head_back.setVisibility(View.VISIBLE);
		mHeadQrcode.setVisibility(View.GONE);

		mUserAccountTxt = (TextView) findViewById(R.id.user_account_txt);
		mUserContactBadge = (ImageView) findViewById(R.id.userContactBadge);

		// This row has no injector annotation, so its click listener is wired by hand here.
		RelativeLayout mContactRl = (RelativeLayout) findViewById(R.id.me_contact_rl);
		mContactRl.setOnClickListener(this);

		ListView mSettingListView = (ListView) findViewById(R.id.me_setting_list);
		mSettingAdapter = new UserSettingAdapter(this, mHandler);
		mSettingListView.setAdapter(mSettingAdapter);

		// Rows appear in insertion order. The first row gets no setType call and keeps whatever
		// default SettingInfo has, while the others carry types 1 to 3.
		List<SettingInfo> settings = new ArrayList<SettingInfo>();

		SettingInfo actorInfo = new SettingInfo();
		actorInfo.setLabelImageId(R.drawable.ic_me_virtual_actor);
		actorInfo.setLabelText(getString(R.string.my_actor));
		settings.add(actorInfo);

		SettingInfo feedback = new SettingInfo();
		feedback.setLabelImageId(R.drawable.ic_me_feedback);
		feedback.setLabelText(getString(R.string.feedback));
		feedback.setType(1);
		settings.add(feedback);

		SettingInfo updateInfo = new SettingInfo();
		updateInfo.setLabelImageId(R.drawable.ic_me_checkupate);
		updateInfo.setLabelText(getString(R.string.check_update));
		updateInfo.setContentImageId(R.drawable.ic_me_new);
		updateInfo.setType(2);
		settings.add(updateInfo);

		SettingInfo aboutInfo = new SettingInfo();
		aboutInfo.setLabelImageId(R.drawable.ic_me_about);
		aboutInfo.setLabelText(getString(R.string.about));
		aboutInfo.setType(3);
		settings.add(aboutInfo);

		mSettingAdapter.addSettings(settings);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;

		// Signed-in users go to their account details; everyone else goes to the login screen.
		case R.id.me_contact_rl:
			SelfDataHandler handler = SelfDataHandler.getInstance();
			if (handler.isLoggedIn()) {
				launchActivity(AccountInfoActivity.class);
			} else {
				launchActivity(LoginActivity.class);
			}
			break;
		case R.id.me_buy_glass_rl:
			launchActivity(SkyWingMarketActivity.class);
			break;
		case R.id.me_myorder_rl:
			launchActivity(OrderListActivity.class);
			break;
		// Each shortcut has an icon and a label registered separately, so both ids share one
		// branch.
		case R.id.me_payment_iv:
		case R.id.me_wait_pay_tv:
			launchActivity(AwaitingPaymentActivity.class);
			break;
		case R.id.me_wait_goods_iv:
		case R.id.me_wait_goods_tv:
			launchActivity(IncomingOrderActivity.class);
			break;
		case R.id.me_goods_addr_iv:
		case R.id.me_goods_addr_tv:
			launchActivity(AddressActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = new LazyImageLoader(getApplicationContext());
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
