/*
 * Holds one category record as nullable fields and moves it between a database Cursor row, a
 * JSONObject, an Android Parcel, and ContentValues for database writes. Each incoming form has its
 * own constructor and each outgoing form its own method. All of them use the same fourteen names,
 * which are also the column names and JSON keys. The Parcel constructor and writeToParcel share a
 * fixed field order, so adding a field means adding it at the same position in both, as well as to
 * the cursor, JSON and ContentValues code.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Category implements DbEntity, Parcelable {

    /**
     * String fields hold text columns and Integer fields hold integer columns. Both are nullable
     * so that an absent value is kept apart from an empty string or 0.
     */
    public String serverId;
    public String categoryType;
    public Integer color;
    public Integer deleted;
    public String description;
    public Integer hidden;
    public Integer hierarchyPosition;
    public Integer itemCount;
    public Integer lowerHierarchyTest;
    public String name;
    public String parentId;
    public String sortText;
    public Integer upperHierarchyTest;
    public Integer version;

    public Category() {}

    /**
     * Expects the cursor to sit on a row containing all fourteen columns. Each column is checked
     * with isNull before reading because getInt returns a primitive and cannot report NULL. With
     * the check, a NULL color stays null instead of becoming a number.
     */
    public Category(Cursor cursor) {
        int idx;

        idx = cursor.getColumnIndex("serverId");
        if (cursor.isNull(idx)) {
            serverId = null;
        } else {
            serverId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("categoryType");
        if (cursor.isNull(idx)) {
            categoryType = null;
        } else {
            categoryType = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("color");
        if (cursor.isNull(idx)) {
            color = null;
        } else {
            color = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("deleted");
        if (cursor.isNull(idx)) {
            deleted = null;
        } else {
            deleted = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("description");
        if (cursor.isNull(idx)) {
            description = null;
        } else {
            description = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("hidden");
        if (cursor.isNull(idx)) {
            hidden = null;
        } else {
            hidden = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("hierarchyPosition");
        if (cursor.isNull(idx)) {
            hierarchyPosition = null;
        } else {
            hierarchyPosition = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("itemCount");
        if (cursor.isNull(idx)) {
            itemCount = null;
        } else {
            itemCount = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("lowerHierarchyTest");
        if (cursor.isNull(idx)) {
            lowerHierarchyTest = null;
        } else {
            lowerHierarchyTest = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("name");
        if (cursor.isNull(idx)) {
            name = null;
        } else {
            name = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("parentId");
        if (cursor.isNull(idx)) {
            parentId = null;
        } else {
            parentId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("sortText");
        if (cursor.isNull(idx)) {
            sortText = null;
        } else {
            sortText = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("upperHierarchyTest");
        if (cursor.isNull(idx)) {
            upperHierarchyTest = null;
        } else {
            upperHierarchyTest = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("version");
        if (cursor.isNull(idx)) {
            version = null;
        } else {
            version = cursor.getInt(idx);
        }
    }

    /**
     * Reads alternate between readString and readValue in exactly the order writeToParcel uses:
     * two strings, two values, a string, four values, three strings, then two values. Reading one
     * field out of order would shift every later field.
     */
    public Category(Parcel in) {
        this.serverId = in.readString();
        this.categoryType = in.readString();
        // readValue restores the type that writeValue recorded, including null, and uses the
        // Integer class loader to resolve the stored value.
        this.color = (Integer) in.readValue(Integer.class.getClassLoader());
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.description = in.readString();
        this.hidden = (Integer) in.readValue(Integer.class.getClassLoader());
        this.hierarchyPosition = (Integer) in.readValue(Integer.class.getClassLoader());
        this.itemCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lowerHierarchyTest = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.parentId = in.readString();
        this.sortText = in.readString();
        this.upperHierarchyTest = (Integer) in.readValue(Integer.class.getClassLoader());
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Copies only keys that exist in the object, so fields for absent keys stay null. For a
     * present key, optString turns non-string values into text, so a numeric parentId of 12
     * becomes "12". optInt truncates numbers and falls back to 0 when the value cannot be read as
     * a number, so an itemCount of 3.7 becomes 3 and a hidden of "yes" becomes 0.
     */
    public Category(JSONObject json) {
        if (json.has("serverId")) {
            this.serverId = json.optString("serverId");
        }
        if (json.has("categoryType")) {
            this.categoryType = json.optString("categoryType");
        }
        if (json.has("color")) {
            this.color = json.optInt("color");
        }
        if (json.has("deleted")) {
            this.deleted = json.optInt("deleted");
        }
        if (json.has("description")) {
            this.description = json.optString("description");
        }
        if (json.has("hidden")) {
            this.hidden = json.optInt("hidden");
        }
        if (json.has("hierarchyPosition")) {
            this.hierarchyPosition = json.optInt("hierarchyPosition");
        }
        if (json.has("itemCount")) {
            this.itemCount = json.optInt("itemCount");
        }
        if (json.has("lowerHierarchyTest")) {
            this.lowerHierarchyTest = json.optInt("lowerHierarchyTest");
        }
        if (json.has("name")) {
            this.name = json.optString("name");
        }
        if (json.has("parentId")) {
            this.parentId = json.optString("parentId");
        }
        if (json.has("sortText")) {
            this.sortText = json.optString("sortText");
        }
        if (json.has("upperHierarchyTest")) {
            this.upperHierarchyTest = json.optInt("upperHierarchyTest");
        }
        if (json.has("version")) {
            this.version = json.optInt("version");
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Each of the fourteen keys is always put, with putNull for null fields. An insert or
        // update with this map therefore sets every column and writes NULL where a field is null
        // instead of skipping it.
        if (serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }
        if (categoryType != null) {
            values.put("categoryType", this.categoryType);
        } else {
            values.putNull("categoryType");
        }
        if (color != null) {
            values.put("color", this.color);
        } else {
            values.putNull("color");
        }
        if (deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }
        if (description != null) {
            values.put("description", this.description);
        } else {
            values.putNull("description");
        }
        if (hidden != null) {
            values.put("hidden", this.hidden);
        } else {
            values.putNull("hidden");
        }
        if (hierarchyPosition != null) {
            values.put("hierarchyPosition", this.hierarchyPosition);
        } else {
            values.putNull("hierarchyPosition");
        }
        if (itemCount != null) {
            values.put("itemCount", this.itemCount);
        } else {
            values.putNull("itemCount");
        }
        if (lowerHierarchyTest != null) {
            values.put("lowerHierarchyTest", this.lowerHierarchyTest);
        } else {
            values.putNull("lowerHierarchyTest");
        }
        if (name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }
        if (parentId != null) {
            values.put("parentId", this.parentId);
        } else {
            values.putNull("parentId");
        }
        if (sortText != null) {
            values.put("sortText", this.sortText);
        } else {
            values.putNull("sortText");
        }
        if (upperHierarchyTest != null) {
            values.put("upperHierarchyTest", this.upperHierarchyTest);
        } else {
            values.putNull("upperHierarchyTest");
        }
        if (version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }

        return values;
    }

    /**
     * Returns 0 because no field is a file descriptor, which is the only content flag Parcelable
     * defines.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel format that Category(Parcel) reads. Strings go through
        // writeString and Integer fields through writeValue, which records a type tag so that a
        // null Integer can be written and read back.
        out.writeString(this.serverId);
        out.writeString(this.categoryType);
        out.writeValue(this.color);
        out.writeValue(this.deleted);
        out.writeString(this.description);
        out.writeValue(this.hidden);
        out.writeValue(this.hierarchyPosition);
        out.writeValue(this.itemCount);
        out.writeValue(this.lowerHierarchyTest);
        out.writeString(this.name);
        out.writeString(this.parentId);
        out.writeString(this.sortText);
        out.writeValue(this.upperHierarchyTest);
        out.writeValue(this.version);
    }

    /**
     * The platform finds this static CREATOR field by name to rebuild Category objects from a
     * parcel. createFromParcel delegates to the Parcel constructor, and newArray supplies arrays
     * of the right type.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
