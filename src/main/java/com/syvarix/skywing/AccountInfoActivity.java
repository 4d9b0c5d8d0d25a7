/*
 * An account screen for the current user that shows the display name and an avatar loaded lazily
 * with a default image, while the reset-password and logout rows start hidden. account is read
 * from SelfDataHandler in onCreate and is the value passed to both reset-password and logout. The
 * logout button sends a request through UserApi. If the shared response handler sees success, it
 * wipes local login state (preferences, cached user data, WebView cookies, activation list) before
 * going to login. Otherwise it shows a message, closes and still opens login.
 */
package com.syvarix.skywing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.framework.utility.InputChecker;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

public class AccountInfoActivity extends BaseActivity implements View.OnClickListener{

	@ViewInjector(click=true, id=R.id.head_back)
	private View $head_back;
	@ViewInjector(id=R.id.head_right_image)
	private Button mHeadRightImage;
	
	@ViewInjector(id=R.id.head_title)
	private TextView mHeadTitleTxt;
	
	@ViewInjector(click=true, id=R.id.head_back_text)
	private TextView mHeadBackTxt;
	
	
	@ViewInjector(click=true, id=R.id.reset_passwd_rl)
	private RelativeLayout mResetPasswdRl;
	
	@ViewInjector(id=R.id.userContactBadge)
	private ImageView mUserImage;
	
	@ViewInjector(click=true, id=R.id.phone_value_txt)
	private TextView mPhoneText;
	
	@ViewInjector(click=true, id=R.id.logout_btn)
	private Button mLogoutBtn;
	
	private LazyImageLoader imageLoader;
	
	@ViewInjector(id=R.id.logout_rl)
	private RelativeLayout mLogoutLayout;
	
	private UserApi userApi;
	private String account;
	private UserInfo userInfo;
	
	/**
	 * Success and failure both end with this activity finished and LoginActivity started; only the
	 * success path clears stored login state.
	 */
	private JsonHttpResponseHandler logoutHandler = new JsonHttpResponseHandler() {
		final AccountInfoActivity activity = AccountInfoActivity.this;
		
		// Preferences and cached user data are cleared before login opens; cookies and the
		// AllFileList activation state are cleared after, with finish in between.
		private void logoutLocally(){
			SharedPreferences settings = activity.getSharedPreferences("userInfo", MODE_PRIVATE);
			settings.edit().clear().commit();
			SelfDataHandler.getInstance().clearUserInfo();
			navigateToLogin();
			
			clearCookies();
			activity.finish();
			AllFileList.getIns().clearActivation();
		}
		
		private void navigateToLogin(){
			Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
			activity.startActivity(intent);
		}
		
		private void clearCookies() {
			// The sync manager is created before CookieManager is used. WebView cookies and the
			// separate CookiePrefsFile preferences are then both emptied, so neither store keeps
			// the session.
			CookieSyncManager.createInstance(activity);
			
			CookieManager instance = CookieManager.getInstance();
			instance.setAcceptCookie(true);
			instance.removeAllCookie();
			
			SharedPreferences sharedPreferences = activity.getSharedPreferences(
					"CookiePrefsFile", MODE_PRIVATE);  
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			editor.commit();
			SkyWingLog.logDebug("Clear cookies from persistent store");
		}
		
		@Override
		public void onFailure(Throwable error) {
			activity.showMsg("退出失败");
			activity.finish();
			navigateToLogin();
		}

		@Override
		public void onSuccess(JSONObject response) {
			SkyWingLog.logDebug("response=" + response);
			String desc = "请求失败";
			boolean success = false;
			// If returnDto is missing, success stays false and the default failure text is shown.
			JSONObject returnDto = response.getJSONObject("returnDto");
			if(returnDto != null){
				String returnCode = returnDto.getString("returnCode");
				desc = returnDto.getString("returnDesc");
				SkyWingLog.logDebug("login returnCode=" + returnCode);
				// Only status decides the outcome; returnCode is just logged, and returnDesc
				// becomes the message shown on failure.
				success = returnDto.getBooleanValue("status");
			}
			//请求API正常执行
			if(success){
				desc = "Logout请求成功";
				logoutLocally();
			}else{
					activity.showMsg(desc);
					activity.finish();
					navigateToLogin();
			}
			
			SkyWingLog.logDebug("return status" + desc);
		}
	};

	/**
	 * Reuses RegisterActivity as the reset-password screen, passing the title and the account it
	 * should prefill.
	 */
	private void openResetPassword(String account){
		String title = getString(R.string.reset_password);
		Intent authIntent = new Intent(this, RegisterActivity.class);
		authIntent.putExtra("activity_title", title);
		authIntent.putExtra("user_account", account);
		startActivity(authIntent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back_text:
		case R.id.head_back:
			finish();
			break;
		case R.id.reset_passwd_rl:
			// Reset is refused only for a non-empty account that is not a mobile number, which the
			// toast reports as a third-party login; an empty or null account still opens
			// RegisterActivity.
			boolean isMobile = InputChecker.isMobile(account);
			if(!TextUtils.isEmpty(account) && !isMobile) {
					Toast.makeText(this,  "你当前是用第三方账号登陆", Toast.LENGTH_SHORT).show();
			} else {
				openResetPassword(account);
			}
			
			break;
	
		case R.id.logout_btn:
			// account is null here when SelfDataHandler had no user info during onCreate.
			userApi.logout(this.account, logoutHandler);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHeadRightImage.setVisibility(View.GONE);
		mHeadTitleTxt.setText(getString(R.string.person_info));
		userInfo = SelfDataHandler.getInstance().getUserInfo();
		if(userInfo != null){
			account = userInfo.getAccount();
		}
		
		// Only the button label changes when no user is logged in.
		if(!SelfDataHandler.getInstance().isLoggedIn()){
			mLogoutBtn.setText(getString(R.string.immediately_login));
		}
		
		mResetPasswdRl.setVisibility(View.GONE);
		mLogoutLayout.setVisibility(View.GONE);
		
		String text = SelfDataHandler.getInstance().getDisplayName();
		mPhoneText.setText(text);
		
		// Without user info there is no avatar URL, and the default image stays.
		String imageUrl = userInfo == null ? null : userInfo.getIconUrl();
		imageLoader = new LazyImageLoader(this.getApplicationContext());
		imageLoader.displayImageWithDefault(imageUrl, mUserImage,
						R.drawable.ic_me_photo_default);
		
		userApi = new UserApi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
