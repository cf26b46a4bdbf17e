/*
 * Adds nothing to WebView: its three constructors pass their arguments to WebView's matching ones,
 * so layouts can inflate it by this class name.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the template layouts (webview_no_actionbar, contextual_help) name.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context) {
		super(context);
	}

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewMod(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
