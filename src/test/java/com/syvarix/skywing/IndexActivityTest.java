package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.syvarix.skywing.home.HomeJSInterface;
import com.syvarix.skywing.mall.SkyWingMarketActivity;
import com.syvarix.skywing.mall.SkyWingWebViewActivity;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.video.ShareVideosActivity;
import com.syvarix.skywing.vitualactor.ActorGroupFragment;
import com.syvarix.skywing.widget.viewpager.HomeFragment;
import com.syvarix.skywing.widget.viewpager.MeFragMent;
import com.syvarix.skywing.widget.viewpager.TabFragmentAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main tabbed screen, and the portal page's calls into the app on its home tab. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	private IndexActivity index;
	private TabFragmentAdapter tabs;

	@Before
	public void open() {
		index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		tabs = (TabFragmentAdapter) ((ViewPager) index.findViewById(R.id.index_pager)).getAdapter();
	}

	WebView portal() {
		return (WebView) tabs.getCachedFragment(0).getView().findViewById(R.id.market_wv);
	}

	@Test
	public void fiveTabsWithThePortalPageOnTheFirst() {
		assertEquals(5, tabs.getCount());
		assertEquals("首页", tabs.getPageTitle(0));
		assertEquals("我", tabs.getPageTitle(4));
		assertTrue(tabs.getCachedFragment(0) instanceof HomeFragment);
		assertTrue(shadowOf(portal()).getLastLoadedUrl().endsWith("/portal/androidIntf/redirectMain.do?version=1"));
		assertEquals("android", shadowOf(portal()).getLastAdditionalHttpHeaders().get("app_client_platform"));
		ViewPager pager = (ViewPager) index.findViewById(R.id.index_pager);
		pager.setCurrentItem(3);
		shadowOf(getMainLooper()).idle();
		assertTrue(tabs.getCachedFragment(3) instanceof ActorGroupFragment);
		pager.setCurrentItem(4);
		shadowOf(getMainLooper()).idle();
		assertTrue(tabs.getCachedFragment(4) instanceof MeFragMent);
	}

	Intent next() {
		shadowOf(getMainLooper()).idle();
		return shadowOf(index).getNextStartedActivity();
	}

	/** What the page calls through window.android. */
	@Test
	public void portalCallsOpenTheirScreens() {
		HomeJSInterface page = (HomeJSInterface) shadowOf(portal()).getJavascriptInterface("android");
		page.openVideoDetail("201");
		Intent video = next();
		assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(201, ((FileInfo) video.getSerializableExtra("fileInfo")).getVid());
		page.openAppDetail("101");
		Intent game = next();
		assertEquals(GameDetailActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(101, ((FileInfo) game.getSerializableExtra("fileInfo")).getVersionId());
		page.loadShop();
		assertEquals(SkyWingMarketActivity.class.getName(), next().getComponent().getClassName());
		page.loadUrl("http://127.0.0.1/page.html");
		Intent web = next();
		assertEquals(SkyWingWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page.html", web.getStringExtra("url"));
		page.openUserVideo();
		assertEquals(ShareVideosActivity.class.getName(), next().getComponent().getClassName());
		// ids that are no numbers open nothing
		page.openVideoDetail("abc");
		page.openAppDetail("");
		assertNull(next());
		shadowOf(portal()).setCanGoBack(true);
		page.goback();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, shadowOf(portal()).getGoBackInvocations());
	}
}
