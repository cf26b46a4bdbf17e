/*
 * Holds one author record as six nullable fields and converts it between a database cursor row,
 * ContentValues for writing back, an Android Parcel and a JSON object. Column names, ContentValues
 * keys and JSON keys are the same strings as the field names, so a row read through the Cursor
 * constructor comes back out of getContentValues under the same columns. The Parcel constructor
 * and writeToParcel share one field order. Strings use readString and writeString, and the two
 * Integers use readValue and writeValue so that null survives.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PremiumDocumentAuthor implements DbEntity, Parcelable {
	public String serverId;
	public Integer deleted;
	public String description;
	public String logoUrl;
	public String name;
	public Integer version;

	/**
	 * Leaves every field null; since all fields are public, callers fill them directly.
	 */
	public PremiumDocumentAuthor() {
		
	}

	public PremiumDocumentAuthor(Cursor c) {
		
		// The cursor must already be positioned on a row, and its projection must include every
		// column read below, because getColumnIndex returns -1 for a missing name. Each column is
		// checked with isNull first so that SQL NULL stays a Java null instead of taking whatever
		// the typed getter gives for an empty cell.
		int serverIdColumn = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumn)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumn);
		}

		int deletedColumn = c.getColumnIndex("deleted");
		if (c.isNull(deletedColumn)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedColumn);
		}
		int descriptionColumn = c.getColumnIndex("description");
		if (c.isNull(descriptionColumn)) {
			this.description = null;
		} else {
			this.description = c.getString(descriptionColumn);
		}
		int logoUrlColumn = c.getColumnIndex("logoUrl");
		if (c.isNull(logoUrlColumn)) {
			this.logoUrl = null;
		} else {
			this.logoUrl = c.getString(logoUrlColumn);
		}
		int nameColumn = c.getColumnIndex("name");
		if (c.isNull(nameColumn)) {
			this.name = null;
		} else {
			this.name = c.getString(nameColumn);
		}
		int versionColumn = c.getColumnIndex("version");
		if (c.isNull(versionColumn)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumn);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		// Null fields go through putNull rather than being skipped, so the result always holds all
		// six keys and an update with it overwrites stored values with NULL.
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
		if (this.description != null) {
			values.put("description", this.description);
		} else {
			values.putNull("description");
		}
		if (this.logoUrl != null) {
			values.put("logoUrl", this.logoUrl);
		} else {
			values.putNull("logoUrl");
		}
		if (this.name != null) {
			values.put("name", this.name);
		} else {
			values.putNull("name");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}

		return values;
	}
	
    public static final Parcelable.Creator<PremiumDocumentAuthor> CREATOR = new Parcelable.Creator<PremiumDocumentAuthor>() {
        public PremiumDocumentAuthor createFromParcel(Parcel in) {
            return new PremiumDocumentAuthor(in);
        }

        public PremiumDocumentAuthor[] newArray(int size) {
            return new PremiumDocumentAuthor[size];
        }
    };
	
	public PremiumDocumentAuthor(Parcel in) {
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		description = in.readString();
		logoUrl = in.readString();
		name = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
        out.writeValue(deleted);
        out.writeString(description);
        out.writeString(logoUrl);
        out.writeString(name);
        out.writeValue(version);
	}
	
	public PremiumDocumentAuthor(JSONObject jsonObject){
		if (jsonObject.has("serverId")) {
			this.serverId = jsonObject.optString("serverId");
		}
		if (jsonObject.has("deleted")) {
			// optInt coerces the value: a JSON 2.9 gives 2, the string "7" gives 7, and a present
			// value it cannot read as a number gives 0 rather than null.
			this.deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("description")) {
			this.description = jsonObject.optString("description");
		}
		if (jsonObject.has("logoUrl")) {
			this.logoUrl = jsonObject.optString("logoUrl");
		}
		if (jsonObject.has("name")) {
			this.name = jsonObject.optString("name");
		}
		if (jsonObject.has("version")) {
			this.version = jsonObject.optInt("version");
		}

	}
}
