/*
 * Shows one local place. A background task looks up the record by its server id, fills a template
 * with the name, a table of website, phone and address rows, the description and the show's theme
 * block, and returns the HTML. onPostExecute loads that HTML into a WebView. When the page
 * finishes loading, the WebView client builds a one-pin map, or hides the map when the place has
 * no coordinates or no connection. Link taps go through shouldOverrideUrlLoading, and a
 * configuration change rebuilds the layout and runs the whole load again.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetailFragment extends TimedFragment implements TranslationInterface  {
	public static final String TAG = "LocalPlaceDetailFragment";
	
	/* 
	 * Translator
	 */
	public static final String CAPTION_CONTEXT = "LocalPlaces";
	/**
	 * Static, so every instance shares it; the background task sets it and getTranslation reads
	 * it.
	 */
	static String language;
	/**
	 * Taken from the "id" argument or, failing that, "serverId". It is used for the database
	 * lookup, translations, the timed id and the address link.
	 */
	String id;
	/**
	 * Set by the background task. initMapView and shouldOverrideUrlLoading read it only after the
	 * page has loaded, which happens only when the task succeeded.
	 */
	LocalPlace place;
	
	/**
	 * Builds the fragment from route parameters, storing the "localPlace" value under "serverId".
	 * The task falls back to that key because this path never sets "id".
	 */
	public static Fragment handleLocalPlace(HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		args.putString("serverId", parameters.get("localPlace"));
		TimedFragment fragment = new LocalPlaceDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	public LocalPlaceDetailFragment() {
		super();
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The action label is set here, but the timed id waits until the task has resolved the id.
        setTimedAction("Local Place");
		init();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Replaces the current content with a freshly inflated layout on a white background; the
		// root view must be a FrameLayout for this cast to work. The new WebView and map are
		// empty, so init() has to run the full load again.
		FrameLayout parent = (FrameLayout)this.getView();
		parent.removeAllViews();
		this.parentView = ((LayoutInflater) getActivity().getSystemService("layout_inflater")).inflate(R.layout.local_place, null);
		this.parentView.setBackgroundColor(0xFFFFFFFF);
		parent.addView(this.parentView);
		
		init();
	}
	
	private void init() {
		// Each call starts a separate task; no earlier task is cancelled.
		new InitializeLocalPlaceTask().execute();
	}
	
	/**
	 * Runs from onPageFinished, so place is already loaded. Both latitude and longitude must be
	 * present, otherwise the map is hidden.
	 */
	private void initMapView() {
		
		// The Map View hides itself if no location information was given.
		final ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(activity);
		final FixedPointMapView mapView = ((FixedPointMapView)parentView.findViewById(R.id.mapview));
		
		// initialize map settings
		if(place.latitude != null && place.longitude != null) {
			mapView.setVisibility(View.VISIBLE);
			
			// Detect connectivity and change view if necessary
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				
				@Override
				public void onConnectionDetermined(boolean isConnected, boolean captured) {
					if (!isConnected || captured) {
						mapView.setVisibility(View.GONE);
						TextView noConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
						noConnectivityLabel.setText(SyncEngine.localizeString(activity, "An internet connection is required to view %%Local Places%% on a map", "An internet connection is required to view %%Local Places%% on a map", CAPTION_CONTEXT));
						noConnectivityLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			
			mapView.setBuiltInZoomControls(true);
			mapView.getController().setZoom(15);
			mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			
			// add location overlay
			ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
			Drawable drawable = getResources().getDrawable(R.drawable.androidmarker);
			// Converts degrees to integer microdegrees, truncating toward zero: 52.5 becomes
			// 52500000 and -0.1234567 becomes -123456.
			GeoPoint point = new GeoPoint((int)(place.latitude*1e6), (int)(place.longitude*1e6));
			mapView.getController().setCenter(point);
			// The title is the description and the snippet is the name, so the tap dialog below
			// shows the name as its title and the description as its message.
			OverlayItem pin = new OverlayItem(place.description, place.name, point);
			mapOverlayItems.add(pin);
			
			ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(mapOverlayItems, drawable, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

				@Override
				public boolean onItemLongPress(int index, OverlayItem item) {
					// Returning false leaves long presses unhandled.
					return false;
				}

				@Override
				public boolean onItemSingleTapUp(int index, OverlayItem item) {
			        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			        dialog.setTitle(item.getSnippet());
			        dialog.setMessage(item.getTitle());
			        dialog.show();
					return true;
				}
			}, mResourceProxy);
			
			mapView.getOverlays().add(itemizedOverlay);
			// Redraws so the new overlay and centre appear.
			mapView.invalidate();
		} 
		else {
			mapView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.local_place);
	}
	
	/**
	 * Translates a field of this place using the shared language and the current id; the task uses
	 * it for the name.
	 */
	public String getTranslation(String key, final String origValue) {
		return Utils.getTranslation(activity, key, origValue, language, id);
	}
	
	/**
	 * Parses the template's root block and returns the resulting HTML.
	 * 
	 * @param tpl: A template object, already filled with the local place data in the correct tree nodes
	 * @return the finished HTML
	 */
	protected String finishParsingTemplate(Template tpl) {
		// Must run last, after every nested block has been parsed, so that the finished blocks end
		// up inside "main".
		tpl.parse("main");
		return tpl.out();
	}
	
	/**
	 * Adds the show's theme block to the template when theme settings are present.
	 */
	private Template parseTheme(Template tpl) {
		JSONObject showThemeSettings = null;
		try {
			// The theme block is added only when features has non-empty themeSettings and a
			// themeBlock with content. A JSONException is only logged, and the template is
			// returned as it is.
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			if (showFeatures.has("themeSettings")) {
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			}
			if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
				JSONObject showThemeData = showFeatures.getJSONObject("themeBlock"); 
				if (showThemeData.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tpl;
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// "location://" links open the address in Google Maps, everything else goes to the URI launcher
		Uri uri = Uri.parse(url);
		// Location links ignore the id they carry and search for the stored address, so "1 Main
		// St" becomes q=1%20Main%20St. Returning true in both branches keeps the WebView from
		// navigating itself.
		if (uri.getScheme().equals("location")) {
			uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(place.address));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		else {
			PanesURILauncher.launchUri(this.activity, Uri.parse(url), this);
		}
		return true;
	}

	private class InitializeLocalPlaceTask extends AsyncTask<Void, Void, String> {
		/**
		 * A null result signals a failed load, so onPostExecute leaves the WebView empty.
		 */
		public String doInBackground(Void... params0) {
			/*
			 *  Load the local place and build the detail view
			 */
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Place", "Local Place", CAPTION_CONTEXT));
			Bundle extras = getArguments();
			id = extras.getString("id");
			// A missing id leads to a lookup with a null argument.
			if (id == null) {
				// handleLocalPlace passes the id under "serverId"
				id = extras.getString("serverId");
			}
			language = SyncEngine.getLanguage(activity);
			try {
				// The query matches serverId; any exception is reported silently and ends the task
				// with null.
				place = CoreAppsDatabase.getInstance(activity).load(LocalPlace.class, "serverId = ?", new String[]{ id });
			}
			catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				return null;
			}
			
			// Set only after a successful load, so a failed load leaves the timed id unset.
			setTimedId(id);
			
			/*
			 *  Template!
			 */
			Template tpl = FMTemplateTheme.getTemplate(activity, "LocalPlaces", null, id);
            tpl.assign( "DETAILTYPE", "local-place" );
            
        	// Title
        	try {
	        	// The translated name is written back into place, then HTML-encoded before it
	        	// enters the template.
	        	place.name = getTranslation("name",place.name);
        		tpl.assign("TEXT", TextUtils.htmlEncode(place.name));
			    // The child block is parsed before its parent, so each parse of "item" appends one
			    // finished item; later sections rely on the same order.
			    tpl.parse("main.content.section.item.title");
			    tpl.parse("main.content.section.item");
			} catch (Exception e) {
	            e.printStackTrace();
	            Rollbar.reportException(e);
			}
        	
        	// Details (common fields)
        	boolean hasAttributes = false;
        	try {
	        	if(place.website != null && place.website.length() > 0) {
	        		if(!place.website.contains("://"))
        				place.website = "http://" + place.website;
	        		
		            String website = TextUtils.htmlEncode(place.website);
		            String value = "<a href=\"" + website + "\">" + website + "</a>";
		            tpl.assign( "NAME", SyncEngine.localizeString(activity, "Website", "Website", CAPTION_CONTEXT));
		            tpl.assign( "VALUE", value);
		            // Each row parse captures the NAME and VALUE assigned just before it, so every
		            // row must assign both again.
		            tpl.parse( "main.content.section.item.table.table_row" );
		
		            hasAttributes = true;
	        	}
        	} catch (Exception e) {
	            e.printStackTrace();
	            Rollbar.reportException(e);
			}
        	try {
	        	if(place.phone != null && place.phone.length() > 0) {
		            tpl.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
		            String phone = TextUtils.htmlEncode(place.phone.trim());
		            // The number is trimmed before encoding, and the same encoded string is used
		            // for the tel link and its text.
		            tpl.assign("VALUE", "<a href=\"tel://" + phone + "\">" + phone + "</a>");
		            tpl.parse( "main.content.section.item.table.table_row" );
		
		            hasAttributes = true;
	        	}
        	} catch (Exception e) {
	            e.printStackTrace();
	            Rollbar.reportException(e);
			}
        	try {
	        	if(place.address != null && place.address.length() > 0) {
		            tpl.assign("NAME", SyncEngine.localizeString(activity, "Address", "Address", CAPTION_CONTEXT));
		            tpl.assign("VALUE", "<a href=\"location://" + TextUtils.htmlEncode(id) + "\">" + TextUtils.htmlEncode(place.address) + "</a>");
		            tpl.parse( "main.content.section.item.table.table_row" );
		
		            hasAttributes = true;
	        	}
        	} catch (Exception e) {
	            e.printStackTrace();
	            Rollbar.reportException(e);
			}
        	if(hasAttributes) {
	            tpl.parse("main.content.section.item.table");
	            tpl.parse("main.content.section.item");
        	}
        	
        	// Description
        	try {
	        	if(place.description != null && place.description.length() > 0) {
	        		// The plain-text description is converted to HTML and becomes its own
	        		// paragraph item.
	        		tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, place.description, 2));
	        		tpl.parse("main.content.section.item.paragraph");
	        		tpl.parse("main.content.section.item");
	        	}
        	} catch (Exception e) {
	            e.printStackTrace();
	            Rollbar.reportException(e);
			}
            
            // All items gathered above are wrapped in a single section with class "header".
            tpl.assign("SECTIONCLASS","header");
        	tpl.parse("main.content.section");
        	tpl.parse("main.content");
        	
        	// User theme
        	tpl = parseTheme(tpl);
            return finishParsingTemplate(tpl);
		}

		public void onPostExecute(String tpl) {
    		// The fragment may have been detached while the task ran, and null means the load
    		// failed; in either case nothing is touched.
    		if (isAdded() && tpl != null) {
    			WebView webView = (WebView)parentView.findViewById(R.id.webview);
    			webView.getSettings().setAllowFileAccess(true);
    			webView.setBackgroundColor(0); // Transparent so backgrounds show up properly
    			webView.setWebViewClient(new LocalPlaceWebViewClient());
    			webView.getSettings().setJavaScriptEnabled(true);
    			// Scripts in the page can reach the app through the "Android" object, since
    			// JavaScript is enabled just above.
    			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
    			// With a null base URL, relative links have no origin to resolve against; all
    			// navigation is handled by LocalPlaceWebViewClient.
    			webView.loadDataWithBaseURL(null, tpl, "text/html", "UTF-8", null);
    			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

                // Fires the help hint only after the content has been loaded.
                helpManager.trigger("ch_tmpl_local_place");
			}
		}

	}
	
	public class LocalPlaceWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hands every URL to the fragment's handler, which always claims it.
			return LocalPlaceDetailFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
		 }
		
		public void onPageFinished(WebView view, String url) {
			// The map is set up only once the HTML has finished loading. After a configuration
			// change, the new map view gets its own overlay.
			initMapView();
		}
	}
	
	
}
