package com.talnora.android.followme;

import android.os.Bundle;

/**
 * One tweet's page in a web view. SimpleWebView loads the "url" argument and shows "title".
 */
public class TwitterDetailFragment extends SimpleWebView {
	public static final String TAG = "TwitterDetailFragment";

	public TwitterDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Twitter Detail");
	}
}
