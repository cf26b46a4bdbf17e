package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Stand-in: Twitter sign-in (OAuth 1.0a). No sign-in takes place: the screen says sign-in is
 * unavailable and closes without storing a token, so the compose buttons keep opening it and no
 * post is attempted. A real sign-in would store the token under ACCESS_TOKEN and the secret under
 * "TOKEN_SECRET" in "FM_Profile".
 */
public class TwitterAuthFragment extends TimedFragment {
	public static final String TAG = "TwitterAuthFragment";
	/** "FM_Profile" key of the access token. */
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";

	private static final String CONSUMER_KEY = "placeholder-consumer-key";
	private static final String CONSUMER_SECRET = "placeholder-consumer-secret";

	public TwitterAuthFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * A consumer with placeholder credentials; callers set the stored token on it and sign with it.
	 */
	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		return new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Twitter Authorization");
		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));

		String message = SyncEngine.localizeString(activity, "twitterSignInUnavailable", "Twitter sign-in is not available.");
		((TextView) findViewById(android.R.id.empty)).setText(message);
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Twitter"))
				.setMessage(message)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						popLastFragment();
					}
				})
				.create().show();
	}
}
