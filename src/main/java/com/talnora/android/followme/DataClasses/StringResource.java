/*
 * Converts one seven-field record, five Strings and two Integers, between a database row, a server
 * JSON object and an Android Parcel. Field names serve as the column names and JSON keys. Each
 * name therefore appears as a string literal in the Cursor constructor, the JSON constructor and
 * getContentValues, and all three must change together. showAbbreviation is a String in every
 * path, so it is stored, parcelled and read from JSON as text rather than as a number.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class StringResource implements DbEntity, Parcelable {


	public String serverId;
	public Integer deleted;
	public String language;
	public String name;
	public String showAbbreviation;
	public String value;
	public Integer version;


	
	public StringResource()
	{
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first
	 * and select every column named below. A NULL column becomes a null field; without the isNull
	 * check, getInt would turn a NULL deleted or version into 0.
	 */
	public StringResource(Cursor cursor)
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

		// language
		int languageIndex = cursor.getColumnIndex("language");
		if(cursor.isNull(languageIndex))
		{
			this.language = null;
		}else{
		  this.language = cursor.getString(languageIndex);
		}

		// name
		int nameIndex = cursor.getColumnIndex("name");
		if(cursor.isNull(nameIndex))
		{
			this.name = null;
		}else{
		  this.name = cursor.getString(nameIndex);
		}

		// showAbbreviation
		int showAbbreviationIndex = cursor.getColumnIndex("showAbbreviation");
		if(cursor.isNull(showAbbreviationIndex))
		{
			this.showAbbreviation = null;
		}else{
		  this.showAbbreviation = cursor.getString(showAbbreviationIndex);
		}

		// value
		int valueIndex = cursor.getColumnIndex("value");
		if(cursor.isNull(valueIndex))
		{
			this.value = null;
		}else{
		  this.value = cursor.getString(valueIndex);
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
	 * Fields are read in the same order writeToParcel writes them, so adding or moving a field
	 * means changing both methods together. The Integer fields read here may be null.
	 */
	public StringResource(Parcel in)
	{
		this.serverId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.language = in.readString();
		this.name = in.readString();
		this.showAbbreviation = in.readString();
		this.value = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * A key is copied only if the object has it, so absent keys leave the field null. Present
	 * values go through optString and optInt, so a deleted or version value that can't be read as
	 * a number comes out as 0.
	 */
	public StringResource(JSONObject serverResponse)
	{
		if(serverResponse.has("serverId"))
			this.serverId = serverResponse.optString("serverId");
		if(serverResponse.has("deleted"))
			this.deleted = serverResponse.optInt("deleted");
		if(serverResponse.has("language"))
			this.language = serverResponse.optString("language");
		if(serverResponse.has("name"))
			this.name = serverResponse.optString("name");
		if(serverResponse.has("showAbbreviation"))
			this.showAbbreviation = serverResponse.optString("showAbbreviation");
		if(serverResponse.has("value"))
			this.value = serverResponse.optString("value");
		if(serverResponse.has("version"))
			this.version = serverResponse.optInt("version");
	}

	/**
	 * Puts all seven columns and uses putNull for null fields, so an update built from these
	 * values overwrites every column, clearing those whose field is null.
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
			
		// language
		if(this.language != null)
			values.put("language", this.language);
		else
			values.putNull("language");
			
		// name
		if(this.name != null)
			values.put("name", this.name);
		else
			values.putNull("name");
			
		// showAbbreviation
		if(this.showAbbreviation != null)
			values.put("showAbbreviation", this.showAbbreviation);
		else
			values.putNull("showAbbreviation");
			
		// value
		if(this.value != null)
			values.put("value", this.value);
		else
			values.putNull("value");
			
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
	public static final Parcelable.Creator<StringResource> CREATOR = new Parcelable.Creator<StringResource>(){
		@Override
		public StringResource createFromParcel(Parcel source) {
			return new StringResource(source);
		}

		@Override
		public StringResource[] newArray(int size) {
			return new StringResource[size];
		}
	};

	/**
	 * The order here is what the Parcel constructor reads back: serverId, deleted, language, name,
	 * showAbbreviation, value, version. The Integer fields use writeValue so that a null survives
	 * the trip, and flags is not used.
	 */
	public void writeToParcel(Parcel out, int flags){
	out.writeString(this.serverId);
	out.writeValue(this.deleted);
	out.writeString(this.language);
	out.writeString(this.name);
	out.writeString(this.showAbbreviation);
	out.writeString(this.value);
	out.writeValue(this.version);
	}
}
