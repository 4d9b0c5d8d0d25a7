/*
 * Runs the login screen: an account and password form sent to the app's own UserApi, plus QQ,
 * Weibo and WeChat sign-in buttons. Text watchers copy both inputs into the account and passwd
 * fields and enable the submit button only when both are non-empty. After Weibo authorization, a
 * delayed handler message fetches the Weibo profile. After QQ authorization, a profile request
 * follows. Either profile is posted to the backend through postThirdPartyLogin. A LoginSuccess
 * broadcast with a true wechatLogin extra also ends the login. Every success path calls
 * onLoginSuccess, which opens IndexActivity, finishes this screen and stores the account and
 * nickname.
 */
package com.syvarix.skywing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.utility.InputChecker;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.weibo.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * login.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Passed both to the Weibo AuthInfo and to each UsersAPI built here, so the two creation sites
   * share one key.
   */
  private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

  /**
   * 微博授权回调页
   */
  public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

  /**
   * 微博授权 Scope，多个权限用逗号分隔
   */
  public static final String SCOPE = "email,direct_messages_read,"
      + "direct_messages_write," + "friendships_groups_read,"
      + "friendships_groups_write," + "statuses_to_me_read,"
      + "follow_app_official_microblog," + "invitation_write";

  /**
   * Used when the Tencent instance is created lazily in loginWithQq.
   */
  public static final String TENCENTAPPID = "YOUR_QQ_APP_ID";

  /**
   * Used twice in initWechatApi: to create the API object and as the argument of its follow-up
   * call.
   */
  public static final String Wechat_APPID = "YOUR_WECHAT_APP_ID";

  /**
   * 微博登录拿到的 AccessToken
   */
  private Oauth2AccessToken accessToken;

  /** 新浪授权类 */
  private AuthInfo authInfo;

  // 网络请求
  UserApi userApi;

  /**
   * Null until the first QQ button click creates it; requestQqUserInfo returns early while it is
   * null.
   */
  Tencent tencent;

  /**
   * Built in onCreate through initWechatApi; loginWithWechat assumes it is already set.
   */
  private IWXAPI iwxApi;

  /*
   * 昵称
   */
  String nickName;

  /*
   * 上次输入框中的用户名是否不为空
   */
  boolean hasAccount;

  /*
   * 上次输入框中的密码
   */
  String passwd;

  /*
   * 上次输入框中的密码是否不为空
   */
  boolean hasPasswd;

  /**
   * Set by the account watcher on each edit, loaded from preferences at start, and replaced with
   * tencent.c() in the QQ profile flow; persistLogin stores whichever value is current.
   */
  String account;

  /** 登录按钮 */
  @ViewInjector(id = R.id.login_submit, click = true)
  Button submitBtn;

  /** 返回按钮 */
  @ViewInjector(id = R.id.head_back, click = true)
  private View headBack;

  /** 返回按钮 */
  @ViewInjector(id = R.id.head_back_text, click = true)
  private View mHeadBackTxt;

  /** 标题文字 */
  @ViewInjector(id = R.id.head_title)
  private TextView headTitle;

  /** 注册按钮 */
  @ViewInjector(id = R.id.login_register_btn, click = true)
  private Button registerBtn;

  /** 忘记密码按钮 */
  @ViewInjector(id = R.id.login_forgot_text, click = true)
  private TextView forgetPasswdText;

  /** 用户名输入框 */
  @ViewInjector(id = R.id.login_account)
  private EditText accountInput;

  /** 密码输入框 */
  @ViewInjector(id = R.id.login_passwd)
  private EditText passwdInput;

  /** 网络状态提示 */
  @ViewInjector(id = R.id.network_status_tv)
  private TextView mNetworkTextView;

  /**
   * Hidden in onCreate; onClick has no branch for its id, so a click on it does nothing.
   */
  @ViewInjector(id = R.id.head_right_image, click = true)
  private Button mHeadRightImage;

  /** 微博登录按钮 */
  @ViewInjector(id = R.id.weibo_login_imageBtn, click = true)
  private ImageButton weiboBtn;

  /** QQ登录按钮 */
  @ViewInjector(id = R.id.qq_login_imageBtn, click = true)
  private ImageButton mQQLoginBtn;

  /** 微信登录按钮 */
  @ViewInjector(id = R.id.weixin_login_imageBtn, click = true)
  private ImageButton mWeiXinBtn;

  /**
   * One listener instance is reused for every Weibo authorize call.
   */
  private AuthListener authListener = new AuthListener();

  /**
   * Created during field initialization on the activity's thread. AuthListener posts message 1
   * with a 1500 ms delay once a valid Weibo token is saved, and that message starts the profile
   * request.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if(msg.what == 1) {
        requestWeiboUserInfo();
      }
    }
  };

  /**
   * Handles the password login: onStart disables the submit button, onFinish re-enables it after
   * success or failure, and onSuccess decides the outcome.
   */
  private JsonHttpResponseHandler loginResponseHandler = new JsonHttpResponseHandler() {

    @Override
    public void onFailure(Throwable error, String content) {
        SkyWingLog.logError("login onFailure", content);
        int showResId;
        // Host resolution failures are recognized by a substring of the error text. Any other
        // failure, including empty or null content, gets the generic login-failed text.
        if(!TextUtils.isEmpty(content) && content.contains("can't resolve host")) {
            showResId = R.string.resolve_host_failed;
        } else {
            showResId = R.string.login_failed;
        }
        showMsg(getString(showResId));
    }

    @Override
    public void onFinish() {
      submitBtn.setEnabled(true);
      submitBtn.setBackgroundResource(R.drawable.login_summit_enabel);
    }

    @Override
    public void onStart() {
      submitBtn.setEnabled(false);
      submitBtn.setBackgroundResource(R.drawable.login_summit_unenble);
    }

    @Override
    public void onSuccess(com.alibaba.fastjson.JSONObject response) {
      String returnCode;
      // Fallback shown when the response has no returnDto; success then stays false.
      String returnDesc = "请求失败";
      boolean success = false;
      com.alibaba.fastjson.JSONObject returnDto = response.getJSONObject("returnDto");
      if(returnDto != null) {
        returnCode = returnDto.getString("returnCode");
        returnDesc = returnDto.getString("returnDesc");
        if("10004".equals(returnCode)) {
          // 密码或用户名错误
          returnDesc = getString(R.string.err_account_or_passwd);
        } else if("000011".equals(returnCode)) {
          // 版本过低
          returnDesc = getString(R.string.update_for_wechat);
        }
        SkyWingLog.logDebug("login returnCode=" + returnCode + ":returnDesc=" + returnDesc);
        // Only the status flag decides success, whatever returnCode was; a missing flag reads as
        // false.
        success = returnDto.getBooleanValue("status");
      }

      if(success) {
        onLoginSuccess();
      } else {
      	showMsg(returnDesc);
      }
    }
  };

  /**
   * Used both to start QQ login and to route the activity result. On a non-empty response it
   * applies the token fields and then requests the profile.
   */
  private IUiListener qqUiListener = new BaseUiListener() {

    @Override
    protected void onQqAuthorized(JSONObject response) {
      SkyWingLog.logDebug("qq AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
      // Token fields are applied first. requestQqUserInfo then checks tencent.a() and returns
      // early if it is false.
      setQqAuthToken(response);
      requestQqUserInfo();
    }

  };

  /**
   * A non-empty response that parses into a User is uploaded. An unparseable one is shown raw in a
   * toast, and an empty one is ignored.
   */
  private RequestListener weiboRequestListener = new RequestListener() {

    @Override
    public void onComplete(String response) {
      SkyWingLog.logDebug("weibo userinfo=" + response);
      if(!TextUtils.isEmpty(response)) {
        // 调用 User#parse 将JSON串解析成User对象
        User user = User.parse(response);
        if(user != null) {
          Toast.makeText(LoginActivity.this,
              "获取User信息成功，用户昵称：" + user.screen_name, Toast.LENGTH_LONG).show();

          uploadWeiboUser(user);

        } else {
          Toast.makeText(LoginActivity.this, response, Toast.LENGTH_LONG).show();
        }
      }
    }

    @Override
    public void onWeiboException(WeiboException e) {
      SkyWingLog.logError(" error=" + e.getMessage());
      // The exception message is parsed as error info, and that object's string form is toasted.
      ErrorInfo info = ErrorInfo.parse(e.getMessage());
      Toast.makeText(LoginActivity.this, info.toString(), Toast.LENGTH_LONG).show();
    }
  };

  private UsersAPI usersApi;
  /**
   * Shared by the Weibo and QQ uploads. Any success completes the login without reading the body,
   * and any failure shows one generic message.
   */
  JsonHttpResponseHandler uploadResponseHandler = new JsonHttpResponseHandler() {

    @Override
    public void onFailure(Throwable error, String content) {
      SkyWingLog.logError(error, "upload", content);
      showMsg("登录失败");
    }

    @Override
    public void onSuccess(int statusCode, com.alibaba.fastjson.JSONObject response) {
      SkyWingLog.logDebug("upload="+response);
      onLoginSuccess();
    }
  };

  private SsoHandler ssoHandler;

  /**
   * Records the nickname for persistLogin and posts the profile with first argument 1; the QQ path
   * passes 2.
   */
  private void uploadWeiboUser(User user) {
    this.nickName = user.screen_name;
    String avatar = user.avatar_large;
    String figure = user.avatar_hd;
    // Whole seconds since the epoch, truncated; for example 1999 ms becomes 1.
    Long timeStamp = System.currentTimeMillis() / 1000;
    // Only "m" maps to 1; "f", any other value or null maps to 2.
    int sex = "m".equals(user.gender) ? 1 : 2;
    userApi.postThirdPartyLogin(1, user.id, user.screen_name, avatar, figure, uploadResponseHandler,
        timeStamp.toString(), sex);
  }

  /**
   * 设置QQ授权返回的 token 和 openid
   */
  private void setQqAuthToken(JSONObject response) {
    // getString throws when a key is missing; the empty catch then leaves the Tencent instance
    // untouched.
    try {
      String accessToken = response.getString("access_token");
      String expires = response.getString("expires_in");
      String openId = response.getString("openid");
      // All three values must be non-empty before any of them is applied, so a partial response
      // changes nothing.
      if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires)
          && !TextUtils.isEmpty(openId)) {
        tencent.a(accessToken, expires);
        tencent.a(openId);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Cancel and error show messages. onComplete rejects a null or empty JSON response before
   * calling the onQqAuthorized hook, which is empty here and is overridden by qqUiListener.
   */
  class BaseUiListener implements IUiListener {

    @Override
    public void onCancel() {
      Toast.makeText(LoginActivity.this, R.string.toast_auth_canceled, Toast.LENGTH_SHORT).show();
      SkyWingLog.logDebug("Auth");
    }

    @Override
    public void onError(UiError e) {
      showMsg("QQ Login Error");
    }

    @Override
    public void onComplete(Object response) {
      if (response == null) {
        showMsg("返回为空  登录失败");
        return;
      } else {
        JSONObject jsonResponse = (JSONObject) response;
        if (jsonResponse != null && jsonResponse.length() == 0) {
          showMsg("返回为空 登录失败");
          return;
        }
        onQqAuthorized(jsonResponse);
      }
    }

    protected void onQqAuthorized(JSONObject response) {

    }

  }

  /**
   * Starts IndexActivity with the isLoginSuccess extra; the only caller here passes true.
   */
  private void openMarket(boolean isLoginSuccess) {
    Intent marketIntent = new Intent(getApplicationContext(), IndexActivity.class);
    marketIntent.putExtra("isLoginSuccess", isLoginSuccess);
    startActivity(marketIntent);
  }

  /**
   * Weibo authorization callbacks: success saves the token and schedules the profile request,
   * while failure, cancel and exceptions only show toasts and log.
   */
  private class AuthListener implements WeiboAuthListener {

    @Override
    public void onComplete(Bundle values) {
      /*
       * 解析授权返回的 token、uid、expires_in 等
       */
      accessToken = Oauth2AccessToken.parseAccessToken(values);

      String phoneNum = accessToken.getPhoneNum();
      // A valid token is written to storage and replaces the UsersAPI built in initWeiboSdk, which
      // was created before any token existed.
      if(accessToken != null && accessToken.isSessionValid()) {
        /*
         * 保存 AccessToken
         */
        AccessTokenKeeper.writeAccessToken(LoginActivity.this, accessToken);
        usersApi = new UsersAPI(LoginActivity.this, APP_KEY, accessToken);
        Toast.makeText(LoginActivity.this, R.string.toast_auth_success, Toast.LENGTH_SHORT).show();
        handler.sendEmptyMessageDelayed(1, 1500);
      } else {
        // If the bundle carries a code, it is appended to both the toast and the log entry.
        String code = values.getString("code");
        String message = getString(R.string.toast_auth_failed);
        if(!TextUtils.isEmpty(code)) {
          message = message + "\nObtained the code: " + code;
        }
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
        SkyWingLog.logError("Auth message=" + message);
      }
    }

    @Override
    public void onCancel() {
      Toast.makeText(LoginActivity.this, R.string.toast_auth_canceled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWeiboException(WeiboException e) {
      Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
      SkyWingLog.logError("weibo exception=" + e.getMessage());
    }
  }

  /**
   * Completes the login only for the LoginSuccess action with a true wechatLogin extra; a missing
   * extra counts as false. It is registered in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.syvarix.skywing.LoginSuccess".equals(action)) {
        boolean isLogin = intent.getBooleanExtra("wechatLogin", false);
        SkyWingLog.logDebug("isLogin=" + isLogin);
        if(isLogin) {
          onLoginSuccess();
        }
      }
    }
  };

  // 微信登录
  private void loginWithWechat() {
    boolean canLogin = iwxApi.a();
    // A false result from iwxApi.a() shows the install prompt and sends no request.
    if(!canLogin) {
      showMsg(getString(R.string.please_install_wechat));
    } else {
      final SendAuth.Req req = new SendAuth.Req();
      req.c = "snsapi_userinfo";
      req.d = "skywing";
      iwxApi.a(req);
    }
  }

  /**
   * Marks the app as logged in and syncs the in-memory UserInfo before writing the preferences.
   */
  private void persistLogin() {
    // 设置app状态为已登录
    SelfDataHandler.getInstance().setLoggedIn(true);
    // 保存账号名到到SharedPreferences（密码不保存，之前存下的也删除）
    updateUserInfo();
    SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("account", account);
    editor.remove("passwd");
    editor.putString("nickName", nickName);
    // commit writes synchronously, so the values are stored before this method returns.
    editor.commit();
  }

  /**
   * Reuses the shared UserInfo, or creates and registers a new one if none exists, then copies
   * account, passwd and nickName into it.
   */
  private void updateUserInfo() {
    UserInfo userInfo = SelfDataHandler.getInstance().getUserInfo();
    if(userInfo == null) {
      userInfo = new UserInfo();
      SelfDataHandler.getInstance().setUserInfo(userInfo);
    }
    userInfo.setAccount(account);
    userInfo.setPasswd(passwd);
    userInfo.setNickName(nickName);
  }

  /**
   * Must run before any WeChat click, since loginWithWechat uses iwxApi without a null check.
   */
  private void initWechatApi() {
    iwxApi = WXAPIFactory.a(this, Wechat_APPID, false);
    iwxApi.a(Wechat_APPID);
  }

  /**
   * Runs in onCreate, while accessToken is still null; AuthListener replaces this UsersAPI after a
   * successful authorization.
   */
  private void initWeiboSdk() {
    /**
     * 创建授权认证信息
     */
    authInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE);
    ssoHandler = new SsoHandler(LoginActivity.this, authInfo);
    usersApi = new UsersAPI(LoginActivity.this, APP_KEY, accessToken);
  }

  private boolean isInputValid() {
    return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(passwd);
  }

  /**
   * Both values default to an empty string when absent. Once persistLogin has removed the password
   * key, passwd loads as empty.
   */
  private void loadSavedAccount() {
    SharedPreferences sp = getSharedPreferences("userInfo",
        Context.MODE_PRIVATE);
    account = sp.getString("account", "");
    passwd = sp.getString("passwd", "");
  }

  /**
   * QQ登录
   */
  private void loginWithQq() {
    // Created on first use and reused for later clicks.
    if (tencent == null) {
      tencent = Tencent.a(TENCENTAPPID, getApplicationContext());
    }
    // When tencent.a() is false, the SDK login call is made with qqUiListener; otherwise
    // tencent.a(this) is called without a listener.
    if (!tencent.a()) {
      // 给SDK传入一个UIListener的实现类，用户响应授权以及登录的返回
      SkyWingLog.logDebug("SDKQQAgentPref=FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
      tencent.a(this, "all", qqUiListener);
    } else {
      SkyWingLog.logDebug("openId" + tencent.c());
      tencent.a(this);
    }
  }

  /**
   * Returns silently without a valid Weibo session. The uid string is parsed as a long, for
   * example "123" becomes 123; a non-numeric uid would throw.
   */
  final void requestWeiboUserInfo() {
    if(accessToken == null || !accessToken.isSessionValid()) {
      return;
    }
    long uid = Long.parseLong(accessToken.getUid());
    usersApi.show(uid, weiboRequestListener);
    SkyWingLog.logDebug("weibo uid=" + uid);
  }

  /**
   * 注册登录广播接收器
   */
  private void registerLoginReceiver() {
    IntentFilter f = new IntentFilter();
    f.addAction("com.syvarix.skywing.LoginSuccess");
    registerReceiver(loginReceiver, f);
  }

  /**
   * 注销登录广播接收器
   */
  private void unregisterLoginReceiver() {
    if(loginReceiver != null) {
      unregisterReceiver(loginReceiver);
    }
  }

  /**
   * Fetches the QQ profile and posts it with first argument 2. It returns early if the Tencent
   * instance is missing or tencent.a() is false.
   */
  final void requestQqUserInfo () {
     if (tencent == null || !tencent.a()) {
       return;
     }
     IUiListener listener = new IUiListener() {

       @Override
       public void onError(UiError e) {
         SkyWingLog.logError("QQUserInfo=" + e.c);
       }

       @Override
       public void onComplete(final Object response) {
         SkyWingLog.logDebug("QQUserInfo=" + response);
         if (response != null) {
           JSONObject jsonObject = (JSONObject) response;
           handleQqUserInfo(jsonObject);
         }
       }

       @Override
       public void onCancel() {

       }

       private void handleQqUserInfo(JSONObject jsonObject) {
         // persistLogin will store this value as the account instead of any typed text.
         account = tencent.c();
         Long timeStamp = System.currentTimeMillis() / 1000;
         String avatar = null, figure = null;
         // These defaults survive a JSON error. If "figureurl_qq_2" is missing, nickName and
         // avatar keep their values, figure stays null and sex stays 1.
         int sex = 1;
         try {
           nickName = jsonObject.getString("nickname");
           avatar = jsonObject.getString("figureurl_qq_1");
           figure = jsonObject.getString("figureurl_qq_2");
           // Gender is compared with the localized R.string.man text; a match gives 1 and anything
           // else gives 2.
           sex = getString(R.string.man).equals(jsonObject.getString("gender"))?1:2;
         } catch (JSONException e) {
           e.printStackTrace();
         }
         SkyWingLog.logDebug("qq id = " + account);
         userApi.postThirdPartyLogin(2, account, nickName,
             avatar, figure, uploadResponseHandler, timeStamp.toString(), sex);
       }
     };

     // Built from tencent.d() and sent with the listener above; the result arrives later in
     // onComplete.
     com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(this, tencent.d());
     info.a(listener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    SkyWingLog.logDebug("requestCode=" + requestCode);
    // QQ登录的请求码
    if(requestCode == 10100) {
      // Only this result code is passed to the QQ SDK; other results for the QQ request code are
      // dropped.
      if(resultCode == 10101) {
        Tencent.a(data, qqUiListener);
      }
    } else {
      // Every other request code goes to the Weibo SSO handler, if it exists.
      SkyWingLog.logDebug("sina mSsoHandler=" + ssoHandler);
      if(ssoHandler != null) {
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
      }
    }
    // The superclass still receives every result after the routing above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * finish only schedules destruction, so persistLogin still runs after it and stores the account
   * and nickname.
   */
  protected void onLoginSuccess() {
    openMarket(true);
    finish();
    persistLogin();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.head_back:
      case R.id.head_back_text:
        finish();
        break;
      case R.id.login_submit:
        // Sends the values captured by the text watchers; the button is enabled only while both
        // are non-empty.
        userApi.login(account, passwd, loginResponseHandler);
        break;
      case R.id.login_register_btn: {
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
        break;
      }
      case R.id.login_forgot_text: {
        // Reuses RegisterActivity with the reset title in activity_title and keeps this screen
        // open, unlike the register branch, which finishes it.
        String title = getString(R.string.reset_password);
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("activity_title", title);
        startActivity(intent);
        break;
      }
      case R.id.weibo_login_imageBtn:
        // ssoHandler is set by initWeiboSdk in onCreate.
        ssoHandler.authorize(authListener);
        break;
      case R.id.qq_login_imageBtn:
        loginWithQq();
        break;
      case R.id.weixin_login_imageBtn:
        loginWithWechat();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before any click or callback, because every login path posts through userApi.
    userApi = new UserApi();

    headTitle.setText("登录");
    mHeadRightImage.setVisibility(View.GONE);
    // 创建授权认证Api
    initWeiboSdk();
    initWechatApi();
    /*
     * 用户名变化时记录用户名，并更新登录按钮状态
     */
    accountInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        // Each watcher recomputes the button state from both flags. For example, typing one
        // character into an empty account while the password is filled enables the button.
        account = s.toString();
        hasAccount = account.length() > 0;
        boolean enable = hasAccount && hasPasswd;
        submitBtn.setEnabled(enable);
        submitBtn.setBackgroundResource(enable ? R.drawable.login_summit_enabel
            : R.drawable.login_summit_unenble);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }

    });

    /*
     * 密码变化时记录密码，并更新登录按钮状态
     */
    passwdInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        passwd = s.toString();
        hasPasswd = passwd.length() > 0;
        boolean enable = hasAccount && hasPasswd;
        submitBtn.setEnabled(enable);
        submitBtn.setBackgroundResource(enable ? R.drawable.login_summit_enabel
            : R.drawable.login_summit_unenble);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }

    });
    // Loading happens after the watchers are attached, so the setText calls below go through them
    // and update account, passwd and the button state.
    loadSavedAccount();
    // 密码不再保存：只预填手机号账号（第三方登录保存的账号不是手机号）
    if(InputChecker.isMobile(account)) {
      // Copies the loaded values into the shared UserInfo before the inputs are filled.
      updateUserInfo();
      accountInput.setText(account);
      // When the saved password is empty, hasPasswd stays false and the button stays disabled
      // until a password is typed.
      passwdInput.setText(passwd);
    }

    // Paired with the unregister call in onDestroy.
    registerLoginReceiver();

    setNetworkStatusView(mNetworkTextView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the receiver that onCreate registered.
    unregisterLoginReceiver();
  }

}
