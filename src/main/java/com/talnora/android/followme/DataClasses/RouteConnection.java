/*
 * Holds one route connection record, with start and end ids, and moves it between a cursor row, a
 * Parcel, a JSON object and ContentValues. Nulls survive each conversion: cursor NULLs and absent
 * JSON keys become null fields, and null fields are written as NULL columns. The Parcel
 * constructor reads the fields in the same order that writeToParcel writes them, and that shared
 * order is all that links the two.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RouteConnection implements DbEntity, Parcelable {

	/**
	 * Required by Parcelable so the platform can recreate a RouteConnection from a Parcel, through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<RouteConnection> CREATOR
	= new Parcelable.Creator<RouteConnection>() {
		public RouteConnection createFromParcel(Parcel in) {
			return new RouteConnection(in);
		}
		
		public RouteConnection[] newArray(int size) {
			return new RouteConnection[size];
		}
	};
	
	public String serverId, endPlaceId, endPointId, startPlaceId, startPointId;
	/**
	 * Boxed so that a missing value stays null; for example, a connection stored with no weight
	 * has weight null, not 0.
	 */
	public Integer deleted, oneWay, version, weight;

	public RouteConnection() {}

	/**
	 * Each column is looked up by name, so the column order of the query does not matter, but
	 * every named column must be present and the cursor must already be on a row.
	 */
	public RouteConnection(Cursor c) {
		final int serverIdColIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColIndex)) this.serverId = null;
		else this.serverId = c.getString(serverIdColIndex);
		final int deletedColIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedColIndex)) this.deleted = null;
		else this.deleted = c.getInt(deletedColIndex);
		final int endPlaceIdColIndex = c.getColumnIndex("endPlaceId");
		if (c.isNull(endPlaceIdColIndex)) this.endPlaceId = null;
		else this.endPlaceId = c.getString(endPlaceIdColIndex);
		final int endPointIdColIndex = c.getColumnIndex("endPointId");
		if (c.isNull(endPointIdColIndex)) this.endPointId = null;
		else this.endPointId = c.getString(endPointIdColIndex);
		final int oneWayColIndex = c.getColumnIndex("oneWay");
		if (c.isNull(oneWayColIndex)) this.oneWay = null;
		else this.oneWay = c.getInt(oneWayColIndex);
		final int startPlaceIdColIndex = c.getColumnIndex("startPlaceId");
		if (c.isNull(startPlaceIdColIndex)) this.startPlaceId = null;
		else this.startPlaceId = c.getString(startPlaceIdColIndex);
		final int startPointIdColIndex = c.getColumnIndex("startPointId");
		if (c.isNull(startPointIdColIndex)) this.startPointId = null;
		else this.startPointId = c.getString(startPointIdColIndex);
		final int versionColIndex = c.getColumnIndex("version");
		if (c.isNull(versionColIndex)) this.version = null;
		else this.version = c.getInt(versionColIndex);
		final int weightColIndex = c.getColumnIndex("weight");
		if (c.isNull(weightColIndex)) this.weight = null;
		else this.weight = c.getInt(weightColIndex);
	}
	
	/**
	 * Read order is serverId, deleted, endPlaceId, endPointId, oneWay, startPlaceId, startPointId,
	 * version, weight, matching writeToParcel; readValue returns null where writeValue wrote null.
	 */
	public RouteConnection(Parcel in) {
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.endPlaceId = in.readString();
		this.endPointId = in.readString();
		this.oneWay = (Integer) in.readValue(Integer.class.getClassLoader());
		this.startPlaceId = in.readString();
		this.startPointId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
		this.weight = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * Fields whose key is missing stay null; for a present key read with optInt, a value that
	 * cannot be read as a number gives 0, and optString returns the value as text.
	 */
	public RouteConnection(JSONObject json) {
		if (json.has("serverId")) this.serverId = json.optString("serverId");
		if (json.has("deleted")) this.deleted = json.optInt("deleted");
		if (json.has("endPlaceId")) this.endPlaceId = json.optString("endPlaceId");
		if (json.has("endPointId")) this.endPointId = json.optString("endPointId");
		if (json.has("oneWay")) this.oneWay = json.optInt("oneWay");
		if (json.has("startPlaceId")) this.startPlaceId = json.optString("startPlaceId");
		if (json.has("startPointId")) this.startPointId = json.optString("startPointId");
		if (json.has("version")) this.version = json.optInt("version");
		if (json.has("weight")) this.weight = json.optInt("weight");
	}

	/**
	 * Null fields use putNull, so the map always holds all nine keys, and each null field writes
	 * NULL to its column.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (this.serverId != null) cv.put("serverId", this.serverId);
		else cv.putNull("serverId");
		if (this.deleted != null) cv.put("deleted", this.deleted);
		else cv.putNull("deleted");
		if (this.endPlaceId != null) cv.put("endPlaceId", this.endPlaceId);
		else cv.putNull("endPlaceId");
		if (this.endPointId != null) cv.put("endPointId", this.endPointId);
		else cv.putNull("endPointId");
		if (this.oneWay != null) cv.put("oneWay", this.oneWay);
		else cv.putNull("oneWay");
		if (this.startPlaceId != null) cv.put("startPlaceId", this.startPlaceId);
		else cv.putNull("startPlaceId");
		if (this.startPointId != null) cv.put("startPointId", this.startPointId);
		else cv.putNull("startPointId");
		if (this.version != null) cv.put("version", this.version);
		else cv.putNull("version");
		if (this.weight != null) cv.put("weight", this.weight);
		else cv.putNull("weight");
		return cv;
	}

	public int describeContents() {
        return 0;
	}

	/**
	 * Strings use writeString and Integers use writeValue, because writeValue records a type tag
	 * that lets a null Integer be restored as null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeValue(this.deleted);
		out.writeString(this.endPlaceId);
		out.writeString(this.endPointId);
		out.writeValue(this.oneWay);
		out.writeString(this.startPlaceId);
		out.writeString(this.startPointId);
		out.writeValue(this.version);
		out.writeValue(this.weight);
	}
	
}
