/*
 * Keeps process-wide static caches of guided tours and their stops, loaded from the app database,
 * along with in-app purchase state that decides whether a paid tour is owned and what price it
 * shows. refreshGuidedTours splits tours into a standard list (no productId) and a premium list
 * (productId set), each sorted by name, and queues their images for caching. refreshTourStops
 * builds GuidedTourStop objects for one tour and stores them under that tour id. The audio count
 * and caching methods read that stop map, so getTourStops or refreshTourStops must have run for
 * the tour id first. clearTourCache drops the tour state so the next init reloads it.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.DataClasses.TourStop;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.GuidedTourStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuidedToursHelper {
	
	private static List<GuidedTour> standardTours;
	private static List<GuidedTour> premiumTours;
	/**
	 * Stop lists keyed by the tour id passed to refreshTourStops, which is matched against
	 * guidedTourId in the database.
	 */
	private static Map<String, List<GuidedTourStop>> tourStops;
	
	/* Static iap helper references */
	private static HashMap<String, String> priceMap;
	/**
	 * Views waiting for a price, keyed by SKU, one view per key.
	 */
	private static HashMap<String, View> priceViewQueue;
	/**
	 * While this is null, isTourOwned reports every tour that has a productId as not owned.
	 */
	private static List<String> ownedSkus;
	/**
	 * A single shared loading dialog: showProgressDialog replaces the reference and
	 * dismissProgressDialog cancels whichever dialog is current.
	 */
	private static ProgressDialog progressDialog;
	
	/* Static guided tour helper references */
	public static boolean iapEnabled = true;
	
	/* Begin static iap helper methods */
	
	public static List<String> getOwnedSkus() {
		return ownedSkus;
	}
	
	/**
	 * Returns null when the SKU is null, when no prices are loaded, or when the SKU has no entry.
	 */
	public static String getPrice(String sku) {
		if (sku != null && priceMap != null) {
			return priceMap.get(sku);
		} else {
			return null;
		}
	}
	
	/**
	 * Creates the queue on first use; a later view for the same SKU replaces the earlier one.
	 */
	public static void addToPriceWaitingList(String sku, View view) {
		if (priceViewQueue == null) {
			clearPriceWaitingList();
		}
		priceViewQueue.put(sku, view);
	}
	
	public static void clearPriceWaitingList() {
		priceViewQueue = new HashMap<String, View>();
	}
	
	/**
	 * A tour with no productId counts as owned. With a productId it is owned only if the owned
	 * list exists and contains it, so productId "x" with ownedSkus null gives false.
	 */
	public static boolean isTourOwned(GuidedTour tour) {
		boolean owned = true;
		if (tour.productId != null) {
			List<String> ownedSkus = GuidedToursHelper.getOwnedSkus();
			owned = (ownedSkus != null && ownedSkus.contains(tour.productId));
		}
		return owned;
	}
	
	/**
	 * An empty productId is not premium here, although the premium query in refreshGuidedTours
	 * only tests IS NOT NULL.
	 */
	public static boolean isPremium(GuidedTour tour) {
		return (tour.productId != null && tour.productId.length() > 0);
	}
	
	public static String getPrice(GuidedTour tour) {
		if (isPremium(tour)) {
			return getPrice(tour.productId);
		} else {
			return null;
		}
	}

	/* End iap helper methods */
	
	public static void init(Context context) {
		// Loads only when either list is missing, so repeated calls cost nothing until
		// clearTourCache runs.
		if (standardTours == null || premiumTours == null) {
			refreshGuidedTours(context);
		}
	}
	
	public static void clearTourCache() {
		standardTours = null;
		premiumTours = null;
		tourStops = null;
	}
	
	public static List<GuidedTour> getStandardTours() { return standardTours; }
	public static List<GuidedTour> getPremiumTours() { return premiumTours; }
	
	/**
	 * Each query has its own try block, so a failed standard load does not stop the premium load.
	 * If a query throws, that list keeps its previous value, which is null on the first load.
	 */
	public static void refreshGuidedTours(Context context) {
		try {
			standardTours = CoreAppsDatabase.getInstance(context).query(GuidedTour.class, "productId IS NULL AND deleted <> 1", null, null, "name ASC");
			for (GuidedTour tour : standardTours) {
				// Only images not already stored are passed to cacheURL, with no delegate.
				if (!ImageCaching.imageDownloaded(context, tour.imageUrl)) {
					ImageCaching.cacheURL(context, tour.imageUrl, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		try {
			premiumTours = CoreAppsDatabase.getInstance(context).query(GuidedTour.class, "productId IS NOT NULL AND deleted <> 1", null, null, "name ASC");
			for (GuidedTour tour : premiumTours) {
				if (!ImageCaching.imageDownloaded(context, tour.imageUrl)) {
					ImageCaching.cacheURL(context, tour.imageUrl, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Returns null if loading throws. A null load result also lands in the catch when imageUrl is
	 * read, so null is returned then too.
	 */
	public static GuidedTour getGuidedTour(Context context, String serverId) {
		GuidedTour tour = null;
		try {
			tour = CoreAppsDatabase.getInstance(context)
					.load(GuidedTour.class, "serverId = ?", new String[]{serverId});
			if (!ImageCaching.imageDownloaded(context, tour.imageUrl)) {
				ImageCaching.cacheURL(context, tour.imageUrl, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return tour;
	}
	
	/**
	 * Always reloads from the database before returning. The result is null if loading fails and
	 * no earlier list exists for this id.
	 */
	public static List<GuidedTourStop> getTourStops(Context context, String tourId) {
		if (tourStops == null) {
			tourStops = new HashMap<String, List<GuidedTourStop>>();
		}
		refreshTourStops(context, tourId);
		return tourStops.get(tourId);
	}
	
	public static void refreshTourStops(Context context, String tourId) {
		if (tourStops == null) {
			tourStops = new HashMap<String, List<GuidedTourStop>>();
		}
		// Stops are collected in a fresh list and stored only after every stop loads, so a failure
		// part way keeps the tour's previous cached list.
		List<GuidedTourStop> guidedTourStops = new ArrayList<GuidedTourStop>();
		try {
			List<TourStop> stops = CoreAppsDatabase.getInstance(context)
								    .query(TourStop.class, "guidedTourId = ?", new String[]{tourId}, null, "position");
			for (TourStop stop : stops) {
				GuidedTourStop tourStop = new GuidedTourStop();
				tourStop.tourStop = stop;
				// The booth is looked up only for stops linked to one.
				if (stop.boothId != null) {
					 tourStop.boothWrapper = BoothWrapper.getBoothMatching(context, "serverId = ?", new String[]{stop.boothId});
				}
				tourStop.refreshTourStopAssets(context);
				guidedTourStops.add(tourStop);
			}
			tourStops.put(tourId, guidedTourStops);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Reads standardTours directly, so refreshGuidedTours must already have filled it.
	 */
	public static boolean hasStandardTours() {
		return standardTours.size() > 0;
	}
	
	/* Guided Tour helper stuff */
	public static boolean downloadAllFilesStarted = false;
	/**
	 * Overwrites the shared reference, so an earlier dialog still on screen can no longer be
	 * dismissed through dismissProgressDialog.
	 */
	public static void showProgressDialog(Context context) {
		progressDialog = ProgressDialog.show(context, SyncEngine.localizeString(context, "Loading..."), null, true);
		progressDialog.setCancelable(true);
	}
	
	public static void dismissProgressDialog(Context context) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}
	
	/**
	 * Sums the per-stop counts from the cached list; a tour with no stops gives 0.
	 */
	public static int getAudioFileCount(String tourId) {
		int audioFileCount = 0;
		List<GuidedTourStop> stops = tourStops.get(tourId);
		for (GuidedTourStop tourStop : stops) {
			audioFileCount += tourStop.getAudioFileCount();
		}
		return audioFileCount;
	}
	
	public static int getCachedAudioFileCount(Context context, String tourId) {
		int cachedAudioFileCount = 0;
		List<GuidedTourStop> stops = tourStops.get(tourId);
		for (GuidedTourStop tourStop : stops) {
			cachedAudioFileCount += tourStop.getCachedAudioFileCount(context);
		}
		return cachedAudioFileCount;
	}
	
	/**
	 * Logs the action, then passes the same delegate to every stop's audio caching.
	 */
	public static void cacheAudioFiles(Context context, String tourId, ImageCaching.Delegate delegate) {
		UserDatabase.logAction(context, "Guided Tour Cache All Assets", tourId);
		List<GuidedTourStop> stops = tourStops.get(tourId);
		for (GuidedTourStop tourStop : stops) {
			tourStop.cacheAudioFiles(context, delegate);
		}
	}
	

}
