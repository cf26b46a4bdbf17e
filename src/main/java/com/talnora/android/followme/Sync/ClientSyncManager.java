package com.talnora.android.followme.Sync;

import android.content.Context;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A background loop that, every few minutes while the dashboard exists, sends the user data not
 * yet uploaded (and takes the server's rows for this user), then broadcasts "clientSyncComplete"
 * so the dashboard checks SyncEngine.serverHasUpdates for its sync banner.
 */
public class ClientSyncManager {

	private static final long PERIOD_MINUTES = 5;
	private static ScheduledExecutorService sExecutor;

	public static synchronized void startSyncManager() {
		if (sExecutor != null) {
			return;
		}
		sExecutor = Executors.newSingleThreadScheduledExecutor();
		sExecutor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					Context ctx = FMApplication.getSafeContext(null);
					if (SyncEngine.abbreviation(ctx) == null) {
						return;
					}
					SyncEngine.sendUserInformation(ctx);
					SyncEngine.broadcast(ctx, "clientSyncComplete");
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		}, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
	}

	public static synchronized void stopSyncManager() {
		if (sExecutor != null) {
			sExecutor.shutdownNow();
			sExecutor = null;
		}
	}

	public static synchronized boolean isSyncManagerRunning() {
		return sExecutor != null;
	}
}
