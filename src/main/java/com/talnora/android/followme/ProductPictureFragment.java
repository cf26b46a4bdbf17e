/*
 * Shows one product picture full screen in a WebView, with the bar titled from the "title"
 * argument and the image from the "url" argument.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.iabevents.R;

public class ProductPictureFragment extends TimedFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		WebView webView = (WebView) findViewById(R.id.webview);
		String url = getArguments().getString("url");
		defaultBar.setTitle(getArguments().getString("title"));

		try {
			// The cached local copy is loaded when available; if that lookup throws, caching
			// starts and the remote URL is loaded directly.
			webView.loadUrl(ImageCaching.localURLForURL(activity, url, false).toString());
		} catch (Exception ex) {
			ImageCaching.cacheURL(activity, url, null);
			webView.loadUrl(url);
		}
	}
}
