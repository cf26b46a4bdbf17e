/*
 * Holds one treasure hunt goal record of fifteen fields, among them a treasureHuntId, points and x
 * and y coordinates, and converts it between a Cursor row, a JSON object, an Android Parcel and
 * ContentValues for the database. Each form uses the same field names as its columns or keys, and
 * a field not supplied by the source stays null. Unlike TreasureHunt, the Parcel form keeps null
 * Integer and Double values, because writeToParcel and the Parcel constructor pass them through
 * writeValue and readValue. getContentValues writes every column, including explicit NULLs, so it
 * describes the whole row.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TreasureHuntGoal implements DbEntity, Parcelable {

    public String serverId;
    public String beaconId;
    public String codeHash;
    public Integer deleted;
    public String description;
    public String exhibitorId;
    public String link;
    public String name;
    public String placeId;
    public Integer points;
    public String surveyId;
    public String treasureHuntId;
    public Integer version;
    /**
     * Coordinates are read and written as doubles in every form and stay null when the source has
     * no value.
     */
    public Double x;
    public Double y;
    
    /**
     * Leaves every field null, for callers that fill fields by hand before calling
     * getContentValues or writeToParcel.
     */
    public TreasureHuntGoal()
    {
    }

    public TreasureHuntGoal(Cursor cursor)
    {
        // Each column is looked up by name, so the query's column order does not matter, but the
        // cursor must already be positioned on a row. SQL NULL gives a null field rather than 0,
        // 0.0 or an empty string.
        int serverIdIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdIndex))
            serverId = null;
        else
            serverId = cursor.getString(serverIdIndex);
        int beaconIdIndex = cursor.getColumnIndex("beaconId");
        if (cursor.isNull(beaconIdIndex))
            beaconId = null;
        else
            beaconId = cursor.getString(beaconIdIndex);
        int codeHashIndex = cursor.getColumnIndex("codeHash");
        if (cursor.isNull(codeHashIndex))
            codeHash = null;
        else
            codeHash = cursor.getString(codeHashIndex);
        int deletedIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedIndex))
            deleted = null;
        else
            deleted = cursor.getInt(deletedIndex);
        int descriptionIndex = cursor.getColumnIndex("description");
        if (cursor.isNull(descriptionIndex))
            description = null;
        else
            description = cursor.getString(descriptionIndex);
        int exhibitorIdIndex = cursor.getColumnIndex("exhibitorId");
        if (cursor.isNull(exhibitorIdIndex))
            exhibitorId = null;
        else
            exhibitorId = cursor.getString(exhibitorIdIndex);
        int linkIndex = cursor.getColumnIndex("link");
        if (cursor.isNull(linkIndex))
            link = null;
        else
            link = cursor.getString(linkIndex);
        int nameIndex = cursor.getColumnIndex("name");
        if (cursor.isNull(nameIndex))
            name = null;
        else
            name = cursor.getString(nameIndex);
        int placeIdIndex = cursor.getColumnIndex("placeId");
        if (cursor.isNull(placeIdIndex))
            placeId = null;
        else
            placeId = cursor.getString(placeIdIndex);
        // points is read with getInt and stays null for a NULL column, so a goal with no points
        // stored is distinguishable from one worth 0.
        int pointsIndex = cursor.getColumnIndex("points");
        if (cursor.isNull(pointsIndex))
            points = null;
        else
            points = cursor.getInt(pointsIndex);
        int surveyIdIndex = cursor.getColumnIndex("surveyId");
        if (cursor.isNull(surveyIdIndex))
            surveyId = null;
        else
            surveyId = cursor.getString(surveyIdIndex);
        int treasureHuntIdIndex = cursor.getColumnIndex("treasureHuntId");
        if (cursor.isNull(treasureHuntIdIndex))
            treasureHuntId = null;
        else
            treasureHuntId = cursor.getString(treasureHuntIdIndex);
        int versionIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(versionIndex))
            version = null;
        else
            version = cursor.getInt(versionIndex);
        // x and y use getDouble, the only fields in this class read as floating point.
        int xIndex = cursor.getColumnIndex("x");
        if (cursor.isNull(xIndex))
            x = null;
        else
            x = cursor.getDouble(xIndex);
        int yIndex = cursor.getColumnIndex("y");
        if (cursor.isNull(yIndex))
            y = null;
        else
            y = cursor.getDouble(yIndex);
    }

    /**
     * Reads fifteen values in exactly the order writeToParcel writes them. Strings, ints and
     * doubles are interleaved, so swapping two lines on one side makes every later read take the
     * wrong type. Integer and Double fields are read with readValue and may come back null.
     */
    public TreasureHuntGoal(Parcel in) {
        this.serverId = in.readString();
        this.beaconId = in.readString();
        this.codeHash = in.readString();
        // Each readValue matches one writeValue in writeToParcel; a type tag written first tells
        // readValue whether an Integer, a Double or null follows.
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.description = in.readString();
        this.exhibitorId = in.readString();
        this.link = in.readString();
        this.name = in.readString();
        this.placeId = in.readString();
        this.points = (Integer) in.readValue(Integer.class.getClassLoader());
        this.surveyId = in.readString();
        this.treasureHuntId = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
        this.x = (Double) in.readValue(Double.class.getClassLoader());
        this.y = (Double) in.readValue(Double.class.getClassLoader());
    }
    
    /**
     * Keys absent from the object leave their fields null. A present key with a value that is not
     * a number gives 0 through optInt for the Integer fields.
     */
    public TreasureHuntGoal(JSONObject json)
    {
        if(json.has("serverId"))
            serverId = json.optString("serverId");
        if(json.has("beaconId"))
            beaconId = json.optString("beaconId");
        if(json.has("codeHash"))
            codeHash = json.optString("codeHash");
        if(json.has("deleted"))
            deleted = json.optInt("deleted");
        if(json.has("description"))
            description = json.optString("description");
        if(json.has("exhibitorId"))
            exhibitorId = json.optString("exhibitorId");
        if(json.has("link"))
            link = json.optString("link");
        if(json.has("name"))
            name = json.optString("name");
        if(json.has("placeId"))
            placeId = json.optString("placeId");
        if(json.has("points"))
            points = json.optInt("points");
        if(json.has("surveyId"))
            surveyId = json.optString("surveyId");
        if(json.has("treasureHuntId"))
            treasureHuntId = json.optString("treasureHuntId");
        if(json.has("version"))
            version = json.optInt("version");
        // optDouble falls back to NaN, not 0, when the value cannot be read as a number, so x or y
        // can end up NaN rather than null.
        if(json.has("x"))
            x = json.optDouble("x");
        if(json.has("y"))
            y = json.optDouble("y");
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
        if (beaconId != null)
            values.put("beaconId", beaconId);
        else
            values.putNull("beaconId");
        if (codeHash != null)
            values.put("codeHash", codeHash);
        else
            values.putNull("codeHash");
        if (deleted != null)
            values.put("deleted", deleted);
        else
            values.putNull("deleted");
        if (description != null)
            values.put("description", description);
        else
            values.putNull("description");
        if (exhibitorId != null)
            values.put("exhibitorId", exhibitorId);
        else
            values.putNull("exhibitorId");
        if (link != null)
            values.put("link", link);
        else
            values.putNull("link");
        if (name != null)
            values.put("name", name);
        else
            values.putNull("name");
        if (placeId != null)
            values.put("placeId", placeId);
        else
            values.putNull("placeId");
        if (points != null)
            values.put("points", points);
        else
            values.putNull("points");
        if (surveyId != null)
            values.put("surveyId", surveyId);
        else
            values.putNull("surveyId");
        if (treasureHuntId != null)
            values.put("treasureHuntId", treasureHuntId);
        else
            values.putNull("treasureHuntId");
        if (version != null)
            values.put("version", version);
        else
            values.putNull("version");
        // A NaN coming from the JSON constructor is not null, so it is put as a double rather than
        // as NULL.
        if (x != null)
            values.put("x", x);
        else
            values.putNull("x");
        if (y != null)
            values.put("y", y);
        else
            values.putNull("y");
        return values;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order and the write method of each line must match the Parcel constructor field for
        // field. writeValue adds a type tag before each Integer and Double, which costs a few
        // bytes over writeInt or writeDouble but keeps null distinct from 0.
        out.writeString(serverId);
        out.writeString(beaconId);
        out.writeString(codeHash);
        // With deleted null only the null tag is written, and readValue returns null for it, where
        // TreasureHunt would read back 0.
        out.writeValue(deleted);
        out.writeString(description);
        out.writeString(exhibitorId);
        out.writeString(link);
        out.writeString(name);
        out.writeString(placeId);
        out.writeValue(points);
        out.writeString(surveyId);
        out.writeString(treasureHuntId);
        out.writeValue(version);
        out.writeValue(x);
        out.writeValue(y);
    }
    
    /**
     * Android reads this static field to rebuild goals from a Parcel; createFromParcel hands the
     * parcel to the Parcel constructor, and newArray supplies typed arrays for parceled lists and
     * arrays.
     */
    public static final Parcelable.Creator<TreasureHuntGoal> CREATOR = new Parcelable.Creator<TreasureHuntGoal>() {
        public TreasureHuntGoal createFromParcel(Parcel in) {
            return new TreasureHuntGoal(in);
        }

        public TreasureHuntGoal[] newArray(int size) {
            return new TreasureHuntGoal[size];
        }
    };
}
