/*
 * Holds five nullable fields (serverId, deleted, eventId, trackId, version) and moves them between
 * four forms: a database Cursor row, a Parcel, a JSONObject and ContentValues. The two Integer
 * fields are boxed, so null can stay apart from 0 where each API allows it. A Parcel carries no
 * field names, so the Parcel constructor must read the fields in exactly the order that
 * writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class EventTrack implements DbEntity, Parcelable
{
    public String serverId = null;
    public Integer deleted = null;
    public String eventId = null;
    public String trackId = null;
    public Integer version = null;

    public EventTrack() 
    {
    }

    /**
     * Reads only the cursor's current row, so the caller must first move the cursor onto a row
     * that has all five columns; getColumnIndex gives -1 for a name it cannot find. Each isNull
     * test keeps a SQL NULL as a Java null instead of taking whatever getString or getInt returns
     * for NULL.
     */
    public EventTrack(Cursor cursor)
    {
        int idx;

        idx = cursor.getColumnIndex("serverId");
        if (cursor.isNull(idx)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("deleted");
        if (cursor.isNull(idx)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("eventId");
        if (cursor.isNull(idx)) {
            this.eventId = null;
        } else {
            this.eventId = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("trackId");
        if (cursor.isNull(idx)) {
            this.trackId = null;
        } else {
            this.trackId = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("version");
        if (cursor.isNull(idx)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(idx);
        }

    }

    /**
     * readString gives back a null String as null. readValue uses the type tag that writeValue
     * stored, so a null Integer also comes back as null.
     */
    public EventTrack(Parcel in) 
    {
         serverId = in.readString();
         deleted = (Integer) in.readValue(Integer.class.getClassLoader());
         eventId = in.readString();
         trackId = in.readString();
         version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Only keys that has() reports are copied, so a missing key leaves its field null. optInt
     * gives 0 for a value it cannot read as a number, and it truncates fractions, so 2.9 becomes
     * 2.
     */
    public EventTrack(JSONObject in) 
    {
        
        if (in.has("serverId")) {
             serverId = in.optString("serverId");
        } 
        
        if (in.has("deleted")) {
             deleted = in.optInt("deleted");
        } 
        
        if (in.has("eventId")) {
             eventId = in.optString("eventId");
        } 
        
        if (in.has("trackId")) {
             trackId = in.optString("trackId");
        } 
        
        if (in.has("version")) {
             version = in.optInt("version");
        } 
        
    }

    /**
     * Every column is put, with putNull for a null field, so an update built from this overwrites
     * the stored value with NULL instead of leaving that column alone.
     */
    public ContentValues getContentValues()
    {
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

        if (this.eventId != null) {
            values.put("eventId", this.eventId);
        } else {
            values.putNull("eventId");
        }

        if (this.trackId != null) {
            values.put("trackId", this.trackId);
        } else {
            values.putNull("trackId");
        }

        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }

        return values;
    }

    public int describeContents(){ return 0; }

    public static final Parcelable.Creator<EventTrack> CREATOR = new Parcelable.Creator<EventTrack>()
    {
        public EventTrack createFromParcel(Parcel in)
        {
            return new EventTrack(in);
        }

        public EventTrack[] newArray(int size){ return new EventTrack[size]; }
    };

    public void writeToParcel(Parcel out, int flags) 
    {
        out.writeString(serverId);
        out.writeValue(deleted);
        out.writeString(eventId);
        out.writeString(trackId);
        out.writeValue(version);
    }


}
