/*
 * Holds one point record that ties actualCoordinateX and actualCoordinateY to mapCoordinateX and
 * mapCoordinateY under a placeId, with serverId, deleted and version. It converts the record
 * between an SQLite cursor row, a JSON object, ContentValues for database writes and an Android
 * Parcel, using the field names as columns and keys throughout. The actual coordinates are Doubles
 * while the map coordinates are Strings on every path. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlaceGpsPoint implements DbEntity, Parcelable {

    public String serverId;
    /**
     * actualCoordinateX and actualCoordinateY are boxed Doubles, so an unknown coordinate stays
     * null rather than reading as 0.0.
     */
    public Double actualCoordinateX;
    public Double actualCoordinateY;
    public Integer deleted;
    /**
     * mapCoordinateX and mapCoordinateY are Strings on every path: cursor getString, JSON
     * optString, ContentValues put and Parcel writeString. A numeric map coordinate is therefore
     * held as text.
     */
    public String mapCoordinateX;
    public String mapCoordinateY;
    public String placeId;
    public Integer version;

    /**
     * Android rebuilds a PlaceGpsPoint through createFromParcel, which depends on the Parcel
     * constructor reading fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<PlaceGpsPoint> CREATOR = new Parcelable.Creator<PlaceGpsPoint>() {
        public PlaceGpsPoint createFromParcel(Parcel in) {
            return new PlaceGpsPoint(in);
        }

        public PlaceGpsPoint[] newArray(int size) {
            return new PlaceGpsPoint[size];
        }
    };

    public PlaceGpsPoint() {

    }

    /**
     * Reads the cursor's current row. All eight columns must be selected, since getColumnIndex
     * gives -1 for a missing one. The isNull tests keep SQL NULL as null, where getDouble or
     * getInt would give 0.
     */
    public PlaceGpsPoint(Cursor cursor) {
        int index = cursor.getColumnIndex("serverId");
        if (cursor.isNull(index)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(index);
        }

        index = cursor.getColumnIndex("actualCoordinateX");
        if (cursor.isNull(index)) {
            this.actualCoordinateX = null;
        } else {
            this.actualCoordinateX = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("actualCoordinateY");
        if (cursor.isNull(index)) {
            this.actualCoordinateY = null;
        } else {
            this.actualCoordinateY = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("deleted");
        if (cursor.isNull(index)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("mapCoordinateX");
        if (cursor.isNull(index)) {
            this.mapCoordinateX = null;
        } else {
            this.mapCoordinateX = cursor.getString(index);
        }

        index = cursor.getColumnIndex("mapCoordinateY");
        if (cursor.isNull(index)) {
            this.mapCoordinateY = null;
        } else {
            this.mapCoordinateY = cursor.getString(index);
        }

        index = cursor.getColumnIndex("placeId");
        if (cursor.isNull(index)) {
            this.placeId = null;
        } else {
            this.placeId = cursor.getString(index);
        }

        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }
    }

    /**
     * Reads must follow the order and types of writeToParcel exactly. A null coordinate or number
     * stays null after a round trip.
     */
    public PlaceGpsPoint(Parcel in) {
        this.serverId = in.readString();
        // readValue(null) works because Parcel decodes Double and Integer without a class loader.
        this.actualCoordinateX = (Double) in.readValue(null);
        this.actualCoordinateY = (Double) in.readValue(null);
        this.deleted = (Integer) in.readValue(null);
        this.mapCoordinateX = in.readString();
        this.mapCoordinateY = in.readString();
        this.placeId = in.readString();
        this.version = (Integer) in.readValue(null);
    }

	/**
	 * A key absent from data leaves its field null. The opt getters coerce by field type. For
	 * example, {"mapCoordinateX":12.5} stores the text "12.5", while {"actualCoordinateX":"12.5"}
	 * stores the Double 12.5. A non-numeric actual coordinate becomes NaN, and a non-numeric
	 * deleted or version becomes 0.
	 */
	public PlaceGpsPoint(JSONObject data) {
        if ( data.has("serverId") ) {
            this.serverId = data.optString("serverId");
        }
        if ( data.has("actualCoordinateX") ) {
            this.actualCoordinateX = data.optDouble("actualCoordinateX");
        }
        if ( data.has("actualCoordinateY") ) {
            this.actualCoordinateY = data.optDouble("actualCoordinateY");
        }
        if ( data.has("deleted") ) {
            this.deleted = data.optInt("deleted");
        }
        if ( data.has("mapCoordinateX") ) {
            this.mapCoordinateX = data.optString("mapCoordinateX");
        }
        if ( data.has("mapCoordinateY") ) {
            this.mapCoordinateY = data.optString("mapCoordinateY");
        }
        if ( data.has("placeId") ) {
            this.placeId = data.optString("placeId");
        }
        if ( data.has("version") ) {
            this.version = data.optInt("version");
        }
	}

    @Override
    public ContentValues getContentValues() {
        // Null fields go in through putNull, so all eight keys are always present. An update with
        // these values sets such a column to NULL.
        ContentValues values = new ContentValues();

        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }

        if (this.actualCoordinateX != null) {
            values.put("actualCoordinateX", this.actualCoordinateX);
        } else {
            values.putNull("actualCoordinateX");
        }

        if (this.actualCoordinateY != null) {
            values.put("actualCoordinateY", this.actualCoordinateY);
        } else {
            values.putNull("actualCoordinateY");
        }

        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }

        if (this.mapCoordinateX != null) {
            values.put("mapCoordinateX", this.mapCoordinateX);
        } else {
            values.putNull("mapCoordinateX");
        }

        if (this.mapCoordinateY != null) {
            values.put("mapCoordinateY", this.mapCoordinateY);
        } else {
            values.putNull("mapCoordinateY");
        }

        if (this.placeId != null) {
            values.put("placeId", this.placeId);
        } else {
            values.putNull("placeId");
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
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * actualCoordinateX, actualCoordinateY, deleted and version are written with writeValue, so
     * any field, numeric or String, may be null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);
        out.writeValue(this.actualCoordinateX);
        out.writeValue(this.actualCoordinateY);
        out.writeValue(this.deleted);
        out.writeString(this.mapCoordinateX);
        out.writeString(this.mapCoordinateY);
        out.writeString(this.placeId);
        // version is the last value written and the last read by the Parcel constructor. A field
        // added here must be read in the same position there.
        out.writeValue(this.version);
    }
}
