/*
 * Holds one message from the userMessages table, which the user can mark read.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

/**
 * A message sent to the user, one row of userMessages.
 */
public class UserMessage extends FMUserData {
	public boolean deleted;
	public String subject;
	public String fromAttendeeId;
	public String fromExhibitorId;
	public String message;

	@Override
	public void markAsRead(Context ctx) {
		// read is set and user info refreshed only when the update does not throw, so a failed
		// write leaves the message unread in memory too.
		try {
			UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] { serverId });
			read = true;
			SyncEngine.userInfoUpdated(ctx);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}
}
