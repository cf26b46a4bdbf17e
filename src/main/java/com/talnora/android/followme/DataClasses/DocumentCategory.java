/*
 * Holds one eight-field record made of a document id, a name, three level strings, a deleted flag,
 * a version and a server id. It converts that record between a cursor row, a JSON object, a Parcel
 * and ContentValues. Every form keeps null fields null, and getContentValues writes all eight
 * columns back.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DocumentCategory implements DbEntity, Parcelable {

	public String serverId;
	public Integer deleted;
	public String documentId;
	public String level1;
	public String level2;
	public String level3;
	public String name;
	public Integer version;

	public DocumentCategory() {}

	/**
	 * Reads each column by name, so the cursor must include all eight. NULL cells stay null, and
	 * no field gets a default value.
	 */
	public DocumentCategory(Cursor cursor) {
		int index = cursor.getColumnIndex("serverId");
		if (cursor.isNull(index)) {
			serverId = null;
		} else {
			serverId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("deleted");
		if (cursor.isNull(index)) {
			deleted = null;
		} else {
			deleted = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("documentId");
		if (cursor.isNull(index)) {
			documentId = null;
		} else {
			documentId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("level1");
		if (cursor.isNull(index)) {
			level1 = null;
		} else {
			level1 = cursor.getString(index);
		}
		index = cursor.getColumnIndex("level2");
		if (cursor.isNull(index)) {
			level2 = null;
		} else {
			level2 = cursor.getString(index);
		}
		index = cursor.getColumnIndex("level3");
		if (cursor.isNull(index)) {
			level3 = null;
		} else {
			level3 = cursor.getString(index);
		}
		index = cursor.getColumnIndex("name");
		if (cursor.isNull(index)) {
			name = null;
		} else {
			name = cursor.getString(index);
		}
		index = cursor.getColumnIndex("version");
		if (cursor.isNull(index)) {
			version = null;
		} else {
			version = cursor.getInt(index);
		}
	}
	public static final Creator<DocumentCategory> CREATOR = new Creator<DocumentCategory>() {

		public DocumentCategory createFromParcel(Parcel source) {
			return new DocumentCategory(source);
		}

		public DocumentCategory[] newArray(int size) {
			return new DocumentCategory[size];
		}
	};

	/**
	 * Reads in the exact order writeToParcel writes. The three level strings are positional, so
	 * swapping two writes would silently swap their values.
	 */
	public DocumentCategory(Parcel in) {
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		documentId = in.readString();
		level1 = in.readString();
		level2 = in.readString();
		level3 = in.readString();
		name = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * A key that is absent or JSON null leaves its field null, which getContentValues stores as NULL.
	 */
	public DocumentCategory(JSONObject in) {
		if (!in.isNull("serverId")) {
			// optString is only reached for non-null values, and it returns a number's text form,
			// so a value of 5 is stored as the string 5.
			serverId = in.optString("serverId");
		}
		if (!in.isNull("deleted")) {
			// optInt gives 0 for a value it cannot read as a number, such as non-numeric text.
			deleted = in.optInt("deleted");
		}
		if (!in.isNull("documentId")) {
			documentId = in.optString("documentId");
		}
		if (!in.isNull("level1")) {
			level1 = in.optString("level1");
		}
		if (!in.isNull("level2")) {
			level2 = in.optString("level2");
		}
		if (!in.isNull("level3")) {
			level3 = in.optString("level3");
		}
		if (!in.isNull("name")) {
			name = in.optString("name");
		}
		if (!in.isNull("version")) {
			version = in.optInt("version");
		}
	}

	/**
	 * Puts all eight keys every time, using putNull for null fields, so an insert writes a
	 * complete row.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (serverId != null) {
			values.put("serverId", serverId);
		} else {
			values.putNull("serverId");
		}
		if (deleted != null) {
			values.put("deleted", deleted);
		} else {
			values.putNull("deleted");
		}
		if (documentId != null) {
			values.put("documentId", documentId);
		} else {
			values.putNull("documentId");
		}
		if (level1 != null) {
			values.put("level1", level1);
		} else {
			values.putNull("level1");
		}
		if (level2 != null) {
			values.put("level2", level2);
		} else {
			values.putNull("level2");
		}
		if (level3 != null) {
			values.put("level3", level3);
		} else {
			values.putNull("level3");
		}
		if (name != null) {
			values.put("name", name);
		} else {
			values.putNull("name");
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
		// writeValue keeps null Integers distinct from 0, and writeString carries null strings.
		// This sequence must mirror the Parcel constructor field for field.
		out.writeString(serverId);
		out.writeValue(deleted);
		out.writeString(documentId);
		out.writeString(level1);
		out.writeString(level2);
		out.writeString(level3);
		out.writeString(name);
		out.writeValue(version);
	}
}
