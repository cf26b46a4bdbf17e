/*
 * Holds one record of numeric values (x, y, width, height, opacity) together with serverId,
 * placeId, deleted and version. It converts the record between JSON, a database cursor row,
 * ContentValues and an Android Parcel. Nulls are carried through every conversion: absent JSON
 * keys and SQL NULL columns become null fields, and null fields are written back as SQL NULL or as
 * null parcel values. The JSON, cursor and ContentValues paths share the same nine key names, so a
 * rename must be made in all three.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlaceSponsorInfo implements DbEntity, Parcelable {

	public String serverId;
	public Integer deleted;
	/**
	 * Double rather than double, so an unset value stays distinct from 0.0 in every form the
	 * record takes.
	 */
	public Double height;
	public Double opacity;
	public String placeId;
	public Integer version;
	public Double width;
	public Double x;
	public Double y;

	public PlaceSponsorInfo() {}

	/**
	 * Copies only keys that are present, leaving the others null. For a present key whose value is
	 * not numeric, optDouble returns NaN and optInt returns 0, so such a field ends up NaN or 0
	 * rather than null.
	 */
	public PlaceSponsorInfo(JSONObject in) {
		if (in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if (in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if (in.has("height")) {
			this.height = in.optDouble("height");
		}
		if (in.has("opacity")) {
			this.opacity = in.optDouble("opacity");
		}
		if (in.has("placeId")) {
			this.placeId = in.optString("placeId");
		}
		if (in.has("version")) {
			this.version = in.optInt("version");
		}
		if (in.has("width")) {
			this.width = in.optDouble("width");
		}
		if (in.has("x")) {
			this.x = in.optDouble("x");
		}
		if (in.has("y")) {
			this.y = in.optDouble("y");
		}
	}

	/**
	 * Reads the current row. The cursor must be positioned on a row and contain all nine columns,
	 * since each index from getColumnIndex goes straight to isNull and the getter.
	 */
	public PlaceSponsorInfo(Cursor c) {
		int serverIdIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdIndex);
		}
		int deletedIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedIndex)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedIndex);
		}
		int heightIndex = c.getColumnIndex("height");
		if (c.isNull(heightIndex)) {
			this.height = null;
		} else {
			this.height = c.getDouble(heightIndex);
		}
		int opacityIndex = c.getColumnIndex("opacity");
		if (c.isNull(opacityIndex)) {
			this.opacity = null;
		} else {
			this.opacity = c.getDouble(opacityIndex);
		}
		int placeIdIndex = c.getColumnIndex("placeId");
		if (c.isNull(placeIdIndex)) {
			this.placeId = null;
		} else {
			this.placeId = c.getString(placeIdIndex);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionIndex);
		}
		int widthIndex = c.getColumnIndex("width");
		if (c.isNull(widthIndex)) {
			this.width = null;
		} else {
			this.width = c.getDouble(widthIndex);
		}
		int xIndex = c.getColumnIndex("x");
		if (c.isNull(xIndex)) {
			this.x = null;
		} else {
			this.x = c.getDouble(xIndex);
		}
		int yIndex = c.getColumnIndex("y");
		if (c.isNull(yIndex)) {
			this.y = null;
		} else {
			this.y = c.getDouble(yIndex);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.height != null) {
			values.put("height", this.height);
		} else {
			values.putNull("height");
		}
		if (this.opacity != null) {
			values.put("opacity", this.opacity);
		} else {
			values.putNull("opacity");
		}
		if (this.placeId != null) {
			values.put("placeId", this.placeId);
		} else {
			values.putNull("placeId");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}
		if (this.width != null) {
			values.put("width", this.width);
		} else {
			values.putNull("width");
		}
		if (this.x != null) {
			values.put("x", this.x);
		} else {
			values.putNull("x");
		}
		if (this.y != null) {
			values.put("y", this.y);
		} else {
			values.putNull("y");
		}
		return values;
	}

	/**
	 * The order must mirror writeToParcel: string, three boxed values, string, four boxed values.
	 * Any mismatch shifts every later read. A boxed field that was null stays null after this.
	 */
	public PlaceSponsorInfo(Parcel in) {
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		// readValue rebuilds the Double from the type tag that writeValue stored, so this cast
		// holds as long as the writer passed a Double or null at this position.
		this.height = (Double) in.readValue(Double.class.getClassLoader());
		this.opacity = (Double) in.readValue(Double.class.getClassLoader());
		this.placeId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
		this.width = (Double) in.readValue(Double.class.getClassLoader());
		this.x = (Double) in.readValue(Double.class.getClassLoader());
		this.y = (Double) in.readValue(Double.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeValue(this.deleted);
		out.writeValue(this.height);
		out.writeValue(this.opacity);
		out.writeString(this.placeId);
		out.writeValue(this.version);
		out.writeValue(this.width);
		out.writeValue(this.x);
		out.writeValue(this.y);
	}

	/**
	 * Lets Android rebuild instances and arrays from a parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PlaceSponsorInfo> CREATOR = new Parcelable.Creator<PlaceSponsorInfo>() {
		@Override
		public PlaceSponsorInfo createFromParcel(Parcel in) {
			return new PlaceSponsorInfo(in);
		}
		@Override
		public PlaceSponsorInfo[] newArray(int size) {
			return new PlaceSponsorInfo[size];
		}
	};
}
