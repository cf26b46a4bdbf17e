/*
 * Holds one route point record, with x and y coordinates and an order number, and converts it
 * between a cursor row, a Parcel, a JSON object and ContentValues. Every field is a String or a
 * boxed number, so null can mean "no value" in each form. Reading and writing the Parcel share one
 * fixed field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RoutePoint implements DbEntity, Parcelable {

	/**
	 * Lets the platform rebuild RoutePoint objects from a Parcel, through the Parcel constructor.
	 */
	public static final Parcelable.Creator<RoutePoint> CREATOR
	= new Parcelable.Creator<RoutePoint>() {
		public RoutePoint createFromParcel(Parcel in) {
			return new RoutePoint(in);
		}
		
		public RoutePoint[] newArray(int size) {
			return new RoutePoint[size];
		}
	};
	
	public String serverId, exitType, placeId;
	public Integer deleted, orderNumber, version;
	/**
	 * Boxed Double, read with getDouble from a cursor and optDouble from JSON.
	 */
	public Double x, y;

	public RoutePoint() {}

	/**
	 * The cursor must already be on a row; x and y are read as doubles, and the integer fields
	 * with getInt.
	 */
	public RoutePoint(Cursor c) {
		final int serverIdColIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColIndex)) this.serverId = null;
		else this.serverId = c.getString(serverIdColIndex);
		final int deletedColIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedColIndex)) this.deleted = null;
		else this.deleted = c.getInt(deletedColIndex);
		final int exitTypeColIndex = c.getColumnIndex("exitType");
		if (c.isNull(exitTypeColIndex)) this.exitType = null;
		else this.exitType = c.getString(exitTypeColIndex);
		final int orderNumberColIndex = c.getColumnIndex("orderNumber");
		if (c.isNull(orderNumberColIndex)) this.orderNumber = null;
		else this.orderNumber = c.getInt(orderNumberColIndex);
		final int placeIdColIndex = c.getColumnIndex("placeId");
		if (c.isNull(placeIdColIndex)) this.placeId = null;
		else this.placeId = c.getString(placeIdColIndex);
		final int versionColIndex = c.getColumnIndex("version");
		if (c.isNull(versionColIndex)) this.version = null;
		else this.version = c.getInt(versionColIndex);
		final int xColIndex = c.getColumnIndex("x");
		if (c.isNull(xColIndex)) this.x = null;
		else this.x = c.getDouble(xColIndex);
		final int yColIndex = c.getColumnIndex("y");
		if (c.isNull(yColIndex)) this.y = null;
		else this.y = c.getDouble(yColIndex);
	}
	
	/**
	 * x and y go through readValue with Double's class loader, so a null coordinate written by
	 * writeValue comes back as null.
	 */
	public RoutePoint(Parcel in) {
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.exitType = in.readString();
		this.orderNumber = (Integer) in.readValue(Integer.class.getClassLoader());
		this.placeId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
		this.x = (Double) in.readValue(Double.class.getClassLoader());
		this.y = (Double) in.readValue(Double.class.getClassLoader());
	}
	
	/**
	 * A present x or y key whose value cannot be read as a number becomes NaN through optDouble,
	 * not null.
	 */
	public RoutePoint(JSONObject json) {
		if (json.has("serverId")) this.serverId = json.optString("serverId");
		if (json.has("deleted")) this.deleted = json.optInt("deleted");
		if (json.has("exitType")) this.exitType = json.optString("exitType");
		if (json.has("orderNumber")) this.orderNumber = json.optInt("orderNumber");
		if (json.has("placeId")) this.placeId = json.optString("placeId");
		if (json.has("version")) this.version = json.optInt("version");
		if (json.has("x")) this.x = json.optDouble("x");
		if (json.has("y")) this.y = json.optDouble("y");
	}

	/**
	 * All eight columns are put, so a null coordinate stores NULL rather than 0.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (this.serverId != null) cv.put("serverId", this.serverId);
		else cv.putNull("serverId");
		if (this.deleted != null) cv.put("deleted", this.deleted);
		else cv.putNull("deleted");
		if (this.exitType != null) cv.put("exitType", this.exitType);
		else cv.putNull("exitType");
		if (this.orderNumber != null) cv.put("orderNumber", this.orderNumber);
		else cv.putNull("orderNumber");
		if (this.placeId != null) cv.put("placeId", this.placeId);
		else cv.putNull("placeId");
		if (this.version != null) cv.put("version", this.version);
		else cv.putNull("version");
		if (this.x != null) cv.put("x", this.x);
		else cv.putNull("x");
		if (this.y != null) cv.put("y", this.y);
		else cv.putNull("y");
		return cv;
	}

	public int describeContents() {
        return 0;
	}

	/**
	 * Must mirror the Parcel constructor: serverId, deleted, exitType, orderNumber, placeId,
	 * version, x, y.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeValue(this.deleted);
		out.writeString(this.exitType);
		out.writeValue(this.orderNumber);
		out.writeString(this.placeId);
		out.writeValue(this.version);
		out.writeValue(this.x);
		out.writeValue(this.y);
	}
	
}
