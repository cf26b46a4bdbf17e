/*
 * Reads the user's meetings from userMeetingObjects, turning their stored seconds into Dates.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.MeetingObject;

import java.util.Date;

/**
 * The user's meetings, read from userMeetingObjects.
 */
public class MeetingManager {

	/**
	 * The earliest meeting that has not started yet, or null. start is stored in seconds.
	 */
	public static MeetingObject getNextScheduledMeeting(Context ctx) {
		MeetingObject meeting = null;
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, clientId, conversationId, subject, description, location, start, duration, lastUpdated FROM userMeetingObjects WHERE start > ? ORDER BY start LIMIT 1",
					new String[] { Long.toString(new Date().getTime() / 1000) });
			if (c.moveToFirst()) {
				meeting = new MeetingObject();
				meeting.serverId = c.getString(0);
				meeting.clientId = c.getString(1);
				meeting.conversationId = c.getString(2);
				meeting.subject = c.getString(3);
				meeting.description = c.getString(4);
				meeting.location = c.getString(5);
				meeting.start = new Date(c.getLong(6) * 1000);
				meeting.duration = c.getDouble(7);
				// A null lastUpdated stays null rather than becoming the 1970 epoch.
				meeting.lastUpdated = c.isNull(8) ? null : new Date(c.getLong(8) * 1000);
			}
		} catch (Exception e) {
			// A failed query is reported silently and returns null, the same result as having no
			// upcoming meeting.
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return meeting;
	}
}
