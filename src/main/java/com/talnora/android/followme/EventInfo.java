package com.talnora.android.followme;

/**
 * One session to copy into the device calendar. Times are epoch milliseconds.
 */
public class EventInfo {
	/** rowid of the matching userScheduleItems row, or 0 when there is none. */
	public long rowid;
	public long calendarId;
	public String title;
	public long dtstart;
	public long dtend;
	public String location;

	public EventInfo() {
	}
}
