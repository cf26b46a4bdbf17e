/*
 * Holds one four-field record (server id, deleted flag, string value, version) and converts it
 * between a cursor row, a JSON object, a Parcel and ContentValues, keeping null fields null in
 * each form.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DataPacket implements DbEntity, Parcelable {

	public String serverId;
	public Integer deleted;
	public String value;
	public Integer version;

	public DataPacket() {}

	/**
	 * Reads columns by name, so the cursor must contain all four; a NULL cell stays null.
	 */
	public DataPacket(Cursor cursor) {
		int index = cursor.getColumnIndex("serverId");
		if (cursor.isNull(index)) {
			serverId = null;
		} else {
			serverId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("deleted");
		if (cursor.isNull(index)) {
			deleted = null;
		} else {
			deleted = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("value");
		if (cursor.isNull(index)) {
			value = null;
		} else {
			value = cursor.getString(index);
		}
		index = cursor.getColumnIndex("version");
		if (cursor.isNull(index)) {
			version = null;
		} else {
			version = cursor.getInt(index);
		}
	}
	public static final Creator<DataPacket> CREATOR = new Creator<DataPacket>() {

		public DataPacket createFromParcel(Parcel source) {
			return new DataPacket(source);
		}

		public DataPacket[] newArray(int size) {
			return new DataPacket[size];
		}
	};

	/**
	 * The read order must match writeToParcel: serverId, deleted, value, version.
	 */
	public DataPacket(Parcel in) {
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		value = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Absent keys leave a field null. A present key is read with optString or optInt, and optInt
	 * gives 0 for a value it cannot read as a number.
	 */
	public DataPacket(JSONObject in) {
		if (in.has("serverId")) {
			serverId = in.optString("serverId");
		}
		if (in.has("deleted")) {
			deleted = in.optInt("deleted");
		}
		if (in.has("value")) {
			value = in.optString("value");
		}
		if (in.has("version")) {
			version = in.optInt("version");
		}
	}

	/**
	 * Always puts all four keys, writing SQL NULL for null fields, so an insert stores a full row.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (serverId != null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		if (deleted != null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}
		if (value != null) {
			values.put("value", value);
		} else {
			values.putNull("value");
		}
		if (version != null) {
			values.put("version", version);
		} else {
			values.putNull("version");
		}
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(deleted);
		out.writeString(value);
		out.writeValue(version);
	}
}
