/*
 * Background service paired with SkyWingGuardService. Its per-minute time-tick receiver restarts
 * both services, onCreate also builds a VersionManager from VersionApi and SplashActivity, and
 * START_STICKY asks the system to recreate it if it is killed.
 */
package com.syvarix.skywing;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.syvarix.framework.version.VersionManager;
import com.syvarix.skywing.api.VersionApi;

public class SkyWingService extends Service {

	class TimeTickBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) { // 每分钟变化
				context.startService(new Intent(context, SkyWingService.class));
				context.startService(new Intent(context, SkyWingGuardService.class));
			}

		}

	}

	public class QiLongServiceBinder extends Binder {
	}

	private IBinder binder = new QiLongServiceBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {

		IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		BroadcastReceiver timeTickReceiver = new TimeTickBroadcastReceiver();
		// Registered at run time, since the time tick broadcast is not delivered to receivers
		// declared in the manifest.
		registerReceiver(timeTickReceiver, timeTickFilter);

		try {
			// The manager is built and not kept; any exception it throws is caught, so the service
			// still finishes onCreate.
			new VersionManager(new VersionApi(), SplashActivity.class);
		} catch (Exception e) {
			// a failed version check is ignored
		}
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

}
