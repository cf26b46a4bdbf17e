/*
 * Holds one record of fourteen nullable fields, seven of them boxed Integer values, and converts
 * it between a Cursor row, a JSON object, ContentValues and a Parcel. The Cursor constructor and
 * getContentValues use the same fourteen column names, so a row stored from getContentValues reads
 * back with the same values. Each path keeps null apart from zero for the Integer fields, except
 * that the JSON constructor turns a present but non-numeric value into 0. The Cursor constructor
 * sets every field, the JSON constructor only those whose keys exist. writeToParcel and the Parcel
 * constructor share one fixed field order, with strings and Integers interleaved.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Track implements DbEntity, Parcelable {
	public String serverId;
	public String childTypeName;
	public Integer color;
	public Integer deleted;
	public String description;
	public Integer hierarchyPosition;
	public Integer itemCount;
	public Integer lowerHierarchyTest;
	public String parentId;
	public String sortText;
	public String title;
	public String trackType;
	public Integer upperHierarchyTest;
	public Integer version;

	public Track() {}

	/**
	 * Reads the row the cursor currently points at and assigns all fourteen fields. Each column is
	 * checked with isNull first, so a NULL value in any of the seven Integer columns (color,
	 * deleted, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, version)
	 * stays null. Without the check such a column would read as the number getInt gives for NULL,
	 * and a missing itemCount would look like a count of 0.
	 */
	public Track(Cursor cur) {
		int serverIdIdx = cur.getColumnIndex("serverId");
    	if(cur.isNull(serverIdIdx)) {
    		this.serverId = null;
    	}
    	else {
    		this.serverId = cur.getString(serverIdIdx);
    	}
		int childTypeNameIdx = cur.getColumnIndex("childTypeName");
    	if(cur.isNull(childTypeNameIdx)) {
    		this.childTypeName = null;
    	}
    	else {
    		this.childTypeName = cur.getString(childTypeNameIdx);
    	}
		int colorIdx = cur.getColumnIndex("color");
    	if(cur.isNull(colorIdx)) {
    		this.color = null;
    	}
    	else {
    		this.color = cur.getInt(colorIdx);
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
		int hierarchyPositionIdx = cur.getColumnIndex("hierarchyPosition");
    	if(cur.isNull(hierarchyPositionIdx)) {
    		this.hierarchyPosition = null;
    	}
    	else {
    		this.hierarchyPosition = cur.getInt(hierarchyPositionIdx);
    	}
		int itemCountIdx = cur.getColumnIndex("itemCount");
    	if(cur.isNull(itemCountIdx)) {
    		this.itemCount = null;
    	}
    	else {
    		this.itemCount = cur.getInt(itemCountIdx);
    	}
		int lowerHierarchyTestIdx = cur.getColumnIndex("lowerHierarchyTest");
    	if(cur.isNull(lowerHierarchyTestIdx)) {
    		this.lowerHierarchyTest = null;
    	}
    	else {
    		this.lowerHierarchyTest = cur.getInt(lowerHierarchyTestIdx);
    	}
		int parentIdIdx = cur.getColumnIndex("parentId");
    	if(cur.isNull(parentIdIdx)) {
    		this.parentId = null;
    	}
    	else {
    		this.parentId = cur.getString(parentIdIdx);
    	}
		int sortTextIdx = cur.getColumnIndex("sortText");
    	if(cur.isNull(sortTextIdx)) {
    		this.sortText = null;
    	}
    	else {
    		this.sortText = cur.getString(sortTextIdx);
    	}
		int titleIdx = cur.getColumnIndex("title");
    	if(cur.isNull(titleIdx)) {
    		this.title = null;
    	}
    	else {
    		this.title = cur.getString(titleIdx);
    	}
		int trackTypeIdx = cur.getColumnIndex("trackType");
    	if(cur.isNull(trackTypeIdx)) {
    		this.trackType = null;
    	}
    	else {
    		this.trackType = cur.getString(trackTypeIdx);
    	}
		int upperHierarchyTestIdx = cur.getColumnIndex("upperHierarchyTest");
    	if(cur.isNull(upperHierarchyTestIdx)) {
    		this.upperHierarchyTest = null;
    	}
    	else {
    		this.upperHierarchyTest = cur.getInt(upperHierarchyTestIdx);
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
	 * Reads in the exact order of writeToParcel. The ints sit in slots 3, 4, 6, 7, 8, 13 and 14;
	 * swapping one of them with a string read misaligns every field after it. An Integer field
	 * comes back null when it was written null.
	 */
	public Track(Parcel in) {
		this.serverId = in.readString();
		this.childTypeName = in.readString();
		this.color = (Integer) in.readValue(Integer.class.getClassLoader());
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.description = in.readString();
		this.hierarchyPosition = (Integer) in.readValue(Integer.class.getClassLoader());
		this.itemCount = (Integer) in.readValue(Integer.class.getClassLoader());
		this.lowerHierarchyTest = (Integer) in.readValue(Integer.class.getClassLoader());
		this.parentId = in.readString();
		this.sortText = in.readString();
		this.title = in.readString();
		this.trackType = in.readString();
		this.upperHierarchyTest = (Integer) in.readValue(Integer.class.getClassLoader());
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Copies only the keys the object contains; every other field stays null, unlike the Cursor
	 * constructor, which always assigns all fields. A present key with a non-numeric value gives 0
	 * from optInt. A fractional number is truncated, so a hierarchyPosition of 1.5 becomes 1.
	 */
	public Track(JSONObject json) {
		if(json.has("serverId")) {
			this.serverId = json.optString("serverId");
		}
		if(json.has("childTypeName")) {
			this.childTypeName = json.optString("childTypeName");
		}
		if(json.has("color")) {
			this.color = json.optInt("color");
		}
		if(json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		if(json.has("description")) {
			this.description = json.optString("description");
		}
		if(json.has("hierarchyPosition")) {
			this.hierarchyPosition = json.optInt("hierarchyPosition");
		}
		if(json.has("itemCount")) {
			this.itemCount = json.optInt("itemCount");
		}
		if(json.has("lowerHierarchyTest")) {
			this.lowerHierarchyTest = json.optInt("lowerHierarchyTest");
		}
		// optString also turns a numeric parentId into text, so 17 is stored as "17", the same
		// kind of value the Cursor constructor reads from a text column.
		if(json.has("parentId")) {
			this.parentId = json.optString("parentId");
		}
		if(json.has("sortText")) {
			this.sortText = json.optString("sortText");
		}
		if(json.has("title")) {
			this.title = json.optString("title");
		}
		if(json.has("trackType")) {
			this.trackType = json.optString("trackType");
		}
		if(json.has("upperHierarchyTest")) {
			this.upperHierarchyTest = json.optInt("upperHierarchyTest");
		}
		if(json.has("version")) {
			this.version = json.optInt("version");
		}
	}

	/**
	 * Writes all fourteen columns on every call, using putNull where a field is null. The keys are
	 * the names the Cursor constructor reads, and an update from these values clears a column to
	 * NULL rather than leaving it as it was.
	 */
	@Override
	public ContentValues getContentValues() {
		// A new ContentValues is built on each call, so a caller may add or remove keys without
		// changing what later calls return.
		ContentValues cv = new ContentValues();
		if(this.serverId != null) {
			cv.put("serverId", this.serverId);
		}
		else {
			cv.putNull("serverId");
		}
		if(this.childTypeName != null) {
			cv.put("childTypeName", this.childTypeName);
		}
		else {
			cv.putNull("childTypeName");
		}
		if(this.color != null) {
			cv.put("color", this.color);
		}
		else {
			cv.putNull("color");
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
		if(this.hierarchyPosition != null) {
			cv.put("hierarchyPosition", this.hierarchyPosition);
		}
		else {
			cv.putNull("hierarchyPosition");
		}
		if(this.itemCount != null) {
			cv.put("itemCount", this.itemCount);
		}
		else {
			cv.putNull("itemCount");
		}
		if(this.lowerHierarchyTest != null) {
			cv.put("lowerHierarchyTest", this.lowerHierarchyTest);
		}
		else {
			cv.putNull("lowerHierarchyTest");
		}
		if(this.parentId != null) {
			cv.put("parentId", this.parentId);
		}
		else {
			cv.putNull("parentId");
		}
		if(this.sortText != null) {
			cv.put("sortText", this.sortText);
		}
		else {
			cv.putNull("sortText");
		}
		if(this.title != null) {
			cv.put("title", this.title);
		}
		else {
			cv.putNull("title");
		}
		if(this.trackType != null) {
			cv.put("trackType", this.trackType);
		}
		else {
			cv.putNull("trackType");
		}
		if(this.upperHierarchyTest != null) {
			cv.put("upperHierarchyTest", this.upperHierarchyTest);
		}
		else {
			cv.putNull("upperHierarchyTest");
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
	 * 0 signals that the Parcel contains no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This is the Parcel layout read back by the Parcel constructor; a new field goes at the
		// same place in both. The seven Integer fields are written with writeValue, so they may
		// be null.
		out.writeString(this.serverId);
		out.writeString(this.childTypeName);
		out.writeValue(this.color);
		out.writeValue(this.deleted);
		out.writeString(this.description);
		out.writeValue(this.hierarchyPosition);
		out.writeValue(this.itemCount);
		out.writeValue(this.lowerHierarchyTest);
		out.writeString(this.parentId);
		out.writeString(this.sortText);
		out.writeString(this.title);
		out.writeString(this.trackType);
		out.writeValue(this.upperHierarchyTest);
		out.writeValue(this.version);
	}

	/**
	 * Android looks up this field by the exact name CREATOR when it unparcels a Track.
	 * createFromParcel passes the Parcel to the Parcel constructor, and newArray gives an empty
	 * array of the requested size.
	 */
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        @Override
		public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
		public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
