/*
 * Shows a map for one place by hosting a map fragment as a child, adding it one second after each
 * resume and removing it on pause. onCreateView loads the place named by the "id" argument and
 * works out whether an initial booth should get focus. Setters store the camera position, a note
 * to move and a saved route, and each new child receives them. A local broadcast of
 * "mapImageUpdated" for this place makes the current child redraw its background. The action bar
 * gets either a category filter button or a search button that opens exhibitor search with routing
 * hints, depending on feature flags.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.List;

public class AcceleratedMapWrapperFragment extends TimedFragment {

	public static final String TAG = "AcceleratedMapWrapperFragment";
	
	public static final String CAPTION_CONTEXT = "Maps";
	
	private ImageView filter;
    
	/**
	 * Set false before the delayed add is posted and true on pause, so a pause during the
	 * one-second delay cancels that add.
	 */
	private boolean mIsPaused = false;
	/**
	 * In the shown code this is read only by the log lines in onResume and onPause.
	 */
	private boolean mIsHidden = false;
	/**
	 * Comes from getArguments() in onCreateView, or from setSavedArgs. It is passed unchanged to
	 * every new child map fragment.
	 */
	private Bundle mSavedArgs = null;
	private MapRoute mSavedRoute = null;
	
	private AcceleratedMapFragment mCurrentFragment = null;
	
	/**
	 * The three camera values are set together by setCameraDetails and applied only when all three
	 * are non-null. They are never cleared, so every later child gets the same restart position.
	 */
	private Float mRestartX = null;
	private Float mRestartY = null;
	private Float mRestartCamSize = null;
	/**
	 * Used once: it is cleared as soon as a child receives it, so the move-note toast shows only
	 * once.
	 */
	private Long mMoveNoteId = null;
	private Place mPlace = null;
	/**
	 * Set by loadPlace when any initial booth id is found, and cleared after the first child is
	 * created.
	 */
	private boolean mHasInitialBooth = false;
	
	public AcceleratedMapWrapperFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Interactive Map");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	// listen for background image updates
    	LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
    			new IntentFilter("mapImageUpdated"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * The child redraws only when a child exists and the broadcast's "placeId" extra equals the
	 * loaded place's serverId. Broadcasts for other places are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("mapImageUpdated")) {
				// pull out details of which image got downloaded
				Bundle extras = intent.getExtras();

				// check if it's the image for this place
				if(mPlace != null && mPlace.serverId.equals(extras.getString("placeId"))
						&& mCurrentFragment != null) {
					// update the background
					mCurrentFragment.resetRenderer(null, false);
				}
			}
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		parentView =  super.onCreateView(inflater,container, savedInstanceState, R.layout.accelerated_map);
		
		disableCustomBackground();
				
		// Must be read before loadPlace, which uses its "id", "fromHitList" and booth keys.
		mSavedArgs = getArguments();
		
		// load the place for images and booths
		loadPlace(mSavedArgs);
		
		return parentView;
    }

    @Override
    public void onResume() {
	    Log.d("AccMapWrapperFragment","onResume - hidden: " + (mIsHidden ? "yes" : "no"));
	    
	    mIsPaused = false;
	    
	    // add the wrapped fragment again to the screen
	    // ...delayed by a second
	    createWrappedFragment();

	    // update the filter icon
	    updateFilterIcon();
	    
	    super.onResume();
    }
    
    @Override
	public void onStop() {
		Log.d("AccMapWrapperFragment","onStop");
    	
		super.onStop();
	}

	@Override
    public void onPause() {
	    Log.d("AccMapWrapperFragment","onPause - hidden: " + (mIsHidden ? "yes" : "no"));
	    
	    // remove the wrapped fragment, which may have active objects
	    removeWrappedFragment(true);
	    
	    mIsPaused = true;
	    
	    super.onPause();
    }

	public void loadPlace(Bundle args) {
		// load the place by its server id
    	CoreAppsDatabase db = null;
		if (args.containsKey("id")) {
			try {
				db = CoreAppsDatabase.getInstance(getActivity());
				// Gives the Place row whose serverId matches. If this throws, the error is
				// reported silently and mPlace keeps its earlier value.
				mPlace = db.load(Place.class, "serverId = ?", new String[]{args.getString("id")});
			}catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			if(mPlace == null) {
				return;
			}

			// handle loading invalid data
			if(mPlace.backgroundImageScale == null || mPlace.backgroundImageScale <=0) {
				mPlace.backgroundImageScale = 1.0;
			}
			if(mPlace.equatorialCorrection == null) {
				mPlace.equatorialCorrection = -1.0;
			}
			
			// fix image paths that are urls
			if(mPlace.backgroundImage != null) {
				// Replaces backgroundImage with ImageCaching.localPathForURL's result on a
				// background thread. loadPlace returns before this finishes, so readers may see
				// either value for a time.
				new AsyncTask<Void, Integer, Object>() {
					@Override
					protected Object doInBackground(Void... voids) {
						mPlace.backgroundImage = ImageCaching.localPathForURL(getActivity(), mPlace.backgroundImage, true);
						return null;
					}
				}.execute();
			}
		}

		// Only dynamic places trigger help. The order is hit-list help first, then routing help if
		// mapHasRouting, and otherwise the general maps help.
		if("dynamic".equalsIgnoreCase(mPlace.type)) {
			if(args != null && args.getBoolean("fromHitList", false)){
				helpManager.trigger("ch_tmpl_quicklist_map");
			}else if(mapHasRouting()) {
				helpManager.trigger("ch_tmpl_map_routing");
			}else {
				helpManager.trigger("ch_tmpl_maps");
			}
		}

		// determine if there should be an initial focus on the booth
		String boothId = null;
		// Priority: an "initialBoothId" key, even one holding null, then a non-null
		// "initialBoothServerId", then the stored "selectedBooth" preference. If "initialBoothId"
		// maps to null, the other sources are not checked and no booth gets focus. Only the flag
		// is kept; the child reads the booth itself from the arguments.
		if(args.containsKey("initialBoothId")) {
			boothId = args.getString("initialBoothId");
		}else if(args.containsKey("initialBoothServerId")
				&& args.getString("initialBoothServerId") != null) {
			boothId = args.getString("initialBoothServerId");
		}else if(ShellUtils.getSharedPreferences(getActivity(), "Prefs", 0).contains("selectedBooth")) {
			// use any selected booth as the initial focus
			boothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", 0).getString("selectedBooth", null);
		}
		if(boothId != null) {
			mHasInitialBooth = true;
		}
	}

    /**
     * Does nothing until populateActionBarMenuItems has made the filter button. The selected icon
     * and a true theme-override tag are used while an "FMPrimaryCategory" filter is stored;
     * otherwise the unselected icon and false.
     */
    private void updateFilterIcon() {
	    if(filter != null){
            Drawable itemIcon;
            if(ShellUtils.getSharedPreferences(activity, "FM_Filters", 0).getString("FMPrimaryCategory", null) != null) {
	            itemIcon = Utils.getActionBarFilterSelectedDrawable(activity);
                filter.setTag(R.id.theme_override_key, true);
            } else {
	            itemIcon = Utils.getActionBarFilterUnSelectedDrawable(activity);
	            filter.setTag(R.id.theme_override_key, false);
            }

            filter.setImageDrawable(itemIcon);
		    defaultBar.invalidateMenu();
        }
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
	    // only display these items for dynamic places (e.g. not freemaps)
	    if(mPlace != null && (mPlace == null || mPlace.type == null || mPlace.type.equals("dynamic"))) {
        // The filter button needs mapFilters on (default true), exactly one exhibit map, some
        // categories, and exhibit content. Otherwise the search button appears only when
        // mapRouting is on (default false).
        if(SyncEngine.isFeatureEnabled(activity, "mapFilters", true)
                && PlacesListFragment.getExhibitMapsCount(activity) == 1
                && PlacesFilterSelectionFragment.hasCategories(activity)
                // Only exhibit dots can be filtered
                && (mPlace.contentType == null || mPlace.contentType.equals("exhibits"))){
                    filter = new ImageView(activity);
                    filter.setClickable(true);
                    updateFilterIcon();

                    filter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment f = new PlacesFilterSelectionFragment();
                            Bundle args = new Bundle();
                            args.putString("context", CAPTION_CONTEXT);
                            f.setArguments(args);
                            if(activity != null && activity instanceof FragmentLauncher ) {
                                ((PanesActivity)activity).addFragment(AcceleratedMapWrapperFragment.this, f);
                            }
                        }
                    });

                    menuItems.add(filter);
        }else if(SyncEngine.isFeatureEnabled(activity, "mapRouting", false)){
	        // setup search icon
	        ImageView routing = new ImageView(activity);
	        routing.setClickable(true);
	        routing.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.search_ab));

	        routing.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        if(mCurrentFragment == null) {
				        return;
			        }
			        Fragment f = new ExhibitorSearchFragment();
			        // This is a copy of this fragment's argument bundle, so the flags written below
			        // do not stay on it after the click.
			        Bundle args = new Bundle(getArguments());
			        // help determine direction mode on exhibitor selection
			        if(mCurrentFragment.mInitialBoothWrapper != null &&
					        (mCurrentFragment.mAnyBoothSelected || mCurrentFragment.mCurrentMapLocation != null)) {
				        // remember the initial booth as the selected booth
				        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
				        prefs.edit().putString("selectedBooth", mCurrentFragment.mInitialBoothWrapper.serverId).commit();
				        args.putBoolean("routing", true);
			        }else if(mCurrentFragment.mInteractiveEndLocation != null) {
				        args.putBoolean("routing", true);
			        }

			        // dispose of more memory before loading the next fragment
			        System.gc();

			        // Tells the search screen which place it was opened from, using the child's
			        // own place.
			        args.putString("comingFromPlace", mCurrentFragment.mPlace.serverId);
			        f.setArguments(args);
			        if(activity != null && activity instanceof FragmentLauncher ) {
				        ((PanesActivity)activity).addFragment(AcceleratedMapWrapperFragment.this, f);
			        }
		        }
	        });

	        menuItems.add(routing);
        }
        }
    }

    public void setHidden(boolean hidden) {
	    mIsHidden = hidden;
    }
    
    /**
     * The Handler is created on the calling thread, here the main thread from onResume. The add
     * runs 1000 ms later, after rechecking mIsPaused and mPlace.
     */
    private void createWrappedFragment() {
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
			    try {
				    if(!mIsPaused && mPlace != null) {
					    // first re-set whatever was on screen before
					    removeWrappedFragment(false);

					    // add the wrapped fragment
					    if(mCurrentFragment == null) {
						    // The child is added under its getFragmentId() tag, which
						    // removeWrappedFragment uses to find it again.
						    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						    mCurrentFragment = new AcceleratedMapFragment();
						    mCurrentFragment.setArguments(mSavedArgs);
						    if (mRestartX != null && mRestartY != null && mRestartCamSize != null) {
							    mCurrentFragment.setCameraRestart(mRestartX, mRestartY, mRestartCamSize);
						    }
						    if (mMoveNoteId != null) {
							    mCurrentFragment.setMoveNoteId(mMoveNoteId);
							    mMoveNoteId = null;
							    Toast.makeText(getActivity(),
									    SyncEngine.localizeString(getActivity(), "Move Note Explaination", "Tap a new location to move the note.", CAPTION_CONTEXT),
									    Toast.LENGTH_LONG).show();
						    }
						    mCurrentFragment.setSavedRoute(mSavedRoute);
						    if (mHasInitialBooth) {
							    // "focusOnInitialBooth" defaults to true, so focus is skipped only
							    // when the caller passes false.
							    if(mSavedArgs.getBoolean("focusOnInitialBooth", true)) {
								    mCurrentFragment.setFocusOnInitialBooth();
							    }
							    // reset it so this is only done once
							    mHasInitialBooth = false;
						    }
						    ft.add(R.id.map_content, mCurrentFragment, mCurrentFragment.getFragmentId());
						    ft.commit();
					    }
				    }
			    }catch(Exception ex) {
				    ex.printStackTrace();
				    FMApplication.handleSilentException(ex);
			    }
		    }
	    }, 1000); // delay for 1 second
    }
    
    /**
     * With skipIfAlreadyPaused false the child is always removed. commitAllowingStateLoss lets the
     * removal be committed even after state has been saved, as can happen from onPause.
     */
    private void removeWrappedFragment(boolean skipIfAlreadyPaused) {
	    // remove the wrapped fragment
	    if(mCurrentFragment != null && (!skipIfAlreadyPaused || (skipIfAlreadyPaused && !mCurrentFragment.isPaused()))) {
		    FragmentManager fm = getChildFragmentManager();
		    Fragment f = fm.findFragmentByTag(mCurrentFragment.getFragmentId());
		    FragmentTransaction ft = fm.beginTransaction();
		    ft.remove(f);
		    ft.commitAllowingStateLoss();
		    mCurrentFragment = null;
	    }
    }
    
    /**
     * True only when mapRouting is on and at least one routeConnections row starts or ends at this
     * place's serverId. LIMIT 1 stops the query at the first match.
     */
    protected boolean mapHasRouting() {
    	return (SyncEngine.isFeatureEnabled(activity, "mapRouting", false) && FMDatabase.queryHasResults(activity,
                    "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1",
                    new String[]{mPlace.serverId, mPlace.serverId}));
    }
    
	/**
	 * This and the setters below only store values; they reach the map when the next child is
	 * created in createWrappedFragment.
	 */
	public void setSavedArgs(Bundle savedArgs) {
		mSavedArgs = savedArgs;
	}
	
	public void setSavedRoute(MapRoute route) {
		mSavedRoute = route;
	}
    
	/**
	 * All three values are set together, which meets the all-non-null check used when the child is
	 * created.
	 */
	public void setCameraDetails(float restartX, float restartY, float restartCamSize) {
		mRestartX = restartX;
		mRestartY = restartY;
		mRestartCamSize = restartCamSize;
	}
	
	/**
	 * Passing null cancels a pending move. A non-null id is handed to the next child only, along
	 * with the toast.
	 */
	public void setMoveNoteId(Long moveNoteId) {
		mMoveNoteId = moveNoteId;
	}
}
