/*
 * Drives the movie texture plugin the way Unity does and checks its replies: the Facade tests read
 * the JSON sent back to Unity from the last log line under the UnityPlayer tag, while the
 * FullScreenPlayer tests collect load results through a callback into loads. Robolectric's
 * ShadowMediaPlayer supplies durations and preparation delays, and the main looper is idled by
 * hand so queued and delayed work runs. A full-screen test first calls loadFullScreen to set up
 * the activity holding the movie asset and the media player settings; leaveUnity clears the static
 * activity after each test.
 */
package com.dorreza.movietexture;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		// Only the newest line is read, so each check must come right after the call whose reply
		// it wants.
		String msg = logs.get(logs.size() - 1).msg;
		assertTrue(msg, msg.startsWith("MovieScreen.OnMovieEvent("));
		// Strips the prefix up to "(" and the final ")", so MovieScreen.OnMovieEvent({...}) yields
		// {...}.
		return new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
	}

	@Test
	public void movieThatFailsToLoadReportsItsResultToUnity() throws Exception {
		Facade facade = new Facade();
		// These names are the object and method that lastReply expects as the message prefix.
		facade.SetListener("MovieScreen", "OnMovieEvent");
		facade.BindTexture(7);
		facade.LoadAsyncAtAbsolutePath(7, "file:///sdcard/missing.mp4");
		JSONObject reply = lastReply();
		// The load reply carries MethodIDType 0; the stop reply below carries 1.
		assertEquals(0, reply.getInt("MethodIDType"));
		assertEquals(7, reply.getInt("NativeTextureID"));
		assertEquals(Facade.ResultType.FAILED_FILE_NOT_EXIST.ToInt(), reply.getInt("Result"));
	}

	@Test
	public void movieLoadsPlaysSeeksPausesAndStops() throws Exception {
		File movie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "intro.mp4");
		// Created so the path exists, unlike missing.mp4 above; its duration and delay come from
		// addMediaInfo.
		movie.createNewFile();
		// 60000 ms long and prepared 10 ms after loading starts, which the 20 ms of idling below
		// covers.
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
		// A stopped movie does not count as paused.
		assertFalse(facade.IsPaused(7));
	}

	/** Unity's activity, its assets holding the movie intro.mp4. */
	public static class MovieActivity extends Activity {
		/**
		 * Null until unity() sets it; from then on getAssets returns it instead of the app's own
		 * assets.
		 */
		AssetManager movies;

		@Override
		public AssetManager getAssets() {
			return movies != null ? movies : super.getAssets();
		}
	}

	/**
	 * A concurrent list, so the test can read it while load callbacks add to it.
	 */
	private final List<Facade.ResultType> loads = new CopyOnWriteArrayList<Facade.ResultType>();
	/**
	 * An array so the create listener can store the shadow of the newest media player.
	 */
	private final ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];

	@After
	public void leaveUnity() {
		UnityPlayer.currentActivity = null;
	}

	/** Unity's activity with intro.mp4 among its assets (stored whole, as openFd needs). */
	private static MovieActivity unity() throws Exception {
		MovieActivity activity = Robolectric.buildActivity(MovieActivity.class).setup().get();
		File assets = new File(activity.getFilesDir(), "movies.zip");
		// The bytes' content does not matter: duration and preparation come from the media info
		// provider.
		byte[] movie = new byte[100];
		ZipEntry entry = new ZipEntry("assets/intro.mp4");
		// STORED entries need their size and CRC set before putNextEntry, which is why both are
		// computed from the bytes.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(movie.length);
		CRC32 crc = new CRC32();
		crc.update(movie);
		entry.setCrc(crc.getValue());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(assets));
		out.putNextEntry(entry);
		out.write(movie);
		out.close();
		activity.movies = new AssetManager();
		activity.movies.addAssetPath(assets.getPath());
		UnityPlayer.currentActivity = activity;
		return activity;
	}

	/** A full-screen player loading intro.mp4, which the media player prepares after preparationDelay ms (never when negative). */
	private FullScreenPlayer loadFullScreen(final int preparationDelay) throws Exception {
		MovieActivity activity = unity();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, preparationDelay));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// a call in a state the media player refuses puts it in its error state, as on a device
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			media[0] = shadow;
		});
		FullScreenPlayer player = new FullScreenPlayer(null);
		// the surface the full-screen layout would give
		player._surfaceHolder = new SurfaceView(activity).getHolder();
		return player;
	}

	@Test
	public void fullScreenMoviePlaysAtItsVolumePausesAndStops() throws Exception {
		FullScreenPlayer player = loadFullScreen(10);
		// Set before loading, yet checked on the media player after the load, so the player must
		// pass it on at load time.
		player.SetVolume(0.25f);
		player.LoadAsync("intro.mp4", (id, result, desc) -> loads.add(result));
		idleUntil(() -> !loads.isEmpty());
		assertEquals(Facade.ResultType.SUCCESS, loads.get(0));
		assertEquals(0.25f, media[0].getLeftVolume(), 0);

		player.Play();
		assertTrue(player.IsPlaying());
		player.Pause();
		assertTrue(player.IsPaused());
		assertFalse(player.IsPlaying());
		player.Resume();
		assertTrue(player.IsPlaying());

		// a stopped movie plays again only once loaded again
		player.Stop();
		// The state stays STOPPED, which shows the player did not call start on the media player;
		// the emulating media player would have answered that with its error state.
		player.Play();
		shadowOf(getMainLooper()).idle();
		assertFalse(player.IsPlaying());
		assertEquals(ShadowMediaPlayer.State.STOPPED, media[0].getState());
	}

	@Test
	public void fullScreenMovieThatCannotBePreparedReportsItsResult() throws Exception {
		final FullScreenPlayer player = loadFullScreen(-1);
		player.LoadAsync("intro.mp4", (id, result, desc) -> loads.add(result));
		// With a negative delay preparation never ends, so only the error sent below can finish
		// the load.
		idleUntil(() -> player.GetCurrentState() == IPlayer.StateType.PREPARING);
		// what the media player reports for a file it cannot play
		media[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		idleUntil(() -> !loads.isEmpty());
		// The unsupported-media extra is reported to the load callback as this result.
		assertEquals(Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, loads.get(0));
	}

}
