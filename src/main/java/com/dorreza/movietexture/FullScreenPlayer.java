/*
 * Plays one video from the app's assets full screen, on a SurfaceView in a layout laid over the
 * Unity activity, with a subtitle label and a stop button. BindTexture must come first: it builds
 * the overlay on the UI thread and fills in the surface holder. LoadAsync starts a thread that
 * waits for that holder, then opens the asset, sets it as the MediaPlayer data source and prepares
 * it asynchronously. onPrepared or onError sends the load result; onCompletion and the stop button
 * send play results. The _state field tracks the MediaPlayer lifecycle, and the playback controls
 * check it before they call into the player.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

// フルスクリーンプレイヤー
@SuppressLint("DefaultLocale")
public class FullScreenPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener, IPlayer
{
    private String _relativeFilePathEFromAssets = "";           // Assets下の読み込むファイルの相対パス
    /**
     * Compared by start offset when loading, so the data source is set only when there is no
     * earlier descriptor or the offset differs. Unload clears it.
     */
    private AssetFileDescriptor _lastAssetFileDescriptior = null; // ロード済みファイルの情報

    // メディアファイルのステート
    private StateType _state = StateType.IDLE;
    private ILoadCompletedListener _listenerLoadCompleted = null;   // ロード完了リスナ
    /**
     * Set only by the constructor. It receives both natural completion and the stop button's
     * FORCE_STOP.
     */
    private IPlayCompletedListener _listenerPlayCompleted = null;   // 再生完了リスナ

    private MediaPlayer _mediaPlayer = null;        // メディアプレイヤー
    /**
     * Not used for drawing here. It is only passed back as the identifier in every listener call,
     * and is 0 while unbound.
     */
    private int _nativeTextureID = 0;               // Textuture ID
    FrameLayout _frameLayout = null;        // オーバーレイする部品群
    SurfaceHolder _surfaceHolder = null;    // サーフェイスホルダー
    TextView _textView = null;              // 字幕用テキスト
    private ImageButton _stopImmageButton = null;
    /**
     * Kept so that text set before the TextView exists is applied when _CreateFrameLayout finds
     * the view.
     */
    String _subtitleString = "";            // 字幕テキスト

    /**
     * Applied to both channels when a player is created, so a volume set before loading still
     * takes effect.
     */
    private float _normalizeVolume = 1.0f;  // 音量設定用

    /**
     * Reported by IsLooping. Play sets looping off on the player at every start, so this value
     * does not survive a Play.
     */
    private boolean _isLooping = false;

    // コンストラクタ
    public FullScreenPlayer(IPlayCompletedListener listener)
    {
        _listenerPlayCompleted = listener;
    }

    // オーバーレイするViewの作成
    final void _CreateFrameLayout()
    {
        // Runs on the UI thread through BindTexture. Any exception is only logged, so the fields
        // set before the failure stay set and the rest stay null.
        try
        {
            DLog.Log("FullScreenPlayer CreateFrameLayout");

            Activity activity = UnityPlayer.currentActivity;

            LayoutInflater layoutInflater = activity.getLayoutInflater();
            if( layoutInflater == null)
            {
                return;
            }

            if( _frameLayout == null)
            {
                // The layout is looked up by name at run time and inflated with no parent. It is
                // then added full size over the existing content, and it is created only when none
                // exists yet.
                _frameLayout = (FrameLayout)layoutInflater.inflate(activity.getResources().getIdentifier(
                        "movie_full_frame_layout", "layout", activity.getPackageName()),null);

                UnityPlayer.currentActivity.addContentView(
                        _frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            }
            _frameLayout.setFocusableInTouchMode(true);
            _frameLayout.setFocusable(true);

            // SurfaceViewの取得
            SurfaceView surfaceView = (SurfaceView)activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen","id",activity.getPackageName()));
            if( surfaceView != null)
            {
                // SurfaceViewの反映
                surfaceView.setZOrderMediaOverlay(true);
                // A non-null holder is what releases the polling loop in LoadAsync's thread.
                _surfaceHolder = surfaceView.getHolder();
            }

            // 字幕用テキスト
            _textView = (TextView)activity.findViewById(activity.getResources().getIdentifier("textView_Subtitle","id", activity.getPackageName()));
            if( _textView != null)
            {
                // Applies any subtitle that was set while no TextView existed.
                SetSubtitleText(_subtitleString);
            }

            // Stop Image Button
            _stopImmageButton = (ImageButton)activity.findViewById(activity.getResources().getIdentifier("imageButton_Stop","id", activity.getPackageName()));
            if( _stopImmageButton != null)
            {
                // クリックリスナーを登録する
                _stopImmageButton.setClickable(true);
                // Routes clicks to onClick, which reports FORCE_STOP.
                _stopImmageButton.setOnClickListener(this);
                _stopImmageButton.setFocusableInTouchMode(true);
            }

            // 再生開始まではViewを非表示にする
            _frameLayout.setVisibility(View.INVISIBLE);
        }
        catch( Exception e)
        {
            DLog.Exception(e);
        }
    }

    // ロード
    final void _LoadAsync()
    {
        // If openFd throws, the listener gets FAILED_FILE_NOT_EXIST with the exception text, and
        // no player is created or changed.
        AssetFileDescriptor tempAssetFileDescriptior = null;
        try
        {
            // プロジェクト内のファイルのデスクリプタを取得する。(asset : / / ~~)
            tempAssetFileDescriptior = UnityPlayer.currentActivity.getAssets().openFd(_relativeFilePathEFromAssets);
        }
        catch( Exception e)
        {
            if( _listenerLoadCompleted != null)
            {
                _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.FAILED_FILE_NOT_EXIST, e.toString());
            }
            DLog.Exception(e);
            return;
        }

        // 新しくメディアプレイヤーを作成する
        if( _mediaPlayer == null)
        {
            _mediaPlayer = new MediaPlayer();
            // Binds video output to the overlay's surface. This is why LoadAsync waits until the
            // holder is set.
            _mediaPlayer.setDisplay(_surfaceHolder);
            _mediaPlayer.setVolume(_normalizeVolume, _normalizeVolume);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _state = StateType.INITIALIZED;
        }

        // ファイルのデータソースを設定する。
        if( _lastAssetFileDescriptior == null || _lastAssetFileDescriptior.getStartOffset() != tempAssetFileDescriptior.getStartOffset())
        {
            try
            {
                _mediaPlayer.setDataSource(tempAssetFileDescriptior.getFileDescriptor(),tempAssetFileDescriptior.getStartOffset(), tempAssetFileDescriptior.getLength());
                _lastAssetFileDescriptior = tempAssetFileDescriptior;
            }
            catch (Exception e)
            {
                // A data source the player rejects is reported as FAILED_UNAVAILABLE_MEDIA_FORMAT,
                // and the player is left without preparing.
                if( _listenerLoadCompleted != null)
                {
                    _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, e.toString());
                }
                DLog.Exception(e);
                return;
            }
        }

        // メディアファイルを非同期で処理を開始する
        _state = StateType.PREPARING;
        _mediaPlayer.prepareAsync();
    }

    // -----------------------------------------------------------------------
    // MediaPlayer / View のコールバック
    // -----------------------------------------------------------------------

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        boolean result = false;
        // Callbacks from any other MediaPlayer instance return false and change nothing.
        if( mp == _mediaPlayer)
        {
            // a movie that cannot be prepared still gets its load reply
            if( StateType.PREPARING == _state && _listenerLoadCompleted != null)
            {
                _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, "MediaPlayer error " + what + ", " + extra);
            }
            _state = StateType.ERROR;

            String errorType;
            // Turns the error code into a log message. For example MEDIA_ERROR_SERVER_DIED gives
            // "Media server died", and an unlisted code such as 7 gives "Unknown error 7".
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    errorType = "The video is streamed and its container is not valid for progressive playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorType = "Media server died";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorType = "Unspecified media player error";
                    break;
                default:
                    errorType = "Unknown error " + what;
                    break;
            }

            // エラーログ出力
            DLog.Error("Error while opening the file. Unloading the media player (" + errorType + ", " + extra + ")");

            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion; the load listener is notified only for a failed prepare, and ERROR
            // makes the state-guarded controls no-ops.
            result = true;
        }
        return result;
    }

    public void onCompletion(MediaPlayer mp)
    {
        if( mp == _mediaPlayer)
        {
            // Because Play turns looping off, this runs when a play reaches the end.
            // IsCompletedPlay then reports true until the next control changes the state.
            _state = StateType.PLAYBACK_COMPLETED;
            DLog.Log("MediaPlayer onCompletion ");

            // 再生完了リスナ
            if( _listenerPlayCompleted != null)
            {
                _listenerPlayCompleted.OnCompleted(_nativeTextureID, Facade.CompletedType.PLAYBACK_COMPLETION);
            }
        }
    }

    public void onSeekComplete(MediaPlayer mp)
    {
        if( mp == _mediaPlayer)
        {
            // Logs the position the player reports after the seek finishes.
            DLog.Log(String.format("MediaPlayer onSeekComplete %d", _mediaPlayer.getCurrentPosition()));
        }
    }

    public void onPrepared(MediaPlayer mp)
    {
        if( mp == _mediaPlayer)
        {
            // PREPARED is the state that lets Play, SeekTo and GetDuration act.
            _state = StateType.PREPARED;

            // ロード完了を通知
            if( _listenerLoadCompleted != null)
            {
                _listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, Facade.ResultType.SUCCESS, "");
            }
        }
    }

    public void onClick(View v)
    {
        // Only the stop button counts. The player itself is not stopped here; the listener
        // receives FORCE_STOP and is left to act on it.
        if( v == _stopImmageButton)
        {
            if( _listenerPlayCompleted != null)
            {
                _listenerPlayCompleted.OnCompleted(_nativeTextureID, Facade.CompletedType.FORCE_STOP);
            }
        }
    }


    // -----------------------------------------------------------------------
    // 外部スレッド (External Thread)
    // -----------------------------------------------------------------------

    // ネイティブテクスチャIDのバインド
    public void BindTexture(int nativeTextureID)
    {
        // このプレイヤーにバインドしている場合はアンバインド
        UnBindeTexture();

        // テクスチャ設定
        _nativeTextureID = nativeTextureID;

        // Viewの作成
        if( _frameLayout == null)
        {
            // Posted to the UI thread because views may only be built there. A removal queued by
            // UnBindeTexture above is posted first, so it runs before this creation.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    _CreateFrameLayout();
                }
            });
        }
    }

    // アンバインド処理
    public void UnBindeTexture()
    {
        // アタッチされているViewの解除
        if( _frameLayout != null)
        {
            // The layout is detached from the activity's content view, on the UI thread, so a
            // later bind can add a fresh one.
            final FrameLayout frameLayout = _frameLayout;
            // A local copy is captured because _frameLayout is cleared at once on the calling
            // thread, before this runnable runs.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ViewGroup viewGroup = (ViewGroup)frameLayout.getParent();
                    if( viewGroup != null)
                    {
                        viewGroup.removeView(frameLayout);
                    }
                }
            });
            // Clearing it here makes BindTexture's null check pass, so a new overlay is built.
            _frameLayout = null;
        }

        // 設定値をリセット
        _nativeTextureID = 0;
        _textView = null;
        // Once this is cleared, a LoadAsync started later waits until a new overlay supplies a
        // holder.
        _surfaceHolder = null;

        // 字幕を無しに戻す
        _subtitleString = "";
    }

	//-------------------------------------
	// レンダリング (フルスクリーンでは何もしない)
	//-------------------------------------
    public void RenderObject(){}

    //--------------------------
    // 以降ファイル制御
    //--------------------------

	// 絶対パスからのロード (フルスクリーンでは未対応)
	public void LoadAsyncAtAbsolutePath(String filePath, ILoadCompletedListener listenerLoadCompleted){}

	// ロード開始
	public void LoadAsync(String relativefilePathEFromAssets, ILoadCompletedListener listener)
    {
		// 再読み込みのため破棄
		Unload();
		
        // Unload leaves END, so the state is set back to IDLE before the load thread starts.
        _state = StateType.IDLE;                    // ステート設定
        _relativeFilePathEFromAssets = relativefilePathEFromAssets;  // Assets下の読み込むファイルの相対パス
        _listenerLoadCompleted = listener;          // ロード完了リスナ

        // Loading runs on a new thread so the caller is not blocked while waiting for the surface.
        // Failures from openFd and setDataSource are reported from that thread.
        new Thread( new Runnable() {
            public void run() {

            // サーフェイスホルダーが取得できるまで待機
            while( _surfaceHolder == null) {
                try{
                    // Checks every 100 ms. An interrupt is only logged and the wait continues, so
                    // the thread runs until a holder appears.
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                    DLog.Exception(e);
                }
            }

            // ロードスレッド実行
            _LoadAsync();
            }
        }).start();
    }


	// アンロード
	public void Unload()
    {
        DLog.Log(String.format("FullScreenPlayer Unload"));

        // メディアプレイヤーが生成されている場合破棄
        if( _mediaPlayer != null)
        {
            // Releases the native player. Every control then finds it null and does nothing until
            // the next load creates a new one.
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _listenerLoadCompleted = null;
        _lastAssetFileDescriptior = null;
        // END also makes every state-guarded control a no-op. The overlay views are left as they
        // are.
        _state = StateType.END;
    }

	//-------------------------------------
	// 更新 (フルスクリーンでは何もしない)
	//-------------------------------------
    public void Update(){}

    // 再生開始
    public void Play()
    {
        DLog.Log("FullScreenPlayer Play : ");

        // a stopped player must be prepared again before it starts, so STOPPED is left out
        if( _mediaPlayer != null &&
                (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state))
        {
            // Viewの可視化
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if( _frameLayout != null)
                    {
                        _frameLayout.setVisibility(View.VISIBLE);
                        _frameLayout.requestLayout();
                    }
                }
            });

            _mediaPlayer.setLooping(false);     // 全画面再生時は、ループ再生させない

            // Starting from PLAYBACK_COMPLETED plays the video again from the beginning.
            _mediaPlayer.start();
            _state = StateType.STARTED;
        }
    }

    // 再生再開
    public void Resume()
    {
        // Resume is the same as Play, so it also restarts a completed video and does nothing after
        // Stop.
        Play();
    }

    // 再生停止
    public void Stop()
    {
        DLog.Log("FullScreenPlayer Stop");
        // STOPPED is accepted, so a repeated Stop calls stop again. To play after Stop, LoadAsync
        // must run again, because Play does not accept STOPPED.
        if( _mediaPlayer != null &&
                (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED == _state))
        {
            _mediaPlayer.stop();
            _state = StateType.STOPPED;
        }
    }

    // 再生一時停止
    public void Pause()
    {
        // Pausing in PLAYBACK_COMPLETED also moves the state to PAUSED, so IsCompletedPlay becomes
        // false.
        if( _mediaPlayer != null &&
                (StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state))
        {
            _mediaPlayer.pause();
            _state = StateType.PAUSED;
        }
    }

    // 指定時間にシーク
    public void SeekTo(int milliSecond)
    {
        // Outside these states, for example while PREPARING, the seek is dropped without any
        // report.
        if( _mediaPlayer != null &&
                (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state))
        {
            _mediaPlayer.seekTo(milliSecond);
        }
    }

    // ループ再生の設定
    public void SetLooping(boolean isLooping)
    {
        _isLooping = isLooping;
        if( _mediaPlayer != null)
        {
            _mediaPlayer.setLooping(_isLooping);
        }
    }

    // 現在のステートの取得
    public StateType GetCurrentState() {return _state;}

    // 再生位置を取得（ミリ秒）
    public int GetCurrentPosition()
    {
        // Gives 0 when there is no player or after an error; in every other state it asks the
        // player.
        return (_mediaPlayer != null && StateType.ERROR != _state) ? _mediaPlayer.getCurrentPosition() : 0;
    }

    // 動画の再生時間を取得（ミリ秒）
    public int GetDuration()
    {
        // 処理可能なStateはPREPARED以降
        return (_mediaPlayer != null &&
                (StateType.PREPARED == _state || StateType.STARTED == _state || StateType.PAUSED == _state || StateType.PLAYBACK_COMPLETED == _state || StateType.STOPPED == _state))
                ? _mediaPlayer.getDuration() : 0;
    }

    // ループ再生しているかの確認
    public boolean IsLooping() { return _isLooping;}

    // 再生完了フラグ
    public boolean IsCompletedPlay()
    {
        return(StateType.PLAYBACK_COMPLETED == _state);
    }

    // 再生中判定
    public boolean IsPlaying()
    {
        // True only in STARTED.
        return (!IsPaused() && StateType.STARTED == _state);
    }

    // ポーズ中判定
    public boolean IsPaused()
    {
        return (StateType.PAUSED == _state);
    }

    // 音量設定
    public void SetVolume(float normalizeVolume)
    {
        // 音量設定情報を更新
        _normalizeVolume = normalizeVolume;
        // The value is stored even with no player, so the next created player uses it. It is
        // passed through unchecked to MediaPlayer, which expects a value from 0.0 to 1.0 for each
        // channel.
        if( _mediaPlayer != null)
        {
            _mediaPlayer.setVolume(_normalizeVolume, _normalizeVolume);
        }
    }

    // 3Dサウンド音量設定
    public void Set3DSoundVolumeMag(float magnitude, float maxMagnitude)
    {
        // フルスクリーンでは無効
    }

    // 3Dサウンドの有効化設定
    public void SetEnable3DSound(boolean bEnable)
    {
        // フルスクリーンでは無効
    }

    // 字幕設定
    public void SetSubtitleText(final String text)
    {
        // 字幕の設定を記録
        _subtitleString = text;

        // 字幕の設定
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( _textView != null)
                {
                    _textView.setText(_subtitleString);
                }
            }
        });
    }
}
