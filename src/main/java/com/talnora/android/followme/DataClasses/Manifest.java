/*
 * Holds one record of five nullable fields, three of them Integer, and converts it between a
 * cursor row, a JSON object, a Parcel and a ContentValues map with matching column names. The
 * cursor and JSON constructors fill the fields by name, and getContentValues writes all five back.
 * writeToParcel and the Parcel constructor exchange the fields in one fixed order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Manifest implements DbEntity, Parcelable {

	public String serverId;
	public Integer currentVersion;
	public Integer deleted;
	public String tableName;
	public Integer version;
	
	public Manifest(){}
	
	/**
	 * Precondition: the cursor is on a row whose projection includes all five columns, because
	 * each name's index is used without a check.
	 */
	public Manifest(Cursor cursor){
		int index;
		
		index = cursor.getColumnIndex("serverId");
		if(!cursor.isNull(index)){
			serverId = cursor.getString(index);
		}else{
			serverId = null;
		}
		index = cursor.getColumnIndex("currentVersion");
		if(!cursor.isNull(index)){
			currentVersion = cursor.getInt(index);
		}else{
			currentVersion = null;
		}
		index = cursor.getColumnIndex("deleted");
		if(!cursor.isNull(index)){
			deleted = cursor.getInt(index);
		}else{
			deleted = null;
		}
		index = cursor.getColumnIndex("tableName");
		if(!cursor.isNull(index)){
			tableName = cursor.getString(index);
		}else{
			tableName = null;
		}
		index = cursor.getColumnIndex("version");
		if(!cursor.isNull(index)){
			version = cursor.getInt(index);
		}else{
			version = null;
		}
	}
	
	public static final Parcelable.Creator<Manifest> CREATOR = new Parcelable.Creator<Manifest>()
	{
	public Manifest createFromParcel(Parcel in) {
	  return new Manifest(in);
	  } 
	
	public Manifest[] newArray(int size) {
	  return new Manifest[size];
	  } 
	};
	
	public Manifest(Parcel in) {
		
		serverId = in.readString();
		// The three Integer fields use readValue, so a null written by writeValue comes back as
		// null; their order must match writeToParcel.
		currentVersion = (Integer) in.readValue(Integer.class.getClassLoader());
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		tableName = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * Only keys present in the object are copied; a non-numeric currentVersion, deleted or version
	 * becomes 0 through optInt.
	 */
	public Manifest(JSONObject in){
		
		if(in.has("serverId")){
			serverId = in.optString("serverId");
		}
		if(in.has("currentVersion")){
			currentVersion = in.optInt("currentVersion");
		}
		if(in.has("deleted")){
			deleted = in.optInt("deleted");
		}
		if(in.has("tableName")){
			tableName = in.optString("tableName");
		}
		if(in.has("version")){
			version = in.optInt("version");
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		if(serverId != null){
			values.put("serverId", serverId);
		}else{
			values.putNull("serverId");
		}
		if(currentVersion != null){
			values.put("currentVersion", currentVersion);
		}else{
			values.putNull("currentVersion");
		}
		if(deleted != null){
			values.put("deleted", deleted);
		}else{
			values.putNull("deleted");
		}
		if(tableName != null){
			values.put("tableName", tableName);
		}else{
			values.putNull("tableName");
		}
		if(version != null){
			values.put("version", version);
		}else{
			values.putNull("version");
		}
		return values;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(currentVersion);
		out.writeValue(deleted);
		out.writeString(tableName);
		out.writeValue(version);
	} 
}
