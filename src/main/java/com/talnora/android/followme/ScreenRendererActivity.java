package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

/**
 * The pane host: the dashboard (a ScreenRendererFragment named "dashboard") is the menu, and the
 * screens opened from it are stacked above. It also opens hunt surveys and in-app links it is
 * started with.
 */
public class ScreenRendererActivity extends FMPanesActivity implements AndroidFragmentApplication.Callbacks,
		ScreenRendererFragment.ScreenRendererInterface {

	private static final String DASHBOARD_TAG = ScreenRendererFragment.BASE_TAG + "_dashboard";

	/**
	 * Re-renders the running dashboard, or queues the refresh for its next resume.
	 */
	public static void reloadDashboard(Context ctx) {
		if (!LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("dashboardRefresh"))) {
			ScreenRendererFragment.queueDashboardRefresh(ctx);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = new Bundle();
		args.putString("name", "dashboard");
		ScreenRendererFragment dashboard = new ScreenRendererFragment();
		dashboard.setArguments(args);
		setMenuFragment(dashboard, DASHBOARD_TAG);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getBoolean("huntSurvey", false)) {
			SurveyFragment.openHuntSurveys(this, extras.getStringArrayList("surveys"), extras.getStringArrayList("hunts"),
					extras.getString("goal"), extras.getString("goalCode"));
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			PanesURILauncher.launchUri(this, intent.getData(), intent.getStringExtra("secondaryId"), null);
		}
	}

	/**
	 * The icon on the dashboard (menu_icon, red with unread items) opens the message center.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && getActiveFragment() == null) {
			PanesURILauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://messages"), getMenuFragment());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The 3D map asks to close (from its own thread): it is the screen on top.
	 */
	@Override
	public void exit() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		});
	}

	/**
	 * Stand-in: there is no push service here, so there is nothing to register for.
	 */
	@Override
	public void registerForGCM() {
	}
}
