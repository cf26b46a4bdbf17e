/*
 * Activity that shows either an HTML string or a URL in a WebView and routes link taps to the
 * app's own handlers. Links in the app's URL scheme and other web links go to FMUriLauncher,
 * mailto links open a send intent, and file: links load inside the WebView. When started for
 * session verification, the page's checkinSuccess or checkinFailure links end the check-in with a
 * result or a toast. A static loading dialog is shown as each page starts and dismissed when it
 * finishes or fails, and the scroll position saved in onPause is restored after each load.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;

/**
 * An activity for displaying HTML content using WebKit.
 */
public class HTMLView extends TimedDualPaneActivity {
	
	protected WebView webView;
	/**
	 * Counts the names given out by createUniqueImageName; it starts at 0, so the first name is
	 * img1.
	 */
	private int imgCounter;
	/**
	 * Saved in onPause and reapplied in onPageFinished.
	 */
	protected int scrollPosition;
	private boolean sessionVerification;
	private String eventId;
	
	/**
	 * Set true once any page finishes or fails; nothing here sets it back to false.
	 */
	protected boolean fullyLoaded = false;
	
	/**
	 * Returns true when the app handled the URL itself, and false only for file: URLs, which the
	 * WebView then loads. Check-in URLs are tested first, and only while sessionVerification is
	 * on.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (sessionVerification
				&& uri.getScheme().equals(SyncEngine.urlscheme(this))) {
			if (uri.getHost().equals("checkinSuccess")) {
				sessionCheckin(true);
				return true;
			}
			if (uri.getHost().equals("checkinFailure")) {
				sessionCheckin(false);
				return true;
			}
		}
		
		// An app-scheme URL that is not a check-in result ends up here and is launched like any
		// other app link.
		if (url.startsWith(SyncEngine.urlscheme(this))) {
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		} else if (url.startsWith("file:")) {
			return false;
		} else if (uri.getScheme().equals("mailto")) {
			// MailTo splits the link into recipient, subject and body, which become extras on a
			// plain-text ACTION_SEND intent.
			MailTo mt = MailTo.parse(uri.toString());
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			startActivity(intent);
		} else {
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webView = (WebView)findViewById(R.id.webview);
		// A fully transparent background lets the layout behind the WebView show through.
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);			
		// File access stays on for file: pages, but on API 16 and later, scripts in those pages
		// cannot read other file URLs or other origins.
		webView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// With the feature flag on (the default) and a system font scale above 1, text zoom is
		// multiplied by that scale, so zoom 100 at scale 1.3 becomes 130. Scales of 1 or less
		// leave the zoom alone.
		if (SyncEngine.isFeatureEnabled(this, "scaleScreenTextSize", true)) {
			Configuration config = getResources().getConfiguration();
			float scale = config.fontScale;
			if (scale > 1) {
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
			}
		}

		defaultBar.setTitle(SyncEngine.localizeString(this, "Web"));
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("html")) {
			String html = extras.getString("html");
			// The HTML string is loaded with a file base URL, and the title comes from the same
			// extras.
			webView.loadDataWithBaseURL("file://android_assets/index.html", html,
					"text/html", "UTF-8", null);
			defaultBar.setTitle(extras.getString("title"));
		} 
				
		if (extras != null && extras.containsKey("sessionVerification")) {
			sessionVerification = extras.getBoolean("sessionVerification");
			eventId = extras.getString("eventId");
		}
		
		// Loaded only when both url and title are present; if html was also given, this load
		// replaces it.
		if (extras != null && extras.containsKey("url") && extras.containsKey("title")) {
			defaultBar.setTitle(extras.getString("title"));
			webView.loadUrl(extras.getString("url"));
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time, and Close is added only for HTML-string content.
		menu.clear();
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("html")) {
			MenuItem closeItem = menu.add("Close");
			MenuItemCompat.setShowAsAction(closeItem,
			        MenuItem.SHOW_AS_ACTION_ALWAYS);			
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matches the item by its title text, so it must stay identical to the title used in
		// onPrepareOptionsMenu.
		if (item.getTitle().equals("Close")) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		scrollPosition = webView.getScrollY();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is static, so only one owned by this instance is dismissed, leaving another
		// HTMLView's dialog alone.
		if (progressDialog != null && progressDialog.getOwnerActivity() == this) {
			dismissProgressDialog();
			progressDialog = null;
		}
		super.onDestroy();
	}
 
	/**
	 * imageUrl is not used; names run img1, img2 and so on for each instance.
	 */
	protected String createUniqueImageName(String imageUrl) {
		imgCounter += 1;
		return "img" + Integer.toString(imgCounter);
	}
	
	protected void scrollToBottom() {
		webView.pageDown(true);
	}
		
	protected void updateImageWithSrcURL(String name, String imageUrl) {
		// Sets the src of the named document element through a javascript: URL, which relies on
		// JavaScript being enabled in onCreate.
		webView.loadUrl("javascript:document['" + name + "'].src='" + imageUrl + "';");
	}
	
	public class HTMLViewWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// If the activity did not handle the URL, the default WebViewClient behaviour applies.
			if (HTMLView.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A BadTokenException from showing the dialog is caught and printed, so a page start
			// without a valid window does not crash the activity.
			try {
				Context ctx = getApplicationContext();
				if (ctx != null && progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(HTMLView.this, SyncEngine.localizeString(HTMLView.this, "Loading..."), null, true);
					progressDialog.setCancelable(true);
					// Recording the owner lets onDestroy recognise this instance's dialog.
					progressDialog.setOwnerActivity(HTMLView.this);
				}
			} catch (WindowManager.BadTokenException bte) {
				bte.printStackTrace();
			}
			super.onPageStarted(view, url, favicon);
		}
	    
		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Runs after loading so the page has content to scroll back into.
			webView.scrollTo(0, scrollPosition);
		}
		
		@Override
		 public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			 dismissProgressDialog();
			 fullyLoaded = true;
			 super.onReceivedError(view, errorCode, description, failingUrl);
		 }
		
	}
	/**
	 * On success, logs the action, returns RESULT_OK with sessionVerificationResult true and
	 * closes the activity. On failure, logs the action and shows a toast while the page stays
	 * open.
	 */
	private void sessionCheckin(boolean result) {
		if (result) {
			UserDatabase.logAction(this, "Check-in successful", eventId);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("sessionVerificationResult",result);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {
			UserDatabase.logAction(this, "Check-in failed", eventId);
			Toast.makeText(this, SyncEngine.localizeString(this, "checkinGeneralError", "There was an error checking you in. Please make sure you have entered the proper code."), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Static, so a single dialog reference is shared by every HTMLView instance.
	 */
	protected static ProgressDialog progressDialog;
	public void dismissProgressDialog() {
		try {
			// The reference is cleared only after a showing dialog is dismissed; an
			// IllegalArgumentException from dismiss is caught and printed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
