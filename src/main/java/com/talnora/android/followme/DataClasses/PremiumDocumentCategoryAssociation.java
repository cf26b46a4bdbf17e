/*
 * Represents a link between a category and a document as a record holding both ids plus serverId,
 * deleted and version. It converts the record between a cursor row, ContentValues, a Parcel and a
 * JSON object. Field names double as column names and JSON keys, so the Cursor constructor and
 * getContentValues cover the same five columns under the same names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PremiumDocumentCategoryAssociation implements DbEntity, Parcelable {
	public String serverId;
	public Integer deleted;
	public String premiumDocumentCategoryId;
	public String premiumDocumentId;
	public Integer version;

	public PremiumDocumentCategoryAssociation() {
		
	}

	public PremiumDocumentCategoryAssociation(Cursor c) {
		
		// Requires a positioned cursor whose projection names all five columns; the isNull checks
		// keep SQL NULL as a Java null rather than a value read from an empty cell.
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
		int premiumDocumentCategoryIdColumn = c.getColumnIndex("premiumDocumentCategoryId");
		if (c.isNull(premiumDocumentCategoryIdColumn)) {
			this.premiumDocumentCategoryId = null;
		} else {
			this.premiumDocumentCategoryId = c.getString(premiumDocumentCategoryIdColumn);
		}
		int premiumDocumentIdColumn = c.getColumnIndex("premiumDocumentId");
		if (c.isNull(premiumDocumentIdColumn)) {
			this.premiumDocumentId = null;
		} else {
			this.premiumDocumentId = c.getString(premiumDocumentIdColumn);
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
		
		// All five keys always appear in the result, null ones through putNull, so an update with
		// these values replaces every column.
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
		// Each id goes under its own key. Swapping them here would store the category id in the
		// document column, and a later Cursor read would carry the swap along.
		if (this.premiumDocumentCategoryId != null) {
			values.put("premiumDocumentCategoryId", this.premiumDocumentCategoryId);
		} else {
			values.putNull("premiumDocumentCategoryId");
		}
		if (this.premiumDocumentId != null) {
			values.put("premiumDocumentId", this.premiumDocumentId);
		} else {
			values.putNull("premiumDocumentId");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}

		return values;
	}
	
    /**
     * Android looks up this public static field by name to rebuild instances and arrays from a
     * Parcel; createFromParcel hands off to the Parcel constructor.
     */
    public static final Parcelable.Creator<PremiumDocumentCategoryAssociation> CREATOR = new Parcelable.Creator<PremiumDocumentCategoryAssociation>() {
        public PremiumDocumentCategoryAssociation createFromParcel(Parcel in) {
            return new PremiumDocumentCategoryAssociation(in);
        }

        public PremiumDocumentCategoryAssociation[] newArray(int size) {
            return new PremiumDocumentCategoryAssociation[size];
        }
    };
	
	/**
	 * Must mirror writeToParcel field for field: string, Integer value, string, string, Integer value. Swapping the
	 * two id reads would silently exchange category and document.
	 */
	public PremiumDocumentCategoryAssociation(Parcel in) {
		// Each readValue consumes the type tag that writeValue placed before the value, so a
		// deleted or version written as null comes back as null.
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		premiumDocumentCategoryId = in.readString();
		premiumDocumentId = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
		// Writes in the order the Parcel constructor reads. Adding a field means inserting it at
		// the same position in both methods.
		out.writeString(serverId);
        out.writeValue(deleted);
        out.writeString(premiumDocumentCategoryId);
        out.writeString(premiumDocumentId);
        out.writeValue(version);
	}
	
	public PremiumDocumentCategoryAssociation(JSONObject jsonObject){
		if (jsonObject.has("serverId")) {
			this.serverId = jsonObject.optString("serverId");
		}
		if (jsonObject.has("deleted")) {
			this.deleted = jsonObject.optInt("deleted");
		}
		// An absent key leaves the id null. A present key is turned into a string by optString,
		// even when the JSON value is a number.
		if (jsonObject.has("premiumDocumentCategoryId")) {
			this.premiumDocumentCategoryId = jsonObject.optString("premiumDocumentCategoryId");
		}
		if (jsonObject.has("premiumDocumentId")) {
			this.premiumDocumentId = jsonObject.optString("premiumDocumentId");
		}
		if (jsonObject.has("version")) {
			this.version = jsonObject.optInt("version");
		}

	}
}
