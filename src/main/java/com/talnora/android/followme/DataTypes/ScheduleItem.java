package com.talnora.android.followme.DataTypes;

/**
 * The dashboard's "next up" entry. type: 0 user schedule item without a server id, 1 user
 * schedule item with one, 2 event, 5 meeting.
 */
public class ScheduleItem {
	public Long rowid;
	public String serverId;
	public String title;
	public int type;
	public long date;
}
