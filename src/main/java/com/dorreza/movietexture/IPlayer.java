/*
 * Contract for a movie player that renders into one native texture id. Loading is asynchronous,
 * and its result arrives through ILoadCompletedListener. The end of playback is reported through
 * IPlayCompletedListener. Both callbacks carry the texture id so that the caller can tell players
 * apart.
 */
package com.dorreza.movietexture;

/**
 * A movie player bound to one native texture id; Facade drives it for Unity.
 */
public interface IPlayer {

	/**
	 * Lifecycle states; RenderToTexturePlayer starts in IDLE and sets END after Unload, and its
	 * playback controls are gated on these values.
	 */
	enum StateType { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END }

	interface IPlayCompletedListener {
		void OnCompleted(int texturID, Facade.CompletedType completedType);
	}

	interface ILoadCompletedListener {
		void OnLoadCompleted(int texturID, Facade.ResultType result, String resultDesc);
	}

	void BindTexture(int nativeTextureID);

	void UnBindeTexture();

	void RenderObject();

	void LoadAsync(String relativeFilePathFromAssets, ILoadCompletedListener listener);

	void LoadAsyncAtAbsolutePath(String filePath, ILoadCompletedListener listener);

	void Unload();

	void Play();

	void Resume();

	void Stop();

	void Pause();

	void SeekTo(int milliSecond);

	void SetLooping(boolean isLooping);

	int GetCurrentPosition();

	int GetDuration();

	boolean IsLooping();

	boolean IsPlaying();

	boolean IsPaused();

	void SetVolume(float normalizeVolume);

	void Set3DSoundVolumeMag(float volumeFromL, float volumeFromR);

	void SetEnable3DSound(boolean enable);

	void SetSubtitleText(String text);
}
