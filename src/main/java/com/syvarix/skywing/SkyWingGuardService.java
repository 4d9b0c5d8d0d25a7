/*
 * Background service that restarts itself and SkyWingService: a receiver for the per-minute time
 * tick starts both, onDestroy starts SkyWingService, and START_STICKY asks the system to recreate
 * it after it is killed.
 */
package com.syvarix.skywing;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

public class SkyWingGuardService extends Service {

	class TimeTickBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) { // 每分钟变化
				context.startService(new Intent(context, SkyWingService.class));
				context.startService(new Intent(context, SkyWingGuardService.class));
			}

		}

	}

	public class QiLongGuardServiceBinder extends Binder {
	}

	/**
	 * Empty binder, so binding clients get no methods.
	 */
	private IBinder binder = new QiLongGuardServiceBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {

		IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		BroadcastReceiver timeTickReceiver = new TimeTickBroadcastReceiver();
		// The time tick broadcast reaches only receivers registered at run time, so it is
		// registered here and not in the manifest.
		registerReceiver(timeTickReceiver, timeTickFilter);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		startService(new Intent(this, SkyWingService.class));
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
