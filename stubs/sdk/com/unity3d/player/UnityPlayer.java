// Stand-in for the Unity player (com.unity3d.player), the app's VR engine, which needs Unity's
// native library that no machine here has. It is a plain placeholder view saying what it stands
// for; messages to Unity objects are only logged. When it resumes it asks the app's bridge
// (InteropService) what Unity's scripts ask once the player runs, and shows the answers. The Back
// key leaves it, as the VR scene's own back action would.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvarix.vr.InteropService;

public class UnityPlayer extends FrameLayout {
	private static final String TAG = "UnityPlayer";
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();
	private final TextView answers;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		TextView placeholder = new TextView(context);
		placeholder.setText("VR player (stand-in for the Unity VR engine)");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x20, 0x20, 0x40));
		addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		answers = new TextView(context);
		answers.setTextColor(Color.WHITE);
		addView(answers);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public void quit() {
		if (currentActivity == getContext()) {
			currentActivity = null;
		}
	}

	public void pause() {
	}

	public void resume() {
		InteropService.syncSdcardVideoThumbnail();
		answers.setText("command: " + InteropService.getCommandStr()
				+ "\nvideos: " + InteropService.getVideos()
				+ "\ngames: " + InteropService.getGames()
				+ "\nactors: " + InteropService.getActviation()
				+ "\ncinema actor: " + InteropService.getCinemaActor()
				+ "\nvideos on the device: " + InteropService.getSdcardVideos());
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean injectEvent(InputEvent event) {
		if (event instanceof KeyEvent && ((KeyEvent) event).getKeyCode() == KeyEvent.KEYCODE_BACK
				&& ((KeyEvent) event).getAction() == KeyEvent.ACTION_UP && getContext() instanceof Activity) {
			((Activity) getContext()).finish();
			return true;
		}
		return false;
	}
}
