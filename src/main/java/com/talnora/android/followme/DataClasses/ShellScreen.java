/*
 * Holds one shell screen record with string and integer fields and converts it between a Cursor
 * row, a JSONObject, ContentValues and a Parcel. Null stays null in each form, and a JSON object
 * without a key leaves that field null. The database reader and writer share column names, and the
 * Parcel reader and writer share field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ShellScreen implements DbEntity, Parcelable {
public String serverId;
public String content;
public Integer deleted;
public String name;
public String title;
public String type;
public Integer version;
	public ShellScreen() { }
	/**
	 * Requires the cursor to sit on a row that has every column named below. NULL columns become
	 * null fields, not 0 or empty strings.
	 */
	public ShellScreen(Cursor c) {
		int serverIdIndex = c.getColumnIndex("serverId");
			if (c.isNull(serverIdIndex)) {
				this.serverId = null;
			} else {
				this.serverId = c.getString(serverIdIndex);
			}
		int contentIndex = c.getColumnIndex("content");
			if (c.isNull(contentIndex)) {
				this.content = null;
			} else {
				this.content = c.getString(contentIndex);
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
		int titleIndex = c.getColumnIndex("title");
			if (c.isNull(titleIndex)) {
				this.title = null;
			} else {
				this.title = c.getString(titleIndex);
			}
		int typeIndex = c.getColumnIndex("type");
			if (c.isNull(typeIndex)) {
				this.type = null;
			} else {
				this.type = c.getString(typeIndex);
			}
		int versionIndex = c.getColumnIndex("version");
			if (c.isNull(versionIndex)) {
				this.version = null;
			} else {
				this.version = c.getInt(versionIndex);
			}
	}
	/**
	 * Must read in writeToParcel's order. The deleted and version fields go through readValue, so
	 * a null Integer written by writeValue comes back as null instead of 0.
	 */
	public ShellScreen(Parcel p) {
		serverId = p.readString();
		content = p.readString();
		deleted = (Integer) p.readValue(ShellScreen.class.getClassLoader());
		name = p.readString();
		title = p.readString();
		type = p.readString();
		version = (Integer) p.readValue(ShellScreen.class.getClassLoader());
	}
	/**
	 * A deleted or version value that optInt cannot read as a number becomes 0, and missing keys
	 * leave fields null.
	 */
	public ShellScreen(JSONObject j) {
		if (j.has("serverId")) { serverId = j.optString("serverId"); }
		if (j.has("content")) { content = j.optString("content"); }
		if (j.has("deleted")) { deleted = j.optInt("deleted"); }
		if (j.has("name")) { name = j.optString("name"); }
		if (j.has("title")) { title = j.optString("title"); }
		if (j.has("type")) { type = j.optString("type"); }
		if (j.has("version")) { version = j.optInt("version"); }
	}
	/**
	 * Null fields are put as explicit NULLs, so an update with these values overwrites those
	 * columns with NULL.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		if (serverId != null) { vals.put("serverId", serverId); } else { vals.putNull("serverId"); }
		if (content != null) { vals.put("content", content); } else { vals.putNull("content"); }
		if (deleted != null) { vals.put("deleted", deleted); } else { vals.putNull("deleted"); }
		if (name != null) { vals.put("name", name); } else { vals.putNull("name"); }
		if (title != null) { vals.put("title", title); } else { vals.putNull("title"); }
		if (type != null) { vals.put("type", type); } else { vals.putNull("type"); }
		if (version != null) { vals.put("version", version); } else { vals.putNull("version"); }
		return vals;
	}
	/**
	 * Android looks up this static field to rebuild instances from a Parcel and to size typed
	 * arrays.
	 */
	public static final Parcelable.Creator<ShellScreen> CREATOR = new Parcelable.Creator<ShellScreen>()	{
		public ShellScreen createFromParcel(Parcel in) {
		return new ShellScreen(in);
	}
		public ShellScreen[] newArray(int size) {
		return new ShellScreen[size];
		}
	};
	/**
	 * Returns 0 because no file descriptors are written, so there is nothing to flag.
	 */
	public int describeContents() { return 0; }
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(content);
		out.writeValue(deleted);
		out.writeString(name);
		out.writeString(title);
		out.writeString(type);
		out.writeValue(version);
	}
}
