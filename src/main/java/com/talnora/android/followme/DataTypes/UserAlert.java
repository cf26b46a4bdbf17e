/*
 * A user alert that sorts newest first by comparing the other alert's date against its own, and is
 * marked read through AlertConveniences using its serverId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

public class UserAlert extends Alert {

    public String fromExhibitorId;

    @Override
    public int compareTo(FMUserData another) {
        return another.date.compareTo(date);
    }

    /**
     * Marks this alert as read.
     *
     * @param ctx A context.
     */
    @Override
    public void markAsRead(Context ctx) {
        AlertConveniences.markAlertRead(ctx, serverId);
    }
}
