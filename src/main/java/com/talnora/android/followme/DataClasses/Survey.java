/*
 * Converts one seven-field record between a database row, a server JSON object and an Android
 * Parcel. parentId is held as a String, like serverId, and passes through each path unchanged.
 * live, deleted and version are Integers. Their null state survives the database and parcel paths,
 * but not JSON, where optInt turns a present non-numeric value into 0. The constructors fill the
 * object from one source each, while getContentValues and writeToParcel write it back out.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Survey implements DbEntity, Parcelable {


	public String serverId;
	public Integer deleted;
	public String intro;
	public Integer live;
	public String name;
	public String parentId;
	public Integer version;


	
	public Survey()
	{
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first
	 * and select every column named below. The isNull checks keep NULL columns as null fields
	 * instead of the 0 that getInt would give for live, deleted or version.
	 */
	public Survey(Cursor cursor)
	{
		// serverId
		int serverIdIndex = cursor.getColumnIndex("serverId");
		if(cursor.isNull(serverIdIndex))
		{
			this.serverId = null;
		}else{
		  this.serverId = cursor.getString(serverIdIndex);
		}

		// deleted
		int deletedIndex = cursor.getColumnIndex("deleted");
		if(cursor.isNull(deletedIndex))
		{
			this.deleted = null;
		}else{
		  this.deleted = cursor.getInt(deletedIndex);
		}

		// intro
		int introIndex = cursor.getColumnIndex("intro");
		if(cursor.isNull(introIndex))
		{
			this.intro = null;
		}else{
		  this.intro = cursor.getString(introIndex);
		}

		// live
		int liveIndex = cursor.getColumnIndex("live");
		if(cursor.isNull(liveIndex))
		{
			this.live = null;
		}else{
		  this.live = cursor.getInt(liveIndex);
		}

		// name
		int nameIndex = cursor.getColumnIndex("name");
		if(cursor.isNull(nameIndex))
		{
			this.name = null;
		}else{
		  this.name = cursor.getString(nameIndex);
		}

		// parentId
		int parentIdIndex = cursor.getColumnIndex("parentId");
		if(cursor.isNull(parentIdIndex))
		{
			this.parentId = null;
		}else{
		  this.parentId = cursor.getString(parentIdIndex);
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
	 * The read order must stay identical to writeToParcel, or every later field picks up the wrong
	 * value. The Integer fields come back null when they were written null.
	 */
	public Survey(Parcel in)
	{
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.intro = in.readString();
		this.live = (Integer) in.readValue(Integer.class.getClassLoader());
		this.name = in.readString();
		this.parentId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Copies only keys the object has, so missing keys leave fields null. A key that is present
	 * but holds JSON null or text such as "yes" makes optInt return 0 for live, deleted or
	 * version, so "live":null yields 0 rather than null.
	 */
	public Survey(JSONObject serverResponse)
	{
		if(serverResponse.has("serverId"))
			this.serverId = serverResponse.optString("serverId");
		if(serverResponse.has("deleted"))
			this.deleted = serverResponse.optInt("deleted");
		if(serverResponse.has("intro"))
			this.intro = serverResponse.optString("intro");
		if(serverResponse.has("live"))
			this.live = serverResponse.optInt("live");
		if(serverResponse.has("name"))
			this.name = serverResponse.optString("name");
		if(serverResponse.has("parentId"))
			this.parentId = serverResponse.optString("parentId");
		if(serverResponse.has("version"))
			this.version = serverResponse.optInt("version");
	}

	/**
	 * Puts all seven columns, with putNull for null fields, so an update built from these values
	 * clears columns whose field is null instead of leaving their old values.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
			
		// serverId
		if(this.serverId != null)
			values.put("serverId", this.serverId);
		else
			values.putNull("serverId");
			
		// deleted
		if(this.deleted != null)
			values.put("deleted", this.deleted);
		else
			values.putNull("deleted");
			
		// intro
		if(this.intro != null)
			values.put("intro", this.intro);
		else
			values.putNull("intro");
			
		// live
		if(this.live != null)
			values.put("live", this.live);
		else
			values.putNull("live");
			
		// name
		if(this.name != null)
			values.put("name", this.name);
		else
			values.putNull("name");
			
		// parentId
		if(this.parentId != null)
			values.put("parentId", this.parentId);
		else
			values.putNull("parentId");
			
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
	public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>(){
		@Override
		public Survey createFromParcel(Parcel source) {
			return new Survey(source);
		}

		@Override
		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};

	/**
	 * The order written here, serverId, deleted, intro, live, name, parentId, version, is the
	 * order the Parcel constructor reads. The Integer fields use writeValue so that a null
	 * survives, and flags is not used.
	 */
	public void writeToParcel(Parcel out, int flags){
	out.writeString(this.serverId);
	out.writeValue(this.deleted);
	out.writeString(this.intro);
	out.writeValue(this.live);
	out.writeString(this.name);
	out.writeString(this.parentId);
	out.writeValue(this.version);
	}
}
