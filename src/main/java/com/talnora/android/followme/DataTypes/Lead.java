package com.talnora.android.followme.DataTypes;

/**
 * A scanned badge lead, one row of the leads table.
 */
public class Lead {
	public long rowId;
	public String badgeId;
	public String firstName;
	public String lastName;
	public String title;
	public String company;
	public String phone;
	public String email;
	public long date;

	public Lead() {
	}
}
