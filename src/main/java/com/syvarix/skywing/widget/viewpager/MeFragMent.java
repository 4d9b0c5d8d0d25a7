/*
 * Drives the account tab: it shows who is signed in, badges for orders awaiting payment or
 * delivery, a settings list, and links to the account, mall, order, address and message screens.
 * onCreate makes the image loader, and onCreateView binds the views and attaches both badges to
 * their text views. Every onResume starts two network requests: the user-info reply updates the
 * loggedIn field, the avatar, the shared SelfDataHandler and the account text, and the order-count
 * reply sets the badges. The settings adapter gets the fragment's handler, which can show a toast,
 * flag an available update or open the update dialog.
 */
package com.syvarix.skywing.widget.viewpager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.AccountInfoActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.UserSettingAdapter;
import com.syvarix.skywing.api.MallApi;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.mall.AddressActivity;
import com.syvarix.skywing.mall.AwaitingPaymentActivity;
import com.syvarix.skywing.mall.IncomingOrderActivity;
import com.syvarix.skywing.mall.OrderListActivity;
import com.syvarix.skywing.mall.SkyWingMarketActivity;
import com.syvarix.skywing.me.MessageListActivity;
import com.syvarix.skywing.model.OrderNum;
import com.syvarix.skywing.model.SettingInfo;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.widget.BadgeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

public class MeFragMent extends Fragment implements OnClickListener
{

    /**
     * Created in initViews, so it stays null until the view exists; markUpdateAvailable checks for
     * that.
     */
    private UserSettingAdapter settingAdapter;

    @ViewInjector(id = R.id.me_goods_addr_tv, click = true)
    private TextView mGoodsAddrTv;

    @ViewInjector(id = R.id.me_buy_glass_rl, click = true)
    private RelativeLayout mGlassMallRl;

    @ViewInjector(id = R.id.me_myorder_rl, click = true)
    private RelativeLayout mOrderLayout;

    private TextView allOrderTv;

    @ViewInjector(id = R.id.me_wait_pay_tv, click = true)
    private TextView mPayMentTv;

    @ViewInjector(id = R.id.me_wait_goods_tv, click = true)
    private TextView mWaitGoods;

    /**
     * Wraps mPayMentTv and shows the count for orders with status 1.
     */
    BadgeView payBadge;

    /**
     * Wraps mWaitGoods and shows the count for orders with status 2.
     */
    BadgeView goodsBadge;

    /**
     * Built once in onCreate from the application context and used only to load the avatar.
     */
    LazyImageLoader imageLoader;

    ImageView avatarIv;

    private TextView accountTv;

    /**
     * Holds returnDto.status from the latest user-info reply that had a returnDto; a failed
     * request leaves it as it was.
     */
    boolean loggedIn;

    public static MeFragMent newInstance(int num)
    {
        return new MeFragMent();
    }

    /**
     * Signed in gives the display name kept by SelfDataHandler; signed out gives the localized
     * prompt to log in.
     */
    private String getLoginText(boolean loggedIn)
    {
        if (loggedIn)
        {
            return SelfDataHandler.getInstance().getDisplayName();
        }
        else
        {
            return getString(R.string.immediately_login);
        }
    }

    /**
     * Runs on every resume; each call is a new request whose reply changes payBadge and
     * goodsBadge.
     */
    private void loadOrderNums()
    {
        MallApi mallApi = new MallApi();
        mallApi.getOrderCount(new JsonHttpResponseHandler()
        {

            // Gives an empty list for a null response or a missing or empty orderCount array;
            // otherwise fastjson turns each element into an OrderNum.
            private List<OrderNum> parseOrderNums(JSONObject response)
            {
                List<OrderNum> orderNumS = new ArrayList<OrderNum>();
                if (response != null)
                {
                    JSONArray jsonArray = response.getJSONArray("orderCount");
                    if (jsonArray != null && !jsonArray.isEmpty())
                    {
                        orderNumS = JSON.parseArray(jsonArray.toJSONString(), OrderNum.class);
                    }
                }
                return orderNumS;
            }

            // A positive count shows the badge with that number, so 3 becomes "3"; zero or a
            // negative count hides it.
            private void updateBadge(int orderNumber, BadgeView badgeView)
            {
                if (orderNumber > 0)
                {
                    badgeView.show();
                    badgeView.setText(orderNumber + "");
                }
                else
                {
                    badgeView.hide();
                }
            }

            @Override
            public void onFailure(Throwable e, String error)
            {
                // Only logs, so both badges keep whatever state the previous resume left them in.
                SkyWingLog.logError("load ordernum error=" + error);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // Both badges are hidden first, so a status left out of this reply does not keep
                // an old count.
                updateBadge(0, payBadge);
                updateBadge(0, goodsBadge);
                SkyWingLog.logDebug("orderNUM=" + response);
                List<OrderNum> orderNumS = parseOrderNums(response);
                if (!orderNumS.isEmpty())
                {
                    for (OrderNum orderNum : orderNumS)
                    {
                        int status = orderNum.getStatus();
                        int count = orderNum.getCount();
                        // Only status 1 and 2 matter; other statuses are skipped, and if a status
                        // repeats, the later entry wins. With
                        // [{status:1,count:2},{status:2,count:0}] the pay badge shows "2" and the
                        // goods badge is hidden.
                        if (status == 1)
                        {
                            updateBadge(count, payBadge);
                        }
                        else if (status == 2)
                        {
                            updateBadge(count, goodsBadge);
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds each view and makes this fragment its click listener; a text view and its icon share a
     * target screen in onClick. Then it fills the settings list.
     */
    private void initViews(View contentView)
    {
        mGoodsAddrTv = (TextView) contentView.findViewById(R.id.me_goods_addr_tv);
        mGoodsAddrTv.setOnClickListener(this);
        mPayMentTv = (TextView) contentView.findViewById(R.id.me_wait_pay_tv);
        mPayMentTv.setOnClickListener(this);
        mWaitGoods = (TextView) contentView.findViewById(R.id.me_wait_goods_tv);
        mWaitGoods.setOnClickListener(this);
        contentView.findViewById(R.id.me_payment_iv).setOnClickListener(this);
        contentView.findViewById(R.id.me_wait_goods_iv).setOnClickListener(this);
        contentView.findViewById(R.id.me_goods_addr_iv).setOnClickListener(this);
        mOrderLayout = (RelativeLayout) contentView.findViewById(R.id.me_myorder_rl);
        allOrderTv = (TextView) contentView.findViewById(R.id.me_all_order_tv);
        allOrderTv.setOnClickListener(this);
        mOrderLayout.setOnClickListener(this);
        mGlassMallRl = (RelativeLayout) contentView.findViewById(R.id.me_buy_glass_rl);
        mGlassMallRl.setOnClickListener(this);

        accountTv = (TextView) contentView.findViewById(R.id.user_account_txt);
        avatarIv = (ImageView) contentView.findViewById(R.id.userContactBadge);
        RelativeLayout contactLayout = (RelativeLayout) contentView.findViewById(R.id.me_contact_rl);
        contactLayout.setOnClickListener(this);
        RelativeLayout msgLayout = (RelativeLayout) contentView.findViewById(R.id.me_msg_rl);
        msgLayout.setOnClickListener(this);

        ListView settingList = (ListView) contentView.findViewById(R.id.me_setting_list);
        // The adapter gets handler, so anything it posts is sent to the switch at the end of this
        // class.
        settingAdapter = new UserSettingAdapter(getActivity(), handler);
        settingList.setAdapter(settingAdapter);
        // Entries go in as feedback, about, check update, setting, help, while their type values
        // are 1, 3, 2, 4, 5, so an entry's position and its type differ.
        List<SettingInfo> settings = new ArrayList<SettingInfo>();

        SettingInfo feedback = new SettingInfo();
        feedback.setLabelImageId(R.drawable.me_feedback);
        feedback.setLabelText(getString(R.string.feedback));
        feedback.setType(1);
        settings.add(feedback);

        SettingInfo aboutSky = new SettingInfo();
        aboutSky.setLabelImageId(R.drawable.me_about);
        aboutSky.setLabelText(getString(R.string.about));
        aboutSky.setType(3);
        settings.add(aboutSky);

        SettingInfo checkUpdate = new SettingInfo();
        checkUpdate.setLabelImageId(R.drawable.me_update);
        checkUpdate.setLabelText(getString(R.string.check_update));
        // The check-update entry is the only one given a content image.
        checkUpdate.setContentImageId(R.drawable.ic_me_new);
        checkUpdate.setType(2);
        settings.add(checkUpdate);

        SettingInfo appSettings = new SettingInfo();
        appSettings.setLabelImageId(R.drawable.me_setting);
        appSettings.setLabelText(getString(R.string.setting));
        appSettings.setType(4);
        settings.add(appSettings);

        SettingInfo helpSettings = new SettingInfo();
        helpSettings.setLabelImageId(R.drawable.ic_help);
        helpSettings.setLabelText(getString(R.string.help));
        helpSettings.setType(5);
        settings.add(helpSettings);
        settingAdapter.addSettings(settings);
    }

    /**
     * Uses getActivity(), so it may only run while the fragment is attached, as it is during a
     * click.
     */
    private void openActivity(Class<?> activity)
    {
        Intent openIntent = new Intent(getActivity(), activity);
        getActivity().startActivity(openIntent);
    }

    @Override
    public void onClick(View v)
    {
        // Views with no case here, such as the settings list rows, do nothing when clicked.
        switch (v.getId())
        {
            case R.id.me_contact_rl:
            {
                // Reads the flag that loadUserInfo last wrote to SelfDataHandler, so before the
                // first reply it depends on what SelfDataHandler already held.
                if (SelfDataHandler.getInstance().isLoggedIn())
                {
                    openActivity(AccountInfoActivity.class);
                }
                else
                {
                    openActivity(LoginActivity.class);
                }
                break;
            }
            case R.id.me_buy_glass_rl:
                openActivity(SkyWingMarketActivity.class);
                break;
            case R.id.me_myorder_rl:
            case R.id.me_all_order_tv:
            {
                openActivity(OrderListActivity.class);
            }
                break;
            case R.id.me_payment_iv:
            case R.id.me_wait_pay_tv:
            {
                openActivity(AwaitingPaymentActivity.class);
            }
                break;
            case R.id.me_wait_goods_iv:
            case R.id.me_wait_goods_tv:
            {
                openActivity(IncomingOrderActivity.class);
            }
                break;
            case R.id.me_goods_addr_iv:
            case R.id.me_goods_addr_tv:
            {
                openActivity(AddressActivity.class);
            }
                break;
            case R.id.me_msg_rl:
            {
                openActivity(MessageListActivity.class);
            }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        imageLoader = new LazyImageLoader(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        View contentView = inflater.inflate(R.layout.me_fragment, container, false);
        initViews(contentView);
        SkyWingLog.logDebug("===");
        // The badges come after initViews because they wrap mPayMentTv and mWaitGoods, which
        // initViews assigns; new badges are made each time the view is rebuilt.
        payBadge = new BadgeView(getActivity(), mPayMentTv);
        payBadge.setBadgePosition(2);
        goodsBadge = new BadgeView(getActivity(), mWaitGoods);
        goodsBadge.setBadgePosition(2);
        return contentView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Ends the analytics page that onResume began under the same name.
        MobclickAgent.onPageEnd("MeFragMent");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SkyWingLog.logDebug("----");
        // Both requests run again on each resume, so the account line and badges catch up after
        // any screen opened from here closes.
        loadUserInfo();
        loadOrderNums();
        MobclickAgent.onPageStart("MeFragMent");
    }

    /**
     * Does nothing before the view exists or once the fragment is detached. It uses loggedIn from
     * the last user info response, which is false until one arrives.
     */
    final void refreshAccount()
    {
        if (accountTv != null && isAdded())
        {
            accountTv.setText(getLoginText(loggedIn));
        }
    }

    /**
     * On success it updates loggedIn, the avatar, SelfDataHandler and the account text; on failure
     * only a log line is written.
     */
    private void loadUserInfo()
    {
        UserApi userApi = new UserApi();
        userApi.getUserInfo(new JsonHttpResponseHandler()
        {

            // Does nothing if the view is not there yet or the URL is null or empty, so the
            // current avatar stays; the default drawable is passed to the loader together with the
            // URL.
            private void showAvatar(String url)
            {
                if (avatarIv != null && !TextUtils.isEmpty(url))
                {
                    imageLoader.displayImageWithDefault(url, avatarIv, R.drawable.ic_me_photo_default);
                }
            }

            // If SelfDataHandler holds no UserInfo, a new one is stored first, and then the
            // nickname and icon URL are set on that stored object.
            private void saveUserInfo(String nickName, String url)
            {
                SelfDataHandler dataHandler = SelfDataHandler.getInstance();
                UserInfo userInfo = dataHandler.getUserInfo();
                if (userInfo == null)
                {
                    userInfo = new UserInfo();
                    dataHandler.setUserInfo(userInfo);
                }
                userInfo.setNickName(nickName);
                userInfo.setIconUrl(url);
            }

            @Override
            public void onFailure(Throwable e)
            {
                SkyWingLog.logError("userInfo error=" + e.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                SkyWingLog.logDebug("userInfo response=" + response);
                // With no returnDto, loggedIn keeps its old value, but it is still written to
                // SelfDataHandler and the text is refreshed below.
                JSONObject dto = response.getJSONObject("returnDto");
                if (dto != null)
                {
                    loggedIn = dto.getBooleanValue("status");
                    if (loggedIn)
                    {
                        // userInfo is read from the top level of the response, not from returnDto;
                        // if it is missing, the avatar and stored user stay as they were.
                        JSONObject userJo = response.getJSONObject("userInfo");
                        String nickName = "";
                        String url = "";
                        if (userJo != null)
                        {
                            nickName = userJo.getString("nickName");
                            url = userJo.getString("iconUrl");
                            showAvatar(url);
                            saveUserInfo(nickName, url);
                        }
                    }
                    else
                    {
                        // Signed out: the avatar goes back to the default image and the stored
                        // user data is cleared.
                        avatarIv.setImageResource(R.drawable.ic_me_photo_default);
                        SelfDataHandler.getInstance().clearUserInfo();
                    }
                }
                // These run after saveUserInfo, so SelfDataHandler already has the new nickname
                // when refreshAccount reads the display name.
                SelfDataHandler.getInstance().setLoggedIn(loggedIn);
                refreshAccount();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Before initViews the adapter is null and the call does nothing, so an update flag posted
     * that early is not kept.
     */
    final void markUpdateAvailable()
    {
        if (settingAdapter != null)
        {
            settingAdapter.setUpdateAvailable(true);
            SkyWingLog.logDebug("update available");
        }
    }

    protected void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A no-argument Handler uses the looper of the thread that builds the fragment. Code 1 expects
     * a String in obj and code 3 an UpdateResponse, and the casts throw if obj is of another type;
     * other codes are ignored.
     */
    private Handler handler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    showToast((String) msg.obj);
                    break;
                case 2:
                    markUpdateAvailable();
                    break;
                case 3:
                    UmengUpdateAgent.showUpdateDialog(getActivity(), (UpdateResponse) msg.obj);
                    break;
            }
        }
    };
}
