package com.dorreza.movietexture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Unity's calls to the movie texture plugin, and its replies (UnitySendMessage, which the stand-in logs). */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

	/** The JSON of the last message sent to MovieScreen.OnMovieEvent. */
	private static JSONObject lastReply() throws Exception {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		String msg = logs.get(logs.size() - 1).msg;
		assertTrue(msg, msg.startsWith("MovieScreen.OnMovieEvent("));
		return new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
	}

	@Test
	public void movieThatFailsToLoadReportsItsResultToUnity() throws Exception {
		Facade facade = new Facade();
		facade.SetListener("MovieScreen", "OnMovieEvent");
		facade.BindTexture(7);
		facade.LoadAsyncAtAbsolutePath(7, "file:///sdcard/missing.mp4");
		JSONObject reply = lastReply();
		assertEquals(0, reply.getInt("MethodIDType"));
		assertEquals(7, reply.getInt("NativeTextureID"));
		assertEquals(Facade.ResultType.FAILED_FILE_NOT_EXIST.ToInt(), reply.getInt("Result"));
	}

	@Test
	public void movieLoadsPlaysSeeksPausesAndStops() throws Exception {
		File movie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "intro.mp4");
		movie.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
		Facade facade = new Facade();
		facade.SetListener("MovieScreen", "OnMovieEvent");
		facade.BindTexture(7);
		facade.LoadAsyncAtAbsolutePath(7, movie.getPath());
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		assertEquals(Facade.ResultType.SUCCESS.ToInt(), lastReply().getInt("Result"));
		assertEquals(60000, facade.GetDuration(7));

		facade.Play(7);
		assertTrue(facade.IsPlaying(7));
		facade.SeekTo(7, 30000);
		shadowOf(getMainLooper()).idle();
		assertEquals(30000, facade.GetCurrentPosition(7));
		facade.Pause(7);
		assertTrue(facade.IsPaused(7));

		facade.Stop(7);
		JSONObject reply = lastReply();
		assertEquals(1, reply.getInt("MethodIDType"));
		assertEquals(Facade.CompletedType.FORCE_STOP.ToInt(), reply.getInt("CompletedType"));
		assertFalse(facade.IsPaused(7));
	}
}
