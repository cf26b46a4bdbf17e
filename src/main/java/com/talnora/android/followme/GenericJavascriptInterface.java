package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The object theme pages reach as "Android". Screens with page callbacks subclass it and add
 * their own @JavascriptInterface methods; those run on the WebView's bridge thread, so UI work
 * goes through activity.runOnUiThread.
 */
public class GenericJavascriptInterface {

	protected Activity activity;
	protected WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}
}
