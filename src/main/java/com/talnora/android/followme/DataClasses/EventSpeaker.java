package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Class containing data for a database
 */
public class EventSpeaker implements DbEntity, Parcelable {

	/**
	 * Field names match the column names and JSON keys. Boxed Integers let deleted and version
	 * stay null when absent.
	 */
	public String serverId;
	public Integer deleted;
	public String eventId;
	public String role;
	public String speakerId;
	public Integer version;

	/**
	 * Blank constructor
	 */
	public EventSpeaker() {
	}

	/**
	 * Construct a object from a SQL database
	 *
	 * @param cursor database cursor containing data for object
	 */
	public EventSpeaker(Cursor cursor) {
		// A SQL NULL column leaves its field null rather than 0 or an empty string.
		int serverIdIdx = cursor.getColumnIndex("serverId");
		if (cursor.isNull(serverIdIdx)) {
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(serverIdIdx);
		}
		int deletedIdx = cursor.getColumnIndex("deleted");
		if (cursor.isNull(deletedIdx)) {
			this.deleted = null;
		} else {
			this.deleted = cursor.getInt(deletedIdx);
		}
		int eventIdIdx = cursor.getColumnIndex("eventId");
		if (cursor.isNull(eventIdIdx)) {
			this.eventId = null;
		} else {
			this.eventId = cursor.getString(eventIdIdx);
		}
		int roleIdx = cursor.getColumnIndex("role");
		if (cursor.isNull(roleIdx)) {
			this.role = null;
		} else {
			this.role = cursor.getString(roleIdx);
		}
		int speakerIdIdx = cursor.getColumnIndex("speakerId");
		if (cursor.isNull(speakerIdIdx)) {
			this.speakerId = null;
		} else {
			this.speakerId = cursor.getString(speakerIdIdx);
		}
		int versionIdx = cursor.getColumnIndex("version");
		if (cursor.isNull(versionIdx)) {
			this.version = null;
		} else {
			this.version = cursor.getInt(versionIdx);
		}
	}

	/**
	 * Construct a object from a Parcel
	 *
	 * @param in Parcel containing data for object
	 */
	public EventSpeaker(Parcel in) {
		// Read order must match writeToParcel exactly. readValue keeps null Integer fields null
		// across a parcel round trip.
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		eventId = in.readString();
		role = in.readString();
		speakerId = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Construct a object from a JSON object
	 * @param in JSON object containing data for object
	 */
	public EventSpeaker(JSONObject in) {
		// Missing keys leave fields null. A present but non-numeric deleted or version becomes 0
		// through optInt.
		if(in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if(in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if(in.has("eventId")) {
			this.eventId = in.optString("eventId");
		}
		if(in.has("role")) {
			this.role = in.optString("role");
		}
		if(in.has("speakerId")) {
			this.speakerId = in.optString("speakerId");
		}
		if(in.has("version")) {
			this.version = in.optInt("version");
		}
	}

	/* (non-Javadoc)
	 * @see com.talnora.android.followme.DataClasses.DbEntity#getContentValues()
	 */
	@Override
	public ContentValues getContentValues() {
		// Null fields are written with putNull, so every column is always present and an update
		// clears columns whose field is null.
		ContentValues values = new ContentValues();
		if(this.serverId != null) {
			values.put("serverId", this.serverId);
		}else {
			values.putNull("serverId");
		}
		if(this.deleted != null) {
			values.put("deleted", this.deleted);
		}else {
			values.putNull("deleted");
		}
		if(this.eventId != null) {
			values.put("eventId", this.eventId);
		}else {
			values.putNull("eventId");
		}
		if(this.role != null) {
			values.put("role", this.role);
		}else {
			values.putNull("role");
		}
		if(this.speakerId != null) {
			values.put("speakerId", this.speakerId);
		}else {
			values.putNull("speakerId");
		}
		if(this.version != null) {
			values.put("version", this.version);
		}else {
			values.putNull("version");
		}
		return values;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Mirrors the Parcel constructor order. writeValue keeps deleted and version boxed, so null
		// values are written as null.
		out.writeString(serverId);
		out.writeValue(deleted);
		out.writeString(eventId);
		out.writeString(role);
		out.writeString(speakerId);
		out.writeValue(version);

	}

	/**
	 * Parcelable requires this static field to rebuild EventSpeaker instances.
	 */
	public static final Parcelable.Creator<EventSpeaker> CREATOR = new Parcelable.Creator<EventSpeaker>() {

		@Override
		public EventSpeaker createFromParcel(Parcel source) {
			return new EventSpeaker(source);  //using parcelable constructor
		}

		@Override
		public EventSpeaker[] newArray(int size) {
			return new EventSpeaker[size];
		}
	};
}
