/*
 * Holds one news item and converts it between four forms: a database Cursor row, a JSON object,
 * ContentValues for writing to the database, and a Parcel for passing between Android components.
 * The cursor, JSON and ContentValues paths keep the date as whole seconds, while the Parcel
 * carries milliseconds, so each path scales by 1000 in its own direction. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class NewsItem implements DbEntity, Parcelable {
	public String serverId; 
	public String content; 
	public Date date; 
	/**
	 * Boxed, like version, so a NULL column or an absent key stays distinct from 0.
	 */
	public Integer deleted; 
	public String feedName; 
	public String permalink; 
	public String title; 
	public String uniqueId; 
	public Integer version; 
	
	public NewsItem() { } 
	
	/**
	 * Reads the row the cursor is already positioned on, so the caller must move it there first.
	 * Every column named below must be in the projection, since getColumnIndex returns -1 for a
	 * missing one.
	 */
	public NewsItem(Cursor c) { 
		int index = -1; 
		
		index = c.getColumnIndex("serverId"); 
		if (c.isNull(index)) serverId = null; 
		else serverId = c.getString(index); 
		
		index = c.getColumnIndex("content"); 
		if (c.isNull(index)) content = null; 
		else content = c.getString(index); 
		
		// The column holds seconds, so 1500 becomes 1500000 ms for Date.
		index = c.getColumnIndex("date"); 
		if (c.isNull(index)) date = null; 
		else date = new Date(c.getLong(index) * 1000); 
		
		index = c.getColumnIndex("deleted"); 
		if (c.isNull(index)) deleted = null; 
		else deleted = c.getInt(index); 
		
		index = c.getColumnIndex("feedName"); 
		if (c.isNull(index)) feedName = null; 
		else feedName = c.getString(index); 
		
		index = c.getColumnIndex("permalink"); 
		if (c.isNull(index)) permalink = null; 
		else permalink = c.getString(index); 
		
		index = c.getColumnIndex("title"); 
		if (c.isNull(index)) title = null; 
		else title = c.getString(index); 
		
		index = c.getColumnIndex("uniqueId"); 
		if (c.isNull(index)) uniqueId = null; 
		else uniqueId = c.getString(index); 
		
		index = c.getColumnIndex("version"); 
		if (c.isNull(index)) version = null; 
		else version = c.getInt(index); 
		
	} 
	
	/**
	 * Mirrors writeToParcel step by step; moving a read on either side shifts every later value
	 * into the wrong field.
	 */
	public NewsItem(Parcel in) { 
		serverId = in.readString(); 
		content = in.readString(); 
		// The parcel carries milliseconds, so no scaling is done here. A null written for a
		// missing date comes back as null.
		Long time = (Long) in.readValue(null); 
		date = time == null ? null : new Date(time); 
		deleted = (Integer) in.readValue(null); 
		feedName = in.readString(); 
		permalink = in.readString(); 
		title = in.readString(); 
		uniqueId = in.readString(); 
		version = (Integer) in.readValue(null); 
		
	} 
	
	/**
	 * Only keys present in the object are assigned, and an absent key leaves its field null. The
	 * date key holds seconds and is scaled to milliseconds, as in the cursor path.
	 */
	public NewsItem(JSONObject in) { 
		if (in.has("serverId")) serverId = in.optString("serverId"); 
		if (in.has("content")) content = in.optString("content"); 
		if (in.has("date")) date = new Date(in.optLong("date") * 1000); 
		if (in.has("deleted")) deleted = in.optInt("deleted"); 
		if (in.has("feedName")) feedName = in.optString("feedName"); 
		if (in.has("permalink")) permalink = in.optString("permalink"); 
		if (in.has("title")) title = in.optString("title"); 
		if (in.has("uniqueId")) uniqueId = in.optString("uniqueId"); 
		if (in.has("version")) version = in.optInt("version"); 
		
	} 
	
	/**
	 * Puts all nine columns, using putNull for null fields, so an update built from these values
	 * clears stored columns instead of keeping their old values.
	 */
	public ContentValues getContentValues() { 
		ContentValues cv = new ContentValues(); 
		
		if (serverId != null) cv.put("serverId", serverId); 
		else cv.putNull("serverId"); 
		
		if (content != null) cv.put("content", content); 
		else cv.putNull("content"); 
		
		// Integer division drops sub-second precision: 1500999 ms is stored as 1500 and reads back
		// as 1500000.
		if (date != null) cv.put("date", date.getTime()/1000); 
		else cv.putNull("date"); 
		
		if (deleted != null) cv.put("deleted", deleted); 
		else cv.putNull("deleted"); 
		
		if (feedName != null) cv.put("feedName", feedName); 
		else cv.putNull("feedName"); 
		
		if (permalink != null) cv.put("permalink", permalink); 
		else cv.putNull("permalink"); 
		
		if (title != null) cv.put("title", title); 
		else cv.putNull("title"); 
		
		if (uniqueId != null) cv.put("uniqueId", uniqueId); 
		else cv.putNull("uniqueId"); 
		
		if (version != null) cv.put("version", version); 
		else cv.putNull("version"); 
		
		return cv; 
	} 
	
	public int describeContents() { 
		return 0; 
	} 
	
	public void writeToParcel(Parcel out, int flags) { 
		out.writeString(serverId); 
		out.writeString(content); 
		// writeValue writes a type tag before the value, so a null date or a null boxed number
		// survives the trip and readValue returns it as null.
		out.writeValue(date == null ? null : Long.valueOf(date.getTime())); 
		out.writeValue(deleted); 
		out.writeString(feedName); 
		out.writeString(permalink); 
		out.writeString(title); 
		out.writeString(uniqueId); 
		out.writeValue(version); 
		
	} 
	
	/**
	 * Android rebuilds instances from a Parcel through this public static field named CREATOR;
	 * newArray only allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() { 
		public NewsItem createFromParcel(Parcel in) { 
			return new NewsItem(in); 
		} 
		
		public NewsItem[] newArray(int size) { 
			return new NewsItem[size]; 
		} 
	}; 
}
