/*
 * Holds one record of thirteen nullable public fields, two of them dates, and converts it between
 * a cursor row, a JSON object, a Parcel and a ContentValues map keyed by the same column names.
 * The dates holdUntil and removeAfter are Date objects in memory but whole seconds in the database
 * and in the JSON input. The cursor and JSON constructors therefore multiply by 1000, and
 * getContentValues divides by 1000. writeToParcel and the Parcel constructor share one fixed field
 * order, and a null in any field survives every conversion.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Handout implements DbEntity, Parcelable {

	public String serverId;
	public String assignedId;
	public String assignedType;
	public Integer deleted;
	public String description;
	public String externalId;
	public Date holdUntil;
	public Date removeAfter;
	public String sortText;
	public String title;
	public String type;
	public String url;
	public Integer version;
	
	public Handout(){}
	
	/**
	 * Requires a cursor positioned on a row that has all thirteen columns, since each index from
	 * getColumnIndex is used without a check.
	 */
	public Handout(Cursor cursor){
		int index;
		
		index = cursor.getColumnIndex("serverId");
		if(!cursor.isNull(index)){
			serverId = cursor.getString(index);
		}else{
			serverId = null;
		}
		index = cursor.getColumnIndex("assignedId");
		if(!cursor.isNull(index)){
			assignedId = cursor.getString(index);
		}else{
			assignedId = null;
		}
		index = cursor.getColumnIndex("assignedType");
		if(!cursor.isNull(index)){
			assignedType = cursor.getString(index);
		}else{
			assignedType = null;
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
		index = cursor.getColumnIndex("externalId");
		if(!cursor.isNull(index)){
			externalId = cursor.getString(index);
		}else{
			externalId = null;
		}
		index = cursor.getColumnIndex("holdUntil");
		if(!cursor.isNull(index)){
			// The column holds seconds and Date takes milliseconds, so a stored 1700 becomes
			// Date(1700000); the multiply is done in long.
			holdUntil = new Date(cursor.getLong(index)*1000);
		}else{
			holdUntil = null;
		}
		index = cursor.getColumnIndex("removeAfter");
		if(!cursor.isNull(index)){
			removeAfter = new Date(cursor.getLong(index)*1000);
		}else{
			removeAfter = null;
		}
		index = cursor.getColumnIndex("sortText");
		if(!cursor.isNull(index)){
			sortText = cursor.getString(index);
		}else{
			sortText = null;
		}
		index = cursor.getColumnIndex("title");
		if(!cursor.isNull(index)){
			title = cursor.getString(index);
		}else{
			title = null;
		}
		index = cursor.getColumnIndex("type");
		if(!cursor.isNull(index)){
			type = cursor.getString(index);
		}else{
			type = null;
		}
		index = cursor.getColumnIndex("url");
		if(!cursor.isNull(index)){
			url = cursor.getString(index);
		}else{
			url = null;
		}
		index = cursor.getColumnIndex("version");
		if(!cursor.isNull(index)){
			version = cursor.getInt(index);
		}else{
			version = null;
		}
	}
	
	public static final Parcelable.Creator<Handout> CREATOR = new Parcelable.Creator<Handout>()
	{
	public Handout createFromParcel(Parcel in) {
	  return new Handout(in);
	  } 
	
	public Handout[] newArray(int size) {
	  return new Handout[size];
	  } 
	};
	
	public Handout(Parcel in) {
		
		serverId = in.readString();
		assignedId = in.readString();
		assignedType = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		description = in.readString();
		externalId = in.readString();
		// The dates go through writeValue, which stores a Date as a Serializable object because
		// Parcel has no dedicated Date type; each read must cast back at the same position.
		holdUntil = (Date) in.readValue(Date.class.getClassLoader());
		removeAfter = (Date) in.readValue(Date.class.getClassLoader());
		sortText = in.readString();
		title = in.readString();
		type = in.readString();
		url = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * Only keys present in the object are copied, and absent keys leave their fields null; optInt
	 * returns 0 for a value that is not numeric.
	 */
	public Handout(JSONObject in){
		
		if(in.has("serverId")){
			serverId = in.optString("serverId");
		}
		if(in.has("assignedId")){
			assignedId = in.optString("assignedId");
		}
		if(in.has("assignedType")){
			assignedType = in.optString("assignedType");
		}
		if(in.has("deleted")){
			deleted = in.optInt("deleted");
		}
		if(in.has("description")){
			description = in.optString("description");
		}
		if(in.has("externalId")){
			externalId = in.optString("externalId");
		}
		if(in.has("holdUntil")){
			// JSON dates are also seconds since the epoch, scaled to milliseconds as in the cursor
			// constructor; optLong gives 0 for a value that is not numeric, which becomes the
			// epoch itself.
			holdUntil = new Date(in.optLong("holdUntil")*1000);
		}
		if(in.has("removeAfter")){
			removeAfter = new Date(in.optLong("removeAfter")*1000);
		}
		if(in.has("sortText")){
			sortText = in.optString("sortText");
		}
		if(in.has("title")){
			title = in.optString("title");
		}
		if(in.has("type")){
			type = in.optString("type");
		}
		if(in.has("url")){
			url = in.optString("url");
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
		if(assignedId != null){
			values.put("assignedId", assignedId);
		}else{
			values.putNull("assignedId");
		}
		if(assignedType != null){
			values.put("assignedType", assignedType);
		}else{
			values.putNull("assignedType");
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
		if(externalId != null){
			values.put("externalId", externalId);
		}else{
			values.putNull("externalId");
		}
		if(holdUntil != null){
			// Integer division drops the milliseconds: a Date of 1700999 ms is stored as 1700, and
			// reading it back yields 1700000, so a round trip through the database truncates to
			// the second.
			values.put("holdUntil", holdUntil.getTime()/1000);
		}else{
			values.putNull("holdUntil");
		}
		if(removeAfter != null){
			values.put("removeAfter", removeAfter.getTime()/1000);
		}else{
			values.putNull("removeAfter");
		}
		if(sortText != null){
			values.put("sortText", sortText);
		}else{
			values.putNull("sortText");
		}
		if(title != null){
			values.put("title", title);
		}else{
			values.putNull("title");
		}
		if(type != null){
			values.put("type", type);
		}else{
			values.putNull("type");
		}
		if(url != null){
			values.put("url", url);
		}else{
			values.putNull("url");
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

	/**
	 * The order here must match the Parcel constructor field for field; adding a field to one
	 * method and not the other shifts every later read.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(assignedId);
		out.writeString(assignedType);
		out.writeValue(deleted);
		out.writeString(description);
		out.writeString(externalId);
		out.writeValue(holdUntil);
		out.writeValue(removeAfter);
		out.writeString(sortText);
		out.writeString(title);
		out.writeString(type);
		out.writeString(url);
		out.writeValue(version);
	} 
}
