/*
 * Base activity that injects into itself when created, then on resume records itself as the
 * application's current activity and registers for network callbacks, undoing both on stop. It
 * also offers a connectivity check, toast helpers and a way to send the app to the background. The
 * progress and network callback methods have empty bodies for subclasses to override.
 */
package com.syvarix.framework.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvarix.framework.injector.Injector;
import com.syvarix.framework.net.OnNetworkListener;

public class QActivity extends FragmentActivity implements OnNetworkListener {
	/**
	 * Fetched lazily on the first isConnected call and reused after that.
	 */
	private ConnectivityManager connectivity_manager;

	public QApplication getQApplication() {
		return QApplication.getInstance();
	}

	protected void hideProgress() {

	}

	/**
	 * Returns false when there is no active network at all; otherwise it reports whether that
	 * network is connected.
	 */
	protected final boolean isConnected() {
		if (connectivity_manager == null) {
			connectivity_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = connectivity_manager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isConnected();
		}
	}

	/**
	 * Moves this task to the back and brings up the home screen, opening the launcher class
	 * directly for the listed models and using a generic home-category intent for every other
	 * model.
	 */
	protected void minimize() {
		boolean isAvailable = false;
		String str = Build.MODEL;
		// Devices whose launcher has to be started explicitly
		String[] models = { "qsd8250_surf", "3GW100", "3GW101" };
		for (int i = 0; i < models.length; i++) {
			// The comparison with Build.MODEL ignores case, and the loop stops at the first match.
			if (models[i].equalsIgnoreCase(str)) {
				isAvailable = true;
				break;
			}
		}
		if (isAvailable) {
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.putExtra("GOHOME", "GOHOME");
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
			flags |= Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
			i.addFlags(flags);
			i.setClassName("com.android.launcher", "com.android.launcher.HomeScreen");
			moveTaskToBack(true);
			startActivity(i);
		} else {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			moveTaskToBack(true);
			startActivity(i);
		}
	}

	@Override
	public void onConnect(int mNetworkType) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection errors are printed and swallowed, so the activity is still created when
		// injection fails.
		try {
			Injector.getInstance(getQApplication().getApplicationContext())
			.inject(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisConnet() {

	}

	@Override
	protected void onResume() {
		// Registers here and unregisters in onStop, so the listener stays registered while the
		// activity is paused.
		getQApplication().onActivityResume(this);
		getQApplication().getNetworkObserver().registerOnNetworkListener(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		// The application clears its current activity only if it is still this one.
		getQApplication().onActivityStop(this);
		getQApplication().getNetworkObserver()
		.unregisterOnNetworkListener(this);
		super.onStop();
	}

	public void showMsg(String msg) {
		// A null or empty message shows no toast.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(QActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	protected void showMsg(String msg, int duration) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(QActivity.this, msg, duration).show();
		}
	}

	protected void showProgress() {

	}
}
