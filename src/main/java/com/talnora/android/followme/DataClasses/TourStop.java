/*
 * Holds one record of twelve nullable fields, two of them double coordinates x and y, and moves it
 * between a Cursor row, a JSON object, ContentValues and a Parcel. The Cursor constructor and
 * getContentValues use the same twelve column names, so a row written from getContentValues reads
 * back field for field. Numbers are boxed so that a NULL column or a missing JSON key stays null.
 * On bad JSON input only the JSON path gives a value that is not null: 0 for the ints, NaN for x
 * and y. The Parcel side relies on one field order shared by writeToParcel and the Parcel
 * constructor.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TourStop implements DbEntity, Parcelable {
	public String serverId;
	public String boothId;
	public Integer deleted;
	public String description;
	public String exhibitorId;
	public String guidedTourId;
	public String name;
	public Integer position;
	public String submissionId;
	public Integer version;
	/**
	 * x and y are read with getDouble or optDouble and stored with put as doubles; null means no
	 * coordinate was given, not zero.
	 */
	public Double x;
	public Double y;

	public TourStop() {}

	/**
	 * Reads the current row of the cursor, which must already be moved onto a row, and assigns all
	 * twelve fields. Checking isNull before getInt or getDouble keeps a NULL deleted, position,
	 * version, x or y as null. Without that check a missing position could not be told apart from
	 * position 0.
	 */
	public TourStop(Cursor cur) {
		int serverIdIdx = cur.getColumnIndex("serverId");
    	if(cur.isNull(serverIdIdx)) {
    		this.serverId = null;
    	}
    	else {
    		this.serverId = cur.getString(serverIdIdx);
    	}
		int boothIdIdx = cur.getColumnIndex("boothId");
    	if(cur.isNull(boothIdIdx)) {
    		this.boothId = null;
    	}
    	else {
    		this.boothId = cur.getString(boothIdIdx);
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
		int exhibitorIdIdx = cur.getColumnIndex("exhibitorId");
    	if(cur.isNull(exhibitorIdIdx)) {
    		this.exhibitorId = null;
    	}
    	else {
    		this.exhibitorId = cur.getString(exhibitorIdIdx);
    	}
		int guidedTourIdIdx = cur.getColumnIndex("guidedTourId");
    	if(cur.isNull(guidedTourIdIdx)) {
    		this.guidedTourId = null;
    	}
    	else {
    		this.guidedTourId = cur.getString(guidedTourIdIdx);
    	}
		int nameIdx = cur.getColumnIndex("name");
    	if(cur.isNull(nameIdx)) {
    		this.name = null;
    	}
    	else {
    		this.name = cur.getString(nameIdx);
    	}
		int positionIdx = cur.getColumnIndex("position");
    	if(cur.isNull(positionIdx)) {
    		this.position = null;
    	}
    	else {
    		this.position = cur.getInt(positionIdx);
    	}
		int submissionIdIdx = cur.getColumnIndex("submissionId");
    	if(cur.isNull(submissionIdIdx)) {
    		this.submissionId = null;
    	}
    	else {
    		this.submissionId = cur.getString(submissionIdIdx);
    	}
		int versionIdx = cur.getColumnIndex("version");
    	if(cur.isNull(versionIdx)) {
    		this.version = null;
    	}
    	else {
    		this.version = cur.getInt(versionIdx);
    	}
		int xIdx = cur.getColumnIndex("x");
    	if(cur.isNull(xIdx)) {
    		this.x = null;
    	}
    	else {
    		this.x = cur.getDouble(xIdx);
    	}
		int yIdx = cur.getColumnIndex("y");
    	if(cur.isNull(yIdx)) {
    		this.y = null;
    	}
    	else {
    		this.y = cur.getDouble(yIdx);
    	}
	}

	/**
	 * Mirrors writeToParcel field for field: the ints and the two doubles must sit in the same
	 * slots as they are written. deleted, position, version, x and y come back null when they
	 * were written null.
	 */
	public TourStop(Parcel in) {
		this.serverId = in.readString();
		this.boothId = in.readString();
		this.deleted = (Integer) in.readValue(null);
		this.description = in.readString();
		this.exhibitorId = in.readString();
		this.guidedTourId = in.readString();
		this.name = in.readString();
		this.position = (Integer) in.readValue(null);
		this.submissionId = in.readString();
		this.version = (Integer) in.readValue(null);
		this.x = (Double) in.readValue(null);
		this.y = (Double) in.readValue(null);
	}

	/**
	 * Only keys present in the object are copied; absent keys leave their fields null. For a
	 * present key, optInt gives 0 and optDouble gives NaN when the value is not a number, and
	 * optInt cuts a fractional value down, so a position of 3.7 is stored as 3.
	 */
	public TourStop(JSONObject json) {
		if(json.has("serverId")) {
			this.serverId = json.optString("serverId");
		}
		if(json.has("boothId")) {
			this.boothId = json.optString("boothId");
		}
		if(json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		if(json.has("description")) {
			this.description = json.optString("description");
		}
		if(json.has("exhibitorId")) {
			this.exhibitorId = json.optString("exhibitorId");
		}
		if(json.has("guidedTourId")) {
			this.guidedTourId = json.optString("guidedTourId");
		}
		if(json.has("name")) {
			this.name = json.optString("name");
		}
		if(json.has("position")) {
			this.position = json.optInt("position");
		}
		if(json.has("submissionId")) {
			this.submissionId = json.optString("submissionId");
		}
		if(json.has("version")) {
			this.version = json.optInt("version");
		}
		// A present x or y that is not a number leaves the field non-null and NaN, and
		// getContentValues then stores that NaN.
		if(json.has("x")) {
			this.x = json.optDouble("x");
		}
		if(json.has("y")) {
			this.y = json.optDouble("y");
		}
	}

	/**
	 * Builds a new ContentValues on each call and puts all twelve columns, with putNull for null
	 * fields. Because null fields are written as NULL, an update from these values clears a column
	 * rather than keeping its old value.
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
		if(this.boothId != null) {
			cv.put("boothId", this.boothId);
		}
		else {
			cv.putNull("boothId");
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
		if(this.exhibitorId != null) {
			cv.put("exhibitorId", this.exhibitorId);
		}
		else {
			cv.putNull("exhibitorId");
		}
		if(this.guidedTourId != null) {
			cv.put("guidedTourId", this.guidedTourId);
		}
		else {
			cv.putNull("guidedTourId");
		}
		if(this.name != null) {
			cv.put("name", this.name);
		}
		else {
			cv.putNull("name");
		}
		if(this.position != null) {
			cv.put("position", this.position);
		}
		else {
			cv.putNull("position");
		}
		if(this.submissionId != null) {
			cv.put("submissionId", this.submissionId);
		}
		else {
			cv.putNull("submissionId");
		}
		if(this.version != null) {
			cv.put("version", this.version);
		}
		else {
			cv.putNull("version");
		}
		if(this.x != null) {
			cv.put("x", this.x);
		}
		else {
			cv.putNull("x");
		}
		if(this.y != null) {
			cv.put("y", this.y);
		}
		else {
			cv.putNull("y");
		}
		return cv;
	}

	/**
	 * Returns 0 because the Parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This sequence is the Parcel layout. A new field must go at the same place in the Parcel
		// constructor. deleted, position, version, x and y may be null, because writeValue takes
		// objects.
		out.writeString(this.serverId);
		out.writeString(this.boothId);
		out.writeValue(this.deleted);
		out.writeString(this.description);
		out.writeString(this.exhibitorId);
		out.writeString(this.guidedTourId);
		out.writeString(this.name);
		out.writeValue(this.position);
		out.writeString(this.submissionId);
		out.writeValue(this.version);
		out.writeValue(this.x);
		out.writeValue(this.y);
	}

	/**
	 * Android finds this field by the name CREATOR when it rebuilds a TourStop from a Parcel.
	 * createFromParcel passes the Parcel to the Parcel constructor, and newArray makes an empty
	 * array of the given size.
	 */
	public static final Parcelable.Creator<TourStop> CREATOR = new Parcelable.Creator<TourStop>() {
        @Override
		public TourStop createFromParcel(Parcel in) {
            return new TourStop(in);
        }

        @Override
		public TourStop[] newArray(int size) {
            return new TourStop[size];
        }
    };
}
