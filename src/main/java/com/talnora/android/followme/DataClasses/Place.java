/*
 * Holds one place record of twenty-one nullable String, Integer and Double fields. It converts the
 * record between an SQLite cursor row, a JSON object, ContentValues for database writes and an
 * Android Parcel. The field names serve as cursor columns, JSON keys and ContentValues keys alike,
 * so a row stored from getContentValues reads back through the cursor constructor with the same
 * values. The Parcel holds the fields as an unlabelled sequence, so writeToParcel and the Parcel
 * constructor must list them in one shared order with matching types. Adding a field therefore
 * means touching all four conversions and both Parcel methods.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Place implements DbEntity, Parcelable {

    /**
     * The Integer and Double fields are boxed so that a missing value can stay null through the
     * cursor, ContentValues and Parcel paths instead of collapsing to 0.
     */
    public String serverId;
    public Integer backgroundColor;
    public String backgroundImage;
    public Double backgroundImageScale;
    public Integer backgroundRequired;
    public String contentType;
    public Integer deleted;
    public Double equatorialCorrection;
    public Double height;
    public Integer locationTechnology;
    public Double maxZoom;
    public Double minZoom;
    public String name;
    public Double offsetX;
    public Double offsetY;
    public String parentId;
    public Double scale;
    public String sortText;
    public String type;
    public Integer version;
    public Double width;

    /**
     * Android calls createFromParcel to rebuild a Place, and newArray to size arrays of them. Both
     * rely on the Parcel constructor matching writeToParcel field for field.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Leaves all twenty-one fields null. Because the fields are public, they can be assigned
     * directly before getContentValues or writeToParcel is called.
     */
    public Place() {

    }

    /**
     * Reads the cursor's current row, so the cursor must already be moved to a valid position.
     * getColumnIndex returns -1 for a column the query did not select, so every one of the
     * twenty-one columns must be in the projection.
     */
    public Place(Cursor cursor) {
        // Each block below follows one pattern: look up the column by field name, then store null
        // for SQL NULL or the typed value otherwise.
        int index = cursor.getColumnIndex("serverId");
        if (cursor.isNull(index)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(index);
        }

        index = cursor.getColumnIndex("backgroundColor");
        // The isNull test matters for the Integer and Double columns. An SQLite cursor's getInt
        // returns 0 for NULL, which a caller could not tell from a stored 0.
        if (cursor.isNull(index)) {
            this.backgroundColor = null;
        } else {
            this.backgroundColor = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("backgroundImage");
        if (cursor.isNull(index)) {
            this.backgroundImage = null;
        } else {
            this.backgroundImage = cursor.getString(index);
        }

        index = cursor.getColumnIndex("backgroundImageScale");
        if (cursor.isNull(index)) {
            this.backgroundImageScale = null;
        } else {
            // getDouble likewise yields 0.0 for NULL, so backgroundImageScale and the other Double
            // columns need the same isNull test.
            this.backgroundImageScale = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("backgroundRequired");
        if (cursor.isNull(index)) {
            this.backgroundRequired = null;
        } else {
            this.backgroundRequired = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("contentType");
        if (cursor.isNull(index)) {
            this.contentType = null;
        } else {
            this.contentType = cursor.getString(index);
        }

        index = cursor.getColumnIndex("deleted");
        if (cursor.isNull(index)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("equatorialCorrection");
        if (cursor.isNull(index)) {
            this.equatorialCorrection = null;
        } else {
            this.equatorialCorrection = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("height");
        if (cursor.isNull(index)) {
            this.height = null;
        } else {
            this.height = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("locationTechnology");
        if (cursor.isNull(index)) {
            this.locationTechnology = null;
        } else {
            this.locationTechnology = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("maxZoom");
        if (cursor.isNull(index)) {
            this.maxZoom = null;
        } else {
            this.maxZoom = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("minZoom");
        if (cursor.isNull(index)) {
            this.minZoom = null;
        } else {
            this.minZoom = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("name");
        if (cursor.isNull(index)) {
            this.name = null;
        } else {
            this.name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("offsetX");
        if (cursor.isNull(index)) {
            this.offsetX = null;
        } else {
            this.offsetX = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("offsetY");
        if (cursor.isNull(index)) {
            this.offsetY = null;
        } else {
            this.offsetY = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("parentId");
        if (cursor.isNull(index)) {
            this.parentId = null;
        } else {
            this.parentId = cursor.getString(index);
        }

        index = cursor.getColumnIndex("scale");
        if (cursor.isNull(index)) {
            this.scale = null;
        } else {
            this.scale = cursor.getDouble(index);
        }

        index = cursor.getColumnIndex("sortText");
        if (cursor.isNull(index)) {
            this.sortText = null;
        } else {
            this.sortText = cursor.getString(index);
        }

        index = cursor.getColumnIndex("type");
        if (cursor.isNull(index)) {
            this.type = null;
        } else {
            this.type = cursor.getString(index);
        }

        index = cursor.getColumnIndex("version");
        if (cursor.isNull(index)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("width");
        if (cursor.isNull(index)) {
            this.width = null;
        } else {
            this.width = cursor.getDouble(index);
        }
    }

    /**
     * Reads must follow the order and types of writeToParcel exactly. For example, reading readInt
     * where a double was written shifts every later field. Numeric fields are read with readValue,
     * so a null written by writeToParcel comes back as null.
     */
    public Place(Parcel in) {
        this.serverId = in.readString();
        // readValue(null) suffices because Parcel decodes Integer and Double values without a
        // class loader.
        this.backgroundColor = (Integer) in.readValue(null);
        this.backgroundImage = in.readString();
        this.backgroundImageScale = (Double) in.readValue(null);
        this.backgroundRequired = (Integer) in.readValue(null);
        this.contentType = in.readString();
        this.deleted = (Integer) in.readValue(null);
        this.equatorialCorrection = (Double) in.readValue(null);
        this.height = (Double) in.readValue(null);
        this.locationTechnology = (Integer) in.readValue(null);
        this.maxZoom = (Double) in.readValue(null);
        this.minZoom = (Double) in.readValue(null);
        this.name = in.readString();
        this.offsetX = (Double) in.readValue(null);
        this.offsetY = (Double) in.readValue(null);
        this.parentId = in.readString();
        this.scale = (Double) in.readValue(null);
        this.sortText = in.readString();
        this.type = in.readString();
        this.version = (Integer) in.readValue(null);
        this.width = (Double) in.readValue(null);
    }

	/**
	 * A key absent from data leaves its field null, so a partial JSON object fills only the fields
	 * it names. The opt getters coerce values. For example, {"width":"12.5"} sets width to 12.5,
	 * {"backgroundColor":3.9} sets backgroundColor to 3, and a value optDouble cannot read as a
	 * number yields NaN rather than null.
	 */
	public Place(JSONObject data) {
        if ( data.has("serverId") ) {
            this.serverId = data.optString("serverId");
        }
        if ( data.has("backgroundColor") ) {
            this.backgroundColor = data.optInt("backgroundColor");
        }
        if ( data.has("backgroundImage") ) {
            this.backgroundImage = data.optString("backgroundImage");
        }
        if ( data.has("backgroundImageScale") ) {
            this.backgroundImageScale = data.optDouble("backgroundImageScale");
        }
        if ( data.has("backgroundRequired") ) {
            this.backgroundRequired = data.optInt("backgroundRequired");
        }
        if ( data.has("contentType") ) {
            this.contentType = data.optString("contentType");
        }
        if ( data.has("deleted") ) {
            this.deleted = data.optInt("deleted");
        }
        if ( data.has("equatorialCorrection") ) {
            this.equatorialCorrection = data.optDouble("equatorialCorrection");
        }
        if ( data.has("height") ) {
            this.height = data.optDouble("height");
        }
        if ( data.has("locationTechnology") ) {
            this.locationTechnology = data.optInt("locationTechnology");
        }
        if ( data.has("maxZoom") ) {
            this.maxZoom = data.optDouble("maxZoom");
        }
        if ( data.has("minZoom") ) {
            this.minZoom = data.optDouble("minZoom");
        }
        // optString turns a non-string value into its text, so {"name":42} stores "42".
        if ( data.has("name") ) {
            this.name = data.optString("name");
        }
        if ( data.has("offsetX") ) {
            this.offsetX = data.optDouble("offsetX");
        }
        if ( data.has("offsetY") ) {
            this.offsetY = data.optDouble("offsetY");
        }
        if ( data.has("parentId") ) {
            this.parentId = data.optString("parentId");
        }
        if ( data.has("scale") ) {
            this.scale = data.optDouble("scale");
        }
        if ( data.has("sortText") ) {
            this.sortText = data.optString("sortText");
        }
        if ( data.has("type") ) {
            this.type = data.optString("type");
        }
        if ( data.has("version") ) {
            this.version = data.optInt("version");
        }
        if ( data.has("width") ) {
            this.width = data.optDouble("width");
        }
	}

    @Override
    public ContentValues getContentValues() {
        // Every one of the twenty-one keys is added, null fields through putNull. An update built
        // from these values therefore writes NULL over such a column instead of leaving its old
        // contents.
        ContentValues values = new ContentValues();

        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }

        // The put overload is picked by the field's declared type, so backgroundColor goes in as
        // an Integer, backgroundImageScale as a Double and backgroundImage as a String.
        if (this.backgroundColor != null) {
            values.put("backgroundColor", this.backgroundColor);
        } else {
            values.putNull("backgroundColor");
        }

        if (this.backgroundImage != null) {
            values.put("backgroundImage", this.backgroundImage);
        } else {
            values.putNull("backgroundImage");
        }

        if (this.backgroundImageScale != null) {
            values.put("backgroundImageScale", this.backgroundImageScale);
        } else {
            values.putNull("backgroundImageScale");
        }

        if (this.backgroundRequired != null) {
            values.put("backgroundRequired", this.backgroundRequired);
        } else {
            values.putNull("backgroundRequired");
        }

        if (this.contentType != null) {
            values.put("contentType", this.contentType);
        } else {
            values.putNull("contentType");
        }

        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }

        if (this.equatorialCorrection != null) {
            values.put("equatorialCorrection", this.equatorialCorrection);
        } else {
            values.putNull("equatorialCorrection");
        }

        if (this.height != null) {
            values.put("height", this.height);
        } else {
            values.putNull("height");
        }

        if (this.locationTechnology != null) {
            values.put("locationTechnology", this.locationTechnology);
        } else {
            values.putNull("locationTechnology");
        }

        if (this.maxZoom != null) {
            values.put("maxZoom", this.maxZoom);
        } else {
            values.putNull("maxZoom");
        }

        if (this.minZoom != null) {
            values.put("minZoom", this.minZoom);
        } else {
            values.putNull("minZoom");
        }

        if (this.name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }

        if (this.offsetX != null) {
            values.put("offsetX", this.offsetX);
        } else {
            values.putNull("offsetX");
        }

        if (this.offsetY != null) {
            values.put("offsetY", this.offsetY);
        } else {
            values.putNull("offsetY");
        }

        if (this.parentId != null) {
            values.put("parentId", this.parentId);
        } else {
            values.putNull("parentId");
        }

        if (this.scale != null) {
            values.put("scale", this.scale);
        } else {
            values.putNull("scale");
        }

        if (this.sortText != null) {
            values.put("sortText", this.sortText);
        } else {
            values.putNull("sortText");
        }

        if (this.type != null) {
            values.put("type", this.type);
        } else {
            values.putNull("type");
        }

        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }

        // width is the last key here and the last column read in the cursor constructor. The key
        // names in both methods must stay spelled the same for a stored row to read back.
        if (this.width != null) {
            values.put("width", this.width);
        } else {
            values.putNull("width");
        }

        return values;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Writes must stay in the same order and types as the Parcel constructor reads them. The
     * Integer and Double fields are written with writeValue, so any field, numeric or String,
     * may be null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverId);
        out.writeValue(this.backgroundColor);
        out.writeString(this.backgroundImage);
        out.writeValue(this.backgroundImageScale);
        out.writeValue(this.backgroundRequired);
        out.writeString(this.contentType);
        out.writeValue(this.deleted);
        out.writeValue(this.equatorialCorrection);
        out.writeValue(this.height);
        out.writeValue(this.locationTechnology);
        out.writeValue(this.maxZoom);
        out.writeValue(this.minZoom);
        out.writeString(this.name);
        out.writeValue(this.offsetX);
        out.writeValue(this.offsetY);
        out.writeString(this.parentId);
        out.writeValue(this.scale);
        out.writeString(this.sortText);
        out.writeString(this.type);
        out.writeValue(this.version);
        // width is written last and read last. A field appended here must also be read at the end
        // of the Parcel constructor, with readValue if it is numeric.
        out.writeValue(this.width);
    }
}
