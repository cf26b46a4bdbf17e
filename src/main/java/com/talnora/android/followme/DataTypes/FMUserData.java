package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.util.Date;

/**
 * Common base of the alerts and messages shown in the message center and on the dashboard. The
 * natural order is newest first.
 */
public abstract class FMUserData implements Comparable<FMUserData> {
	public String serverId;
	public Date date;
	public boolean read;

	public abstract void markAsRead(Context ctx);

	/**
	 * Newest first; items without a date sort last.
	 */
	@Override
	public int compareTo(FMUserData another) {
		if (date == null) {
			return another.date == null ? 0 : 1;
		}
		if (another.date == null) {
			return -1;
		}
		return another.date.compareTo(date);
	}
}
