/*
 * Tests DownloadManagerActivity, a pager whose tab indicator switches between pages found by the
 * tag a FragmentPagerAdapter gives each fragment. As used here, page 0 lists running or pending
 * tasks, page 1 finished videos and page 2 games. Rows are inserted straight into the Downloads
 * provider and mapped onto FileInfo objects registered in AllFileList. Other tests cover a page
 * chosen while the loader is held on the common pool, recreation and an install broadcast after a
 * pause. Two tests also check what UnityPlayerNativeActivity shows, for a finished download and
 * for a media-store video without an extension.
 */
package com.syvarix.skywing.downloads.ui;

import static com.syvarix.skywing.StandInRule.file;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.insertRow;
import static com.syvarix.skywing.StandInRule.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.downloads.DownloadService;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.ThreadManager;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private final FileInfo video = file("http://127.0.0.1:1/files/v201.mp4",
			"v201.mp4", "Ocean Dive");
	private final FileInfo game = file("http://127.0.0.1:1/files/g101.apk",
			"g101.apk", "Sky Racer");

	@Before
	public void setUp() {
		AllFileList.getIns().addVideoFile(video);
		AllFileList.getIns().addGameFile(game);
	}

	/** The list of a page once the activity's loader has handed it its rows. */
	private static ListView page(DownloadManagerActivity activity, int position, int rows) throws Exception {
		// Lets the pager create its fragment first; without that, the tag lookup in list finds
		// nothing.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = list(activity, position);
		idleUntilCount(list, rows);
		return list;
	}

	/**
	 * The tag is "android:switcher:" plus the pager id plus the position; the fragment must
	 * already exist, or findFragmentByTag gives null and the chain fails.
	 */
	private static ListView list(DownloadManagerActivity activity, int position) {
		return (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.market_pager + ":" + position).getView()
				.findViewById(R.id.down_task_listview);
	}

	/**
	 * The indicator's first child holds one view per tab, in page order.
	 */
	private static void tab(DownloadManagerActivity activity, int position) {
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(position).performClick();
	}

	@Test
	public void listsTabsAndOpensAFinishedVideoInTheVrPlayer() throws Exception {
		// A finished video and a running game, so each kind lands on a different page.
		insertRow(video, Downloads.STATUS_SUCCESS, 3000, 3000);
		insertRow(game, Downloads.STATUS_RUNNING, 1000, 3000);
		DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class)
				.setup().get();
		// Setting the activity up must request DownloadService.
		assertEquals(DownloadService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		// Page 0 shows only the running game, not the finished video.
		ListView tasks = page(activity, 0, 1);
		assertEquals(game, tasks.getAdapter().getItem(0));
		assertEquals(2, game.getDownloadStatus());

		// the videos tab
		tab(activity, 1);
		ListView videos = page(activity, 1, 1);
		assertEquals(video, videos.getAdapter().getItem(0));
		View row = videos.getAdapter().getView(0, null, videos);
		// On a finished video this button starts the VR player instead of controlling a download.
		row.findViewById(R.id.file_control_btn).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the started intent so the player reads the same extras.
		UnityPlayerNativeActivity player = Robolectric.buildActivity(UnityPlayerNativeActivity.class,
				intent).setup().get();
		ViewGroup unity = (ViewGroup) player.findViewById(android.R.id.content);
		String path = FileUtil.getSkyWingDir() + "/v201.mp4";
		// The player's text is read at content, child 0, child 1; the assertions depend on that
		// layout path.
		String answers = ((TextView) ((ViewGroup) unity.getChildAt(0)).getChildAt(1)).getText()
				.toString();
		// The video is passed as a file URL built from getSkyWingDir plus "/v201.mp4".
		assertTrue(answers, answers.contains("command: VIDEO||file://" + path));
		assertTrue(answers, answers.contains(";v201.mp4;file://" + path));
	}

	@Test
	public void aPendingDownloadPauses() throws Exception {
		insertRow(game, Downloads.STATUS_PENDING, 0, 3000);
		DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class)
				.setup().get();
		ListView tasks = page(activity, 0, 1);
		tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.download_start_btn).performClick();
		assertEquals(Downloads.STATUS_PAUSED_BY_APP, status(game.getFileUrl()));
	}

	@Test
	public void aTabChosenWhileLoadingGetsItsListWhenLoadingEnds() throws Exception {
		insertRow(video, Downloads.STATUS_SUCCESS, 3000, 3000);
		// the pool's threads are kept busy, so the loader waits
		final CountDownLatch busy = new CountDownLatch(1);
		// The loader waits only if these three blocking tasks occupy every thread of the common
		// pool.
		for (int i = 0; i < 3; i++) {
			ThreadManager.getCommonPool().execute(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag the wait cleared.
					Thread.currentThread().interrupt();
				}
			});
		}
		DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class)
				.setup().get();
		// The tab is chosen while the loader is still held.
		tab(activity, 1);
		ListView videos = list(activity, 1);
		busy.countDown();
		// Waits up to twenty seconds in real time, without running the main looper, for the pool
		// thread to fill videoFiles.
		for (int i = 0; i < 2000 && activity.videoFiles.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// filled off the main thread, but not yet in the page's adapter
		assertEquals(0, videos.getAdapter().getCount());
		// page runs the main looper, which must hand the loaded rows to the page chosen earlier.
		assertEquals(video, page(activity, 1, 1).getAdapter().getItem(0));
	}

	@Test
	public void theGamesPageOutlivesARecreationAndFollowsInstallsAfterAPause() throws Exception {
		// The package name lets the install broadcast below be matched to this game.
		game.setAndroidPackName("com.example.skyracer");
		insertRow(game, Downloads.STATUS_SUCCESS, 3000, 3000);
		ActivityController<DownloadManagerActivity> controller = Robolectric
				.buildActivity(DownloadManagerActivity.class).setup();
		DownloadManagerActivity first = controller.get();
		tab(first, 2);
		page(first, 2, 1);

		// recreate destroys the first instance and builds a new one, whose games page must show
		// the same row.
		controller.recreate();
		DownloadManagerActivity activity = controller.get();
		// Read by reflection, so the field must keep the name cursor.
		assertTrue(((Cursor) ReflectionHelpers.getField(first, "cursor")).isClosed());
		assertEquals(game, page(activity, 2, 1).getAdapter().getItem(0));

		// The install broadcast comes after a pause and resume, so the activity must still receive
		// it once resumed.
		controller.pause().resume();
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.skyracer")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isInstalled());
	}

	/** The device's media store, holding one video whose file name has no extension. */
	public static class DeviceVideos extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = "_data".equals(projection[i]) ? "/sdcard/Movies/holiday" : (Object) 7;
			}
			cursor.addRow(row);
			return cursor;
		}

		/**
		 * Only query is used; the other operations change nothing and answer null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theVrPlayerListsADeviceVideoWhoseNameHasNoExtension() throws Exception {
		// Registered under the "media" authority so the player's media-store queries reach this
		// provider.
		Robolectric.buildContentProvider(DeviceVideos.class).create("media");
		UnityPlayerNativeActivity player = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		ViewGroup unity = (ViewGroup) player.findViewById(android.R.id.content);
		String answers = ((TextView) ((ViewGroup) unity.getChildAt(0)).getChildAt(1)).getText()
				.toString();
		// The expected thumbnail is the whole file name with ".jpeg" appended, in the SdcardIcons
		// subdirectory, followed by an empty field and the file URL of the extensionless path.
		assertTrue(answers, answers.contains("videos on the device: file://"
				+ FileUtil.getSkyWingSubDir("SdcardIcons") + "/holiday.jpeg;;file:///sdcard/Movies/holiday"));
	}
}
