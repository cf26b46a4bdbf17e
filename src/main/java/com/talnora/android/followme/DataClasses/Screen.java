/*
 * Holds one screen record and converts it between a Cursor row, a JSONObject, ContentValues for
 * writing to the database, and a Parcel for passing between Android components. Every field is a
 * nullable String or boxed Integer, and each form keeps null distinct from empty or zero. The
 * Cursor reader and getContentValues use the same column names, so a stored record reads back with
 * the same values.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Screen implements DbEntity, Parcelable {
public String serverId;
public String css;
public Integer deleted;
public String json;
public String name;
public Integer version;
	public Screen() { }
	/**
	 * Reads the row the cursor currently points at, so the cursor must be positioned on a row that
	 * has every column named below. A SQL NULL becomes a Java null rather than 0 or an empty
	 * string.
	 */
	public Screen(Cursor c) {
		int serverIdIndex = c.getColumnIndex("serverId");
			if (c.isNull(serverIdIndex)) {
				this.serverId = null;
			} else {
				this.serverId = c.getString(serverIdIndex);
			}
		int cssIndex = c.getColumnIndex("css");
			if (c.isNull(cssIndex)) {
				this.css = null;
			} else {
				this.css = c.getString(cssIndex);
			}
		int deletedIndex = c.getColumnIndex("deleted");
			if (c.isNull(deletedIndex)) {
				this.deleted = null;
			} else {
				this.deleted = c.getInt(deletedIndex);
			}
		int jsonIndex = c.getColumnIndex("json");
			if (c.isNull(jsonIndex)) {
				this.json = null;
			} else {
				this.json = c.getString(jsonIndex);
			}
		int nameIndex = c.getColumnIndex("name");
			if (c.isNull(nameIndex)) {
				this.name = null;
			} else {
				this.name = c.getString(nameIndex);
			}
		int versionIndex = c.getColumnIndex("version");
			if (c.isNull(versionIndex)) {
				this.version = null;
			} else {
				this.version = c.getInt(versionIndex);
			}
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
	 * only one of the two shifts every later value.
	 */
	public Screen(Parcel p) {
		serverId = p.readString();
		css = p.readString();
		deleted = (Integer) p.readValue(Integer.class.getClassLoader());
		json = p.readString();
		name = p.readString();
		version = (Integer) p.readValue(Integer.class.getClassLoader());
	}
	/**
	 * A key missing from the object leaves its field null. For deleted and version, a value that
	 * optInt cannot read as a number becomes 0.
	 */
	public Screen(JSONObject j) {
		if (j.has("serverId")) { serverId = j.optString("serverId"); }
		if (j.has("css")) { css = j.optString("css"); }
		if (j.has("deleted")) { deleted = j.optInt("deleted"); }
		if (j.has("json")) { json = j.optString("json"); }
		if (j.has("name")) { name = j.optString("name"); }
		if (j.has("version")) { version = j.optInt("version"); }
	}
	/**
	 * Null fields are put as explicit NULLs, so an update built from these values clears those
	 * columns instead of leaving them untouched.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		if (serverId != null) { vals.put("serverId", serverId); } else { vals.putNull("serverId"); }
		if (css != null) { vals.put("css", css); } else { vals.putNull("css"); }
		if (deleted != null) { vals.put("deleted", deleted); } else { vals.putNull("deleted"); }
		if (json != null) { vals.put("json", json); } else { vals.putNull("json"); }
		if (name != null) { vals.put("name", name); } else { vals.putNull("name"); }
		if (version != null) { vals.put("version", version); } else { vals.putNull("version"); }
		return vals;
	}
	public static final Parcelable.Creator<Screen> CREATOR = new Parcelable.Creator<Screen>()	{
		public Screen createFromParcel(Parcel in) {
		return new Screen(in);
	}
		public Screen[] newArray(int size) {
		return new Screen[size];
		}
	};
	public int describeContents() { return 0; }
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(css);
		out.writeValue(deleted);
		out.writeString(json);
		out.writeString(name);
		out.writeValue(version);
	}
}
