/*
 * Shows the events of one chosen day as a list grouped under hour headings. The screen also has a
 * day picker, a local search box, an optional filter button, and a bookmark star plus handout,
 * presentation and note markers on each row. The static handlers turn a deep-link parameter map
 * into the fragment to open: this list, a track chooser or an event detail. init reads the
 * arguments, getDates fills calendars, captions and selectionIndex off the main thread, and
 * setupAdapter then queries the events of calendars[selectionIndex] into a sectioned adapter. Day
 * buttons, arrows and search rebuild from that shared state, and broadcast flags are acted on in
 * onResume.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventsListFragment extends TimedFragment implements  android.view.View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG =  "EventsListFragment";
	public static final String CAPTION_CONTEXT = "Events";

	/**
	 * Session type id taken from the "type" argument in init; it stays null when no type was
	 * passed, and the eventFilterUpdated broadcast treats null and "0" alike.
	 */
	String type;	
	String language;
	Bundle extras;
	
	/**
	 * All three formatters are created in getDates and set to the database time zone:
	 * dateFormatter builds the day captions, hourFormatter the section headings and timeFormatter
	 * the start–end text on each row.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat hourFormatter;
	SimpleDateFormat timeFormatter;
	
	/**
	 * One Calendar per day that has events, in the order the data source returns them; getDates
	 * adds today when the source yields none, so later code can index it with selectionIndex.
	 */
	ArrayList<Calendar> calendars;
	
	/**
	 * Day captions parallel to calendars, so captions.get(selectionIndex) is the label for the
	 * selected day.
	 */
	ArrayList<String> captions;

	/**
	 * Hour-floored start times (minutes zeroed) of the current and the previous row while
	 * setupAdapter walks the cursor; a change between them closes a section.
	 */
	Calendar currentSection;
	Calendar previousSection;

	/**
	 * Adapter from the last setupAdapter call; updateScrollPosition scans it to find the row for
	 * the current hour.
	 */
	SeparatedListAdapter adapter;
	
	/**
	 * Index into calendars of the shown day, -1 until getDates picks one; previousSelectionIndex
	 * is the day the last adapter was built for, and -1 there marks the first build so no
	 * day-change broadcast goes out.
	 */
	int selectionIndex = -1;
	int previousSelectionIndex = -1;
	/**
	 * Set false when the selected day or a search yields no rows; toggleListDisplay hides the
	 * ListView in that case.
	 */
	boolean displayList = true;
	/**
	 * First visible row saved before a rebuild; a positive value is restored as is, while 0 makes
	 * updateScrollPosition jump to the current hour instead.
	 */
	int scrollPosition = 0;
	
	/**
	 * Becomes true once the first adapter is attached; onCreateView then skips reloading metrics
	 * and re-running initSearch when the view is recreated.
	 */
	boolean initialized = false;
	
	/**
	 * Text last applied by the debounced search watcher; the universal search launch and
	 * handleSearch read it, so it can lag behind the EditText after an IME search.
	 */
	private String filterText = null; 
	/**
	 * Read from the "globalSearch" feature flag (default true); controls whether the tappable
	 * search-everywhere row is shown.
	 */
	private boolean globalSearchEnabled = false;	
	
	private ImageButton leftButton;
	private ImageButton rightButton;
	
	EditText etSearchText;
	private RelativeLayout searchLayout;
	private String searchBoxHint;

	ProgressBar searchProgress;
	TextView searchCancel;
	ImageView searchHelp;

	// Layout Metrics
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	Map<String, ThemeVariable> themeVariables;

	/**
	 * Day picker sizes: font in points, spacing and minimum width in dp, converted to pixels where
	 * used; useScrollSelect shows how they decide between buttons and arrows.
	 */
	private static final int DAY_BUTTON_FONT_SIZE = 12;
	private static final int DAY_BUTTON_SPACE = 5;
	private static final int DAY_BUTTON_MIN_WIDTH = 50;
	private static final int MAX_DAY_BUTTON_COUNT = 6;

	private static final int LOCATION_INDENT = 16;

	/**
	 * Pixel sizes for the bookmark button, the small adornment icons and the disclosure arrow,
	 * computed once in init and applied when a row view is first inflated.
	 */
	int buttonSize;
	int adornmentSize;
	int disclosureSize;
	int listItemMaxTitleLines;
	
	private ListAdapter listAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	private DisplayImageOptions adornmentDisplayOptions;

	public static String defaultProfilePhoto = "drawable://2130837680";
	
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String disclosureIconPath;
	String presentationIconPath;
	
	LinearLayout dayButtonContainer;
	
	/**
	 * Event id lists built by the generate* methods before rows are drawn; getView tests each row
	 * id against them to show or hide its markers.
	 */
	List<String> sessionsWithHandouts;
	List<String> sessionsWithPresentations;
	List<String> noteLinkedIds;
	List<String> evernoteLinkedIds;
	/**
	 * Parent event ids whose child sessions carry a handout, presentation or linked note, so the
	 * parent row shows the marker too.
	 */
	List<String> subsessionsWithHandouts;
	List<String> subsessionsWithPresentations;
	List<String> subsessionNoteLinkedIds;
	List<String> subsessionEvernoteLinkedIds;
	
	/**
	 * Taken from the "newEventFiltering" feature; init forces it off for booth lists, and it
	 * selects between the filter cache and the plain track queries in getDates, setupAdapter and
	 * search.
	 */
	boolean filteringEnabled = false;
	/**
	 * Set by the eventFilterUpdated broadcast and consumed in onResume, which then re-reads days,
	 * search results and the filter label.
	 */
	boolean eventFilterUpdated = false;
	/**
	 * Count of listed top-level events for this type and selected tracks; updateTotalSessionCount
	 * sets it and it is the denominator in the filter button label.
	 */
	int totalSessionsForType = 0;

	/**
	 * Widest day-button label in pixels seen by getDates; it is compared with each label and only
	 * ever raised.
	 */
	int dateButtonTextWidth = 0;
	/**
	 * Filter label colours: the normal one and the one used while filters are active, both taken
	 * from theme variables with white and red as fallbacks.
	 */
	int filterTextColor;
	int filterTextActiveColor;
	
	public EventsListFragment() {
		fragmentTag = "EventsListFragment";
	}
	
	public String actionBarTitle; 
	/**
	 * Builds the event detail fragment for a single-event deep link, passing the "event" parameter
	 * as its "id" argument.
	 */
	public static TimedFragment handleEventFragmentAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment = new EventDetailFragment();
		
		Bundle args = new Bundle();
		args.putString("id", parameters.get("event"));
		fragment.setArguments(args);	
		
		return fragment;
	}
	
	/**
	 * Chooses the fragment for an events deep link. With new filtering on, it always returns this
	 * list with the link's type, tracks and filter flags copied into arguments. Otherwise it
	 * counts tracks and track types for the type; with no track chosen it may skip straight to a
	 * one-track list, open a single-type track list or open the track filter screen; all other
	 * cases fall through to this list.
	 */
	public static TimedFragment handleEventsFragmentAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment;
		
		Bundle args = new Bundle();
		
		// A missing "type" leaves typeId null, which the queries below read as events whose type
		// is null or empty.
		String typeId = null;
		if (parameters.containsKey("type")) {
			typeId = parameters.get("type");
		}
		
		HashMap<String, String>  selectedTracks = null;
		
		// The presence of "track" alone creates the map, even when its value is empty; a non-empty
		// value maps the id to itself, so track=42 gives {"42":"42"}.
		if (parameters.containsKey("track")) {
			selectedTracks = new HashMap<String, String>();				
			
			if (parameters.get("track") != null && !parameters.get("track").isEmpty()) {
				selectedTracks.put(parameters.get("track"), parameters.get("track"));
			}
		}

		// The feature flag defaults to false, so without a stored setting the older track-counting
		// path runs.
		if (SyncEngine.isFeatureEnabled(ctx, "newEventFiltering", false)) {

			fragment = new EventsListFragment();

			// parentTrack is copied only when a "track" key is present, even though it is read
			// from "parentTrack".
			String parentTrack = null;
			if (parameters.containsKey("track")) {
				parentTrack = parameters.get("parentTrack");
				args.putString("parentTrack", parentTrack);
			}

			if (selectedTracks != null && selectedTracks.size() > 0) {
				args.putSerializable("selectedTracks", selectedTracks);
			}

			args.putString("type", typeId);
			
			// The comma list becomes a CharSequence array, so tracks=a,b is stored as ["a","b"].
			if (parameters.containsKey("tracks")) {
				args.putCharSequenceArray("tracks",parameters.get("tracks").split(","));
			}
			
			if (parameters.containsKey("autoOpenFilters")) {
				args.putBoolean("autoOpenFilters", true);
			}
			
			if (parameters.containsKey("autoOpenTrackTypeFilter")) {
				args.putString("autoOpenTrackTypeFilter", parameters.get("autoOpenTrackTypeFilter"));
			}
			
			// Exactly one selected track gives the list that track's title; with several tracks
			// the title is left to init.
			if (selectedTracks != null && selectedTracks.size() == 1) {
				args.putString("title", EventFilterSelectionFragment.getTrackTitle(ctx, (new ArrayList<String>(selectedTracks.values())).get(0)));
			}


		} else {

			// Check to see if this is a single track schedule... if so, just go straight to the sessions
			// Determine if there's only one group of tracks at the least granular by checking which track types there are, and then looking up all of the sessions for those tracks, and then finding the events.
			int numTracks;
			int numTrackTypes;

			// The first query in each pair counts distinct tracks used by matching events; the
			// second adds GROUP BY trackType so its row count is the number of track types.
			if (typeId == null) {

				QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId " +
						"FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.parentId IS NULL AND (events.type IS NULL OR events.type = '')", null);
				numTracks = c.getCount();

				// DISTINCT with GROUP BY trackType returns one row per track type, so getCount
				// gives the type count, not the track count.
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId " +
						"FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.type IS NULL OR events.type = '' GROUP BY tracks.trackType", null);
				numTrackTypes = c.getCount();

			} else {

				QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId " +
						"FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.type = ?", new String[] {typeId});
				numTracks = c.getCount();

				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.serverId " +
						"FROM tracks " +
						"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
						"INNER JOIN events ON events.serverId = eventTracks.eventId " +
						"WHERE events.type = ? GROUP BY tracks.trackType", new String[] {typeId});
				numTrackTypes = c.getCount();

			}
			
			// The routing below runs only when the link named no track; a link with "track" goes
			// straight to the list.
			if (selectedTracks == null) {

				// A single track type with at least one track means the user has nothing to choose
				// between types.
				if (numTrackTypes == 1 && numTracks > 0) {
					
					// With exactly one track, the list is opened directly when that track's
					// sessions cover every event of the type. Example: all three events sit in
					// track T, so schedulesMatchingTracks returns all three ids and containsAll
					// passes.
					if (numTracks == 1) {
						Set<String> scheduleIds = new HashSet<String>(); 
						String typeWhere = (typeId != null) ? "events.type = ?" : "(events.type IS NULL OR events.type = '')";
						String[] typeParams = (typeId != null) ? new String[] {typeId} : null;
						QueryResults events = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE " + typeWhere, typeParams);
						while (events.moveToNext()) {
							scheduleIds.add(events.getString(0));
						}
						
						events = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId " +
								"FROM tracks " +
								"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
								"INNER JOIN events ON events.serverId = eventTracks.eventId " +
								"WHERE " + typeWhere, typeParams);
						
						// A row exists here because numTracks counted at least one track joined to
						// a matching event.
						events.moveToFirst();
						
						ArrayList<String> tracks = new ArrayList<String>();
						tracks.add(events.getString(0));
						Set<String> sessions = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, typeId);
						
						// If some event of the type is outside the single track, the track list
						// below is shown instead, so no event is hidden.
						if (sessions.containsAll(scheduleIds)) {
							
							selectedTracks = new HashMap<String, String>();
							selectedTracks.put(events.getString(0), events.getString(0));
							
							args.putString("type", typeId);
							args.putSerializable("selectedTracks", selectedTracks);
							
							fragment = new EventsListFragment();
							fragment.setArguments(args);

							return fragment;
						}
					}

					// One track type, either several tracks or one track that does not cover every
					// event: open the track list in single-type mode, typed by the first joined
					// track's trackType.
					fragment = new TracksListFragment();
					
					String extraWhereClause = "WHERE ";
					String[] params = null;
					if (typeId != null) {
						args.putString("type", typeId);

						extraWhereClause += "events.type = ?";
						params = new String[] {typeId};
					} else {
						extraWhereClause += "events.type IS NULL OR events.type = ''";
					}
					
					QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType " +
							"FROM tracks " +
							"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
							"INNER JOIN events ON events.serverId = eventTracks.eventId " +
							extraWhereClause + " LIMIT 1", params);
					
					// When no track row matches, neither trackType nor singleTrack is set and the
					// track list gets only the type.
					if (c.moveToFirst()) {
						if (!c.isNull(0)) {
							args.putString("trackType", c.getString(0));
						} else {
							args.putString("trackType", "track");
						}
						args.putBoolean("singleTrack", true);
					}
					
					
					fragment.setArguments(args);
					return fragment;

				} else if (numTracks > 0) {
					// Go to the tracks selection screen
					fragment = new TracksFilterFragment();

					// Several track types: open the track filter screen, which gets arguments only
					// when a type was given.
					if (typeId != null) {
						args.putString("type", typeId);
						fragment.setArguments(args);
					}

					return fragment;
				}
			}
			// Reached when a track was named or when no track exists for the type, so the list
			// shows every event of the type.
			fragment = new EventsListFragment();
			
			if (selectedTracks != null && selectedTracks.size() > 0) {
				args.putSerializable("selectedTracks", selectedTracks);
			}
			
			if (typeId != null) {
				args.putString("type", typeId);
			}
			
			if (selectedTracks != null && selectedTracks.size() == 1) {
				args.putString("title", TracksListFragment.getTrackTitle(ctx, (new ArrayList<String>(selectedTracks.values())).get(0)));
			}
			
		}
		
		// Applies the arguments for both the new-filtering branch and the fallthrough; the earlier
		// branches return before this.
		fragment.setArguments(args);
				
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);
		
		// Metrics must be loaded before initSearch, which reads tableMetrics padding.
		if (!initialized) {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			
			initSearch();
		}
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// eventUpdated and eventsDateSelectionChanged are registered here; invalidateList waits
		// for the first onResume, and all of them are removed in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventsDateSelectionChanged"));
		
		if (SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false)) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventFilterUpdated"));
		}
		
		init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On phones the screen width changes with orientation, and useScrollSelect compares it
		// with the width the day buttons need, so the picker mode is re-chosen.
		if (!isPanesTablet()) {
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.dateLayout);
			
			LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
			
			// Arrow mode: hide the button row and rebind the arrows; button mode rebuilds one
			// button per day.
			if (useScrollSelect()) {
				rl.setVisibility(View.VISIBLE);
				dayButtonContainer.setVisibility(View.GONE);
				
				leftButton = (ImageButton)findViewById(R.id.leftButton);
				leftButton.setOnClickListener(this);
				rightButton = (ImageButton)findViewById(R.id.rightButton);
				rightButton.setOnClickListener(this);
			} else {
				rl.setVisibility(View.GONE);
				dayButtonContainer.setVisibility(View.VISIBLE);
				
				addDateButtons();
			}
			
			setupButtons();			
		}
	}

	@Override
	public void onBackPressed(boolean hardwarePressed) {
		 // While a search task is pending or running, Back cancels the search instead of leaving
		 // the screen.
		 if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || 
				   st.getStatus() == AsyncTask.Status.PENDING)){
			 cancelSearch();
		 } else {
			 super.onBackPressed(hardwarePressed);
		 }
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// Rows hold the HashMap built by createItem, so the detail fragment gets the event's
		// serverId.
		HashMap<String, String> event = (HashMap<String, String>)adapterView.getItemAtPosition(pos);
		Fragment f = new EventDetailFragment();
		
		Bundle args = new Bundle();
		args.putString("id", event.get("serverId"));
		f.setArguments(args);	
		
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}		
	}
	
	View dateLayout;
	
	/**
	 * Sets up the whole screen: views, theme and image settings, title, the picker and list tasks,
	 * the filter button and on tablets a calendar pane. onResume calls it again when the list was
	 * invalidated. getDates and setupAdapter run in two background tasks; the picker mode and the
	 * adapter are applied in their onPostExecute on the main thread.
	 */
	private void init() {
		setTimedAction("Events");

		dateLayout = parentView.findViewById(R.id.dateLayout);
		dayButtonContainer = (LinearLayout)parentView.findViewById(R.id.day_button_container);

		themeVariables = SyncEngine.getThemeVariables(activity);

		etSearchText = (EditText)findViewById(R.id.searchText);
		LinearLayout searchBar = (LinearLayout)parentView.findViewById(R.id.search_bar);

		ListUtils.applySearchBarMetrics(activity, searchBar);

		// The shared image loader is initialised with the default configuration before any row or
		// icon is loaded.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		adornmentDisplayOptions = ListUtils.getListDisplayImageOptions(R.drawable.presentation_white, R.drawable.presentation_white);

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		
		presentationIconPath = SyncEngine.getThemeResourceUrl(activity, "cn-pres-btn-icon");
		// Uses the cached local copy of the presentation icon when one exists; otherwise it starts
		// caching and keeps the remote URL for now.
		Uri url = ImageCaching.localURLForURL(activity, presentationIconPath, false);
		if (url != null) {
			presentationIconPath = url.toString();
		} else {
			ImageCaching.cacheURL(activity, presentationIconPath, null);
		}
		
		// The theme variable must hold an integer string; any other value makes parseInt throw
		// NumberFormatException.
		listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value);

		buttonSize = Utils.dpToPx(activity, 30);
		adornmentSize = Utils.dpToPx(activity, 16);
		disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
				
		// The arguments drive every later query: type, selectedTracks, parentTrack, trackType,
		// boothId, title and the auto-open filter flags.
		this.extras = this.getArguments();
		
		language = SyncEngine.getLanguage(activity);

		searchHelp = (ImageView)parentView.findViewById(R.id.search_help_button);
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {
	        	helpManager.forceTrigger("ch_tmpl_search_local");
	        }
		});

		searchProgress = (ProgressBar)parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView)parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel" ));
		searchCancel.setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {
	            cancelSearch();
	        }
		});

		initSearchUI();

		filteringEnabled = SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false); 

		// session_types maps display names to type ids, so the loop searches for the name whose
		// value equals the type. Example: {"Workshop":"3"} with type "3" gives "Workshop", which
		// is then localized; with no match the raw id is used.
		if (this.extras != null && extras.containsKey("type") && extras.getString("type") != null) {
			type = extras.getString("type");
			String typeName = type;
			
			JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
			
			if (sessionTypes != null && sessionTypes.length() > 0) {
				Iterator<String> types = sessionTypes.keys();
			
				while (types.hasNext()) {
				
					String currentType = types.next();
					if (sessionTypes.optString(currentType).equals(type)) {
						typeName = currentType;
						break;
					}
				}
			}
			
			actionBarTitle = SyncEngine.localizeString(activity,typeName, typeName, "Events");
		} else if (this.extras.containsKey("boothId")) {
			// Booth lists show that booth's events without the filter UI and take the booth's full
			// caption as title.
			filteringEnabled = false;
			boothId = extras.getString("boothId");
			BoothWrapper boothWrapper = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] {boothId});
			if (boothWrapper != null && boothWrapper.fullCaption != null) {
				actionBarTitle = boothWrapper.fullCaption;
			}
		}
		
		// An explicit "title" argument overrides the type or booth title.
		if (this.extras != null && this.extras.containsKey("title")) {
			actionBarTitle = this.extras.getString("title");
		}
		
		if (actionBarTitle == null) {
			actionBarTitle = SyncEngine.localizeString(activity, "Events", "Events", "Events");
		}
		
		if (actionBarTitle != null) {
			setActionBarTitle(actionBarTitle);
			setSearchBoxHint(actionBarTitle);
		}

		leftButton = (ImageButton)parentView.findViewById(R.id.leftButton);
		rightButton = (ImageButton)parentView.findViewById(R.id.rightButton);
		
		// getDates queries the database and may render text, so it runs off the main thread; its
		// exceptions are reported silently and the picker is then chosen in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				
				try {
					getDates();			
				} catch (Exception ex) {
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				}
							
				return null;

			}
	
			@Override
			public void onPostExecute(Void param) {
				// Arrow mode shows the single-date bar styled by the date picker metrics; button
				// mode shows a row of day buttons and highlights the selected one.
				if (useScrollSelect()) {
					dateLayout.setVisibility(View.VISIBLE);
					dayButtonContainer.setVisibility(View.GONE);
					
					LinearLayout.LayoutParams params = dateLayout.getLayoutParams() != null ? (LinearLayout.LayoutParams)dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);					
					ListUtils.applyDatePickerMetrics(activity, (RelativeLayout)dateLayout, params);
					
					leftButton.setOnClickListener(EventsListFragment.this);
					rightButton.setOnClickListener(EventsListFragment.this);						
				} else {
					dateLayout.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.VISIBLE);
					
					addDateButtons();					
					setupButtons();
				}
			}
		}.execute();

		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
				
		// Table padding becomes the list's top and bottom margins, and an optional hex background
		// colour is applied.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			
			lv.setLayoutParams(layoutParams);
			
			if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));			
		}

		// The row separator metrics style the list divider and the three separator views under the
		// date picker, the search bar and the results row, all in the same colour and thickness.
		if (rowMetrics.has("separator")) {
			JSONObject separator = rowMetrics.optJSONObject("separator");
			
			ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
			
			lv.setDivider(color);
			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));

			View datepickerSeparator = parentView.findViewById(R.id.datepicker_separator);

			JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");

			LinearLayout.LayoutParams datepickerSeparatorParams;

			if (datepickerSeparator.getLayoutParams() != null) {
				datepickerSeparatorParams = (LinearLayout.LayoutParams) datepickerSeparator.getLayoutParams();
			} else {
				datepickerSeparatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			}

			datepickerSeparatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));

			datepickerSeparator.setLayoutParams(datepickerSeparatorParams);

			datepickerSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));


			View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);

			LinearLayout.LayoutParams separatorParams;

			if (searchBarSeparator.getLayoutParams() != null) {
				separatorParams = (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams();
			} else {
				separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			}

			separatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));

			searchBarSeparator.setLayoutParams(separatorParams);

			searchBarSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));



			View resultsSeparator = parentView.findViewById(R.id.results_separator);

			LinearLayout.LayoutParams layoutParams;

			if (resultsSeparator.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) resultsSeparator.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			}

			layoutParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));

			resultsSeparator.setLayoutParams(layoutParams);

			resultsSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
			
		}

		// The search layout shows the same disclosure arrow icon as the list rows.
		ImageView disclosure = (ImageView)searchLayout.findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);

		// A deep link with autoOpenFilters opens the filter screen immediately, on the track type
		// named by autoOpenTrackTypeFilter when given.
		if (filteringEnabled && extras.getBoolean("autoOpenFilters")) {
			openFilters(extras.getString("autoOpenTrackTypeFilter"));
		}

		// Builds the day adapter in the background; onPostExecute attaches it, positions the list,
		// hides it when empty and only then marks the fragment initialized.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				listAdapter = setupAdapter();
				
				return null;
			}
			
			@Override
			public void onPostExecute(Void param) {
	 			ListView lv = (ListView)parentView.findViewById(android.R.id.list);					
					lv.setAdapter(listAdapter);
					
			    updateScrollPosition();
			    
			    toggleListDisplay();
			    
			    
					initialized = true;
			}
		}.execute();

		
		initFilterButton();

		// On tablets with the calendar feature, a calendar pane opens next to the list for the
		// same type, tracks and booth; its own day picker is hidden and flipping is off, and the
		// day travels as the index in string form.
		if (isPanesTablet() && SyncEngine.isFeatureEnabled(activity, "eventCalendar", false)) {
			EventCalendarFragment cal = new EventCalendarFragment();
			cal.leftPaneFragment = false;
			
			Bundle args = new Bundle();
			if (boothId != null && !boothId.isEmpty()) {
				args.putString("boothId", boothId);
			}
			
			if (extras != null) {
				args.putString("eventType", extras.getString("type"));
				args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
				
				
				if (extras.containsKey("title")) {
					args.putString("title", extras.getString("title"));
				}
			}

			// selectionIndex may still be -1 here, because getDates sets it from a background task
			// started earlier in init.
			args.putString("day", String.valueOf(selectionIndex));
			
			args.putBoolean("allowCalendarFlip", false);

            args.putBoolean("hideDayPicker", true);
			
			cal.setArguments(args);
			
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(this, cal);
			}
		}
		
		helpManager.trigger("ch_tmpl_sessions_list");
	}

	
	public String boothId;

	/**
	 * Hides the filter controls when filtering is off. Otherwise it colours the button from theme
	 * variables, makes a tap open the filter screen, and runs a background task that decides
	 * whether the button is shown at all; updateFilterButton then sets its label.
	 */
	public void initFilterButton() {
		
		if (!filteringEnabled) {
			findViewById(R.id.filter_controls).setVisibility(View.GONE);
		} else {
		
			View filterButton = findViewById(R.id.filter_button);
			
			TextView filterButtonText = (TextView)filterButton.findViewById(R.id.filter_button_text);
			ImageView filterButtonIcon = (ImageView)filterButton.findViewById(R.id.filter_button_icon);
			
			// Fallback button colour used when the theme has no secondary colour.
			int bgColor = Color.parseColor("#006BBD");
			
			if (themeVariables != null) {
				if (themeVariables.containsKey("secondary-theme-color")) {
					bgColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);					
				}
				
				if (themeVariables.containsKey("nav-bar-text-fg")) {
					filterTextColor = Color.parseColor(themeVariables.get("nav-bar-text-fg").value);
				} else {
					filterTextColor = Color.WHITE;
				}
				
				if (themeVariables.containsKey("dashboard-sync-alert-bg")) {
					filterTextActiveColor = Color.parseColor(themeVariables.get("dashboard-sync-alert-bg").value);
				} else {
					filterTextActiveColor = Color.RED;
				}
			} else {
				filterTextColor = Color.WHITE;
				filterTextActiveColor = Color.RED;
			}
			
			filterButton.setBackgroundColor(bgColor);
			Utils.applyViewColor(filterTextColor, filterButtonText);
			Utils.applyViewColor(filterTextColor, filterButtonIcon);
			
			filterButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openFilters(null);
				}
			});
	
			
			// Decides off the main thread whether filtering offers any choice. The button is shown
			// for several track types with several unselected tracks, for more than one selected
			// track, for a selected track that still has subtracks, or when more than one track
			// remains or the cache already holds filters.
			new AsyncTask<Void,Void,Void>() {
				
				boolean showFilterButton = false;
				
				int trackTypeCount = 0;
				int trackCount = 0;
				
				String sessionType;
				String parentTrack;
				String selectedType;

				HashMap<String, String> selectedTracks = null;
				
				// Arguments are read in onPreExecute on the main thread and kept in fields for
				// doInBackground.
				@Override
				public void onPreExecute() {
					sessionType = extras.getString("type");
					parentTrack = extras.getString("parentTrack");
					selectedType = extras.getString("trackType");
					if (extras.containsKey("selectedTracks")) {
						selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
					}
				}
				
				@Override
			     protected Void doInBackground(Void... args) {

					
					try {
						FMDatabaseConveniences.TrackCacher typeCacher = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, selectedType);
						trackTypeCount = typeCacher.unselectedTrackTypes.size();
	
						List<String> unselectedTracks = EventFilterSelectionFragment.fetchTrackIds(activity, selectedType, sessionType, parentTrack, selectedTracks);
						
						trackCount = unselectedTracks.size();
					
						// Example: two track types and five unselected tracks shows the button;
						// one type with a single unselected track goes on to the checks below.
						if ((trackTypeCount > 1 && trackCount > 1) || (selectedTracks != null && selectedTracks.size() > 1)) {
							// Multiple track types to choose from, or more than one track selected
							showFilterButton = true;
						} else {
							if ((selectedTracks != null && selectedTracks.size() > 0)) {

								String selectedTrack = null;

								for (String s : selectedTracks.values()) {
									if (s != null) {
										selectedTrack = s;
										break;
									}
								}

								// A selection whose values are all null ends the task here with
								// the button hidden.
								if (selectedTrack == null) {
									return null;
								}

								// The hierarchy maps each track id to its child track ids; a
								// non-empty child list means the user can still narrow the
								// selection.
								HashMap<String, ArrayList<String>> tracks = (HashMap<String, ArrayList<String>>)FMDatabaseConveniences.cachedTrackHierarchy(activity).get("tracks");
	
								List<String> children = tracks.get(selectedTrack);
	
								if (children.size() > 0) {
									// There are still subtracks to select
									showFilterButton = true;
									return null;
								}
							}
						
							// Last check: several remaining tracks or already active filters still
							// justify the button.
							EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
							showFilterButton = trackCount > 1 || cache.hasFilters();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						FMApplication.handleSilentException(ex);
					}

					return null;
				}
				
				@Override
				public void onPostExecute(Void param) {
				
					// The controls slide in only while row 0 is visible and slide out once the
					// list scrolls past it; the first show is posted 100 ms later on a Handler.
					if (showFilterButton) {
						
						 ListView lv = (ListView)parentView.findViewById(android.R.id.list);
						 lv.setOnScrollListener(new AbsListView.OnScrollListener() {
							 
							@Override
							public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
	
							@Override
							public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								if (firstVisibleItem == 0) {
									showFilterButton();
								} else {
									hideFilterButton();
								}
								
							}
						 });
						 
						 Handler handler = new Handler(); 
						 handler.postDelayed(new Runnable() { 
						      public void run() { 
						    	  showFilterButton();
						      } 
						 }, 100); 
						
					}
					
					// The label is refreshed whether or not the button is shown.
					updateFilterButton();
				}
			}.execute();
			
		}
		
	}

	/**
	 * Recomputes the total event count and, from the filter cache, the label and colour of the
	 * filter button. The template fills %@ with Filter or Filters, then replaces the three %i in
	 * order with filter count, matching count and total. Example: 2 filters, 15 matching, 40 total
	 * gives "2 Active Filters: Displaying 15/40 …".
	 */
	protected void updateFilterButton() {
		
		new AsyncTask<Void,Void, String>() {
			
			// Written in doInBackground and read in onPostExecute, so it carries the active state
			// across threads.
			boolean filtersActive = false;
			
			@Override
			public String doInBackground(Void... params) {
				updateTotalSessionCount();
				
				String sessionType = extras.getString("type");
				String parentTrack = extras.getString("parentTrack");
				String selectedType = extras.getString("trackType");
				HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");

				EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
				
				String label;
				
				if (cache.hasFilters()) {

					int selectedSessionCount = cache.getMatchingEventIds(activity, sessionType, true).size();

					String s = (cache.filterCount() == 1) ? "Filter" : "Filters";
					String filterString = SyncEngine.localizeString(activity, s);

					label = SyncEngine.localizeString(activity, "eventFilterButtonText", "%i Active %@: Displaying %i/%i %%Events%%");
					label = label.replace("%@", filterString);
					label = label.replaceFirst("%i", Integer.toString(cache.filterCount()));
					label = label.replaceFirst("%i", Integer.toString(selectedSessionCount));
					label = label.replaceFirst("%i", Integer.toString(totalSessionsForType));
					
					filtersActive = true;
				} else {
					label = SyncEngine.localizeString(activity, "Tap To Filter %%Events%%");
				}
				
				return label;
			}
			
			@Override
			public void onPostExecute(String s) {
				final String buttonLabel = s;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View filterButton = findViewById(R.id.filter_button);

						TextView filterButtonText = (TextView)filterButton.findViewById(R.id.filter_button_text);
						filterButtonText.setText(buttonLabel);

						ImageView filterButtonIcon = (ImageView)filterButton.findViewById(R.id.filter_button_icon);


						// Active filters switch both the text and the icon to the active colour;
						// otherwise both use the normal filter colour.
						if (filtersActive) {
							Utils.applyViewColor(filterTextActiveColor, filterButtonText);
							Utils.applyViewColor(filterTextActiveColor, filterButtonIcon);
						} else {
							Utils.applyViewColor(filterTextColor, filterButtonText);
							Utils.applyViewColor(filterTextColor, filterButtonIcon);
						}
					}
				});
			}
		}.execute();

	}

	/**
	 * The bottom-up animation plays only when the controls are not yet visible, so repeated scroll
	 * callbacks do not restart it.
	 */
	protected void showFilterButton() {
		View filterControls = findViewById(R.id.filter_controls);
		
		 if (filterControls.getVisibility() != View.VISIBLE) {

			 Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
	     
			 filterControls.setAnimation(bottomUp);
			 filterControls.setVisibility(View.VISIBLE);
		 }
	}
	
	/**
	 * Mirrors showFilterButton: the slide-down runs only when the controls are currently visible.
	 */
	protected void hideFilterButton() {
		View filterControls = findViewById(R.id.filter_controls);
		
		 if (filterControls.getVisibility() == View.VISIBLE) {

			 Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
	     
			 filterControls.setAnimation(bottomUp);
			 filterControls.setVisibility(View.GONE);
		 }
	}
	
	/**
	 * Counts distinct listed top-level events, restricted to the selected track keys when any
	 * exist. Example: selectedTracks keys {"a","b"} adds an eventTracks join with one placeholder
	 * per key and passes "a" and "b" as parameters.
	 */
	protected void updateTotalSessionCount() {
		List<String> baseSelected = new ArrayList<String>();
		if (extras.containsKey("selectedTracks")) {
			HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
			if (selectedTracks != null) {
				baseSelected.addAll(selectedTracks.keySet());
			}
		}
		QueryBuilder query = new QueryBuilder("SELECT DISTINCT e.serverId");
		query.addFrom("events e");
		query.appendAnd("e.parentId is NULL");

		List<String> paramList = new ArrayList<String>();
		// The type condition depends on the separate "EventFiltering" feature; without it, every
		// listed event counts regardless of type, and a null type matches only events whose type
		// is NULL.
		if (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false)) {
			if (type != null) {
				query.appendAnd("e.type = ? AND unlisted = 0");
				paramList.add(type);
			} else {
				query.appendAnd("e.type IS NULL AND unlisted = 0");
			}
		} else {
			query.appendAnd("unlisted = 0");
		}

		// Track ids are appended after the type parameter, in the same order as their placeholders
		// in the query.
		if (baseSelected.size() > 0) {
			int selected = baseSelected.size();
			query.addJoin("INNER JOIN eventTracks ON e.serverId = eventTracks.eventId");
			query.appendAnd("eventTracks.trackId IN (" + Utils.createQueryPlaceholders(selected) + ")");
			paramList.addAll(baseSelected);
		}

		// With no parameters, null is passed instead of an empty array.
		String[] params = null;
		if (paramList.size() > 0) {
			params = paramList.toArray(new String[paramList.size()]);
		}
		QueryResults count = FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), params);
		totalSessionsForType = count.getCount();
	}
	
	/**
	 * Opens the filter screen with the current type, parent track and selected tracks, optionally
	 * on one track type tab, and logs the action with the type.
	 */
	protected void openFilters(String filterType) {
		Bundle args = new Bundle();

		if (type != null) {
			args.putString("type", type);
		}

		if (extras.getString("parentTrack") != null) {
			args.putString("parentTrack", extras.getString("parentTrack"));
		}

		if (extras.getSerializable("selectedTracks") != null) {
			args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
		}

		if (filterType != null) {
			args.putString("autoOpenTrackTypeFilter", filterType);
		}

		Fragment eventFilter = new EventFilterSelectionFragment();
		eventFilter.setArguments(args);
		UserDatabase.logAction(activity, "Events - Opened Filters", type);
			
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, eventFilter);
		}
		
	}

	/**
	 * Handles the arrow buttons of the scroll picker. The first visible row is saved first, so the
	 * new day opens at the same row index, or at the current hour when that index is 0. Index
	 * checks keep selectionIndex inside calendars; errors are reported to Rollbar.
	 */
	@Override
	public void onClick(View v) {
		
		try {

			ListView lv = (ListView) parentView.findViewById(android.R.id.list);

			scrollPosition = lv.getFirstVisiblePosition();
			
			int id = v.getId();
			
			switch (id) {
			case R.id.leftButton: // go to the previous date
				// The adapter is rebuilt before the list is shown or hidden and scrolled, because
				// both read state setupAdapter sets.
				if (selectionIndex > 0) {
					selectionIndex --;
					lv.setAdapter(setupAdapter());
					toggleListDisplay();
					updateScrollPosition();
					setupButtons();
				}
				break;
			case R.id.rightButton: // go to the next date
				if (selectionIndex < calendars.size()-1) {
					selectionIndex ++;
					lv.setAdapter(setupAdapter());
					toggleListDisplay();
					updateScrollPosition();
					setupButtons();
				}		
				break;
				
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
		
	}
		
	/**
	 * Stores the name and updates both the search box hint and the "Searching …" title of the
	 * search layout with it.
	 */
	public void setSearchBoxHint(String searchName) {
		this.searchBoxHint = searchName;
		
		if (etSearchText != null) {
			etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", "Events") + " " + searchName);
		}
		
		TextView etSearchingText = (TextView)searchLayout.findViewById(R.id.search_layout_title);
		if (etSearchingText != null) {
			etSearchingText.setText(SyncEngine.localizeString(activity, "Searching", "Searching", "Events") + " " + searchName);
		}		
	}
	
	/**
	 * Restores a saved position when there is one. Otherwise, when the selected day is today, it
	 * scans the sectioned adapter for the first row whose start hour is at or after the current
	 * hour and selects the position before it. Example: at 14:20 with a 14:00 row at position 3,
	 * the list scrolls to position 2. With no later row it stays at 0.
	 */
	private void updateScrollPosition() {
	    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		if (scrollPosition > 0) {
		    lv.setSelectionFromTop(scrollPosition, 0);
		} else {
			// No scroll position - default to the current time
			if (calendars.size() > 0) {
				Calendar selected = calendars.get(selectionIndex);
				Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				
				// Only today scrolls to the current time; other days keep the top of the list.
				if (selected.get(Calendar.YEAR) == now.get(Calendar.YEAR) && selected.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
					int position = 0;
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i) instanceof Map) {
							HashMap<String, String> item = (HashMap<String,String>)adapter.getItem(i);
							if (item.get("date") != null) {
								Calendar itemDate = new GregorianCalendar(FMDatabase.getTimeZone(activity));
								itemDate.setTimeInMillis(Long.parseLong(item.get("date")) * 1000);
								
								// Only map items are event rows; other adapter items are skipped.
								if (now.get(Calendar.HOUR_OF_DAY) <= itemDate.get(Calendar.HOUR_OF_DAY)) {
									if (i > 0) {
										position = i - 1;
									} else {
										position = 0;
									}
									break;
								}
							}
						}
					}
					
					lv.setSelectionFromTop(position, 0);
				}
			}
		}
	}

	/**
	 * Loads the event days, builds captions and label widths, and picks the start day: the first
	 * day at or after today's midnight. With none, it picks the first day when the show ended
	 * before today and otherwise the last day. Runs in the background from init, so the date text
	 * update is posted to the main thread.
	 */
	void getDates() {
		
		String sessionType = extras.getString("type");
		HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
		
		// The filter cache gives days matching the active filters; a null result falls back to the
		// plain days query below.
		if (filteringEnabled) {
			String parentTrack = extras.getString("parentTrack");
			String selectedType = extras.getString("trackType");

			EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);

			calendars = cache.getEventDays(activity, boothId, sessionType);
		} 
		
		if (calendars == null) {
			calendars = EventDataSource.getEventDays(activity, boothId, sessionType, selectedTracks);
		}
			
		// With no event days, today is added so calendars is never empty and selectionIndex 0 is
		// valid.
		if (calendars.size() == 0) {
			calendars.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
		}
		
		captions = new ArrayList<String>();
		
		dateFormatter = Utils.getDateFormat(activity);
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		hourFormatter = Utils.getTimeFormat(activity);
		timeFormatter = Utils.getTimeFormat(activity);

		hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
				
		Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
		
		Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		showEnd.setTime(SyncEngine.getShowEndDate(activity));
		
		// This formatter is a field here, while addDateButtons builds its own local copy for the
		// button labels.
		dayButtonFormatter = Utils.getDayFormat(activity);
		dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		
		selectionIndex = -1;
		
		for (Calendar currentDay : calendars) {
			captions.add(dateFormatter.format(currentDay.getTime()));

			// Measures each day-button label at the button font size and keeps the widest width in
			// pixels.
			Rect textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(currentDay.getTime()), DAY_BUTTON_FONT_SIZE);
			if (textDim.width() > dateButtonTextWidth) {
				dateButtonTextWidth = textDim.width();
			}

			
			// Example: days D0, D1, D2 with today after D1 but not after D2 gives index 2; because
			// the test requires -1, only the first qualifying day is taken.
			if (selectionIndex == -1 && currentDay.getTimeInMillis() >= today.getTimeInMillis()) {				
				selectionIndex = calendars.indexOf(currentDay);
			}
		}

		// Every day lies before today: a finished show starts on its first day, otherwise the last
		// day is shown.
		if (selectionIndex == -1) {
			if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
				selectionIndex = 0;
			} else {
				selectionIndex = calendars.size()-1;
			}
		}
				
		// getDates runs from a background task in init, so view updates are posted to the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
				
				setupButtons();
			}
		});		
	}
	
	
	SimpleDateFormat dayButtonFormatter;
	
	/**
	 * Chooses arrows instead of day buttons. Each button needs its width plus a margin on both
	 * sides. Example: at a density of 2, 4 days need (10×2+100)×4 = 480 px, so a 720 px wide
	 * screen gets buttons. Arrows are used for at most one day, more than six days, or when that
	 * width exceeds the screen.
	 */
	private boolean useScrollSelect() {
		int minButtonWidth = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
		int minButtonSpace = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
		
		int minRequiredWith = ((minButtonSpace * 2) + minButtonWidth) * calendars.size();
		int availableWidth = Utils.getScreenWidthInPixels(activity);
		
		// calendars.size() is read above before this null test.
		return (calendars == null || calendars.size() <= 1 || calendars.size() > MAX_DAY_BUTTON_COUNT || minRequiredWith > availableWidth);
	}
	
	/**
	 * Rebuilds one equal-weight button per day in calendars order, so a child's position equals
	 * its day index; the tag stores that index for the click handler.
	 */
	private void addDateButtons() {
		LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
		
		if (dayButtonContainer.getChildCount() > 0) {
			dayButtonContainer.removeAllViews();
		}
		
		int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);		
		float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
		
		SimpleDateFormat dayButtonFormatter = Utils.getDayFormat(activity);
		dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		
		// The weight sum equals the day count and each button has weight 1 with zero width, so all
		// buttons share the row equally.
		dayButtonContainer.setWeightSum(calendars.size());
		
		LinearLayout.LayoutParams layoutParams;
		
		
		for (Calendar cal : calendars) {
			final Date date = cal.getTime();
			
			TextView dateButton = new TextView(activity);
			
			GradientDrawable bg = new GradientDrawable();
			
			int color;
			
			if (themeVariables.containsKey("daypicker-normal-bg")) {
				color = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
			} else {
				color = Color.parseColor("#555555");
			}
			
			bg.setColor(color);
			bg.setCornerRadius(Utils.dpToPx(activity, 5));
			
			dateButton.setBackgroundDrawable(bg);
			
			layoutParams = dateButton.getLayoutParams() != null ? (LinearLayout.LayoutParams)dateButton.getLayoutParams() : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			
			layoutParams.width = 0;
			layoutParams.setMargins(margin, margin, margin, margin);
			
			dateButton.setLayoutParams(layoutParams);
			dateButton.setGravity(Gravity.CENTER);
			dateButton.setTextSize(fontSize);
						
			dateButton.setText(dayButtonFormatter.format(date));
			// indexOf returns the first equal Calendar, which matches the loop position because
			// each day appears once.
			dateButton.setTag(calendars.indexOf(cal));
			
			dateButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click saves the scroll row, rebuilds the list for that day, then refreshes
					// highlighting and list visibility.
					selectionIndex = (Integer) v.getTag();
										
					ListView lv = (ListView) parentView.findViewById(android.R.id.list);					
					scrollPosition = lv.getFirstVisiblePosition();
					lv.setAdapter(setupAdapter());
					updateScrollPosition();
					
					setupButtons();
					toggleListDisplay();

				}
			});
			
			dayButtonContainer.addView(dateButton);
		}
	}	
	
	/**
	 * Re-reads the days on the calling thread, because a filter change can add or remove days, and
	 * then re-chooses the picker mode.
	 */
	private void updateDateSelect() {
		getDates();
		if (useScrollSelect()) {
			dateLayout.setVisibility(View.VISIBLE);
			dayButtonContainer.setVisibility(View.GONE);

			LinearLayout.LayoutParams params = dateLayout.getLayoutParams() != null ? (LinearLayout.LayoutParams)dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);					
			ListUtils.applyDatePickerMetrics(activity, (RelativeLayout)dateLayout, params);
			
			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);			
		} else {
			dateLayout.setVisibility(View.GONE);
			dayButtonContainer.setVisibility(View.VISIBLE);
			
			addDateButtons();					
			setupButtons();
		}
	}
	
	/**
	 * Collects ids of events with a handout visible now, meaning its holdUntil has passed and its
	 * removeAfter has not. Both bounds are compared with the current time in epoch seconds.
	 */
	public void generateSessionHandoutIndex(Context ctx) {
		sessionsWithHandouts = new ArrayList<String>();
		
		QueryResults eventHandouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT assignedId FROM handouts WHERE (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) AND assignedType = 'event'", new String[] {Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000)});
		while (eventHandouts.moveToNext()) {
			sessionsWithHandouts.add(eventHandouts.getString(0));
		}
	}

	/**
	 * Collects the event id of every presentation row; a list is used, so an event with several
	 * presentations appears several times.
	 */
	public void generateSessionPresentationIndex(Context ctx) {
		sessionsWithPresentations = new ArrayList<String>();
		
		QueryResults eventPresentations = FMDatabase.getDatabase(ctx).rawQuery("SELECT eventId FROM presentations", new String[] {});
		while (eventPresentations.moveToNext()) {
			sessionsWithPresentations.add(eventPresentations.getString(0));
		}
	}
	
	/**
	 * Fills the note lists and marks parent events whose child sessions have handouts, notes or
	 * presentations. It reads sessionsWithHandouts and sessionsWithPresentations, so the two
	 * generate methods above must run first.
	 */
	public void generateSubsessionIndices(Context ctx) {
		noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, false);
		evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, true);
		
		subsessionsWithHandouts = new ArrayList<String>();
		subsessionsWithPresentations = new ArrayList<String>();
		subsessionNoteLinkedIds = new ArrayList<String>();
		subsessionEvernoteLinkedIds = new ArrayList<String>();
		
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentId FROM events WHERE parentId IS NOT NULL", null);
		while (results.moveToNext()) {
			String parent = results.getString(1);
			
			// Each parent is added at most once per list; the contains check skips parents already
			// marked by an earlier child.
			if (!subsessionsWithHandouts.contains(parent)) {
				if (sessionsWithHandouts.contains(results.getString(0))) {
					// Mark the parent
					subsessionsWithHandouts.add(parent);
				}
			}
			
			if (!subsessionNoteLinkedIds.contains(parent)) {
				if (noteLinkedIds.contains(results.getString(0))) {
					// Mark the parent
					subsessionNoteLinkedIds.add(parent);
				}
			}
			
			if (!subsessionEvernoteLinkedIds.contains(parent)) {
				if (evernoteLinkedIds.contains(results.getString(0))) {
					// Mark the parent
					subsessionEvernoteLinkedIds.add(parent);
				}
			}
			
			if (!subsessionsWithPresentations.contains(parent)) {
				if (sessionsWithPresentations.contains(results.getString(0))) {
					// Mark the parent
					subsessionsWithPresentations.add(parent);
				}
			}
		}
	}
		
	/**
	 * Compares only the hour of day; a null previousSection means the first row, which always
	 * opens a section.
	 */
	boolean isCurrentEventInNewHour() {
		return (previousSection==null || currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY));
	}
	
	/**
	 * Maps one result row to the item the list adapters read. Columns are expected in order:
	 * serverId, title, start date in epoch seconds, duration in minutes, location and a colour
	 * int. The title is translated for the current language.
	 */
	HashMap<String, String> createItem(QueryResults eventsOnDay) {
		HashMap<String, String> item = new HashMap<String, String>();
		
		String serverId = eventsOnDay.getString(0);
		
		item.put("serverId", serverId);
		item.put("title", Utils.getTranslation(activity, "title", eventsOnDay.getString(1), language, serverId));
		item.put("date", Long.toString(eventsOnDay.getLong(2)));
		item.put("duration", Long.toString(eventsOnDay.getLong(3)));
		item.put("location", eventsOnDay.getString(4));
		item.put("color", Integer.toString(eventsOnDay.getInt(5)));
		
		return item;
	}
		
	/**
	 * Same column mapping as the QueryResults overload, for a plain Cursor.
	 */
	HashMap<String, String> createItem(Cursor eventsOnDay) {
		HashMap<String, String> item = new HashMap<String, String>();
		
		String serverId = eventsOnDay.getString(0);
		
		item.put("serverId", serverId);
		item.put("title", Utils.getTranslation(activity, "title", eventsOnDay.getString(1), language, serverId));
		item.put("date", Long.toString(eventsOnDay.getLong(2)));
		item.put("duration", Long.toString(eventsOnDay.getLong(3)));
		item.put("location", eventsOnDay.getString(4));
		item.put("color", Integer.toString(eventsOnDay.getInt(5)));
		
		return item;
	}
	
	/**
	 * Styles whichever picker useScrollSelect currently selects.
	 */
	void setupButtons() {
		if (useScrollSelect()) {
			setupScollSelectButtons();
		} else {
			setupDayButtons();
		}		
	}
	
	/**
	 * Highlights the button at selectionIndex with the selected colours and gives every other
	 * button the normal ones; the colours come from daypicker theme variables with grey, white and
	 * black fallbacks.
	 */
	void setupDayButtons() {
		LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container); 

		GradientDrawable normalBg = new GradientDrawable();
		
		int normalBgColor;
		
		if (themeVariables.containsKey("daypicker-normal-bg")) {
			normalBgColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
		} else {
			normalBgColor = Color.parseColor("#555555");
		}
		
		normalBg.setColor(normalBgColor);
		normalBg.setCornerRadius(Utils.dpToPx(activity, 5));
		
		int normalFgColor;
		
		if (themeVariables.containsKey("daypicker-normal-fg")) {
			normalFgColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
		} else {
			normalFgColor = Color.WHITE;
		}

		GradientDrawable selectedBg = new GradientDrawable();
		
		int selectedBgColor;
		
		if (themeVariables.containsKey("daypicker-selected-bg")) {
			selectedBgColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
		} else {
			selectedBgColor = Color.parseColor("#aaaaaa");
		}

		int selectedFgColor;
		
		if (themeVariables.containsKey("daypicker-selected-fg")) {
			selectedFgColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
		} else {
			selectedFgColor = Color.BLACK;
		}

		selectedBg.setColor(selectedBgColor);
		selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));



		// Child index i corresponds to calendars index i because addDateButtons adds one button
		// per day in order.
		for (int i = 0; i < dayButtonContainer.getChildCount(); i ++) {

			TextView dayButton = (TextView)dayButtonContainer.getChildAt(i);

			if (selectionIndex == i) {
				dayButton.setBackgroundDrawable(selectedBg);
				dayButton.setTextColor(selectedFgColor);
			} else {
				dayButton.setBackgroundDrawable(normalBg);
				dayButton.setTextColor(normalFgColor);
			}
		}
	}
	
	/**
	 * Hides the left arrow on the first day and the right arrow on the last; with one day both are
	 * hidden. The date text is updated inside a try that reports errors to Rollbar.
	 */
	void setupScollSelectButtons() {
		if (selectionIndex == 0) {
			this.leftButton.setVisibility(View.INVISIBLE);
		}
		if (selectionIndex == calendars.size()-1) {
			this.rightButton.setVisibility(View.INVISIBLE);
		}

		if (selectionIndex > 0) {
			this.leftButton.setVisibility(View.VISIBLE);
		}
		if (selectionIndex < calendars.size()-1) {
			this.rightButton.setVisibility(View.VISIBLE);
		}
		
		try {
			((TextView)parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		} catch (Exception ex) {
			Rollbar.reportException(ex);
		}
	}
	
	/**
	 * Queries the selected day's events and groups consecutive rows into sections by start hour,
	 * each with its own EventsListAdapter. Example: rows at 9:00, 9:30 and 11:15 give an
	 * "9:00"-hour section of two and an "11:00"-hour section of one, labelled by hourFormatter in
	 * lower case. Called from background tasks and from click handlers.
	 */
	private SeparatedListAdapter setupAdapter() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
		
		String sessionType = extras.getString("type");
		HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
		
		String boothId = null;
		if (extras != null && extras.containsKey("boothId")) {
			boothId = extras.getString("boothId");
		}
		
		TimeZone timeZone = FMDatabase.getTimeZone(activity);		
		
		Calendar now = new GregorianCalendar(timeZone);
		Calendar selectedDay = calendars.get(selectionIndex);
		
		// Tell the other panes about the new day, unless this is the first load.
		if (selectionIndex != previousSelectionIndex) {
			if (previousSelectionIndex != -1 && isPanesTablet()) {
				FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
			}
		}
		
		
		// Recorded after the check so the next build compares against the day built now.
		previousSelectionIndex = selectionIndex;
		
		// Today is matched by year and day of year in the database time zone, which enables the
		// current-hour highlight.
		boolean selectedToday = false;
		if (now.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR)) {

			selectedToday = true;
		}

		QueryResults eventsOnDay;

		// With filtering on, the filter cache supplies the day's rows; otherwise rows come from
		// the selected track ids, skipping null values.
		if (filteringEnabled) {
			String parentTrack = extras.getString("parentTrack");
			String selectedType = extras.getString("trackType");
			
			EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks); 

			eventsOnDay = cache.eventsOnDay(activity, selectedDay.getTime(), sessionType, boothId);
			
		} else {

			ArrayList<String> tracks = new ArrayList<String>();
			
			if (selectedTracks != null) {
				for (String s : selectedTracks.values()) {
					if (s != null) {
						tracks.add(s);
					}
				}
			}				

			eventsOnDay = FMDatabaseConveniences.eventsOnDay(activity, selectedDay.getTime(), tracks, sessionType, new ArrayList<String>(), boothId);
		}
		
		int highlightSection = -1;
		
		// An empty cursor leaves the adapter without sections and sets displayList false so the
		// list is hidden.
		if (eventsOnDay.moveToFirst()) {
			currentSection = new GregorianCalendar(timeZone);
			currentSection.setTime(new Date(eventsOnDay.getLong(2)*1000));
			currentSection.set(Calendar.MINUTE, 0);
			
			tempList.add(createItem(eventsOnDay));
			
			previousSection = currentSection;
							
			int sectionIndex = 0;
			
			if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
				highlightSection = sectionIndex;
			}
			
			// The marker lists are built only when the day has rows, before any row view can be
			// drawn.
			generateSessionHandoutIndex(activity);
			generateSessionPresentationIndex(activity);
			generateSubsessionIndices(activity);

			while (eventsOnDay.moveToNext()) {
				currentSection = new GregorianCalendar(timeZone);
				currentSection.setTime(new Date(eventsOnDay.getLong(2)*1000));
				currentSection.set(Calendar.MINUTE, 0);
				
				// A new hour flushes the collected rows under the previous hour's heading and
				// starts a fresh list; sectionIndex counts flushed sections for the highlight.
				if (isCurrentEventInNewHour()) {
					adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));

					tempList = new ArrayList<HashMap<String, String>>();
					
					sectionIndex++;
					
					if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
						highlightSection = sectionIndex;
					}
				}
				
				previousSection = currentSection;
				
				tempList.add(createItem(eventsOnDay));
			}
			
			// The loop flushes only when a new hour starts, so the last hour's rows are added
			// here.
			adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));			
			
			if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
				highlightSection = sectionIndex;
			}

			displayList = true;
		} else {
			displayList = false;
		}
		
		// The current-hour section gets its headline colour from the theme, with red as the
		// fallback.
		if (highlightSection > -1) {
			adapter.setHighlightSection(highlightSection, 
					themeVariables.containsKey("event-current-hour-fg") ? 
					Color.parseColor(themeVariables.get("event-current-hour-fg").value) : 
					Color.parseColor("#ff0000"));
		}
		
		this.adapter = adapter;
		return adapter;
	}
	
	/**
	 * Lists the rows of one hour section. Row views cache their children in a ListViewHolder;
	 * sizes and icons are applied once when a view is inflated, and text, star, markers and colour
	 * are bound on every call.
	 */
	private class EventsListAdapter extends BaseAdapter {
		
		Context ctx = activity;
		
		ArrayList<HashMap<String, String>> events;
		
		/**
		 * Secondary font colour from list metrics, used to tint the presentation marker; it stays
		 * null when the metrics are missing.
		 */
		Integer fontColor;
		
		public EventsListAdapter(ArrayList<HashMap<String, String>> events) {
			this.events = events;
			
			org.json.JSONObject listMetrics = SyncEngine.getListMetrics(ctx, "default");
			if (listMetrics != null) {
				fontColor = ListUtils.getColorFromHex(listMetrics.optJSONObject("cell").optJSONObject("secondary-font").optString("color"));
			}
		}
		
		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int i) {
			return events.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
        /**
         * Shows the filled or the empty star depending on the event's bookmark state.
         */
        public void setUpButtons(ImageView button, String eventId) {
        	if (UserDatabase.isEventBookmarked(ctx, eventId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);	
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);	
			}
        }
        
        /**
         * Runs only before a bookmark is added. The end time is start plus duration minutes in
         * seconds. Example: start 36000 s and 45 minutes give an end of 38700 s, and both are
         * passed to the conflict check as millisecond Dates.
         */
        public void eventConflictCheck(Context ctx, String eventId) {
            if(UserDatabase.isEventBookmarked(ctx, eventId)==false){
                QueryResults event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM events WHERE serverId = ?", new String[] {eventId});
                if(event.moveToFirst()) {
                    long newEventStartTime = event.getLong(0);
                    long newEventEndTime = newEventStartTime + event.getLong(1)*60;
                    Utils.scheduleConflictCheck(new Date(newEventStartTime*1000), new Date(newEventEndTime*1000), null, activity);
                }
            }
        }
		
		/**
		 * Binds one event row. A new view gets its holder, sizes, icons and enlarged bookmark
		 * touch area; a recycled one reuses its holder. Then the title, time range, location,
		 * background colour, bookmark handler and markers are bound for this event.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			final HashMap<String, String> event = events.get(i);
			
			final String eventId = event.get("serverId");
			
			ListViewHolder holder;
			
			// Sizing, icon loading and touch delegate setup happen only for new views, since
			// recycled views keep them.
			if (null == view) {
				holder = new ListViewHolder();
				
				view = ListUtils.getListLayout(ctx);
	
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listLocation = (TextView) view.findViewById(R.id.list_complex_location);

				holder.listImage = (ImageView) view.findViewById(R.id.button); 
				
				holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
				holder.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
				holder.adornmentPresentation = (ImageView) view.findViewById(R.id.adornmentPresentation);
				
				holder.arrow = (ImageView)view.findViewById(R.id.arrow);

				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
				buttonParams.width = buttonSize;
				buttonParams.height = buttonSize;
				holder.listImage.setLayoutParams(buttonParams);

				LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams)holder.adornmentVideo.getLayoutParams();
				videoParams.width = adornmentSize;
				videoParams.height = adornmentSize;
				holder.adornmentVideo.setLayoutParams(videoParams);

				LinearLayout.LayoutParams handoutParams = (LinearLayout.LayoutParams)holder.adornmentPdf.getLayoutParams();
				handoutParams.width = adornmentSize;
				handoutParams.height = adornmentSize;
				holder.adornmentPdf.setLayoutParams(handoutParams);


				LinearLayout.LayoutParams noteParams = (LinearLayout.LayoutParams)holder.adornmentNotes.getLayoutParams();
				noteParams.width = adornmentSize;
				noteParams.height = adornmentSize;
				holder.adornmentNotes.setLayoutParams(noteParams);

				LinearLayout.LayoutParams presentationParams = (LinearLayout.LayoutParams)holder.adornmentPresentation.getLayoutParams();
				presentationParams.width = adornmentSize;
				presentationParams.height = adornmentSize;
				holder.adornmentPresentation.setLayoutParams(presentationParams);

                imageLoader.displayImage(presentationIconPath, holder.adornmentPresentation, adornmentDisplayOptions);

				if (fontColor != null) {
					holder.adornmentPresentation.setColorFilter(fontColor);
				}

				LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams)holder.arrow.getLayoutParams();
				disclosureParams.width = disclosureSize;
				disclosureParams.height = disclosureSize;
				holder.arrow.setLayoutParams(disclosureParams);

				holder.listImage.setVisibility(View.VISIBLE);
				
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				
				holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());
								
				// The delegate widens the bookmark button's touch area by 7 px on the left and the
				// right.
				final ImageView listImage = holder.listImage; //this is inside the listview, which is inside the layout
				final View parent = (View)listImage.getParent();
				if (parent != null) {
				    parent.post( new Runnable() {
				        // Post in the parent's message queue to make sure the parent
				        // lays out its children before we call getHitRect()
				        public void run() {
				            Rect r = new Rect();
				            listImage.getHitRect(r);
	
				            int more = 7;
				            r.right = r.right + more;
				            r.left = r.left - more;
				            parent.setTouchDelegate( new TouchDelegate( r , listImage));
				        }
				    });
				}
			} else {
				// The holder is set with setTag at the end of each bind, so recycled views always
				// carry one.
				holder = (ListViewHolder)view.getTag();
			}
			
			final ImageView button = holder.listImage;
			setUpButtons(button, eventId);
			// The click first checks whether this event may be added, or when bookmarked removed,
			// and shows a dialog and returns when not. Otherwise it checks for schedule conflicts,
			// toggles the bookmark, notifies other panes, caches slides for a newly added event
			// and redraws the star.
			button.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// need to check if user has eventbookmark permission before toggling bookmark
					if (!UserDatabase.canBookmarkEvent(ctx, eventId)) {
						// Cannot be added: the dialog explains the event must come through the
						// user's registration.
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", "Events"));
						builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", "Events"));
						builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.setCancelable(true);
						builder.show();						
						
						return;
					} else if (!UserDatabase.canUnbookmarkEvent(ctx, eventId)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", "Events"));
						builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", "Events"));
						builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.setCancelable(true);
						builder.show();						
						
						return;
					}
					
				    // Runs before the toggle because eventConflictCheck acts only while the event
				    // is not yet bookmarked.
				    eventConflictCheck(ctx, eventId);
				    
					UserDatabase.toggleEventBookmark(ctx, eventId);
					
					FMPanesActivity.onEventBookmarkToggled(ctx, eventId);
					
					boolean isBookmarked = UserDatabase.isEventBookmarked(ctx, eventId);
					
					// Slides are cached only when the toggle just added the bookmark.
					if (isBookmarked) {
						PresentationViewer.cachePresentationSlidesForEvent(ctx, eventId);
					}
					
					setUpButtons(button, eventId);
				}
			}); 
		    
			if (event.get("title") != null) {
			    ListUtils.setMaxLinesParams(view, holder.listTitle, listItemMaxTitleLines);
				holder.listTitle.setText(Html.fromHtml(event.get("title")));
				holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				holder.listTitle.setText("");
			}

			// Start is date seconds times 1000; the end adds duration minutes in milliseconds.
			// Example: date 36000 and duration 90 give 36000000 + 5400000 ms.
			Date startDate = new Date(Long.parseLong(event.get("date"))*1000);
			holder.listCaption.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(new Date(Long.parseLong(event.get("date")) * 1000 + (Long.parseLong(event.get("duration")) * 1000 * 60))));
			holder.listCaption.setVisibility(View.VISIBLE);

            // With the location feature on (default true), the row height wraps so the extra
            // location line fits.
            if (SyncEngine.isFeatureEnabled(ctx, "SessionListLocationNames", true)){
				AbsListView.LayoutParams lParams = (AbsListView.LayoutParams)view.getLayoutParams();
				lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.setLayoutParams(lParams);
                holder.listLocation.setVisibility(View.VISIBLE);
                holder.listLocation.setText(event.get("location"));
            } else {
                holder.listLocation.setVisibility(View.GONE);
            }
            
			// -1 means no row colour. Other values get full alpha through OR with 0xff000000, so
			// 0x336699 becomes 0xff336699.
			if (Integer.parseInt(event.get("color")) != -1) {
				view.setBackgroundColor(Integer.parseInt(event.get("color")) | 0xff000000);
			}
			

			
			// A row shows a handout marker for its own handouts or for a child session's;
			// presentations and notes below follow the same rule.
			boolean hasHandouts = sessionsWithHandouts.contains(eventId);
			if (!hasHandouts) {
				hasHandouts = subsessionsWithHandouts.contains(eventId);
			}
			
			if (hasHandouts) {
				holder.adornmentPdf.setVisibility(View.VISIBLE);
				holder.adornmentPdf.setImageResource(R.drawable.icon_document);
			} else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}
			
			boolean hasPresentation = sessionsWithPresentations.contains(eventId);
			if (!hasPresentation) {
				hasPresentation = subsessionsWithPresentations.contains(eventId);
			}
			
			if (hasPresentation) {
				holder.adornmentPresentation.setVisibility(View.VISIBLE);
			} else {
				holder.adornmentPresentation.setVisibility(View.GONE);
			}
			
			boolean hasNotes = noteLinkedIds.contains(eventId);
			boolean hasEvernote = evernoteLinkedIds.contains(eventId);

			if (!hasNotes) {
				hasNotes = subsessionNoteLinkedIds.contains(eventId);
			}

			if (!hasEvernote) {
				hasEvernote = subsessionEvernoteLinkedIds.contains(eventId);
			}

			// Plain notes win over the second note kind, which appears only when the Utils flag
			// checked here allows it.
			if (hasNotes) {
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
			} else if (hasEvernote && Utils.useEvernote(activity)) {
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				holder.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
			}  else {
				holder.adornmentNotes.setVisibility(View.GONE);
			}
			
			view.setTag(holder);
			return view;
		}
		
	}

	/**
	 * Shows the list when the last build or search produced rows and hides it otherwise.
	 */
	private void toggleListDisplay(){
		
		ListView results = (ListView)parentView.findViewById(android.R.id.list);
		
	    if(this.displayList) {
			results.setVisibility(View.VISIBLE);
	    } else {
			results.setVisibility(View.GONE);
	    }
	    
	}
	
    public String getFilterText(){
	    return this.filterText;
    }
    
    /**
     * Runs a search off the main thread. Empty text rebuilds the normal day list; other text
     * searches the location, description and title, and optionally handout titles, of listed
     * events within the allowed event ids. Results come back as one flat list ordered by date,
     * sortText and title. The spinner and cancel button show while it runs.
     */
    private class SearchEventsTask extends AsyncTask<String, Void, ListAdapter> {
    	
    	String searchText;
    	boolean removeDateLayout = false;
		    	
    	@Override
		public void onPreExecute(){
    		searchProgress.setVisibility(View.VISIBLE);
    		searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}
	    	
		@Override
	    protected ListAdapter doInBackground(String... params) {
			
			final String newText = params[0];
			BaseAdapter adapter;
			
			// Reset so that clearing a search scrolls the rebuilt day to the current hour.
			scrollPosition = 0;
			
			String text = newText;
			if (text == null){
				text = "";
			}
	
		
			HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
			
			String sessionType = extras.getString("type");

			// Any non-empty text searches across all days, so onPostExecute hides the date picker.
			if (!text.isEmpty()) {				
				removeDateLayout = true;
				
				ArrayList<String> tracks = new ArrayList<String>();
				
				if (!filteringEnabled && selectedTracks != null) {
					for (String s : selectedTracks.values()) {
						if (s != null) {
							tracks.add(s);
						}
					}
				}

				boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
				String now = Long.toString(new Date().getTime() / 1000);
				
				QueryBuilder query = new QueryBuilder("SELECT DISTINCT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor ");
				query.addFrom("events");
				query.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = events.serverId ");
				query.appendAnd("events.unlisted = 0");

				
				// With filtering on, candidates are the ids matching the active filters, quoted
				// and comma-joined; for ids a and b the clause becomes IN ('a','b').
				if (filteringEnabled) {
					
					String parentTrack = extras.getString("parentTrack");
					String selectedType = extras.getString("trackType");
	
					EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
					List<String> eventIds = cache.getMatchingEventIds(activity, sessionType, true);
					
					StringBuilder ids = new StringBuilder();
					
					for (String id : eventIds) {
						if (ids.length() > 0) {
							ids.append(",");
						}
						ids.append("'").append(id).append("'");
					}
					
					query.appendAnd("events.serverId IN (" + ids.toString() + ")"); 

				} else {
					
					Set<String> trackSessions = FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, sessionType, true);

					// No track result, or no tracks and no matches, falls back to every cached
					// schedule of the session type.
					if (trackSessions == null || (trackSessions.isEmpty() && tracks.isEmpty())) {
						trackSessions = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, sessionType, true);
					}

					StringBuilder sessions = new StringBuilder();
					
					for (String id : trackSessions) {
						if (sessions.length() > 0) {
							sessions.append(",");
						}
						sessions.append("'").append(id).append("'");
					}
					
					query.appendAnd("events.serverId IN (" + sessions.toString() + ")"); 

				}


				// BooleanSearch turns the text into a condition per column plus its parameters;
				// the same parameter set is appended after each condition so the placeholders line
				// up.
				BooleanSearch searchParser = new BooleanSearch();
				searchParser.setSearchString(text);
				
				List<String> paramList = new ArrayList<String>();
				
				String[] queryParams = searchParser.getQueryParams();
				// Text that yields no query parameters adds no text condition, so every candidate
				// event is returned.
				if (text != null && text.length() > 0 && queryParams.length > 0) {
					StringBuilder constraintConditions = new StringBuilder();
					constraintConditions.append("(" +  searchParser.getQuery("UPPER(events.locationDescription)") + ") ");
					QueryBuilder.addParams(paramList, queryParams);
					constraintConditions.append(" OR (" +  searchParser.getQuery("UPPER(events.description)") + ") ");
					QueryBuilder.addParams(paramList, queryParams);
					constraintConditions.append(" OR (" +  searchParser.getQuery("UPPER(events.title)") + ") ");
					QueryBuilder.addParams(paramList, queryParams);
					
					if (searchHandouts) {
						constraintConditions.append(" OR (");
						constraintConditions.append("(" +  searchParser.getQuery("UPPER(handouts.title)") + ") ");
						QueryBuilder.addParams(paramList, queryParams);
						constraintConditions.append(" AND (handouts.holdUntil IS NULL ");
						constraintConditions.append("OR handouts.holdUntil < ?) ");
						constraintConditions.append(" AND (handouts.removeAfter IS NULL ");
						constraintConditions.append("OR handouts.removeAfter > ?) ");
						
						// The current time is added with a count of 2, matching the holdUntil and
						// removeAfter placeholders above.
						QueryBuilder.addParam(paramList, now, 2);
						constraintConditions.append(")");
					}
					
					query.appendAnd("(" + constraintConditions.toString() + ")");
				
				}
				query.addOrder("events.date, events.sortText, UPPER(events.title)");
				
				int paramCount = paramList.size();
				
				ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
					
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), paramList.toArray(new String[paramCount]));
					
				while(c.moveToNext()){
					eventsList.add(createItem(c));
				}
				// An empty result hides the list through displayList.
				displayList = !eventsList.isEmpty();
	
				adapter = new EventsListAdapter(eventsList);
			} else {
				// Clearing the text restores the hour-sectioned day list and keeps the date
				// picker.
				adapter = setupAdapter();
			}
			
			return adapter;
	    }
	    
	    @Override
	    public void onPostExecute(ListAdapter adapter) {
	    	
	    	((TextView)parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));

	    	// A search hides both pickers; clearing it shows the one matching the current picker
	    	// mode.
	    	if (removeDateLayout) {
	    		dateLayout.setVisibility(View.GONE);
				dayButtonContainer.setVisibility(View.GONE);
	    	} else {
	    		if (useScrollSelect()) {
					dateLayout.setVisibility(View.VISIBLE);
	    		} else {
	    			dayButtonContainer.setVisibility(View.VISIBLE);
	    		}
	    	}
	
	    	handleSearch();
			
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);					
			lv.setAdapter(adapter);
		    toggleListDisplay();
		    
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
	    }
    }
	
	/**
	 * The latest search task; Back and the cancel button use its status to stop it.
	 */
	SearchEventsTask st;
	
	/**
	 * Starts a search on the current box text. A just-created task is PENDING, so the second
	 * branch also runs for it; execute always gets a fresh task, and any unfinished earlier search
	 * is cancelled.
	 */
	public void filterList(){		
		if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new SearchEventsTask();
		}

		if (st.getStatus() == AsyncTask.Status.RUNNING || 
			st.getStatus() == AsyncTask.Status.PENDING) {
			st.cancel(true);
			st = new SearchEventsTask();
		}
	
		st.execute(etSearchText.getText().toString());
	}
	
	/**
	 * Hides the spinner and cancel button at once and cancels a pending or running search, which
	 * then skips its onPostExecute.
	 */
	public void cancelSearch() {
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
		if (st !=null && (st.getStatus() == AsyncTask.Status.RUNNING || 
				st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
	}

	/**
	 * Redraws the visible rows, such as bookmark stars after an event update, and keeps the first
	 * visible row.
	 */
	public void updateUI() {		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		
		scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		updateScrollPosition();
	}

	boolean listInvalidated = false;
	private boolean invalidateListRegistered = false;
	
	/**
	 * Handles four local broadcasts. invalidateList for the "event" list and
	 * eventsDateSelectionChanged only set listInvalidated, so the reload waits for onResume.
	 * eventUpdated redraws rows at once. eventFilterUpdated refreshes the label when its type
	 * matches and marks the filter change for onResume.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		      // invalidateList must carry a "list" extra; only the value "event" concerns this
		      // list.
		      if(intent.getAction().equals("invalidateList") && intent.getExtras().getString("list").equals("event")){
		        listInvalidated = true;
		      } else 
		      if(intent.getAction().equals("eventUpdated")){		    	  
			    updateUI();
		      } else 
		      if(intent.getAction().equals("eventsDateSelectionChanged")){
		        // Another pane changed the day; when it differs from the built day, the picker is
		        // restyled and the list is marked for rebuilding.
		        EventsListFragment.this.selectionIndex = intent.getIntExtra("dateSelectionIndex", selectionIndex);

		        if(EventsListFragment.this.selectionIndex !=previousSelectionIndex){
		    
			    	setupButtons();
			    	listInvalidated=true;
		        }
		      } else if (intent.getAction().equals("eventFilterUpdated")) {
		    	 String broadcastType = intent.getStringExtra("type");
		    	  
		        // An untyped list, null or "0", matches an untyped broadcast; a typed list matches
		        // only the same type.
		        if (((type == null || type.equals("0")) && broadcastType == null) || type != null && type.equals(broadcastType)) {
		        	eventFilterUpdated = true;
		        	updateFilterButton();
		        }
		      }
		  }
	};
		
	/**
	 * Called from onCreateView before init, so tableMetrics is already loaded. It sets up the
	 * search-everywhere row and the debounced search: when the text is empty or at least the start
	 * length, a new search is scheduled after the start delay and replaces any pending one.
	 */
	private void initSearch() {
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);

    	searchLayout = (RelativeLayout)parentView.findViewById(R.id.search_layout);
			
    	try {
    		separator = parentView.findViewById(R.id.results_separator);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Without global search, the search-everywhere row and its separator are hidden.
    	if (globalSearchEnabled) {
    		searchLayout.setOnClickListener(universalSearchListener);		
    	} else {
    		searchLayout.setVisibility(View.GONE);
    		
    		if (separator != null) {
    			separator.setVisibility(View.GONE);
    		}
    	}
    	
		// All four table paddings become margins of the search layout.
		LinearLayout.LayoutParams layoutParams = searchLayout.getLayoutParams() != null ? (LinearLayout.LayoutParams)searchLayout.getLayoutParams() : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		JSONObject padding = tableMetrics.optJSONObject("padding");
		if (padding != null) layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		
		ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);
    	
		// Example: with a start length of 3, typing "ab" schedules nothing and the old results
		// stay; "abc" or clearing the box schedules a search.
		final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
		
		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
	    etSearchText.addTextChangedListener(new TextWatcher() {           
	    	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    	
	    	Handler handler = new Handler();
	    	Runnable delayedAction = null;
	    	
	    	// Each keystroke that qualifies removes the pending runnable, so only the last edit
	    	// within the delay runs a search.
	    	public void afterTextChanged(final Editable e) {
	    		if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
	    			if (delayedAction != null) {
	    				handler.removeCallbacks(delayedAction);
		    		}
	    			
	    			delayedAction = new Runnable() {
		    			public void run() {
		    				filterText = e.toString();
		    				filterList();
		    			}
		    		};
		    		
		    		handler.postDelayed(delayedAction, searchAutoStartDelay);
	    		}	
	    	}
	    });
	    
	    ListView lv = (ListView)parentView.findViewById(android.R.id.list);
	    lv.setFastScrollEnabled(true);
	}
	
	/**
	 * Titles the search layout and the box hint with the stored hint, or with the localized timed
	 * action name when no hint is set yet; init calls setSearchBoxHint afterwards with the final
	 * title.
	 */
	protected void initSearchUI() {
		String title = null;
   		if (searchBoxHint != null) {
   			title = searchBoxHint;
   		}
   		
   		if (title == null && getTimedAction() != null) {
   			title = SyncEngine.localizeString(activity, getTimedAction(), getTimedAction(), "Events");
   		}
   		
		//set text for the search
		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching", "Searching", "Events") + " " + title);
		
		//set caption for the search
		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data", "Tap here to search across all data", "Events"));
		
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", "Events") + " " + title);
		
		// The IME search key hides the keyboard and searches at once, without the debounce delay.
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		                    hideKeyboard();
		                    filterList();
		                    return true;
		            }
		            return false;
		    }
		});
	}
	
    View separator = null;
    /**
     * Opens the app's global search URI with the last applied search text, URI-encoded, so "big
     * data" becomes "big%20data"; an empty text does nothing.
     */
    private View.OnClickListener universalSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (filterText != null && filterText.length() > 0) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText)), EventsListFragment.this);
			}
		}
	};
    
	/**
	 * With global search on, the search-everywhere row appears only while search text is applied.
	 */
	private void handleSearch() {
		if (globalSearchEnabled) {
			if(this.filterText != null && this.filterText.length() > 0) {
		    	searchLayout.setVisibility(View.VISIBLE);
		    	if (separator != null) {
		    		separator.setVisibility(View.VISIBLE);
		    	}

			} else {
				searchLayout.setVisibility(View.GONE);
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * After the first resume, a flagged invalidation re-runs init and re-applies the first visible
	 * row captured before it. Otherwise a flagged filter change re-reads the days, the search
	 * results and the filter label.
	 */
	@Override
	public void onResume(){
		super.onResume();
				
		// invalidateList is registered on the first resume, while the other actions are registered
		// once in onActivityCreated. Everything is unregistered only in onDestroy.
		if (!invalidateListRegistered) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("invalidateList"));
			invalidateListRegistered = true;
		}
		
		// Invalidation takes precedence; a pending filter change then stays flagged until a later
		// resume.
		if (listInvalidated) {

			ListView lv = (ListView) parentView.findViewById(android.R.id.list);

			int index = lv.getFirstVisiblePosition();
			this.init();

			listInvalidated = false;

			if (index > 0) {
				lv.setSelectionFromTop(index, 0);
			}
		} else if (eventFilterUpdated) {
			// Days are re-read first because filterList and the adapter use the new calendars and
			// selectionIndex.
			updateDateSelect();
			filterList();
			updateFilterButton();
		    eventFilterUpdated = false;
		}
		this.defaultBar.setIconEnabled(true);
	}

	/**
	 * A single unregister removes the receiver from every action it was registered for.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Adds a calendar icon to the action bar on phones with the eventCalendar feature. A tap opens
	 * the calendar for the same booth, type, tracks and title on the current day index, with
	 * flipping allowed.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		String calendarIconUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");
		
		ImageView calendarIcon = new ImageView(activity);
		calendarIcon.setClickable(true);
		calendarIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment f = new EventCalendarFragment();
				
				Bundle args = new Bundle();
				
				if (boothId != null && !boothId.isEmpty()) {
					args.putString("boothId", boothId);
				}
				
				if (extras != null) {
					args.putString("eventType", extras.getString("type"));
					args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
					
					if (extras.containsKey("title")) {
						args.putString("title", extras.getString("title"));
					}
				}
				
				args.putString("day", String.valueOf(selectionIndex));
				
				args.putBoolean("allowCalendarFlip", true);
				
				f.setArguments(args);

			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(EventsListFragment.this, f);
			}						
			}
		});

		// Tablets already get the calendar pane from init, so the icon is added only on phones.
		if (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false) && !isPanesTablet()) {
			menuItems.add(calendarIcon);
			imageLoader.displayImage(calendarIconUrl, calendarIcon);
		}
	}
}
