package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MapLocation;

import java.util.Date;

/**
 * Stand-in: device location. No fix comes from GPS, Wi-Fi or a location server; the provider
 * keeps the latest fix it is given, with the time it was given.
 */
public class MapsLocationProvider {
	private static MapsLocationProvider instance;

	private MapLocation currentLocation;
	private Date mostRecentDate;

	public interface MapLocationChanged {
		void newLocation(MapLocation loc);
	}

	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new MapsLocationProvider();
		}
		return instance;
	}

	/**
	 * Keeps the fix and logs it to userLocations.
	 */
	public synchronized void setCurrentLocation(Context ctx, MapLocation location) {
		currentLocation = location;
		mostRecentDate = new Date();
		UserDatabase.addUserLocation(ctx, location);
	}

	/**
	 * Null until a fix has been given.
	 */
	public synchronized MapLocation getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * When the current fix was given; null when there is none.
	 */
	public synchronized Date getMostRecentDate() {
		return mostRecentDate;
	}

	public boolean isLocationServerProvided() {
		return false;
	}
}
