/*
 * Carries one beacon alert in eight public fields, including the string ids beaconId and
 * geofenceId, and moves it between a database row, a Parcel and a JSON object. Each source has its
 * own constructor, and getContentValues and writeToParcel write the database and parcel forms back
 * out. The parcel reader and writer must list fields in the same order, and the cursor and
 * ContentValues code must use the same column names. Any new field goes into all five in matching
 * positions.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BeaconAlert implements DbEntity, Parcelable {
	public String serverId;
	public String beaconGroupName;
	public String beaconId;
	public String decryptKey;
	/**
	 * Boxed so that a NULL column, a missing JSON key or a null parcel value stays null; version
	 * is boxed for the same reason.
	 */
	public Integer deleted;
	public String encryptedAsJson;
	public String geofenceId;
	public Integer version;

	public BeaconAlert() {}

	/**
	 * The cursor must already sit on a row; each column is located by name every time this runs,
	 * so column order in the query is free.
	 */
	public BeaconAlert(final Cursor c) {
		final int serverIdColumnIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumnIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumnIndex);
		}
		final int beaconGroupNameColumnIndex = c.getColumnIndex("beaconGroupName");
		if (c.isNull(beaconGroupNameColumnIndex)) {
			this.beaconGroupName = null;
		} else {
			this.beaconGroupName = c.getString(beaconGroupNameColumnIndex);
		}
		final int beaconIdColumnIndex = c.getColumnIndex("beaconId");
		if (c.isNull(beaconIdColumnIndex)) {
			this.beaconId = null;
		} else {
			this.beaconId = c.getString(beaconIdColumnIndex);
		}
		final int decryptKeyColumnIndex = c.getColumnIndex("decryptKey");
		if (c.isNull(decryptKeyColumnIndex)) {
			this.decryptKey = null;
		} else {
			this.decryptKey = c.getString(decryptKeyColumnIndex);
		}
		final int deletedColumnIndex = c.getColumnIndex("deleted");
		// Checked before reading because getInt turns SQL NULL into 0, so a null deleted would
		// otherwise come back as 0.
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
		final int geofenceIdColumnIndex = c.getColumnIndex("geofenceId");
		if (c.isNull(geofenceIdColumnIndex)) {
			this.geofenceId = null;
		} else {
			this.geofenceId = c.getString(geofenceIdColumnIndex);
		}
		final int versionColumnIndex = c.getColumnIndex("version");
		if (c.isNull(versionColumnIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumnIndex);
		}
	}

	/**
	 * Field order here mirrors writeToParcel one for one; a Parcel stores no names, so a mismatch
	 * shifts every later value into the wrong field.
	 */
	public BeaconAlert(final Parcel in) {
		this.serverId = in.readString();
		this.beaconGroupName = in.readString();
		this.beaconId = in.readString();
		this.decryptKey = in.readString();
		// readValue decodes the type tag written by writeValue and returns null when a null
		// Integer was written.
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.encryptedAsJson = in.readString();
		this.geofenceId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Android's Parcelable contract requires this static CREATOR field to rebuild objects and
	 * typed arrays from parcels.
	 */
	public static final Creator<BeaconAlert> CREATOR = new Creator<BeaconAlert>() {
		@Override
		public BeaconAlert createFromParcel(final Parcel source) {
			return new BeaconAlert(source);
		}

		@Override
		public BeaconAlert[] newArray(final int size) {
			return new BeaconAlert[size];
		}
	};

	/**
	 * Only keys present in obj are copied, so absent ones stay null; optInt yields 0 for a present
	 * value it cannot read as a number, such as a non-numeric string.
	 */
	public BeaconAlert(final JSONObject obj) {
	    if (obj.has("serverId")) {
			this.serverId = obj.optString("serverId");
		}
	    if (obj.has("beaconGroupName")) {
			this.beaconGroupName = obj.optString("beaconGroupName");
		}
	    if (obj.has("beaconId")) {
			this.beaconId = obj.optString("beaconId");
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
	    if (obj.has("geofenceId")) {
			this.geofenceId = obj.optString("geofenceId");
		}
	    if (obj.has("version")) {
			this.version = obj.optInt("version");
		}
	}

	/**
	 * Null fields get putNull so every column is present; an update built from this writes NULL
	 * into those columns rather than leaving them as they were.
	 */
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.beaconGroupName != null) {
			values.put("beaconGroupName", this.beaconGroupName);
		} else {
			values.putNull("beaconGroupName");
		}
		if (this.beaconId != null) {
			values.put("beaconId", this.beaconId);
		} else {
			values.putNull("beaconId");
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
		if (this.geofenceId != null) {
			values.put("geofenceId", this.geofenceId);
		} else {
			values.putNull("geofenceId");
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
		out.writeString(this.beaconGroupName);
		out.writeString(this.beaconId);
		out.writeString(this.decryptKey);
		out.writeValue(this.deleted);
		out.writeString(this.encryptedAsJson);
		out.writeString(this.geofenceId);
		out.writeValue(this.version);
	}
}
