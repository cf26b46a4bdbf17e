/*
 * Holds one asset record of eight nullable fields, two text fields holding an audio and an image
 * address, and converts it between a Cursor row, a JSON object, ContentValues and a Parcel. The
 * Cursor constructor and getContentValues use the same eight column names, so a stored row reads
 * back unchanged. Only deleted and version are numbers; they are boxed so a NULL column or a
 * missing JSON key stays null. The Parcel constructor must read fields in the order writeToParcel
 * writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TourStopAsset implements DbEntity, Parcelable {
	public String serverId;
	public String assetId;
	public String audioUrl;
	public Integer deleted;
	public String description;
	public String imageUrl;
	public String tourStopId;
	public Integer version;

	public TourStopAsset() {}

	/**
	 * Reads the row the cursor is positioned on and assigns all eight fields. The isNull checks
	 * keep a NULL deleted or version as null instead of the number getInt returns for NULL. The
	 * string columns are checked the same way, so a NULL column gives null, not an empty string.
	 */
	public TourStopAsset(Cursor cur) {
		int serverIdIdx = cur.getColumnIndex("serverId");
    	if(cur.isNull(serverIdIdx)) {
    		this.serverId = null;
    	}
    	else {
    		this.serverId = cur.getString(serverIdIdx);
    	}
		int assetIdIdx = cur.getColumnIndex("assetId");
    	if(cur.isNull(assetIdIdx)) {
    		this.assetId = null;
    	}
    	else {
    		this.assetId = cur.getString(assetIdIdx);
    	}
		int audioUrlIdx = cur.getColumnIndex("audioUrl");
    	if(cur.isNull(audioUrlIdx)) {
    		this.audioUrl = null;
    	}
    	else {
    		this.audioUrl = cur.getString(audioUrlIdx);
    	}
		int deletedIdx = cur.getColumnIndex("deleted");
    	if(cur.isNull(deletedIdx)) {
    		this.deleted = null;
    	}
    	else {
    		this.deleted = cur.getInt(deletedIdx);
    	}
		int descriptionIdx = cur.getColumnIndex("description");
    	if(cur.isNull(descriptionIdx)) {
    		this.description = null;
    	}
    	else {
    		this.description = cur.getString(descriptionIdx);
    	}
		int imageUrlIdx = cur.getColumnIndex("imageUrl");
    	if(cur.isNull(imageUrlIdx)) {
    		this.imageUrl = null;
    	}
    	else {
    		this.imageUrl = cur.getString(imageUrlIdx);
    	}
		int tourStopIdIdx = cur.getColumnIndex("tourStopId");
    	if(cur.isNull(tourStopIdIdx)) {
    		this.tourStopId = null;
    	}
    	else {
    		this.tourStopId = cur.getString(tourStopIdIdx);
    	}
		int versionIdx = cur.getColumnIndex("version");
    	if(cur.isNull(versionIdx)) {
    		this.version = null;
    	}
    	else {
    		this.version = cur.getInt(versionIdx);
    	}
	}

	/**
	 * Must read in the order writeToParcel writes: strings, with ints in the fourth and eighth
	 * slots. deleted and version come back null when they were written null.
	 */
	public TourStopAsset(Parcel in) {
		this.serverId = in.readString();
		this.assetId = in.readString();
		this.audioUrl = in.readString();
		this.deleted = (Integer) in.readValue(null);
		this.description = in.readString();
		this.imageUrl = in.readString();
		this.tourStopId = in.readString();
		this.version = (Integer) in.readValue(null);
	}

	/**
	 * Assigns a field only when its key is present, so the other fields stay null. optString turns
	 * a non-string value into text, so a numeric assetId of 42 is stored as "42". A present
	 * deleted or version that holds no number becomes 0.
	 */
	public TourStopAsset(JSONObject json) {
		if(json.has("serverId")) {
			this.serverId = json.optString("serverId");
		}
		if(json.has("assetId")) {
			this.assetId = json.optString("assetId");
		}
		if(json.has("audioUrl")) {
			this.audioUrl = json.optString("audioUrl");
		}
		if(json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		if(json.has("description")) {
			this.description = json.optString("description");
		}
		if(json.has("imageUrl")) {
			this.imageUrl = json.optString("imageUrl");
		}
		if(json.has("tourStopId")) {
			this.tourStopId = json.optString("tourStopId");
		}
		if(json.has("version")) {
			this.version = json.optInt("version");
		}
	}

	/**
	 * Always puts all eight columns and uses putNull for null fields, so the key set matches the
	 * Cursor constructor's names. Updating a row with these values writes NULL into the columns of
	 * null fields instead of keeping their old values.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if(this.serverId != null) {
			cv.put("serverId", this.serverId);
		}
		else {
			cv.putNull("serverId");
		}
		if(this.assetId != null) {
			cv.put("assetId", this.assetId);
		}
		else {
			cv.putNull("assetId");
		}
		if(this.audioUrl != null) {
			cv.put("audioUrl", this.audioUrl);
		}
		else {
			cv.putNull("audioUrl");
		}
		if(this.deleted != null) {
			cv.put("deleted", this.deleted);
		}
		else {
			cv.putNull("deleted");
		}
		if(this.description != null) {
			cv.put("description", this.description);
		}
		else {
			cv.putNull("description");
		}
		if(this.imageUrl != null) {
			cv.put("imageUrl", this.imageUrl);
		}
		else {
			cv.putNull("imageUrl");
		}
		if(this.tourStopId != null) {
			cv.put("tourStopId", this.tourStopId);
		}
		else {
			cv.putNull("tourStopId");
		}
		if(this.version != null) {
			cv.put("version", this.version);
		}
		else {
			cv.putNull("version");
		}
		return cv;
	}

	/**
	 * 0 tells the framework the Parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This is the Parcel layout; keep it in step with the Parcel constructor. deleted and
		// version are written with writeValue and may be null.
		out.writeString(this.serverId);
		out.writeString(this.assetId);
		out.writeString(this.audioUrl);
		out.writeValue(this.deleted);
		out.writeString(this.description);
		out.writeString(this.imageUrl);
		out.writeString(this.tourStopId);
		out.writeValue(this.version);
	}

	/**
	 * The framework reads this field by its name CREATOR to rebuild a TourStopAsset from a Parcel.
	 * createFromParcel hands the Parcel to the Parcel constructor, and newArray returns an empty
	 * array of the requested length.
	 */
	public static final Parcelable.Creator<TourStopAsset> CREATOR = new Parcelable.Creator<TourStopAsset>() {
        @Override
		public TourStopAsset createFromParcel(Parcel in) {
            return new TourStopAsset(in);
        }

        @Override
		public TourStopAsset[] newArray(int size) {
            return new TourStopAsset[size];
        }
    };
}
