package com.talnora.android.followme.DataTypes;

/**
 * One row of registrants, keyed by md5(abbreviation + badgeId), used to fill in leads.
 */
public class Registrant {
	public long rowId;
	public String badgeId;
	public String firstName;
	public String lastName;
	public String serverId;
	public String data;

	public Registrant() {
	}
}
