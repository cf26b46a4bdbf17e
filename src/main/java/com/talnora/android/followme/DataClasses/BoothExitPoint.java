/*
 * Holds one booth exit point record as nullable fields and converts it between a database Cursor
 * row, a JSONObject and an Android Parcel, and into ContentValues for writing to the database.
 * Each source has its own constructor, and getContentValues and writeToParcel produce the outgoing
 * forms. The Parcel constructor and writeToParcel must agree on field order. The column names and
 * JSON keys are the field names, so renaming a field means changing every matching string in the
 * file.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BoothExitPoint implements DbEntity, Parcelable {

    /**
     * Boxed types are used throughout so that a missing value stays null instead of turning into 0
     * or 0.0, and each constructor and writer keeps that distinction.
     */
    public String serverId;
    public String boothId;
    public Integer deleted;
    public Integer version;
    public Double x;
    public Double y;

    public BoothExitPoint() {}

    /**
     * Reads the current row, so the cursor must already sit on a row that has all six columns.
     * Each column is tested with isNull first because getInt and getDouble return primitives and
     * cannot yield null; the check keeps a NULL x as null rather than a number.
     */
    public BoothExitPoint(Cursor cursor) {
        int idx;

        idx = cursor.getColumnIndex("serverId");
        if (cursor.isNull(idx)) {
            serverId = null;
        } else {
            serverId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("boothId");
        if (cursor.isNull(idx)) {
            boothId = null;
        } else {
            boothId = cursor.getString(idx);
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
        idx = cursor.getColumnIndex("x");
        if (cursor.isNull(idx)) {
            x = null;
        } else {
            x = cursor.getDouble(idx);
        }
        idx = cursor.getColumnIndex("y");
        if (cursor.isNull(idx)) {
            y = null;
        } else {
            y = cursor.getDouble(idx);
        }
    }

    public BoothExitPoint(Parcel in) {
        this.serverId = in.readString();
        this.boothId = in.readString();
        // readValue reads the type tag that writeValue wrote, so a null written by writeToParcel
        // comes back as null. These four reads must stay in the same order as the four writeValue
        // calls.
        this.deleted = (Integer) in.readValue(null);
        this.version = (Integer) in.readValue(null);
        this.x = (Double) in.readValue(null);
        this.y = (Double) in.readValue(null);
    }

    /**
     * Only keys present in the object are copied, and absent keys leave the field null. A key that
     * is present but not numeric gives optInt's 0 or optDouble's NaN, so an x of "abc" becomes NaN
     * rather than null.
     */
    public BoothExitPoint(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = json.optString("serverId");
        }
        if (json.has("boothId")) {
            this.boothId = json.optString("boothId");
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
        if (json.has("x")) {
            this.x = json.optDouble("x");
        }
        if (json.has("y")) {
            this.y = json.optDouble("y");
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Every column is always written, with putNull for null fields. A row written from this
        // map therefore sets all six columns, NULLs included, rather than leaving stored values
        // untouched.
        if (serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (boothId != null) {
            values.put("boothId", this.boothId);
        } else {
            values.putNull("boothId");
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
        if (x != null) {
            values.put("x", this.x);
        } else {
            values.putNull("x");
        }
        if (y != null) {
            values.put("y", this.y);
        } else {
            values.putNull("y");
        }

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the format that the Parcel constructor reads back: two strings,
        // then four nullable values.
        out.writeString(this.serverId);
        out.writeString(this.boothId);
        out.writeValue(this.deleted);
        out.writeValue(this.version);
        out.writeValue(this.x);
        out.writeValue(this.y);
    }

    public static final Parcelable.Creator<BoothExitPoint> CREATOR = new Parcelable.Creator<BoothExitPoint>() {
        @Override
        public BoothExitPoint createFromParcel(Parcel in) {
            return new BoothExitPoint(in);
        }

        @Override
        public BoothExitPoint[] newArray(int size) {
            return new BoothExitPoint[size];
        }
    };
}
