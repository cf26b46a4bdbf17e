/*
 * Holds one named attribute value and converts it between a database Cursor row, a JSON object,
 * ContentValues for writing, and a Parcel. All four paths use the same ten column names. The
 * Parcel constructor must read in the order writeToParcel writes. Every field is nullable: strings
 * and boxed integers keep null apart from empty text or 0 in the cursor, ContentValues and Parcel
 * paths.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ObjectAttribute implements DbEntity, Parcelable {
	
	public String serverId; 
	/**
	 * Like sortOrder, version and visible, this is boxed so a NULL column reads back as null
	 * rather than 0.
	 */
	public Integer deleted; 
	public String locale; 
	public String name; 
	public String objectId; 
	public String objectType; 
	public Integer sortOrder; 
	public String value; 
	public Integer version; 
	public Integer visible; 
	
	public ObjectAttribute() { } 
	
	/**
	 * Reads the row the cursor currently points at, so the cursor must already be positioned and
	 * must contain every column below. getColumnIndex returns -1 for an absent column.
	 */
	public ObjectAttribute(Cursor c) { 
		int index = -1; 
		
		index = c.getColumnIndex("serverId"); 
		if (c.isNull(index)) serverId = null; 
		else serverId = c.getString(index); 
		
		index = c.getColumnIndex("deleted"); 
		if (c.isNull(index)) deleted = null; 
		else deleted = c.getInt(index); 
		
		index = c.getColumnIndex("locale"); 
		if (c.isNull(index)) locale = null; 
		else locale = c.getString(index); 
		
		index = c.getColumnIndex("name"); 
		if (c.isNull(index)) name = null; 
		else name = c.getString(index); 
		
		index = c.getColumnIndex("objectId"); 
		if (c.isNull(index)) objectId = null; 
		else objectId = c.getString(index); 
		
		index = c.getColumnIndex("objectType"); 
		if (c.isNull(index)) objectType = null; 
		else objectType = c.getString(index); 
		
		index = c.getColumnIndex("sortOrder"); 
		if (c.isNull(index)) sortOrder = null; 
		else sortOrder = c.getInt(index); 
		
		index = c.getColumnIndex("value"); 
		if (c.isNull(index)) value = null; 
		else value = c.getString(index); 
		
		index = c.getColumnIndex("version"); 
		if (c.isNull(index)) version = null; 
		else version = c.getInt(index); 
		
		index = c.getColumnIndex("visible"); 
		if (c.isNull(index)) visible = null; 
		else visible = c.getInt(index); 
		
	} 
	
	/**
	 * Must mirror writeToParcel. Strings use readString and boxed integers use readValue, and any
	 * change in order or method misaligns every later field.
	 */
	public ObjectAttribute(Parcel in) { 
		serverId = in.readString(); 
		deleted = (Integer) in.readValue(Integer.class.getClassLoader()); 
		locale = in.readString(); 
		name = in.readString(); 
		objectId = in.readString(); 
		objectType = in.readString(); 
		sortOrder = (Integer) in.readValue(Integer.class.getClassLoader()); 
		value = in.readString(); 
		version = (Integer) in.readValue(Integer.class.getClassLoader()); 
		visible = (Integer) in.readValue(Integer.class.getClassLoader()); 
		
	} 
	
	/**
	 * An absent key leaves its field null. For string keys, a JSON null is tested first and mapped
	 * to Java null.
	 */
	public ObjectAttribute(JSONObject in) { 
		if (in.has("serverId")) serverId = in.isNull("serverId") ? null : in.optString("serverId"); 
		// Integer keys have no null test, and optInt returns 0 when the value is JSON null or not
		// a number. So {"deleted": null} yields 0, while {} leaves deleted null.
		if (in.has("deleted")) deleted = in.optInt("deleted"); 
		if (in.has("locale")) locale = in.isNull("locale") ? null : in.optString("locale"); 
		if (in.has("name")) name = in.isNull("name") ? null : in.optString("name"); 
		if (in.has("objectId")) objectId = in.isNull("objectId") ? null : in.optString("objectId"); 
		if (in.has("objectType")) objectType = in.isNull("objectType") ? null : in.optString("objectType"); 
		if (in.has("sortOrder")) sortOrder = in.optInt("sortOrder"); 
		if (in.has("value")) value = in.isNull("value") ? null : in.optString("value"); 
		if (in.has("version")) version = in.optInt("version"); 
		if (in.has("visible")) visible = in.optInt("visible"); 
		
	} 
	
	/**
	 * Writes all ten columns, explicitly null where a field is null, so an update replaces every
	 * stored column rather than only the ones that are set.
	 */
	public ContentValues getContentValues() { 
		ContentValues cv = new ContentValues(); 
		
		if (serverId != null) cv.put("serverId", serverId); 
		else cv.putNull("serverId"); 
		
		if (deleted != null) cv.put("deleted", deleted); 
		else cv.putNull("deleted"); 
		
		if (locale != null) cv.put("locale", locale); 
		else cv.putNull("locale"); 
		
		if (name != null) cv.put("name", name); 
		else cv.putNull("name"); 
		
		if (objectId != null) cv.put("objectId", objectId); 
		else cv.putNull("objectId"); 
		
		if (objectType != null) cv.put("objectType", objectType); 
		else cv.putNull("objectType"); 
		
		if (sortOrder != null) cv.put("sortOrder", sortOrder); 
		else cv.putNull("sortOrder"); 
		
		if (value != null) cv.put("value", value); 
		else cv.putNull("value"); 
		
		if (version != null) cv.put("version", version); 
		else cv.putNull("version"); 
		
		if (visible != null) cv.put("visible", visible); 
		else cv.putNull("visible"); 
		
		return cv; 
	} 
	
	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() { 
		return 0; 
	} 
	
	/**
	 * writeValue stores a type tag ahead of each boxed integer, so a null is written and read back
	 * as null.
	 */
	public void writeToParcel(Parcel out, int flags) { 
		out.writeString(serverId); 
		out.writeValue(deleted); 
		out.writeString(locale); 
		out.writeString(name); 
		out.writeString(objectId); 
		out.writeString(objectType); 
		out.writeValue(sortOrder); 
		out.writeString(value); 
		out.writeValue(version); 
		out.writeValue(visible); 
		
	} 
	
	/**
	 * Android rebuilds instances from a Parcel through this public static field; createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ObjectAttribute> CREATOR = new Parcelable.Creator<ObjectAttribute>() { 
		public ObjectAttribute createFromParcel(Parcel in) { 
			return new ObjectAttribute(in); 
		} 
		
		public ObjectAttribute[] newArray(int size) { 
			return new ObjectAttribute[size]; 
		} 
	}; 
}
