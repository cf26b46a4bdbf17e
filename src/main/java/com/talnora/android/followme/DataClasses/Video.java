/*
 * Maps one video record between four forms: a database cursor row, a JSON object, a Parcel, and
 * the ContentValues used to write a row. Each constructor fills the same fifteen nullable fields
 * from its source, and getContentValues and writeToParcel turn them back out. The date is kept in
 * memory as a millisecond Date, but the cursor, JSON and ContentValues paths all use whole
 * seconds, so the conversion happens at those edges. The Parcel path keeps milliseconds and
 * depends on a fixed field order shared by writeToParcel and the Parcel constructor.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Video implements DbEntity, Parcelable {

	public String serverId;
	public String assignedId;
	public String assignedType;
	public String caption;
	/**
	 * Held in milliseconds, but read from and written to the database and JSON as seconds since
	 * the epoch.
	 */
	public Date date;
	public Integer deleted;
	public Double duration;
	public String externalId;
	public String sortText;
	public String sourceUrl;
	public String summary;
	public String thumbnail;
	public String title;
	public Integer transcoded;
	public Integer version;

	public Video() {
	}

	/**
	 * Reads the row the cursor is currently positioned on, so the caller must move the cursor
	 * first. Every column named below must be in the result set, since getColumnIndex returns -1
	 * for an absent column.
	 */
	public Video(Cursor cur) {
		// Get the column indices
		int serverIdCol = cur.getColumnIndex("serverId");
		int assignedIdCol = cur.getColumnIndex("assignedId");
		int assignedTypeCol = cur.getColumnIndex("assignedType");
		int captionCol = cur.getColumnIndex("caption");
		int dateCol = cur.getColumnIndex("date");
		int deletedCol = cur.getColumnIndex("deleted");
		int durationCol = cur.getColumnIndex("duration");
		int externalIdCol = cur.getColumnIndex("externalId");
		int sortTextCol = cur.getColumnIndex("sortText");
		int sourceUrlCol = cur.getColumnIndex("sourceUrl");
		int summaryCol = cur.getColumnIndex("summary");
		int thumbnailCol = cur.getColumnIndex("thumbnail");
		int titleCol = cur.getColumnIndex("title");
		int transcodedCol = cur.getColumnIndex("transcoded");
		int versionCol = cur.getColumnIndex("version");

		// Each column is checked for SQL NULL first because getInt, getDouble and getString cannot
		// tell NULL apart from a value; the boxed fields stay null instead of becoming 0.
		if (cur.isNull(serverIdCol)) {
			serverId = null;
		} else {
			serverId = cur.getString(serverIdCol);
		}
		if (cur.isNull(assignedIdCol)) {
			assignedId = null;
		} else {
			assignedId = cur.getString(assignedIdCol);
		}
		if (cur.isNull(assignedTypeCol)) {
			assignedType = null;
		} else {
			assignedType = cur.getString(assignedTypeCol);
		}
		if (cur.isNull(captionCol)) {
			caption = null;
		} else {
			caption = cur.getString(captionCol);
		}
		if (cur.isNull(dateCol)) {
			date = null;
		} else {
			// The stored value is in seconds, so it is scaled to milliseconds: 90 becomes 90000
			// ms.
			date = new Date(cur.getLong(dateCol) * 1000);
		}
		if (cur.isNull(deletedCol)) {
			deleted = null;
		} else {
			deleted = cur.getInt(deletedCol);
		}
		if (cur.isNull(durationCol)) {
			duration = null;
		} else {
			duration = cur.getDouble(durationCol);
		}
		if (cur.isNull(externalIdCol)) {
			externalId = null;
		} else {
			externalId = cur.getString(externalIdCol);
		}
		if (cur.isNull(sortTextCol)) {
			sortText = null;
		} else {
			sortText = cur.getString(sortTextCol);
		}
		if (cur.isNull(sourceUrlCol)) {
			sourceUrl = null;
		} else {
			sourceUrl = cur.getString(sourceUrlCol);
		}
		if (cur.isNull(summaryCol)) {
			summary = null;
		} else {
			summary = cur.getString(summaryCol);
		}
		if (cur.isNull(thumbnailCol)) {
			thumbnail = null;
		} else {
			thumbnail = cur.getString(thumbnailCol);
		}
		if (cur.isNull(titleCol)) {
			title = null;
		} else {
			title = cur.getString(titleCol);
		}
		if (cur.isNull(transcodedCol)) {
			transcoded = null;
		} else {
			transcoded = cur.getInt(transcodedCol);
		}
		if (cur.isNull(versionCol)) {
			version = null;
		} else {
			version = cur.getInt(versionCol);
		}
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; a mismatch silently
	 * shifts values into the wrong fields.
	 */
	public Video(Parcel in) {
		serverId = in.readString();
		assignedId = in.readString();
		assignedType = in.readString();
		caption = in.readString();
		// readValue pairs with writeValue so a null date, and the nullable numbers below, survive
		// the trip as null rather than 0.
		Long dateMillis = (Long) in.readValue(Long.class.getClassLoader());
		date = dateMillis == null ? null : new Date(dateMillis);
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		duration = (Double) in.readValue(Double.class.getClassLoader());
		externalId = in.readString();
		sortText = in.readString();
		sourceUrl = in.readString();
		summary = in.readString();
		thumbnail = in.readString();
		title = in.readString();
		transcoded = (Integer) in.readValue(Integer.class.getClassLoader());
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Only keys present in the object are read; any missing key leaves its field null, as in the
	 * no-argument constructor.
	 */
	public Video(JSONObject obj) {
		// Extract all possible key value pairs
		if (obj.has("serverId")) {
			serverId = obj.optString("serverId");
		}
		if (obj.has("assignedId")) {
			assignedId = obj.optString("assignedId");
		}
		if (obj.has("assignedType")) {
			assignedType = obj.optString("assignedType");
		}
		if (obj.has("caption")) {
			caption = obj.optString("caption");
		}
		if (obj.has("date")) {
			// JSON carries seconds, scaled to milliseconds as in the cursor constructor.
			date = new Date(obj.optLong("date") * 1000);
		}
		if (obj.has("deleted")) {
			deleted = obj.optInt("deleted");
		}
		if (obj.has("duration")) {
			duration = obj.optDouble("duration");
		}
		if (obj.has("externalId")) {
			externalId = obj.optString("externalId");
		}
		if (obj.has("sortText")) {
			sortText = obj.optString("sortText");
		}
		if (obj.has("sourceUrl")) {
			sourceUrl = obj.optString("sourceUrl");
		}
		if (obj.has("summary")) {
			summary = obj.optString("summary");
		}
		if (obj.has("thumbnail")) {
			thumbnail = obj.optString("thumbnail");
		}
		if (obj.has("title")) {
			title = obj.optString("title");
		}
		if (obj.has("transcoded")) {
			transcoded = obj.optInt("transcoded");
		}
		if (obj.has("version")) {
			version = obj.optInt("version");
		}
	}

	/**
	 * Puts every column into the result, including nulls, so the same values can insert a full row
	 * or overwrite every column of an existing one.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (serverId != null) {
			cv.put("serverId", serverId);
		} else {
			// putNull rather than skipping the key, so an update clears a column whose field is
			// null instead of leaving the old value in place.
			cv.putNull("serverId");
		}
		if (assignedId != null) {
			cv.put("assignedId", assignedId);
		} else {
			cv.putNull("assignedId");
		}
		if (assignedType != null) {
			cv.put("assignedType", assignedType);
		} else {
			cv.putNull("assignedType");
		}
		if (caption != null) {
			cv.put("caption", caption);
		} else {
			cv.putNull("caption");
		}
		if (date != null) {
			// Integer division drops the sub-second part: a date of 1500 ms is stored as 1, and
			// reads back as 1000 ms.
			cv.put("date", date.getTime() / 1000);
		} else {
			cv.putNull("date");
		}
		if (deleted != null) {
			cv.put("deleted", deleted);
		} else {
			cv.putNull("deleted");
		}
		if (duration != null) {
			cv.put("duration", duration);
		} else {
			cv.putNull("duration");
		}
		if (externalId != null) {
			cv.put("externalId", externalId);
		} else {
			cv.putNull("externalId");
		}
		if (sortText != null) {
			cv.put("sortText", sortText);
		} else {
			cv.putNull("sortText");
		}
		if (sourceUrl != null) {
			cv.put("sourceUrl", sourceUrl);
		} else {
			cv.putNull("sourceUrl");
		}
		if (summary != null) {
			cv.put("summary", summary);
		} else {
			cv.putNull("summary");
		}
		if (thumbnail != null) {
			cv.put("thumbnail", thumbnail);
		} else {
			cv.putNull("thumbnail");
		}
		if (title != null) {
			cv.put("title", title);
		} else {
			cv.putNull("title");
		}
		if (transcoded != null) {
			cv.put("transcoded", transcoded);
		} else {
			cv.putNull("transcoded");
		}
		if (version != null) {
			cv.put("version", version);
		} else {
			cv.putNull("version");
		}
		return cv;
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the contract the Parcel constructor reads back; add or move fields
	 * in both places together.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(assignedId);
		out.writeString(assignedType);
		out.writeString(caption);
		// Written in milliseconds, so unlike the database path a Parcel round trip keeps the full
		// date.
		out.writeValue(date == null ? null : Long.valueOf(date.getTime()));
		out.writeValue(deleted);
		out.writeValue(duration);
		out.writeString(externalId);
		out.writeString(sortText);
		out.writeString(sourceUrl);
		out.writeString(summary);
		out.writeString(thumbnail);
		out.writeString(title);
		out.writeValue(transcoded);
		out.writeValue(version);
	}

	/**
	 * Lets Android rebuild Video objects and arrays of them from a Parcel, for example when passed
	 * in an Intent or Bundle.
	 */
	public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
		public Video createFromParcel(Parcel in) {
			return new Video(in);
		}

		public Video[] newArray(int size) {
			return new Video[size];
		}
	};

}
