package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A page holding a browser. It loads its target the first time it is shown (or when loadUrl is
 * called), sends app links to the parent's handleUrl and mailto/tel/market links to other apps.
 * With controlVisibility it offers back, reload and forward in the action bar; with
 * usePageTitle the page's own title becomes the bar title.
 */
public class UrlPage extends Page {

	WebView webview;
	private final String title;
	private String target;
	private final boolean controlVisibility;
	private boolean usePageTitle;
	private boolean loaded = false;

	public UrlPage(ParentController parent, String title, String targetUrl, boolean controlVisibility, boolean usePageTitle) {
		super(parent);
		this.title = title;
		this.target = targetUrl;
		this.controlVisibility = controlVisibility;
		this.usePageTitle = usePageTitle;
	}

	@Override
	public View initView(Context context) {
		webview = new WebView(context);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new UrlPageWebViewClient());
		loaded = false;
		return webview;
	}

	/**
	 * Loads the target if it has not been loaded into the current view yet.
	 */
	@Override
	public void update() {
		if (webview != null && !loaded && target != null) {
			webview.loadUrl(target);
			loaded = true;
		}
	}

	@Override
	public void onShow() {
		if (mParentController != null) {
			String shown = usePageTitle && webview != null ? webview.getTitle() : null;
			mParentController.updateActionBar(shown != null && shown.length() > 0 ? shown : title);
		}
		update();
	}

	public void loadUrl(String url) {
		target = url;
		if (webview != null) {
			webview.loadUrl(url);
			loaded = true;
		}
	}

	public void reload() {
		if (webview != null) {
			webview.reload();
		}
	}

	public void goBack() {
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
		}
	}

	public void goForward() {
		if (webview != null && webview.canGoForward()) {
			webview.goForward();
		}
	}

	public void setUsePageTitle(boolean usePageTitle) {
		this.usePageTitle = usePageTitle;
	}

	public String getTarget() {
		return target;
	}

	@Override
	protected List<View> populateMenuItems() {
		List<View> items = new ArrayList<View>();
		if (!controlVisibility) {
			return items;
		}
		items.add(menuButton(R.drawable.back_small_white_2x, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		}));
		items.add(menuButton(R.drawable.sync_ab, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		}));
		items.add(menuButton(R.drawable.forward_small_white_2x, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		}));
		return items;
	}

	private ImageView menuButton(int resId, View.OnClickListener listener) {
		ImageView button = new ImageView(getContext());
		button.setClickable(true);
		button.setImageResource(resId);
		button.setLayoutParams(new LinearLayout.LayoutParams(24, 24));
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setOnClickListener(listener);
		return button;
	}

	private class UrlPageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if (scheme == null) {
				return true;
			}
			if (scheme.equals(SyncEngine.urlscheme(view.getContext()))) {
				mParentController.handleUrl(url);
				return true;
			}
			if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("market")) {
				try {
					mParentController.launchActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (usePageTitle && mParentController != null) {
				String pageTitle = view.getTitle();
				if (pageTitle != null && pageTitle.length() > 0) {
					mParentController.updateActionBar(pageTitle);
				}
			}
		}
	}
}
