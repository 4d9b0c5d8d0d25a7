/*
 * Splash screen that waits about 700 ms, then opens GuideActivity and finishes.
 */
package com.syvarix.skywing;

import android.content.Intent;
import android.os.Bundle;

import com.syvarix.framework.core.QActivity;
import com.syvarix.skywing.login.GuideActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends QActivity {

	Timer timer;

	private long startTime;

	final void goToGuide() {
		startActivity(new Intent(this, GuideActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startTime is now plus 700, so timeSleep comes out near 700 ms; the immediate branch runs
		// only if the clock moves that far ahead in between.
		startTime = System.currentTimeMillis() + 700;
		long timeSleep = startTime - System.currentTimeMillis();
		if (timeSleep <= 0) {
			goToGuide();
		} else {

			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					timer.cancel();
					goToGuide();
				}
			}, timeSleep);

		}
	}

}
