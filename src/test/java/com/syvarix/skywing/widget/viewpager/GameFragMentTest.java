/*
 * Tests the game tab, made by GameFragMent.newInstance with the app's DownloadManager, against the
 * server StandInRule runs. One test installs a package in the shadow PackageManager and checks
 * that both the row buttons and the shared AllFileList mark that game installed. The other takes
 * the tab through detach, attach and remove before any reply arrives, then checks that the games
 * still load and that no receiver of the tab's classes stays registered.
 */
package com.syvarix.skywing.widget.viewpager;

import static com.syvarix.skywing.StandInRule.host;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GameFragMentTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Builds the row at position anew and returns the label of its download button.
	 */
	private static String button(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return text(row, R.id.file_download_btn);
	}

	@Test
	public void theGameTabListsTheGamesAndMarksAnInstalledOne() throws Exception {
		// Installing com.example.skyracer in Robolectric's PackageManager is what makes the first
		// listed game count as installed below.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.skyracer";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

		GameFragMent tab = GameFragMent.newInstance(
				DownloadHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadManager(), 2);
		host(tab);
		ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
		// Three games from the server: the installed one labelled "打开", the next one "下载".
		idleUntilCount(list, 3);

		assertEquals("打开", button(list, 0));
		assertEquals("下载", button(list, 1));
		assertTrue(AllFileList.getIns().getGames().get(0).isInstalled());
	}

	@Test
	public void aTabLeftBeforeItsRepliesStillListsTheGamesAndLeavesNoReceiverBehind() throws Exception {
		GameFragMent tab = GameFragMent.newInstance(
				DownloadHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadManager(), 2);
		// commitNow applies each transaction before returning, so the view is torn down, rebuilt
		// and removed, all before the idle wait below lets replies through.
		FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get()
				.getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, tab).commitNow();
		// its view built again, as a pager does with a page it let go, then the user leaves
		fm.beginTransaction().detach(tab).commitNow();
		fm.beginTransaction().attach(tab).commitNow();
		fm.beginTransaction().remove(tab).commitNow();

		// The games still reach AllFileList after the tab is gone.
		idleUntil(() -> AllFileList.getIns().getGames().size() == 3);
		// Every registered receiver is checked by class name, so one whose class is GameFragMent
		// or any of its inner classes fails the test and names itself in the message.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			BroadcastReceiver receiver = w.getBroadcastReceiver();
			assertTrue(receiver.toString(), !receiver.getClass().getName().startsWith(GameFragMent.class.getName()));
		}
	}
}
