/*
 * Hosts a libGDX map renderer as a child of an AcceleratedMapWrapperFragment, loads one place's
 * booths, exits, route points, notes and watermarks from several databases, and turns the
 * renderer's tap callbacks into navigation, routing and note actions. initializeView builds the
 * renderer and calls initialize. initialize loads the place on an AsyncTask, and
 * finishInitialization then reads the argument bundle into routing and selection fields and pushes
 * everything to the renderer. Place switches and edits go through resetRenderer, which resets the
 * renderer and re-runs initialize with a bundle that updateArgsForRoute has filled with the
 * current route and booth selection. The wrapper parent is shared state: it keeps the saved
 * arguments and route and supplies the activity, and onDestroy nulls the reference so queued
 * runnables can tell the fragment is gone.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnectionConveniences;
import com.talnora.android.followme.DataTypes.RoutePointConveniences;
import com.mapsaurus.paneslayout.FragmentLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AcceleratedMapFragment extends AndroidFragmentApplication implements IRoutingViewHandler, AndroidFragmentApplication.Callbacks {
    /**
     * Localization context passed as the last argument to the SyncEngine.localizeString and
     * GetRouteTask calls made from this fragment.
     */
    private static final String CAPTION_CONTEXT = "Maps";
    /**
     * Set only by setCameraRestart and never cleared in this class, so every later initializeView,
     * and every resetRenderer with resetPosition true, replays the same stored camera position.
     */
    private boolean mCameraRestarted = false;
    /**
     * Camera centre and size captured by setCameraRestart; they are read only while
     * mCameraRestarted is true.
     */
    private float mRestartSize;


    private float mRestartX;
    private float mRestartY;

    /**
     * Set true in onPause and reported by isPaused.
     */
    private boolean mIsPaused = false;

    /**
     * Note id waiting for the renderer. updateRenderer hands it over once and clears it, so a
     * request made before the place has loaded is kept until the first update that has a place and
     * a renderer.
     */
    private Long mMoveNoteId = null;

    /**
     * One-shot request from setFocusOnInitialBooth. updateRendererBooths consumes it only when it
     * finds the start booth, and finishInitialization cancels it when a saved route or a booth
     * pair is being drawn.
     */
    private boolean mFocusOnBooth = false;
    /**
     * Route handed in through setSavedRoute. For a drawSavedRoute load, finishInitialization uses
     * it once in place of FMApplication.getRoute() and then clears it.
     */
    private MapRoute mRestartRoute = null;

    /**
     * Unique per instance, because mFragmentId is a random UUID created with the object.
     */
    public String getFragmentId() {
        return "AcceleratedMapFragment" + mFragmentId;
    }

    /**
     * Takes effect only on the next renderer build in initializeView or the next resetRenderer
     * call with resetPosition true; it does not move a camera that is already running.
     */
    public void setCameraRestart(float x, float y, float size) {
        mRestartX = x;
        mRestartY = y;
        mRestartSize = size;
        mCameraRestarted = true;
    }

    /**
     * Parent fragment, set in onCreateView and nulled in onDestroy. The runnables queued by
     * resetRenderer check it for null to detect that the fragment has been destroyed.
     */
    AcceleratedMapWrapperFragment mWrapperFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must be an AcceleratedMapWrapperFragment; any other parent makes this cast
        // throw.
        mWrapperFragment = (AcceleratedMapWrapperFragment) getParentFragment();
        return initializeView();
    }

    /**
     * When mRendererView is non-null it is returned as is and no data is loaded. Otherwise a new
     * renderer is wrapped in a libGDX view and loading starts through initialize.
     */
    public View initializeView() {
        View rendererView;
        if (mRendererView != null) {
            rendererView = mRendererView;
        } else {
            Bundle args = getArguments();
            // The renderer receives this fragment, which it calls back for taps, and the wrapper
            // parent.
            mRenderer = new AcceleratedMapRenderer(this, (AcceleratedMapWrapperFragment) getParentFragment());

            AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
            // initializeForView creates the GL surface view that runs mRenderer as its application
            // listener.
            rendererView = initializeForView(mRenderer, cfg);
            // The camera restore is posted with postRunnable so that it runs on the render thread
            // once the renderer is live. The values are first copied into finals, so a later
            // setCameraRestart cannot change what this queued runnable applies.
            if (mCameraRestarted) {
                final float x = mRestartX;
                final float y = mRestartY;
                final float size = mRestartSize;
                postRunnable(new Runnable() {
                    public void run() {
                        mRenderer.cameraRestarted(x, y, size);
                    }
                });
            }

            // initialize only starts an AsyncTask, so mInitialized is already true here while the
            // place and booths are still loading.
            initialize(args);
            mInitialized = true;
        }
        return rendererView;
    }

    @Override
    public void exit() {
        super.exit();
        Log.d("AcceleratedMapFragment", "exit()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AcceleratedMapFragment", "onDestroy() " + mFragmentId);
        mWrapperFragment = null;
    }

    /**
     * A null args falls back to the fragment's own argument bundle. The work takes three hops: the
     * render thread clears the renderer, the UI thread reloads the data through initialize, and
     * the render thread restores the camera. Each hop rechecks mRenderer and mWrapperFragment
     * because the fragment may be destroyed between hops.
     */
    public void resetRenderer(Bundle args, final boolean resetPosition) {
        final Bundle finalArgs = args == null ? getArguments() : args;


        postRunnable(new Runnable() {
            public void run() {
                if (mRenderer == null || mWrapperFragment == null) {
                    Log.d("AcceleratedMapFragment", "resetRenderer() - Vital items are null, must be destroyed, not proceeding");
                    return;
                }
                // The renderer is cleared on its own thread before any new place data is pushed.
                mRenderer.reset();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRenderer == null || mWrapperFragment == null) {
                            Log.d("AcceleratedMapFragment", "resetRenderer() - Vital items are null, must be destroyed, not proceeding");
                            return;
                        }
                        // Runs on the UI thread. initialize starts an AsyncTask, and that task's
                        // onPostExecute delivers finishInitialization on the main thread.
                        initialize(finalArgs);
                        // With resetPosition false the reset renderer keeps its own camera. For
                        // example, launchPlace passes false, so a newly opened place does not jump
                        // to the position stored for the previous one.
                        if (resetPosition && mCameraRestarted) {
                            final float x = mRestartX;
                            final float y = mRestartY;
                            final float size = mRestartSize;
                            postRunnable(new Runnable() {
                                public void run() {
                                    mRenderer.cameraRestarted(x, y, size);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public void reinitialize() {

    }

    /**
     * Does nothing until loadPlace has set mPlace and a renderer exists. After that it pushes the
     * place, booth list, selected exhibitor, route and marker flags in one pass.
     */
    public void updateRenderer() {
        if (mPlace == null || mRenderer == null) {
            return;
        }

        /* Load map render components */

        mRenderer.setPlace(mPlace);
        mRenderer.setBoothDefinitions(mBoothWrappers);
        mRenderer.setSelectedExhibitor(mSelectedExhibitor);
        mRenderer.setRoute(mRoute);
        // Start-and-end markers win: when mShowStartAndEnd is true, you-are-here is passed as
        // false whatever mShowYouAreHere holds.
        mRenderer.setShowYouAreHere(mShowStartAndEnd ? false : mShowYouAreHere);
        mRenderer.setShowStartAndEnd(mShowStartAndEnd);
        if (mMoveNoteId != null) {
            mRenderer.setMoveNoteId(mMoveNoteId);
            mMoveNoteId = null;
        }
    }

    /**
     * Matches the requested start and destination against mBoothWrappers by serverId and passes
     * them to the renderer. Either marker is cleared when it has no match. It calls mRenderer
     * without a null check, so a renderer must exist whenever mBoothWrappers is set.
     */
    public void updateRendererBooths() {
        // Reset first; it becomes true again only if a start booth matches below.
        mAnyBoothSelected = false;

        // A start booth can be named by id or by a resolved wrapper. A destination can come from
        // three fields: the route id, the server id from the arguments, or the wrapper.
        boolean hasStartBooth = mInitialBoothId != null || mInitialBoothWrapper != null;
        boolean hasEndBooth = mDestinationBoothId != null || mDestinationBoothServerId != null || mDestinationBoothWrapper != null;

        // With no booth list, or with neither end requested, the renderer's current start and end
        // booths are left untouched rather than cleared.
        if (mBoothWrappers == null || (!hasStartBooth && !hasEndBooth)) {
            return;
        }

        boolean initialBoothSet = false;
        boolean destinationBoothSet = false;
        for (BoothWrapper b : mBoothWrappers) {
            // The start test runs first, so a booth that is both start and destination becomes
            // only the start; its destination marker is then cleared after the loop. A match
            // replaces mInitialBoothWrapper with the instance from mBoothWrappers, and the
            // long-tap handlers compare against that instance with ==.
            if (hasStartBooth && (b.serverId.equals(mInitialBoothId) || mInitialBoothWrapper != null && b.serverId.equals(mInitialBoothWrapper.serverId))) {
                mInitialBoothWrapper = b;
                mAnyBoothSelected = true;
                mRenderer.setStartBooth(b);
                initialBoothSet = true;
            } else if (hasEndBooth && (b.serverId.equals(mDestinationBoothId) || mDestinationBoothServerId != null && b.serverId.equals(mDestinationBoothServerId) || mDestinationBoothWrapper != null && b.serverId.equals(mDestinationBoothWrapper.serverId))) {
                // Unlike the start branch, a destination match does not replace
                // mDestinationBoothWrapper.
                mRenderer.setEndBooth(b);
                destinationBoothSet = true;
            }

            // Stops at the point where every requested end has been found. For example, when only
            // a start booth is requested, the loop ends at the first booth that matches it.
            if ((hasStartBooth && initialBoothSet || !hasStartBooth) && (hasEndBooth && destinationBoothSet || !hasEndBooth)) {
                break;
            }
        }

        // Focus happens only when a start booth was found, and the request is consumed so that it
        // fires once.
        if (!initialBoothSet) {
            mRenderer.setStartBooth(null);
        } else if (mFocusOnBooth) {
            mRenderer.focusOnInitialBooth();
            mFocusOnBooth = false;
        }

        if (!destinationBoothSet) {
            mRenderer.setEndBooth(null);
        }
        // The renderer rebuilds its booth drawing after both markers are settled.
        mRenderer.refreshRenderBooths();
    }


    /**
     * The args are saved on the parent before loading, so the wrapper holds the bundle of the
     * latest load. loadPlace runs in doInBackground. finishInitialization then runs in
     * onPostExecute and reads mPlace.serverId, so the bundle needs an id unless mPlace is still
     * set from an earlier load.
     */
    public void initialize(final Bundle args) {
        AcceleratedMapWrapperFragment parent = (AcceleratedMapWrapperFragment) getParentFragment();
        parent.setSavedArgs(args);

        AsyncTask<Void, Integer, Object> task = new AsyncTask<Void, Integer, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                loadPlace(args);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                finishInitialization(args);
            }
        };
        task.execute();
    }

    private void finishInitialization(Bundle args) {
        // Check if routing is enabled as well
        AcceleratedMapWrapperFragment parent = (AcceleratedMapWrapperFragment) getParentFragment();
        // True only when at least one route connection starts or ends at this place and the
        // mapRouting feature flag, off by default, is enabled.
        mMapHasRouting = FMDatabase.queryHasResults(parent.activity, "SELECT serverId FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[]{mPlace.serverId, mPlace.serverId}) && SyncEngine.isFeatureEnabled(parent.activity, "mapRouting", false);

        // Check if we were passed in a specific exhibitor
        if (args.containsKey("selectedExhibitorId")) {
            // Exhibitor to highlight, handed to the renderer by updateRenderer.
            mSelectedExhibitor = args.getString("selectedExhibitorId");
        }

        // Handle booth highlighting features


        if (args.containsKey("initialBoothId")) {
            // The start booth is chosen in this order: initialBoothId, then a non-null
            // initialBoothServerId, then the booth saved as selectedBooth in Prefs by Set as
            // Current Location. initialBoothId wins whenever the key is present, even when its
            // value is null.
            mInitialBoothId = args.getString("initialBoothId");
        } else if (args.containsKey("initialBoothServerId") && args.getString("initialBoothServerId") != null) {
            mInitialBoothId = args.getString("initialBoothServerId");
        } else if (ShellUtils.getSharedPreferences(parent.activity, "Prefs", 0).contains("selectedBooth")) {
            mInitialBoothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", 0).getString("selectedBooth", null);
        }

        if (args.containsKey("clickThroughAllowed")) {
            // Stored only; this class never reads it again.
            mClickThroughAllowed = args.getBoolean("clickThroughAllowed");
        }

        if (args.containsKey("destinationBoothServerId")) {
            // The destination server id from the arguments. It is later written back by
            // updateArgsForRoute and required by the DrawRoute case below.
            mDestinationBoothServerId = args.getString("destinationBoothServerId");
        }

        if (args.containsKey("fromPointId")) {
            // The exit point the user arrived through from another place; loadExits colours that
            // exit differently.
            mFromExitPointId = args.getString("fromPointId");
        }

        if (args.containsKey("endRoutePointX") && args.containsKey("endRoutePointY")) {
            // Built only when both coordinates are present. The bundle floats are widened into the
            // RoutePoint doubles, and the point is tied to the current place.
            mInteractiveEndLocation = new RoutePoint();
            mInteractiveEndLocation.x = (double) args.getFloat("endRoutePointX");
            mInteractiveEndLocation.y = (double) args.getFloat("endRoutePointY");
            mInteractiveEndLocation.placeId = mPlace.serverId;
        }

        // These flags depend only on whether the keys are present, not on their values.
        mHasRouting = args.containsKey("DrawRoute") || args.containsKey("drawSavedRoute");
        mSkipPopup = args.containsKey("skipPopup");
        // Unlike its neighbours, this flag reads the stored boolean, so a value of false turns it
        // off.
        mShowYouAreHere = args.getBoolean("showYouAreHere", false);
        // Presence alone turns the mode on, so a stored false would still enable it.
        // updateArgsForRoute removes the key instead of storing false, which keeps this check
        // right.
        mShowStartAndEnd = args.containsKey("showStartAndEnd");

        mSingleBoothSelectionMode = args.containsKey("singleBoothSelectionMode");

        // The same test as mMapHasRouting, run against getContext(). mIsRoutingEnabled is the flag
        // that the long-tap handlers consult.
        mIsRoutingEnabled = FMDatabase.queryHasResults(getContext(), "SELECT serverId FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[]{mPlace.serverId, mPlace.serverId}) && SyncEngine.isFeatureEnabled(getContext(), "mapRouting", false);

        // Deferred so that the DrawRoute route request is issued only after the booths are built
        // and pushed to the renderer.
        boolean generateRoute = false;
        // There are three route sources, tested in this order: a saved route, a serialized booth
        // pair, and DrawRoute with both ids known.
        if (args.containsKey("drawSavedRoute")) {
            mFocusOnBooth = false;

            MapRoute route;
            // A route from setSavedRoute takes priority over the one saved in FMApplication and is
            // used only once.
            if (mRestartRoute != null) {
                route = mRestartRoute;
                mRestartRoute = null;
            } else {
                route = FMApplication.getRoute();
            }

            // The saved route's start and end booths override the ids read above and force
            // start-and-end markers on. A null route still replaces mRoute with null.
            if (route != null) {
                if (route.startBoothWrapper != null) {
                    mInitialBoothId = route.startBoothWrapper.serverId;
                }

                if (route.endBoothWrapper != null) {
                    mDestinationBoothId = route.endBoothWrapper.serverId;
                }

                mShowStartAndEnd = true;
            }

            mRoute = route;
        } else if (args.containsKey("booths")) {
            // The booth pair arrives as a serialized map keyed startBooth and endBooth; both
            // entries are dereferenced, so both must be present. MapRouter.reloadRoutes runs
            // before any route is requested.
            mFocusOnBooth = false;

            MapRouter.reloadRoutes();

            HashMap<String, BoothWrapper> booths = (HashMap<String, BoothWrapper>) args.getSerializable("booths");

            SharedPreferences prefs = ShellUtils.getSharedPreferences(getActivity(), "Prefs", 0);
            // With no interactive end location stored in Prefs, the route runs booth to booth and
            // both ids are set. Otherwise it runs from the start booth to the stored point, and
            // only the start id is set.
            if (!prefs.contains("interactiveEndLocation")) {
                new FMDatabaseConveniences.GetRouteTask(this, booths.get("startBooth"), booths.get("endBooth"), false, CAPTION_CONTEXT).execute();
                mInitialBoothId = booths.get("startBooth").serverId;
                mDestinationBoothId = booths.get("endBooth").serverId;
            } else {
                RoutePoint endPoint = null;
                if (prefs.contains("interactiveEndLocation")) {
                    endPoint = new RoutePoint();
                    endPoint.placeId = prefs.getString("interactiveEndLocation", "");
                    endPoint.x = (double) prefs.getFloat("interactiveEndLocationX", -1f);
                    endPoint.y = (double) prefs.getFloat("interactiveEndLocationY", -1f);
                }

                // The destination id stays unset in this branch, so start-and-end markers are not
                // switched on by the ids check below.
                mInitialBoothId = booths.get("startBooth").serverId;

                // A missing coordinate reads as the -1 default, so both coordinates must be
                // greater than -1. For example, X 120 with Y missing, read as -1, requests no
                // route.
                if (endPoint != null && endPoint.x > -1 && endPoint.y > -1) {
                    new FMDatabaseConveniences.GetRouteTask(this, booths.get("startBooth"), endPoint, false, CAPTION_CONTEXT).execute();
                }
            }
        } else if (args.containsKey("DrawRoute") && mInitialBoothId != null && mDestinationBoothServerId != null) {
            // Both booths are loaded from the database by serverId; the route request itself waits
            // until generateRoute is checked at the end.
            mInitialBoothWrapper = BoothWrapper.getBoothMatching(getActivity(), "serverId = ?", new String[]{mInitialBoothId});
            mDestinationBoothWrapper = BoothWrapper.getBoothMatching(getActivity(), "serverId = ?", new String[]{mDestinationBoothServerId});
            generateRoute = true;
        }

        // Notes are shown only if the mapsAllowDropNotes feature, on by default, and the user's
        // showNotesOnMaps preference, true by default, are both on. Otherwise mMapNotes is set to
        // null.
        boolean notesEnabled = SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true) && ShellUtils.getSharedPreferences(getContext(), "Prefs", 0).getBoolean("showNotesOnMaps", true);
        if (notesEnabled) {
            mMapNotes = MapNote.getMapNotes(getContext(), mPlace.serverId, Utils.useEvernote(getContext()));
        } else {
            mMapNotes = null;
        }

        // Having both a start id and a destination id turns on start-and-end markers even without
        // a route. mDestinationBoothServerId alone does not count here.
        if (mInitialBoothId != null && mDestinationBoothId != null) {
            mShowStartAndEnd = true;
        }

        mRenderer.setMapNotes(mMapNotes);

        List<PlaceWatermark> watermarks = PlaceConveniences.getPlaceWatermarks(getContext(), mPlace);

        mRenderer.setWatermarks(watermarks);

        // These steps depend on order. buildBooths must fill mBoothWrappers before updateRenderer
        // passes it on and before updateRendererBooths searches it. loadRoutePoints must come
        // before loadExits, which looks up route points by id.
        loadSpecialBooths(args);
        buildBooths(args);
        loadRoutePoints(args);
        loadExits(args);
        updateRenderer();
        updateRendererBooths();

        if (generateRoute) {
            new FMDatabaseConveniences.GetRouteTask(this, mInitialBoothWrapper, mDestinationBoothWrapper, false, CAPTION_CONTEXT).execute();
        }
    }

    /**
     * Recreated on every buildBooths call. The pool runs one core thread per processor and, with
     * core timeout allowed, lets idle threads exit after 500 ms.
     */
    BlockingQueue<Runnable> mThreadQueue;
    ThreadPoolExecutor mThreadPoolExecutor;

    /**
     * Written by loadPlace on the AsyncTask thread and read by nearly every other method once
     * loading has finished.
     */
    Place mPlace = null;

    /**
     * Resolved start and destination booths. handleMapNote, handleLongBoothTap and the dialog
     * compare tapped booths against them with ==, not by serverId.
     */
    BoothWrapper mInitialBoothWrapper = null;
    BoothWrapper mDestinationBoothWrapper = null;
    /**
     * Sorted by z, highest first, in buildBooths.
     */
    BoothWrapper[] mBoothWrappers;
    /**
     * Picker mode. A tap on a booth or an exit broadcasts startRoutePoint and closes the map
     * instead of opening details.
     */
    boolean mSingleBoothSelectionMode = false;
    boolean mAnyBoothSelected = false;
    MapLocation mCurrentMapLocation = null;
    String mSelectedExhibitor = null;

    /**
     * Booth serverIds for the route ends. Routes, booth pairs and the dialog set these, separately
     * from the argument-supplied mDestinationBoothServerId below.
     */
    String mInitialBoothId = null;
    String mDestinationBoothId = null;

    /**
     * The destination received through the arguments. It is written back by updateArgsForRoute and
     * cleared by setRoute(null) and by Set as Current Location.
     */
    String mDestinationBoothServerId = null;
    String mFromExitPointId = null;
    boolean mClickThroughAllowed = false;
    boolean mMapHasRouting = false;
    boolean mHasRouting = false;
    boolean mIsRoutingEnabled = false;
    boolean mSkipPopup = false;
    boolean mShowYouAreHere = false;

    boolean mShowStartAndEnd = false;

    RoutePoint mInteractiveEndLocation = null;
    MapRoute mRoute = null;

    private String mFragmentId = UUID.randomUUID().toString();
    View mRendererView = null;
    AcceleratedMapRenderer mRenderer = null;
    HashMap<String, MapNote> mMapNotes = null;
    boolean mInitialized = false;
    /**
     * Non-null while the long-tap action dialog is up. longTapAt ignores new long taps until a
     * choice or a cancel clears it.
     */
    private AlertDialog mLocationActionDialog = null;

    /**
     * Runs on the AsyncTask background thread. Without an id key, mPlace keeps its previous value.
     * A background image URL is replaced by the local cached path from ImageCaching.
     */
    public void loadPlace(Bundle args) {
        if (args.containsKey("id")) {
            mPlace = PlaceConveniences.getPlaceMatching(getContext(), "serverId = ?", new String[]{args.getString("id")});
            mWrapperFragment.setActionBarTitle(mPlace.name);

            if (mPlace.backgroundImage != null) {
                mPlace.backgroundImage = ImageCaching.localPathForURL(getContext(), mPlace.backgroundImage, true);
            }
        }
    }

    /**
     * Gathers three sets of exhibitor serverIds for the renderer: bookmarks, from tag rows whose
     * isDeleted column is 0; exhibitors in the saved category filter; and visited exhibitors.
     */
    public void loadSpecialBooths(Bundle args) {
        Cursor c = UserDatabase.getDatabase(getActivity()).query("userExhibitorTags", new String[]{"exhibitorServerId", "isDeleted", "hasVisited"}, null, null, null, null, null);
        HashSet<String> bookmarks = new HashSet<String>();
        while (c.moveToNext()) {
            if (c.getInt(1) == 0) {
                bookmarks.add(c.getString(0));
            }
        }
        c.close();

        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(getActivity(), "FM_Filters", Context.MODE_PRIVATE);
        // A saved secondary category narrows the filter; the primary category is used only when no
        // secondary one is stored.
        String catId = myPrefs.getString("FMSecondaryCategory", null);
        if (catId == null) {
            catId = myPrefs.getString("FMPrimaryCategory", null);
        }

        HashSet<String> filters = new HashSet<String>();
        if (catId != null) {
            // Keeps categories whose lowerHierarchyTest is at or above, and whose
            // upperHierarchyTest is at or below, the chosen category's bounds. For example, bounds
            // 10 and 20 match a category with 12 and 15 but not one with 21 and 30. Each exhibitor
            // assigned to a kept category joins the filter set.
            QueryResults category = FMDatabase.getDatabase(getActivity()).query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"}, "serverId = ?", new String[]{catId}, null, null, null);
            if (category.moveToFirst()) {
                QueryResults filter = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN categoryAssignments ON categoryAssignments.assignedId = exhibitors.serverId INNER JOIN categories on categories.serverId = categoryAssignments.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND categoryAssignments.assignedType = 'exhibitor'", new String[]{Integer.toString(category.getInt(0)), Integer.toString(category.getInt(1))});
                while (filter.moveToNext()) {
                    filters.add(filter.getString(0));
                }
            }
        }

        HashSet<String> visits = new HashSet<String>();
        // A visit counts unless its isDeleted column equals 1.
        c = UserDatabase.getDatabase(getActivity()).query("userExhibitorVisits", new String[]{"exhibitorServerId"}, "isDeleted <> 1", null, null, null, null);
        while (c.moveToNext()) {
            visits.add(c.getString(0));
        }
        c.close();

        mRenderer.setBookmarks(bookmarks);
        mRenderer.setVisited(visits);
        mRenderer.setFilters(filters);
    }

    /**
     * Loads the place's booths of type booth or room, or with no type, and wraps each one. It then
     * attaches polygon points and exhibitor ids, sorts by z, and queues caption layout. Errors in
     * the booth query or wrapping are printed and reported through
     * FMApplication.handleSilentException, and the polygon and exhibitor queries still run
     * afterwards.
     */
    public void buildBooths(Bundle args) {
        int threads = Runtime.getRuntime().availableProcessors();
        mThreadQueue = new LinkedBlockingQueue<Runnable>();
        mThreadPoolExecutor = new ThreadPoolExecutor(threads, threads, 500, TimeUnit.MILLISECONDS, mThreadQueue);
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);

        // Keyed by booth serverId; if two rows share a serverId, the later wrapper replaces the
        // earlier one.
        Map<String, BoothWrapper> boothNumbers = new HashMap<String, BoothWrapper>();
        try {
            BoothWrapper b;
            List<Booth> booths = CoreAppsDatabase.getInstance(getContext()).query(Booth.class, "(type is null or type = 'booth' or type = 'room') AND placeId = ?", new String[]{mPlace.serverId}, null, "z desc");
            for (Booth booth : booths) {
                b = new BoothWrapper(getContext(), booth);
                boothNumbers.put(booth.serverId, b);

                // Markers are set while building, so the renderer has them before
                // updateRendererBooths runs. Because of the else, a booth that is both start and
                // destination is set only as the start.
                if (booth.serverId.equals(mInitialBoothId)) {
                    mRenderer.setStartBooth(b);
                } else if (booth.serverId.equals(mDestinationBoothId)) {
                    mRenderer.setEndBooth(b);
                }

            }


            // Copying out of the HashMap loses the query's z order, so the array is sorted again
            // with the highest z first. For example, z values 1, 5, 3 end up as 5, 3, 1.
            mBoothWrappers = new BoothWrapper[boothNumbers.size()];
            int i = 0;
            for (BoothWrapper b1 : boothNumbers.values()) {
                mBoothWrappers[i++] = b1;
            }
            Arrays.sort(mBoothWrappers, new Comparator<BoothWrapper>() {

                @Override
                public int compare(BoothWrapper b1, BoothWrapper b2) {
                    // Comparing b2 against b1 reverses the natural order, which gives descending
                    // z.
                    return Long.valueOf(b2.z).compareTo(Long.valueOf(b1.z));
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

        ShowDatabase db = FMDatabase.getDatabase(getContext());
        // Only non-rectangular booths get outlines. Rows come ordered by booth and then
        // orderNumber, so each booth's points are appended in order. Rows for booths not loaded
        // above are skipped.
        QueryResults boothsc = db.rawQuery("SELECT boothId, x, y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.serverId = boothId WHERE booths.isRectangular = 0 AND booths.placeId = ? ORDER BY boothId, orderNumber", new String[]{mPlace.serverId});
        BoothWrapper b;
        while (boothsc.moveToNext()) {
            b = boothNumbers.get(boothsc.getString(0));
            if (b != null) {
                if (b.points == null) {
                    b.points = new ArrayList<Point>();
                }

                b.points.add(new Point(boothsc.getFloat(1), boothsc.getFloat(2)));
            }
        }

        // Every booth assignment row linking an exhibitor at this place adds that exhibitor's id
        // to its booth's set; booths missing from boothNumbers are skipped.
        QueryResults exhibitorsc = db.rawQuery("SELECT booths.serverId, exhibitors.serverId FROM exhibitors INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId INNER JOIN booths ON booths.serverId = boothAssignments.boothId WHERE booths.placeId = ?", new String[]{mPlace.serverId});
        while (exhibitorsc.moveToNext()) {
            b = boothNumbers.get(exhibitorsc.getString(0));
            if (b != null) {
                if (b.exhibitorIds == null) {
                    b.exhibitorIds = new HashSet<String>();
                }

                b.exhibitorIds.add(exhibitorsc.getString(1));
            }
        }

        // Each booth gets its own pool task. buildBooths returns without waiting for them, so
        // updateRenderer may receive the array while captions are still being computed.
        for (final BoothWrapper b1 : mBoothWrappers) {
            // Caption layout is computed on the thread pool
            mThreadPoolExecutor.execute(new Runnable() {
                public void run() {
                    b1.calculateCaptionRect();
                }
            });
        }

    }


    /**
     * Maps each exit point of this place to the first cross-place connection found through it;
     * rebuilt by every loadExits call.
     */
    Map<String, RouteConnection> mExitIdMapping;

    public void loadRoutePoints(Bundle args) {
        // Keyed by route point id; loadExits looks exit points up here.
        mRoutePoints = RoutePointConveniences.getRoutePointsMatching(getContext(), "placeId = ?", new String[]{mPlace.serverId});
    }

    /**
     * Finds route connections between this place and any other place, maps each local point to the
     * place on the far side, then adds one exit marker per local point. Each marker's colour and
     * icon come from the point's state and exitType.
     */
    public void loadExits(Bundle args) {
        HashMap<String, String> placeExits = new HashMap<String, String>();
        mExitIdMapping = new HashMap<String, RouteConnection>();

        String queryIds = "";
        RouteConnection[] exits = RouteConnectionConveniences.getRouteConnectionsMatching(getContext(), "((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", new String[]{mPlace.serverId, mPlace.serverId, mPlace.serverId, mPlace.serverId});

        for (RouteConnection oneExit : exits) {
            String key;
            // For a connection that starts here, the local point is its start point; otherwise it
            // is its end point. A point shared by several connections keeps only the last far
            // place in placeExits, but is appended to queryIds once per connection.
            if (oneExit.startPlaceId.equals(mPlace.serverId)) {
                placeExits.put(oneExit.startPointId, oneExit.endPlaceId);
                key = oneExit.startPointId;
            } else {
                placeExits.put(oneExit.endPointId, oneExit.startPlaceId);
                key = oneExit.endPointId;
            }

            // Builds a quoted, comma-separated list for the IN clauses. For keys p1 and p2 the
            // result is 'p1','p2'.
            queryIds += queryIds.length() > 0 ? ",'" + key + "'" : "'" + key + "'";
        }

        // When the place has no cross-place connections, no exit markers are added and
        // mExitIdMapping stays empty.
        if (queryIds.length() < 1) {
            return;
        }


        // Fetches every cross-place connection that touches one of those points at either end.
        exits = RouteConnectionConveniences.getRouteConnectionsMatching(getContext(), "startPlaceId <> endPlaceId AND (startPointId IN (" + queryIds + ") OR endPointId IN (" + queryIds + "))", null);
        for (RouteConnection connection : exits) {
            // The first connection wins: once either of its points is mapped, later connections
            // through that point are skipped.
            if (mExitIdMapping.containsKey(connection.startPointId) || mExitIdMapping.containsKey(connection.endPointId)) {
                continue;
            }

            // The mapping key is whichever end of the connection belongs to this place.
            if (placeExits.containsKey(connection.startPointId)) {
                mExitIdMapping.put(connection.startPointId, connection);
            } else {
                mExitIdMapping.put(connection.endPointId, connection);
            }

        }

        for (String rpId : placeExits.keySet()) {
            RoutePoint rp = mRoutePoints.get(rpId);
            RouteConnection exit = mExitIdMapping.get(rpId);

            boolean oneWay = false;

            // Points missing from mRoutePoints get no marker.
            if (rp != null) {
                int color;
                // Colours are tested in order: the exit the user arrived through, then one-way
                // exits, then ordinary exits. ORing with 0xff000000 forces full opacity, so a
                // configured 0x004000 becomes 0xFF004000.
                if (rpId.equals(mFromExitPointId)) {
                    color = 0xff000000 | SyncEngine.colorNamed(getContext(), "previousExitBackgroundColor", 0xFFA0A000);
                } else if (exit != null && exit.oneWay.intValue() == 1 && exit.endPointId.equals(rpId)) {
                    color = 0xff000000 | SyncEngine.colorNamed(getContext(), "oneWayExitBackgroundColor", 0xFF808080);
                    oneWay = true;
                } else {
                    color = 0xff000000 | SyncEngine.colorNamed(getContext(), "exitBackgroundColor", 0xFF004000);
                }



                // Escalator, stairs, elevator and shuttle get their own icons; any other or
                // missing exitType keeps the generic exit icon.
                String resource = "icon_exit.png";
                if (rp.exitType != null) {
                    if (rp.exitType.equals("escalator")) {
                        resource = "icon_escalator.png";
                    } else if (rp.exitType.equals("stairs")) {
                        resource = "icon_stairs.png";
                    } else if (rp.exitType.equals("elevator")) {
                        resource = "icon_elevator.png";
                    } else if (rp.exitType.equals("shuttle")) {
                        resource = "icon_bus.png";
                    }
                }

                // The marker sits at the route point's coordinates, narrowed from double to float.
                MapExit me = new MapExit(mPlace, color, resource, rp, exit, rp.x.floatValue(), rp.y.floatValue(), oneWay);
                mRenderer.addMapExit(me);
            }
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread. In single booth selection mode, the tap
     * broadcasts the booth as a start point and closes the map. Otherwise it acts on the first of
     * these that applies: the booth's action URL, the exhibitors assigned to it, the events
     * assigned to it, or a sub-place.
     */
    public void boothTapped(final BoothWrapper boothWrapper) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mSingleBoothSelectionMode) {
                    Intent intent = new Intent("startRoutePoint");
                    // The broadcast route point lies at the booth's boundsX and boundsY and
                    // carries the booth id.
                    intent.putExtra("routePoint", RoutePointConveniences.createRoutePoint(mPlace.serverId, boothWrapper.boundsX, boothWrapper.boundsY, boothWrapper.serverId, null));
                    intent.putExtra("boothId", boothWrapper.serverId);
                    LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
                    mWrapperFragment.popLastFragment();
                    return;
                }


                ShowDatabase db = FMDatabase.getDatabase(getContext());

                QueryResults exhibitor;
                // With multipleExhibitorPrompt on, every exhibitor assigned to the booth is
                // fetched along with the booth number. Otherwise only the booth's own exhibitor is
                // fetched, or every assigned exhibitor when the booth has none, and just the first
                // row is opened.
                if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false)) {
                    exhibitor = db.rawQuery("SELECT exhibitors.serverId, name, booths.number FROM exhibitors INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId INNER JOIN booths ON booths.serverId = boothAssignments.boothId WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'exhibitor' ORDER BY booths.exhibitorId, upper(name)", new String[]{boothWrapper.serverId});
                } else {
                    exhibitor = db.rawQuery("SELECT exhibitors.serverId, name FROM exhibitors INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId INNER JOIN booths ON booths.serverId = boothAssignments.boothId WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothAssignments.boothId = ? ORDER BY booths.exhibitorId, upper(name)", new String[]{boothWrapper.serverId});
                }


                QueryResults schedule = db.rawQuery("SELECT assignedId FROM boothAssignments WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'event'", new String[]{boothWrapper.serverId});

                // A non-empty action URL takes precedence even when exhibitors are assigned to the
                // booth.
                if (boothWrapper.actionUrl != null && boothWrapper.actionUrl.length() > 0) {
                    PanesURILauncher.launchUri(mWrapperFragment.getActivity(), Uri.parse(boothWrapper.actionUrl), mWrapperFragment);
                } else if (exhibitor.moveToFirst()) {
                    UserDatabase.logAction(getContext(), "Clicked on booth", boothWrapper.serverId);


                    // The chooser appears only for more than one row; a single row falls through
                    // to open directly.
                    if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && exhibitor.getCount() > 1) {

                        final String[] exhibitorNames = new String[exhibitor.getCount()];
                        final String[] exhibitorIds = new String[exhibitor.getCount()];
                        String boothNumber = exhibitor.getString(2);
                        // The cursor is already on the first row from moveToFirst, and each pass
                        // reads one row and then advances, so the arrays follow the query's order.
                        for (int i = 0; i < exhibitorNames.length; i++) {

                            exhibitorNames[i] = exhibitor.getString(1);
                            exhibitorIds[i] = exhibitor.getString(0);
                            exhibitor.moveToNext();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Booth " + boothNumber);
                        // The picked index selects the exhibitor id at the same position.
                        builder.setItems(exhibitorNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int exhibitorItem) {
                                Fragment f = new ExhibitorDetailFragment();
                                Bundle args = new Bundle();
                                args.putString("id", exhibitorIds[exhibitorItem]);
                                f.setArguments(args);
                                // Navigation happens only when the activity implements
                                // FragmentLauncher; otherwise the choice has no effect.
                                if (getActivity() != null && getActivity() instanceof FragmentLauncher) {
                                    ((FragmentLauncher) getActivity()).addFragment(getParentFragment(), f);
                                }
                            }
                        });
                        builder.show();

                    } else {

                        Fragment f = new ExhibitorDetailFragment();
                        Bundle args = new Bundle();
                        args.putString("id", exhibitor.getString(0));
                        f.setArguments(args);
                        if (getActivity() != null && getActivity() instanceof FragmentLauncher) {
                            ((FragmentLauncher) getActivity()).addFragment(getParentFragment(), f);
                        }
                    }
                } else if (schedule.moveToFirst()) {
                    UserDatabase.logAction(getContext(), "Clicked on Room", boothWrapper.serverId);
                    // A single event opens its detail; several open the event list filtered to
                    // this booth.
                    if (schedule.getCount() == 1) {
                        Fragment f = new EventDetailFragment();
                        Bundle args = new Bundle();
                        args.putString("id", schedule.getString(0));
                        f.setArguments(args);
                        if (mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
                            ((FragmentLauncher) mWrapperFragment.activity).addFragment(mWrapperFragment, f);
                        }
                    } else {
                        Fragment f = new EventsListFragment();
                        Bundle args = new Bundle();
                        args.putString("boothId", boothWrapper.serverId);
                        f.setArguments(args);
                        if (mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
                            ((FragmentLauncher) mWrapperFragment.activity).addFragment(mWrapperFragment, f);
                        }
                    }

                } else {
                    // A booth with neither exhibitors nor events opens its sub-place, when it has
                    // one, through PlacesListFragment.handleMapFragmentAction.
                    if (boothWrapper.subPlaceId != null && mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
                        ((FragmentLauncher) mWrapperFragment.activity).addFragment(mWrapperFragment, PlacesListFragment.handleMapFragmentAction(mWrapperFragment.activity, boothWrapper.subPlaceId));
                    }
                }
            }
        });
    }

    /**
     * Finds the cross-place connections through the tapped exit point. If a route is drawn and
     * several connections qualify, it keeps the one the route uses. If several still remain, the
     * user picks a destination place from a sorted list; otherwise the single connection is
     * followed directly.
     */
    public void exitTapped(final MapExit e) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mSingleBoothSelectionMode) {
                    Intent intent = new Intent("startRoutePoint");
                    intent.putExtra("routePoint", e.routePoint);
                    LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
                    mWrapperFragment.popLastFragment();
                    return;
                }

                RouteConnection[] exits = RouteConnectionConveniences.getRouteConnectionsMatching(getContext(), "(startPointId = ? OR endPointId = ?) AND startPlaceId <> endPlaceId", new String[]{e.routePoint.serverId, e.routePoint.serverId});

                if (mRoute != null && exits.length > 1) {
                    // Walks consecutive route nodes. A connection matches a pair when its two
                    // point ids equal the pair in either order. For example, with route nodes A,
                    // B, C, a connection from C to B matches at the pair B, C.
                    for (int i = 0; i < mRoute.points.size() - 1; i++) {
                        boolean found = false;
                        MapRouteNode thisNode = mRoute.points.get(i);
                        MapRouteNode nextNode = mRoute.points.get(i + 1);
                        for (int j = 0; j < exits.length; j++) {
                            if (thisNode.serverId != null && nextNode.serverId != null) {
                                if ((thisNode.serverId.equals(exits[j].startPointId) && nextNode.serverId.equals(exits[j].endPointId)) || (nextNode.serverId.equals(exits[j].startPointId) && thisNode.serverId.equals(exits[j].endPointId))) {
                                    exits = new RouteConnection[]{exits[j]};
                                    found = true;
                                    break;
                                }
                            }
                        }

                        // The first matching pair ends the search, leaving a single connection.
                        if (found) {
                            break;
                        }
                    }
                }

                if (exits.length > 1) {
                    ArrayList<Place> place = new ArrayList<Place>();
                    ArrayList<String> placeNames = new ArrayList<String>();
                    ArrayList<String> exitPointIds = new ArrayList<String>();

                    for (int i = 0; i < exits.length; i++) {
                        String targetPointId = null, placeServerId = null;
                        // The target is whichever end of the connection is not the tapped point.
                        if (e.routePoint.serverId.equals(exits[i].startPointId)) {
                            targetPointId = exits[i].endPointId;
                            placeServerId = exits[i].endPlaceId;

                        } else {
                            targetPointId = exits[i].startPointId;
                            placeServerId = exits[i].startPlaceId;
                        }

                        List<Place> pointPlace = PlaceConveniences.getPlacesMatching(getContext(), "serverId = ?", new String[]{placeServerId});
                        // Connections whose target place cannot be found are dropped, so the three
                        // lists stay aligned index by index.
                        if (pointPlace.size() > 0) {
                            place.add(pointPlace.get(0));
                            placeNames.add(pointPlace.get(0).name);
                            exitPointIds.add(targetPointId);
                        }
                    }

                    final Place[] finalPlace = place.toArray(new Place[place.size()]);
                    final String[] finalPlaceNames = placeNames.toArray(new String[placeNames.size()]);
                    final String[] finalExitPointIds = exitPointIds.toArray(new String[exitPointIds.size()]);

                    // A selection sort by sortText, ascending. Places and exit ids are swapped
                    // together, and names are re-read from the swapped places, so all three arrays
                    // stay aligned. For example, sortText values b and a swap at index 0.
                    for (int i = 0; i < finalPlace.length - 1; i++) {
                        int lowest = i;
                        for (int j = i + 1; j < finalPlace.length; j++) {
                            if (finalPlace[lowest].sortText.compareTo(finalPlace[j].sortText) > 0) {
                                lowest = j;
                            }
                        }

                        if (lowest != i) {
                            Place tmpPlace = finalPlace[lowest];
                            String tmpExit = finalExitPointIds[lowest];

                            finalPlace[lowest] = finalPlace[i];
                            finalExitPointIds[lowest] = finalExitPointIds[i];
                            finalPlace[i] = tmpPlace;
                            finalExitPointIds[i] = tmpExit;

                            finalPlaceNames[lowest] = finalPlace[lowest].name;
                            finalPlaceNames[i] = finalPlace[i].name;
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(SyncEngine.localizeString(getContext(), "Select Destination", "Select Destination", CAPTION_CONTEXT));

                    // The picked index selects the matching place and target point from the
                    // aligned arrays.
                    builder.setItems(finalPlaceNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int placeItem) {
                            String targetPointId = finalExitPointIds[placeItem];
                            Place targetPlace = finalPlace[placeItem];
                            launchPlace(targetPointId, targetPlace.serverId);
                        }
                    });

                    builder.show();
                } else {
                    String targetPointId = null, placeServerId = null;
                    if (e.routePoint.serverId.equals(exits[0].startPointId)) {
                        targetPointId = exits[0].endPointId;
                        placeServerId = exits[0].endPlaceId;

                    } else {
                        targetPointId = exits[0].startPointId;
                        placeServerId = exits[0].startPlaceId;
                    }
                    launchPlace(targetPointId, placeServerId);
                }
            }
        });
    }

    /**
     * Switches this map to another place without a new fragment. It rewrites the fragment's own
     * argument bundle with the new id, the arrival point and the place being left, saves the route
     * state into it, then resets without restoring the camera.
     */
    private void launchPlace(String targetPointId, String placeServerId) {
        Place newPlace = PlaceConveniences.getPlaceMatching(getContext(), "serverId = ?", new String[]{placeServerId});

        Bundle args = getArguments();

        args.putString("id", newPlace.serverId);
        // On the reload, finishInitialization turns this into mFromExitPointId, which loadExits
        // uses to colour the exit the user came through.
        args.putString("fromPointId", targetPointId);
        args.putString("comingFromPlace", mPlace.serverId);

        updateArgsForRoute(args, true /* saveToWrapper */);

        resetRenderer(args, false);
    }

    /**
     * Mirrors the route and marker state into the bundle so a reload through finishInitialization
     * rebuilds the same view. The route is saved in FMApplication and only a drawSavedRoute flag
     * goes into the bundle. Absent state removes keys instead of storing false, because
     * finishInitialization tests several of them with containsKey.
     */
    private void updateArgsForRoute(Bundle args, boolean saveToWrapper) {
        if (args == null) {
            args = getArguments();
        }

        if (mRoute != null) {
            FMApplication.saveRoute(mRoute);
            args.putBoolean("drawSavedRoute", true);
        } else {
            args.remove("drawSavedRoute");
        }

        // Only the resolved wrapper is written, so a start id with no resolved wrapper is removed
        // from the bundle.
        if (mInitialBoothWrapper != null) {
            args.putString("initialBoothId", mInitialBoothWrapper.serverId);
        } else {
            args.remove("initialBoothId");
        }

        // An empty destination id is treated as absent.
        if (mDestinationBoothServerId != null && !mDestinationBoothServerId.equals("")) {
            args.putString("destinationBoothServerId", mDestinationBoothServerId);
        } else {
            args.remove("destinationBoothServerId");
        }

        if (mShowYouAreHere) {
            args.putBoolean("showYouAreHere", true);
        } else {
            args.remove("showYouAreHere");
        }

        if (mShowStartAndEnd) {
            args.putBoolean("showStartAndEnd", true);
        } else {
            args.remove("showStartAndEnd");
        }

        // When saveToWrapper is true and the wrapper still exists, the same bundle is also stored
        // on the wrapper.
        if (saveToWrapper && mWrapperFragment != null) {
            mWrapperFragment.setSavedArgs(args);
        }
    }

    /**
     * Keyed by route point id; filled by loadRoutePoints.
     */
    Map<String, RoutePoint> mRoutePoints;

    public void longTapAt(final float mapX, final float mapY, final BoothWrapper b) {
        // Logs the map coordinates and, when present, the booth's serverId and number.
        Log.d("AcceleratedMapFragment", "longTapAt " + mapX + ", " + mapY + ", booth: " + (b == null ? "<null>" : (b.serverId + ", " + b.number)));

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Ignored while an action dialog is open. On dynamic places that allow notes, the
                // tap goes to the note and routing menu; elsewhere only long taps on a booth do
                // anything.
                if (mLocationActionDialog == null) {
                    if (SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true) && "dynamic".equals(mPlace.type)) {
                        handleMapNote(mapX, mapY, b);
                    } else if (b != null) {
                        handleLongBoothTap(mapX, mapY, b);
                    }
                }

            }
        });
    }

    /**
     * With routing on, no start chosen and a booth tapped, the menu offers Route from Here when an
     * interactive end exists, else Set as Current Location. For any other booth besides the start
     * wrapper, it offers Route to Here, unless that booth is the destination, plus Set as Current
     * Location. Drop A Note ends every menu. With no routing options, for example a tap off any
     * booth, the note prompt opens directly.
     */
    private void handleMapNote(final float mapX, final float mapY, final BoothWrapper boothWrapper) {
        final List<String> dialogOptions = new ArrayList<String>();
        boolean possibleRoutingOptions = false;

        if (mIsRoutingEnabled && mInitialBoothWrapper == null && mInitialBoothId == null && mCurrentMapLocation == null && boothWrapper != null) {
            SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
            if (mInteractiveEndLocation != null || prefs.contains("interactiveEndLocation")) {
                dialogOptions.add(SyncEngine.localizeString(getContext(), "Route from Here", "Route from Here", CAPTION_CONTEXT));
            } else {
                dialogOptions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
            }
            possibleRoutingOptions = true;
        } else if (mIsRoutingEnabled && boothWrapper != null && boothWrapper != mInitialBoothWrapper) {
            if (boothWrapper != mDestinationBoothWrapper) {
                dialogOptions.add(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
            }
            dialogOptions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
            possibleRoutingOptions = true;
        }

        if (possibleRoutingOptions) {
            dialogOptions.add(SyncEngine.localizeString(getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT));
            if (!dialogOptions.isEmpty()) {
                displayLocationActionDialog(dialogOptions, mapX, mapY, boothWrapper);
            }
        } else {
            onDropANoteSelected(mapX, mapY, true);
        }
    }

    /**
     * If a start id is known but not resolved, the tapped booth becomes the start wrapper
     * silently. With routing on and a current map location, a route is requested at once from that
     * location to the booth. Otherwise tapping the start or destination does nothing, and any
     * other booth gets Route to Here and Set as Current Location.
     */
    private void handleLongBoothTap(final float mapX, final float mapY, final BoothWrapper boothWrapper) {
        final List<String> dialogOptions = new ArrayList<String>();

        if (mInitialBoothWrapper == null && mInitialBoothId != null && mCurrentMapLocation == null) {
            if (boothWrapper != null) { // 1st routing step : click on point of departure
                mInitialBoothWrapper = boothWrapper;
                mAnyBoothSelected = true;
                clearCache();
                return;
            }
        } else if (mIsRoutingEnabled) {
            if (boothWrapper != null) {
                if (mCurrentMapLocation != null) {
                    BoothWrapper initialBoothWrapper = BoothWrapper.loadBoothFromLocation(mCurrentMapLocation);
                    new FMDatabaseConveniences.GetRouteTask(this, initialBoothWrapper, boothWrapper,
                            false, CAPTION_CONTEXT).execute();
                } else {
                    if (boothWrapper == mDestinationBoothWrapper || boothWrapper == mInitialBoothWrapper) {
                        return;
                    } else {
                        dialogOptions.add(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
                        dialogOptions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
                    }
                }
            }
        }

        if (!dialogOptions.isEmpty()) {
            displayLocationActionDialog(dialogOptions, mapX, mapY, boothWrapper);
        }
    }

    /**
     * The picked label is matched by localizing the option strings again, so labels must be
     * localized the same way as in the menu builders. Set as Current Location has no test of its
     * own: any unmatched label with a booth present falls into the last branch.
     */
    private void displayLocationActionDialog(final List<String> dialogOptions, final float x, final float y, final BoothWrapper boothWrapper) {
        final String[] items = new String[dialogOptions.size()];
        dialogOptions.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(SyncEngine.localizeString(getContext(),
                "What would you like to do?",
                "What would you like to do?", CAPTION_CONTEXT));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String title = items[i];

                if (title.equals(SyncEngine.localizeString(getContext(), "Route to Here",
                        "Route to Here", CAPTION_CONTEXT))) {
                    // Route to Here uses the start wrapper, or loads the booth for mInitialBoothId
                    // when no wrapper is resolved. The tapped booth becomes the destination before
                    // the route request starts.
                    BoothWrapper initialBoothWrapper = mInitialBoothWrapper;
                    mDestinationBoothWrapper = boothWrapper;

                    if (initialBoothWrapper == null) {
                        initialBoothWrapper = BoothWrapper.getBoothMatching(getContext(),
                                "serverId = ?", new String[]{mInitialBoothId});
                    }

                    new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, initialBoothWrapper,
                            mDestinationBoothWrapper, false, CAPTION_CONTEXT).execute();
                } else if (title.equals(SyncEngine.localizeString(getContext(),
                        "Drop A Note", "Drop A Note", CAPTION_CONTEXT))) {
                    onDropANoteSelected(x, y, true);
                } else if (title.equals(SyncEngine.localizeString(getContext(),
                        "Route from Here", "Route from Here", CAPTION_CONTEXT))) {
                    // Route from Here makes the tapped booth the start. The end point comes from
                    // mInteractiveEndLocation, or else from Prefs. The stored Prefs key is removed
                    // either way, and finishInitialization checks only that key, so the stored
                    // point is used once. The route is requested only when both coordinates are
                    // greater than -1.
                    SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(),
                            "Prefs", Context.MODE_PRIVATE);
                    mInitialBoothWrapper = boothWrapper;
                    updateRendererBooths();

                    RoutePoint endPoint = mInteractiveEndLocation;
                    if (prefs.contains("interactiveEndLocation")) {
                        if (endPoint == null) {
                            endPoint = new RoutePoint();
                            endPoint.placeId = prefs.getString("interactiveEndLocation",
                                    "");
                            endPoint.x = (double) prefs.getFloat("interactiveEndLocationX",
                                    -1f);
                            endPoint.y = (double) prefs.getFloat("interactiveEndLocationY",
                                    -1f);
                        }
                        prefs.edit().remove("interactiveEndLocation").commit();
                    }

                    mInteractiveEndLocation = null;

                    if (endPoint.x > -1 && endPoint.y > -1) {
                        new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, mInitialBoothWrapper,
                                endPoint, false, CAPTION_CONTEXT).execute();
                    }
                } else if (boothWrapper != null) {
                    // Set as Current Location makes the booth the start and saves it as
                    // selectedBooth in Prefs, which finishInitialization falls back to on later
                    // loads. It also drops any destination and switches from start-and-end markers
                    // to you-are-here.
                    mInitialBoothWrapper = boothWrapper;
                    mInitialBoothId = boothWrapper.serverId;
                    ShellUtils.getSharedPreferences(mWrapperFragment.activity, "Prefs", 0).edit().putString("selectedBooth", mInitialBoothId).commit();
                    mDestinationBoothWrapper = null;
                    mDestinationBoothId = null;
                    mDestinationBoothServerId = null;

                    mShowYouAreHere = true;
                    mShowStartAndEnd = false;

                    if (mRenderer != null) {
                        mRenderer.setShowYouAreHere(true);
                    }

                    if (mSingleBoothSelectionMode) {
                        Intent intent = new Intent("startRoutePoint");
                        // The start point is placed at the booth's horizontal centre, at boundsY
                        // plus the full height. For example, x 100, width 40, y 50 and height 20
                        // give (120, 70).
                        RoutePoint routePoint = RoutePointConveniences.createRoutePoint(mPlace.serverId, boothWrapper.boundsX + (boothWrapper.boundsWidth / 2.0f), boothWrapper.boundsY + (boothWrapper.boundsHeight), null /* serverId */, null);
                        intent.putExtra("routePoint", routePoint);

                        LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
                    }

                    // With a route already set, setRoute(null) also nulls mInitialBoothId. The
                    // start survives through mInitialBoothWrapper: updateRendererBooths matches it
                    // by serverId, and updateArgsForRoute writes initialBoothId from it.
                    setRoute(null);
                    updateRendererBooths();
                    updateArgsForRoute(null, true);
                }

                // Cleared after every choice, so longTapAt accepts the next long tap.
                mLocationActionDialog = null;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mLocationActionDialog = null;
            }
        });

        mLocationActionDialog = builder.create();
        mLocationActionDialog.show();
    }

    /**
     * Every call in this class passes true, so the confirmation prompt is always shown first.
     */
    private void onDropANoteSelected(float x, float y, boolean prompt) {
        if (prompt) {
            confirmNoteDrop(x, y);
        } else {
            dropNote(x, y);
        }
    }

    /**
     * Shows a ghost note at the spot while the prompt is up. Cancel, Edit Notes and any other
     * dismissal all remove it. Edit Notes also turns the showMapNoteTooltip preference off when it
     * is still on, then opens the note editor for these coordinates.
     */
    private void confirmNoteDrop(final float x, final float y) {
        dropGhostNote(x, y);

        AlertDialog d = new AlertDialog.Builder(getContext())
                .setTitle(SyncEngine.localizeString(getContext(), "Drop a Note", "Drop a Note", CAPTION_CONTEXT))
                .setNegativeButton(SyncEngine.localizeString(getContext(), "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeGhostNote();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(SyncEngine.localizeString(getContext(), "Edit Notes", "Edit Notes", CAPTION_CONTEXT),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
                                boolean showMapNoteTooltip = prefs.getBoolean("showMapNoteTooltip", true);
                                if (showMapNoteTooltip) {
                                    prefs.edit().putBoolean("showMapNoteTooltip", false).commit();
                                }

                                removeGhostNote();
                                dialog.dismiss();
                                dropNote(x, y);
                            }
                        })
                .create();

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeGhostNote();
            }
        });

        d.setMessage(SyncEngine.localizeString(getContext(), "MapNotePrompt", "You can make a note at any location on the map. Visit settings to show/hide all notes.", CAPTION_CONTEXT));

        d.show();
    }

    private void dropGhostNote(float x, float y) {
        if (mRenderer != null) {
            mRenderer.setGhostNote(x, y);
        }
    }

    private void removeGhostNote() {
        if (mRenderer != null) {
            mRenderer.removeGhostNote();
        }
    }

    /**
     * Passes the map coordinates as strings, and the place name translated into the current
     * language as the linked name, to the notes screen.
     */
    private void dropNote(float x, float y) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("map", mPlace.serverId);
        parameters.put("placeId", mPlace.serverId);
        parameters.put("noteX", Float.toString(x));
        parameters.put("noteY", Float.toString(y));
        parameters.put("linkedName", Utils.getTranslation(mWrapperFragment.activity, "name", mPlace.name, SyncEngine.getLanguage(mWrapperFragment.activity), mPlace.serverId));
        NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, parameters, mWrapperFragment);
    }

    /**
     * Runs on the UI thread. When the Utils check at the top is true, a menu offers Edit, Move and
     * Delete; otherwise the note editor opens straight away. The menu choice is matched against
     * freshly localized labels, as in the long-tap dialog.
     */
    public void mapNoteTapped(final MapNote note) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (Utils.useEvernote(getContext())) {
                    final String[] items = new String[]{
                            SyncEngine.localizeString(getContext(), "Edit Note", "Edit Note"),
                            SyncEngine.localizeString(getContext(), "Move Note", "Move Note"),
                            SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note")
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String title = items[i];

                            if (title.equals(SyncEngine.localizeString(getContext(), "Edit Note",
                                    "Edit Note"))) {
                                HashMap<String, String> parameters = new HashMap<String, String>();
                                parameters.put("map", note.placeId);
                                parameters.put("mapNoteId", Long.toString(note.id));
                                parameters.put("placeId", mPlace.serverId);
                                parameters.put("linkedName", mPlace.name);
                                parameters.put("noteX", Float.toString(note.x));
                                parameters.put("noteY", Float.toString(note.y));
                                NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, parameters, mWrapperFragment);

                            } else if (title.equals(SyncEngine.localizeString(getContext(), "Move Note",
                                    "Move Note"))) {
                                // The note id goes straight to the renderer here, unlike
                                // setMoveNoteId, which waits for the next updateRenderer.
                                mRenderer.setMoveNoteId(note.id);
                            } else if (title.equals(SyncEngine.localizeString(getContext(), "Delete Note",
                                    "Delete Note"))) {

                                AlertDialog d = new AlertDialog.Builder(getContext())
                                        .setTitle(SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note"))
                                        .setMessage(SyncEngine.localizeString(getContext(), "Delete Map Note Confirm", "Are you sure you wish remove this note from the map?"))
                                        .setNegativeButton(SyncEngine.localizeString(getContext(), "Cancel", "Cancel"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton(SyncEngine.localizeString(getContext(), "OK", "OK"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // The row is deleted by rowid and the renderer is
                                                // reloaded with the camera position kept.
                                                UserDatabase.getDatabase(getContext()).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[]{Long.toString(note.id)});
                                                mMapNotes.remove(Long.valueOf(note.id));
                                                resetRenderer(null, true);

                                            }
                                        }).create();
                                d.show();
                            }
                        }
                    });

                    builder.show();
                } else {
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("map", note.placeId);
                    parameters.put("mapNoteId", Long.toString(note.id));
                    parameters.put("placeId", mPlace.serverId);
                    parameters.put("linkedName", mPlace.name);
                    NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, parameters, mWrapperFragment);
                }
            }
        });
    }

    /**
     * Runs on the UI thread. A watermark linked to an exhibitor opens that exhibitor's detail
     * under the rowId found for its serverId; this is a long under the id key, whereas booth taps
     * pass a serverId string. Otherwise the watermark's action URL is launched. Click stats are
     * logged before navigating.
     */
    public void watermarkTapped(final PlaceWatermark wm) {
        final PlaceWatermark w = wm;

        runOnUiThread(new Runnable() {
            public void run() {
                if (w.getExhibitorServerId() != null && w.getExhibitorServerId().length() > 0) {
                    Fragment f = new ExhibitorDetailFragment();
                    QueryResults exhibitors = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[]{w.getExhibitorServerId()});
                    if (exhibitors.moveToFirst()) {
                        Bundle args = new Bundle();
                        args.putLong("id", exhibitors.getLong(0));
                        w.logExhibitorClickStat(getContext());
                        f.setArguments(args);
                        if (mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
                            ((FragmentLauncher) mWrapperFragment.activity).addFragment(mWrapperFragment, f);
                        }
                    }
                } else if (w.getActionUrl() != null) {
                    w.logActionUrlClickStat(getContext());
                    PanesURILauncher.launchUri(getActivity(), w.getActionUrl(), mWrapperFragment);
                }
            }
        });
    }

    @Override
    public void onPause() {
        Log.d("AcceleratedMapFragment", "onPause()" + mFragmentId);
        if (mRenderer != null) {
            // Camera details are saved before super.onPause() runs.
            mRenderer.saveCameraDetails();
        }
        mIsPaused = true;
        super.onPause();
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public void onResume() {
        Log.d("AcceleratedMapFragment", "onResume() " + mFragmentId);

        super.onResume();
    }


    /* Implement IRoutingViewHandler */

    @Override
    public Place getPlace() {
        Log.d("AcceleratedMapFragment", "getPlace()");
        return mPlace;
    }

    @Override
    public void focusOnBooth(BoothWrapper boothWrapper) {
        Log.d("AcceleratedMapFragment", "focusOnBooth()");
        if (mRenderer != null) {
            updateRendererBooths();
            updateArgsForRoute(getArguments(), true);
            mRenderer.setRoute(mRoute);
        } else {
            resetRenderer(null, false);
        }
    }

    @Override
    public void clearCache() {
        Log.d("AcceleratedMapFragment", "clearCache()");
    }

    @Override
    public void launchPlaceForRoute(Place place) {
        Log.d("AcceleratedMapFragment", "launchPlaceForRoute()");
        Bundle args = getArguments();
        args.putString("id", place.serverId);
        args.remove("fromPointId");
        args.remove("comingFromPlace");

        updateArgsForRoute(args, true /* saveToWrapper */);
        resetRenderer(args, false);
    }

    @Override
    public void clearSelectedBooths() {
        Log.d("AcceleratedMapFragment", "clearSelectedBooths()");
    }

    @Override
    public void setRoute(MapRoute route) {
        Log.d("AcceleratedMapFragment", "setRoute()");
        // Force update start and end booths based on route
        if (route != null) {
            if (route.startBoothWrapper != null && route.endBoothWrapper != null) {
                mInitialBoothId = route.startBoothWrapper.serverId;
                mDestinationBoothId = route.endBoothWrapper.serverId;
                mDestinationBoothServerId = route.endBoothWrapper.serverId;
                mShowStartAndEnd = true;
            } else {
                mShowStartAndEnd = false;
            }
        } else if (mRoute != null) { // clear saved route
            FMApplication.clearSavedRoute();
            mInitialBoothId = null;
            mDestinationBoothId = null;
            mDestinationBoothServerId = null;
            mShowStartAndEnd = false;

            if (mRenderer != null) {
                mRenderer.setRoute(null);
            }
        }

        mRoute = route;
        if (mRenderer != null) {
            mRenderer.setShowStartAndEnd(mShowStartAndEnd);
        }
        updateRendererBooths();
        updateArgsForRoute(null, true);
        mWrapperFragment.setSavedRoute(route);
    }

    /**
     * Deferred: the id reaches the renderer on the next updateRenderer call that has both a place
     * and a renderer.
     */
    public void setMoveNoteId(Long id) {
        mMoveNoteId = id;
    }

    /**
     * Takes effect on the next updateRendererBooths call that finds the start booth.
     */
    public void setFocusOnInitialBooth() {
        mFocusOnBooth = true;
    }

    /**
     * Runs on the UI thread. It writes the new coordinates by rowid, logs the move against this
     * place, and reloads the renderer with the camera kept.
     */
    public void updateNotePosition(final long id, final float x, final float y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserDatabase.getDatabase(getContext()).execSQL("UPDATE userMapNotes SET x = ?, y = ? WHERE rowid = ?", new String[]{Float.toString(x), Float.toString(y), Long.toString(id)});
                UserDatabase.logAction(getContext(), "Moving Map Note", mPlace.serverId);

                resetRenderer(null, true);
            }
        });
    }

    /**
     * Used in place of FMApplication's saved route on the next drawSavedRoute load.
     */
    public void setSavedRoute(MapRoute r) {
        mRestartRoute = r;
    }
}
