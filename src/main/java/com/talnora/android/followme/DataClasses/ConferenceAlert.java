/*
 * Holds one record of twelve nullable fields, including integer flags named after platforms, and
 * converts it between four forms: a SQLite cursor row, a JSON object, a Parcel and a ContentValues
 * map for writing back. The Cursor and JSON constructors fill fields by column or key name. The
 * Parcel constructor reads in the exact order writeToParcel writes. getContentValues emits every
 * column, with NULL for null fields. Dates are whole seconds in the database and in JSON, but
 * milliseconds in the Parcel.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class ConferenceAlert implements DbEntity, Parcelable {

	/**
	 * Boxed types let every field be null, so a NULL column or an absent JSON key stays null
	 * instead of turning into 0.
	 */
	public String serverId;
	public Integer android;
	public Integer blackberry;
	public Date date;
	public Integer deleted;
	public String description;
	public Integer filtered;
	public String fromExhibitorId;
	public Integer iphone;
	public String title;
	public Integer version;
	public String web;

	public ConferenceAlert() {}

	/**
	 * Looks each column up by name, so the column order in the query does not matter, but the
	 * cursor must include all twelve columns. A NULL cell leaves its field null rather than 0 or
	 * an empty string.
	 */
	public ConferenceAlert(Cursor cursor) {
		int index = cursor.getColumnIndex("serverId");
		if (cursor.isNull(index)) {
			serverId = null;
		} else {
			serverId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("android");
		if (cursor.isNull(index)) {
			android = null;
		} else {
			android = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("blackberry");
		if (cursor.isNull(index)) {
			blackberry = null;
		} else {
			blackberry = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("date");
		if (cursor.isNull(index)) {
			date = null;
		} else {
			// The column holds seconds, and multiplying by 1000 gives the milliseconds Date
			// expects; for example, 90 becomes 90,000 ms. getLong makes the product a long, so
			// large second counts do not overflow an int.
			date = new Date(cursor.getLong(index) * 1000);
		}
		index = cursor.getColumnIndex("deleted");
		if (cursor.isNull(index)) {
			deleted = null;
		} else {
			deleted = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("description");
		if (cursor.isNull(index)) {
			description = null;
		} else {
			description = cursor.getString(index);
		}
		index = cursor.getColumnIndex("filtered");
		if (cursor.isNull(index)) {
			filtered = null;
		} else {
			filtered = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("fromExhibitorId");
		if (cursor.isNull(index)) {
			fromExhibitorId = null;
		} else {
			fromExhibitorId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("iphone");
		if (cursor.isNull(index)) {
			iphone = null;
		} else {
			iphone = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("title");
		if (cursor.isNull(index)) {
			title = null;
		} else {
			title = cursor.getString(index);
		}
		index = cursor.getColumnIndex("version");
		if (cursor.isNull(index)) {
			version = null;
		} else {
			version = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("web");
		if (cursor.isNull(index)) {
			web = null;
		} else {
			web = cursor.getString(index);
		}
	}
	/**
	 * Lets Android rebuild instances from a Parcel through the Parcel constructor below.
	 */
	public static final Creator<ConferenceAlert> CREATOR = new Creator<ConferenceAlert>() {

		public ConferenceAlert createFromParcel(Parcel source) {
			return new ConferenceAlert(source);
		}

		public ConferenceAlert[] newArray(int size) {
			return new ConferenceAlert[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field in one place but not the other shifts every later read. A null class loader works
	 * here because readValue only returns Integer and Long, which Parcel handles without loading a
	 * class.
	 */
	public ConferenceAlert(Parcel in) {
		serverId = in.readString();
		android = (Integer) in.readValue(null);
		blackberry = (Integer) in.readValue(null);
		// The date travels as a boxed Long of milliseconds, so a null date is written and read
		// back as null.
		Long dateMillis = (Long) in.readValue(null);
		date = dateMillis == null ? null : new Date(dateMillis);
		deleted = (Integer) in.readValue(null);
		description = in.readString();
		filtered = (Integer) in.readValue(null);
		fromExhibitorId = in.readString();
		iphone = (Integer) in.readValue(null);
		title = in.readString();
		version = (Integer) in.readValue(null);
		web = in.readString();
	}

	/**
	 * Only keys present in the object set a field, and absent keys leave it null. optInt returns 0
	 * for a value it cannot read as a number.
	 */
	public ConferenceAlert(JSONObject in) {
		if (in.has("serverId")) {
			serverId = in.optString("serverId");
		}
		if (in.has("android")) {
			android = in.optInt("android");
		}
		if (in.has("blackberry")) {
			blackberry = in.optInt("blackberry");
		}
		if (in.has("date")) {
			// JSON carries seconds like the database column, so it is scaled to milliseconds the
			// same way.
			date = new Date(in.optLong("date") * 1000);
		}
		if (in.has("deleted")) {
			deleted = in.optInt("deleted");
		}
		if (in.has("description")) {
			description = in.optString("description");
		}
		if (in.has("filtered")) {
			filtered = in.optInt("filtered");
		}
		if (in.has("fromExhibitorId")) {
			fromExhibitorId = in.optString("fromExhibitorId");
		}
		if (in.has("iphone")) {
			iphone = in.optInt("iphone");
		}
		if (in.has("title")) {
			title = in.optString("title");
		}
		if (in.has("version")) {
			version = in.optInt("version");
		}
		if (in.has("web")) {
			web = in.optString("web");
		}
	}

	/**
	 * Always returns all twelve keys, and a null field is written as SQL NULL instead of being
	 * left out of the map.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (serverId != null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		if (android != null) {
			values.put("android", android);
		} else {
			values.putNull("android");
		}
		if (blackberry != null) {
			values.put("blackberry", blackberry);
		} else {
			values.putNull("blackberry");
		}
		if (date != null) {
			// Integer division back to seconds drops the millisecond part, so 90,500 ms is stored
			// as 90.
			values.put("date", date.getTime() / 1000);
		} else {
			values.putNull("date");
		}
		if (deleted != null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}
		if (description != null) {
			values.put("description", description);
		} else {
			values.putNull("description");
		}
		if (filtered != null) {
			values.put("filtered", filtered);
		} else {
			values.putNull("filtered");
		}
		if (fromExhibitorId != null) {
			values.put("fromExhibitorId", fromExhibitorId);
		} else {
			values.putNull("fromExhibitorId");
		}
		if (iphone != null) {
			values.put("iphone", iphone);
		} else {
			values.putNull("iphone");
		}
		if (title != null) {
			values.put("title", title);
		} else {
			values.putNull("title");
		}
		if (version != null) {
			values.put("version", version);
		} else {
			values.putNull("version");
		}
		if (web != null) {
			values.put("web", web);
		} else {
			values.putNull("web");
		}
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(android);
		out.writeValue(blackberry);
		out.writeValue(date == null ? null : Long.valueOf(date.getTime()));
		out.writeValue(deleted);
		out.writeString(description);
		out.writeValue(filtered);
		out.writeString(fromExhibitorId);
		out.writeValue(iphone);
		out.writeString(title);
		out.writeValue(version);
		out.writeString(web);
	}
}
