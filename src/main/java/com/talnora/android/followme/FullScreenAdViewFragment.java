package com.talnora.android.followme;

import android.app.ProgressDialog;

/**
 * Stand-in: full-screen ads. No interstitial is ever shown, so loadingDialog stays null and
 * template screens create their own progress dialog.
 */
public class FullScreenAdViewFragment extends TimedFragment {
	public static ProgressDialog loadingDialog = null;
}
