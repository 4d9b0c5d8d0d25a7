package com.syvarix.skywing;

import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilStatus;
import static com.syvarix.skywing.StandInRule.insertRow;
import static com.syvarix.skywing.StandInRule.reply;
import static com.syvarix.skywing.StandInRule.signIn;
import static com.syvarix.skywing.StandInRule.status;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.QHttpClient;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.Comment;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.widget.CircleProgress;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game and video detail screens and the comment screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The fileType extra is added only for a positive value, so 0 leaves it out: the detail
	 * screens are opened with 0 and the comment screen with 1. setup() takes the screen through
	 * create, start and resume before it is returned.
	 */
	static <T extends Activity> T open(Class<T> screen, FileInfo file, int fileType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("fileInfo", file);
		if (fileType > 0) {
			intent.putExtra("fileType", fileType);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Writes text and a rating in the comment dialog the screen shows and confirms it. */
	static void comment(String text) {
		// Only the most recently shown dialog is found, so the caller must click a comment button
		// right before calling this.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.comment_edit)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the main-thread work the confirm click queued. Server replies still arrive
		// later and are waited for with idleUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameDetailShowsTheGameItsLatestCommentsAndTakesANewComment() throws Exception {
		FileInfo game = standIn.detail("game", "versionId", 101, "appVersion");
		// With the intro cleared, the story text checked below can only come from the detail the
		// screen fetches itself.
		game.setIntro(null);
		final GameDetailActivity activity = open(GameDetailActivity.class, game, 0);
		final ListView comments = (ListView) activity.findViewById(R.id.comment_list);
		// Three rows stand for the one comment, and the comment sits at position 1. After a new
		// post the count becomes 4 and the new comment takes position 1.
		idleUntil(() -> comments.getAdapter().getCount() == 3 && text(activity, R.id.v_detail_story_content_txt)
				.length() > 0);
		assertEquals(activity.getString(R.string.detail), text(activity, R.id.head_title));
		assertEquals("Race through the clouds.", text(activity, R.id.v_detail_story_content_txt));
		assertTrue(text(activity, R.id.v_detail_download_times_txt).startsWith("120次 | "));
		assertEquals("1条评论", text(activity, R.id.total_comments_txt));
		assertEquals("Great fun", ((Comment) comments.getAdapter().getItem(1)).getComment());
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.game_ads_viewPager)).getAdapter().getCount());

		activity.findViewById(R.id.tab_comment_btn).performClick();
		assertEquals(View.VISIBLE, comments.getVisibility());
		// Position 1 is the comment row. The screen it starts must carry fileType 1 for a game.
		comments.performItemClick(null, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("fileType", 0));

		// The post below is expected to reach the list only after signing in.
		signIn();
		activity.findViewById(R.id.detail_comment_btn).performClick();
		comment("Loved it");
		idleUntil(() -> comments.getAdapter().getCount() == 4);
		assertEquals("Loved it", ((Comment) comments.getAdapter().getItem(1)).getComment());
	}

	@Test
	public void videoDetailShowsTheVideoAndAFinishedOneOpensTheVrPlayer() throws Exception {
		FileInfo video = standIn.detail("video", "vid", 201, "videoEntity");
		// The row is marked successful with both byte counts equal to the file size, so the screen
		// treats the video as downloaded and labels the button with open.
		insertRow(video, Downloads.STATUS_SUCCESS, video.getFileSize(), video.getFileSize());
		final VideoDetailActivity activity = open(VideoDetailActivity.class, video, 0);
		final ListView comments = (ListView) activity.findViewById(R.id.comment_list);
		idleUntil(() -> comments.getAdapter().getCount() == 3);
		assertEquals("1条评论", text(activity, R.id.total_comments_txt));
		assertTrue(text(activity, R.id.v_detail_download_times_txt).startsWith("80次 | "));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_type_image).getVisibility());
		CircleProgress button = (CircleProgress) activity.findViewById(R.id.circle_progress);
		assertEquals(activity.getString(R.string.open), button.getDrawText());

		button.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
		String command = UnityPlayerNativeActivity.getCommandStr();
		// The command has to name the VIDEO kind and a file URL in the SkyWing directory whose
		// name comes from vid 201.
		assertTrue(command, command.contains("VIDEO") && command.contains("file://" + FileUtil.getSkyWingDir()
				+ File.separator + "v201.mp4"));

		activity.findViewById(R.id.detail_comment_btn).performClick();
		// An empty comment before signing in is rejected locally with the empty_comment toast.
		comment("");
		assertEquals(activity.getString(R.string.empty_comment), ShadowToast.getTextOfLatestToast());
		signIn();
		activity.findViewById(R.id.detail_comment_btn).performClick();
		comment("Deep blue");
		idleUntil(() -> comments.getAdapter().getCount() == 4);
		assertEquals("Deep blue", ((Comment) comments.getAdapter().getItem(1)).getComment());
	}

	@Test
	public void gameDetailShowsItsOwnDownloadsState() throws Exception {
		// Another game's paused row is inserted first, so the screen for 103 must pick its own
		// finished row and not the first row it finds.
		insertRow(standIn.detail("game", "versionId", 102, "appVersion"), Downloads.STATUS_PAUSED_BY_APP, 5, 10);
		FileInfo archer = standIn.detail("game", "versionId", 103, "appVersion");
		// insertRow returns the new row's id, which becomes the file's download id.
		archer.setDownloadId(insertRow(archer, Downloads.STATUS_SUCCESS, 10, 10));
		final GameDetailActivity activity = open(GameDetailActivity.class, archer, 0);
		final CircleProgress button = (CircleProgress) activity.findViewById(R.id.circle_progress);
		// A finished game shows install, and clicking it starts the package installer by MIME
		// type.
		idleUntil(() -> activity.getString(R.string.install).equals(button.getDrawText()));
		button.performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity()
				.getType());
	}

	@Test
	public void gameDetailOpenedByIdOnlyGetsTheGameFromTheServer() throws Exception {
		// Only the version id is set. The name checked below must therefore come from the screen's
		// own server request.
		FileInfo byId = new FileInfo();
		byId.setVersionId(102);
		final GameDetailActivity activity = open(GameDetailActivity.class, byId, 0);
		idleUntil(() -> "Deep Maze".equals(text(activity, R.id.v_detail_name_txt)));
		// The screen's own FileInfo is pressed with status 1, which should leave a pending row for
		// game 102's URL.
		press(activity, activity.fileInfo, 1);
		assertEquals(Downloads.STATUS_PENDING, status(standIn.detail("game", "versionId", 102, "appVersion")
				.getFileUrl()));
	}

	/**
	 * Sets a status on the shown FileInfo and clicks the download button. The test below shows
	 * what each value does: 1 starts a download, 2 pauses it, 4 resumes it, 16 retries it and 8
	 * opens the installer.
	 */
	private static void press(Activity activity, FileInfo file, int status) {
		// A second of main-looper time runs any delayed tasks from earlier steps before the status
		// is changed.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		file.setDownloadStatus(status);
		activity.findViewById(R.id.circle_progress).performClick();
	}

	@Test
	public void theDownloadButtonStartsPausesResumesRetriesAndInstalls() throws Exception {
		final FileInfo game = standIn.detail("game", "versionId", 102, "appVersion");
		AllFileList.getIns().addGameFile(game);
		GameDetailActivity activity = open(GameDetailActivity.class, game, 0);
		// The screen's own FileInfo is the one the button reads, so statuses are set on it and not
		// on game.
		FileInfo shown = activity.fileInfo;
		press(activity, shown, 1);
		assertEquals(Downloads.STATUS_PENDING, status(game.getFileUrl()));
		// Starting the download is expected to raise the server's download count for game 102 to
		// 65.
		idleUntil(() -> standIn.detail("game", "versionId", 102, "appVersion").getDownloadTimes() == 65);

		// Waits until the row for the URL is pending and returns its id. Pause and resume need
		// that id on the shown file.
		long id = idleUntilStatus(game.getFileUrl(), Downloads.STATUS_PENDING);
		shown.setDownloadId(id);
		press(activity, shown, 2);
		assertEquals(Downloads.STATUS_PAUSED_BY_APP, status(game.getFileUrl()));
		press(activity, shown, 4);
		assertEquals(Downloads.STATUS_PENDING, status(game.getFileUrl()));
		ContentValues failed = new ContentValues();
		failed.put("status", Downloads.STATUS_HTTP_DATA_ERROR);
		// With no selection, every download row is marked with the data error, so the retry below
		// has a failed row to restart.
		activity.getContentResolver().update(Downloads.CONTENT_URI, failed, null, null);
		press(activity, shown, 16);
		assertEquals(Downloads.STATUS_PENDING, status(game.getFileUrl()));

		press(activity, shown, 8);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is pointed at the file named after version id 102.
		assertTrue(install.getData().getPath().endsWith(File.separator + "g102.apk"));

		// Status 4 is set on the game object the test holds. After the broadcast the button shows
		// resume_download, and the header shows the broadcast count 2.
		game.setDownloadStatus(4);
		activity.sendBroadcast(new Intent("com.syvarix.skywing.ContentChange").putExtra("count", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", ((Button) activity.findViewById(R.id.head_right_image)).getText().toString());
		assertEquals(activity.getString(R.string.resume_download),
				((CircleProgress) activity.findViewById(R.id.circle_progress)).getDrawText());
	}

	@Test
	public void commentScreenListsPostsAndAsksToSignIn() throws Exception {
		FileInfo game = standIn.detail("game", "versionId", 101, "appVersion");
		final CommentActivity activity = open(CommentActivity.class, game, 1);
		// Two rows stand for the one seeded comment. After a post the count becomes 3, with the
		// new comment first.
		idleUntil(() -> activity.list.getListView().getAdapter().getCount() == 2);
		assertEquals("1条评论", text(activity, R.id.total_comments_txt));
		assertEquals("5.0", text(activity, R.id.avgscore_value_txt));

		activity.findViewById(R.id.detail_comment_btn).performClick();
		comment("");
		assertEquals(activity.getString(R.string.empty_comment), ShadowToast.getTextOfLatestToast());
		// A non-empty comment while signed out gets past the local check and ends with the
		// please_login toast.
		activity.findViewById(R.id.detail_comment_btn).performClick();
		comment("Too hard");
		idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.please_login)));

		signIn();
		activity.findViewById(R.id.detail_comment_btn).performClick();
		comment("Too easy");
		idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.comment_success)));
		assertEquals(3, activity.list.getListView().getAdapter().getCount());
		assertEquals("Too easy", ((JSONObject) activity.list.getListView().getAdapter().getItem(0))
				.getString("comment"));
	}

	@Test
	public void commentScreenPullDownShowsTheFirstPageAgainAndPullUpAppendsTheRest() throws Exception {
		signIn();
		// Eleven comments, numbered 2 to 12, are posted with score 4. Together with the seeded
		// one, game 101 has twelve, one more than the first page shows.
		for (int i = 2; i <= 12; i++) {
			String comment = "Comment " + i;
			reply(h -> new GameApi().sendAppComment(101, comment, 4, h));
		}
		final CommentActivity activity = open(CommentActivity.class,
				standIn.detail("game", "versionId", 101, "appVersion"), 1);
		final ListView rows = activity.list.getListView();
		idleUntil(() -> rows.getAdapter().getCount() == 11);
		// A refresh leaves the row count at 11. Waiting on another finished task in QHttpClient's
		// static pool, and on loadMode returning to 0, tells when the reply has been handled.
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(QHttpClient.class, "threadPool");
		long done = requests.getCompletedTaskCount();
		// A drag downward from the top is a pull-down refresh, which must show the newest comment
		// first again.
		drag(rows, 0, 300);
		idleUntil(() -> requests.getCompletedTaskCount() > done && activity.list.loadMode == 0);
		assertEquals(11, rows.getAdapter().getCount());
		assertEquals("Comment 12", ((JSONObject) rows.getAdapter().getItem(0)).getString("comment"));

		// A drag upward loads the next page. Positions 0 to 10 hold comments 12 to 2, and the
		// seeded comment follows at 11.
		drag(rows, 300, 0);
		idleUntil(() -> rows.getAdapter().getCount() == 13);
		assertEquals("Great fun", ((JSONObject) rows.getAdapter().getItem(11)).getString("comment"));
	}
}
