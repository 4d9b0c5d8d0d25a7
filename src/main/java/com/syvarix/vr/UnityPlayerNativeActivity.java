/*
 * Hosts a full-screen UnityPlayer view and forwards lifecycle, focus, configuration and input
 * events to it. Two static fields carry state across the app. instance is set in onCreate and used
 * by exit and by InteropService.launchApp. _command is stored by startUnityPlayer before the
 * activity is started and read once by getCommandStr as "main|sub|body".
 */
package com.syvarix.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    /**
     * Set at the end of onCreate. exit does nothing while it is null.
     */
    public static UnityPlayerNativeActivity instance;

    /**
     * The pending command. Each startUnityPlayer call replaces any command not yet read, and
     * getCommandStr clears it.
     */
    private static DomainCommand _command;

    /**
     * Stops the player before finishing the activity.
     */
    public static void exit() {
        if (instance != null) {
            if (instance.mUnityPlayer != null) {
                instance.mUnityPlayer.quit();
            }
            instance.finish();
        }

    }

    /**
     * Returns the command once and clears it. It also returns null when the command had no main
     * part, though the command is still cleared.
     */
    public static String getCommandStr() {
        if (_command != null) {
            String commandStr = _command.toString();
            _command = null;
            return commandStr;
        } else {
            return null;
        }
    }

    public static void startUnityPlayer(Context packageContext, String mainCommand) {
        startUnityPlayer(packageContext, mainCommand, null, null);
    }

    public static void startUnityPlayer(Context packageContext) {
        // Stores a command with a null main part, which getCommandStr reports as null.
        startUnityPlayer(packageContext, null);
    }

    public static void startUnityPlayer(Context packageContext, String mainCommand, String body) {
        startUnityPlayer(packageContext, mainCommand, null, body);
    }

    /**
     * The command is stored before the activity starts so it is ready when Unity asks for it.
     */
    public static void startUnityPlayer(Context packageContext, String mainCommand, String subCommand, String body) {
        Intent intent = new Intent(packageContext, UnityPlayerNativeActivity.class);
        _command = new DomainCommand(mainCommand, subCommand, body);
        packageContext.startActivity(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // The player is stopped before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before any content view is set, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        mUnityPlayer = new UnityPlayer(this);
        // The status bar is hidden unless the Unity setting "hide_status_bar" is false. The
        // default is true.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Published last, so exit and launchApp only see an activity whose player is already in
        // place.
        instance = this;
    }

    public void quit() {
        UnityPlayerNativeActivity.exit();
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE key events go straight to Unity. Others take the normal dispatch
        // path, which ends in onKeyDown or onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Holds the main command, sub-command and body until getCommandStr turns them into one string.
     */
    static class DomainCommand {
        private String mainCoomand;
        private String subCoomand;
        private String body;
        public DomainCommand(String mainCoomand, String subCoomand, String body) {
            super();
            this.mainCoomand = mainCoomand;
            this.subCoomand = subCoomand;
            this.body = body;
        }
        @Override
        public String toString() {
            // Returns null without a main command. Otherwise it returns the three parts joined by
            // '|' with null parts left empty, so ("open", null, "x") gives "open||x".
            String result = null;
            if (mainCoomand != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(mainCoomand).append('|')
                        .append(subCoomand == null ? "" : subCoomand).append('|')
                        .append(body == null ? "" : body);
                result = builder.toString();
            }
            return result;
        }
    }

}
