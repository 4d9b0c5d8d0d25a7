/*
 * Robolectric tests of IndexActivity's tab pager: how many tabs it has, which fragment each tab
 * shows, and the URL and header the home tab's WebView loads. They also cover how that WebView's
 * client routes links and what the page's calls through the JavaScript object named android open.
 * A fresh screen is built before each test. portal, tabRow and click dig views out of it, and next
 * idles the main looper before reading the activity that was started.
 */
package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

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
	/**
	 * Rebuilt before every test, so tabs and the views they hold never carry over between tests.
	 */
	private IndexActivity index;
	private TabFragmentAdapter tabs;

	@Before
	public void open() {
		index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// The pager's adapter keeps the fragments it created, and the tests look them up by
		// position.
		tabs = (TabFragmentAdapter) ((ViewPager) index.findViewById(R.id.index_pager)).getAdapter();
	}

	WebView portal() {
		// The home tab is page 0, and its fragment's view holds the WebView.
		return (WebView) tabs.getCachedFragment(0).getView().findViewById(R.id.market_wv);
	}

	ViewGroup tabRow() {
		// The indicator's first child is the row that holds one view per tab.
		return (ViewGroup) ((ViewGroup) index.findViewById(R.id.indicator)).getChildAt(0);
	}

	/** The tab titled title, clicked; the page it shows. */
	int click(String title) {
		ViewGroup row = tabRow();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (title.equals(((TextView) row.getChildAt(i)).getText().toString())) {
				row.getChildAt(i).performClick();
				shadowOf(getMainLooper()).idle();
				assertTrue(row.getChildAt(i).isSelected());
				return ((ViewPager) index.findViewById(R.id.index_pager)).getCurrentItem();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	@Test
	public void fiveTabsWithThePortalPageOnTheFirst() {
		assertEquals(5, tabRow().getChildCount());
		assertTrue(tabs.getCachedFragment(0) instanceof HomeFragment);
		// The portal page is loaded with a platform header naming android, alongside the URL.
		assertTrue(shadowOf(portal()).getLastLoadedUrl().endsWith("/portal/androidIntf/redirectMain.do?version=1"));
		assertEquals("android", shadowOf(portal()).getLastAdditionalHttpHeaders().get("app_client_platform"));
		// click returns the page index, which is then used to look up that page's fragment.
		assertTrue(tabs.getCachedFragment(click("我")) instanceof MeFragMent);
		assertTrue(tabs.getCachedFragment(click("同人")) instanceof ActorGroupFragment);
		assertEquals(0, click("首页"));
	}

	/** A link to a foreign site opens outside the portal's view, which carries the bridge; the portal's own pages load in it. */
	@Test
	public void portalLinksToForeignSitesOpenOutside() {
		String own = "https://www.vrportal.example/portal/androidIntf/news.do", foreign = "https://elsewhere.example/";
		String first = shadowOf(portal()).getLastLoadedUrl();
		// Returning true means the WebView does not load the foreign link itself, so its last
		// loaded URL must stay the first one.
		assertTrue(shadowOf(portal()).getWebViewClient().shouldOverrideUrlLoading(portal(), foreign));
		assertEquals(first, shadowOf(portal()).getLastLoadedUrl());
		Intent outside = next();
		// The intent is put into the failure message, and a null intent is tolerated, so a missing
		// start reports what happened.
		assertEquals(String.valueOf(outside), Intent.ACTION_VIEW, outside == null ? null : outside.getAction());
		assertEquals(foreign, outside.getDataString());
		// A link under the portal's own path is loaded into the same WebView.
		shadowOf(portal()).getWebViewClient().shouldOverrideUrlLoading(portal(), own);
		assertEquals(own, shadowOf(portal()).getLastLoadedUrl());
	}

	Intent next() {
		// Idling first lets starts that were posted to the main thread happen before the intent is
		// read.
		shadowOf(getMainLooper()).idle();
		return shadowOf(index).getNextStartedActivity();
	}

	/** What the page calls through window.android. */
	@Test
	public void portalCallsOpenTheirScreens() {
		// The object the portal registered under the name android receives the page's calls.
		HomeJSInterface page = (HomeJSInterface) shadowOf(portal()).getJavascriptInterface("android");
		page.openVideoDetail("201");
		Intent video = next();
		assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
		// The id string "201" becomes the vid of the FileInfo passed to the video screen.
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
		// After the two bad ids no screen may have started, so next() must return null.
		assertNull(next());
		// goback is exercised with canGoBack true, and it must lead to exactly one goBack on the
		// portal.
		shadowOf(portal()).setCanGoBack(true);
		page.goback();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, shadowOf(portal()).getGoBackInvocations());
	}
}
