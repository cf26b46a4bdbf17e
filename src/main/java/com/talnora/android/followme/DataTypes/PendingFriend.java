package com.talnora.android.followme.DataTypes;

import android.database.Cursor;

import java.util.Date;

public class PendingFriend {

	public Long rowId;
	public String fmId;
	public String friendToken;
	public Date date;
	public String firstName;
	public String lastName;
	public String mdsId;

	/**
	 * Create a basic PendingFriend object.
	 * You should prefer to use PendingFriend(Cursor c)
	 * if the object exists in the database.
	 */
	public PendingFriend(){
		date = new Date();
	}
	
	/**
	 * Create a PendingFriend object using the specified cursor.
	 * The cursor should be correctly positioned.
	 */
	public PendingFriend(Cursor c){
		rowId = c.getLong(c.getColumnIndex("rowid"));

		fmId = c.getString(c.getColumnIndex("fmId"));
		friendToken = c.getString(c.getColumnIndex("friendToken"));
		// The date column holds seconds and Date wants milliseconds, so 1500000000 becomes
		// 1500000000000.
		date = new Date(c.getLong(c.getColumnIndex("date")) * 1000);
		// mdsId, firstName and lastName stay null when their column is SQL NULL.
		int i = c.getColumnIndex("mdsId");
		if (!c.isNull(i)) {
			mdsId = c.getString(i);
		} 
		i = c.getColumnIndex("firstName");
		if (!c.isNull(i)) {
			firstName = c.getString(i);
		} 
		i = c.getColumnIndex("lastName");
		if (!c.isNull(i)) {
			lastName = c.getString(i);
		} 
	}
	
}
