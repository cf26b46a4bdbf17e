package com.talnora.android.followme.EventGrid;

/**
 * A row of the event grid: a track or a room with events on the selected day. For rooms boothId
 * is the room's booth.
 */
public class EventGroup {
	public String title;
	public String serverId;
	public String groupType;
	public String boothId;

	public EventGroup() {
	}
}
