/*
 * Holds one category record, whose parentId field carries another record's id as a string, and
 * maps it between a cursor row, ContentValues, a Parcel and a JSON object, with field names used
 * as column and key names. All five fields are nullable. Instances built from a Cursor or from
 * JSON use the same key strings as getContentValues, so values read by one can be written back
 * unchanged.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PremiumDocumentCategory implements DbEntity, Parcelable {
	public String serverId;
	public Integer deleted;
	public String name;
	public String parentId;
	public Integer version;

	public PremiumDocumentCategory() {
		
	}

	public PremiumDocumentCategory(Cursor c) {
		
		// Each index is looked up by name, so the column order of the query does not matter, but
		// every named column must be in its projection.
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
		int nameColumn = c.getColumnIndex("name");
		if (c.isNull(nameColumn)) {
			this.name = null;
		} else {
			this.name = c.getString(nameColumn);
		}
		int parentIdColumn = c.getColumnIndex("parentId");
		if (c.isNull(parentIdColumn)) {
			this.parentId = null;
		} else {
			this.parentId = c.getString(parentIdColumn);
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
		
		// Every key is emitted, with putNull for missing values, so a null parentId is written as
		// SQL NULL rather than left untouched in the row.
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
		if (this.name != null) {
			values.put("name", this.name);
		} else {
			values.putNull("name");
		}
		if (this.parentId != null) {
			values.put("parentId", this.parentId);
		} else {
			values.putNull("parentId");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}

		return values;
	}
	
    public static final Parcelable.Creator<PremiumDocumentCategory> CREATOR = new Parcelable.Creator<PremiumDocumentCategory>() {
        public PremiumDocumentCategory createFromParcel(Parcel in) {
            return new PremiumDocumentCategory(in);
        }

        public PremiumDocumentCategory[] newArray(int size) {
            return new PremiumDocumentCategory[size];
        }
    };
	
	public PremiumDocumentCategory(Parcel in) {
		// The order is serverId, deleted, name, parentId, version, matching writeToParcel; the
		// Integer fields use readValue because readInt has no way to return null.
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		name = in.readString();
		parentId = in.readString();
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
        out.writeString(name);
        out.writeString(parentId);
        out.writeValue(version);
	}
	
	public PremiumDocumentCategory(JSONObject jsonObject){
		if (jsonObject.has("serverId")) {
			this.serverId = jsonObject.optString("serverId");
		}
		// has() is true even when the key holds JSON null, and optInt then falls back to 0, so the
		// field becomes 0 rather than null in that case.
		if (jsonObject.has("deleted")) {
			this.deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("name")) {
			this.name = jsonObject.optString("name");
		}
		if (jsonObject.has("parentId")) {
			this.parentId = jsonObject.optString("parentId");
		}
		if (jsonObject.has("version")) {
			this.version = jsonObject.optInt("version");
		}

	}
}
