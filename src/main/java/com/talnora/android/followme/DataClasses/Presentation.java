/*
 * Carries one presentation record of thirteen nullable fields, including an event id, an audio
 * link with a Double offset, and several integer settings. It converts the record between a cursor
 * row, ContentValues, a Parcel and a JSON object. Every form uses the field name as its column or
 * key name, so the Cursor constructor reads exactly the columns getContentValues writes. Strings
 * pass through readString and writeString, while the Integer and Double fields go through
 * readValue and writeValue so null is kept. The two Parcel methods must list the fields in one
 * shared order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Presentation implements DbEntity, Parcelable {
	public String serverId;
	/**
	 * allowNoteTaking, allowPreView, isEmbargoed and precacheSlides are kept as Integer, not
	 * Boolean, matching the getInt, put and optInt calls that handle them; null means the row or
	 * JSON supplied no value.
	 */
	public Integer allowNoteTaking;
	public Integer allowPreView;
	public String audioLink;
	/**
	 * Read with getDouble and optDouble rather than the int accessors, so a fractional value such
	 * as 1.5 is kept intact.
	 */
	public Double audioOffset;
	public Integer deleted;
	public String description;
	public String eventId;
	public Integer isEmbargoed;
	public String placeholderSlideImage;
	public Integer precacheSlides;
	public String title;
	public Integer version;

	public Presentation() {
		
	}

	public Presentation(Cursor c) {
		
		// The cursor must sit on a row whose projection includes all thirteen columns. A NULL cell
		// yields a null field rather than whatever the typed getter would return for it.
		int serverIdColumn = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumn)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumn);
		}

		int allowNoteTakingColumn = c.getColumnIndex("allowNoteTaking");
		if (c.isNull(allowNoteTakingColumn)) {
			this.allowNoteTaking = null;
		} else {
			this.allowNoteTaking = c.getInt(allowNoteTakingColumn);
		}
		int allowPreViewColumn = c.getColumnIndex("allowPreView");
		if (c.isNull(allowPreViewColumn)) {
			this.allowPreView = null;
		} else {
			this.allowPreView = c.getInt(allowPreViewColumn);
		}
		int audioLinkColumn = c.getColumnIndex("audioLink");
		if (c.isNull(audioLinkColumn)) {
			this.audioLink = null;
		} else {
			this.audioLink = c.getString(audioLinkColumn);
		}
		int audioOffsetColumn = c.getColumnIndex("audioOffset");
		if (c.isNull(audioOffsetColumn)) {
			this.audioOffset = null;
		} else {
			this.audioOffset = c.getDouble(audioOffsetColumn);
		}
		int deletedColumn = c.getColumnIndex("deleted");
		if (c.isNull(deletedColumn)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedColumn);
		}
		int descriptionColumn = c.getColumnIndex("description");
		if (c.isNull(descriptionColumn)) {
			this.description = null;
		} else {
			this.description = c.getString(descriptionColumn);
		}
		int eventIdColumn = c.getColumnIndex("eventId");
		if (c.isNull(eventIdColumn)) {
			this.eventId = null;
		} else {
			this.eventId = c.getString(eventIdColumn);
		}
		int isEmbargoedColumn = c.getColumnIndex("isEmbargoed");
		if (c.isNull(isEmbargoedColumn)) {
			this.isEmbargoed = null;
		} else {
			this.isEmbargoed = c.getInt(isEmbargoedColumn);
		}
		int placeholderSlideImageColumn = c.getColumnIndex("placeholderSlideImage");
		if (c.isNull(placeholderSlideImageColumn)) {
			this.placeholderSlideImage = null;
		} else {
			this.placeholderSlideImage = c.getString(placeholderSlideImageColumn);
		}
		int precacheSlidesColumn = c.getColumnIndex("precacheSlides");
		if (c.isNull(precacheSlidesColumn)) {
			this.precacheSlides = null;
		} else {
			this.precacheSlides = c.getInt(precacheSlidesColumn);
		}
		int titleColumn = c.getColumnIndex("title");
		if (c.isNull(titleColumn)) {
			this.title = null;
		} else {
			this.title = c.getString(titleColumn);
		}
		int versionColumn = c.getColumnIndex("version");
		if (c.isNull(versionColumn)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumn);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		// Each field maps to exactly one put or putNull, giving thirteen keys on every call; a
		// null audioOffset is stored as SQL NULL, not 0.0.
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}

		if (this.allowNoteTaking != null) {
			values.put("allowNoteTaking", this.allowNoteTaking);
		} else {
			values.putNull("allowNoteTaking");
		}
		if (this.allowPreView != null) {
			values.put("allowPreView", this.allowPreView);
		} else {
			values.putNull("allowPreView");
		}
		if (this.audioLink != null) {
			values.put("audioLink", this.audioLink);
		} else {
			values.putNull("audioLink");
		}
		if (this.audioOffset != null) {
			values.put("audioOffset", this.audioOffset);
		} else {
			values.putNull("audioOffset");
		}
		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.description != null) {
			values.put("description", this.description);
		} else {
			values.putNull("description");
		}
		if (this.eventId != null) {
			values.put("eventId", this.eventId);
		} else {
			values.putNull("eventId");
		}
		if (this.isEmbargoed != null) {
			values.put("isEmbargoed", this.isEmbargoed);
		} else {
			values.putNull("isEmbargoed");
		}
		if (this.placeholderSlideImage != null) {
			values.put("placeholderSlideImage", this.placeholderSlideImage);
		} else {
			values.putNull("placeholderSlideImage");
		}
		if (this.precacheSlides != null) {
			values.put("precacheSlides", this.precacheSlides);
		} else {
			values.putNull("precacheSlides");
		}
		if (this.title != null) {
			values.put("title", this.title);
		} else {
			values.putNull("title");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}

		return values;
	}
	
    /**
     * The public static CREATOR that Android's Parcel machinery calls to rebuild a Presentation,
     * or an array of them, from parceled data.
     */
    public static final Parcelable.Creator<Presentation> CREATOR = new Parcelable.Creator<Presentation>() {
        public Presentation createFromParcel(Parcel in) {
            return new Presentation(in);
        }

        public Presentation[] newArray(int size) {
            return new Presentation[size];
        }
    };
	
	public Presentation(Parcel in) {
		// Reads must follow writeToParcel exactly: string, Integer, Integer, string, Double,
		// Integer, string, string, Integer, string, Integer, string, Integer. A mismatch shifts
		// every later field and can make one of the casts fail.
		serverId = in.readString();
		allowNoteTaking = (Integer) in.readValue(Integer.class.getClassLoader());
		allowPreView = (Integer) in.readValue(Integer.class.getClassLoader());
		audioLink = in.readString();
		// The Double class loader is passed only because readValue asks for one; the boxed Double
		// comes back directly, or null if null was written.
		audioOffset = (Double) in.readValue(Double.class.getClassLoader());
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		description = in.readString();
		eventId = in.readString();
		isEmbargoed = (Integer) in.readValue(Integer.class.getClassLoader());
		placeholderSlideImage = in.readString();
		precacheSlides = (Integer) in.readValue(Integer.class.getClassLoader());
		title = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because none of the written fields carry file descriptors.
		return 0;
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
		// Nullable numbers go through writeValue, which puts a type tag before each one and also
		// accepts null; writeInt or writeDouble would need unboxing and would throw on a null
		// field.
		out.writeString(serverId);
        out.writeValue(allowNoteTaking);
        out.writeValue(allowPreView);
        out.writeString(audioLink);
        out.writeValue(audioOffset);
        out.writeValue(deleted);
        out.writeString(description);
        out.writeString(eventId);
        out.writeValue(isEmbargoed);
        out.writeString(placeholderSlideImage);
        out.writeValue(precacheSlides);
        out.writeString(title);
        out.writeValue(version);
	}
	
	public Presentation(JSONObject jsonObject){
		// A key missing from the JSON leaves its field null, so a partial object yields a partial
		// Presentation. Values are coerced: "audioOffset": "1.5" gives 1.5 and "version": 3.9
		// gives 3.
		if (jsonObject.has("serverId")) {
			this.serverId = jsonObject.optString("serverId");
		}
		if (jsonObject.has("allowNoteTaking")) {
			this.allowNoteTaking = jsonObject.optInt("allowNoteTaking");
		}
		if (jsonObject.has("allowPreView")) {
			this.allowPreView = jsonObject.optInt("allowPreView");
		}
		if (jsonObject.has("audioLink")) {
			this.audioLink = jsonObject.optString("audioLink");
		}
		if (jsonObject.has("audioOffset")) {
			// optDouble returns NaN, not null, for a present value it cannot read as a number.
			this.audioOffset = jsonObject.optDouble("audioOffset");
		}
		if (jsonObject.has("deleted")) {
			this.deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("description")) {
			this.description = jsonObject.optString("description");
		}
		if (jsonObject.has("eventId")) {
			this.eventId = jsonObject.optString("eventId");
		}
		if (jsonObject.has("isEmbargoed")) {
			this.isEmbargoed = jsonObject.optInt("isEmbargoed");
		}
		if (jsonObject.has("placeholderSlideImage")) {
			this.placeholderSlideImage = jsonObject.optString("placeholderSlideImage");
		}
		if (jsonObject.has("precacheSlides")) {
			this.precacheSlides = jsonObject.optInt("precacheSlides");
		}
		if (jsonObject.has("title")) {
			this.title = jsonObject.optString("title");
		}
		if (jsonObject.has("version")) {
			this.version = jsonObject.optInt("version");
		}

	}
}
