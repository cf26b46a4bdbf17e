/*
 * Builds this activity's whole view tree on first use, whichever entry point comes first.
 * onCreate, both getters, toggleScreenStatus and the three setContentView overloads each call
 * setupActionBar before touching a view field. setupActionBar returns at once after the first
 * build. Content set later replaces only the children of contentContainer, so the bar and the
 * status strip stay in place. The theme's "secondary-theme-color" colours both the bar and the
 * strip, with dark gray as the fallback.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;

import java.util.Map;

/**
 * Base of the app's activities: a FlexibleActionBar with its DefaultModule on top, a status strip
 * under it (toggleScreenStatus), and below them whatever setContentView is given. Screens attach
 * themselves to the bar (getFlexibleActionBar().attach) to show their title and menu items.
 */
public abstract class FlexibleActionBarActivity extends FragmentActivity {

	/**
	 * A non-null actionBar is the marker that setupActionBar has run; it is assigned only after
	 * the root view is installed.
	 */
	protected FlexibleActionBar actionBar;
	protected DefaultModule defaultBar;
	protected RelativeLayout actionBarContainer;
	protected TextView screenStatus;
	protected FrameLayout contentContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	public FlexibleActionBar getFlexibleActionBar() {
		setupActionBar();
		return actionBar;
	}

	public DefaultModule getDefaultBar() {
		setupActionBar();
		return defaultBar;
	}

	/**
	 * Shows or hides the strip under the action bar that tells a sync is running.
	 */
	public void toggleScreenStatus(final boolean visible) {
		// Posted to the UI thread so a sync running on another thread can call this. Hiding leaves
		// the last text in place and only changes visibility.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupActionBar();
				if (visible) {
					screenStatus.setText(SyncEngine.localizeString(FlexibleActionBarActivity.this, "Syncing..."));
				}
				screenStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void setContentView(int layoutResID) {
		setupActionBar();
		// Clearing first makes a second call replace the content instead of stacking it. With
		// attachToRoot true, the inflated views go straight into the container.
		contentContainer.removeAllViews();
		getLayoutInflater().inflate(layoutResID, contentContainer, true);
	}

	@Override
	public void setContentView(View view) {
		// A view given without layout params fills the content area.
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setupActionBar();
		contentContainer.removeAllViews();
		contentContainer.addView(view, params);
	}

	/**
	 * Builds the bar, the status strip and the content area once.
	 */
	protected void setupActionBar() {
		// Keeps the build to a single run, since every public entry point calls here.
		if (actionBar != null) {
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		actionBarContainer = new RelativeLayout(this);
		// The bar row is a fixed 48dp, converted to pixels for the current screen density.
		root.addView(actionBarContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 48)));

		screenStatus = new TextView(this);
		screenStatus.setGravity(Gravity.CENTER);
		screenStatus.setTextColor(Color.WHITE);
		screenStatus.setBackgroundColor(Color.DKGRAY);
		// The strip stays hidden until toggleScreenStatus(true) is called.
		screenStatus.setVisibility(View.GONE);
		root.addView(screenStatus, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		contentContainer = new FrameLayout(this);
		// A height of 0 with weight 1 gives the content area all the height left after the bar and
		// the strip.
		root.addView(contentContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		// Calls super because this class's own setContentView would run setupActionBar again while
		// actionBar is still null, and would place root inside contentContainer.
		super.setContentView(root);

		// If theme variables can't be read, the map stays null. The bar then uses the default
		// colour, and styleDefaultBar receives null.
		Map<String, ThemeVariable> themeVariables = null;
		try {
			themeVariables = SyncEngine.getThemeVariables(this);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}

		actionBar = new FlexibleActionBar(this, actionBarContainer);
		int background = Color.DKGRAY;
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			try {
				// A string that parseColor doesn't recognise throws IllegalArgumentException, and
				// the colour stays DKGRAY. For example, "#3366CC" gives that blue.
				background = Color.parseColor(themeVariables.get("secondary-theme-color").value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		actionBar.setBackgroundColor(background);
		// Overrides the DKGRAY set on the strip when it was created, so the strip matches the bar.
		screenStatus.setBackgroundColor(background);

		defaultBar = new DefaultModule(this);
		defaultBar.styleDefaultBar(themeVariables);
		actionBar.addModule(defaultBar);
	}
}
