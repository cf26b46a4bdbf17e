/*
 * Holds one link between an abstract id and a speaker id, with a deleted flag and a version. It
 * converts between a Cursor row, a JSON object, ContentValues and a Parcel with the same null
 * rules as Abstract: NULL columns and missing JSON keys give null fields, and null fields are
 * written back as SQL NULL. The Parcel write order and read order must match.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AbstractAuthor implements DbEntity, Parcelable {
	
	public String serverId;
	public String abstractId;
	public Integer deleted;
	public String speakerId;
	public Integer version;
	
	/**
	 * Leaves every field null.
	 */
	public AbstractAuthor() { }
	
	/**
	 * Expects the cursor to be on a row that projects all five columns; the indexes are not
	 * checked before use.
	 */
	public AbstractAuthor(Cursor row) {
		int column_index;
		
		column_index = row.getColumnIndex("serverId");
		if (row.isNull(column_index)) {
			this.serverId = null;
		} else {
			this.serverId = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("abstractId");
		if (row.isNull(column_index)) {
			this.abstractId = null;
		} else {
			this.abstractId = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("deleted");
		if (row.isNull(column_index)) {
			this.deleted = null;
		} else {
			this.deleted = row.getInt(column_index);
		}
		
		column_index = row.getColumnIndex("speakerId");
		if (row.isNull(column_index)) {
			this.speakerId = null;
		} else {
			this.speakerId = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("version");
		if (row.isNull(column_index)) {
			this.version = null;
		} else {
			this.version = row.getInt(column_index);
		}
		
	}
	
	/**
	 * Absent keys leave fields null. A present "deleted" or "version" key that is not numeric
	 * gives 0.
	 */
	public AbstractAuthor(JSONObject json) {

		if (json.has("serverId")) {
			this.serverId = json.optString("serverId");
		}
		
		if (json.has("abstractId")) {
			this.abstractId = json.optString("abstractId");
		}
		
		if (json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		
		if (json.has("speakerId")) {
			this.speakerId = json.optString("speakerId");
		}
		
		if (json.has("version")) {
			this.version = json.optInt("version");
		}
		
	}
	
	/**
	 * Writes all five columns, with explicit NULLs, so an update clears any column whose field is
	 * null here.
	 */
	public ContentValues getContentValues() {
		ContentValues row = new ContentValues();
		
		if (this.serverId != null) {
			row.put("serverId", this.serverId);
		} else {
			row.putNull("serverId");
		}
		
		if (this.abstractId != null) {
			row.put("abstractId", this.abstractId);
		} else {
			row.putNull("abstractId");
		}
		
		if (this.deleted != null) {
			row.put("deleted", this.deleted);
		} else {
			row.putNull("deleted");
		}
		
		if (this.speakerId != null) {
			row.put("speakerId", this.speakerId);
		} else {
			row.putNull("speakerId");
		}
		
		if (this.version != null) {
			row.put("version", this.version);
		} else {
			row.putNull("version");
		}
		
		return row;
	}

	/**
	 * The Parcelable factory; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<AbstractAuthor> CREATOR = new Creator<AbstractAuthor>() {

		public AbstractAuthor createFromParcel(Parcel source) {
			return new AbstractAuthor(source);
		}

		public AbstractAuthor[] newArray(int size) {
			return new AbstractAuthor[size];
		}
	};

	/**
	 * The read order must stay the same as in writeToParcel. The two Integers use readValue so
	 * that null is kept.
	 */
	public AbstractAuthor(Parcel in) {
		this.serverId = in.readString();
		this.abstractId = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.speakerId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Strings and boxed Integers alternate here; the constructor reads them in this same order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeString(this.abstractId);
		out.writeValue(this.deleted);
		out.writeString(this.speakerId);
		out.writeValue(this.version);
	}
}
