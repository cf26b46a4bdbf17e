/*
 * Wraps one tour stop row and its booth, and loads the stop's assets from the core database on
 * first request, keeping them until refreshTourStopAssets runs again. The audio helpers all work
 * over that cached list: an asset has audio when its audioUrl is non-empty, and ImageCaching both
 * reports which of those URLs are already downloaded and queues the ones that are not.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TourStop;
import com.talnora.android.followme.DataClasses.TourStopAsset;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop of a guided tour with its booth and its assets (images and audio).
 */
public class GuidedTourStop {
	public TourStop tourStop;
	public BoothWrapper boothWrapper;

	private List<TourStopAsset> tourStopAssets;

	/**
	 * Keeps only assets whose deleted flag is null or not 1; on any failure the list becomes empty
	 * rather than null, so getTourStopAssets does not query again. Needs tourStop to be set.
	 */
	public void refreshTourStopAssets(Context ctx) {
		try {
			tourStopAssets = CoreAppsDatabase.getInstance(ctx).query(TourStopAsset.class, "tourStopId = ? AND (deleted IS NULL OR deleted <> 1)", new String[] { tourStop.serverId }, null, null);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			tourStopAssets = new ArrayList<TourStopAsset>();
		}
	}

	public List<TourStopAsset> getTourStopAssets(Context ctx) {
		if (tourStopAssets == null) {
			refreshTourStopAssets(ctx);
		}
		return tourStopAssets;
	}

	/**
	 * Reads only the list already loaded and never queries, so it returns 0 until
	 * getTourStopAssets or refreshTourStopAssets has run.
	 */
	public int getAudioFileCount() {
		int count = 0;
		if (tourStopAssets != null) {
			for (TourStopAsset asset : tourStopAssets) {
				if (hasAudio(asset)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Loads the assets if needed; an asset counts only when it has audio and its URL is already
	 * downloaded.
	 */
	public int getCachedAudioFileCount(Context ctx) {
		int count = 0;
		for (TourStopAsset asset : getTourStopAssets(ctx)) {
			if (hasAudio(asset) && ImageCaching.imageDownloaded(ctx, asset.audioUrl)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Skips audio already downloaded, and the same delegate is passed to every download started.
	 */
	public void cacheAudioFiles(Context ctx, ImageCaching.Delegate delegate) {
		for (TourStopAsset asset : getTourStopAssets(ctx)) {
			if (hasAudio(asset) && !ImageCaching.imageDownloaded(ctx, asset.audioUrl)) {
				ImageCaching.cacheURL(ctx, asset.audioUrl, delegate);
			}
		}
	}

	private static boolean hasAudio(TourStopAsset asset) {
		return asset.audioUrl != null && asset.audioUrl.length() > 0;
	}

	/**
	 * Also requires boothWrapper, which getBoothName dereferences.
	 */
	public boolean hasBooth() {
		return tourStop.boothId != null && tourStop.boothId.length() > 0 && boothWrapper != null;
	}

	public boolean hasExhibitor() {
		return tourStop.exhibitorId != null && tourStop.exhibitorId.length() > 0;
	}

	/**
	 * Returns null when the exhibitor is not found.
	 */
	public String getExhibitorName(Context ctx) {
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { tourStop.exhibitorId });
		// First column of the first matching row.
		return c.moveToFirst() ? c.getString(0) : null;
	}

	public String getBoothName(Context ctx) {
		// For example, booth number 12 gives the localized word for "Booth" followed by " 12".
		return SyncEngine.localizeString(ctx, "Booth") + " " + boothWrapper.number;
	}
}
