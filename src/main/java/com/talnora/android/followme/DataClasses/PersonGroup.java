/*
 * Holds one record of five nullable fields, a personId paired with a groupName plus serverId,
 * deleted and version. It converts the record between four forms: an SQLite cursor row, a JSON
 * object, ContentValues for database writes and an Android Parcel. Cursor columns, JSON keys and
 * ContentValues keys all use the field names, so a record written through getContentValues and
 * read back through the cursor constructor keeps its values. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PersonGroup implements DbEntity, Parcelable {

    public String serverId;
    public Integer deleted;
    public String groupName;
    public String personId;
    public Integer version;

    /**
     * Android rebuilds a PersonGroup from a Parcel through this field. createFromParcel goes
     * through the Parcel constructor, so it depends on the write order in writeToParcel.
     */
    public static final Parcelable.Creator<PersonGroup> CREATOR = new Parcelable.Creator<PersonGroup>() {
        public PersonGroup createFromParcel(Parcel in) {
            return new PersonGroup(in);
        }

        public PersonGroup[] newArray(int size) {
            return new PersonGroup[size];
        }
    };

    public PersonGroup() {

    }

    /**
     * Reads the cursor's current row. getColumnIndex gives -1 for a column the query did not
     * select, so all five columns must be present. The isNull tests keep SQL NULL as null, where
     * getInt would report a NULL deleted or version as 0.
     */
    public PersonGroup(Cursor cursor) {
        int index = cursor.getColumnIndex("serverId");
        if (cursor.isNull(index)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(index);
        }

        index = cursor.getColumnIndex("deleted");
        if (cursor.isNull(index)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("groupName");
        if (cursor.isNull(index)) {
            this.groupName = null;
        } else {
            this.groupName = cursor.getString(index);
        }

        index = cursor.getColumnIndex("personId");
        if (cursor.isNull(index)) {
            this.personId = null;
        } else {
            this.personId = cursor.getString(index);
        }

        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }
    }

    public PersonGroup(Parcel in) {
        this.serverId = in.readString();
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.groupName = in.readString();
        this.personId = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

	/**
	 * A key absent from data leaves its field null. The isNull guard on each string turns a JSON
	 * null into null, where optString alone would give the text "null". deleted and version go
	 * through optInt, so a null or non-numeric value becomes 0, and 1.9 becomes 1.
	 */
	public PersonGroup(JSONObject data) {
        if ( data.has("serverId") ) {
            this.serverId = data.isNull("serverId") ? null : data.optString("serverId");
        }
        if ( data.has("deleted") ) {
            this.deleted = data.optInt("deleted");
        }
        if ( data.has("groupName") ) {
            this.groupName = data.isNull("groupName") ? null : data.optString("groupName");
        }
        if ( data.has("personId") ) {
            this.personId = data.isNull("personId") ? null : data.optString("personId");
        }
        if ( data.has("version") ) {
            this.version = data.optInt("version");
        }
	}

    @Override
    public ContentValues getContentValues() {
        // Null fields go in through putNull, so every key is present. An update with these values
        // sets such a column to NULL instead of leaving it unchanged.
        ContentValues values = new ContentValues();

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

        if (this.groupName != null) {
            values.put("groupName", this.groupName);
        } else {
            values.putNull("groupName");
        }

        if (this.personId != null) {
            values.put("personId", this.personId);
        } else {
            values.putNull("personId");
        }

        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue keeps a null deleted or version as null. writeString accepts a null String field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);
        out.writeValue(this.deleted);
        out.writeString(this.groupName);
        out.writeString(this.personId);
        out.writeValue(this.version);
    }
}
