package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The application: tracks the current activity, holds app-wide state (the saved map route and the
 * entered beacon regions) and reports errors that the app survives.
 */
public class FMApplication extends Application {

	private static final String TAG = "FMApplication";

	private static FMApplication instance;
	private static WeakReference<Activity> currentActivity;
	private static int startedActivities = 0;
	private static MapRoute savedRoute;
	private static final Set<String> enteredRegions = Collections.synchronizedSet(new HashSet<String>());
	private static final Map<String, String> reportData = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityTracker());

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		updateRollbarCustomData(this);
	}

	/**
	 * Logs an error the app goes on after. Crash reporting (Rollbar) is a stand-in here: it is
	 * never initialised, as there is no access token, so the report only reaches the log.
	 */
	public static void handleSilentException(Throwable t) {
		Log.e(TAG, "Handled exception", t);
		if (Rollbar.isInit()) {
			synchronized (reportData) {
				Rollbar.reportException(t, "warning", null, new HashMap<String, String>(reportData));
			}
		}
	}

	/**
	 * Refreshes the data sent with each report, e.g. after the show changed.
	 */
	public static void updateRollbarCustomData(Context ctx) {
		String abbreviation = SyncEngine.abbreviation(getSafeContext(ctx));
		synchronized (reportData) {
			reportData.put("show", abbreviation != null ? abbreviation : "");
		}
	}

	/**
	 * The activity in front, or null when there is none.
	 */
	public static Activity getActivity() {
		return currentActivity != null ? currentActivity.get() : null;
	}

	/**
	 * A context that may be kept: the application's, also when ctx is null or an Activity.
	 */
	public static Context getSafeContext(Context ctx) {
		if (instance != null) {
			return instance;
		}
		return ctx != null ? ctx.getApplicationContext() : null;
	}

	/**
	 * True when none of the app's activities is visible.
	 */
	public static boolean isInBackground() {
		return startedActivities == 0;
	}

	/**
	 * Whether the beacon region with this unique id has been entered and not left. Beacon
	 * monitoring is a device stand-in here, so no region is ever entered.
	 */
	public static boolean isInRegion(String regionUniqueId) {
		return enteredRegions.contains(regionUniqueId);
	}

	/**
	 * Stops beacon monitoring (a device stand-in here): every entered region counts as left.
	 */
	public static void stopMonitoringBeacons(Context ctx) {
		enteredRegions.clear();
	}

	public static MapRoute getRoute() {
		return savedRoute;
	}

	public static void saveRoute(MapRoute route) {
		savedRoute = route;
	}

	public static void clearSavedRoute() {
		savedRoute = null;
	}

	private static class ActivityTracker implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			currentActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivities++;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			currentActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedActivities--;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (getActivity() == activity) {
				currentActivity = null;
			}
		}
	}
}
