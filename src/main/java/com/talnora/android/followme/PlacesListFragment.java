/*
 * Lists the map places stored in the local show database and builds map fragments for the many
 * ways a map can be opened. The static factory methods look up a place's type by serverId and
 * create an AcceleratedMapWrapperFragment. They fill its Bundle with "id" and, for places whose
 * type is not "static", with booth, "you are here", route end point or route arguments. The
 * fragment loads the places in an AsyncTask, shows them through PlacesListBaseAdapter, and opens
 * the tapped place's map through the PanesActivity. The static image loader, options, icon path
 * and language are set by that task and read by the adapter's getView, so the task must run before
 * any row is drawn.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Timed screen listing places; it also offers a filter button in the action bar when more than one
 * exhibit map exists.
 */
public class PlacesListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
public static final String TAG = "PlacesListFragment";
	
	public PlacesListFragment() {
		fragmentTag = TAG;
	}
	
	/**
	 * The LIMIT 1 query needs only one non-deleted dynamic place to return true. Any exception is
	 * passed to the silent handler and the result stays false.
	 */
	public static boolean hasDynamicMaps(Context ctx) {
		boolean hasDynamicMaps = false;
		try {
			//get places by type = dynamic
			ShowDatabase db = FMDatabase.getDatabase(ctx);
			QueryResults maps = db.rawQuery("SELECT type FROM places WHERE type = 'dynamic' AND deleted <> 1 LIMIT 1", null);
			if(maps.moveToFirst()) {
				hasDynamicMaps = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		return hasDynamicMaps;
	}

	/**
	 * An exception during the lookup, such as one from reading the first row, is reported and
	 * leaves f null, so callers must handle a null fragment.
	 */
	public static Fragment handlePlacesAction(Context ctx, String serverId) {
		Fragment f = null;
		try {
			//check type of the map in the selected row
			ShowDatabase db = FMDatabase.getDatabase(ctx);
			QueryResults c = db.rawQuery("SELECT type FROM places WHERE serverId = ?", new String[] { serverId });
			c.moveToFirst();
			
			//create appropriate map fragment
			if("static".equals(c.getString(0))) {
				f = new AcceleratedMapWrapperFragment();
			} else {
				f = new AcceleratedMapWrapperFragment();
			}
			//set id argument
			Bundle args = new Bundle();
			args.putString("id", serverId);
			f.setArguments(args);
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}

		return f;
	}
	
    /**
     * Used when the fragment is launched via action; sends initialBoothServerId when a booth is given
     * 
     * @param ctx
     * @param placeId
     * @param boothId
     */
    public static Fragment handleMapAction(Context ctx, String placeId, String boothId)
    {
        Fragment f = null;
        
        try
        {
            // Check type of the map in the selected row
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            QueryResults c = db.rawQuery("SELECT type FROM places WHERE serverId = ?", new String[]{placeId});
            c.moveToFirst();
            
            // The Bundle is created before the type check so that the non-static branch can add
            // booth arguments to it; a static map only gets "id".
            Bundle args = new Bundle();
            
            // Create appropriate map fragment
            if("static".equals(c.getString(0)))
            	f = new AcceleratedMapWrapperFragment();
            else {
            	f = new AcceleratedMapWrapperFragment();
                // Set booth when this map is launched from the booth
                if (boothId != null) {
                	// "showYouAreHere" is forced to true whenever a booth is given for a
                	// non-static map.
                	args.putString("initialBoothServerId", boothId);
                	args.putBoolean("showYouAreHere", true);
                }
            }
            
            // Set id argument
            args.putString("id", placeId);
            f.setArguments(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        
        return f;
    }
    
    /**
     * param set is from URL string, endRoutePointX and endRoutePointY are supported
     * 
     * @param ctx
     * @param parameters
     */
    public static Fragment handleMapFragmentAction(Context ctx, HashMap<String, String> parameters) {
        // The place id comes from the "map" key. Because showYouAreHere is passed as false, "you
        // are here" is shown only when an exhibitor is known for the booth.
        return handleMapFragmentActionWithParameters(ctx, parameters.get("map"), parameters, false);
    }
    
    /**
     * param set is from URL string; booth, exhibitor, end route point and route
     * booth parameters are passed on to the map
     * 
     * @param ctx
     * @param placeId
     * @param parameters
     * @param showYouAreHere
     */
    public static Fragment handleMapFragmentActionWithParameters(Context ctx, String placeId, HashMap<String, String> parameters, boolean showYouAreHere) {
        Fragment fragment = null;
        
        try {
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            QueryResults c = db.rawQuery("SELECT type FROM places WHERE serverId = ?", new String[]{placeId});
            c.moveToFirst();
            
            Bundle args = new Bundle();
            
            if("static".equals(c.getString(0)))
            	fragment = new AcceleratedMapWrapperFragment();
            else {
            	fragment = new AcceleratedMapWrapperFragment();
                // A booth takes precedence over an end route point because of the else-if, so a
                // URL carrying both ignores endRoutePointX and endRoutePointY.
                if(parameters.containsKey("booth")) {
                    args.putString("initialBoothServerId", parameters.get("booth"));

                    String exhibitorId = null;

                    if (parameters.containsKey("exhibitor")) {
                        exhibitorId = parameters.get("exhibitor");
                    }
                    
                    //Normally we would set this flag whenever we have a booth and not a route
                    //However, there are times that we don't want 'you are here' displayed even if a booth exists
                    //so, we need to check for a couple of things here.
                    boolean transparentBooth = false;

                    // The LEFT JOINs keep the booth row even when no assignment or exhibitor
                    // exists; column 1 is then null and column 0 can still be read.
                    QueryResults booth = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.backgroundColor, exhibitors.serverId FROM booths LEFT JOIN boothAssignments ON booths.serverId = boothAssignments.boothId LEFT JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId WHERE booths.serverId = ? AND booths.deleted <> 1 LIMIT 1", new String[] { parameters.get("booth") } );
                    if(booth.moveToFirst()) {
                        // Only a non-null backgroundColor equal to -2 sets transparentBooth; any
                        // other colour or a null leaves it false.
                        if(!booth.isNull(0) && booth.getInt(0) == -2) {
                            transparentBooth = true;
                        } else {
                            transparentBooth = false;
                        }

                        // The booth query returned an exhibitor
                        if (exhibitorId == null && !booth.isNull(1)) {
                            exhibitorId = booth.getString(1);
                        }
                    }

                    // Example: showYouAreHere false, exhibitor found and backgroundColor 5 gives
                    // (false || true) && true = true; the same booth with backgroundColor -2 gives
                    // false whatever the other inputs are.
                    args.putBoolean("showYouAreHere", (showYouAreHere || exhibitorId != null) && !transparentBooth);
                    
                    // Only a non-empty exhibitor id is logged as a locate-exhibitor action.
                    if (exhibitorId != null && exhibitorId.length() > 0) {
                        UserDatabase.logAction(ctx, "Locate Exhibitor on Map", exhibitorId);
                    }
                } else if (parameters.containsKey("endRoutePointX") && parameters.containsKey("endRoutePointY"))
                {
                    // A non-numeric value leaves out the end point, and the map id is still set.
                    try {
                        float endX = Float.valueOf(parameters.get("endRoutePointX"));
                        float endY = Float.valueOf(parameters.get("endRoutePointY"));
                        args.putFloat("endRoutePointX", endX);
                        args.putFloat("endRoutePointY", endY);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }

                // This will set the action to draw route
                if (parameters.containsKey("routeStartBoothServerId") && parameters.containsKey("routeEndBoothServerId")) {
                    args.putString("initialBoothServerId", parameters.get("routeStartBoothServerId"));
                    args.putString("destinationBoothServerId", parameters.get("routeEndBoothServerId"));
                    args.putBoolean("DrawRoute", true);
                }
            }

            // "id" is written last on every path that reaches here, so the map always receives its
            // place id when no exception occurred.
            args.putString("id", placeId);
            
            fragment.setArguments(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        
        return fragment;
    }

    /**
     * Handle PlacesFragment Event
     * 
     * @param ctx
     * @param parameters
     */
    public static Fragment handlePlacesFragmentAction(Context ctx, HashMap<String, String> parameters)
    {
        // The list fragment is the default. When the places table holds exactly one row, that
        // place's map is returned instead, so the user skips a one-item list. Exceptions are only
        // printed, and the fragment built so far is returned.
        Fragment fragment = new PlacesListFragment();
        
        try {
	    	QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, type FROM places", null);
	    	
	    	if (c.getCount() == 1) {
	    		// just show the one place "list"
	    		c.moveToFirst();
	    		// create appropriate map fragment
				if("static".equals(c.getString(1))) {
					fragment = new AcceleratedMapWrapperFragment();
				} else {
					fragment = new AcceleratedMapWrapperFragment();
				}
				//set id argument
		    	Bundle args = new Bundle();
		    	args.putString("id", c.getString(0));
		    	fragment.setArguments(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return fragment;
    }

	/**
	 * Unlike the other overloads this one has no try/catch, so a failed lookup throws to the
	 * caller instead of returning null.
	 */
	public static Fragment handleMapFragmentAction(Context ctx, String serverId) {
		//check type of the map in the selected row
		ShowDatabase db = FMDatabase.getDatabase(ctx);
		QueryResults c = db.rawQuery("SELECT type FROM places WHERE serverId = ?", new String[]{serverId});
		c.moveToFirst();
		
		//create appropriate map fragment
		Fragment fragment;
		Bundle args = new Bundle();
		
		if("static".equals(c.getString(0))) {
			fragment = new AcceleratedMapWrapperFragment();
		} else {
			fragment = new AcceleratedMapWrapperFragment();
		}
		//set id argument
		args.putString("id", serverId);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static void handleMapAction(PanesActivity activity, String placeId, String boothId, Fragment previous, Bundle args) {
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM Places WHERE serverId = ?", new String[]{placeId});
		c.moveToFirst();
		
		Fragment f;
		
		// A caller-supplied Bundle is filled in place and becomes the fragment's arguments, so the
		// caller's object is changed.
		if (args == null) {
			args = new Bundle();
		}
		
		if("static".equals(c.getString(0))) {
			f = new AcceleratedMapWrapperFragment();
		} else {
			f = new AcceleratedMapWrapperFragment();
			if(boothId != null) {
            	args.putString("initialBoothServerId", boothId);
            }
		}
		
		//set id argument
    	args.putString("id", placeId);
    	f.setArguments(args);
    	
    	// The fragment is shown only when the activity implements FragmentLauncher; otherwise it
    	// is built and dropped.
    	if(activity != null && activity instanceof FragmentLauncher) {
    		((PanesActivity) activity).addFragment(previous, f);
    	}
	}
	
	/**
	 * "showYouAreHere" is set only when a booth id is given, the flag is true and the map is not
	 * static. A failed lookup returns null.
	 */
	public static Fragment handleMapFragmentAction(Context ctx, String placeId, String boothId, boolean showYouAreHere) {
        Fragment fragment = null;
        
        try {
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            QueryResults c = db.rawQuery("SELECT type FROM Places WHERE serverId = ?", new String[]{placeId});
            c.moveToFirst();
            
            Bundle args = new Bundle();
            
            if("static".equals(c.getString(0)))
            	fragment = new AcceleratedMapWrapperFragment();
            else {
            	fragment = new AcceleratedMapWrapperFragment();
                if(boothId != null) {
                	args.putString("initialBoothServerId", boothId);
                	if (showYouAreHere) {
                		args.putBoolean("showYouAreHere", true);
                	}
                }                    
            }
            
            //set id argument
            args.putString("id", placeId);
            fragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        
        return fragment;
    }
	
	/**
	 * These static fields are shared by all instances. InitializePlacesTask assigns them and the
	 * static adapter reads them in getView.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	private static String disclosureIconPath;
	private static String language;

	/**
	 * Serves as the localization context and key for the title, and as the "context" argument
	 * passed to the filter screen.
	 */
	public static final String CAPTION_CONTEXT = "Maps";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.places_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Places");

		// The load starts only after the activity exists, because the task reads activity in every
		// phase.
		init();
	}

	private void init() {
		new InitializePlacesTask().execute();
	}

	/*
	 * AsyncTask to load the list of places
	 */
	private class InitializePlacesTask extends AsyncTask<Void, Void, ListAdapter> {
		/**
		 * Read on the UI thread in onPreExecute and handed to the adapter built in doInBackground.
		 */
		boolean isLocationServerProvided;
		
		@Override
		public void onPreExecute() {
			// The dialog stays up until onPostExecute dismisses it after the adapter is attached.
			showProgressDialog();
			
			isLocationServerProvided = MapsLocationProvider.getInstance(activity).isLocationServerProvided();
			
	        imageLoader = ImageLoader.getInstance();
	        // The shared loader is initialised with the default configuration each time the task
	        // runs, before any row can call displayImage.
	        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	        options = ListUtils.getListDisplayImageOptions();
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// Both values are stored in static fields before the adapter is created, so getView
			// has them when rows are drawn.
			language = SyncEngine.getLanguage(activity);
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

	        // Now Populate the Action Bar Title Base on Localize Strings
	        ShowDatabase db = FMDatabase.getDatabase(activity);
			
			setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));
			
	        List<Place> placesList = new ArrayList<Place>();
			
	        try {
				// serverId is aliased to _id. Rows sort by upper-cased sortText, or by name when
				// sortText is null: a place with no sortText and name "hall b" sorts as "HALL B".
				QueryResults placesCursor = db.query("places", new String[] { "serverId as _id", "name" }, null, null, null, null, "UPPER(coalesce(sortText, name))");
				
				while (placesCursor.moveToNext()) {
					Place place = new Place();
					
					place.serverId = placesCursor.getString(0);
					place.name = placesCursor.getString(1);
					
					placesList.add(place);
				}
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        	Rollbar.reportException(ex);
	        }
			
			return new PlacesListBaseAdapter(activity, placesList, isLocationServerProvided);
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// The adapter is attached and this fragment receives row clicks. The action bar is
			// then rebuilt so the filter button reflects the database.
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
	        lv.setOnItemClickListener(PlacesListFragment.this);
	        
	        rebuildActionBarMenuItems();
	        
	        dismissProgressDialog();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
	        // Items are the Place objects from the adapter, so the cast holds for this list.
	        Place place = (Place) parent.getAdapter().getItem(position);
	        
			// A row tap always opens AcceleratedMapWrapperFragment with only "id", without the
			// type lookup the factory methods perform.
			Fragment f = new AcceleratedMapWrapperFragment();
	        Bundle args = new Bundle();
	        
	        //set id argument
	    	args.putString("id", place.serverId);
	    	f.setArguments(args);
	    	
	    	if(activity != null && activity instanceof FragmentLauncher) {
	    		((PanesActivity) activity).addFragment(this, f);
	    	}
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
		
		// Focus is cleared whether or not opening the map succeeded.
		parent.clearFocus();
	}

	/**
	 * Adapter over the loaded places, using the static loader, icon path and language set by the
	 * task.
	 */
	private static class PlacesListBaseAdapter extends BaseAdapter {
		Context ctx;
		List<Place> placesList;
		boolean placesHaveGps;
		MapLocation currentLocation;

		public PlacesListBaseAdapter(Context ctx, List<Place> placesList, boolean isLocationServerProvided) {
			this.ctx = ctx;
			this.placesList = placesList;
			// GPS is assumed when any place uses gps positioning or a location server is provided;
			// only then is the current location fetched, once, at construction.
			placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT serverId FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) || 
										isLocationServerProvided;
			
			if (placesHaveGps) {
				currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
			}
		}

		@Override
		public int getCount() {
			return placesList.size();
		}

		@Override
		public Object getItem(int position) {
			return placesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is built from ListUtils on each call and tagged with a fresh holder.
			View v = ListUtils.getListLayout(ctx);
			ListViewHolder holder = new ListViewHolder();
			v.setTag(holder);
			
			holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
			
			Place place = placesList.get(position);
			// The title is looked up as the "name" field translation for this place's serverId in
			// the task's language, with the stored name given alongside.
			holder.listTitle.setText(Utils.getTranslation(ctx, "name", place.name, language, place.serverId));
			
			ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
			arrow.setVisibility(View.VISIBLE);
	        // The arrow image is loaded from the theme's disclosure icon URL with the shared
	        // loader and options.
	        imageLoader.displayImage(disclosureIconPath, arrow, options);

			return v;
		}
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
    	// The button appears only when the "mapFilters" feature is on (the default is true) and at
    	// least two exhibit maps exist.
    	if(SyncEngine.isFeatureEnabled(activity, "mapFilters", true) && getExhibitMapsCount(activity) > 1) {
    		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
    		
    		ImageView filter = new ImageView(activity);
    		filter.setClickable(true);
    		
    		Drawable icon;
    		
    		// A saved FMPrimaryCategory of 0 or more shows the active funnel. The -1 default,
    		// meaning no stored value, shows the plain one.
    		if (myPrefs.getInt("FMPrimaryCategory", -1) > -1) {
        		icon = Utils.getActionBarDrawable(activity, R.drawable.funnel_small_active);
        	} else {
        		icon = Utils.getActionBarDrawable(activity, R.drawable.funnel_small);
        	}
    		
    		filter.setImageDrawable(icon);
    		filter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment f = new PlacesFilterSelectionFragment();
			        
			        Bundle args = new Bundle();
			        // The filter screen receives the same caption context used for this list's
			        // title.
			        args.putString("context", CAPTION_CONTEXT);

			        f.setArguments(args);

			        if(activity != null && activity instanceof FragmentLauncher) {
			    		((PanesActivity) activity).addFragment(PlacesListFragment.this, f);
			    	}
				}
    		});
    		
    		menuItems.add(filter);
        }
    }
    
    /**
     * Counts dynamic places whose contentType is null or "exhibits". Example: dynamic places with
     * contentType null, "exhibits" and "other" give 2. A failure reports the exception and returns
     * 0.
     */
    public static int getExhibitMapsCount(Context ctx)
    {
    	int count = 0;
    	
        try
        {
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            QueryResults c = db.rawQuery("SELECT count(serverId) FROM places WHERE type = ? AND (contentType IS NULL OR contentType = ?)", new String[]{"dynamic", "exhibits"} );

            if (c.moveToFirst())
            {
            	count = c.getInt(0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        
        return count;
    }
}
