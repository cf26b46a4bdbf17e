/*
 * Geofence alert that sorts in descending date order by reversing the comparison, and marks itself
 * read through AlertConveniences by serverId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

public class GeofenceAlert extends Alert {
    public int compareTo(FMUserData another) {
        return another.date.compareTo(date);
    }

    public void markAsRead(Context thisContext) {
        AlertConveniences.markGeofencedAlertRead(thisContext, serverId);
    }
}
