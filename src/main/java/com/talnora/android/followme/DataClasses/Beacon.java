/*
 * Carries one beacon record in six public, unchecked fields and converts it between a SQLite
 * cursor row, an Android Parcel and a JSON object, with one constructor for each source.
 * getContentValues and writeToParcel produce the database and parcel forms. The parcel reader and
 * writer share one fixed field order, and the cursor and ContentValues code share one set of
 * column names. A new field must therefore be added to each constructor and to both writers.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Beacon implements DbEntity, Parcelable {
	public String serverId;
	public String decryptKey;
	/**
	 * Integer rather than int, here and in version, so an absent or NULL value stays null instead
	 * of becoming 0.
	 */
	public Integer deleted;
	public String encryptedAsJson;
	public String thirdPartyId;
	public Integer version;

	public Beacon() {}

	/**
	 * Reads the row the cursor already points at, so the caller must move the cursor onto a row
	 * first; columns are found by name, so their order in the query does not matter.
	 */
	public Beacon(final Cursor c) {
		final int serverIdColumnIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumnIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumnIndex);
		}
		final int decryptKeyColumnIndex = c.getColumnIndex("decryptKey");
		if (c.isNull(decryptKeyColumnIndex)) {
			this.decryptKey = null;
		} else {
			this.decryptKey = c.getString(decryptKeyColumnIndex);
		}
		final int deletedColumnIndex = c.getColumnIndex("deleted");
		// Tested first because getInt returns 0 for a SQL NULL, which would look the same as a
		// stored 0.
		if (c.isNull(deletedColumnIndex)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedColumnIndex);
		}
		final int encryptedAsJsonColumnIndex = c.getColumnIndex("encryptedAsJson");
		if (c.isNull(encryptedAsJsonColumnIndex)) {
			this.encryptedAsJson = null;
		} else {
			this.encryptedAsJson = c.getString(encryptedAsJsonColumnIndex);
		}
		final int thirdPartyIdColumnIndex = c.getColumnIndex("thirdPartyId");
		if (c.isNull(thirdPartyIdColumnIndex)) {
			this.thirdPartyId = null;
		} else {
			this.thirdPartyId = c.getString(thirdPartyIdColumnIndex);
		}
		final int versionColumnIndex = c.getColumnIndex("version");
		if (c.isNull(versionColumnIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumnIndex);
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes; swapping two readString calls would
	 * silently put decryptKey into serverId.
	 */
	public Beacon(final Parcel in) {
		this.serverId = in.readString();
		this.decryptKey = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.encryptedAsJson = in.readString();
		this.thirdPartyId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
		@Override
		public Beacon createFromParcel(final Parcel source) {
			return new Beacon(source);
		}

		@Override
		public Beacon[] newArray(final int size) {
			return new Beacon[size];
		}
	};

	/**
	 * A missing key leaves its field null, while a present key that optInt cannot read as a number
	 * sets the field to 0.
	 */
	public Beacon(final JSONObject obj) {
	    if (obj.has("serverId")) {
			this.serverId = obj.optString("serverId");
		}
	    if (obj.has("decryptKey")) {
			this.decryptKey = obj.optString("decryptKey");
		}
	    if (obj.has("deleted")) {
			this.deleted = obj.optInt("deleted");
		}
	    if (obj.has("encryptedAsJson")) {
			this.encryptedAsJson = obj.optString("encryptedAsJson");
		}
	    if (obj.has("thirdPartyId")) {
			this.thirdPartyId = obj.optString("thirdPartyId");
		}
	    if (obj.has("version")) {
			this.version = obj.optInt("version");
		}
	}

	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		// putNull for null fields keeps every column in the result, so an update with these values
		// overwrites stored data with NULL rather than skipping the column.
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.decryptKey != null) {
			values.put("decryptKey", this.decryptKey);
		} else {
			values.putNull("decryptKey");
		}
		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.encryptedAsJson != null) {
			values.put("encryptedAsJson", this.encryptedAsJson);
		} else {
			values.putNull("encryptedAsJson");
		}
		if (this.thirdPartyId != null) {
			values.put("thirdPartyId", this.thirdPartyId);
		} else {
			values.putNull("thirdPartyId");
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
		out.writeString(this.decryptKey);
		out.writeValue(this.deleted);
		out.writeString(this.encryptedAsJson);
		out.writeString(this.thirdPartyId);
		out.writeValue(this.version);
	}
}
