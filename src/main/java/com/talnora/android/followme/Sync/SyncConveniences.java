package com.talnora.android.followme.Sync;

import android.app.Activity;
import android.os.AsyncTask;

import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.SyncEngine;

/**
 * Runs the full sync of SyncEngine for a screen and refreshes the dashboard afterwards.
 */
public class SyncConveniences {

	/**
	 * Runs SyncEngine.performSync off the UI thread and then calls delegate.syncDone() on the UI
	 * thread, whether or not the server could be reached.
	 */
	public static void performBackgroundSync(final Activity activity, final SyncEngine.Delegate delegate) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return SyncEngine.performSync(activity);
			}

			@Override
			protected void onPostExecute(Boolean synced) {
				if (delegate != null) {
					delegate.syncDone();
				}
			}
		}.execute();
	}

	/**
	 * Drops the cached show data and refreshes the dashboard: queued for its next resume and
	 * broadcast now, followed by "sync_complete".
	 */
	public static void handleSyncComplete(Activity activity) {
		SyncEngine.resetCaches(activity);
		ScreenRendererFragment.queueDashboardRefresh(activity);
		SyncEngine.broadcast(activity, "dashboardRefresh");
		SyncEngine.broadcast(activity, "sync_complete");
	}
}
