package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Class containing data for a database
 */
public class EventAbstract implements DbEntity, Parcelable {

	/**
	 * Field names match the column names and JSON keys. Boxed Integers let deleted and version
	 * stay null when absent.
	 */
	public String serverId;
	public String abstractId;
	public Integer deleted;
	public String eventId;
	public String number;
	public Integer version;

	/**
	 * Blank constructor
	 */
	public EventAbstract() {
	}

	/**
	 * Construct a object from a SQL database
	 *
	 * @param cursor database cursor containing data for object
	 */
	public EventAbstract(Cursor cursor) {
		// A SQL NULL column leaves its field null rather than 0 or an empty string.
		int serverIdIdx = cursor.getColumnIndex("serverId");
		if (cursor.isNull(serverIdIdx)) {
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(serverIdIdx);
		}
		int abstractIdIdx = cursor.getColumnIndex("abstractId");
		if (cursor.isNull(abstractIdIdx)) {
			this.abstractId = null;
		} else {
			this.abstractId = cursor.getString(abstractIdIdx);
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
		int numberIdx = cursor.getColumnIndex("number");
		if (cursor.isNull(numberIdx)) {
			this.number = null;
		} else {
			this.number = cursor.getString(numberIdx);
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
	public EventAbstract(Parcel in) {
		// Read order must match writeToParcel exactly. readValue keeps null Integer fields null
		// across a parcel round trip.
		serverId = in.readString();
		abstractId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		eventId = in.readString();
		number = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Construct a object from a JSON object
	 * @param in JSON object containing data for object
	 */
	public EventAbstract(JSONObject in) {
		// Missing keys leave fields null. A present but non-numeric deleted or version becomes 0
		// through optInt.
		if(in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if(in.has("abstractId")) {
			this.abstractId = in.optString("abstractId");
		}
		if(in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if(in.has("eventId")) {
			this.eventId = in.optString("eventId");
		}
		if(in.has("number")) {
			this.number = in.optString("number");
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
		// putNull is used for null fields, so every column is always written and an update clears
		// columns whose field is null.
		ContentValues values = new ContentValues();
		if(this.serverId != null) {
			values.put("serverId", this.serverId);
		}else {
			values.putNull("serverId");
		}
		if(this.abstractId != null) {
			values.put("abstractId", this.abstractId);
		}else {
			values.putNull("abstractId");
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
		if(this.number != null) {
			values.put("number", this.number);
		}else {
			values.putNull("number");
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
		// Mirrors the Parcel constructor order. writeValue accepts null for deleted and version.
		out.writeString(serverId);
		out.writeString(abstractId);
		out.writeValue(deleted);
		out.writeString(eventId);
		out.writeString(number);
		out.writeValue(version);

	}

	/**
	 * Parcelable requires this static field to rebuild EventAbstract instances.
	 */
	public static final Parcelable.Creator<EventAbstract> CREATOR = new Parcelable.Creator<EventAbstract>() {

		@Override
		public EventAbstract createFromParcel(Parcel source) {
			return new EventAbstract(source);  //using parcelable constructor
		}

		@Override
		public EventAbstract[] newArray(int size) {
			return new EventAbstract[size];
		}
	};
}
