/*
 * A sticky started service that follows screen on/off events and drives DetectorService through
 * start intents and its static isThreadRun flag. Each start command first sends ACTION_FULL_START
 * to the detector if a password is set, then registers the screen receiver if it is not yet
 * registered. When the screen turns off and the app is enabled, the receiver clears isThreadRun
 * and sends ACTION_STOP_TIMER with LOCK_ALL set. When the screen turns on, it also requires a
 * password, then sets isThreadRun and sends ACTION_FULL_START again.
 */
package com.melrarel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.melrarel.util.AppSettings;

public class ScreenStateService extends Service {
	/**
	 * Stays null until the first start command, so it also shows whether registration has
	 * happened.
	 */
	private ScreenReceiver mReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ScreenStateService", "###################### ScreenStateService On Start");
		if(AppSettings.isPaswordSet(getApplicationContext())){
			Intent detectorIntent = new Intent(getApplicationContext(),DetectorService.class);
			detectorIntent.setAction(DetectorService.ACTION_FULL_START);
			startService(detectorIntent);
		}
		// Screen on/off broadcasts are delivered only to receivers registered at runtime, which is
		// why this service exists to hold one.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered once per service instance; later start commands keep the same receiver.
		if (mReceiver == null) {
			mReceiver = new ScreenReceiver();
			registerReceiver(mReceiver, filter);
		}
		// START_STICKY makes the system recreate the service after it is killed, possibly with a
		// null intent. This method never reads the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// If the service is destroyed before any start command registered the receiver,
		// unregistering throws. The exception is swallowed so that super.onDestroy still runs.
		try{
			unregisterReceiver(mReceiver);
		}catch (Exception e) {
			//Ignore
		}
		super.onDestroy();
	}

	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				/* If application is not enable then ignore this broadcast */
				if(!AppSettings.isAppEnable(context)){return;}

				// The static flag is written directly and takes effect at once in this process,
				// before the detector handles the intent that follows.
				DetectorService.isThreadRun = false;
				Intent detectorIntent = new Intent(getApplicationContext(),DetectorService.class);
				detectorIntent.setAction(DetectorService.ACTION_STOP_TIMER);
				detectorIntent.putExtra(DetectorService.LOCK_ALL, true);
				startService(detectorIntent);

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

				if(!AppSettings.isAppEnable(context)){return;}/* If application is not enable then ignore this broadcast */

				/* Password not set then ignore this broadcast */
				if(!AppSettings.isPaswordSet(context)){return;}

				// Set before the start intent is sent, so the detector sees the flag as running by
				// the time it processes ACTION_FULL_START.
				DetectorService.isThreadRun = true;

				Intent detectorIntent = new Intent(getApplicationContext(),DetectorService.class);
				detectorIntent.setAction(DetectorService.ACTION_FULL_START);
				startService(detectorIntent);

			}
		}
	};
}
