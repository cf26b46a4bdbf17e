/*
 * Carries a record with four String fields (serverId, assignedId, assignedType, boothId) and two
 * Integer fields (deleted, version). It moves that record between a SQLite cursor row,
 * ContentValues, a Parcel and an incoming JSON object. Null means "no value" on every path, and
 * the cursor reader and getContentValues pair a null field with SQL NULL. The Parcel constructor
 * depends on reading fields in the same order writeToParcel writes them, and JSON is only ever
 * parsed, never produced.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BoothAssignment implements DbEntity, Parcelable{
	
	/*
	 * Default constructor
	 */
	public BoothAssignment() {
	}
	
	/*
	 * Constructor to load from an open DB cursor
	 */
	public BoothAssignment(Cursor cursor) {
		// The cursor must already sit on a row and must include all six columns. isNull is checked
		// before each getter because getInt on NULL would return 0 rather than null.
		int serverIdColumn = cursor.getColumnIndex("serverId");
		if(cursor.isNull(serverIdColumn)){
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(serverIdColumn);
		}
		int assignedIdColumn = cursor.getColumnIndex("assignedId");
		if(cursor.isNull(assignedIdColumn)){
			this.assignedId = null;
		} else {
			this.assignedId = cursor.getString(assignedIdColumn);
		}
		int assignedTypeColumn = cursor.getColumnIndex("assignedType");
		if(cursor.isNull(assignedTypeColumn)){
			this.assignedType = null;
		} else {
			this.assignedType = cursor.getString(assignedTypeColumn);
		}
		int boothIdColumn = cursor.getColumnIndex("boothId");
		if(cursor.isNull(boothIdColumn)){
			this.boothId = null;
		} else {
			this.boothId = cursor.getString(boothIdColumn);
		}
		int deletedColumn = cursor.getColumnIndex("deleted");
		if(cursor.isNull(deletedColumn)){
			this.deleted = null;
		} else {
			this.deleted = cursor.getInt(deletedColumn);
		}
		int versionColumn = cursor.getColumnIndex("version");
		if(cursor.isNull(versionColumn)){
			this.version = null;
		} else {
			this.version = cursor.getInt(versionColumn);
		}
	}
	
	/*
	 * Constructor to load from a parcel
	 */
	public BoothAssignment(Parcel in) {
		// The read order must stay identical to writeToParcel. deleted and version come back null
		// when they were written null.
		this.serverId = in.readString();
		this.assignedId = in.readString();
		this.assignedType = in.readString();
		this.boothId = in.readString();
		this.deleted = (Integer) in.readValue(null);
		this.version = (Integer) in.readValue(null);
	}
	
	/*
	 * Constructor to load from a JSONObject
	 */
	public BoothAssignment(JSONObject in) {
		// All keys, strings included, are guarded with has(). A key that is present but holds JSON
		// null is therefore still passed to optString or optInt, while an absent key leaves its
		// field null.
		if (in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if (in.has("assignedId")) {
			this.assignedId = in.optString("assignedId");
		}
		if (in.has("assignedType")) {
			this.assignedType = in.optString("assignedType");
		}
		if (in.has("boothId")) {
			this.boothId = in.optString("boothId");
		}
		if (in.has("deleted")) {
			// optInt returns 0 for a value that cannot be read as a number and cuts off a
			// fraction, so 2.8 becomes 2.
			this.deleted = in.optInt("deleted");
		}
		if (in.has("version")) {
			this.version = in.optInt("version");
		}
	}
	
	/*
	 * Return the db values
	 */
	public ContentValues getContentValues() {
		// All six keys are always put, with putNull for null fields, so an update writes NULL
		// instead of keeping the old column value.
		ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId",this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.assignedId != null) {
			values.put("assignedId",this.assignedId);
		} else {
			values.putNull("assignedId");
		}
		if (this.assignedType != null) {
			values.put("assignedType",this.assignedType);
		} else {
			values.putNull("assignedType");
		}
		if (this.boothId != null) {
			values.put("boothId",this.boothId);
		} else {
			values.putNull("boothId");
		}
		if (this.deleted != null) {
			values.put("deleted",this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.version != null) {
			values.put("version",this.version);
		} else {
			values.putNull("version");
		}
		return values;
	}
	
	/**
	 * Returns 0 because only strings and boxed integers are written, never a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * deleted and version are written with writeValue, so either may be null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(assignedId);
		out.writeString(assignedType);
		out.writeString(boothId);
		out.writeValue(deleted);
		out.writeValue(version);
	}
	
	/**
	 * Android finds this field by the name CREATOR when it rebuilds a BoothAssignment from a
	 * Parcel. createFromParcel delegates to the Parcel constructor, and newArray returns slots
	 * that are all null.
	 */
	public static final Parcelable.Creator<BoothAssignment> CREATOR = new Parcelable.Creator<BoothAssignment>() {
		public BoothAssignment createFromParcel(Parcel in) {
			return new BoothAssignment(in);
		}

		public BoothAssignment[] newArray(int size) {
			return new BoothAssignment[size];
		}
	};

	/**
	 * None of these fields has an initializer, so after the default constructor all six are null
	 * until set.
	 */
	public String serverId;
	public String assignedId;
	public String assignedType;
	public String boothId;
	public Integer deleted;
	public Integer version;
}
