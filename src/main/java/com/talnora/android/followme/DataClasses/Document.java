/*
 * Holds one ten-field record with a date, size and status, and converts it between a cursor row, a
 * JSON object, a Parcel and ContentValues. The Cursor and JSON constructors fill fields by name
 * and scale the stored seconds to a Date. getContentValues writes every column back, scaling to
 * seconds and writing NULL for null fields. The Parcel form carries the Date object itself, in a
 * field order shared by writeToParcel and the Parcel constructor.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Document implements DbEntity, Parcelable {

	public String serverId;
	public Date date;
	public Integer deleted;
	public String name;
	public Integer size;
	public String sortText;
	public Integer status;
	public String type;
	public String url;
	public Integer version;

	public Document() {}

	/**
	 * Columns are looked up by name, so all ten must be in the cursor; NULL cells leave their
	 * fields null.
	 */
	public Document(Cursor cursor) {
		int index = cursor.getColumnIndex("serverId");
		if (cursor.isNull(index)) {
			serverId = null;
		} else {
			serverId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("date");
		if (cursor.isNull(index)) {
			date = null;
		} else {
			// Converts seconds to milliseconds, so a stored 60 becomes a Date 60,000 ms after the
			// epoch. getLong keeps the product in long range.
			date = new Date(cursor.getLong(index) * 1000);
		}
		index = cursor.getColumnIndex("deleted");
		if (cursor.isNull(index)) {
			deleted = null;
		} else {
			deleted = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("name");
		if (cursor.isNull(index)) {
			name = null;
		} else {
			name = cursor.getString(index);
		}
		index = cursor.getColumnIndex("size");
		if (cursor.isNull(index)) {
			size = null;
		} else {
			size = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("sortText");
		if (cursor.isNull(index)) {
			sortText = null;
		} else {
			sortText = cursor.getString(index);
		}
		index = cursor.getColumnIndex("status");
		if (cursor.isNull(index)) {
			status = null;
		} else {
			status = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("type");
		if (cursor.isNull(index)) {
			type = null;
		} else {
			type = cursor.getString(index);
		}
		index = cursor.getColumnIndex("url");
		if (cursor.isNull(index)) {
			url = null;
		} else {
			url = cursor.getString(index);
		}
		index = cursor.getColumnIndex("version");
		if (cursor.isNull(index)) {
			version = null;
		} else {
			version = cursor.getInt(index);
		}
	}
	public static final Creator<Document> CREATOR = new Creator<Document>() {

		public Document createFromParcel(Parcel source) {
			return new Document(source);
		}

		public Document[] newArray(int size) {
			return new Document[size];
		}
	};

	/**
	 * Fields are read in the order writeToParcel writes them. The Date comes back through
	 * readValue as the object writeValue wrote, so its milliseconds survive, unlike a trip through
	 * the database.
	 */
	public Document(Parcel in) {
		serverId = in.readString();
		date = (Date) in.readValue(Date.class.getClassLoader());
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		name = in.readString();
		size = (Integer) in.readValue(Integer.class.getClassLoader());
		sortText = in.readString();
		status = (Integer) in.readValue(Integer.class.getClassLoader());
		type = in.readString();
		url = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Only present keys set a field. optInt and optLong give 0 for a value they cannot read as a
	 * number, so a non-numeric date becomes new Date(0), the epoch.
	 */
	public Document(JSONObject in) {
		if (in.has("serverId")) {
			serverId = in.optString("serverId");
		}
		if (in.has("date")) {
			date = new Date(in.optLong("date") * 1000);
		}
		if (in.has("deleted")) {
			deleted = in.optInt("deleted");
		}
		if (in.has("name")) {
			name = in.optString("name");
		}
		if (in.has("size")) {
			size = in.optInt("size");
		}
		if (in.has("sortText")) {
			sortText = in.optString("sortText");
		}
		if (in.has("status")) {
			status = in.optInt("status");
		}
		if (in.has("type")) {
			type = in.optString("type");
		}
		if (in.has("url")) {
			url = in.optString("url");
		}
		if (in.has("version")) {
			version = in.optInt("version");
		}
	}

	/**
	 * Emits all ten columns, with NULL for null fields.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (serverId != null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		if (date != null) {
			// Truncates to whole seconds, so a Date at 60,999 ms is stored as 60. A row loaded
			// after an insert can therefore differ from the original by up to 999 ms.
			values.put("date", date.getTime() / 1000);
		} else {
			values.putNull("date");
		}
		if (deleted != null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}
		if (name != null) {
			values.put("name", name);
		} else {
			values.putNull("name");
		}
		if (size != null) {
			values.put("size", size);
		} else {
			values.putNull("size");
		}
		if (sortText != null) {
			values.put("sortText", sortText);
		} else {
			values.putNull("sortText");
		}
		if (status != null) {
			values.put("status", status);
		} else {
			values.putNull("status");
		}
		if (type != null) {
			values.put("type", type);
		} else {
			values.putNull("type");
		}
		if (url != null) {
			values.put("url", url);
		} else {
			values.putNull("url");
		}
		if (version != null) {
			values.put("version", version);
		} else {
			values.putNull("version");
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
		out.writeValue(date);
		out.writeValue(deleted);
		out.writeString(name);
		out.writeValue(size);
		out.writeString(sortText);
		out.writeValue(status);
		out.writeString(type);
		out.writeString(url);
		out.writeValue(version);
	}
}
