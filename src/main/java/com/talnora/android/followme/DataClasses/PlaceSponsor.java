/*
 * Holds one place-sponsor record and converts it between four forms: a JSON object, a database
 * cursor row, ContentValues for writing back, and an Android Parcel. Every field is a reference or
 * boxed type, so null can mean "not set". The JSON constructor leaves absent keys null, the cursor
 * constructor maps SQL NULL to null, and getContentValues writes null back as SQL NULL. The JSON,
 * cursor and ContentValues paths use the same nine key names, so renaming a field means changing
 * it in all three as well as in the parcel pair.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlaceSponsor implements DbEntity, Parcelable {

	public String serverId;
	public String actionUrl;
	/**
	 * Integer rather than int, so a missing or NULL value stays distinct from 0 through every
	 * conversion.
	 */
	public Integer deleted;
	public String exhibitorId;
	public String imageUrl;
	public String name;
	public String placeId;
	public String placeSponsorInfoId;
	public Integer version;

	public PlaceSponsor() {}

	/**
	 * Only keys present in the object are copied, and a missing key leaves its field null. For a
	 * present key whose value is not a number, optInt returns 0, so deleted or version becomes 0
	 * rather than null.
	 */
	public PlaceSponsor(JSONObject in) {
		if (in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if (in.has("actionUrl")) {
			this.actionUrl = in.optString("actionUrl");
		}
		if (in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if (in.has("exhibitorId")) {
			this.exhibitorId = in.optString("exhibitorId");
		}
		if (in.has("imageUrl")) {
			this.imageUrl = in.optString("imageUrl");
		}
		if (in.has("name")) {
			this.name = in.optString("name");
		}
		if (in.has("placeId")) {
			this.placeId = in.optString("placeId");
		}
		if (in.has("placeSponsorInfoId")) {
			this.placeSponsorInfoId = in.optString("placeSponsorInfoId");
		}
		if (in.has("version")) {
			this.version = in.optInt("version");
		}
	}

	/**
	 * Reads the row the cursor is currently positioned on. Each of the nine columns must be in the
	 * cursor's projection, because the index from getColumnIndex is passed straight to isNull and
	 * the getter.
	 */
	public PlaceSponsor(Cursor c) {
		int serverIdIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdIndex);
		}
		int actionUrlIndex = c.getColumnIndex("actionUrl");
		if (c.isNull(actionUrlIndex)) {
			this.actionUrl = null;
		} else {
			this.actionUrl = c.getString(actionUrlIndex);
		}
		int deletedIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedIndex)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedIndex);
		}
		int exhibitorIdIndex = c.getColumnIndex("exhibitorId");
		if (c.isNull(exhibitorIdIndex)) {
			this.exhibitorId = null;
		} else {
			this.exhibitorId = c.getString(exhibitorIdIndex);
		}
		int imageUrlIndex = c.getColumnIndex("imageUrl");
		if (c.isNull(imageUrlIndex)) {
			this.imageUrl = null;
		} else {
			this.imageUrl = c.getString(imageUrlIndex);
		}
		int nameIndex = c.getColumnIndex("name");
		if (c.isNull(nameIndex)) {
			this.name = null;
		} else {
			this.name = c.getString(nameIndex);
		}
		int placeIdIndex = c.getColumnIndex("placeId");
		if (c.isNull(placeIdIndex)) {
			this.placeId = null;
		} else {
			this.placeId = c.getString(placeIdIndex);
		}
		int placeSponsorInfoIdIndex = c.getColumnIndex("placeSponsorInfoId");
		if (c.isNull(placeSponsorInfoIdIndex)) {
			this.placeSponsorInfoId = null;
		} else {
			this.placeSponsorInfoId = c.getString(placeSponsorInfoIdIndex);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionIndex);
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
		if (this.actionUrl != null) {
			values.put("actionUrl", this.actionUrl);
		} else {
			values.putNull("actionUrl");
		}
		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.exhibitorId != null) {
			values.put("exhibitorId", this.exhibitorId);
		} else {
			values.putNull("exhibitorId");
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
		if (this.placeId != null) {
			values.put("placeId", this.placeId);
		} else {
			values.putNull("placeId");
		}
		if (this.placeSponsorInfoId != null) {
			values.put("placeSponsorInfoId", this.placeSponsorInfoId);
		} else {
			values.putNull("placeSponsorInfoId");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}
		return values;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field must
	 * change both methods together, or every later field is read from the wrong bytes. After
	 * unparceling, a null deleted or version stays null.
	 */
	public PlaceSponsor(Parcel in) {
		this.serverId = in.readString();
		this.actionUrl = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.exhibitorId = in.readString();
		this.imageUrl = in.readString();
		this.name = in.readString();
		this.placeId = in.readString();
		this.placeSponsorInfoId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// Nothing such as a file descriptor is written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeString(this.actionUrl);
		// writeValue stores a type tag and accepts null, which writeInt could not do. The reading
		// side must use readValue at the same position to match.
		out.writeValue(this.deleted);
		out.writeString(this.exhibitorId);
		out.writeString(this.imageUrl);
		out.writeString(this.name);
		out.writeString(this.placeId);
		out.writeString(this.placeSponsorInfoId);
		out.writeValue(this.version);
	}

	/**
	 * Android uses this to rebuild single instances and arrays from a parcel, and it delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<PlaceSponsor> CREATOR = new Parcelable.Creator<PlaceSponsor>() {
		@Override
		public PlaceSponsor createFromParcel(Parcel in) {
			return new PlaceSponsor(in);
		}
		@Override
		public PlaceSponsor[] newArray(int size) {
			return new PlaceSponsor[size];
		}
	};
}
