/*
 * Maps one video format record, with its size, type, url and owning video id, between a database
 * cursor row, a JSON object, a Parcel, and ContentValues for writing a row. The constructors fill
 * seven nullable fields from their source, and getContentValues and writeToParcel emit them again.
 * Null is preserved on every path instead of turning into 0 or an empty string. The Parcel path
 * relies on the same field order in writeToParcel and the Parcel constructor.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VideoFormat implements DbEntity, Parcelable {

	public String serverId;
	public Integer deleted;
	public Integer size;
	public String type;
	public String url;
	public Integer version;
	public String videoId;

	public VideoFormat() {
	}

	/**
	 * Reads the cursor's current row, which the caller must have positioned; every named column
	 * must be present, since getColumnIndex returns -1 when one is absent.
	 */
	public VideoFormat(Cursor cur) {
		// Get the column indices
		int serverIdCol = cur.getColumnIndex("serverId");
		int deletedCol = cur.getColumnIndex("deleted");
		int sizeCol = cur.getColumnIndex("size");
		int typeCol = cur.getColumnIndex("type");
		int urlCol = cur.getColumnIndex("url");
		int versionCol = cur.getColumnIndex("version");
		int videoIdCol = cur.getColumnIndex("videoId");

		// NULL is tested before each read so the boxed fields stay null rather than taking the 0
		// that getInt would return.
		if (cur.isNull(serverIdCol)) {
			serverId = null;
		} else {
			serverId = cur.getString(serverIdCol);
		}
		if (cur.isNull(deletedCol)) {
			deleted = null;
		} else {
			deleted = cur.getInt(deletedCol);
		}
		if (cur.isNull(sizeCol)) {
			size = null;
		} else {
			size = cur.getInt(sizeCol);
		}
		if (cur.isNull(typeCol)) {
			type = null;
		} else {
			type = cur.getString(typeCol);
		}
		if (cur.isNull(urlCol)) {
			url = null;
		} else {
			url = cur.getString(urlCol);
		}
		if (cur.isNull(versionCol)) {
			version = null;
		} else {
			version = cur.getInt(versionCol);
		}
		if (cur.isNull(videoIdCol)) {
			videoId = null;
		} else {
			videoId = cur.getString(videoIdCol);
		}
	}

	/**
	 * Must read fields in the same order writeToParcel writes them; readValue restores a null
	 * Integer as null.
	 */
	public VideoFormat(Parcel in) {
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		size = (Integer) in.readValue(Integer.class.getClassLoader());
		type = in.readString();
		url = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
		videoId = in.readString();
	}

	/**
	 * Keys absent from the object leave their fields null.
	 */
	public VideoFormat(JSONObject obj) {
		// Extract all possible key value pairs
		if (obj.has("serverId")) {
			serverId = obj.optString("serverId");
		}
		if (obj.has("deleted")) {
			deleted = obj.optInt("deleted");
		}
		if (obj.has("size")) {
			size = obj.optInt("size");
		}
		if (obj.has("type")) {
			type = obj.optString("type");
		}
		if (obj.has("url")) {
			url = obj.optString("url");
		}
		if (obj.has("version")) {
			version = obj.optInt("version");
		}
		if (obj.has("videoId")) {
			videoId = obj.optString("videoId");
		}
	}

	/**
	 * Always emits all seven columns so an update overwrites the whole row.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			// A null field is written as an explicit NULL so an update clears that column rather
			// than keeping its old value.
			cv.putNull("serverId");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (size != null) {
			cv.put("size", size);
		} else {
			cv.putNull("size");
		}
		if (type != null) {
			cv.put("type", type);
		} else {
			cv.putNull("type");
		}
		if (url != null) {
			cv.put("url", url);
		} else {
			cv.putNull("url");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		if (videoId != null) {
			cv.put("videoId", videoId);
		} else {
			cv.putNull("videoId");
		}
		return cv;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Order here must match the Parcel constructor; writeValue is used for the Integer fields so
	 * null survives.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(deleted);
		out.writeValue(size);
		out.writeString(type);
		out.writeString(url);
		out.writeValue(version);
		out.writeString(videoId);
	}

	/**
	 * Required by Parcelable so Android can recreate VideoFormat objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<VideoFormat> CREATOR = new Parcelable.Creator<VideoFormat>() {
		public VideoFormat createFromParcel(Parcel in) {
			return new VideoFormat(in);
		}

		public VideoFormat[] newArray(int size) {
			return new VideoFormat[size];
		}
	};

}
