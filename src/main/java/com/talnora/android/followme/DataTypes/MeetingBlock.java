package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * A bookable time slot of an exhibitor staff member.
 */
public class MeetingBlock {
	public String attendeeId;
	public Date start;
	public Date end;
}
