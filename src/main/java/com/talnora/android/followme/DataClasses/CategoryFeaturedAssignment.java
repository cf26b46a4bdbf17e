/*
 * Holds one featured category assignment record and converts it between a Cursor row, a
 * JSONObject, a Parcel and ContentValues. It has the same six fields and the same conversion code
 * as CategoryAssignment but is a separate type. Incoming data goes through one constructor per
 * source, and getContentValues and writeToParcel produce the outgoing forms, with field names
 * doubling as column names and JSON keys.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CategoryFeaturedAssignment implements DbEntity, Parcelable {

    /**
     * Every field is a nullable reference type, so an absent value is kept distinct from an empty
     * string or 0 through all four conversions.
     */
    public String serverId;
    public String assignedId;
    public String assignedType;
    public String categoryId;
    public Integer deleted;
    public Integer version;

    public CategoryFeaturedAssignment() {}

    /**
     * Assumes the cursor is on a row with all six columns present. Each column goes through isNull
     * before getString or getInt, because getInt yields a primitive and would turn a NULL deleted
     * into a number instead of null.
     */
    public CategoryFeaturedAssignment(Cursor cursor) {
        int idx;

        idx = cursor.getColumnIndex("serverId");
        if (cursor.isNull(idx)) {
            serverId = null;
        } else {
            serverId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("assignedId");
        if (cursor.isNull(idx)) {
            assignedId = null;
        } else {
            assignedId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("assignedType");
        if (cursor.isNull(idx)) {
            assignedType = null;
        } else {
            assignedType = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("categoryId");
        if (cursor.isNull(idx)) {
            categoryId = null;
        } else {
            categoryId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("deleted");
        if (cursor.isNull(idx)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("version");
        if (cursor.isNull(idx)) {
            version = null;
        } else {
            version = cursor.getInt(idx);
        }
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a parcel stores values without
     * names: four strings, then deleted and version as values that may be null.
     */
    public CategoryFeaturedAssignment(Parcel in) {
        this.serverId = in.readString();
        this.assignedId = in.readString();
        this.assignedType = in.readString();
        this.categoryId = in.readString();
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Fields are set only for keys the object contains, so a missing key leaves the field null.
     * optString renders a non-string value as text, so an assignedId of 42 becomes "42". optInt
     * gives 0 when a value cannot be read as a number and truncates decimals, so a version of 2.5
     * becomes 2.
     */
    public CategoryFeaturedAssignment(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = json.optString("serverId");
        }
        if (json.has("assignedId")) {
            this.assignedId = json.optString("assignedId");
        }
        if (json.has("assignedType")) {
            this.assignedType = json.optString("assignedType");
        }
        if (json.has("categoryId")) {
            this.categoryId = json.optString("categoryId");
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Each key is put on every call, using putNull when a field is null. A database write with
        // this map therefore covers all six columns and stores NULL for null fields.
        if (serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (assignedId != null) {
            values.put("assignedId", this.assignedId);
        } else {
            values.putNull("assignedId");
        }
        if (assignedType != null) {
            values.put("assignedType", this.assignedType);
        } else {
            values.putNull("assignedType");
        }
        if (categoryId != null) {
            values.put("categoryId", this.categoryId);
        } else {
            values.putNull("categoryId");
        }
        if (deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }
        if (version != null) {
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

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These writes define the parcel layout that the Parcel constructor reads back. The two
        // writeValue calls tag each Integer with its type so that null is preserved.
        out.writeString(this.serverId);
        out.writeString(this.assignedId);
        out.writeString(this.assignedType);
        out.writeString(this.categoryId);
        out.writeValue(this.deleted);
        out.writeValue(this.version);
    }

    /**
     * Required by Parcelable and found by name at unparcelling time. createFromParcel hands the
     * parcel to the Parcel constructor, and newArray builds a typed array of the given size.
     */
    public static final Parcelable.Creator<CategoryFeaturedAssignment> CREATOR = new Parcelable.Creator<CategoryFeaturedAssignment>() {
        @Override
        public CategoryFeaturedAssignment createFromParcel(Parcel in) {
            return new CategoryFeaturedAssignment(in);
        }

        @Override
        public CategoryFeaturedAssignment[] newArray(int size) {
            return new CategoryFeaturedAssignment[size];
        }
    };
}
