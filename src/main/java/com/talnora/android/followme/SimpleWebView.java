/*
 * Shows one web page in a fragment, loading the URL and title passed as fragment arguments. The
 * WebView gets a JavaScript bridge named "Android" and a client that sends every link to
 * PanesURILauncher. The client shows a progress dialog when a page starts and dismisses it when
 * loading finishes or fails. On finish, a non-empty page title replaces the action bar title,
 * fullyLoaded is set and the view scrolls to scrollPosition.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.iabevents.R;

public class SimpleWebView extends TimedFragment {
	protected WebView webView;
	/**
	 * Set to true by both onPageFinished and onReceivedError, so it marks that loading ended, not
	 * that it succeeded.
	 */
	protected boolean fullyLoaded = false;
	protected ProgressDialog progressDialog;
	/**
	 * Vertical offset applied after every finished load; starts at 0, so the page opens at the top
	 * unless it is set.
	 */
	protected int scrollPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		
		webView = (WebView) parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView),
        		"Android");
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Every load goes to the network instead of reusing the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		Utils.enableWebviewDebugging(activity, webView);
		
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// adjust text size on screens with crazy settings
		if(SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)){
			Configuration config = getResources().getConfiguration();
			float scale = config.fontScale;
			// Only enlarges text: fontScale 1.3 with a text zoom of 100 gives round(130.0) = 130,
			// while scales at or below 1 leave the zoom unchanged.
			if(scale > 1){
				webView.getSettings().setTextZoom(
						Math.round(
							(webView.getSettings().getTextZoom()* scale)
						)
				);
			}
		}
		// The argument title is only provisional; onPageFinished replaces it with the page's own
		// title when that is non-empty.
		Bundle extras = getArguments();
		if (extras != null) {
			if(extras.containsKey("title")){
				defaultBar.setTitle(extras.getString("title"));
			}
			if(extras.containsKey("url")){
				webView.loadUrl(extras.getString("url"));
			}
		}
	}
	
	
	
	
	
	/**
	 * ---------------State Management
	 */
	
	
	
	
	
	@Override
	protected void showProgressDialog(){
		// A new dialog is created only when none is showing, so repeated page starts do not stack
		// dialogs.
		if(progressDialog == null || !progressDialog.isShowing()){
			progressDialog = ProgressDialog.show(activity,
					ShellUtils.localizeString(activity, "Syncing"),
					ShellUtils.localizeString(activity, "Please Wait"),
					true, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
			});
			progressDialog.setCancelable(true);
		}
	}
	
	@Override
	protected void dismissProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	
	/**
	 * ----------Webviewclient
	 */
	
	
	public class HTMLViewWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Every link goes to the launcher, so another site opens in the app's browser, which
			// has no native bridge, instead of in this page.
			PanesURILauncher.launchUri(activity, Uri.parse(url), SimpleWebView.this);
			// Returning true stops the WebView from loading the URL itself, so this page stays in
			// place.
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			dismissProgressDialog();
			if(view.getTitle() != null && view.getTitle().length() > 0){
				setActionBarTitle(view.getTitle());
			}
			fullyLoaded = true;
			// Scrolling waits until the page has finished, when there is content to scroll.
			webView.scrollTo(0, scrollPosition);
		}
		
		@Override
		public void onReceivedError(WebView view, final int errorCode,
                final String description, final String failingUrl) {
			fullyLoaded = true;
			dismissProgressDialog();	
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	
}
