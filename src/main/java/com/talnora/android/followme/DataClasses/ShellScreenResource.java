/*
 * Holds one screen resource record, with a screenId string alongside its name, type and value, and
 * converts it between a Cursor row, a JSONObject, ContentValues and a Parcel. Each form maps null
 * to null, and JSON input leaves absent keys as null fields. Column names match between the Cursor
 * reader and getContentValues, so a stored record reads back unchanged. The Parcel reader and
 * writeToParcel must keep the same field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ShellScreenResource implements DbEntity, Parcelable {
public String serverId;
public Integer deleted;
public String name;
public String screenId;
public String type;
public String value;
public Integer version;
	public ShellScreenResource() { }
	/**
	 * The cursor must be on a row containing every column read here. A NULL column becomes a null
	 * field rather than 0 or an empty string.
	 */
	public ShellScreenResource(Cursor c) {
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
		int nameIndex = c.getColumnIndex("name");
			if (c.isNull(nameIndex)) {
				this.name = null;
			} else {
				this.name = c.getString(nameIndex);
			}
		int screenIdIndex = c.getColumnIndex("screenId");
			if (c.isNull(screenIdIndex)) {
				this.screenId = null;
			} else {
				this.screenId = c.getString(screenIdIndex);
			}
		int typeIndex = c.getColumnIndex("type");
			if (c.isNull(typeIndex)) {
				this.type = null;
			} else {
				this.type = c.getString(typeIndex);
			}
		int valueIndex = c.getColumnIndex("value");
			if (c.isNull(valueIndex)) {
				this.value = null;
			} else {
				this.value = c.getString(valueIndex);
			}
		int versionIndex = c.getColumnIndex("version");
			if (c.isNull(versionIndex)) {
				this.version = null;
			} else {
				this.version = c.getInt(versionIndex);
			}
	}
	/**
	 * Mirrors writeToParcel field for field. The two readValue calls restore boxed Integers, so
	 * null deleted or version values survive the trip.
	 */
	public ShellScreenResource(Parcel p) {
		serverId = p.readString();
		deleted = (Integer) p.readValue(Integer.class.getClassLoader());
		name = p.readString();
		screenId = p.readString();
		type = p.readString();
		value = p.readString();
		version = (Integer) p.readValue(Integer.class.getClassLoader());
	}
	/**
	 * Absent keys leave fields null. A deleted or version value that optInt cannot read as a
	 * number becomes 0.
	 */
	public ShellScreenResource(JSONObject j) {
		if (j.has("serverId")) { serverId = j.optString("serverId"); }
		if (j.has("deleted")) { deleted = j.optInt("deleted"); }
		if (j.has("name")) { name = j.optString("name"); }
		if (j.has("screenId")) { screenId = j.optString("screenId"); }
		if (j.has("type")) { type = j.optString("type"); }
		if (j.has("value")) { value = j.optString("value"); }
		if (j.has("version")) { version = j.optInt("version"); }
	}
	/**
	 * Every field is put, with explicit NULLs for null fields, so an update built from this clears
	 * the columns whose fields are null.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		if (serverId != null) { vals.put("serverId", serverId); } else { vals.putNull("serverId"); }
		if (deleted != null) { vals.put("deleted", deleted); } else { vals.putNull("deleted"); }
		if (name != null) { vals.put("name", name); } else { vals.putNull("name"); }
		if (screenId != null) { vals.put("screenId", screenId); } else { vals.putNull("screenId"); }
		if (type != null) { vals.put("type", type); } else { vals.putNull("type"); }
		if (value != null) { vals.put("value", value); } else { vals.putNull("value"); }
		if (version != null) { vals.put("version", version); } else { vals.putNull("version"); }
		return vals;
	}
	/**
	 * Android reads this static field to recreate instances from a Parcel.
	 */
	public static final Parcelable.Creator<ShellScreenResource> CREATOR = new Parcelable.Creator<ShellScreenResource>()	{
		public ShellScreenResource createFromParcel(Parcel in) {
		return new ShellScreenResource(in);
	}
		public ShellScreenResource[] newArray(int size) {
		return new ShellScreenResource[size];
		}
	};
	/**
	 * Returns 0 because nothing written contains file descriptors.
	 */
	public int describeContents() { return 0; }
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(deleted);
		out.writeString(name);
		out.writeString(screenId);
		out.writeString(type);
		out.writeString(value);
		out.writeValue(version);
	}
}
