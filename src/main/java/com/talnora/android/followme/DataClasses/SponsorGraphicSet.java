/*
 * Converts one six-field record between a database row, a server JSON object and an Android
 * Parcel. The timestamp's unit depends on the path: it is a Date in memory, whole seconds in the
 * database column and in the JSON value, and milliseconds inside the parcel. The Cursor and JSON
 * constructors multiply seconds by 1000, getContentValues divides by 1000, and the parcel pair
 * passes the raw millisecond value. Field names double as column names and JSON keys throughout.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class SponsorGraphicSet implements DbEntity, Parcelable {


	public String serverId;
	public Integer bias;
	public Integer deleted;
	public Integer isDefault;
	public Date timestamp;
	public Integer version;


	
	public SponsorGraphicSet()
	{
	}

	/**
	 * Reads the row the cursor is on, so the cursor must already be positioned and the query must
	 * select every column named here. NULL columns stay null; without the isNull checks, getInt
	 * and getLong would give 0.
	 */
	public SponsorGraphicSet(Cursor cursor)
	{
		// serverId
		int serverIdIndex = cursor.getColumnIndex("serverId");
		if(cursor.isNull(serverIdIndex))
		{
			this.serverId = null;
		}else{
		  this.serverId = cursor.getString(serverIdIndex);
		}

		// bias
		int biasIndex = cursor.getColumnIndex("bias");
		if(cursor.isNull(biasIndex))
		{
			this.bias = null;
		}else{
		  this.bias = cursor.getInt(biasIndex);
		}

		// deleted
		int deletedIndex = cursor.getColumnIndex("deleted");
		if(cursor.isNull(deletedIndex))
		{
			this.deleted = null;
		}else{
		  this.deleted = cursor.getInt(deletedIndex);
		}

		// isDefault
		int isDefaultIndex = cursor.getColumnIndex("isDefault");
		if(cursor.isNull(isDefaultIndex))
		{
			this.isDefault = null;
		}else{
		  this.isDefault = cursor.getInt(isDefaultIndex);
		}

		// timestamp
		int timestampIndex = cursor.getColumnIndex("timestamp");
		if(cursor.isNull(timestampIndex))
		{
			this.timestamp = null;
		}else{
		  // The column holds seconds, so a stored 1500 becomes a Date at 1,500,000 ms.
		  this.timestamp = new Date(cursor.getLong(timestampIndex) * 1000L);
		}

		// version
		int versionIndex = cursor.getColumnIndex("version");
		if(cursor.isNull(versionIndex))
		{
			this.version = null;
		}else{
		  this.version = cursor.getInt(versionIndex);
		}

	}

	/**
	 * Reads fields in the order writeToParcel writes them, so changing one side misaligns every
	 * later field. The timestamp arrives as a nullable Long of milliseconds, which means a null
	 * Date stays null and no sub-second precision is lost on this path.
	 */
	public SponsorGraphicSet(Parcel in)
	{
		this.serverId = in.readString();
		this.bias = (Integer) in.readValue(Integer.class.getClassLoader());
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.isDefault = (Integer) in.readValue(Integer.class.getClassLoader());
		Long timestampMillis = (Long) in.readValue(Long.class.getClassLoader());
		this.timestamp = timestampMillis != null ? new Date(timestampMillis) : null;
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public SponsorGraphicSet(JSONObject serverResponse)
	{
		if(serverResponse.has("serverId"))
			this.serverId = serverResponse.optString("serverId");
		if(serverResponse.has("bias"))
			this.bias = serverResponse.optInt("bias");
		if(serverResponse.has("deleted"))
			this.deleted = serverResponse.optInt("deleted");
		if(serverResponse.has("isDefault"))
			this.isDefault = serverResponse.optInt("isDefault");
		if(serverResponse.has("timestamp"))
			this.timestamp = new Date(serverResponse.optLong("timestamp") * 1000L);
		if(serverResponse.has("version"))
			this.version = serverResponse.optInt("version");
	}

	/**
	 * Puts all six columns, using putNull for null fields, so an update also clears them. The
	 * timestamp is cut to whole seconds by integer division: a Date at 1,500,999 ms is stored as
	 * 1500 and reads back through the Cursor constructor as 1,500,000 ms.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
			
		// serverId
		if(this.serverId != null)
			values.put("serverId", this.serverId);
		else
			values.putNull("serverId");
			
		// bias
		if(this.bias != null)
			values.put("bias", this.bias);
		else
			values.putNull("bias");
			
		// deleted
		if(this.deleted != null)
			values.put("deleted", this.deleted);
		else
			values.putNull("deleted");
			
		// isDefault
		if(this.isDefault != null)
			values.put("isDefault", this.isDefault);
		else
			values.putNull("isDefault");
			
		// timestamp
		if(this.timestamp != null)
			values.put("timestamp", this.timestamp.getTime() / 1000L);
		else
			values.putNull("timestamp");
			
		// version
		if(this.version != null)
			values.put("version", this.version);
		else
			values.putNull("version");
			
		return values;
	}
	
	/**
	 * Returns 0 since the parcel carries no file descriptors.
	 */
	public int describeContents(){ return 0; }

	/**
	 * Android finds this static field by the exact name CREATOR when unparcelling, and it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<SponsorGraphicSet> CREATOR = new Parcelable.Creator<SponsorGraphicSet>(){
		@Override
		public SponsorGraphicSet createFromParcel(Parcel source) {
			return new SponsorGraphicSet(source);
		}

		@Override
		public SponsorGraphicSet[] newArray(int size) {
			return new SponsorGraphicSet[size];
		}
	};

	public void writeToParcel(Parcel out, int flags){
	out.writeString(this.serverId);
	out.writeValue(this.bias);
	out.writeValue(this.deleted);
	out.writeValue(this.isDefault);
	// The millisecond value is boxed as a Long so that writeValue can record a null Date. The
	// Parcel constructor casts this slot back to Long, so the type must match on both sides.
	out.writeValue(this.timestamp != null ? Long.valueOf(this.timestamp.getTime()) : null);
	out.writeValue(this.version);
	}
}
