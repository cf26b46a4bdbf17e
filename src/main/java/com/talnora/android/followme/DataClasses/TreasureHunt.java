/*
 * Holds one treasure hunt record and converts it between four forms: a database row read through a
 * Cursor, a JSON object, an Android Parcel, and ContentValues for writing back to the database.
 * Every form uses the same seven field names as its columns or keys. Cursor and JSON input leave a
 * field null when the value is SQL NULL or the key is absent. The Parcel form cannot carry null
 * for the three Integer fields, so those come back as 0 after a round trip.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TreasureHunt implements DbEntity, Parcelable {

    public String serverId;
    public Integer deleted;
    public String name;
    public Integer pointsRequired;
    public String surveyId;
    public String template;
    public Integer version;
    
    /**
     * Leaves every field null, for callers that set fields by hand before calling getContentValues
     * or writeToParcel.
     */
    public TreasureHunt()
    {
    }

    public TreasureHunt(Cursor cursor)
    {
        // Each column is found by name, so the column order of the query does not matter, but the
        // cursor must already be positioned on a row. SQL NULL gives a null field rather than 0 or
        // an empty string.
        int serverIdIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdIndex))
            serverId = null;
        else
            serverId = cursor.getString(serverIdIndex);
        int deletedIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedIndex))
            deleted = null;
        else
            deleted = cursor.getInt(deletedIndex);
        int nameIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(nameIndex))
            name = null;
        else
            name = cursor.getString(nameIndex);
        int pointsRequiredIndex = cursor.getColumnIndex("pointsRequired");
        if (cursor.isNull(pointsRequiredIndex))
            pointsRequired = null;
        else
            pointsRequired = cursor.getInt(pointsRequiredIndex);
        int surveyIdIndex = cursor.getColumnIndex("surveyId");
        if (cursor.isNull(surveyIdIndex))
            surveyId = null;
        else
            surveyId = cursor.getString(surveyIdIndex);
        int templateIndex = cursor.getColumnIndex("template");
        if (cursor.isNull(templateIndex))
            template = null;
        else
            template = cursor.getString(templateIndex);
        int versionIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(versionIndex))
            version = null;
        else
            version = cursor.getInt(versionIndex);
    }

    /**
     * Reads in the same order writeToParcel writes. The Integer fields come back through readInt,
     * so a field that was null when written arrives as 0: deleted null is written as 0 and read as
     * 0.
     */
    public TreasureHunt(Parcel in) {
        this.serverId = in.readString();
        this.deleted = in.readInt();
        this.name = in.readString();
        this.pointsRequired = in.readInt();
        this.surveyId = in.readString();
        this.template = in.readString();
        this.version = in.readInt();
    }
    
    /**
     * A key missing from the object leaves its field null. A present key whose value cannot be
     * read as a number gives 0 for the Integer fields, since optInt falls back to 0.
     */
    public TreasureHunt(JSONObject json)
    {
        if(json.has("serverId"))
            serverId = json.optString("serverId");
        if(json.has("deleted"))
            deleted = json.optInt("deleted");
        if(json.has("name"))
            name = json.optString("name");
        if(json.has("pointsRequired"))
            pointsRequired = json.optInt("pointsRequired");
        if(json.has("surveyId"))
            surveyId = json.optString("surveyId");
        if(json.has("template"))
            template = json.optString("template");
        if(json.has("version"))
            version = json.optInt("version");
    }

    /**
     * Every column is put, with putNull for null fields, so an update built from these values sets
     * unset fields to NULL in the row instead of keeping the stored value.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (serverId != null)
            values.put("serverId", serverId);
        else
            values.putNull("serverId");
        if (deleted != null)
            values.put("deleted", deleted);
        else
            values.putNull("deleted");
        if (name != null)
            values.put("name", name);
        else
            values.putNull("name");
        if (pointsRequired != null)
            values.put("pointsRequired", pointsRequired);
        else
            values.putNull("pointsRequired");
        if (surveyId != null)
            values.put("surveyId", surveyId);
        else
            values.putNull("surveyId");
        if (template != null)
            values.put("template", template);
        else
            values.putNull("template");
        if (version != null)
            values.put("version", version);
        else
            values.putNull("version");
        return values;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverId);
        // writeInt takes a primitive, so null is replaced by 0 here, and the matching readInt
        // cannot tell the two apart.
        out.writeInt(deleted != null ? deleted : 0);
        out.writeString(name);
        out.writeInt(pointsRequired != null ? pointsRequired : 0);
        out.writeString(surveyId);
        out.writeString(template);
        out.writeInt(version != null ? version : 0);
    }
    
    /**
     * Android reads this static field to rebuild instances from a Parcel; createFromParcel hands
     * the parcel to the Parcel constructor, and newArray supplies typed arrays for parceled lists
     * and arrays.
     */
    public static final Parcelable.Creator<TreasureHunt> CREATOR = new Parcelable.Creator<TreasureHunt>() {
        public TreasureHunt createFromParcel(Parcel in) {
            return new TreasureHunt(in);
        }

        public TreasureHunt[] newArray(int size) {
            return new TreasureHunt[size];
        }
    };
}
