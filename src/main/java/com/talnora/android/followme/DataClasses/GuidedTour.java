/*
 * Holds one record of eight nullable public fields and moves it between four forms: a cursor row
 * read by column name, a JSON object, a Parcel, and a ContentValues map for database writes. The
 * cursor and JSON constructors fill the fields, and getContentValues turns them back into columns
 * of the same names. writeToParcel and the Parcel constructor carry a copy across component
 * boundaries. Integers are boxed so that a missing or NULL value stays null on every path. The
 * parcel write and read must list the fields in the same order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GuidedTour implements DbEntity, Parcelable {

	public String serverId;
	public Integer deleted;
	public String description;
	public String imageUrl;
	public String name;
	public String productId;
	public Integer published;
	public Integer version;
	
	public GuidedTour(){}
	
	/**
	 * Precondition: the cursor is positioned on a row whose projection contains each of the eight
	 * columns, since each index is looked up by name and used without a check.
	 */
	public GuidedTour(Cursor cursor){
		int index;
		
		index = cursor.getColumnIndex("serverId");
		if(!cursor.isNull(index)){
			serverId = cursor.getString(index);
		}else{
			serverId = null;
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
		index = cursor.getColumnIndex("imageUrl");
		if(!cursor.isNull(index)){
			imageUrl = cursor.getString(index);
		}else{
			imageUrl = null;
		}
		index = cursor.getColumnIndex("name");
		if(!cursor.isNull(index)){
			name = cursor.getString(index);
		}else{
			name = null;
		}
		index = cursor.getColumnIndex("productId");
		if(!cursor.isNull(index)){
			productId = cursor.getString(index);
		}else{
			productId = null;
		}
		index = cursor.getColumnIndex("published");
		if(!cursor.isNull(index)){
			published = cursor.getInt(index);
		}else{
			published = null;
		}
		index = cursor.getColumnIndex("version");
		if(!cursor.isNull(index)){
			version = cursor.getInt(index);
		}else{
			version = null;
		}
	}
	
	public static final Parcelable.Creator<GuidedTour> CREATOR = new Parcelable.Creator<GuidedTour>()
	{
	public GuidedTour createFromParcel(Parcel in) {
	  return new GuidedTour(in);
	  } 
	
	public GuidedTour[] newArray(int size) {
	  return new GuidedTour[size];
	  } 
	};
	
	public GuidedTour(Parcel in) {
		
		serverId = in.readString();
		// The Integer fields use writeValue and readValue instead of writeInt so that a null
		// survives the round trip; readString already handles null for the strings.
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		description = in.readString();
		imageUrl = in.readString();
		name = in.readString();
		productId = in.readString();
		published = (Integer) in.readValue(Integer.class.getClassLoader());
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * An absent key leaves its field null, so a partial JSON object yields a partial record; a
	 * present key whose value is not numeric gives 0 from optInt.
	 */
	public GuidedTour(JSONObject in){
		
		if(in.has("serverId")){
			serverId = in.optString("serverId");
		}
		if(in.has("deleted")){
			deleted = in.optInt("deleted");
		}
		if(in.has("description")){
			description = in.optString("description");
		}
		if(in.has("imageUrl")){
			imageUrl = in.optString("imageUrl");
		}
		if(in.has("name")){
			name = in.optString("name");
		}
		if(in.has("productId")){
			productId = in.optString("productId");
		}
		if(in.has("published")){
			published = in.optInt("published");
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
		if(imageUrl != null){
			values.put("imageUrl", imageUrl);
		}else{
			values.putNull("imageUrl");
		}
		if(name != null){
			values.put("name", name);
		}else{
			values.putNull("name");
		}
		if(productId != null){
			values.put("productId", productId);
		}else{
			values.putNull("productId");
		}
		if(published != null){
			values.put("published", published);
		}else{
			values.putNull("published");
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
		out.writeValue(deleted);
		out.writeString(description);
		out.writeString(imageUrl);
		out.writeString(name);
		out.writeString(productId);
		out.writeValue(published);
		out.writeValue(version);
	} 
}
