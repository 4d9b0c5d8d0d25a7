/*
 * Bridges Unity and per-texture video players: each native texture ID maps to one IPlayer, created
 * on first BindTexture, and every control or query call looks the player up by that ID and
 * forwards to it. Player callbacks for load completion and playback completion come back into this
 * object, are serialized as JSON and are sent to the Unity listener set through SetListener. Calls
 * for an ID with no mapped player do nothing or return 0 or false, so BindTexture must come before
 * LoadAsync, Play and the rest. Stop tears the player down, removes it from the map and reports a
 * forced stop to Unity.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 	Facade Class /
 * 	Do :
 * 		提供Play画面的Play/Pause/Resume/Stop等播放控制 /
 * 		Status相关的信息获取  /
 * 		Response payback Unity  /
 */
@SuppressLint({"DefaultLocale"})
public class Facade {
	
	// Outcome codes of an asynchronous load; ToInt gives the number written to the JSON Result
	// field, so FAILED_EXCEPTION sends 3.
	public enum ResultType {
		 
		SUCCESS(0),
		
		FAILED_FILE_NOT_EXIST(1),
		
		FAILED_UNAVAILABLE_MEDIA_FORMAT(2),
		
		FAILED_EXCEPTION(3);
		 
		 private final int _intValue;
		 
	     ResultType(int intValue){
	    	 _intValue = intValue;
	     }
	     
	     public int ToInt(){
	         return _intValue;
	    }
	};
	
	// Reason playback ended; FORCE_STOP makes _HandleOnPlayComplete run Stop rather than sending
	// the message directly.
	public enum CompletedType {
		PLAYBACK_COMPLETION(0),
		
		FORCE_STOP(1);
		
	     private final int _intValue;
		 
	     CompletedType(int intValue){
	    	 _intValue = intValue;
	     }
	     
	     public int ToInt(){
	         return _intValue;
	    }
	};
	
	// Tells Unity which kind of JSON message it is receiving; the value is written under the
	// MethodIDType key.
	public enum MethodIDType {
		
		AU_RESPONSE_LOAD_ASYNC(0),
		
		AU_PLAY_COMPLETED(1),
		
		NONE(999);
		
		private final int _intValue;
		 
		MethodIDType(int intValue){
	    	 _intValue = intValue;
	    }
	     
		/**
		 * Linear scan over the constants that returns null when none matches; for example, 1 gives
		 * AU_PLAY_COMPLETED, 999 gives NONE and 5 gives null.
		 */
		public static MethodIDType IntToEnum(int intValue){
	         
	    	 MethodIDType enum_value = null;
	    	 
	    	 for(MethodIDType e_exist : MethodIDType.values() ){
	    		 if( e_exist.GetINTValue() == intValue){
	    			 enum_value = e_exist;
	    			 break;
	    		 }
	    	 }
	    	 return enum_value;
	    }
		
		public static int EnumToInt(MethodIDType e_value){
			return e_value.GetINTValue();
		}
		
		public int GetINTValue(){
			return _intValue;
		}
	     
	}
	
	// Key names of the JSON objects sent to Unity; both message kinds carry MethodIDType and
	// NativeTextureID plus their own fields.
	private static class JsonKey{
		public final static String METHOD_ID_TYPE = "MethodIDType";
		public final static String NATIVE_TEXURE_ID = "NativeTextureID";
		
		public static class ResponseLoadAsync {
			public final static String RESULT = "Result";
			public final static String RESULT_DESC = "ResultDescription";
			
		}
		
		public static class PlayCompleted {
			public final static String COMPLETED_TYPE = "CompletedType";
		}
		
	}
	
	/** Map<MovieID, Player> player状態管理用のMAP */
	private Map<Integer, IPlayer> _playerMap;
	
	// Target of UnitySendMessage for both kinds of response; both names stay empty until
	// SetListener is called.
	private String _unityListenerGameObjectName;
	private String _unityListenerResponseMethodName;
	
	// The TreeMap keeps players ordered by texture ID.
	public Facade(){
		_playerMap = new TreeMap<Integer, IPlayer>();
		_unityListenerGameObjectName = "";
		_unityListenerResponseMethodName = "";
	}
	
	/**	BindTexture的一部分 /
	 * 	Callback、Listener的一种 /
	 * 	ONサスべきのコールバック関数
	 * @param completedType
	 */
	final void _HandleOnPlayComplete( int texturID, CompletedType completedType){
		DLog.Log(String.format("Facade _HandleOnPlayComplete  : %d CompletedType :%d ", texturID,completedType.ToInt()));
		
		// A forced stop goes through Stop, which unloads, unbinds and unmaps the player and sends
		// the FORCE_STOP message itself, so the message is not sent twice. A natural completion
		// only notifies Unity and leaves the player mapped for replay.
		if( CompletedType.FORCE_STOP == completedType ){
			Stop(texturID);
		}else{
			_SendCompletedMessage(texturID,completedType);
		}
	}
	
	/** CallBack	LoadAsyncの一部 /
	 *  LoadAsyncの受ける手助けのIF 
	 * 	Class IPlayerでCallbackした。 */
	final void _HandleOnResponseLoadAsync(int texturID, ResultType result, String resultDesc){
		DLog.Log(String.format("Facade _HandleOnResponseLoadAsync  : %d Result :%d %s", texturID, result.ToInt(), resultDesc));
		try{
			// Builds a message such as
			// {"MethodIDType":0,"NativeTextureID":7,"Result":0,"ResultDescription":"..."} for
			// Unity to parse.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt( MethodIDType.AU_RESPONSE_LOAD_ASYNC ));
			
			jsonObject.put(JsonKey.NATIVE_TEXURE_ID, texturID);
			
			jsonObject.put(JsonKey.ResponseLoadAsync.RESULT, result.ToInt());
			jsonObject.put(JsonKey.ResponseLoadAsync.RESULT_DESC, resultDesc);
			UnityPlayer.UnitySendMessage(_unityListenerGameObjectName, _unityListenerResponseMethodName, jsonObject.toString());
		}catch(Exception e){
			// Failures while building or sending the JSON are only logged, so the player's
			// callback never sees an exception and Unity gets no response.
			DLog.Exception(e);
		};
	}
	
	/** 再生完了メッセージをUnityに渡す */
	private void _SendCompletedMessage(int texturID, CompletedType completedType){
		DLog.Log(String.format("Facade _SendCompletedMessage  : %d CompletedType :%d ", texturID, completedType.ToInt()));
		try{
			// For a natural end on texture 7, this produces
			// {"MethodIDType":1,"NativeTextureID":7,"CompletedType":0}.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt( MethodIDType.AU_PLAY_COMPLETED ));
			
			jsonObject.put(JsonKey.NATIVE_TEXURE_ID, texturID);
			
			jsonObject.put(JsonKey.PlayCompleted.COMPLETED_TYPE, completedType.ToInt());
			
			UnityPlayer.UnitySendMessage(_unityListenerGameObjectName, _unityListenerResponseMethodName, jsonObject.toString());
		}catch(Exception e){
			DLog.Exception(e);
		}
	}
	
	/** 
	 * 	nativeTextureIDに対応するplayerを取得（なければ生成）して、BindTextureする
	 */
	public void BindTexture(int nativeTextureID){
		DLog.Log(String.format("Facade BindTexture  : %d", nativeTextureID));
		// Below API 14 no player is created or bound, so every later call for this ID silently
		// does nothing.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			IPlayer player = null;
		
			// Reusing the mapped player means a repeated BindTexture for the same ID rebinds it
			// instead of creating a second player.
			if( _playerMap.containsKey(nativeTextureID)){	// 処理済みの場合は、playerを取り出す
				player = _playerMap.get(nativeTextureID);
			}else{
				// Create new Player instance and Map the new one.
				player = new RenderToTexturePlayer(new IPlayer.IPlayCompletedListener() {
					@Override
					public void OnCompleted(int texturID, CompletedType completedType) {
						_HandleOnPlayComplete(texturID, completedType);
						
					}
				});
				_playerMap.put(nativeTextureID, player);	// new playerをMappingする
			}
			player.BindTexture(nativeTextureID);	// 未処理でも、処置済みでも、BindTextureする
		}
	}
	
	public int GetCurrentPosition(int nativeTextureID) {
		
		// The result stays 0 when the ID has no player, so an unknown ID looks the same as
		// position zero.
		int resultOfMilliSec = 0;
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				resultOfMilliSec = player.GetCurrentPosition();
			}
		}
		return resultOfMilliSec;
	}
	
	public int GetDuration(int nativeTextureID) {
		
		int resultOfMilliSec = 0;
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				resultOfMilliSec = player.GetDuration();
			}
		}
		return resultOfMilliSec;
	}


	public boolean IsLooping(int nativeTextureID) {
		boolean is_looping = false;
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				is_looping = player.IsLooping();
			}
		}
		return is_looping;
	}


	public boolean IsPaused(int nativeTextureID) {
		boolean is_paused = false;
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				is_paused = player.IsPaused();
			}
		}
		return is_paused;
	}


	public boolean IsPlaying(int nativeTextureID) {
		boolean is_playing = false;
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				is_playing = player.IsPlaying();
			}
		}
		return is_playing;
	}
	
	public void LoadAsync(int nativeTextureID, String movie_fname) {
		
		DLog.Log(String.format("Facade LoadAsync  : %s", movie_fname));
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			
			if( null != player ){	// movie_fnameをPlayerに渡す
				// The load result arrives later through this listener and goes to Unity as an
				// AU_RESPONSE_LOAD_ASYNC message; nothing is sent if the ID has no player.
				player.LoadAsync(movie_fname, new IPlayer.ILoadCompletedListener() {
					
					@Override
					public void OnLoadCompleted(int texturID, ResultType result, String resultDesc) {
						_HandleOnResponseLoadAsync(texturID, result, resultDesc);
					}
				});
		}
		}
	}
	
	public void LoadAsyncAtAbsolutePath(int nativeTextureID,String absolute_fname) {
		
		DLog.Log(String.format("Facade LoadAsyncAtAbsolutePath  : %s", absolute_fname));
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				// Follows the same callback path as LoadAsync, but the player receives an absolute
				// path instead of a plain file name.
				player.LoadAsyncAtAbsolutePath(absolute_fname, new IPlayer.ILoadCompletedListener() {
					
					@Override
					public void OnLoadCompleted(int texturID, ResultType result, String resultDesc) {
						_HandleOnResponseLoadAsync(texturID, result, resultDesc);
					}
				});
		}
		}
	}

	/** 
	 *  本処理  Video Pause
	 */
	public void Pause(int nativeTextureID) {
		DLog.Log(String.format("Facade Pause  : %d", nativeTextureID));
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.Pause();
			}
		}
	}
	
	/** 
	 *  本処理  Video Play
	 */
	public void Play(int nativeTextureID) {
		DLog.Log(String.format("Facade Play  : %d", nativeTextureID));
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.Play();
			}
		}
	}
	
	/** Video Renderer */
	public void RenderObject(int nativeTextureID){
		
		// Unlike Play, Pause and Stop, this method, Resume, SeekTo and the setters write no log
		// line.
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.RenderObject();
			}
		}
	}
	
	/** 
	 *  本処理  Video Resume
	 */
	public void Resume(int nativeTextureID) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.Resume();
			}
		}
	}
	
	public void SeekTo(int nativeTextureID, int position_of_millisec) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.SeekTo(position_of_millisec);
			}
		}
	}

	public void Set3DSoundVolumeMag(int nativeTextureID, float volumeFromL, float volumeFromR) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.Set3DSoundVolumeMag(volumeFromL, volumeFromR);
			}
		}
	}

	public void SetEnable3DSound(int nativeTextureID, boolean enable) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.SetEnable3DSound(enable);
			}
		}
	}
	
	/** 
	 * 	UnityとCallback時のコミュニケーションMethod名、GameObjectnameを設定する
	 *  */
	public void SetListener( String gameObjectname, String callbackName){
		
		// Both names are needed for UnitySendMessage in the response methods. Only the game object
		// name is shared with DLog, whose method name comes from SetLog.
		_unityListenerGameObjectName = gameObjectname;
		_unityListenerResponseMethodName = callbackName;
		
		DLog.RegisterUnityListenerGameObjectName( gameObjectname );
	}
	
	/** 
	 * 	Unity Logの設定変更 ,on/off
	 */
	public void SetLog( String callbackName, boolean enableFlag ){
		// DLog routes to Unity only after this callback name and SetListener's game object name
		// are both set; until then it logs to logcat.
		DLog.Enable(enableFlag);
		DLog.RegisterLogCallback(callbackName);
	}
	
	public void SetLooping(int nativeTextureID, boolean loop) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.SetLooping(loop);
			}
		}
	}

	public void SetSubtitle(int nativeTextureID, String substr) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.SetSubtitleText(substr);
			}
		}
	}

	public void SetVolume(int nativeTextureID, float volume) {
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				player.SetVolume(volume);
			}
		}
	}

	public void Stop(int nativeTextureID) {
		DLog.Log(String.format("Facade Stop  : %d", nativeTextureID));
		
		if( _playerMap.containsKey(nativeTextureID)){
			IPlayer player = _playerMap.get(nativeTextureID);
			if( null != player ){
				// Stop, unload and unbind run in that order on the same player before it is
				// dropped from the map.
				player.Stop();
				player.Unload();
				player.UnBindeTexture();
			}
			// The entry is removed and FORCE_STOP is reported even if the mapped value was null;
			// an unknown ID sends nothing.
			_playerMap.remove(nativeTextureID);
			_SendCompletedMessage(nativeTextureID, CompletedType.FORCE_STOP);
		}
	}

	
	
}
