/*
 * Shows themed HTML templates in a WebView and turns taps on custom-scheme links into native
 * detail screens. Templates are built from the theme JSON, with [[key]] resource placeholders
 * swapped for file URLs, and are rendered through finishParsingTemplate. onCreateView wires the
 * WebView to HTMLViewWebViewClient, which gives each link first to an optional URLListener and
 * then to this fragment's scheme routing. The same client opens the progress dialog when a page
 * starts and closes it when the page finishes or fails, sharing progressDialog, fullyLoaded and
 * scrollPosition with the fragment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FMTemplateFragment extends TimedFragment {

	protected WebViewMod webView;
	protected String loadingText;
	protected ProgressDialog progressDialog;
	protected URLListener urlListener;
	/**
	 * Set true after a page finishes or fails, so a failed load also counts as done.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Lets subclasses turn off the dialog; when false, showProgressDialog does nothing.
	 */
	protected boolean showProgressDialog = true;
	/**
	 * Vertical offset the client scrolls back to after each page finishes.
	 */
	protected int scrollPosition;
	
	/**
	 * The listener set here is asked before this fragment's own routing and can consume any link.
	 */
	protected void setURLListener(URLListener urlListener){
		this.urlListener = urlListener;
	}
	
	/**
	 * The dismiss runs on the UI thread. IllegalArgumentException, which Android can throw when
	 * the dialog's window is already gone, is caught and logged.
	 */
	public void dismissProgressDialog() {
		
		try {
			if(progressDialog != null && progressDialog.isShowing()){
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						
					}
				});
				
				// Clearing the field lets the next showProgressDialog call create or reuse a
				// dialog.
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is shown only when the flag allows it and none is held. The work is posted to the
	 * UI thread because ProgressDialog must be created there.
	 */
	public synchronized void showProgressDialog() {
		if (showProgressDialog && progressDialog == null) {
			try {
				if (progressDialog == null ) {
					
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Reuses the dialog already open from FullScreenAdViewFragment so a
							// second one is not stacked over it.
							if (FullScreenAdViewFragment.loadingDialog != null) {
								progressDialog = FullScreenAdViewFragment.loadingDialog;
							} else {
								// Indeterminate dialog with a localized title and no message.
								progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."),
										null, true);
							}
							// Lets the user close the dialog with Back while the page loads.
							progressDialog.setCancelable(true);
						}
					});
				}
			} catch(WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hook for subclasses; by default it only opens the dialog.
	 */
	protected void onLoadStart(WebView view, String url, Bitmap favicon) {
		showProgressDialog();
	}

	/**
	 * Hook called last in onPageFinished, after the scroll position is restored.
	 */
	protected void onLoadFinished(WebView view, String url) {
		dismissProgressDialog();
	}

	protected void showLoadingDialog() {
		showProgressDialog();
	}
	
	/**
	 * Returns true when the link was handled here and the WebView must not load it. The branches
	 * are checked in order, so the fixed schemes win over the app's own URL scheme.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		boolean overrideDone = false;
		
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null) {
			// no scheme: swallow the request
			overrideDone = true;
		} else if (uri.getScheme().equals("schedule")) {
			Fragment f = new EventDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("id", url.substring(11));
			f.setArguments(bundle);
			if(activity != null &&  activity instanceof FragmentLauncher){
				((PanesActivity) this.activity).addFragment(getCurrentFragment(), f);
			}
			overrideDone = true;
		} else if (uri.getScheme().equals("speaker")) {
			Fragment f = new SpeakerDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("id", url.substring(10));
			f.setArguments(bundle);
			if(activity != null && activity  instanceof FragmentLauncher){
				((PanesActivity) this.activity).addFragment(getCurrentFragment(), f);
			}
			overrideDone = true;
		} else if (uri.getScheme().equals("exhibitor")) {
			Fragment f = new ExhibitorDetailFragment();
			Bundle bundle = new Bundle();
			// Unlike the schedule and speaker branches, the id here is taken from the host part of
			// the URI.
			bundle.putString("id", uri.getHost());
			f.setArguments(bundle);
			if(activity != null &&activity  instanceof FragmentLauncher){
				((PanesActivity) this.activity).addFragment(getCurrentFragment(), f);
			}
			overrideDone = true;
		} else if (uri.getScheme().equals("event")) {
			Fragment f = new EventDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("id", uri.getHost());
			f.setArguments(bundle);
			if(activity != null && activity  instanceof FragmentLauncher){
				((PanesActivity) this.activity).addFragment(getCurrentFragment(), f);
			}
			overrideDone = true;
		} else if (uri.getScheme().equals("abstract")) {
			Fragment f = new AbstractDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("id", uri.getHost());
			f.setArguments(bundle);
			if(activity != null && activity  instanceof FragmentLauncher){
				((PanesActivity) this.activity).addFragment(getCurrentFragment(), f);
			}
			overrideDone = true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity))) {
			// App-scheme links are launched with this fragment as the source, whereas the last
			// fallback passes getCurrentFragment().
			PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
			overrideDone = true;
		} else if(url.startsWith("file:")){
			// local files are loaded by the WebView itself
			overrideDone = false;
		} else if (uri.getScheme().equals("mailto")) {
			// Opens a send intent pre-filled with the recipient, subject and body parsed from the
			// mailto link.
			MailTo mt = MailTo.parse(uri.toString());
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			startActivity(i);
			overrideDone = true;
		} else if (uri.getScheme().equals("attendee")) {
			MeetingAttendeeDetailFragment fragment = new MeetingAttendeeDetailFragment();
			Bundle b = new Bundle();
			b.putString("attendeeId", uri.getHost());
			fragment.setArguments(b);
			openInMenu(activity, fragment);
			overrideDone = true;
		} else {
			// Any other scheme, including http, is passed to the launcher, so the WebView never
			// opens such a link itself.
			PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), getCurrentFragment());
			overrideDone = true;
		}
		
		return overrideDone;
	}
	
	/**
	 * Passes the extra file on to FMTemplateTheme, which builds the template.
	 */
	public static Template getTemplate(Context ctx, String tplName, boolean includeHeaderAndFooter, String extraFile) {
        return FMTemplateTheme.getTemplate(ctx, tplName, includeHeaderAndFooter, extraFile);
    }
	
    /**
     * Returns null when the theme JSON lacks a key or fails to parse. The theme must hold header,
     * footer, templates and resources, and tplName must be a key under templates.
     */
    public static Template getTemplate(Context ctx, String tplName, boolean includeHeaderAndFooter) {
        Template tpl = null;
        String src = "";
        
        try {
            JSONObject json = new JSONObject(SyncEngine.getThemeData(ctx));
            String footerHtml = json.getString("footer");

            String CSS = SyncEngine.getThemeCSS(ctx);
            JSONObject templatesJson = json.getJSONObject("templates");
            String header = json.getString("header");
            String body = templatesJson.getString(tplName);

            if (includeHeaderAndFooter) {
                src = header + body + footerHtml;
            }
            else {
                src = body;
            }
            
            String newUrl;
            
            
            JSONObject resources = json.getJSONObject("resources");
            Iterator<?> iter = resources.keys();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
                newUrl = "file:///" + newUrl;
                src = src.replace("[["+key+"]]", newUrl);
                CSS = CSS.replace("[["+key+"]]", newUrl);
            }
            
            tpl = new Template(src);
            // The CSS is handed to the template as the variable CSS, not joined into src.
            tpl.assign("CSS", CSS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tpl;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		final View v = super.onCreateView(inflater, container, savedInstanceState, layout);
			
		
		webView = (WebViewMod) parentView.findViewById(R.id.webview);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes GenericJavascriptInterface to page scripts under the name "Android".
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

    	Utils.enableWebviewDebugging(activity, webView);
		
    	// Below KitKat the parent view is drawn in software.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());	
    	}
    	
    	// Transparent so the background applied after loading shows through.
    	webView.setBackgroundColor(0x00000000);
    	disableCustomBackground();
		
		loadingText = SyncEngine.localizeString(activity, "Loading...");
		
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Replacing the client before destroy stops later callbacks from reaching this
			// fragment, whose onPageFinished uses webView after it is set to null.
			webView.setWebViewClient(new WebViewClient());
    		webView.destroy();
    		webView = null;
		}
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The default layout holds a WebViewMod with id webview, which the four-argument overload
		// looks up.
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);

	}

	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean done = false;
			if (urlListener != null) {
				done = urlListener.overrideUrl(view, url);
			}
			if (!done) {
				done = FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
			}
			if (done) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			onLoadStart(view, url, favicon);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Restores the saved offset now that the content has a height to scroll within.
			webView.scrollTo(0, scrollPosition);
			
			FMTemplateFragment.this.onLoadFinished(view, url);
			
			Utils.applyBackgroundWebView(activity, parentView);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Implementations return true to consume the link and skip the fragment's scheme routing.
	 */
	public static interface URLListener {
		public boolean overrideUrl(WebView view, String url);
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			System.out.println(cm.message());
			// Returning true marks the message as handled after it is printed to standard output.
			return true;
		}
	}
	
	/**
	 * Parses the template under the name "main" and returns its output string.
	 */
	protected String finishParsingTemplate(Template tpl){
		tpl.parse("main");
		return tpl.out();
	}
}
