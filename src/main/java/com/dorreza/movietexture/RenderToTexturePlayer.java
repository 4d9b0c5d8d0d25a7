/*
 * A load method first unloads, then _Prepare builds a new MediaPlayer and prepares it
 * asynchronously; onPrepared or onError later answers the load listener. BindTexture and a load
 * may come in either order: whichever runs second attaches the Surface to the player. Looping and
 * volume are kept in fields and reapplied to every new MediaPlayer. Playback controls check _state
 * through _IsReady, so calls made before preparation or after Unload do nothing. The frame flag is
 * shared between onFrameAvailable and RenderObject under the instance lock.
 */
package com.dorreza.movietexture;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Plays a movie into the OpenGL texture Unity gives: the MediaPlayer draws on a Surface made from
 * a SurfaceTexture on that texture id, and RenderObject (on Unity's render thread) latches the
 * newest frame into the texture.
 */
public class RenderToTexturePlayer implements IPlayer, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceTexture.OnFrameAvailableListener {

	/**
	 * Tracks the player lifecycle as this class sees it; the value is set only by this class,
	 * never read back from MediaPlayer.
	 */
	private StateType _state = StateType.IDLE;
	private ILoadCompletedListener _listenerLoadCompleted = null;
	private IPlayCompletedListener _listenerPlayCompleted = null;
	private MediaPlayer _mediaPlayer = null;
	private SurfaceTexture _surfaceTexture = null;
	private Surface _surface = null;
	/**
	 * 0 means no texture is bound; this id is what both listener callbacks report.
	 */
	private int _nativeTextureID = 0;
	/**
	 * Set by onFrameAvailable and cleared by RenderObject once the frame is latched, so each new
	 * frame is copied into the texture at most once.
	 */
	private boolean _frameAvailable = false;
	private boolean _isLooping = false;
	private boolean _enable3DSound = false;
	private float _normalizeVolume = 1.0f;
	private float _volumeL = 1.0f;
	private float _volumeR = 1.0f;

	public RenderToTexturePlayer(IPlayCompletedListener listener) {
		_listenerPlayCompleted = listener;
	}

	public void BindTexture(int nativeTextureID) {
		// Releases any earlier Surface and SurfaceTexture first, so rebinding to another id leaves
		// nothing held for the old one.
		UnBindeTexture();
		_nativeTextureID = nativeTextureID;
		_surfaceTexture = new SurfaceTexture(nativeTextureID);
		_surfaceTexture.setOnFrameAvailableListener(this);
		_surface = new Surface(_surfaceTexture);
		// A movie that is already loaded is redirected to the new surface; otherwise _Prepare
		// attaches it when the movie is loaded.
		if (_mediaPlayer != null) {
			_mediaPlayer.setSurface(_surface);
		}
	}

	public void UnBindeTexture() {
		if (_mediaPlayer != null) {
			// The player is detached before the Surface it draws on is released.
			_mediaPlayer.setSurface(null);
		}
		if (_surface != null) {
			_surface.release();
			_surface = null;
		}
		if (_surfaceTexture != null) {
			_surfaceTexture.release();
			_surfaceTexture = null;
		}
		_nativeTextureID = 0;
		_frameAvailable = false;
	}

	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		_frameAvailable = true;
	}

	public synchronized void RenderObject() {
		// updateTexImage must run on the thread that owns the GL context, which is why this is
		// left to RenderObject instead of the frame callback.
		if (_frameAvailable && _surfaceTexture != null) {
			_surfaceTexture.updateTexImage();
			_frameAvailable = false;
		}
	}

	public void LoadAsync(String relativeFilePathFromAssets, ILoadCompletedListener listener) {
		// Unload releases the previous movie and drops its listener before the new listener is
		// stored.
		Unload();
		_listenerLoadCompleted = listener;
		AssetFileDescriptor afd;
		try {
			// The path is relative to the APK's assets; any exception from openFd, including a
			// missing asset, is reported as FAILED_FILE_NOT_EXIST.
			afd = UnityPlayer.currentActivity.getAssets().openFd(relativeFilePathFromAssets);
		} catch (Exception e) {
			_ReportLoad(Facade.ResultType.FAILED_FILE_NOT_EXIST, e.toString());
			DLog.Exception(e);
			return;
		}
		_Prepare(afd, null);
	}

	public void LoadAsyncAtAbsolutePath(String filePath, ILoadCompletedListener listener) {
		Unload();
		_listenerLoadCompleted = listener;
		String path = filePath != null && filePath.startsWith("file://") ? filePath.substring(7) : filePath;
		// A missing or non-regular file is reported synchronously, before any MediaPlayer is
		// created, so the listener runs inside this call.
		if (path == null || !new File(path).isFile()) {
			_ReportLoad(Facade.ResultType.FAILED_FILE_NOT_EXIST, "File not found: " + filePath);
			return;
		}
		_Prepare(null, path);
	}

	private void _Prepare(AssetFileDescriptor afd, String path) {
		// Exactly one of afd and path is non-null, chosen by the calling load method.
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnPreparedListener(this);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnErrorListener(this);
		// If setDataSource fails, the method returns with the player held in INITIALIZED, which
		// _IsReady rejects, so every control is ignored until the next load.
		_state = StateType.INITIALIZED;
		try {
			if (afd != null) {
				_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				_mediaPlayer.setDataSource(path);
			}
		} catch (Exception e) {
			_ReportLoad(Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, e.toString());
			DLog.Exception(e);
			return;
		}
		// Covers the case where BindTexture was called before the load.
		if (_surface != null) {
			_mediaPlayer.setSurface(_surface);
		}
		_mediaPlayer.setLooping(_isLooping);
		_ApplyVolume();
		// PREPARING is set before prepareAsync so that onError can tell a preparation failure,
		// which still owes a load reply, from a later error.
		_state = StateType.PREPARING;
		_mediaPlayer.prepareAsync();
	}

	private void _ReportLoad(Facade.ResultType result, String desc) {
		if (_listenerLoadCompleted != null) {
			_listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, result, desc);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that has since been replaced or released are ignored by this
		// identity check.
		if (mp == _mediaPlayer) {
			_state = StateType.PREPARED;
			_ReportLoad(Facade.ResultType.SUCCESS, "");
		}
	}

	public void onCompletion(MediaPlayer mp) {
		if (mp == _mediaPlayer) {
			_state = StateType.PLAYBACK_COMPLETED;
			if (_listenerPlayCompleted != null) {
				_listenerPlayCompleted.OnCompleted(_nativeTextureID, Facade.CompletedType.PLAYBACK_COMPLETION);
			}
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false for a foreign player lets MediaPlayer call onCompletion, which the same
		// identity check then ignores; returning true below stops onCompletion for our own player.
		if (mp != _mediaPlayer) {
			return false;
		}
		DLog.Error("MediaPlayer error " + what + ", " + extra);
		// a movie that cannot be prepared still gets its load reply
		if (_state == StateType.PREPARING) {
			_ReportLoad(Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, "MediaPlayer error " + what + ", " + extra);
		}
		_state = StateType.ERROR;
		return true;
	}

	public void Unload() {
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		// With the listener dropped, a load reply is only ever sent to the listener of the load
		// that created the current player.
		_listenerLoadCompleted = null;
		_state = StateType.END;
	}

	private boolean _IsReady() {
		// The states in which start, stop, pause and seek are accepted; STOPPED is left out, so
		// after Stop nothing plays until the movie is loaded again.
		return _mediaPlayer != null && (_state == StateType.PREPARED || _state == StateType.STARTED
				|| _state == StateType.PAUSED || _state == StateType.PLAYBACK_COMPLETED);
	}

	public void Play() {
		if (_IsReady()) {
			_mediaPlayer.start();
			_state = StateType.STARTED;
		}
	}

	public void Resume() {
		Play();
	}

	public void Stop() {
		if (_IsReady()) {
			_mediaPlayer.stop();
			_state = StateType.STOPPED;
		}
	}

	public void Pause() {
		// Pause is refused in PREPARED, that is, before the first Play.
		if (_IsReady() && _state != StateType.PREPARED) {
			_mediaPlayer.pause();
			_state = StateType.PAUSED;
		}
	}

	public void SeekTo(int milliSecond) {
		if (_IsReady()) {
			_mediaPlayer.seekTo(milliSecond);
		}
	}

	public void SetLooping(boolean isLooping) {
		// Stored so that a movie loaded later picks up the same looping setting.
		_isLooping = isLooping;
		if (_mediaPlayer != null) {
			_mediaPlayer.setLooping(isLooping);
		}
	}

	public int GetCurrentPosition() {
		// STOPPED is also allowed, so position and duration stay readable after Stop; 0 while
		// nothing is loaded, preparing or in error.
		return _IsReady() || _state == StateType.STOPPED ? _mediaPlayer.getCurrentPosition() : 0;
	}

	public int GetDuration() {
		return _IsReady() || _state == StateType.STOPPED ? _mediaPlayer.getDuration() : 0;
	}

	public boolean IsLooping() {
		return _isLooping;
	}

	public boolean IsPlaying() {
		// Follows the last command and callback, not MediaPlayer.isPlaying; onCompletion moves the
		// state to PLAYBACK_COMPLETED, which makes this false.
		return _state == StateType.STARTED;
	}

	public boolean IsPaused() {
		return _state == StateType.PAUSED;
	}

	public void SetVolume(float normalizeVolume) {
		_normalizeVolume = normalizeVolume;
		_ApplyVolume();
	}

	public void Set3DSoundVolumeMag(float volumeFromL, float volumeFromR) {
		_volumeL = volumeFromL;
		_volumeR = volumeFromR;
		_ApplyVolume();
	}

	public void SetEnable3DSound(boolean enable) {
		_enable3DSound = enable;
		_ApplyVolume();
	}

	private void _ApplyVolume() {
		if (_mediaPlayer != null) {
			// Example: volume 0.5 with 3D on and L 0.8, R 0.2 gives setVolume(0.4, 0.1); with 3D
			// off both channels get 0.5.
			_mediaPlayer.setVolume(_normalizeVolume * (_enable3DSound ? _volumeL : 1.0f),
					_normalizeVolume * (_enable3DSound ? _volumeR : 1.0f));
		}
	}

	// a texture has no text view to show a subtitle on
	public void SetSubtitleText(String text) {
	}
}
