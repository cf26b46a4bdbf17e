/*
 * Holds one speaker type record (a type string tied to a speakerId) and moves it between JSON, a
 * cursor row, ContentValues and a Parcel under five shared names. The Parcel constructor must read
 * in the same order writeToParcel writes.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SpeakerType implements DbEntity, Parcelable {
	public String serverId;
	public Integer deleted;
	public String speakerId;
	public String type;
	public Integer version;

	/**
	 * Must read in the same order writeToParcel writes. Null ints come back null.
	 */
	public SpeakerType(Parcel in) {
		this.serverId = in.readString();
		// The class loader is passed to readValue; the cast expects an Integer or null, as
		// writeValue wrote it.
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.speakerId = in.readString();
		this.type = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<SpeakerType> CREATOR = new Parcelable.Creator<SpeakerType>() {
        public SpeakerType createFromParcel(Parcel in) {
            return new SpeakerType(in);
        }

        public SpeakerType[] newArray(int size) {
            return new SpeakerType[size];
        }
    };
    
    public SpeakerType() {
		
	}
    
	/**
	 * Keys missing from the object leave their field null; optInt gives 0 for a value that can't
	 * be read as a number.
	 */
	public SpeakerType(JSONObject in) {
		if(in.has("serverId")) 
		{
			this.serverId = in.optString("serverId");
		}
		
		
		if(in.has("deleted")) 
		{
			this.deleted = in.optInt("deleted");
		}
		
		
		if(in.has("speakerId")) 
		{
			this.speakerId = in.optString("speakerId");
		}
		
		
		if(in.has("type")) 
		{
			this.type = in.optString("type");
		}
		
		
		if(in.has("version")) 
		{
			this.version = in.optInt("version");
		}
		
		
	}
	
	/**
	 * The cursor must be on a row holding all five columns; NULL columns become null fields rather
	 * than 0 or an empty string.
	 */
	public SpeakerType(Cursor cursor) {
		int col_serverId = cursor.getColumnIndex("serverId");
		if (cursor.isNull(col_serverId)) {
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(col_serverId);
		}
		
		int col_deleted = cursor.getColumnIndex("deleted");
		if (cursor.isNull(col_deleted)) {
			this.deleted = null;
		} else {
			this.deleted = cursor.getInt(col_deleted);
		}
		
		int col_speakerId = cursor.getColumnIndex("speakerId");
		if (cursor.isNull(col_speakerId)) {
			this.speakerId = null;
		} else {
			this.speakerId = cursor.getString(col_speakerId);
		}
		
		int col_type = cursor.getColumnIndex("type");
		if (cursor.isNull(col_type)) {
			this.type = null;
		} else {
			this.type = cursor.getString(col_type);
		}
		
		int col_version = cursor.getColumnIndex("version");
		if (cursor.isNull(col_version)) {
			this.version = null;
		} else {
			this.version = cursor.getInt(col_version);
		}
		
		
	}
	
	/**
	 * All five keys are always present, with putNull for null fields, so an update with these
	 * values overwrites every column, clearing to NULL those whose fields are null.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues valuesToInsert = new ContentValues();
		if(this.serverId != null) {
			valuesToInsert.put("serverId", this.serverId);
		} else {
			valuesToInsert.putNull("serverId");
		}
		
		if(this.deleted != null) {
			valuesToInsert.put("deleted", this.deleted);
		} else {
			valuesToInsert.putNull("deleted");
		}
		
		if(this.speakerId != null) {
			valuesToInsert.put("speakerId", this.speakerId);
		} else {
			valuesToInsert.putNull("speakerId");
		}
		
		if(this.type != null) {
			valuesToInsert.put("type", this.type);
		} else {
			valuesToInsert.putNull("type");
		}
		
		if(this.version != null) {
			valuesToInsert.put("version", this.version);
		} else {
			valuesToInsert.putNull("version");
		}
		
		
		return valuesToInsert;
	}
			

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * deleted and version go through writeValue so that a null keeps its type tag and comes back
	 * as null.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(deleted);
		out.writeString(speakerId);
		out.writeString(type);
		out.writeValue(version);
	}

}
