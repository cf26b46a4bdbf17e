package com.talnora.android.followme.DataTypes;

/**
 * The common type of conference, geofence, beacon and shell alerts.
 */
public abstract class Alert extends FMUserData {
	public String title;
	public String description;
}
