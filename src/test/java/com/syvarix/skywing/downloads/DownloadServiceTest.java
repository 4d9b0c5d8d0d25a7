/*
 * Drives DownloadHelper and DownloadService against the StandInRule's server. Each test fetches an
 * item's details from the server and registers the FileInfo in AllFileList. The helper then starts
 * the download, the service is created by hand, and the main looper runs until the item's row in
 * the Downloads provider reaches an expected status. The FileInfo objects are then checked for the
 * status, path and byte counts the service wrote back. The cases are a full download verified by
 * MD5, pause before the service runs, failure with the server down and a later retry, and a fourth
 * request held back while three are queued.
 */
package com.syvarix.skywing.downloads;

import static com.syvarix.skywing.StandInRule.idleUntilStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private Application app;
	private DownloadHelper helper;

	/**
	 * Hex MD5 of the whole file; %032x pads to 32 digits because BigInteger drops leading zero
	 * bytes, so a digest starting 0x0f still prints "0f". Signum 1 keeps the value non-negative.
	 */
	private static String md5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		return String.format("%032x", new BigInteger(1, digest));
	}

	/**
	 * Every ContentChange broadcast sent so far, in send order, as its "count" extra (-1 when
	 * absent), so a test can look for a count seen along the way and for the last one.
	 */
	private List<Integer> counts() {
		List<Integer> counts = new ArrayList<Integer>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.syvarix.skywing.ContentChange".equals(intent.getAction())) {
				counts.add(intent.getIntExtra("count", -1));
			}
		}
		return counts;
	}

	/**
	 * The registered object is the one the assertions later read status, path and bytes from.
	 */
	private FileInfo video(int vid) throws Exception {
		FileInfo video = standIn.detail("video", "vid", vid, "videoEntity");
		AllFileList.getIns().addVideoFile(video);
		return video;
	}

	private void start(FileInfo f) {
		helper.startDownload(f.getFileUrl(), f.getFileName(), f.getFileMd5(), f.getName());
	}

	/**
	 * The helper only asks for the service; under Robolectric nothing is created, so the test
	 * creates it and delivers one start command (flags 0, start id 1).
	 */
	private static void createService() {
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		helper = DownloadHelper.getInstance(app);
	}

	@Test
	public void downloadRunsToTheEnd() throws Exception {
		FileInfo video = video(201);
		start(video);
		// startDownload must request DownloadService itself; the entry is consumed here.
		assertEquals(DownloadService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		createService();
		idleUntilStatus(video.getFileUrl(), Downloads.STATUS_SUCCESS);
		// Runs what was posted after the row turned successful, so the FileInfo is updated before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();

		File file = new File(FileUtil.getSkyWingDir(), "v201.mp4");
		assertEquals(video.getFileMd5(), md5(file));
		assertEquals(8, video.getDownloadStatus());
		assertEquals(file.getPath(), video.getFilePath());
		assertEquals(file.length(), video.getCurrentBytes());
		List<Integer> counts = counts();
		assertTrue(counts.contains(1));
		// A count of 1 appears while the video is active and the last broadcast carries 0.
		assertEquals(0, (int) counts.get(counts.size() - 1));
	}

	@Test
	public void pausedDownloadWaitsUntilResumed() throws Exception {
		FileInfo video = video(202);
		start(video);
		// The row must exist as pending before it can be paused by id, and pausing before the
		// service exists means the service first sees it paused.
		long id = idleUntilStatus(video.getFileUrl(), Downloads.STATUS_PENDING);
		helper.pauseDownload(id);
		createService();
		idleUntilStatus(video.getFileUrl(), Downloads.STATUS_PAUSED_BY_APP);
		assertEquals(4, video.getDownloadStatus());
		// Nothing was fetched while paused.
		assertEquals(0, video.getCurrentBytes());

		helper.resumeDownload(id);
		idleUntilStatus(video.getFileUrl(), Downloads.STATUS_SUCCESS);
		assertTrue(new File(FileUtil.getSkyWingDir(), "v202.mp4").exists());
	}

	@Test
	public void failedDownloadIsRetried() throws Exception {
		FileInfo video = video(203);
		// Stopping the server before the start makes the first attempt fail.
		standIn.server.stop();
		start(video);
		createService();
		long id = idleUntilStatus(video.getFileUrl(), Downloads.STATUS_HTTP_DATA_ERROR);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, video.getDownloadStatus());

		// Restarted on the same port, so the URL stored in the row still reaches it.
		standIn.restart();
		helper.restartDownload(id);
		idleUntilStatus(video.getFileUrl(), Downloads.STATUS_SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, video.getDownloadStatus());
	}

	@Test
	public void requestsBeyondThreeWaitInThePendingQueue() throws Exception {
		FileInfo game = standIn.detail("game", "versionId", 101, "appVersion");
		AllFileList.getIns().addGameFile(game);
		start(video(201));
		start(video(202));
		start(video(203));
		start(game);
		// Only three requests reach the download table; the fourth lands in the pending-enqueue
		// table and its FileInfo shows FileInfo.STATUS_BEFORE_PENDING.
		assertEquals(3, helper.getDownloadDao().query(false, null, null, null, null, null).size());
		assertEquals(game.getFileUrl(), helper.getPendingEnqueueDao()
				.query(false, null, null, null, null, null).get(0).getUrl());
		assertEquals(FileInfo.STATUS_BEFORE_PENDING, game.getDownloadStatus());

		createService();
		// A broadcast carrying 4 is expected as soon as the service is created, before the game
		// has downloaded.
		assertTrue(counts().contains(4));
		idleUntilStatus(game.getFileUrl(), Downloads.STATUS_SUCCESS);
		// Once the game has run to the end, its request is no longer in the pending-enqueue table.
		assertTrue(helper.getPendingEnqueueDao().query(false, null, null, null, null, null).isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, game.getDownloadStatus());
	}
}
