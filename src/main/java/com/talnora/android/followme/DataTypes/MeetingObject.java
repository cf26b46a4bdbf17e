package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * A meeting of the user, one row of userMeetingObjects.
 */
public class MeetingObject {
	public String serverId;
	public String clientId;
	public String conversationId;
	public String subject;
	public String description;
	public String location;
	public Date start;
	public double duration;
	public Date lastUpdated;

	/**
	 * The server's id once the meeting is known there, otherwise the id it was created with here.
	 */
	public String getMeetingId() {
		return serverId != null ? serverId : clientId;
	}
}
