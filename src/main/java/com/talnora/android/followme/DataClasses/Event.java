/*
 * Holds one event record and converts it between four forms: a database cursor row, a JSON object,
 * ContentValues for writing to the database, and an Android Parcel. Each constructor fills the
 * public fields from one source, and getContentValues and writeToParcel write them back out. Boxed
 * number types let a missing value stay null through database and parcel round trips. The date is
 * held in milliseconds in memory, as whole seconds in database rows and JSON, and as milliseconds
 * in parcels. The Parcel constructor and writeToParcel must keep the same field order, and CREATOR
 * links the two for the framework.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class containing data for a database
 */
public class Event implements DbEntity, Parcelable {

	/**
	 * Read and written under this same key name in the cursor, JSON and ContentValues forms, as
	 * are all the other fields.
	 */
	public String serverId;
	/**
	 * Number fields are boxed Integers so that a null column or parcel value stays distinct from
	 * 0, and getContentValues writes such a null as SQL NULL.
	 */
	public Integer allowAddToSchedule;
	public Integer audienceResponseEnabled;
	public String checkInCode;
	public Integer checkInEnabled;
	/**
	 * Milliseconds in memory. Database rows and JSON carry whole seconds and parcels carry
	 * milliseconds, so a row value of 90 becomes 90000 ms here.
	 */
	public Date date;
	public Integer deleted;
	public String description;
	public Integer duration;
	public String exhibitorId;
	public String locationBoothId;
	public String locationDescription;
	public String parentId;
	public Integer prepopulate;
	public Integer questionsEnabled;
	public Integer rowColor;
	public String sortText;
	public String sponsorImageUrl;
	public String sponsorLinkUrl;
	public String title;
	public String type;
	public Integer unlisted;
	public Integer version;

	/**
	 * Blank constructor
	 */
	public Event() {
	}

	/**
	 * Construct a object from a SQL database
	 *
	 * @param cursor database cursor containing data for object
	 */
	public Event(Cursor cursor) {
		// Each column is looked up by name, so the column order in the query does not matter.
		// Every one of these names must be in the cursor's projection, and the cursor must already
		// sit on a row. A SQL NULL becomes a null field, not whatever the typed getter would
		// return for NULL.
		int serverIdIdx = cursor.getColumnIndex("serverId");
		if (cursor.isNull(serverIdIdx)) {
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(serverIdIdx);
		}
		int allowAddToScheduleIdx = cursor.getColumnIndex("allowAddToSchedule");
		if (cursor.isNull(allowAddToScheduleIdx)) {
			this.allowAddToSchedule = null;
		} else {
			this.allowAddToSchedule = cursor.getInt(allowAddToScheduleIdx);
		}
		int audienceResponseEnabledIdx = cursor.getColumnIndex("audienceResponseEnabled");
		if (cursor.isNull(audienceResponseEnabledIdx)) {
			this.audienceResponseEnabled = null;
		} else {
			this.audienceResponseEnabled = cursor.getInt(audienceResponseEnabledIdx);
		}
		int checkInCodeIdx = cursor.getColumnIndex("checkInCode");
		if (cursor.isNull(checkInCodeIdx)) {
			this.checkInCode = null;
		} else {
			this.checkInCode = cursor.getString(checkInCodeIdx);
		}
		int checkInEnabledIdx = cursor.getColumnIndex("checkInEnabled");
		if (cursor.isNull(checkInEnabledIdx)) {
			this.checkInEnabled = null;
		} else {
			this.checkInEnabled = cursor.getInt(checkInEnabledIdx);
		}
		int dateIdx = cursor.getColumnIndex("date");
		if (cursor.isNull(dateIdx)) {
			this.date = null;
		} else {
			// The column holds seconds, and multiplying by 1000 gives the milliseconds Date
			// expects, so 1500 becomes 1500000. getLong makes the product use long arithmetic.
			this.date = new Date(cursor.getLong(dateIdx)*1000);
		}
		int deletedIdx = cursor.getColumnIndex("deleted");
		if (cursor.isNull(deletedIdx)) {
			this.deleted = null;
		} else {
			this.deleted = cursor.getInt(deletedIdx);
		}
		int descriptionIdx = cursor.getColumnIndex("description");
		if (cursor.isNull(descriptionIdx)) {
			this.description = null;
		} else {
			this.description = cursor.getString(descriptionIdx);
		}
		int durationIdx = cursor.getColumnIndex("duration");
		if (cursor.isNull(durationIdx)) {
			this.duration = null;
		} else {
			this.duration = cursor.getInt(durationIdx);
		}
		int exhibitorIdIdx = cursor.getColumnIndex("exhibitorId");
		if (cursor.isNull(exhibitorIdIdx)) {
			this.exhibitorId = null;
		} else {
			this.exhibitorId = cursor.getString(exhibitorIdIdx);
		}
		int locationBoothIdIdx = cursor.getColumnIndex("locationBoothId");
		if (cursor.isNull(locationBoothIdIdx)) {
			this.locationBoothId = null;
		} else {
			this.locationBoothId = cursor.getString(locationBoothIdIdx);
		}
		int locationDescriptionIdx = cursor.getColumnIndex("locationDescription");
		if (cursor.isNull(locationDescriptionIdx)) {
			this.locationDescription = null;
		} else {
			this.locationDescription = cursor.getString(locationDescriptionIdx);
		}
		int parentIdIdx = cursor.getColumnIndex("parentId");
		if (cursor.isNull(parentIdIdx)) {
			this.parentId = null;
		} else {
			this.parentId = cursor.getString(parentIdIdx);
		}
		int prepopulateIdx = cursor.getColumnIndex("prepopulate");
		if (cursor.isNull(prepopulateIdx)) {
			this.prepopulate = null;
		} else {
			this.prepopulate = cursor.getInt(prepopulateIdx);
		}
		int questionsEnabledIdx = cursor.getColumnIndex("questionsEnabled");
		if (cursor.isNull(questionsEnabledIdx)) {
			this.questionsEnabled = null;
		} else {
			this.questionsEnabled = cursor.getInt(questionsEnabledIdx);
		}
		int rowColorIdx = cursor.getColumnIndex("rowColor");
		if (cursor.isNull(rowColorIdx)) {
			this.rowColor = null;
		} else {
			this.rowColor = cursor.getInt(rowColorIdx);
		}
		int sortTextIdx = cursor.getColumnIndex("sortText");
		if (cursor.isNull(sortTextIdx)) {
			this.sortText = null;
		} else {
			this.sortText = cursor.getString(sortTextIdx);
		}
		int sponsorImageUrlIdx = cursor.getColumnIndex("sponsorImageUrl");
		if (cursor.isNull(sponsorImageUrlIdx)) {
			this.sponsorImageUrl = null;
		} else {
			this.sponsorImageUrl = cursor.getString(sponsorImageUrlIdx);
		}
		int sponsorLinkUrlIdx = cursor.getColumnIndex("sponsorLinkUrl");
		if (cursor.isNull(sponsorLinkUrlIdx)) {
			this.sponsorLinkUrl = null;
		} else {
			this.sponsorLinkUrl = cursor.getString(sponsorLinkUrlIdx);
		}
		int titleIdx = cursor.getColumnIndex("title");
		if (cursor.isNull(titleIdx)) {
			this.title = null;
		} else {
			this.title = cursor.getString(titleIdx);
		}
		int typeIdx = cursor.getColumnIndex("type");
		if (cursor.isNull(typeIdx)) {
			this.type = null;
		} else {
			this.type = cursor.getString(typeIdx);
		}
		int unlistedIdx = cursor.getColumnIndex("unlisted");
		if (cursor.isNull(unlistedIdx)) {
			this.unlisted = null;
		} else {
			this.unlisted = cursor.getInt(unlistedIdx);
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
	public Event(Parcel in) {
		// Strings use readString, which returns null directly for a null string, while boxed
		// numbers go through readValue. Each read takes the next item written, so the order of
		// these lines is the parcel format.
		serverId = in.readString();
		// readValue returns null for a field that was null before parceling.
		allowAddToSchedule = (Integer) in.readValue(null);
		audienceResponseEnabled = (Integer) in.readValue(null);
		checkInCode = in.readString();
		checkInEnabled = (Integer) in.readValue(null);
		// The date comes as a boxed Long of milliseconds, not seconds, so a parcel round trip
		// keeps the sub-second part that a database round trip drops. A null Long gives back a
		// null date.
		Long time = (Long) in.readValue(null);
		date = time == null ? null : new Date(time);
		deleted = (Integer) in.readValue(null);
		description = in.readString();
		duration = (Integer) in.readValue(null);
		exhibitorId = in.readString();
		locationBoothId = in.readString();
		locationDescription = in.readString();
		parentId = in.readString();
		prepopulate = (Integer) in.readValue(null);
		questionsEnabled = (Integer) in.readValue(null);
		rowColor = (Integer) in.readValue(null);
		sortText = in.readString();
		sponsorImageUrl = in.readString();
		sponsorLinkUrl = in.readString();
		title = in.readString();
		type = in.readString();
		unlisted = (Integer) in.readValue(null);
		version = (Integer) in.readValue(null);
	}

	/**
	 * Construct a object from a JSON object
	 * @param in JSON object containing data for object
	 */
	public Event(JSONObject in) {
		// String fields use isNull, which is true both when the key is missing and when it maps to
		// JSON null, so either case leaves the field null. Any other value, including a number, is
		// turned into its string form by optString.
		if(!in.isNull("serverId")) {
			this.serverId = in.optString("serverId");
		}
		// Number fields use has, which is true even when the key maps to JSON null. In that case,
		// or for any value optInt cannot read as a number, the field becomes 0 rather than null.
		// Only a missing key leaves it null.
		if(in.has("allowAddToSchedule")) {
			this.allowAddToSchedule = in.optInt("allowAddToSchedule");
		}
		if(in.has("audienceResponseEnabled")) {
			this.audienceResponseEnabled = in.optInt("audienceResponseEnabled");
		}
		if(!in.isNull("checkInCode")) {
			this.checkInCode = in.optString("checkInCode");
		}
		if(in.has("checkInEnabled")) {
			this.checkInEnabled = in.optInt("checkInEnabled");
		}
		if(in.has("date")) {
			// JSON dates are also seconds and get the same scaling as the cursor path, so 90
			// becomes 90000 ms. A key that is present but whose value optLong cannot read yields
			// 0, the epoch.
			this.date = new Date(in.optLong("date")*1000);
		}
		if(in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if(!in.isNull("description")) {
			this.description = in.optString("description");
		}
		if(in.has("duration")) {
			this.duration = in.optInt("duration");
		}
		if(!in.isNull("exhibitorId")) {
			this.exhibitorId = in.optString("exhibitorId");
		}
		if(!in.isNull("locationBoothId")) {
			this.locationBoothId = in.optString("locationBoothId");
		}
		if(!in.isNull("locationDescription")) {
			this.locationDescription = in.optString("locationDescription");
		}
		if(!in.isNull("parentId")) {
			this.parentId = in.optString("parentId");
		}
		if(in.has("prepopulate")) {
			this.prepopulate = in.optInt("prepopulate");
		}
		if(in.has("questionsEnabled")) {
			this.questionsEnabled = in.optInt("questionsEnabled");
		}
		if(in.has("rowColor")) {
			this.rowColor = in.optInt("rowColor");
		}
		if(!in.isNull("sortText")) {
			this.sortText = in.optString("sortText");
		}
		if(!in.isNull("sponsorImageUrl")) {
			this.sponsorImageUrl = in.optString("sponsorImageUrl");
		}
		if(!in.isNull("sponsorLinkUrl")) {
			this.sponsorLinkUrl = in.optString("sponsorLinkUrl");
		}
		if(!in.isNull("title")) {
			this.title = in.optString("title");
		}
		if(!in.isNull("type")) {
			this.type = in.optString("type");
		}
		if(in.has("unlisted")) {
			this.unlisted = in.optInt("unlisted");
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
		// Every column is written on each call, with putNull for null fields. An update built from
		// these values therefore sets unset fields to NULL instead of keeping the stored value.
		// The keys match the names the Cursor constructor reads, so a row written here reads back
		// to the same fields, apart from date precision.
		ContentValues values = new ContentValues();
		if(this.serverId != null) {
			values.put("serverId", this.serverId);
		}else {
			values.putNull("serverId");
		}
		if(this.allowAddToSchedule != null) {
			values.put("allowAddToSchedule", this.allowAddToSchedule);
		}else {
			values.putNull("allowAddToSchedule");
		}
		if(this.audienceResponseEnabled != null) {
			values.put("audienceResponseEnabled", this.audienceResponseEnabled);
		}else {
			values.putNull("audienceResponseEnabled");
		}
		if(this.checkInCode != null) {
			values.put("checkInCode", this.checkInCode);
		}else {
			values.putNull("checkInCode");
		}
		if(this.checkInEnabled != null) {
			values.put("checkInEnabled", this.checkInEnabled);
		}else {
			values.putNull("checkInEnabled");
		}
		if(this.date != null) {
			// Integer division drops the millisecond remainder, so 1500999 ms is stored as 1500
			// and reads back as 1500000 ms.
			values.put("date", this.date.getTime()/1000);
		}else {
			values.putNull("date");
		}
		if(this.deleted != null) {
			values.put("deleted", this.deleted);
		}else {
			values.putNull("deleted");
		}
		if(this.description != null) {
			values.put("description", this.description);
		}else {
			values.putNull("description");
		}
		if(this.duration != null) {
			values.put("duration", this.duration);
		}else {
			values.putNull("duration");
		}
		if(this.exhibitorId != null) {
			values.put("exhibitorId", this.exhibitorId);
		}else {
			values.putNull("exhibitorId");
		}
		if(this.locationBoothId != null) {
			values.put("locationBoothId", this.locationBoothId);
		}else {
			values.putNull("locationBoothId");
		}
		if(this.locationDescription != null) {
			values.put("locationDescription", this.locationDescription);
		}else {
			values.putNull("locationDescription");
		}
		if(this.parentId != null) {
			values.put("parentId", this.parentId);
		}else {
			values.putNull("parentId");
		}
		if(this.prepopulate != null) {
			values.put("prepopulate", this.prepopulate);
		}else {
			values.putNull("prepopulate");
		}
		if(this.questionsEnabled != null) {
			values.put("questionsEnabled", this.questionsEnabled);
		}else {
			values.putNull("questionsEnabled");
		}
		if(this.rowColor != null) {
			values.put("rowColor", this.rowColor);
		}else {
			values.putNull("rowColor");
		}
		if(this.sortText != null) {
			values.put("sortText", this.sortText);
		}else {
			values.putNull("sortText");
		}
		if(this.sponsorImageUrl != null) {
			values.put("sponsorImageUrl", this.sponsorImageUrl);
		}else {
			values.putNull("sponsorImageUrl");
		}
		if(this.sponsorLinkUrl != null) {
			values.put("sponsorLinkUrl", this.sponsorLinkUrl);
		}else {
			values.putNull("sponsorLinkUrl");
		}
		if(this.title != null) {
			values.put("title", this.title);
		}else {
			values.putNull("title");
		}
		if(this.type != null) {
			values.put("type", this.type);
		}else {
			values.putNull("type");
		}
		if(this.unlisted != null) {
			values.put("unlisted", this.unlisted);
		}else {
			values.putNull("unlisted");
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
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must mirror the Parcel constructor field for field. writeValue writes a null
		// Integer or date as null.
		out.writeString(serverId);
		// writeValue tags each value with its type, which is how readValue later knows to return
		// an Integer, a Long or null.
		out.writeValue(allowAddToSchedule);
		out.writeValue(audienceResponseEnabled);
		out.writeString(checkInCode);
		out.writeValue(checkInEnabled);
		// The milliseconds are sent unscaled here, matching the Long the Parcel constructor reads
		// back, unlike the seconds used for the database.
		out.writeValue(date == null ? null : Long.valueOf(date.getTime()));
		out.writeValue(deleted);
		out.writeString(description);
		out.writeValue(duration);
		out.writeString(exhibitorId);
		out.writeString(locationBoothId);
		out.writeString(locationDescription);
		out.writeString(parentId);
		out.writeValue(prepopulate);
		out.writeValue(questionsEnabled);
		out.writeValue(rowColor);
		out.writeString(sortText);
		out.writeString(sponsorImageUrl);
		out.writeString(sponsorLinkUrl);
		out.writeString(title);
		out.writeString(type);
		out.writeValue(unlisted);
		out.writeValue(version);

	}

	/**
	 * The framework finds this static field by name to rebuild Event objects from a parcel.
	 * createFromParcel hands off to the Parcel constructor, so it depends on writeToParcel's field
	 * order.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

		@Override
		public Event createFromParcel(Parcel source) {
			return new Event(source);  //using parcelable constructor
		}

		@Override
		public Event[] newArray(int size) {
			// Only allocates an array of null slots for the framework to fill; no Event is created
			// here.
			return new Event[size];
		}
	};
}
