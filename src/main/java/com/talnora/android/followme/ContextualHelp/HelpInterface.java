package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.TemplateInterface;

/**
 * Page calls for a help overlay: the URL the page opens to close itself, and the check that the
 * page's script is running (answered through Android.onLoadCheck).
 */
public class HelpInterface extends TemplateInterface {

	public HelpInterface(Activity activity, WebView webView) {
		this.activity = activity;
		setWebview(webView);
	}

	/**
	 * May be called from any thread; the script runs on the UI thread.
	 */
	public void jsLoadedCheck() {
		executeUiJavascript(activity, "Android.onLoadCheck(typeof Help !== 'undefined' && Help.isLoaded())");
	}

	public void setCloseCallback(String url) {
		executeUiJavascript(activity, "Help.setCloseCallback(" + escapeParameter(url) + ")");
	}
}
