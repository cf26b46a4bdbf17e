/*
 * Runs an external sign-in inside a WebView and turns the server's link confirmation into a local
 * unlock. onCreate sets up the WebView and loads a login URL whose query depends on whether an
 * fmid is already stored or an SSO unlock was requested. The inner client watches navigations: a
 * server-hosted URL containing externalProfileLinked saves an fmid when none was held, saves any
 * secure_id and sets unlocked, which onPageFinished then reads to return to LaunchScreen. Load and
 * SSL errors show a connection error dialog.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.iabevents.R;

/**
 * Shows the server's external login page in a WebView. Once a URL on the server containing
 * "externalProfileLinked" is seen, it stores the returned ids and goes back to the launch screen
 * unlocked.
 */
public class ExternalLoginActivity extends Activity {

	WebView webView;
	/**
	 * Set in shouldOverrideUrlLoading and read in onPageFinished, so the launch waits until the
	 * linked page has finished loading.
	 */
	boolean unlocked = false;
	/**
	 * Holds the stored fmid only when it was sent in the login URL; stays null otherwise so the
	 * first fmid returned by the server is saved.
	 */
	String fmid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.external_login_layout);
		
		initWebView();
		loadExternalLoginPage();
	}
	
	protected void initWebView() {
		webView = (WebView)findViewById(R.id.webview);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new ExternalLoginWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
	}
	
	protected void loadExternalLoginPage() {
		String url = SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/externalLogin";
		
		Bundle extras = getIntent().getExtras();
		boolean isSsoUnlock = false;
		if (extras != null) {
    	    isSsoUnlock = extras.getBoolean("ssoUnlock");
    	}
		
		
		// An SSO unlock or a missing or empty stored fmid requests a fresh login with
		// type=android; otherwise the install id and existing fmid are sent for the server to link
		// to.
		if ((isSsoUnlock) || (SyncEngine.getFmid(this) == null || SyncEngine.getFmid(this).length() < 1)) {
			url += "?type=android";
		} else {
			fmid = SyncEngine.getFmid(this);
			url += "?install_id=" + Installation.id(this);
			url += "&fmid=" + fmid;
		}
		
		
		webView.loadUrl(url);
	}

	public class ExternalLoginWebViewClient extends WebViewClient {
		
		/**
		 * Compares only scheme and host, ignoring case; port and path are not compared, and a
		 * server URL without a host matches nothing.
		 */
		private boolean isServerUrl(String url) {
			Uri server = Uri.parse(SyncEngine.getServerUrl(ExternalLoginActivity.this));
			Uri target = Uri.parse(url);
			return server.getHost() != null && server.getHost().equalsIgnoreCase(target.getHost())
					&& server.getScheme() != null && server.getScheme().equalsIgnoreCase(target.getScheme());
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The marker is honoured only on the server's own scheme and host, not on any URL that
			// merely contains the text.
			if (url.contains("externalProfileLinked") && isServerUrl(url)) {
			    Uri uri = Uri.parse(url);
			    String id = uri.getQueryParameter("fmid");
			    	    
				// An fmid already sent in the login URL is never replaced by the one returned.
				if (fmid == null) {
				    if (id != null) {
				    	fmid = id;
				    	SyncEngine.setFmid(ExternalLoginActivity.this, fmid);
				    }
				}
				String secureId = uri.getQueryParameter("secure_id");
				if (secureId != null) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(ExternalLoginActivity.this, "Prefs", MODE_PRIVATE);
					// commit writes synchronously, so the secure id is stored before this method
					// returns.
					prefs.edit().putString("secure_id", secureId).commit();
				} 
				
				
				unlocked = true;
			}
			// Returning false lets the WebView load the URL itself, which is what later fires
			// onPageFinished for it.
			return false;
		}
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			
			
			super.onPageFinished(view, url);
			if (unlocked) {
				Intent i = new Intent(ExternalLoginActivity.this, LaunchScreen.class);
				// CLEAR_TOP returns to an existing LaunchScreen and removes activities above it,
				// and finish removes this screen as well.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("no_delay", true);
				i.putExtra("unlocked", true);
				startActivity(i);
				finish();
			}
			
			
		}
		
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        Log.w("UrlPage", "Error:  " + failingUrl + " " + errorCode + " " + description);
	        // The error is only reported; the activity neither retries nor finishes here.
	        Utils.showConnectionError(ExternalLoginActivity.this, 
	        		SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorTitle", "Unable to connect to server"),
	        		SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
	        		false, false);
	    }
	    
	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        // The base handler cancels the load, so the page does not continue after the dialog.
	        super.onReceivedSslError(view, handler, error);
	        Log.d("UrlPage", "SSL Error: " + error.toString());
	        Utils.showConnectionError(ExternalLoginActivity.this, 
	        		SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorTitle", "Unable to connect to server"),
	        		SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
	        		false, false);
	    }

	}
}
