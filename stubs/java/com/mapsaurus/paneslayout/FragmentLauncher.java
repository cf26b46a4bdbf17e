/*
 * Replacement for the outside library com.mapsaurus.paneslayout (no registry serves it), written
 * from its callers in the app.
 */
package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;

/**
 * Something that can show a fragment after another one. PanesActivity implements it.
 */
public interface FragmentLauncher {

	/**
	 * Shows newFragment in place of everything above prevFragment.
	 */
	void addFragment(Fragment prevFragment, Fragment newFragment);
}
