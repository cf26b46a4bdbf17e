/*
 * Runs the polling loop from the fragment lifecycle. onCreate reads the session id, onCreateView
 * puts the status line in front of the WebView, onResume starts a runnable that posts itself again
 * after each poll, and onPause cancels it. The three colour setters share one private writer that
 * posts to the UI thread, so poll callbacks on any thread can call them.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the audience-response screens (multiple choice, ask a question) for the session given
 * as "serverId". While resumed it polls the ARS server every Ars.DEFAULT_POLLING_TIMER seconds;
 * subclasses get the answers through onPollComplete and report the connection state through the
 * indicator above the page (a red, yellow or green dot and a text).
 */
public abstract class ArsTemplateFragment extends FMTemplateFragment implements Ars.ArsPollListener {
	private static final String CAPTION_CONTEXT = "Ars";

	protected String serverId;
	private TextView connectivityIndicator;
	/**
	 * Handler() binds to the looper of the thread that builds the fragment, and pollRunnable runs
	 * on that thread.
	 */
	private final Handler pollHandler = new Handler();
	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			// Once the fragment is paused or detached, the runnable does not post itself again, so
			// the chain ends even if a post was already queued.
			if (activity != null && isResumed()) {
				Ars.pollServer(activity, ArsTemplateFragment.this, serverId, false);
				// The next poll is scheduled only after this one is started. The timer is in
				// seconds, so a timer of 5 becomes a delay of 5000 ms.
				pollHandler.postDelayed(this, Ars.DEFAULT_POLLING_TIMER * 1000);
			}
		}
	};

	public ArsTemplateFragment() {
		leftPaneFragment = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments, serverId stays null and is still passed to Ars.pollServer.
			serverId = args.getString("serverId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super.onCreateView must run first because it creates webView, which the next lines need.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The indicator sits above the page, in the layout that holds the WebView.
		ViewGroup webViewParent = (ViewGroup) webView.getParent();
		connectivityIndicator = new TextView(activity);
		int padding = Utils.dpToPx(activity, 8);
		connectivityIndicator.setPadding(padding, padding, padding, padding);
		connectivityIndicator.setTextColor(Color.DKGRAY);
		// Adding at the WebView's index moves the WebView one place later, so the indicator comes
		// just before it among its parent's children.
		webViewParent.addView(connectivityIndicator, webViewParent.indexOfChild(webView));
		// Yellow "Connecting..." is the state until a subclass sets another colour.
		setConnectivityIndicatiorYellow(SyncEngine.localizeString(activity, "Connecting...", "Connecting...", CAPTION_CONTEXT));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing first keeps a single chain. Without it, a resume while a post is still pending
		// would start a second chain and poll twice as often.
		pollHandler.removeCallbacks(pollRunnable);
		pollHandler.post(pollRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();
		pollHandler.removeCallbacks(pollRunnable);
	}

	public void setConnectivityIndicatiorGreen(String text) {
		setConnectivityIndicator(0xFF2E7D32, text);
	}

	public void setConnectivityIndicatiorYellow(String text) {
		setConnectivityIndicator(0xFFF9A825, text);
	}

	public void setConnectivityIndicatiorRed(String text) {
		setConnectivityIndicator(0xFFC62828, text);
	}

	private void setConnectivityIndicator(final int dotColor, final String text) {
		// Calls that come before onCreateView or after the fragment is detached change nothing.
		if (activity == null || connectivityIndicator == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dot is character 0 and a space follows, so the span from 0 to 1 colours only
				// the dot. A null text leaves just the dot.
				SpannableString status = new SpannableString("\u25CF " + (text != null ? text : ""));
				status.setSpan(new ForegroundColorSpan(dotColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				connectivityIndicator.setText(status);
			}
		});
	}

	/**
	 * Answering needs a filled-out profile when the show requires it; this offers the profile
	 * screen.
	 */
	public void displayMyProfileRequiredDialog() {
		// Uses activity directly, so it must be called while the fragment is attached.
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Your Profile", "Your Profile", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(activity, "arsProfileRequired", "You must fill out your profile before you can answer.", CAPTION_CONTEXT))
				.setNegativeButton(SyncEngine.localizeString(activity, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addFragment(new MyProfileFragment());
					}
				})
				.create().show();
	}
}
