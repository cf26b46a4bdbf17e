/*
 * Shows HTML or a web page in a WebView pane and decides which navigations it handles itself.
 * onCreateView sets up the WebView and installs an inner client. onActivityCreated applies the
 * font scale and loads the content named by the arguments. The client sends each navigation
 * through shouldOverrideUrlLoading, shows a progress dialog while a page loads, and restores the
 * saved scroll position once loading ends. onResume adds the optional Close button to the default
 * bar and onPause removes it, so the two calls must stay paired.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;

/**
 * Pane version of HTMLView. Arguments: "html" (shown with a file: base URL) or "url", "title",
 * "showCloseButton" (a Close button that pops this fragment), and "sessionVerification" with
 * "eventId" for the session check-in page, which answers through app links with the hosts
 * checkinSuccess and checkinFailure.
 */
public class HTMLViewFragment extends TimedFragment {

	protected WebView webView;
	/**
	 * Becomes true when a page finishes loading or fails.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Saved in onPause and applied after every page finish, so a reload returns to the same place;
	 * it starts at 0.
	 */
	protected int scrollPosition;
	private boolean sessionVerification;
	private String eventId;
	private TextView closeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView) parentView.findViewById(R.id.webview);
		// A fully transparent background lets the pane behind the page show through.
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new HTMLViewFragmentWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// File access is allowed so asset and file: pages load, but file: pages may not reach
		// other files or origins through script.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
			Configuration config = getResources().getConfiguration();
			if (config.fontScale > 1) {
				// Only larger font scales are applied, multiplying the current zoom. A default of
				// 100 with scale 1.3 gives 130.
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * config.fontScale));
			}
		}

		Bundle args = getArguments();
		if (args == null) {
			// With no arguments, nothing is loaded and the title is left unchanged.
			return;
		}
		setActionBarTitle(args.containsKey("title") ? args.getString("title") : SyncEngine.localizeString(activity, "Web"));
		sessionVerification = args.getBoolean("sessionVerification", false);
		eventId = args.getString("eventId");

		if (args.containsKey("html")) {
			// The asset base URL lets relative links in the HTML resolve into the app's assets.
			// "html" wins when both "html" and "url" are present.
			webView.loadDataWithBaseURL("file:///android_asset/", args.getString("html"), "text/html", "UTF-8", null);
		} else if (args.containsKey("url")) {
			webView.loadUrl(args.getString("url"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle args = getArguments();
		if (args != null && args.getBoolean("showCloseButton", false) && defaultBar != null) {
			// The button is created once and reused on later resumes. The bar icon is turned off
			// while it is shown.
			if (closeButton == null) {
				closeButton = new TextView(activity);
				closeButton.setText(SyncEngine.localizeString(activity, "Close"));
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popLastFragment();
					}
				});
			}
			defaultBar.setIconEnabled(false);
			defaultBar.addViewToRight(closeButton);
		}
	}

	@Override
	public void onPause() {
		if (closeButton != null && defaultBar != null) {
			// Undoes what onResume added, so the bar is not left with this pane's button after
			// leaving it.
			defaultBar.removeViewFromRight(closeButton);
			defaultBar.setIconEnabled(true);
		}
		if (webView != null) {
			scrollPosition = webView.getScrollY();
		}
		super.onPause();
	}

	/**
	 * Only file: links load in place. App links go to the launcher, mailto to a mail app, the
	 * rest to the launcher as well. Returns true when the WebView must not load the URL.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = SyncEngine.urlscheme(activity);
		// The check-in hosts are acted on only in verification mode. Other app links fall through
		// to the launcher below.
		if (sessionVerification && scheme.equals(uri.getScheme())) {
			if ("checkinSuccess".equals(uri.getHost())) {
				sessionCheckin(true);
				return true;
			}
			if ("checkinFailure".equals(uri.getHost())) {
				sessionCheckin(false);
				return true;
			}
		}

		// A prefix test on the raw string, whereas mailto is matched on the parsed scheme.
		if (url.startsWith(scheme)) {
			PanesURILauncher.launchUri(activity, uri, getSecondaryId(), this);
		} else if (url.startsWith("file:")) {
			// file: URLs are the only ones the WebView loads itself.
			return false;
		} else if ("mailto".equals(uri.getScheme())) {
			MailTo mt = MailTo.parse(url);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// MailTo splits the link into recipient, subject and body. A link with "?subject=Hi"
			// becomes an EXTRA_SUBJECT of "Hi".
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			startActivity(intent);
		} else {
			PanesURILauncher.launchUri(activity, uri, getSecondaryId(), this);
		}
		return true;
	}

	private void sessionCheckin(boolean result) {
		// On success the page closes. On failure it stays open with a toast so the code can be
		// entered again.
		if (result) {
			UserDatabase.logAction(activity, "Check-in successful", eventId);
			popLastFragment();
		} else {
			UserDatabase.logAction(activity, "Check-in failed", eventId);
			Toast.makeText(activity, SyncEngine.localizeString(activity, "checkinGeneralError", "There was an error checking you in. Please make sure you have entered the proper code."), Toast.LENGTH_SHORT).show();
		}
	}

	private class HTMLViewFragmentWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only file: URLs get past the fragment, and the default client then lets the WebView
			// load them.
			if (HTMLViewFragment.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every page start shows the dialog; both onPageFinished and onReceivedError dismiss
			// it.
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			fullyLoaded = true;
			view.scrollTo(0, scrollPosition);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			// A failed load also dismisses the dialog and marks the pane loaded, so the dialog
			// does not stay up.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
