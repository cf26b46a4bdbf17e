package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.FMApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs JavaScript in a template page. Calls made before setTemplateLoaded are queued and run, in
 * order, once it is called. The script always runs on the UI thread.
 */
public class TemplateInterface {

	protected WebView webView;
	protected Activity activity;
	private boolean templateLoaded = false;
	private final List<String> pendingJavascript = new ArrayList<String>();

	public void setWebview(WebView webView) {
		this.webView = webView;
	}

	public void setTemplateLoaded(Activity activity) {
		List<String> queued;
		synchronized (this) {
			if (activity != null) {
				this.activity = activity;
			}
			templateLoaded = true;
			queued = new ArrayList<String>(pendingJavascript);
			pendingJavascript.clear();
		}
		for (String js : queued) {
			runJavascript(this.activity, js);
		}
	}

	public void executeUiJavascript(Activity activity, String js) {
		synchronized (this) {
			if (activity != null) {
				this.activity = activity;
			}
			if (!templateLoaded) {
				pendingJavascript.add(js);
				return;
			}
		}
		runJavascript(this.activity, js);
	}

	/**
	 * Returns a complete, quoted JavaScript string literal; null becomes "".
	 */
	public String escapeParameter(String value) {
		return JSONObject.quote(value == null ? "" : value)
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	private void runJavascript(Activity activity, final String js) {
		final WebView view = webView;
		if (activity == null || view == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					view.loadUrl("javascript:" + js);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		});
	}
}
