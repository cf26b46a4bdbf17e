package com.talnora.android.followme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in: in-app billing service. It connects to no store and stops at once, so it never
 * reports a purchase.
 */
public class BillingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
