/*
 * Tests DownloadListActivity on rows written straight into the Downloads provider, with no service
 * running. The list puts a header before each kind's rows. A row's button opens a dialog whose
 * confirm button retries a failed download or deletes a finished one together with its file. The
 * start button of a pending row pauses it at once, and destroying the activity closes its cursor.
 */
package com.syvarix.skywing.downloads.ui;

import static com.syvarix.skywing.StandInRule.file;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.insertRow;
import static com.syvarix.skywing.StandInRule.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Registered in AllFileList in setUp so the statuses the activity maps from the rows can be
	 * read back from these objects.
	 */
	private final FileInfo video = file("http://127.0.0.1:1/files/v202.mp4",
			"v202.mp4", "Canyon Flight");
	private final FileInfo game = file("http://127.0.0.1:1/files/g102.apk",
			"g102.apk", "Deep Maze");

	@Before
	public void setUp() {
		AllFileList.getIns().addVideoFile(video);
		AllFileList.getIns().addGameFile(game);
	}

	/**
	 * The adapter fills after the main looper runs, so this waits until it holds count rows rather
	 * than idling once.
	 */
	private static ListAdapter rows(DownloadListActivity activity, int count) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.size_ordered_list);
		idleUntilCount(list, count);
		return list.getAdapter();
	}

	/** Presses a row's button, then the confirm button of the dialog it opens. */
	private static void pressAndConfirm(DownloadListActivity activity, int position, int button) {
		ListView list = (ListView) activity.findViewById(R.id.size_ordered_list);
		// getView builds a fresh row view for the position and clicks its button there, which
		// relies on the adapter wiring its click listeners in getView.
		list.getAdapter().getView(position, null, list).findViewById(button).performClick();
		// The dialog the button opened is the most recent one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.footer_confirm_button).performClick();
		// Confirming must close the dialog before the looper runs the resulting work.
		assertFalse(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void retriesAFailedDownloadAndDeletesAFinishedOne() throws Exception {
		// insertRow gives the new row's id, later used to look the row up in the DAO.
		long failed = insertRow(video, Downloads.STATUS_HTTP_DATA_ERROR, 100, 3000);
		long done = insertRow(game, Downloads.STATUS_SUCCESS, 3000, 3000);
		// The finished game's file is created on disk so its deletion can be checked.
		File apk = new File(FileUtil.getSkyWingDir(), "g102.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class)
				.setup().get();
		// video header, the video, game header, the game
		ListAdapter rows = rows(activity, 4);
		// By the time the rows are listed, the failed row's status has reached the registered
		// FileInfo.
		assertEquals(16, video.getDownloadStatus());

		// Position 1 is the video row, just after the video header.
		pressAndConfirm(activity, 1, R.id.download_start_btn);
		DownloadHelper helper = DownloadHelper.getInstance(activity);
		assertEquals(Downloads.STATUS_PENDING,
				helper.getDownloadDao().firstOrDefault(" _id = " + failed).getStatus());
		// Retrying resets the row's progress from 100 bytes to 0 as well as its status.
		assertEquals(0, helper.getDownloadDao().firstOrDefault(" _id = " + failed).getCurrent_bytes());

		// Position 3 is the game row: video header, video, game header, game.
		pressAndConfirm(activity, 3, R.id.download_delete_complete_btn);
		assertNull(helper.getDownloadDao().firstOrDefault(" _id = " + done));
		assertFalse(apk.exists());
		// The adapter obtained earlier is the one updated, dropping from 4 rows to 3.
		assertEquals(3, rows.getCount());
		assertEquals(1, game.getDownloadStatus());
	}

	@Test
	public void aPendingDownloadPauses() throws Exception {
		insertRow(game, Downloads.STATUS_PENDING, 0, 3000);
		DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class)
				.setup().get();
		// game header, the game
		rows(activity, 2);
		ListView list = (ListView) activity.findViewById(R.id.size_ordered_list);
		// No dialog here: the row's status changes as soon as the button is clicked.
		list.getAdapter().getView(1, null, list).findViewById(R.id.download_start_btn).performClick();
		assertEquals(Downloads.STATUS_PAUSED_BY_APP, status(game.getFileUrl()));
	}

	@Test
	public void closesItsDownloadCursorWhenDestroyed() {
		ActivityController<DownloadListActivity> controller = Robolectric
				.buildActivity(DownloadListActivity.class).setup();
		// Read by reflection, so the activity's field must keep the name downloadCursor.
		Cursor cursor = ReflectionHelpers.getField(controller.get(), "downloadCursor");
		// Runs the full teardown order, since the cursor is expected closed only after destroy.
		controller.pause().stop().destroy();
		assertTrue(cursor.isClosed());
	}
}
