/*
 * A started service ticking on the main looper: onStartCommand posts the first tick, each tick
 * broadcasts and reposts itself, and onDestroy removes the pending tick, which ends the chain.
 */
package com.hb.coffee.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * While running, sends the broadcast "UpdateTimer" once a minute so the car-charging screen can
 * refresh its elapsed time and usage.
 */
public class TimerServiceUpdater extends Service {

	private static final long INTERVAL = 60 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent("UpdateTimer"));
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every startService call lands here; the flag keeps a second chain from being posted,
		// which would double the broadcast rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
