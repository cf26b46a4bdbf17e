/*
 * Shows one exhibitor's detail page in a WebView, built from local show data and user data. A
 * background task reads the exhibitor, its events, handouts, videos, booths, attributes, products
 * and categories, and fills an HTML template plus a sidebar of action buttons. The main thread
 * then loads that HTML and, one second later, pushes bookmark, visited and download-button states
 * into the page through JavaScript. Links tapped in the page come back through overrideUrl, which
 * dispatches on scheme or host to bookmarks, maps, surveys, notes, routing, meeting requests and
 * other fragments. Those handlers read fields the task filled in, so they assume it has already
 * run. Local broadcasts and download-manager callbacks refresh parts of the page, and a static
 * helper builds the action menu for a handout URL.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three callback roles meet here: DownloadsManager calls downloadsChanged while the fragment is
 * started, translated text goes through getTranslation, and page link taps reach overrideUrl once
 * the background task registers this fragment as its URL listener.
 */
public class ExhibitorDetailFragment
       extends FMTemplateFragment
       implements DownloadsManager.DownloadListener, TranslationInterface, FMTemplateFragment.URLListener {
	public static final String TAG = "ExhibitorDetailFragment";
    public static final String CAPTION_CONTEXT = "Exhibitors";
    /**
     * Built in the background task from the same template as the page. It stays null when no
     * exhibitor row is found or when building it throws, and updateBookmarkUI and updateVisitedUI
     * call it directly, so they rely on the task having got that far.
     */
    private TemplateSidebar sidebar;
    /**
     * Created early in the background task, before the exhibitor lookup. handleHandouts and the
     * notes broadcast use it to run script inside the loaded page.
     */
    private DetailInterface detailInterface;
    /**
     * The exhibitor phone after translation, with every space removed. overrideUrl compares tapped
     * "tel:" links against exactly this value, so the template's link must carry the same
     * space-free form to match.
     */
    private String phone;

    /**
     * URL prefix recognised by overrideUrl. The parsed URI's host is taken as the product server
     * id to toggle.
     */
    private static final String BOOKMARK_PRODUCT = "bookmarkproduct";

    /**
     * Local broadcast action. The receiver below reads the handout id from the "id" extra and adds
     * a notes adornment for it in the page.
     */
    public static final String HANDOUT_NOTES_UPDATED = "exhibitorHandoutNotesUpdated";
    /**
     * Read from the "id" fragment argument inside the background task. Every query, bookmark,
     * visit and translation lookup in this class keys on it.
     */
    String exhibitorId;
    /**
     * Untranslated exhibitor name from the loaded row; the notes handlers translate it at the
     * point of use.
     */
    String exhibitorName;

    /**
     * Set from SyncEngine in the background task. Until then it is null, and any getTranslation
     * call passes that null on.
     */
    String language;
    /**
     * The app's date-time format, given the show's time zone in the task, used to print each
     * event's date.
     */
    SimpleDateFormat dateTimeFormat;
    /**
     * Ids of exhibitor handouts that already have user notes; handout rows whose id is listed get
     * the notes adornment.
     */
    List<String> handoutsWithNotes;

    /**
     * Rebuilt by the background task and sorted with bookmarked products first;
     * updateProductBookmarks walks it to refresh every star in the page.
     */
    List<ExhibitorProduct> products;

    /**
     * Booths assigned to the exhibitor, ordered by place name and then booth number. Its size
     * picks the see_booth behaviour: one booth links straight to the map, more than one opens a
     * chooser, none hides the button.
     */
    List<Booth> boothArrayList;
    /**
     * Holds the server id of the first booth in the sorted list. It stays null when there are no
     * booths, which hides get_directions, and exhibitorSearch routing uses it as the destination.
     */
    String largestBoothServerId;
    /**
     * Place id of that same first booth, set alongside it.
     */
    String largestBoothPlaceServerId;
    /**
     * Filled by hasValidMeetingAvailability with each staff row's server id and read by
     * isDeviceLinkedToExhibitor, so the second method only sees ids after the first has run. Each
     * call appends again, so repeated calls add duplicate entries.
     */
    private ArrayList<String> staffAttendeeIds = new ArrayList<String>();
    /**
     * Exhibitor-specific survey id from the "survey_id" attribute, or empty when absent. When
     * non-empty it takes precedence over the show-wide exhibitor survey.
     */
    private String exhibitorSurveyId = "";
    /**
     * Stays null until the task loads it. The task returns no HTML while it is null, and most
     * later handlers dereference it.
     */
    Exhibitor exhibitor = null;

    /**
     * The tag and pane flag are set in the constructor so they exist before any lifecycle callback
     * reads them.
     */
    public ExhibitorDetailFragment() {
        this.fragmentTag = TAG;
        this.leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTimedAction("Exhibitor Detail");
        setUseActiveFragmentMenuOnly(true); 
        // The same receiver is registered under two filters. The single unregisterReceiver in
        // onDestroy removes both, because LocalBroadcastManager drops every registration of that
        // receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));
        
        // Starts the asynchronous load; until it finishes there is no page, sidebar or exhibitor.
        this.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both registrations made in onActivityCreated so broadcasts stop reaching a
        // destroyed fragment.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Called once the WebView finishes loading a page; it fires the help trigger for the exhibitor
     * template.
     */
    public void onLoadFinished(WebView webView, String url) {
        helpManager.trigger("ch_tmpl_exhibitor");
    }
    
    /**
     * A new task is created on each call, because an AsyncTask instance can execute only once.
     */
    private void init() {
		InitializeExhibitorTask task = new InitializeExhibitorTask();
		task.execute();
    }
    
    /**
     * Download state has changed somewhere, so every handout and video button is re-evaluated
     * against userDownloads.
     */
    public void downloadsChanged() {
        this.handleHandouts();
    }

    /**
     * Looks up a translated field for this exhibitor in the current language, falling back to
     * defaultValue.
     */
    public String getTranslation(String fieldName, String defaultValue) {
        return Utils.getTranslation(this.activity, fieldName, defaultValue, this.language, this.exhibitorId);
    }
    
    /**
     * True when the routePoints table holds at least one row; LIMIT 1 lets the query stop at the
     * first.
     */
    private boolean areRoutesDefined() {
        return FMDatabase.queryHasResults(activity, "SELECT rowId FROM routePoints LIMIT 1", null);
    }
    
    /**
     * Returns false as soon as the content contains any of the listed tag openings, by plain
     * substring match. For example, "call us" gives true, while text with an anchor gives false;
     * "<abbr" also counts, because it contains "<a".
     */
    private boolean isLinkifyRequired(String content) {
        String[] tagsToCheck = new String[] {"<p", "<div", "<a", "<span"};
        
        for (String tag : tagsToCheck) {
            if (content.contains(tag)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Adds up to two theme blocks to the template: one from the exhibitor's own objectAttributes,
     * then one from the show record's features. Each is added only when its theme settings are
     * present and non-empty and its block JSON has a "content" key. The same template is returned,
     * modified in place.
     */
    private Template parseTheme(Template tpl) {
        ShowDatabase db = FMDatabase.getDatabase(activity);
        QueryResults themeSettings = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND value IS NOT NULL AND name = 'theme_settings'", new String[] { this.exhibitorId });
        
        // A theme_settings value that fails to parse is printed and left null, which skips the
        // exhibitor block entirely.
        if (themeSettings.moveToFirst()) {
            JSONObject customThemeSettings = null;
            try {
                customThemeSettings = new JSONObject(themeSettings.getString(0));
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (customThemeSettings != null && customThemeSettings.length() > 0) {
                String customThemeblock = null;
                // This lookup matches only objectId and name, without an objectType filter.
                QueryResults themeBlockCursor = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND value IS NOT NULL AND name = 'theme_block'", new String[] { this.exhibitorId });
                if (themeBlockCursor.moveToFirst()) {
                    customThemeblock = themeBlockCursor.getString(0);
                }

                // The block is used only when it is non-empty text that parses as JSON with a
                // "content" string.
                if (customThemeblock != null && customThemeblock.length() > 0) {
                    try {
                        JSONObject themeBlock = new JSONObject(customThemeblock);
                        if (themeBlock.has("content")) {
                            tpl.assign("THEMEBLOCK", themeBlock.getString("content"));
                            tpl.parse("main.themeblock");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        JSONObject showThemeSettings = null;
        // A JSONException here, for example when the show record has no "features" object, skips
        // only the show block. Any exhibitor block already parsed above stays in the template.
        try {
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");

            if (showFeatures.has("themeSettings")) {
                showThemeSettings = showFeatures.getJSONObject("themeSettings");
            }

            // The show block needs both a "themeBlock" entry and a non-empty "themeSettings"
            // object.
            if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
                JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
                if (showThemeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tpl;
    }
    
    /**
     * Builds the full path of a category by recursing up parentId links, translating each level's
     * name. For example, category C whose parent P has no parent yields "P > C". It returns null
     * when the id has no row.
     */
    private String getCategoryById(String catServerId) {
        QueryResults catCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, parentId FROM categories WHERE serverId = ?", new String[] {catServerId});
        String categoryName = null;
        
        if (catCursor.moveToFirst()) {
            String parentId = catCursor.getString(1);
            // The ancestor path is computed first and the separator appended, so the current name
            // lands after it.
            if (parentId != null && parentId.length() > 0) {
                categoryName = getCategoryById(parentId);
                categoryName += " > ";
            }
            
            // If this level's name is null, the result is the ancestor path with a trailing " > ",
            // or null at the root.
            String parentName = catCursor.getString(catCursor.getColumnIndex("name"));
            if (parentName != null) {
                parentName = Utils.getTranslation(activity, "name", parentName, language, catServerId);

                if (categoryName == null) {
                    categoryName = parentName;
                } else {
                    categoryName += parentName;
                }
            }
        }
        
        return categoryName;
    }

    /**
     * Pairs a product with its bookmark state so products can be sorted before rendering.
     */
    private class ExhibitorProduct implements Comparable {
        boolean bookmarked;
        Product product;

        /**
         * Products with the same bookmark flag compare by name using HumanComparer. Otherwise the
         * bookmarked one sorts first: this bookmarked and other not returns -1, and the reverse
         * returns 1.
         */
        public int compareTo(Object o) {
            ExhibitorProduct other = (ExhibitorProduct) o;
            boolean bookmarked = this.bookmarked;

            if (bookmarked == other.bookmarked) {
                return HumanComparer.compareStringTo(this.product.name, other.product.name);
            } else if (other.bookmarked == bookmarked) {
                return 0;
            } else if (other.bookmarked) {
                return 1;
            } else {
                return -1;
            }
        }
    }
	
	/**
	 * Loads every piece of exhibitor data in doInBackground and returns the finished page HTML, or
	 * null when the exhibitor cannot be loaded. onPostExecute then shows the page on the main
	 * thread.
	 */
	private class InitializeExhibitorTask extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
		    // Runs on the main thread before doInBackground starts, so the loading dialog appears
		    // first.
		    showLoadingDialog();
		}
		
		protected void onPostExecute(String html) {
			 // A null result means the exhibitor row was not found or failed to load. Only the
			 // dialog is dismissed, and the sidebar and detail interface are not marked loaded.
			 if (webView != null && html != null) {
                 webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                 // Exposes a GenericJavascriptInterface to the page's script under the name
                 // "Android".
                 webView.addJavascriptInterface(new GenericJavascriptInterface(activity, ExhibitorDetailFragment.this.webView), "Android");

                 sidebar.setTemplateLoaded(activity);
                 detailInterface.setTemplateLoaded(activity);
                 ExhibitorDetailFragment.this.rebuildActionBarMenuItems();
                 // The states below are applied through JavaScript in the page, so they are posted
                 // one second after the HTML load starts rather than immediately. Posting them
                 // this way also keeps them on the main thread.
                 Handler handler = new Handler();
                 handler.postDelayed(new Runnable() {
                	 public void run() {
                		 ExhibitorDetailFragment.this.updateProductBookmarks();
                		 ExhibitorDetailFragment.this.updateBookmarkUI();
                		 ExhibitorDetailFragment.this.updateVisitedUI();
                		 ExhibitorDetailFragment.this.handleHandouts();
                	 }
                 }, 1000);
             } else {
                 dismissProgressDialog();
             }
		}
		
		protected String doInBackground(Void... params) {
			// Also registers this fragment as the URL listener, so link taps in the coming page
			// reach overrideUrl.
			ExhibitorDetailFragment.this.setActionBarTitle(SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
			ExhibitorDetailFragment.this.setURLListener(ExhibitorDetailFragment.this);

			// The format is fetched fresh and given the show's time zone, so event times print in
			// show time, not device time.
			ExhibitorDetailFragment.this.dateTimeFormat = Utils.getDateTimeFormat(ExhibitorDetailFragment.this.activity);
			ExhibitorDetailFragment.this.dateTimeFormat.setTimeZone(FMDatabase.getTimeZone(ExhibitorDetailFragment.this.activity));

			ExhibitorDetailFragment.this.detailInterface = new DetailInterface(ExhibitorDetailFragment.this.activity, ExhibitorDetailFragment.this.webView);
		
			Bundle extras = ExhibitorDetailFragment.this.getArguments();
	        // The argument must hold "id"; handleExhibitorAction builds fragments that way.
	        ExhibitorDetailFragment.this.exhibitorId = extras.getString("id");

			ExhibitorDetailFragment.this.language = SyncEngine.getLanguage(ExhibitorDetailFragment.this.activity);
		
	        CoreAppsDatabase db = CoreAppsDatabase.getInstance(ExhibitorDetailFragment.this.activity);
	        ExhibitorDetailFragment.this.handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(ExhibitorDetailFragment.this.activity, "exhibitor");
		
	        try {
	            // Any exception during the load is reported silently and leaves exhibitor null,
	            // which the next check turns into a null result.
	            ExhibitorDetailFragment.this.exhibitor = db.load(Exhibitor.class, "serverId = ?", new String[] { exhibitorId });
				ExhibitorDetailFragment.this.exhibitorName = exhibitor.name;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            FMApplication.handleSilentException(ex);
	        }
			
			if (ExhibitorDetailFragment.this.exhibitor == null) {
				return null;
			}

			System.out.println("Found Exhibitor with serverId " +
					ExhibitorDetailFragment.this.exhibitor.serverId);
			// Only a non-null survey_id value counts; with no such row the id is reset to empty.
			QueryResults surveyAttribs = FMDatabase.getDatabase(ExhibitorDetailFragment.this.activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND name = ? AND value IS NOT NULL", new String[] {ExhibitorDetailFragment.this.exhibitorId, "survey_id"});
			if (surveyAttribs.moveToFirst() == true) {
				ExhibitorDetailFragment.this.exhibitorSurveyId = surveyAttribs.getString(0);
			} else {
				ExhibitorDetailFragment.this.exhibitorSurveyId = "";
			}
			
			List<Event> events = null;
	        try {
				// Events linked to the exhibitor, sorted by date. A query failure leaves the list
				// null, which skips the events section.
				events = db.query(Event.class, "exhibitorId = ? ", new String[] { ExhibitorDetailFragment.this.exhibitor.serverId }, null, "date");
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            FMApplication.handleSilentException(ex);
	        }

			List<Handout> exhibitorHandouts = null;
	        try {
				// Only handouts inside their visibility window are listed. Both bounds use the
				// current time in epoch seconds, for example now=1000: holdUntil 900 with
				// removeAfter 2000 is shown, but holdUntil 1000 is not, because the comparison is
				// strict.
				String getHandoutsQuery = "handouts.assignedId = ? AND handouts.assignedType = 'exhibitor' AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)";

				String[] getHandoutsArgs = { ExhibitorDetailFragment.this.exhibitorId, Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000) };
				exhibitorHandouts = db.query(Handout.class, getHandoutsQuery, getHandoutsArgs, null, "sortText, title COLLATE NOCASE");
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            FMApplication.handleSilentException(ex);
	        }
			
	        try {
	            // The inner join on places drops any booth whose place row is missing. The
	            // ordering decides which booth becomes the first one below.
	            String boothQuery = "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId " + "INNER JOIN places ON places.serverId = booths.placeId WHERE boothAssignments.assignedId = ? ORDER BY places.name, booths.number COLLATE NOCASE";
	            String[] getBoothArgs = { ExhibitorDetailFragment.this.exhibitorId };
	            ExhibitorDetailFragment.this.boothArrayList = CoreAppsDatabase.getInstance(ExhibitorDetailFragment.this.activity).rawQuery(Booth.class, boothQuery, getBoothArgs);

	            // With no booths, the two first-booth fields keep their previous values, which are
	            // null on a fresh fragment.
	            if (boothArrayList.size() > 0) {
	                ExhibitorDetailFragment.this.largestBoothServerId = boothArrayList.get(0).serverId;
	                ExhibitorDetailFragment.this.largestBoothPlaceServerId = boothArrayList.get(0).placeId;
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            FMApplication.handleSilentException(ex);
	        }

			List<Video> exhibitorVideos = null;
	        try {
				// Only mp4 formats are joined in, so a video without an mp4 format is omitted, and
				// a video with several mp4 rows appears once per row.
				String videoQuery = "SELECT videos.serverId, videos.title, vf.url as sourceUrl, videos.thumbnail FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE vf.type = 'mp4' AND assignedId = ? ORDER BY title COLLATE NOCASE";
				String[] getVideoArgs = new String[] { ExhibitorDetailFragment.this.exhibitorId };
				exhibitorVideos = db.rawQuery(Video.class, videoQuery, getVideoArgs);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            FMApplication.handleSilentException(ex);
	        }

			// Visible, non-null attributes become rows of the about table. The attribute named
			// with the localized "Booth" caption is excluded here because it is rendered in the
			// booth list instead.
			QueryResults exhibitorAttribs = FMDatabase.getDatabase(ExhibitorDetailFragment.this.activity).rawQuery("SELECT name, value FROM objectAttributes WHERE objectId = ? AND objectType = 'exhibitor' AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL AND name is not ?", new String[] {ExhibitorDetailFragment.this.exhibitorId, SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Booth", "Booth", CAPTION_CONTEXT)});
	
			products = new ArrayList<ExhibitorProduct>();
	        try {
				// A query failure is reported silently and leaves products empty, so the products
				// list and its stars are skipped.
				List<Product> exhibitorProducts = db.query(Product.class, "exhibitorId = ?", new String[] {ExhibitorDetailFragment.this.exhibitorId}, null, "sortText, upper(name)");
				for (Product p : exhibitorProducts) {
					ExhibitorProduct product = new ExhibitorProduct();
					product.product = p;
					// Bookmark state is read from the user database per product, so the sort below
					// can put bookmarked products first.
					product.bookmarked = UserDatabase.isProductBookmarked(ExhibitorDetailFragment.this.activity, p.serverId);
					products.add(product);
				}
				// Sorting with ExhibitorProduct.compareTo replaces the query's sortText order:
				// bookmarked first, then by name.
				Collections.sort(products);
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}

			Template tpl = FMTemplateTheme.getTemplate(ExhibitorDetailFragment.this.activity, CAPTION_CONTEXT, null, ExhibitorDetailFragment.this.exhibitor.serverId);
	        tpl.assign("DETAILTYPE", "exhibitor");

	        // Only non-hidden categories, ordered by sortText then name; each row carries the name
	        // and server id.
	        QueryResults exhibitorCategories = FMDatabase.getDatabase(ExhibitorDetailFragment.this.activity).rawQuery("SELECT c.name, c.serverId FROM categoryAssignments ec, " + "categories c WHERE ec.assignedId = ? AND ec.assignedType = 'exhibitor' AND " + "ec.categoryId = c.serverId AND c.hidden = 0 ORDER BY c.sortText, c.name", new String [] { ExhibitorDetailFragment.this.exhibitor.serverId });
	
			ExhibitorDetailFragment.this.setTimedId(ExhibitorDetailFragment.this.exhibitor.serverId);
			
	        try {
				// The sidebar shares the page template, and its URLs can use the {SERVERID} and
				// {URLSCHEME} variables set here.
				ExhibitorDetailFragment.this.sidebar = new TemplateSidebar(ExhibitorDetailFragment.this.activity, tpl, "exhibitor", ExhibitorDetailFragment.this.webView);
				ExhibitorDetailFragment.this.sidebar.setUrlVariable("SERVERID", ExhibitorDetailFragment.this.exhibitor.serverId);
				ExhibitorDetailFragment.this.sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity));
	
	            // A bookmarked exhibitor starts with the toggled title and class, so the button
	            // already reflects saved state before the delayed updateBookmarkUI runs.
	            if (UserDatabase.isExhibitorBookmarked(ExhibitorDetailFragment.this.activity, ExhibitorDetailFragment.this.exhibitor.serverId)) {
	                ExhibitorDetailFragment.this.sidebar.addTitleOverride("add_favorite", ExhibitorDetailFragment.this.sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
					ExhibitorDetailFragment.this.sidebar.addClassOverride("add_favorite", "toggled");
	            }
	            if (UserDatabase.isExhibitorVisited(ExhibitorDetailFragment.this.activity, ExhibitorDetailFragment.this.exhibitor.serverId)) {
					ExhibitorDetailFragment.this.sidebar.addClassOverride("mark_visited", "toggled");
	            }
				// The visited button is shown unless the hideVisitedButton feature is enabled,
				// which defaults to off.
				ExhibitorDetailFragment.this.sidebar.setVisible("mark_visited", !SyncEngine.isFeatureEnabled(ExhibitorDetailFragment.this.activity, "hideVisitedButton", false));
	            
				ExhibitorDetailFragment.this.sidebar.setVisible("edit_notes", SyncEngine.isFeatureEnabled(ExhibitorDetailFragment.this.activity, "exhibitorNotes", true));
				
				// Directions are offered only when a first booth exists. The link goes to
				// exhibitorSearch, which routes to largestBoothServerId.
				if (ExhibitorDetailFragment.this.largestBoothServerId != null) {
					ExhibitorDetailFragment.this.sidebar.setUrlOverride("get_directions", "{URLSCHEME}://exhibitorSearch?endBooth={BOOTHID}");
                } else {
					ExhibitorDetailFragment.this.sidebar.setVisible("get_directions", false);
                }
	            
	            if (ExhibitorDetailFragment.this.boothArrayList.size() == 1) {
	                Booth booth = boothArrayList.get(0);
					ExhibitorDetailFragment.this.sidebar.setUrlOverride("see_booth", SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity) + "://map?map=" + booth.placeId +
							"&booth=" + booth.serverId + "&exhibitor=" + ExhibitorDetailFragment.this.exhibitor.serverId);
	            } else if (ExhibitorDetailFragment.this.boothArrayList.size() > 1) {
					ExhibitorDetailFragment.this.sidebar.setUrlOverride("see_booth", "selectbooth://");
				} else {
					ExhibitorDetailFragment.this.sidebar.setVisible("see_booth", false);
				}

				String showSurveyId = SyncEngine.getExhibitorSurveyId(ExhibitorDetailFragment.this.activity);

				// Rating stays visible if either the exhibitor's own survey id or the show-wide
				// one is non-empty.
				if ( (exhibitorSurveyId == null || exhibitorSurveyId.isEmpty())
					&& (showSurveyId == null || showSurveyId.isEmpty()) ) {
					ExhibitorDetailFragment.this.sidebar.setVisible("rate_exhibitor", false);
                }

				boolean canRequestMeetings = false;
				// The && order matters: hasValidMeetingAvailability fills staffAttendeeIds before
				// isDeviceLinkedToExhibitor reads it. Meetings are offered only when approved, at
				// least one staff member has slots, and this device is not linked to the
				// exhibitor.
				if (ExhibitorDetailFragment.this.exhibitor.meetingsApproved == 1 && hasValidMeetingAvailability() && !isDeviceLinkedToExhibitor()) {
					canRequestMeetings = true;
				}
				if (canRequestMeetings == false) {
					ExhibitorDetailFragment.this.sidebar.setVisible("request_meeting", false);
				}

                // Parsing runs after every title, class, URL and visibility override above is set,
                // so all of them take effect.
                ExhibitorDetailFragment.this.sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception ex) {
			    ex.printStackTrace();
			    Rollbar.reportException(ex);
			}
	
	        try {
		        boolean exhibitorHasLogo = false;
		        // A cached local copy of the logo is preferred. Otherwise the remote URL is used
		        // and caching starts, so later loads can use the local copy.
		        if(ExhibitorDetailFragment.this.exhibitor.logoUrl != null) {
					Uri logoUrl = ImageCaching.localURLForURL(ExhibitorDetailFragment.this.activity, ExhibitorDetailFragment.this.exhibitor.logoUrl, false);
					
					if(logoUrl != null) {
						tpl.assign("LOGOURL", logoUrl.toString());
					} else {
						tpl.assign("LOGOURL", ExhibitorDetailFragment.this.exhibitor.logoUrl);
						ImageCaching.cacheURL(ExhibitorDetailFragment.this.activity, ExhibitorDetailFragment.this.exhibitor.logoUrl, null);
					}
					
					tpl.parse("main.header.logo");
		        	exhibitorHasLogo = true;
		        }

		        // The name heading is left out only when hideNameIfLogo is 1 and a logo was
		        // rendered. A flag of 1 with no logo, or any other flag value, still shows the
		        // name.
		        if (ExhibitorDetailFragment.this.exhibitor.hideNameIfLogo != null && ExhibitorDetailFragment.this.exhibitor.hideNameIfLogo == 1) {
		            if (exhibitorHasLogo == false) {
		                tpl.assign("NAME", getTranslation("name", exhibitor.name));
						tpl.parse("main.header.heading");
		            }
		        } else {
					tpl.assign("NAME", getTranslation("name", exhibitor.name));
					tpl.parse("main.header.heading");
		        }

				// The header block is parsed after its logo and heading children, so whichever of
				// them were parsed are included.
				tpl.parse("main.header");
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            Rollbar.reportException(ex);
	        }
			
    		// hasAbout collects whether attributes, booths or the description produced anything,
    		// and decides whether the about section is emitted at all.
    		boolean hasBooths = false;
    		boolean hasAbout = false;
	        
	        try {
		        if (exhibitorAttribs.getCount() > 0) {
		            // The cursor starts before the first row, so moveToNext visits every row.
		            // Values that are empty are skipped without a row.
		            while(exhibitorAttribs.moveToNext()) {
		                String attribValue = exhibitorAttribs.getString(1);
		                if (attribValue != null && !attribValue.isEmpty()) {
		                	tpl.assign("NAME", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, exhibitorAttribs.getString(0), exhibitorAttribs.getString(0), CAPTION_CONTEXT));
		                	// http and https values become links, with the value HTML-encoded for
		                	// both the href and the text. Other values are inserted as they are.
		                	if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
		                		String encodedValue = TextUtils.htmlEncode(attribValue);
		                		attribValue = "<a href=\"" + encodedValue + "\">" + encodedValue + "</a>";
		                		tpl.assign("VALUE", attribValue);
		                	} else if (attribValue.toLowerCase().startsWith("mailto:")) {
		                		// The link text drops the seven-character "mailto:" prefix, so
		                		// "mailto:X" displays as "X".
		                		attribValue = "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue.substring(7)) + "</a>";
		                		tpl.assign("VALUE", attribValue);
		                	} else {
		                		tpl.assign("VALUE", attribValue);
		                	}

		                	// Each attribute becomes one table row. The table and its item are
		                	// parsed once after the loop, and only if at least one row was added.
		                	tpl.parse("main.content.section.item.table.table_row");
    		                hasAbout = true;
		                }
		            }
    		        if (hasAbout) {
						tpl.parse("main.content.section.item.table");
						tpl.parse("main.content.section.item");
    		        }
		        }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            Rollbar.reportException(ex);
	        }
	        
	        try {
	            // Each booth becomes a link to the map URL for its place and booth, tagged with
	            // the exhibitor.
	            for (Booth booth : boothArrayList) {
					tpl.assign("URL", SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity) + "://map?map=" + booth.placeId +
							"&booth=" + booth.serverId + "&exhibitor=" + ExhibitorDetailFragment.this.exhibitor.serverId);
					tpl.assign("TEXT", booth.number);
					tpl.parse("main.content.section.item.booths.boothlink");
    		        hasBooths = true;
	            }
	
	            String objectType = "exhibitor";
				// The attribute named with the localized "Booth" caption is shown here as plain
				// booth text. The about query above excluded it so it does not appear twice.
				QueryResults exhibitorAttriBooths = FMDatabase.getDatabase(ExhibitorDetailFragment.this.activity).rawQuery("SELECT value FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = '" + objectType +"'", new String[] {SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Booth", "Booth", CAPTION_CONTEXT), ExhibitorDetailFragment.this.exhibitorId});
				while (exhibitorAttriBooths.moveToNext()) {
	                String attribValue = exhibitorAttriBooths.getString(exhibitorAttriBooths.getColumnIndex("value"));
					tpl.assign("TEXT", attribValue);
					tpl.parse("main.content.section.item.booths.boothtext");
    		        hasBooths = true;
	            }

    		    // Booth content also counts toward the about section, so an exhibitor with booths
    		    // but no description still gets one.
    		    if (hasBooths) {
    		        hasAbout = true;
					tpl.parse("main.content.section.item.booths");
					tpl.parse("main.content.section.item");
    		    }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            Rollbar.reportException(ex);
	        }

	        
	        try {
		        // A blank or whitespace-only description adds nothing. Otherwise the translated
		        // text is converted to HTML under an "About" heading.
		        if(ExhibitorDetailFragment.this.exhibitor.description != null && ExhibitorDetailFragment.this.exhibitor.description.trim().length() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "About", "About", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");

		        	String description = getTranslation("description", ExhibitorDetailFragment.this.exhibitor.description);
		        	
  					tpl.assign("TEXT", Utils.convertPlainTextToHtml(ExhibitorDetailFragment.this.activity, description, 14));
					tpl.parse("main.content.section.item.paragraph");
			        
					tpl.parse("main.content.section.item");
    		        hasAbout = true;
		        }
		        
		        // One about section wraps every item parsed above, whether from attributes, booths
		        // or the description.
		        if (hasAbout) {
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.parse("main.content.section");
    		    }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            Rollbar.reportException(ex);
	        }
	        
	        boolean hasContacts = false;
	        
	        
	        try {
		        // Each non-blank contact field is translated and parsed into its own sub-block.
		        // Any one of them sets hasContacts, which adds the section after the last field.
		        if(ExhibitorDetailFragment.this.exhibitor.contactName != null && ExhibitorDetailFragment.this.exhibitor.contactName.trim().length() > 0) {
		        	hasContacts = true;
		        	
	                String contactName = getTranslation("person_name", ExhibitorDetailFragment.this.exhibitor.contactName);

					tpl.assign("CONTACTNAME", contactName);
					tpl.parse("main.content.section.item.contact.contact_name");
		        }
		        
		        if(ExhibitorDetailFragment.this.exhibitor.contactTitle != null && ExhibitorDetailFragment.this.exhibitor.contactTitle.trim().length() > 0) {
		        	hasContacts = true;
		        	
	                String contactTitle = getTranslation("person_title", ExhibitorDetailFragment.this.exhibitor.contactTitle);

					tpl.assign("CONTACTTITLE", contactTitle);
					tpl.parse("main.content.section.item.contact.contact_title");
		        }
		        
		        if(ExhibitorDetailFragment.this.exhibitor.email != null && ExhibitorDetailFragment.this.exhibitor.email.trim().length() > 0) {
		        	hasContacts = true;
		        	
		        	String email = getTranslation("email", ExhibitorDetailFragment.this.exhibitor.email);
		        	
					tpl.assign("CONTACTEMAIL", email);
					tpl.parse("main.content.section.item.contact.contact_email");
		        }
		        
		        if(ExhibitorDetailFragment.this.exhibitor.website != null && ExhibitorDetailFragment.this.exhibitor.website.trim().length() > 0) {
		        	hasContacts = true;
		        	
		        	String website = getTranslation("website", ExhibitorDetailFragment.this.exhibitor.website);
		        	website = website.replaceAll("http://", "");
		        	
		        	String websiteUrl;
		        	if (!website.startsWith("http")) {
		        		websiteUrl = "http://" + website;
		        	} else {
		        		websiteUrl = website;
		        	}

					tpl.assign("CONTACTWEBSITEURL", websiteUrl);
					tpl.assign("CONTACTWEBSITE", website);
					tpl.parse("main.content.section.item.contact.contact_website");
		        }
		        
		        if(ExhibitorDetailFragment.this.exhibitor.address != null && ExhibitorDetailFragment.this.exhibitor.address.trim().length() > 0) {
		        	hasContacts = true;
		        	
		        	// The address is built from placeholder parts A, C, S, Z and N as "A\nC, S
		        	// Z\nN". A line break is added before the city line only when city, state or
		        	// zip is non-blank, so with only a state it becomes "A\n, S".
		        	StringBuilder address = new StringBuilder(getTranslation("address", ExhibitorDetailFragment.this.exhibitor.address));
		        	
					if (ExhibitorDetailFragment.this.exhibitor.city != null && !ExhibitorDetailFragment.this.exhibitor.city.trim().isEmpty() ||
							ExhibitorDetailFragment.this.exhibitor.state != null && !ExhibitorDetailFragment.this.exhibitor.state.trim().isEmpty() ||
							ExhibitorDetailFragment.this.exhibitor.zip != null && !ExhibitorDetailFragment.this.exhibitor.zip.trim().isEmpty()) {
		        		address.append("\n");
		        	}
		        	
					if(ExhibitorDetailFragment.this.exhibitor.city != null && ExhibitorDetailFragment.this.exhibitor.city.trim().length() > 0) {
		        		address.append(ExhibitorDetailFragment.this.exhibitor.city);
		        	}
		        	
					if(ExhibitorDetailFragment.this.exhibitor.state != null && ExhibitorDetailFragment.this.exhibitor.state.trim().length() > 0) {
		        		address.append(", " + ExhibitorDetailFragment.this.exhibitor.state);
		        	}
		        	
					if(ExhibitorDetailFragment.this.exhibitor.zip != null && ExhibitorDetailFragment.this.exhibitor.zip.trim().length() > 0) {
		        		address.append(" " + ExhibitorDetailFragment.this.exhibitor.zip);
		        	}
		        	
					if(ExhibitorDetailFragment.this.exhibitor.country != null && ExhibitorDetailFragment.this.exhibitor.country.trim().length() > 0) {
		        		address.append("\n" + ExhibitorDetailFragment.this.exhibitor.country);
		        	}
		        	
					tpl.assign("CONTACTADDRESS", address.toString());
					// The map link searches for the whole address text, URI-encoded, line breaks
					// included.
					tpl.assign("CONTACTADDRESSURL", "http://maps.google.com/maps/?q=" + Uri.encode(address.toString()));
					tpl.parse("main.content.section.item.contact.contact_address");
		        }
		        
		        if(ExhibitorDetailFragment.this.exhibitor.phone != null && ExhibitorDetailFragment.this.exhibitor.phone.trim().length() > 0) {
		        	hasContacts = true;
		        	
					// The stored phone is the translated value with spaces removed. overrideUrl
					// later matches "tel:" links against it.
					ExhibitorDetailFragment.this.phone = getTranslation("phone", ExhibitorDetailFragment.this.exhibitor.phone).replaceAll(" ", "");
					
					tpl.assign("CONTACTPHONE", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, ExhibitorDetailFragment.this.phone, ExhibitorDetailFragment.this.phone, CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.contact.contact_phone");
		        }
		        
		        if(ExhibitorDetailFragment.this.exhibitor.fax != null && ExhibitorDetailFragment.this.exhibitor.fax.trim().length() > 0) {
		        	hasContacts = true;
		        	
		        	String fax = getTranslation("fax", ExhibitorDetailFragment.this.exhibitor.fax);
		        	
					tpl.assign("CONTACTFAX", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, fax, fax, CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.contact.contact_fax");
		        }
		        
		        // The heading, contact block, item and section are parsed in that order, so the
		        // section wraps everything collected above.
		        if(hasContacts) {
					tpl.assign("TEXT", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Contact", "Contact", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item.contact");
					tpl.parse("main.content.section.item");
					
					tpl.assign("SECTIONCLASS", "section-contact");
					tpl.parse("main.content.section");
		        }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            Rollbar.reportException(ex);
	        }
	        
	        if (exhibitorCategories.getCount() > 0) {
	            try {
					tpl.assign("TEXT", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Categories", "Categories", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
	                while (exhibitorCategories.moveToNext()) {
						tpl.assign("ITEMURL", "exhibitorcategory://" + exhibitorCategories.getString(1));
						// The line shows the full ancestor path from getCategoryById rather than
						// just the category's own name.
						tpl.assign("LINEONE", getCategoryById(exhibitorCategories.getString(1)));
						tpl.parse("main.content.section.item.list.list_item.lineone");

						tpl.parse("main.content.section.item.list.list_item");
	                }
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-categories");
					tpl.parse("main.content.section");
	            } catch (Exception ex) {
	                ex.printStackTrace();
	                Rollbar.reportException(ex);
	            }
			}
	        
	        if (events != null && events.size() > 0 ) {
	            try {
					tpl.assign("TEXT", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Exhibitor Events", "Exhibitor Events", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
	            	
	                for (Event event : events) {
						tpl.assign("ITEMURL", "event://" + event.serverId);
						// The title is inserted as raw HTML next to the formatted date, each in
						// its own div.
						tpl.assign("LINEONE", "<div>" + event.title + "</div><div>" + ExhibitorDetailFragment.this.dateTimeFormat.format(event.date) + "</div>");
						tpl.parse("main.content.section.item.list.list_item.lineone");

						tpl.parse("main.content.section.item.list.list_item");
	                }
	                
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-events");
					tpl.parse("main.content.section");
	            } catch (Exception ex) {
	                ex.printStackTrace();
	                Rollbar.reportException(ex);
	            }	
			}
			
	        // The resources section appears when any of videos, handouts or products is non-empty.
	        // Its heading item is parsed first and the sub-lists follow as accordion items.
	        if ((exhibitorHandouts != null && exhibitorHandouts.size() > 0) || 
					(exhibitorVideos != null && exhibitorVideos.size() > 0) ||
					(products != null && products.size() > 0)) {
				tpl.assign("TEXT", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Resources", "Resources", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
	            tpl.parse("main.content.section.item");
				tpl.assign("SECTIONID", "resources");

				if (exhibitorVideos != null && exhibitorVideos.size() > 0) {
				    try {
						// The accordion title shows the count, for example "Videos (3)".
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Videos", "Videos", CAPTION_CONTEXT) + " (" + exhibitorVideos.size() + ")");
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.assign("LISTCLASS", "btn_list-accordion");
						tpl.assign("IID", "videos");
			            for (Video video : exhibitorVideos) {
			            	// A cached thumbnail replaces the remote URL on the video object. An
			            	// uncached one starts caching and is shown from the remote URL for
			            	// now.
			            	if (video.thumbnail != null) {
				            	Uri thumbnail = ImageCaching.localURLForURL(ExhibitorDetailFragment.this.activity, video.thumbnail, false);
				            	if (thumbnail != null) {
				            		video.thumbnail = thumbnail.toString();
				            	} else {
				            		ImageCaching.cacheURL(ExhibitorDetailFragment.this.activity, video.thumbnail, null);
				            	}

								tpl.assign("THUMBURL", video.thumbnail);
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
			            	}
			                
							tpl.assign("ITEMID", video.serverId);
							tpl.assign("LINEONE", video.title);
							tpl.parse("main.content.section.item.list.list_item.lineone");
			                
			                // Has the video already been downloaded?
			                Cursor handoutDownloaded = UserDatabase.getDatabase(ExhibitorDetailFragment.this.activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String [] {video.sourceUrl});
			                // Any matching userDownloads row marks the video as disclosed,
			                // whatever its completed value; handouts below require completed == 1.
			                if (handoutDownloaded.moveToFirst() == true) {
								tpl.assign("BTNCLASS", "disclosed");
			                } else {
								tpl.assign("BTNCLASS", "download");
			                }
			                handoutDownloaded.close();

			            	// Source URL, exhibitor name and title are URI-encoded, so characters
			            	// such as & or spaces in them cannot break the query string.
			            	String url = SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity) + "://video?type=exhibitor&url=" + Uri.encode(video.sourceUrl) + "&videoId="
			                            + video.serverId + "&exhibitorId=" + ExhibitorDetailFragment.this.exhibitor.serverId + "&exhibitorName=" + Uri.encode(ExhibitorDetailFragment.this.exhibitor.name) + "&name=" + Uri.encode(video.title);

							tpl.assign("ITEMURL", url);
							tpl.parse("main.content.section.item.list.list_item");
			            }
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
				    } catch (Exception ex) {
				        ex.printStackTrace();
				        Rollbar.reportException(ex);
				    }
					// IID is cleared after the list so the next list's accordion button does not
					// pick up "videos".
					tpl.assign("IID", "");
				}
	            
				if (exhibitorHandouts != null && exhibitorHandouts.size() > 0) {
	                try {
						tpl.assign("IID", "handouts");
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Handouts", "Handouts", CAPTION_CONTEXT) + " (" + exhibitorHandouts.size() + ")");
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.assign("LISTCLASS", "btn_list-accordion");
	                    for (Handout handout : exhibitorHandouts) {
							tpl.assign("IID", "handouts");
	                        boolean downloadComplete = false;
	                        // Looked up by exhibitor and handout id. Only a row with completed ==
	                        // 1 shows as disclosed; a row with another value, or no row, shows the
	                        // download button.
	                        Cursor c = UserDatabase.getDatabase(ExhibitorDetailFragment.this.activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String [] {ExhibitorDetailFragment.this.exhibitor.serverId, handout.serverId});
	                        
	                        if (c.moveToFirst() == true)
	                        {
	                            if (c.getInt(0) == 1) {
	                            	downloadComplete = true;
	                            } else {
	                            	downloadComplete = false;
	                            }
	                        }
	                        c.close();
	                        
	                        if (downloadComplete == true) {
	    						tpl.assign("BTNCLASS", "disclosed");
	                        } else {
	    						tpl.assign("BTNCLASS", "download");
	                        }

							tpl.assign("ITEMID", handout.serverId);
							tpl.assign("LINEONE", handout.title);
							tpl.parse("main.content.section.item.list.list_item.lineone");

	                        String url = SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity) + "://handout?type=exhibitor&url=" + Uri.encode(handout.url) + "&exhibitorId="
	                                + ExhibitorDetailFragment.this.exhibitor.serverId + "&handoutId=";
	                        
	                        // Handouts that have user notes get the notes adornment, parsed inner
	                        // block first.
	                        if (handoutsWithNotes.contains(handout.serverId)) {
								tpl.parse("main.content.section.item.list.list_item.adornments.notes");
								tpl.parse("main.content.section.item.list.list_item.adornments");
	                        }

							tpl.assign("ITEMURL", url);
							tpl.parse("main.content.section.item.list.list_item");
	                    }
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                    Rollbar.reportException(ex);
	                }
					tpl.assign("IID", "");
				}
	            
	            if (products.size() > 0) {
	                try {
		            	tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "Products", "Products", CAPTION_CONTEXT) + " (" + products.size() + ")");
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.assign("LISTCLASS", "btn_list-accordion");
		                tpl.assign("IID", "products");

	                    for (ExhibitorProduct p : products) {
							// Every product row gets a visible favourite star whose link toggles
							// that product's bookmark through productBookmarkToggle.
							tpl.assign("FAVVISIBLE", "visible");
							tpl.assign("OBJECTFAVURL", SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity) + "://productBookmarkToggle?product=" + p.product.serverId);
							tpl.assign("ITEMID", p.product.serverId);
							tpl.assign("BTNCLASS", "");
	
	                        if (p.product.imageUrl != null && p.product.imageUrl.length() > 0) {
	                        	Uri cachedUrl = ImageCaching.localURLForURL(ExhibitorDetailFragment.this.activity, p.product.imageUrl, false);
	                        	// An uncached image has its THUMBURL assigned inside the
	                        	// connectivity callback. With a connection and no captive portal,
	                        	// caching starts and the remote URL is used; otherwise the value
	                        	// is empty.
	                        	if (cachedUrl == null) {
		                			final String productUrl = p.product.imageUrl;
		                            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
										public void onConnectionDetermined(boolean connected, boolean captured) {
											if (connected == true && captured == false) {
												ImageCaching.cacheURL(ExhibitorDetailFragment.this.activity, productUrl, null);
												tpl.assign("THUMBURL", productUrl);
		                                    } else {
												tpl.assign("THUMBURL", "");
		                                    }
		                                }
		                            });
	                        	} else {
									tpl.assign("THUMBURL", cachedUrl.toString());
	                        	}
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
	                        }
	                        
							tpl.assign("LINEONE", Utils.getTranslation(ExhibitorDetailFragment.this.activity, "name", p.product.name, language, p.product.serverId));
							tpl.assign("LINETWO", p.product.description);
							tpl.parse("main.content.section.item.list.list_item.lineone");

	                        String description = Utils.getTranslation(ExhibitorDetailFragment.this.activity, "description", p.product.description, language, p.product.serverId);
	                        try {
		                        // Descriptions of 110 characters or more are cut at the last space
		                        // within characters 100 to 109, and "..." is added. A space at
		                        // index 105 keeps 105 characters; with no space there, lastIndexOf
		                        // returns -1, so 99 characters are kept.
		                        if (description != null && description.length() >= 110) {
		                            int truncatePos = description.substring(100,110).lastIndexOf(" ") + 100;
		                            description = description.substring(0, truncatePos) + "...";
		                        }
	                        } catch (StringIndexOutOfBoundsException e) {
	                        	e.printStackTrace();
	                        }
							tpl.assign("LINETWO", description);
							tpl.parse("main.content.section.item.list.list_item.linetwo");

							tpl.assign("ITEMURL", SyncEngine.urlscheme(ExhibitorDetailFragment.this.activity) + "://product?product=" + p.product.serverId);
							tpl.parse("main.content.section.item.list.list_item");
	                    }
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
						tpl.assign("IID", "");
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                    Rollbar.reportException(ex);
	                }
				}


				// The section is parsed once after all three lists. Class and id are cleared
				// afterwards so no later parse carries them.
				tpl.assign("SECTIONCLASS", "section-resources");
				tpl.parse("main.content.section");
	
				tpl.assign("SECTIONCLASS", "");
				tpl.assign("SECTIONID", "");
			}
			
	        tpl.parse("main.content");
			
	        // The page content is closed first, then theme blocks are added, and the base class
	        // finishes the template into HTML.
	        return finishParsingTemplate(parseTheme(tpl));
		}
    }

	@Override
    public void onStart() {
        // The listener is registered only while the fragment is started, so downloadsChanged does
        // not run while it is stopped.
        DownloadsManager.addListener(this);
        super.onStart();
    }

	@Override
    public void onStop() {
        // Unregistering in onStop pairs with the registration in onStart.
        DownloadsManager.removeListener(this);
        super.onStop();
    }
    
    /**
     * Flips the stored bookmark, then refreshes the button and tells the panes activity so other
     * views can update.
     */
    private void toggleBookmark() {
        UserDatabase.toggleExhibitorBookmark(activity, exhibitorId);

        updateBookmarkUI();
		FMPanesActivity.onExhibitorUpdatedUpdated(activity);
    }

    public void updateBookmarkUI() {
        // State is re-read from the user database rather than tracked locally. It is announced by
        // speech and reflected on the sidebar button.
        boolean isBookmarked = UserDatabase.isExhibitorBookmarked(activity, exhibitorId);

        if(isBookmarked == true) {
            speakText("Exhibitor Bookmarked");
		} else {
            speakText("Exhibitor Unbookmarked");
        }

        this.sidebar.toggleButton("add_favorite", isBookmarked, CAPTION_CONTEXT);
    }
    
    /**
     * Same flow as toggleBookmark, but for the visited flag.
     */
    private void toggleVisited() {
        UserDatabase.toggleExhibitorVisited(activity, exhibitorId);

        updateVisitedUI();
		FMPanesActivity.onExhibitorUpdatedUpdated(activity);
    }

	public void updateVisitedUI() {
        // Reads the visited flag, announces it, and toggles the mark_visited sidebar button to
        // match.
        boolean isVisited = UserDatabase.isExhibitorVisited(activity, exhibitorId);

		if (isVisited == true) {
            speakText("Exhibitor Visited");
		} else {
            speakText("Exhibitor UnVisited");
        }

		this.sidebar.toggleButton("mark_visited", isVisited, CAPTION_CONTEXT);
	}
    
    /**
     * Dispatches a tapped page URL. The checks run in order and the first match wins, so a more
     * general prefix placed earlier would shadow a later one. It always returns true, which leaves
     * no URL for the WebView to load itself.
     */
    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);

        HashMap<String, String> parameters = Utils.getUriParameters(this.activity, uri);

        if (url.startsWith("booth://"))
        {
            String [] parts = url.substring("booth://".length()).split(":");
			if (activity != null && activity instanceof FragmentLauncher) {
				Fragment map = PlacesListFragment.handleMapFragmentAction(activity, parts[0], parts[1], true);
				((PanesActivity)activity).addFragment(this, map);
			}
			UserDatabase.logAction(activity, "Locate Exhibitor on Map", this.exhibitorId);
        } else if (url.startsWith("selectbooth://")) {
            // Choice labels are booth numbers in the same order as boothArrayList, so the dialog's
            // index maps straight back to a booth.
            String [] booths = new String[boothArrayList.size()];
            int index = 0;
            
            for (Booth booth : boothArrayList) {
                booths[index++] = booth.number;
            }
            
            final WebView webview = view;
			
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			TextView textView = new TextView(activity);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			int padding = Utils.dpToPx(activity, 5);
			textView.setPadding(padding, padding, padding, padding);
			textView.setText(SyncEngine.localizeString(activity,
					"This exhibitor is located in multiple booths. Which booth would you like to see located on the map?"));
			b.setCustomTitle(textView);
            b.setItems(booths, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    
                    Booth booth = ExhibitorDetailFragment.this.boothArrayList.get(which);
                    
                    String url = SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeId +
                                 "&booth=" + booth.serverId + "&exhibitor=" + exhibitor.serverId;
                    // Re-enters overrideUrl with a map URL. That URL matches none of the earlier
                    // branches, so it reaches the PanesURILauncher fallback.
                    ExhibitorDetailFragment.this.overrideUrl(webview, url);
                }
            });
            
            b.show();
        } else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
            this.toggleBookmark();
        } else if(uri.getHost() != null && uri.getHost().equals("productBookmarkToggle")) {
            // The product id comes from the "product" query parameter that the product star links
            // carry.
            this.handleProductBookmarkToggle(parameters);
        } else if(url.startsWith("event://")) {
            String [] parts = url.substring("event://".length()).split(":");
            System.out.println("Passing eventId of " + parts[0]);
            String eventId = parts[0];
			Fragment fragment = new EventDetailFragment();
			Bundle args = new Bundle();
			args.putString("id", eventId);
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(this, fragment);
			}
        } else if (uri != null && uri.getHost() != null && uri.getHost().equals("rateExhibitor")) {
			try {
				Fragment f = new SurveyFragment();

				Bundle args = new Bundle();
				// The show-wide survey id is the default, replaced by the exhibitor's own survey
				// when one is set. The survey opens only if SurveyFragment reports it as live.
				String surveyId = SyncEngine.getShowRecord(activity).optString("exhibitor_survey_id", "");
				if (exhibitorSurveyId != null && exhibitorSurveyId.isEmpty() == false) {
					surveyId = exhibitorSurveyId;
				}

				if (SurveyFragment.isLiveSurvey(activity, surveyId)) {
					ArrayList<String> surveys = new ArrayList<>();
					surveys.add(surveyId);
					args.putStringArrayList("surveys", surveys);
					args.putString("otherId", exhibitorId);
					f.setArguments(args);
					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity) activity).addFragment(this, f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		} else if (uri != null && uri.getHost() != null && uri.getHost().equals("addToSchedule")) {
            // The edit fragment is given the exhibitor id and opened without this fragment as the
            // anchor, unlike the other branches.
            UserDatabase.logAction(activity, "Exhibitor Added to Schedule", exhibitorId);
            Fragment fragment = new EditEventFragment();
            Bundle args = new Bundle();
            args.putString("exhibitor", exhibitorId);
            args.putBoolean("editable", true);
            args.putBoolean("inSidebar", false);
            args.putBoolean("fromExhibitorDetail", true);
            fragment.setArguments(args);
            if (activity != null && activity instanceof FragmentLauncher) {
            	((PanesActivity)activity).addFragment(fragment);
            }
        } else if (url.startsWith("ift11://")) {
        	// Handled the same as the toggleVisit link below.
        	toggleVisited();
    	} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
    		toggleVisited();
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://notes")) {
			// Notes go to Evernote when Utils.useEvernote says so for this exhibitor; otherwise a
			// NotesFragment is opened for the exhibitor.
			if (Utils.useEvernote(activity, exhibitorId)) {
				Utils.openEvernote(activity, this, "exhibitor", exhibitorId, getTranslation("name", exhibitorName), null, null, null);
			} else {
				Fragment fragment = new NotesFragment();
				Bundle args = new Bundle();
				args.putString("linkedId", this.exhibitorId);
				args.putString("linkedName", getTranslation("name", exhibitorName));
				args.putString("type", "exhibitor");
				args.putString("exhibitorId", this.exhibitorId);
				fragment.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this, fragment);
				}
			}
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://requestMeeting")) {
			final Context ctx = activity;
			// Runs only after connectivity is confirmed. A filled-out profile with sharing already
			// accepted opens the schedule directly; a filled-out profile without that consent asks
			// for it first; an incomplete profile gets a dialog leading to MyProfileFragment.
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					if (MyProfileFragment.profileFilledOut(ctx) == true) {
						if (ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("acceptedProfileSharing", false) == true) {
							new OpenExhibitorSchedule().execute();
						} else {
							displayProfileSharingDialog();
						}

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setMessage(SyncEngine.localizeString(activity, "You must complete your profile before you can request a meeting",
								"You must complete your profile before you can request a meeting", CAPTION_CONTEXT))
								.setCancelable(false)
								.setTitle(SyncEngine.localizeString(ctx, "Your Profile", "Your Profile", CAPTION_CONTEXT))
								.setNegativeButton(SyncEngine.localizeString(ctx, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								})
								.setPositiveButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (activity != null && activity instanceof FragmentLauncher) {
											((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, new MyProfileFragment());
										}
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			});
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://exhibitorSearch")) {
			MapLocation location = MapsLocationProvider.getInstance(activity).getCurrentLocation();
			
			// The route ends at largestBoothServerId, not at any booth id carried in the tapped
			// URL. Failures while loading booths or building the map are reported silently.
			if (location != null) { // a current location is known, route from it
                try {
                    BoothWrapper startBooth = BoothWrapper.loadBoothFromLocation(location);
                    BoothWrapper endBooth = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] { largestBoothServerId });
    				Fragment fragment = new AcceleratedMapWrapperFragment();
                    HashMap<String, BoothWrapper> booths = new HashMap<String, BoothWrapper>();
                    booths.put("startBooth", startBooth);
                    booths.put("endBooth", endBooth);
                    Bundle args = new Bundle();
                    args.putString("id", location.place.serverId);
                    args.putSerializable("booths", booths);
                    fragment.setArguments(args);
    				if (activity != null && activity instanceof FragmentLauncher) {
    					((PanesActivity)activity).addFragment(this, fragment);
    				}
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
			} else { // no current location, let the user pick a start
				// With no current location, the exhibitor search opens in routing mode with the
				// same destination booth, so the start point can be chosen there.
				Fragment f = new ExhibitorSearchFragment();
				Bundle args = new Bundle();
				args.putBoolean("routing", true);
				args.putBoolean("routingFromExhibitorDetail", true);
				args.putString("destinationBooth", largestBoothServerId);
				f.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this, f);
				}
			}
		} else if (uri != null && uri.getHost() != null && uri.getScheme().equals("exhibitorcategory")) {
			Fragment f = new ExhibitorsListFragment();
			Bundle args = new Bundle();
			args.putString("categoryId", uri.getHost());
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(this, f);
			}
		} else if (url.startsWith(BOOKMARK_PRODUCT)) {
            Uri u = Uri.parse(url);
            // Toggles the product's bookmark, then adds or removes the bookmarked class on its
            // element. JSONObject.quote makes the id a valid JavaScript string literal.
            UserDatabase.toggleProductBookmark(this.activity, u.getHost());
            
            String productElementId = JSONObject.quote(u.getHost());
            if(UserDatabase.isProductBookmarked(this.activity, u.getHost())) {
                webView.loadUrl("javascript:$(document.getElementById(" + productElementId + ")).addClass('bookmarked');");
            } else {
                webView.loadUrl("javascript:$(document.getElementById(" + productElementId + ")).removeClass('bookmarked');");
            }
		} else if (url.equals("tel:" + this.phone)) {
			String s = "tel://" + this.phone;
			
			Uri u = Uri.parse(s);
            PanesURILauncher.launchUri(activity, u, ExhibitorDetailFragment.this);
		} else {
			// Any other URL, including the map URLs built on this page, goes to the shared
			// launcher.
			PanesURILauncher.launchUri(activity, Uri.parse(url), this);
		}

        return true;
    }

	/**
	 * Lists the profile details the exhibitor would see and asks for consent. Cancel only closes
	 * the dialog.
	 */
	private void displayProfileSharingDialog() {
		List<String> listItems = getListItems();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

		dialogBuilder.setTitle(SyncEngine.localizeString(activity, "profilePromptESMTitle", "Information Shared", CAPTION_CONTEXT));
		StringBuilder alertMessage = new StringBuilder(SyncEngine.localizeString(activity, "profilePromptESMMessage",
			"By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n", CAPTION_CONTEXT));
		for(String listItem : listItems) {
			alertMessage.append(listItem + "\n");
		}
		dialogBuilder.setMessage(alertMessage);
		
		dialogBuilder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}	
		});
		
		dialogBuilder.setPositiveButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Consent is saved before the schedule task starts, so later meeting requests skip
				// this dialog.
				SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = profilePrefs.edit();
				editor.putBoolean("acceptedProfileSharing", true);
				editor.commit();
				new OpenExhibitorSchedule().execute();	
			}
		});
		
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Builds the lines shown in the consent dialog. Name, as first and last joined by a space, and
	 * email are always added; the picture label, title, company, phone and twitter appear only
	 * when set and non-blank.
	 */
	private List<String> getListItems() {
		SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
		List<String> items = new ArrayList<String>();
		if (profilePrefs.getString("FM_Profile_Picture", null) != null) {
			items.add(SyncEngine.localizeString(activity, "Profile Picture", "Profile Picture", CAPTION_CONTEXT));
		}
		items.add(profilePrefs.getString("first_name", null) + " " + profilePrefs.getString("last_name", null));
		items.add(profilePrefs.getString("email", null));

		String title = profilePrefs.getString("title", "");

		if(title.trim().length() > 0) {
			items.add(title);
		}

		String company = profilePrefs.getString("company", "");

		if(company.trim().length() > 0) {
			items.add(company);
		}

		String phone = profilePrefs.getString("phone", "");

		if(phone.trim().length() > 0) {
			items.add(phone);
		}

		String twitter = profilePrefs.getString("twitter_profile", "");

		if(twitter.trim().length() > 0) {
			items.add(twitter);
		}

		return items;
	}
    
    /**
     * True when any staff row for the exhibitor has a non-empty meetingSlots JSON array. Every
     * staff server id seen is added to staffAttendeeIds. A parse failure stops the loop and
     * returns whatever was found so far.
     */
    private boolean hasValidMeetingAvailability() {
        Boolean result = false;
        try {
			String createEventHoursQuery = "SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?";
			String[] args = new String[] { exhibitorId };
			QueryResults c = FMDatabase.getDatabase(this.activity).rawQuery(createEventHoursQuery, args);

			while (c.moveToNext() == true) {
	            JSONArray meetingJSON = new JSONArray(c.getString(0));
				staffAttendeeIds.add(c.getString(1));
	            if (meetingJSON.length() > 0) {
	                result = true;
	            }
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * True when the device's linked exhibitor id equals this exhibitor. Otherwise it needs a
     * non-empty staff list and a linked staff id, and then true only if the list contains either
     * that staff id or the stored FMID.
     */
    private boolean isDeviceLinkedToExhibitor() {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
		
		String linkedStaffExhibitorId = prefs.getString("linkedStaffExhibitorId", null);
		if (linkedStaffExhibitorId != null && linkedStaffExhibitorId.equals(exhibitorId) == true) {
			return true;
		} else {
			if (staffAttendeeIds.isEmpty() == true) {
				return false;
			}
			
			String linkedStaffId = prefs.getString("linkedStaffId", "");
			if (linkedStaffId.length() < 1) {
				return false;
			}
			
			String FMID = prefs.getString("FMID", "");
			
			if (staffAttendeeIds.contains(FMID) == true || staffAttendeeIds.contains(linkedStaffId) == true) {
				return true;
			} else {
				return false;
			}
		}
	}

    /**
     * Posts to the fragment's handler, so the script calls run on that handler's thread. For each
     * handout and video: completed == 1 gives setButtonLoading(id, false, true); a row with
     * another value gives (true, false); no row gives (false, false).
     */
    private void handleHandouts() {
        handler.post(new Runnable() {
            public void run() {
                // This query lists all handouts assigned to the exhibitor, without the holdUntil
                // and removeAfter window the page build used.
                String getExhibitorHandoutsQuery = "SELECT serverId as id FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor' ORDER BY sortText, title COLLATE NOCASE";
                String[] getExhibitorHandoutsArgs = new String[] { exhibitorId };
                QueryResults exhibitorHandouts = FMDatabase.getDatabase(activity).rawQuery(getExhibitorHandoutsQuery, getExhibitorHandoutsArgs);
                
                // Has the handout already been downloaded
                while (exhibitorHandouts.moveToNext() == true) {
                    String handoutId = exhibitorHandouts.getString(0);
                    Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String [] {exhibitorId, handoutId});
                    
                    if (c.moveToFirst() == true) {
                        if (c.getInt(0) == 1) {
                        	detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, true)");
                        } else {
                        	detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", true, false)");
                        }
                    } else {
                    	detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, false)");
                    }
                    c.close();
                }

                String getExhibitorVideoQuery = "SELECT videos.serverId as id, vf.url FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE assignedId = ? AND assignedType = 'exhibitor' AND vf.type = 'mp4'ORDER BY title COLLATE NOCASE";
                String [] getExhibitorVideoArgs = new String[] { exhibitorId };
                QueryResults exhibitorVideos = FMDatabase.getDatabase(activity).rawQuery(getExhibitorVideoQuery, getExhibitorVideoArgs);
                while (exhibitorVideos.moveToNext() == true) {
                    String videoServerId = exhibitorVideos.getString(0);
                    // Videos whose format URL is null are skipped, because download rows are
                    // matched by URL.
                    if (!exhibitorVideos.isNull(1)) {
                        Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String [] {exhibitorVideos.getString(1)});
                        if (c.moveToFirst() == true) {
                            if (c.getInt(0) == 1) {
                            	detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + videoServerId + "\", false, true)");
                            } else {
                            	detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + videoServerId + "\", true, false)");
                            }
                        } else {
                        	detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + videoServerId + "\", false, false)");
                        }
                        c.close();
                    }
                }
            }
        });
        
    }
    
    /**
     * Toggles the bookmark for the product id taken from the link parameters, then updates that
     * one star.
     */
    private void handleProductBookmarkToggle(HashMap<String, String> params) {
        String productServerId = params.get("product");
        UserDatabase.toggleProductBookmark(activity, productServerId);

        updateProductBookmarkStar(productServerId);
    }
    
    /**
     * Refreshes every product's star from stored state; the delayed post-load runnable calls it.
     */
    private void updateProductBookmarks() {
        for (ExhibitorProduct product : products) {
            updateProductBookmarkStar(product.product.serverId);
        }
    }
    
    private void updateProductBookmarkStar(String productServerId) {
        // Quoting makes the id a JavaScript string literal inside the setButtonStarred call.
        String quotedProductId = JSONObject.quote(productServerId);
        if (UserDatabase.isProductBookmarked(activity, productServerId)) {
            webView.loadUrl("javascript:Template.setButtonStarred(" + quotedProductId + ", true)");
        } else {
            webView.loadUrl("javascript:Template.setButtonStarred(" + quotedProductId + ", false)");
        }
    }
    
    /**
     * A notes update adds the adornment for the handout id in the "id" extra; an exhibitorUpdated
     * broadcast re-reads the bookmark and visited states. Both use objects the background task
     * creates.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
                Bundle extras = intent.getExtras();
                String itemId = extras.getString("id");

                detailInterface.addHandoutNotesAdornment(itemId);
            } else if (intent.getAction().equals("exhibitorUpdated")) {
                updateBookmarkUI();
                updateVisitedUI();
            }
        }
    };

    /**
     * Created with the fragment instance, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new Handler();

    /**
     * Downloads the exhibitor's meeting JSON and looks for the first staff member with at least
     * one meeting block. A modal progress dialog is shown meanwhile.
     */
    class OpenExhibitorSchedule extends AsyncTask <URL, Integer, Boolean> {
		private ProgressDialog pd;
		JSONArray values;
		String attendeeId;
		public void onPreExecute() {
            this.pd = ProgressDialog.show(activity, "In progress", "Loading");
		}
        protected Boolean doInBackground(URL... urls) {
            Boolean result = false;
            // The download runs first so the read that follows sees the fresh data.
            SyncEngine.downloadMeetingJSON(activity, exhibitorId);
            values = SyncEngine.getMeetingJSON(activity, exhibitorId);
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    try {
                        // A staff entry with malformed JSON is skipped and the loop moves on. The
                        // loop breaks at the first staff member whose slots convert to one or more
                        // meeting blocks.
                        JSONObject oneStaff = values.getJSONObject(i);
                        JSONArray meetingSlots = oneStaff.getJSONArray("meeting_slots");
                        String id = oneStaff.getString("attendee_id");
                        ArrayList<MeetingBlock> blocks = MeetingScheduleFragment.convertToMeetingBlock(meetingSlots, id);

                        if (blocks.size() > 0) {
                            attendeeId = id;
                            result = true;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {}

        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before any navigation or toast, whatever the result.
            this.pd.dismiss();
            pd = null;
            // The staff list opens only when some staff member had meeting blocks; otherwise a
            // toast says no staff is available.
            if (result && values != null && values.length() > 0) {
                Fragment fragment = new MeetingEmployeeListFragment();
                Bundle args = new Bundle();
                args.putString("exhibitorserverid", exhibitorId);
                fragment.setArguments(args);

                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(ExhibitorDetailFragment.this, fragment);
                }
            } else {
                Toast.makeText(activity, SyncEngine.localizeString(activity, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Builds an ExhibitorDetailFragment whose "id" argument is the "exhibitor" parameter, which is
	 * what the background task reads.
	 */
	public static TimedFragment handleExhibitorAction(final Context ctx, HashMap<String, String> parameters) {
    	ExhibitorDetailFragment fragment = new ExhibitorDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", parameters.get("exhibitor"));
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Builds the action menu for a handout URL. Item labels and click listeners go into two
	 * parallel lists whose indexes must stay aligned, so each add to one is paired with an add to
	 * the other. Nothing is shown when no exhibitor handout has this URL.
	 */
	public static void handleHandoutAction(final Activity mActivity, String url, final Fragment mCurrentFragment) {
    	final Context ctx = mActivity;
        ArrayList<String> menuItems = new ArrayList<String>();
        ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

        QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT handouts.serverId, exhibitors.serverId, handouts.title, exhibitors.name, handouts.url, handouts.type, handouts.removeAfter FROM handouts INNER JOIN exhibitors ON exhibitors.serverId = handouts.assignedId WHERE handouts.url = ?", new String [] {url});

		if (handout.moveToFirst() == true) {
            final String handoutId = handout.getString(0);
            final String exhibitorId = handout.getString(1);
            final String handoutName = handout.getString(2);
            final String exhibitorName = handout.getString(3);
            final String permalink = handout.getString(4);
            final String handoutType = handout.getString(5);
            // The flag is true when removeAfter is NULL; it is used below to allow the notes item.
            boolean removeAfter = handout.isNull(6);

            // A URL ending in "/guide.pdf" yields "guide.pdf", letting a download row match by
            // file name as well as full URL.
            String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
            Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String [] {url, cachedFilename});
			if (dl.moveToFirst() == true) {
                // A download row with a null completed value adds neither Open nor Download.
                if (!dl.isNull(0)) {
                    dl.getString(1);
                    final String filePath = dl.getString(2);
                    
                    menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
                    listeners.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
        					UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);

            				ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("skipSplashScreen", true).commit();
        					// Types other than pdf only act for mp3, which opens the local file as
        					// audio. A null type falls into the PDF branch.
        					if (handoutType != null && !handoutType.equalsIgnoreCase("pdf")) {
                                if (handoutType.equalsIgnoreCase("mp3")) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(filePath);
                                    i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                                    ctx.startActivity(i);
                                }
        					} else {
        					    try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(filePath);
                                    i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                    // Failure to start a PDF viewer shows an alert asking to
                                    // install one.
                                    ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
        					    } catch (Exception e) {
        					        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        					        builder.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
        					               .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
        					               .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
        					        builder.create().show();
        					    }
        					}
                        }
                    });
                }
                dl.close();
            } else {
                // With no download row, Download is offered, plus Stream for mp3 handouts.
                menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Runnable downloader = new Runnable() {
                            public void run () {
                                UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                                DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                            }
                        };

            			// A locked feature goes through the unlock flow first, and the download
            			// runs only if the unlock returns exhibitorHandouts among the new
            			// features. An unlocked feature downloads once connectivity is confirmed.
            			if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
            			    SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
                                public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
                                    if (newFeatures != null) {
                                        for (String feature : newFeatures) {
                                            if ("exhibitorHandouts".equals(feature)) {
                                                downloader.run();
                                            }
                                        }
                                    }
                                }
            			    });
            			} else {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                public void onConnectionEstablished() {
                                    downloader.run();
                                }
                            });
            			}
                    }
                });
                
                if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                    menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
                    listeners.add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                public void onConnectionEstablished() {
                                    try {
                                        // Streaming plays the remote handout URL as audio after
                                        // connectivity is confirmed. Failures are only printed.
                                        ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("skipSplashScreen", true).commit();
                                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);

                                        Intent i = new Intent();
                                        i.setAction(android.content.Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.parse(permalink), "audio/*");
                                        ctx.startActivity(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }

                dl.close();
            }

            // Email is offered unless the emailExhibitorHandouts feature is disabled, which
            // defaults to enabled. The subject and body parts are URI-encoded into a mailto URL.
            if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
                menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
                        ctx.startActivity(i);
                    }
                });
            }

            
            // The notes item appears for a handout with no type, or for a PDF when note taking is
            // enabled and removeAfter is NULL.
            if (handoutType == null || (handoutType != null &&
                    handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && removeAfter)) {
                menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "exhibitor", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("skipSplashScreen", true).commit();
                        PDFViewer.handlePDFAction(ctx, handoutId, "exhibitor");
                    }
                });
            }


			// Shows the collected items; each list index selects the listener at the same index.
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}
}
