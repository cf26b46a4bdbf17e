/*
 * Converts one six-field record between a database row, a server JSON object and an Android
 * Parcel. The Cursor constructor reads the row the cursor is positioned on, and getContentValues
 * builds the matching column map for an insert or update. The JSON constructor copies only the
 * keys the object contains. writeToParcel and the Parcel constructor form a pair that must agree
 * on field order. Field names double as column names and JSON keys, so renaming a field means
 * changing the same string literal in every method.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SponsorGraphic implements DbEntity, Parcelable {


	public String serverId;
	public Integer deleted;
	public String name;
	public String sponsorGraphicsSetId;
	public String url;
	public Integer version;


	
	public SponsorGraphic()
	{
	}

	/**
	 * Reads the current row, so the caller must already have moved the cursor onto a row. The
	 * query must select every column named here, because each one is looked up by name. Each
	 * isNull check keeps a NULL column as a null field; without it, getInt would give 0 for the
	 * Integer fields.
	 */
	public SponsorGraphic(Cursor cursor)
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

		// name
		int nameIndex = cursor.getColumnIndex("name");
		if(cursor.isNull(nameIndex))
		{
			this.name = null;
		}else{
		  this.name = cursor.getString(nameIndex);
		}

		// sponsorGraphicsSetId
		int sponsorGraphicsSetIdIndex = cursor.getColumnIndex("sponsorGraphicsSetId");
		if(cursor.isNull(sponsorGraphicsSetIdIndex))
		{
			this.sponsorGraphicsSetId = null;
		}else{
		  this.sponsorGraphicsSetId = cursor.getString(sponsorGraphicsSetIdIndex);
		}

		// url
		int urlIndex = cursor.getColumnIndex("url");
		if(cursor.isNull(urlIndex))
		{
			this.url = null;
		}else{
		  this.url = cursor.getString(urlIndex);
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
	 * Fields are read in exactly the order writeToParcel writes them. Reordering either side
	 * shifts every later field. The Integer fields come back null if they were written as null.
	 */
	public SponsorGraphic(Parcel in)
	{
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.name = in.readString();
		this.sponsorGraphicsSetId = in.readString();
		this.url = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Only keys the object contains are copied, so a partial payload leaves the other fields null.
	 * optInt gives 0 for a present value it can't read as a number: for example "version":"x"
	 * yields 0, not null.
	 */
	public SponsorGraphic(JSONObject serverResponse)
	{
		if(serverResponse.has("serverId"))
			this.serverId = serverResponse.optString("serverId");
		if(serverResponse.has("deleted"))
			this.deleted = serverResponse.optInt("deleted");
		if(serverResponse.has("name"))
			this.name = serverResponse.optString("name");
		if(serverResponse.has("sponsorGraphicsSetId"))
			this.sponsorGraphicsSetId = serverResponse.optString("sponsorGraphicsSetId");
		if(serverResponse.has("url"))
			this.url = serverResponse.optString("url");
		if(serverResponse.has("version"))
			this.version = serverResponse.optInt("version");
	}

	/**
	 * Every column is put, with putNull for null fields, so an update built from these values also
	 * clears any column whose field is null instead of leaving it untouched.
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
			
		// name
		if(this.name != null)
			values.put("name", this.name);
		else
			values.putNull("name");
			
		// sponsorGraphicsSetId
		if(this.sponsorGraphicsSetId != null)
			values.put("sponsorGraphicsSetId", this.sponsorGraphicsSetId);
		else
			values.putNull("sponsorGraphicsSetId");
			
		// url
		if(this.url != null)
			values.put("url", this.url);
		else
			values.putNull("url");
			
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
	 * Android finds this static field by the exact name CREATOR when unparcelling. Its two methods
	 * only delegate to the Parcel constructor or allocate an empty array of the requested size.
	 */
	public static final Parcelable.Creator<SponsorGraphic> CREATOR = new Parcelable.Creator<SponsorGraphic>(){
		@Override
		public SponsorGraphic createFromParcel(Parcel source) {
			return new SponsorGraphic(source);
		}

		@Override
		public SponsorGraphic[] newArray(int size) {
			return new SponsorGraphic[size];
		}
	};

	/**
	 * The Integer fields go through writeValue, which writes a type tag and accepts null. Strings
	 * use writeString, which also carries null. The flags argument is not used.
	 */
	public void writeToParcel(Parcel out, int flags){
	out.writeString(this.serverId);
	out.writeValue(this.deleted);
	out.writeString(this.name);
	out.writeString(this.sponsorGraphicsSetId);
	out.writeString(this.url);
	out.writeValue(this.version);
	}
}
