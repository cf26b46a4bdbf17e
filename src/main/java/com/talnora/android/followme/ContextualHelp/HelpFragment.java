/*
 * Shows a help page from a named template in a translucent, untitled dialog and reacts to links on
 * that page that use the app's own URL scheme. onCreate sets the dialog style and creates a
 * one-thread scheduler. onCreateView sets up the WebView and calls init, which renders the
 * template in the background through RenderTemplateTask. onPostExecute then either loads the HTML
 * or closes at once. Links from the page go to shouldOverrideUrl, which closes, skips or launches
 * them. Each finished page load schedules a check that the page script loaded, and the page can
 * close the dialog through the "Android" bridge.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.WebViewMod;
import com.talnora.android.followme.iabevents.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HelpFragment extends DialogFragment{

	/**
	 * Context name passed along with the template name when the template is looked up.
	 */
	public static final String CAPTION_CONTEXT = "ContextualHelp"; 
	
	/**
	 * May be null; each place that notifies it checks first.
	 */
	protected Callback callback;
	/**
	 * Assigned on the background thread inside RenderTemplateTask.doInBackground.
	 */
	protected Template tpl;
	protected WebViewMod webView;
	protected HelpInterface helpInterface;
	/**
	 * Must be set through setActivity before the view is created, because onCreateView gives it to
	 * both JavaScript interfaces and shouldOverrideUrl reads the URL scheme from it.
	 */
	private Activity activity;
	int resourceFailCount = 0;
	/**
	 * Runs the delayed load check off the main thread; created in onCreate and shut down in
	 * onDestroy.
	 */
	private ScheduledExecutorService worker;
	
	public interface Callback {
		void onHelpClose(boolean reopen);
		void onHelpSkip();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // No title bar and a translucent theme, so only what the page draws is visible over the
	    // screen behind.
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	    worker = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	public void onDestroy() {
		// shutdownNow drops a load check that is still scheduled, so it cannot run after the
		// fragment is destroyed.
		worker.shutdownNow();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.contextual_help, container,	false);
		
		// On API levels below 19 the whole layout is drawn in a software layer; newer levels keep
		// the default layer type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint()); 
		}
		
		webView = (WebViewMod) view.findViewById(R.id.webview);
		// Fully transparent, so the page's own background decides what is opaque.
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new HelpWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// JavaScript must be on for the page to reach the "Android" bridge and answer the load
		// check.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.addJavascriptInterface(new HelpWebInterface(activity, webView), "Android");
		
		// Kept for later use by onPageFinished and onPostExecute; it is a separate object from the
		// bridge registered above.
		helpInterface = new HelpInterface(activity, webView);
		
		// Runs after webView is assigned, because the render task loads its result into that
		// field.
		init();
			
		return view;
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public boolean shouldOverrideUrl(WebView view, String url) {
		boolean handled = true;
		Uri uri = Uri.parse(url); 
		if(uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
						
			if("closeHelp".equals(uri.getHost())) {
				
				// The close callback is posted 200 ms later on the WebView's handler while dismiss
				// runs now, so the listener runs after dismissal has started; the "force" argument
				// is passed as the reopen flag.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onHelpClose(getArguments().getBoolean("force"));
						}
					}
				};
				view.postDelayed(runnable, 200);
				dismiss();
				
			} else if("skipHelp".equals(uri.getHost())) {
				
				// Skip notifies at once, before dismissing, with no delay.
				if (callback != null) {
					callback.onHelpSkip();
				}
				dismiss();
			} else {
				PanesURILauncher.launchUri(activity, uri, null);
			}
			
		} else {
			handled = false;
		}		
		return handled;
	}
	
	/**
	 * Called after every page load. The check runs 3500 ms later on the worker thread, not the
	 * main thread. The close URL is built with getActivity() rather than the stored activity.
	 */
	public void onPageFinished(WebView view, String url) {
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				helpInterface.jsLoadedCheck();
			}
		};
		worker.schedule(task, 3500, TimeUnit.MILLISECONDS);
	
		helpInterface.setCloseCallback(SyncEngine.urlscheme(getActivity()) + "://closeHelp");
	}
	
	protected void init() {
		// Reads the "template" argument and starts the AsyncTask from the calling (UI) thread.
		String templateName = getArguments().getString("template");
		new RenderTemplateTask(templateName).execute();				
	}
	
	public class HelpWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if (HelpFragment.this.shouldOverrideUrl(webView, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(webView, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			HelpFragment.this.onPageFinished(view, url);
		}
		
	}	
	
	private class HelpWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Sends page console output to standard out; returning true marks the message as
			// handled.
			System.out.println(cm.message());
			return true;
		}
	}
	
	class RenderTemplateTask extends AsyncTask<Void,Void,String> {

		String templateName;
		
		RenderTemplateTask(String template) {
			templateName = template;
		}
		
		@Override
	    protected String doInBackground(Void... v) {
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, templateName, null, true);
			String html = null;
			// A lookup that returns no template leaves html null, which makes onPostExecute close
			// the dialog.
			if (tpl != null) {
				// Gives the template the skip URL as SKIPCALLBACK before the "main" block is
				// parsed, so a link to it reaches the skipHelp branch.
				tpl.assign("SKIPCALLBACK", SyncEngine.urlscheme(activity) + "://skipHelp");
				tpl.parse("main");
				html = tpl.out();
			}
			return html;
	    }

		@Override
		protected void onPostExecute(final String html) {
			if (html != null) {
				webView.addJavascriptInterface(new HelpWebInterface(activity, webView), "Android");
				// With a null base URL, the page gets no origin from a file or server location.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				helpInterface.setTemplateLoaded(activity);
			} else {
				// Nothing to show: reports a close with the "force" flag and dismisses at once,
				// without the 200 ms delay used for a user close.
				if (callback != null) {
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				dismiss();
			}
		}
	}
	
	private class HelpWebInterface extends GenericJavascriptInterface {

		public HelpWebInterface(Activity activity, WebView webView) {
			super(activity, webView);
			
		}
		
		@JavascriptInterface
		public void onLoadCheck(boolean isLoaded) {
			// Only a false result closes; true is ignored.
			if (!isLoaded) {
				if (callback != null) {
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				dismiss();
			}
		}
	}
}
