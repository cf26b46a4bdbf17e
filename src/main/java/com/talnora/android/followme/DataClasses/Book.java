/*
 * Carries one book record in nine public fields and converts it between a SQLite cursor row, an
 * Android Parcel and a JSON object, using one constructor for each source. getContentValues and
 * writeToParcel produce the database and parcel forms. Seven fields are strings, and two, deleted
 * and version, are nullable Integers. writeToParcel and the Parcel constructor must agree on field
 * order, and the Cursor constructor and getContentValues must agree on column names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Book implements DbEntity, Parcelable {
	public String serverId;
	public String color;
	/**
	 * Integer, like version, so null can be told apart from 0 in every conversion.
	 */
	public Integer deleted;
	public String description;
	public String imageUrl;
	public String name;
	public String sortText;
	public String type;
	public Integer version;

	public Book() {}

	/**
	 * Expects the cursor to be positioned on a row; every column is looked up by name and copied,
	 * with an isNull test first so nulls survive.
	 */
	public Book(final Cursor c) {
		final int serverIdColumnIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumnIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumnIndex);
		}
		final int colorColumnIndex = c.getColumnIndex("color");
		if (c.isNull(colorColumnIndex)) {
			this.color = null;
		} else {
			this.color = c.getString(colorColumnIndex);
		}
		final int deletedColumnIndex = c.getColumnIndex("deleted");
		// This test matters most for the integer columns, since getInt would report NULL as 0.
		if (c.isNull(deletedColumnIndex)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedColumnIndex);
		}
		final int descriptionColumnIndex = c.getColumnIndex("description");
		if (c.isNull(descriptionColumnIndex)) {
			this.description = null;
		} else {
			this.description = c.getString(descriptionColumnIndex);
		}
		final int imageUrlColumnIndex = c.getColumnIndex("imageUrl");
		if (c.isNull(imageUrlColumnIndex)) {
			this.imageUrl = null;
		} else {
			this.imageUrl = c.getString(imageUrlColumnIndex);
		}
		final int nameColumnIndex = c.getColumnIndex("name");
		if (c.isNull(nameColumnIndex)) {
			this.name = null;
		} else {
			this.name = c.getString(nameColumnIndex);
		}
		final int sortTextColumnIndex = c.getColumnIndex("sortText");
		if (c.isNull(sortTextColumnIndex)) {
			this.sortText = null;
		} else {
			this.sortText = c.getString(sortTextColumnIndex);
		}
		final int typeColumnIndex = c.getColumnIndex("type");
		if (c.isNull(typeColumnIndex)) {
			this.type = null;
		} else {
			this.type = c.getString(typeColumnIndex);
		}
		final int versionColumnIndex = c.getColumnIndex("version");
		if (c.isNull(versionColumnIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumnIndex);
		}
	}

	/**
	 * Reads nine values in writeToParcel's order; the two Integers use readValue so that a null
	 * written by writeValue comes back as null.
	 */
	public Book(final Parcel in) {
		this.serverId = in.readString();
		this.color = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.description = in.readString();
		this.imageUrl = in.readString();
		this.name = in.readString();
		this.sortText = in.readString();
		this.type = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public static final Creator<Book> CREATOR = new Creator<Book>() {
		@Override
		public Book createFromParcel(final Parcel source) {
			return new Book(source);
		}

		@Override
		public Book[] newArray(final int size) {
			// Lets Android allocate a Book array of the requested size when unparcelling arrays.
			return new Book[size];
		}
	};

	/**
	 * For {"name":"X","version":2} this sets name to X and version to 2 and leaves the other seven
	 * fields null, because each assignment runs only when has() finds the key.
	 */
	public Book(final JSONObject obj) {
	    if (obj.has("serverId")) {
			this.serverId = obj.optString("serverId");
		}
	    if (obj.has("color")) {
			this.color = obj.optString("color");
		}
	    if (obj.has("deleted")) {
			this.deleted = obj.optInt("deleted");
		}
	    if (obj.has("description")) {
			this.description = obj.optString("description");
		}
	    if (obj.has("imageUrl")) {
			this.imageUrl = obj.optString("imageUrl");
		}
	    if (obj.has("name")) {
			this.name = obj.optString("name");
		}
	    if (obj.has("sortText")) {
			this.sortText = obj.optString("sortText");
		}
	    if (obj.has("type")) {
			this.type = obj.optString("type");
		}
	    if (obj.has("version")) {
			// optInt returns 0 when the value cannot be read as a number, so a malformed version
			// becomes 0 rather than null.
			this.version = obj.optInt("version");
		}
	}

	/**
	 * Puts an entry for all nine columns, using putNull for nulls, so an update from this result
	 * clears columns whose fields are null instead of skipping them.
	 */
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.color != null) {
			values.put("color", this.color);
		} else {
			values.putNull("color");
		}
		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.description != null) {
			values.put("description", this.description);
		} else {
			values.putNull("description");
		}
		if (this.imageUrl != null) {
			values.put("imageUrl", this.imageUrl);
		} else {
			values.putNull("imageUrl");
		}
		if (this.name != null) {
			values.put("name", this.name);
		} else {
			values.putNull("name");
		}
		if (this.sortText != null) {
			values.put("sortText", this.sortText);
		} else {
			values.putNull("sortText");
		}
		if (this.type != null) {
			values.put("type", this.type);
		} else {
			values.putNull("type");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}
		return values;
	}

	/**
	 * No file descriptors are written, so there are no special contents to flag.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.serverId);
		out.writeString(this.color);
		out.writeValue(this.deleted);
		out.writeString(this.description);
		out.writeString(this.imageUrl);
		out.writeString(this.name);
		out.writeString(this.sortText);
		out.writeString(this.type);
		out.writeValue(this.version);
	}
}
