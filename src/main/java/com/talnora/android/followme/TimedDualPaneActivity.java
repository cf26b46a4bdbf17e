package com.talnora.android.followme;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * Base of the older screens that are activities of their own rather than panes (HTMLView,
 * QRHistory): the action bar (defaultBar) above the layout, a list helper in the manner of
 * ListActivity, and the sponsor splash on resume.
 */
public abstract class TimedDualPaneActivity extends FlexibleActionBarActivity {

	@Override
	protected void onResume() {
		super.onResume();
		SplashScreenFragment.handleResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the app queues the sponsor splash for the next resume.
		if (FMApplication.isInBackground()) {
			SplashScreenFragment.Queue.enqueue(this);
		}
	}

	/**
	 * The screen this one was opened from, given as the "secondaryId" extra; logged with links.
	 */
	public String getSecondaryId() {
		return getIntent().getStringExtra("secondaryId");
	}

	/**
	 * The next resume shows no sponsor splash (e.g. when coming back from a document viewer).
	 */
	public void disableSplashScreen() {
		ShellUtils.getSharedPreferences(this, "Prefs", 0).edit().putBoolean(SplashScreenFragment.SKIP, true).commit();
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
