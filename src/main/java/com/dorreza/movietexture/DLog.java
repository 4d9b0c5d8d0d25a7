/*
 * Static logging helper that, once enabled, sends severity-tagged messages either to Android
 * logcat under a fixed tag or to Unity via UnitySendMessage. Unity is used only when both a
 * listener game object name and a log method name are registered. All state lives in static fields
 * shared by every caller, so Enable and the two Register calls decide where every later message
 * goes.
 */
package com.dorreza.movietexture;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 *	DLog Class /
 * 	用于Android debug的日志输出类 /
 */
public class DLog {
	
	/**
	 * Off by default, so every logging method does nothing until Enable(true) is called.
	 */
	private static Boolean _enableLogging = false;
	/**
	 * If either this or _logMethodName is empty, messages fall back to logcat instead of Unity.
	 */
	private static String _gameObjectName = "";
	private static String _logMethodName = "";
	
	/**
	 * Prepended to each message so the receiver can tell severity apart; for example, Error("x")
	 * emits "[ERROR]x".
	 */
	public class Prefix{
		public final static String ERROR = "[ERROR]";
		public final static String EXCEPTION = "[EXCEPTION]";
		public final static String LOG = "[LOG]";
		public final static String WARNING = "[WARNING]";
	}
	
	public static void Enable(Boolean enable){
		_enableLogging = enable;
	}
	
	public static void Error(String message){
		if(_enableLogging){
			if(_gameObjectName.isEmpty() || _logMethodName.isEmpty()){
				Log.e("SMovieTexture", Prefix.ERROR + message);
			}else{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.ERROR+message);
			}
		}
	}
	
	public static void Exception(Exception e){
		if(_enableLogging){
			
			// The full stack trace is captured as text so it can travel as a single string message
			// to logcat or Unity.
			ByteArrayOutputStream writer = new ByteArrayOutputStream();
			PrintStream printer = new PrintStream(writer);
			e.printStackTrace( printer );            			
			
			if(_gameObjectName.isEmpty() || _logMethodName.isEmpty()){
				Log.e("SMovieTexture", Prefix.EXCEPTION+writer.toString());
			}else{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.EXCEPTION+writer.toString());
			}
					
		}
	}
	
	public static void Log(String message){
		if(_enableLogging){
			if(_gameObjectName.isEmpty() || _logMethodName.isEmpty()){
				Log.d("SMovieTexture", Prefix.LOG + message);
			}else{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.LOG+message);
			}
			
		}
	}

	public static void RegisterLogCallback(String gameObjMethodName){
		_logMethodName = gameObjMethodName;
	}
	
	public static void RegisterUnityListenerGameObjectName( String gameObjectName ){
		_gameObjectName = gameObjectName;
	}
	
	public static void Warning(String message){
		if(_enableLogging){
			if(_gameObjectName.isEmpty() || _logMethodName.isEmpty()){
				Log.w("SMovieTexture", Prefix.WARNING + message);
			}else{
				UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.WARNING+message);
			}
			
		}
	}
}
