/*
 * Holds one x, y coordinate that carries a boothId and an orderNumber, and converts it between a
 * SQLite cursor row, ContentValues, a Parcel and an incoming JSON object. All fields are Strings
 * or boxed numbers, so a missing value can stay null. The cursor constructor and getContentValues
 * are a matched pair that carry null as SQL NULL. The Parcel constructor must read the seven
 * fields in the same order writeToParcel writes them, and CREATOR connects them for Android. JSON
 * is only ever parsed.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BoothCoordinate implements DbEntity, Parcelable{
	
	/*
	 * Default constructor
	 */
	public BoothCoordinate() {
	}
	
	/*
	 * Constructor to load from an open DB cursor
	 */
	public BoothCoordinate(Cursor cursor) {
		// Reads the cursor's current row without moving it, and needs all seven columns in the
		// projection. isNull is tested first so that a NULL value stays null instead of becoming 0
		// or 0.0.
		int serverIdColumn = cursor.getColumnIndex("serverId");
		if(cursor.isNull(serverIdColumn)){
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(serverIdColumn);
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
		int orderNumberColumn = cursor.getColumnIndex("orderNumber");
		if(cursor.isNull(orderNumberColumn)){
			this.orderNumber = null;
		} else {
			this.orderNumber = cursor.getInt(orderNumberColumn);
		}
		int versionColumn = cursor.getColumnIndex("version");
		if(cursor.isNull(versionColumn)){
			this.version = null;
		} else {
			this.version = cursor.getInt(versionColumn);
		}
		int xColumn = cursor.getColumnIndex("x");
		if(cursor.isNull(xColumn)){
			this.x = null;
		} else {
			// x and y are read with getDouble, so a fractional position such as 10.75 is kept
			// exactly as stored.
			this.x = cursor.getDouble(xColumn);
		}
		int yColumn = cursor.getColumnIndex("y");
		if(cursor.isNull(yColumn)){
			this.y = null;
		} else {
			this.y = cursor.getDouble(yColumn);
		}
	}
	
	/*
	 * Constructor to load from a parcel
	 */
	public BoothCoordinate(Parcel in) {
		// The read order must match writeToParcel exactly. An Integer or Double field written as
		// null comes back null.
		this.serverId = in.readString();
		this.boothId = in.readString();
		this.deleted = (Integer) in.readValue(null);
		this.orderNumber = (Integer) in.readValue(null);
		this.version = (Integer) in.readValue(null);
		this.x = (Double) in.readValue(null);
		this.y = (Double) in.readValue(null);
	}
	
	/*
	 * Constructor to load from a JSONObject
	 */
	public BoothCoordinate(JSONObject in) {
		// Each key is guarded with has() and nothing else. An absent key leaves its field null,
		// but a key that holds JSON null still reaches optString, optInt or optDouble.
		if (in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if (in.has("boothId")) {
			this.boothId = in.optString("boothId");
		}
		if (in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if (in.has("orderNumber")) {
			this.orderNumber = in.optInt("orderNumber");
		}
		if (in.has("version")) {
			this.version = in.optInt("version");
		}
		if (in.has("x")) {
			// optDouble accepts a number or a numeric string, so "3.25" becomes 3.25. A value that
			// cannot be read as a number becomes NaN, not null.
			this.x = in.optDouble("x");
		}
		if (in.has("y")) {
			this.y = in.optDouble("y");
		}
	}
	
	/*
	 * Return the db values
	 */
	public ContentValues getContentValues() {
		// All seven keys are always present, with putNull for null fields, so an update overwrites
		// a column with NULL rather than leaving its earlier value.
		ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId",this.serverId);
		} else {
			values.putNull("serverId");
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
		if (this.orderNumber != null) {
			values.put("orderNumber",this.orderNumber);
		} else {
			values.putNull("orderNumber");
		}
		if (this.version != null) {
			values.put("version",this.version);
		} else {
			values.putNull("version");
		}
		if (this.x != null) {
			values.put("x",this.x);
		} else {
			values.putNull("x");
		}
		if (this.y != null) {
			values.put("y",this.y);
		} else {
			values.putNull("y");
		}
		return values;
	}
	
	/**
	 * Returns 0 because only strings and boxed numbers are written, never a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * deleted, orderNumber, version, x and y are written with writeValue, so any of them may be
	 * null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(boothId);
		out.writeValue(deleted);
		out.writeValue(orderNumber);
		out.writeValue(version);
		out.writeValue(x);
		out.writeValue(y);
	}
	
	/**
	 * Android finds this field by the name CREATOR when it rebuilds a BoothCoordinate from a
	 * Parcel. createFromParcel delegates to the Parcel constructor, and newArray returns an array
	 * whose slots are all null.
	 */
	public static final Parcelable.Creator<BoothCoordinate> CREATOR = new Parcelable.Creator<BoothCoordinate>() {
		public BoothCoordinate createFromParcel(Parcel in) {
			return new BoothCoordinate(in);
		}

		public BoothCoordinate[] newArray(int size) {
			return new BoothCoordinate[size];
		}
	};

	/**
	 * None of these fields has an initializer, so after the default constructor all seven fields
	 * are null and getContentValues maps every column to NULL.
	 */
	public String serverId;
	public String boothId;
	public Integer deleted;
	public Integer orderNumber;
	public Integer version;
	public Double x;
	public Double y;
}
