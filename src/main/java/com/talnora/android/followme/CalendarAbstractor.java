package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Stand-in: device calendar provider. Copies a session into the phone's calendar with one plain
 * insert through CalendarContract, in the show's time zone.
 */
public class CalendarAbstractor {
	private static CalendarAbstractor instance;

	public static synchronized CalendarAbstractor getInstance() {
		if (instance == null) {
			instance = new CalendarAbstractor();
		}
		return instance;
	}

	/**
	 * Inserts the event into calendar evt.calendarId. When evt.rowid names a schedule row, that row
	 * records the new calendar event id and is marked exported.
	 */
	public void saveEvent(Activity activity, EventInfo evt) {
		try {
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, evt.calendarId);
			values.put(CalendarContract.Events.TITLE, evt.title);
			values.put(CalendarContract.Events.DTSTART, evt.dtstart);
			values.put(CalendarContract.Events.DTEND, evt.dtend);
			values.put(CalendarContract.Events.EVENT_LOCATION, evt.location);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, FMDatabase.getTimeZone(activity).getID());

			Uri uri = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
			if (uri != null && evt.rowid > 0) {
				UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET exported = 1, calendarEventId = ? WHERE rowid = ?",
						new Object[] { uri.getLastPathSegment(), evt.rowid });
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
}
