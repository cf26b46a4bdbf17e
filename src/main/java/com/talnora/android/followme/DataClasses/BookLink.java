/*
 * Carries one book link in seven public fields, including the string bookId, and converts it
 * between a SQLite cursor row, an Android Parcel and a JSON object. Each source has its own
 * constructor, and getContentValues and writeToParcel produce the database and parcel forms. The
 * parcel pair must keep one field order, and the cursor and ContentValues code must keep one set
 * of column names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BookLink implements DbEntity, Parcelable {
	public String serverId;
	public String bookId;
	public Integer deleted;
	public String name;
	/**
	 * price is kept as text in every form, read with getString, optString and readString, not as a
	 * number.
	 */
	public String price;
	public String url;
	public Integer version;

	public BookLink() {}

	/**
	 * Copies the current row of an already positioned cursor; each isNull test keeps a NULL column
	 * as null, which matters for deleted and version because getInt would return 0.
	 */
	public BookLink(final Cursor c) {
		final int serverIdColumnIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumnIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumnIndex);
		}
		final int bookIdColumnIndex = c.getColumnIndex("bookId");
		if (c.isNull(bookIdColumnIndex)) {
			this.bookId = null;
		} else {
			this.bookId = c.getString(bookIdColumnIndex);
		}
		final int deletedColumnIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedColumnIndex)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedColumnIndex);
		}
		final int nameColumnIndex = c.getColumnIndex("name");
		if (c.isNull(nameColumnIndex)) {
			this.name = null;
		} else {
			this.name = c.getString(nameColumnIndex);
		}
		final int priceColumnIndex = c.getColumnIndex("price");
		if (c.isNull(priceColumnIndex)) {
			this.price = null;
		} else {
			this.price = c.getString(priceColumnIndex);
		}
		final int urlColumnIndex = c.getColumnIndex("url");
		if (c.isNull(urlColumnIndex)) {
			this.url = null;
		} else {
			this.url = c.getString(urlColumnIndex);
		}
		final int versionColumnIndex = c.getColumnIndex("version");
		if (c.isNull(versionColumnIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumnIndex);
		}
	}

	/**
	 * Order must match writeToParcel: serverId, bookId, deleted, name, price, url, version.
	 */
	public BookLink(final Parcel in) {
		this.serverId = in.readString();
		this.bookId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.name = in.readString();
		this.price = in.readString();
		this.url = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public static final Creator<BookLink> CREATOR = new Creator<BookLink>() {
		@Override
		public BookLink createFromParcel(final Parcel source) {
			return new BookLink(source);
		}

		@Override
		public BookLink[] newArray(final int size) {
			return new BookLink[size];
		}
	};

	/**
	 * Absent keys leave fields null; for a present deleted or version key, optInt gives 0 if the
	 * value cannot be read as a number.
	 */
	public BookLink(final JSONObject obj) {
	    if (obj.has("serverId")) {
			this.serverId = obj.optString("serverId");
		}
	    if (obj.has("bookId")) {
			this.bookId = obj.optString("bookId");
		}
	    if (obj.has("deleted")) {
			this.deleted = obj.optInt("deleted");
		}
	    if (obj.has("name")) {
			this.name = obj.optString("name");
		}
	    if (obj.has("price")) {
			this.price = obj.optString("price");
		}
	    if (obj.has("url")) {
			this.url = obj.optString("url");
		}
	    if (obj.has("version")) {
			this.version = obj.optInt("version");
		}
	}

	/**
	 * Every column is written, nulls included through putNull, so updating a row with this result
	 * replaces stored values with NULL wherever fields are null.
	 */
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.bookId != null) {
			values.put("bookId", this.bookId);
		} else {
			values.putNull("bookId");
		}
		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.name != null) {
			values.put("name", this.name);
		} else {
			values.putNull("name");
		}
		if (this.price != null) {
			values.put("price", this.price);
		} else {
			values.putNull("price");
		}
		if (this.url != null) {
			values.put("url", this.url);
		} else {
			values.putNull("url");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}
		return values;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.serverId);
		out.writeString(this.bookId);
		// writeValue, not writeInt, because deleted may be null; the value is written with a type
		// tag that readValue decodes.
		out.writeValue(this.deleted);
		out.writeString(this.name);
		out.writeString(this.price);
		out.writeString(this.url);
		out.writeValue(this.version);
	}
}
