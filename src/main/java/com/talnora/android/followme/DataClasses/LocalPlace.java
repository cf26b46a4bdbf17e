/*
 * Holds one record of thirteen nullable public fields, including a latitude and longitude pair as
 * Double. It converts the record between a cursor row, a JSON object, a Parcel and a ContentValues
 * map keyed by the same column names. Data enters through the cursor or JSON constructor and
 * leaves for the database through getContentValues. It crosses component boundaries through
 * writeToParcel and through CREATOR, which calls the Parcel constructor. Boxed numeric types let a
 * missing coordinate, version or deleted value stay null instead of becoming zero.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LocalPlace implements DbEntity, Parcelable {

	public String serverId;
	public String address;
	public Integer deleted;
	public String description;
	public Double latitude;
	public Double longitude;
	public String name;
	public String phone;
	public String sortText;
	public String subType;
	public String type;
	public Integer version;
	public String website;
	
	public LocalPlace(){}
	
	/**
	 * Each lookup is by name with no check of the returned index, so the cursor must be on a row
	 * and must select every one of these thirteen columns.
	 */
	public LocalPlace(Cursor cursor){
		int index;
		
		index = cursor.getColumnIndex("serverId");
		if(!cursor.isNull(index)){
			serverId = cursor.getString(index);
		}else{
			serverId = null;
		}
		index = cursor.getColumnIndex("address");
		if(!cursor.isNull(index)){
			address = cursor.getString(index);
		}else{
			address = null;
		}
		index = cursor.getColumnIndex("deleted");
		if(!cursor.isNull(index)){
			deleted = cursor.getInt(index);
		}else{
			deleted = null;
		}
		index = cursor.getColumnIndex("description");
		if(!cursor.isNull(index)){
			description = cursor.getString(index);
		}else{
			description = null;
		}
		index = cursor.getColumnIndex("latitude");
		if(!cursor.isNull(index)){
			// Coordinates are read as doubles, and a NULL in either column leaves only that field
			// null, so one coordinate can be set without the other.
			latitude = cursor.getDouble(index);
		}else{
			latitude = null;
		}
		index = cursor.getColumnIndex("longitude");
		if(!cursor.isNull(index)){
			longitude = cursor.getDouble(index);
		}else{
			longitude = null;
		}
		index = cursor.getColumnIndex("name");
		if(!cursor.isNull(index)){
			name = cursor.getString(index);
		}else{
			name = null;
		}
		index = cursor.getColumnIndex("phone");
		if(!cursor.isNull(index)){
			phone = cursor.getString(index);
		}else{
			phone = null;
		}
		index = cursor.getColumnIndex("sortText");
		if(!cursor.isNull(index)){
			sortText = cursor.getString(index);
		}else{
			sortText = null;
		}
		index = cursor.getColumnIndex("subType");
		if(!cursor.isNull(index)){
			subType = cursor.getString(index);
		}else{
			subType = null;
		}
		index = cursor.getColumnIndex("type");
		if(!cursor.isNull(index)){
			type = cursor.getString(index);
		}else{
			type = null;
		}
		index = cursor.getColumnIndex("version");
		if(!cursor.isNull(index)){
			version = cursor.getInt(index);
		}else{
			version = null;
		}
		index = cursor.getColumnIndex("website");
		if(!cursor.isNull(index)){
			website = cursor.getString(index);
		}else{
			website = null;
		}
	}
	
	public static final Parcelable.Creator<LocalPlace> CREATOR = new Parcelable.Creator<LocalPlace>()
	{
	public LocalPlace createFromParcel(Parcel in) {
	  return new LocalPlace(in);
	  } 
	
	public LocalPlace[] newArray(int size) {
	  return new LocalPlace[size];
	  } 
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, with latitude and longitude as
	 * nullable values between description and name. Any change must be made in both methods.
	 */
	public LocalPlace(Parcel in) {
		
		serverId = in.readString();
		address = in.readString();
		// readValue(null) uses the default class loader, which is enough here because Integer and
		// Double are platform types that readValue rebuilds from their own type tags.
		deleted = (Integer) in.readValue(null);
		description = in.readString();
		latitude = (Double) in.readValue(null);
		longitude = (Double) in.readValue(null);
		name = in.readString();
		phone = in.readString();
		sortText = in.readString();
		subType = in.readString();
		type = in.readString();
		version = (Integer) in.readValue(null);
		website = in.readString();
	}
	
	/**
	 * Absent keys leave their fields null, and present ones are coerced: optInt gives 0 and
	 * optDouble gives NaN when a value cannot be read as a number.
	 */
	public LocalPlace(JSONObject in){
		
		if(in.has("serverId")){
			serverId = in.optString("serverId");
		}
		if(in.has("address")){
			address = in.optString("address");
		}
		if(in.has("deleted")){
			deleted = in.optInt("deleted");
		}
		if(in.has("description")){
			description = in.optString("description");
		}
		if(in.has("latitude")){
			// A present but non-numeric latitude becomes NaN, not null, and getContentValues and
			// writeToParcel pass that NaN on unchanged.
			latitude = in.optDouble("latitude");
		}
		if(in.has("longitude")){
			longitude = in.optDouble("longitude");
		}
		if(in.has("name")){
			name = in.optString("name");
		}
		if(in.has("phone")){
			phone = in.optString("phone");
		}
		if(in.has("sortText")){
			sortText = in.optString("sortText");
		}
		if(in.has("subType")){
			subType = in.optString("subType");
		}
		if(in.has("type")){
			type = in.optString("type");
		}
		if(in.has("version")){
			version = in.optInt("version");
		}
		if(in.has("website")){
			website = in.optString("website");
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
		if(address != null){
			values.put("address", address);
		}else{
			values.putNull("address");
		}
		if(deleted != null){
			values.put("deleted", deleted);
		}else{
			values.putNull("deleted");
		}
		if(description != null){
			values.put("description", description);
		}else{
			values.putNull("description");
		}
		if(latitude != null){
			values.put("latitude", latitude);
		}else{
			values.putNull("latitude");
		}
		if(longitude != null){
			values.put("longitude", longitude);
		}else{
			values.putNull("longitude");
		}
		if(name != null){
			values.put("name", name);
		}else{
			values.putNull("name");
		}
		if(phone != null){
			values.put("phone", phone);
		}else{
			values.putNull("phone");
		}
		if(sortText != null){
			values.put("sortText", sortText);
		}else{
			values.putNull("sortText");
		}
		if(subType != null){
			values.put("subType", subType);
		}else{
			values.putNull("subType");
		}
		if(type != null){
			values.put("type", type);
		}else{
			values.putNull("type");
		}
		if(version != null){
			values.put("version", version);
		}else{
			values.putNull("version");
		}
		if(website != null){
			values.put("website", website);
		}else{
			values.putNull("website");
		}
		return values;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Nullable numbers use writeValue so that the type tag records a null; strings use
	 * writeString, which also accepts null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(address);
		out.writeValue(deleted);
		out.writeString(description);
		out.writeValue(latitude);
		out.writeValue(longitude);
		out.writeString(name);
		out.writeString(phone);
		out.writeString(sortText);
		out.writeString(subType);
		out.writeString(type);
		out.writeValue(version);
		out.writeString(website);
	} 
}
