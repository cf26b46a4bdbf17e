/*
 * Lets the user say where they are by searching exhibitors or rooms and picking a booth, then
 * opens a map or a route for that booth. onActivityCreated either runs
 * InitializeExhibitorSearchTask, or, when a location fix under 30 seconds old exists and no
 * routing or place argument was passed, calls popLastFragmentSync and then adds an
 * AcceleratedMapWrapperFragment for the current place. The task builds the hint, list metrics,
 * image loader and adapter in doInBackground, then wires the search field and list in
 * onPostExecute. Typing refreshes the adapter through a debounced runnable. A tap queries the
 * booths, asks the user to choose when there are several, and hands one booth to displayOption,
 * which picks between handleRouting and the plain map action.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The handlers below read listAdapter, searchField and routing, which stay unset until
 * InitializeExhibitorSearchTask has finished, so user input only arrives after that. newLocation
 * is an empty callback.
 */
public class ExhibitorSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener, MapsLocationProvider.MapLocationChanged, HelpManager.ContextualHelpCallback {
	public static final String TAG = "ExhibitorSearchFragment";	
	
	/**
	 * Created in the task's doInBackground; the update runnable and onItemClick dereference it
	 * without a null check.
	 */
	private ExhibitorSearchListAdapter listAdapter;
	
	/**
	 * Set in onPause to the first visible row and restored once by the next list refresh, then
	 * reset to 0, so 0 means there is nothing to restore.
	 */
	int scrollPosition = 0;
	
	private static final String CAPTION_CONTEXT = "LocateMe";
	/**
	 * True only when the arguments hold "routing" and the mapRouting feature is on (its default is
	 * false); displayOption reads it to choose between the plain map and routing.
	 */
	private boolean routing;

	ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;
    
    /**
     * Filled in the background task; tableMetrics is null when the default metrics have no "table"
     * object, and onPostExecute then leaves the list layout untouched.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject separatorMetrics;
    
	/**
	 * Theme resource URL passed to the list adapter.
	 */
	String disclosureIconPath;
	
	/**
	 * Stays null until onPostExecute looks it up, which is why onContextualHelpComplete checks it
	 * first.
	 */
	private EditText searchField;
	
	public ExhibitorSearchFragment() {
		super();
		// Uses TAG as the tag inherited from TimedFragment.
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passes the search list layout to the superclass overload that takes a layout resource.
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_search_list);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("LocateMe");
		
		Bundle args;
		
		// Falls back to an empty Bundle so the containsKey checks below never need a null check.
		if (getArguments() != null) {
			args = getArguments();
		} else {
			args = new Bundle();
		}

		// With no location fix, or when opened from an exhibitor detail route or from a place, the
		// search list is always shown.
		if (MapsLocationProvider.getInstance(activity).getCurrentLocation() == null || 
				args.containsKey("routingFromExhibitorDetail") || 
				args.containsKey("comingFromPlace")) {
		    init();
		} else {
			// getMostRecentDate is dereferenced here, so this branch relies on a date existing
			// whenever a current location exists.
			Date currentDate = MapsLocationProvider.getInstance(activity).getMostRecentDate();
			Date now = new Date();
			// No need to poll if we already have a very recent location fix
			if(now.getTime() - currentDate.getTime() > 30000) {
				// Example: a fix 45 s old gives 45000 > 30000, so the search list is shown; a fix
				// 10 s old skips the search and opens the map.
				init();
			} else {
                final Fragment acceleratedFragment = new AcceleratedMapWrapperFragment();
                Bundle b = new Bundle();
                // The map opens on the place of the current location, looked up by its serverId.
                b.putString("id", MapsLocationProvider.getInstance(activity).getCurrentLocation().place.serverId);
                acceleratedFragment.setArguments(b);
                // The map fragment is added only after the pop completes, and only while the
                // fragment is still attached to a FragmentLauncher.
                popLastFragmentSync(new PanesActivity.PopFragmentListener() {
                    public void popFragmentComplete() {
                        if (activity != null && activity instanceof FragmentLauncher) {
                            ((PanesActivity) activity).addFragment(ExhibitorSearchFragment.this, acceleratedFragment);
                        }
                    }
                });
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();		
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Saved so that mUpdateListTask can scroll back to this row the next time the list is
		// refreshed.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * Kicks off calculating and configuring everything needed
	 * to display the search list and search bar
	 */
	private void init() {
		// Runs the setup off the UI thread; views are touched only in the task's onPostExecute.
		new InitializeExhibitorSearchTask().execute();
	}
	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	public void afterTextChanged(Editable s) {
		// Don't hit the database on every key stroke
		// Instead wait until they've stopped typing
		mHandler.removeCallbacks(mUpdateListTask);
		// Debounce example: keys typed 200 ms apart each cancel the pending refresh and reschedule
		// it, so the query runs once, 500 ms after the last key.
		mHandler.postDelayed(mUpdateListTask, 500);
	}
	
	private Handler mHandler = new Handler();
	/**
	 * Reads the field's current text rather than the Editable passed to afterTextChanged, so it
	 * always filters on the latest input.
	 */
	private Runnable mUpdateListTask = new Runnable() {
		public void run() {
			String query = searchField.getText().toString();

			listAdapter.setSearchText(query);
			listAdapter.notifyDataSetChanged();
			
			// Restores the row saved in onPause on the first refresh after it, then clears it so
			// later searches start at the top.
			if (scrollPosition != 0) {
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
		}
	};

	/* (non-Javadoc)
	 * @see com.talnora.android.followme.MapsLocationProvider.MapLocationChanged#newLocation(com.talnora.android.followme.DataTypes.MapLocation)
	 */
	public void newLocation(MapLocation loc) {
	}

	@Override
	public void onContextualHelpComplete(String trigger) {
		if (searchField != null) {
			// Waits 250 ms after the contextual help is done before showing the keyboard on the
			// search field.
			mHandler.postDelayed(new Runnable() {
	
				public void run() {
					showKeyboard(searchField);
				}
			}, 250);
		}
	}

    /**
     * Looks up the booths behind the tapped result and sends one booth on to displayOption; any
     * exception is printed and the tap then does nothing.
     */
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
	    try {
	        // Get the item that was selected
		    Map<String, String> currentResult = listAdapter.getItem(position);
		    
		    	  // Column order matters: 0 is booths.serverId (as _id), 1 the booth number, 2 the
		    	  // place name, 3 the place serverId, 4 booths.serverId again. The code below
		    	  // reads by these indices.
		    	  String queryString = "SELECT DISTINCT booths.serverId as _id, number, places.name, places.serverId, booths.serverId FROM booths " +
		    			  "INNER JOIN places ON booths.placeId = places.serverId ";
                  
		    	  // Results with an "exhibitor" entry are matched through boothAssignments to
		    	  // every booth assigned to that exhibitor; other results, such as rooms, use
		    	  // their serverId directly as a booth id.
		    	  if (currentResult.get("exhibitor") != null) {
		    		  queryString += "LEFT OUTER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId " +
					"WHERE boothAssignments.assignedId = ? AND boothAssignments.assignedType = 'exhibitor' ";
		    	  } else {
		    		  queryString += "WHERE booths.serverId = ? ";
		    	  }
		    	  
		    	  // Largest booth area comes first, so the single-booth case and the dialog both
		    	  // list the biggest booth first.
		    	  queryString += "ORDER BY (booths.boundsHeight * booths.boundsWidth) DESC";
		    	  
                final QueryResults boothsCursor = FMDatabase.getDatabase(activity)
                        .rawQuery(queryString, new String[] { currentResult.get("serverId") });
                // The same map as currentResult, read again for the action log, which stores the
                // serverId and the list position.
                Map<String, String> exhibHash = listAdapter.getItem(position);
                
                // Log the action
                UserDatabase.logAction(activity, "ExhibitorLocated", 
                		exhibHash.get("serverId"), Integer.toString(position));
                
				// If there are multiple booths then the user needs to pick one
                if (boothsCursor.getCount() > 1) {                	
                	// Prompt the user with a dialog
                	hideKeyboard();
                	
                	// Builds a chooser titled with a bold custom TextView padded by 5 dp on every
                	// side.
                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					TextView title = new TextView(activity);
					title.setTypeface(Typeface.DEFAULT_BOLD);
					int padding = Utils.dpToPx(activity, 5);
					title.setPadding(padding, padding, padding, padding);
					title.setText(SyncEngine.localizeString(activity, "Multiple Booths", 
							"This exhibitor has multiple booths. Which one is closest to you?", "LocateMe"));
					builder.setCustomTitle(title);
					
					// Iterate over the result set and add a menu item per booth
					// with the booth number as the menu item text
					boothWrapperArrayList = new ArrayList<BoothWrapper>();
                	// boothNumbers and boothWrapperArrayList are filled in the same row order, so
                	// the dialog's "which" index selects the same booth in both.
                	final String[] boothNumbers = new String[boothsCursor.getCount()];
                	int i = 0;
                	while (boothsCursor.moveToNext()) {
                		BoothWrapper booth = new BoothWrapper();
                		
                		// Reads the booth number from column 1, the place serverId from column 3
                		// and the booth serverId from column 0.
                		booth.number = boothsCursor.getString(1);
                		booth.placeId = boothsCursor.getString(3);
                		booth.serverId = boothsCursor.getString(0);
                		
                		boothWrapperArrayList.add(booth);
                		boothNumbers[i++] = booth.number;
                	}
                	
                	// Example: with booths "A12" and "B3", tapping "B3" gives which = 1, and
                	// boothWrapperArrayList.get(1) supplies that booth's place and server ids.
                	builder.setItems(boothNumbers, new DialogInterface.OnClickListener() {			
                		public void onClick(DialogInterface dialog, int which) {
                			dialog.dismiss();
                			
                			BoothWrapper boothWrapper = boothWrapperArrayList.get(which);
                			
                			// Show map action to the user
                			displayOption(boothWrapper.placeId, boothWrapper.serverId);
                		}
                	});
                	
                	// A null listener means Cancel only closes the dialog.
                	builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", "LocateMe"), null);
                	
                	AlertDialog alert = builder.create();
                	alert.show();
                }
                // if there is only one booth then no need to prompt, just jump to the map
                else if (boothsCursor.getCount() == 1) {
                    // With exactly one row, this moves to it and opens it directly; with zero rows
                    // neither branch runs and the tap has no effect.
                    boothsCursor.moveToFirst();
                    
                    // Show map action to the user
                    displayOption(boothsCursor.getString(3), boothsCursor.getString(0));
                }            
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
    }
    
    /**
     * Waits 500 ms before acting, then chooses among three paths: routing from an exhibitor
     * detail, the plain map when routing is off, or routing or a prompt when it is on.
     */
    public void displayOption(final String placeServerId, final String boothServerId) {
    	// Run the map action after a 500ms delay
    	Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
			
        	@Override
			public void run() {

		    	// A route requested from the exhibitor detail always goes to handleRouting,
		    	// whatever the routing flag is.
		    	if (getArguments() != null && getArguments().containsKey("routingFromExhibitorDetail")) {
		    		handleRouting(placeServerId, boothServerId);
		    	} else if (!routing) {
		    		Bundle args = new Bundle();
		    		// The plain map is opened with click-through allowed and the "You are here"
		    		// marker shown.
		    		args.putBoolean("clickThroughAllowed", true);
		    		args.putBoolean("showYouAreHere", true);
					PlacesListFragment.handleMapAction((PanesActivity) activity, placeServerId, boothServerId, ExhibitorSearchFragment.this, args);
		    	} else {   		
		    		// If the user has provided a valid location then just route to them
		    		// otherwise get location from user
		    		if (MapsLocationProvider.getInstance(activity).getCurrentLocation() != null) {
		    			handleRouting(placeServerId, boothServerId);
		    		} else {
		    			// With routing on but no known location, the user chooses between routing
		    			// and setting this booth as their current location.
		    			hideKeyboard();
		    			
	                    SharedPreferences prefs = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE);
	                	
    		    		ArrayList<String> itemList = new ArrayList<String>();		    				
						
						// The first item's label depends on whether an interactiveEndLocation
						// preference exists, but either label leads to handleRouting at index 0.
						if (!prefs.contains("interactiveEndLocation")) {
							itemList.add(SyncEngine.localizeString(activity, "Route to Here", "Route to Here", "LocateMe"));
        				} else {
        					itemList.add(SyncEngine.localizeString(activity, "Route from Here", "Route from Here", "LocateMe"));
        				}

    		    		
		    			itemList.add(SyncEngine.localizeString(activity, "Set as Current Location", "Set as Current Location", "LocateMe"));
		
		    			final String[] items = itemList.toArray(new String[itemList.size()]);
		    			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		    			builder.setTitle(SyncEngine.localizeString(activity, "Found Booth", "Found Booth", "LocateMe"));
		    			builder.setItems(items, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialogInterface, int id) {
		    					// Index 0 routes; index 1 drops any stored interactiveEndLocation
		    					// and shows the booth on the map with "You are here".
		    					if (id == 0) {
		    						handleRouting(placeServerId, boothServerId);
		    					}
		    					else {
        		                    SharedPreferences prefs = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE);
        		                	if (prefs.contains("interactiveEndLocation")) {
        		                		// commit writes the preference change synchronously,
        		                		// before the map action below runs.
        		                		prefs.edit().remove("interactiveEndLocation").commit();
        		                	}
	
			                		Bundle args = new Bundle();
			                		args.putBoolean("clickThroughAllowed", true);
			                		args.putBoolean("showYouAreHere", true);
		    						PlacesListFragment.handleMapAction((PanesActivity) activity, placeServerId, boothServerId, ExhibitorSearchFragment.this, args);
		    					}
		    				}
		    			});
		    			builder.show();
		    		}
		    	}
		     }
		}, 500);
        // Runs right away, before the delayed runnable fires.
        hideKeyboard();
    }
    /**
     * Clears the saved route and opens the map with the start and end
     * booths set up for routing to or from the selected booth
     */
    public void handleRouting(String placeServerId, String boothServerId) {
    	// Fills the bundle for a new map fragment in one of four ways, depending on the arguments,
    	// the current location and the stored preferences; when none applies, the fragment gets an
    	// empty bundle.
    	final Fragment acceleratedFragment = new AcceleratedMapWrapperFragment();
    	Bundle b = new Bundle();
    	Bundle args = getArguments();
    	// Clearing route
    	FMApplication.clearSavedRoute();
    	hideKeyboard();
    	
    	// From the exhibitor detail, the destination booth comes from the arguments and the booth
    	// just chosen is the initial booth; the map place is the chosen booth's place, and "id"
    	// stays unset when the query returns no row.
    	if (args != null && args.containsKey("routingFromExhibitorDetail")) {
    		String destinationBooth = args.getString("destinationBooth");

    		b.putBoolean("DrawRoute", true);
    		b.putString("destinationBoothServerId" , destinationBooth);
    		b.putString("initialBoothId", boothServerId);
    		b.putBoolean("skipPopup", true);

    		QueryResults placeCursor = FMDatabase.getDatabase(activity)
    				.rawQuery("SELECT places.serverId FROM places" +
    						" INNER JOIN booths ON booths.placeId = places.serverId" +
    						" WHERE booths.serverId = ?", 
    						new String[] { boothServerId });

    		if (placeCursor.moveToFirst()) {
    			b.putString("id", placeCursor.getString(0));
    		}
    	} else {
    		// Current location if present
    		MapLocation currentLocation = MapsLocationProvider.getInstance(activity).getCurrentLocation();

    		// If the user has provided a valid location then just route to them
    		if (currentLocation != null) {
    			// route to here
    			BoothWrapper endBooth = BoothWrapper.getBoothMatching(activity, "serverId = ?", 
    					new String[] {boothServerId});
    			// With a location fix, the start booth is built from the current location and the
    			// chosen booth is the end; the map opens on the current location's place.
    			BoothWrapper startBooth = BoothWrapper.loadBoothFromLocation(currentLocation);
    			HashMap<String, BoothWrapper> boothWrappers = new HashMap<String, BoothWrapper>();
    			boothWrappers.put("startBooth", startBooth);
    			boothWrappers.put("endBooth", endBooth);

    			b.putSerializable("booths", boothWrappers);
    			b.putString("id", currentLocation.place.serverId);				
    			b.putBoolean("showStartAndEnd", true);
    		} else {
    			// Otherwise if there was a previous Route to/from here then draw these booths
    			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE);
    			// With an interactiveEndLocation preference stored, the chosen booth becomes the
    			// only booth, the start booth, and the map opens on its place.
    			if (prefs.contains("interactiveEndLocation")) {
    				// Route from here
    				BoothWrapper startBooth = BoothWrapper.getBoothMatching(activity, "serverId = ?", 
    						new String[] {boothServerId});
    				HashMap<String, BoothWrapper> boothWrappers = new HashMap<String, BoothWrapper>();
    				boothWrappers.put("startBooth", startBooth);
    				b.putSerializable("booths", boothWrappers);
    				b.putString("initialBoothId", startBooth.serverId);

    				QueryResults placeCursor = FMDatabase.getDatabase(activity)
    						.rawQuery("SELECT places.serverId FROM places" +
    								" INNER JOIN booths ON booths.placeId = places.serverId" +
    								" WHERE booths.serverId = ?", 
    								new String[] { startBooth.serverId });

    				if (placeCursor.moveToFirst()) {
    					b.putString("id", placeCursor.getString(0));
    				}

    			} else {					
    				// Otherwise a stored selectedBooth is the start and the chosen booth the end,
    				// and the map opens on the selected booth's place; without that preference
    				// nothing is added.
    				if (prefs.contains("selectedBooth")) {
    					String startBoothId = prefs.getString("selectedBooth",null);
    					if (startBoothId != null) {
    						QueryResults placeCursor = FMDatabase.getDatabase(activity)
    								.rawQuery("SELECT places.serverId FROM places" +
    										" INNER JOIN booths ON booths.placeId = places.serverId" +
    										" WHERE booths.serverId = ?", 
    										new String[] { startBoothId });

    						placeCursor.moveToFirst();

    						BoothWrapper endBooth = BoothWrapper.getBoothMatching(activity, "serverId = ?", 
    								new String[] {boothServerId});
    						BoothWrapper startBooth = BoothWrapper.getBoothMatching(activity, "serverId = ?", 
    								new String[] {startBoothId});

    						HashMap<String, BoothWrapper> boothWrappers = new HashMap<String, BoothWrapper>();
    						boothWrappers.put("startBooth", startBooth);
    						boothWrappers.put("endBooth", endBooth);

    						b.putSerializable("booths", boothWrappers);
    						b.putString("id", placeCursor.getString(0));				
    						b.putBoolean("showStartAndEnd", true);
    					}
    				}
    			}
    		}
    	}

    	acceleratedFragment.setArguments(b);

    	// The fragment is added only while the fragment is attached to an activity that is a
    	// FragmentLauncher.
    	if (activity != null && activity instanceof FragmentLauncher) {
    		((PanesActivity) activity).addFragment(ExhibitorSearchFragment.this, acceleratedFragment);
    	}
    }
    
    /**
     * Kept in a field so the booth dialog's click listener can read it; it is replaced on each
     * multi-booth tap.
     */
    ArrayList<BoothWrapper> boothWrapperArrayList;
    
    /**
     * Does the setup work in doInBackground and applies it to views in onPostExecute, which runs
     * on the UI thread.
     */
    private class InitializeExhibitorSearchTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Computed in the background and applied to the search field in onPostExecute.
    	 */
    	String hint;
    	
    	String secondPassServerId;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		// Pick the search field hint based on feature setting
    		if (SyncEngine.isFeatureEnabled(activity, "locateMeSearchRooms", true)) {
    			// The locateMeSearchRooms feature defaults to true here, giving the wording that
    			// mentions rooms.
    			hint = SyncEngine.localizeString(activity, "What exhibitor or room is near you?", 
    					"What exhibitor or room is near you?", "LocateMe");
    		} else {
    			hint = SyncEngine.localizeString(activity, "What exhibitor do you see near you?", 
    					"What exhibitor do you see near you?", "LocateMe");
    		}
    		
    		// Build the list metrics
    		listMetrics = SyncEngine.getListMetrics(activity, "default");
    		// optJSONObject returns null for missing keys, so each of these may be null.
    		tableMetrics = listMetrics.optJSONObject("table");
    		rowMetrics = listMetrics.optJSONObject("row");
    		separatorMetrics = listMetrics.optJSONObject("section-header");

    		// Get shared instance of the UIL ImageLoader class
    		imageLoader = ImageLoader.getInstance();
    		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

    		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

    		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

    		// Create the list adapter for search results
    		listAdapter = new ExhibitorSearchListAdapter(activity, R.id.caption, imageLoader, disclosureIconPath, imageDisplayOptions);
    		       	
    		// Detect if map routing from this fragment is enabled
    		if (getArguments() != null && getArguments().containsKey("routing") &&
    				SyncEngine.isFeatureEnabled(activity, "mapRouting", false)) {
    			// Only ever set to true here, never reset, so once set it stays true for the life
    			// of the fragment.
    			routing = true;
    		}
    		
    		return null;
    	}
      
        @Override
        public void onPostExecute(Void result) {    	
        	
        	// Set the title of the fragment and setup the contextual help
        	setActionBarTitle(SyncEngine.localizeString(activity, "Locate Me", "Locate Me", "LocateMe"));
        	
        	if (SyncEngine.isFeatureEnabled(activity, "locateMeSearchRooms", true)) {
        		// Passes this fragment as the callback, so onContextualHelpComplete later shows
        		// the keyboard.
        		helpManager.trigger("ch_tmpl_locate_me_rooms", ExhibitorSearchFragment.this);
        	} else {
        		helpManager.trigger("ch_tmpl_locate_me", ExhibitorSearchFragment.this);
        	}
    		
    		// Build the search field and hook up listener
        	searchField = (EditText) parentView.findViewById(R.id.searchText);
			// Registers this fragment as the TextWatcher, which starts the debounced refresh on
			// each edit.
			searchField.addTextChangedListener(ExhibitorSearchFragment.this);
			searchField.setHint(hint);
			searchField.setSingleLine(true);
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	boolean handled = false;
	                // Any key event, or the IME_NULL or IME_ACTION_DONE actions, hides the soft
	                // keyboard and consumes the event; other editor actions are left to the
	                // default handling.
	                if (event != null || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) { 
	                	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	                    
	                    handled = true;
	                }
	                
	                return handled;
	            }
	        });
			
			// Apply search bar metrics
			LinearLayout searchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
			// Applies the theme metrics to the search bar layout.
			ListUtils.applySearchBarMetrics(activity, searchBar);
		
			// Apply table metrics
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Top and bottom margins come from the table padding; optInt gives 0 for missing
				// keys.
				if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				// The background color is set only for a non-empty value; Color.parseColor throws
				// IllegalArgumentException on a string it cannot parse.
				lv.setLayoutParams(layoutParams);
				
				// Table background color
				if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
    		
			lv.setAdapter(listAdapter);
			lv.setOnItemClickListener(ExhibitorSearchFragment.this);
			
			// Trigger list refresh
			String query = searchField.getText().toString();
			// Text already in the field, for example text restored with the view, is applied at
			// once instead of after the 500 ms delay; an empty field leaves the adapter as
			// created.
			if (query.length() > 0) {
				mHandler.removeCallbacks(mUpdateListTask);
				mHandler.post(mUpdateListTask);
			}
			
			// Puts the cursor in the search field so the user can type at once.
			showKeyboard(searchField);
        }        
    }
    
}
