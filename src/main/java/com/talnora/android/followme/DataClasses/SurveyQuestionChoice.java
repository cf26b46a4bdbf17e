/*
 * Holds one survey question choice as six nullable fields and converts it between four forms: a
 * database row read from a Cursor, a JSON object, ContentValues for writing back to the database,
 * and an Android Parcel. The Cursor constructor and getContentValues use the same six column
 * names, so a row stored from getContentValues reads back through the Cursor constructor with the
 * same values. The Cursor constructor assigns every field, while the JSON constructor assigns only
 * the keys it finds and leaves the rest null. writeToParcel and the Parcel constructor share one
 * fixed field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SurveyQuestionChoice implements DbEntity, Parcelable {
	public String serverId;
	public String choice;
	public Integer choiceIndex;
	public Integer deleted;
	public String surveyQuestionId;
	public Integer version;

	public SurveyQuestionChoice() {}

	/**
	 * Reads the row the cursor is already positioned on and assigns every field. Each column is
	 * tested with isNull before it is read, so a NULL choiceIndex, deleted or version stays null
	 * instead of becoming the number getInt returns for NULL.
	 */
	public SurveyQuestionChoice(Cursor cur) {
		int serverIdIdx = cur.getColumnIndex("serverId");
    	if(cur.isNull(serverIdIdx)) {
    		this.serverId = null;
    	}
    	else {
    		this.serverId = cur.getString(serverIdIdx);
    	}
		int choiceIdx = cur.getColumnIndex("choice");
    	if(cur.isNull(choiceIdx)) {
    		this.choice = null;
    	}
    	else {
    		this.choice = cur.getString(choiceIdx);
    	}
		int choiceIndexIdx = cur.getColumnIndex("choiceIndex");
    	if(cur.isNull(choiceIndexIdx)) {
    		this.choiceIndex = null;
    	}
    	else {
    		this.choiceIndex = cur.getInt(choiceIndexIdx);
    	}
		int deletedIdx = cur.getColumnIndex("deleted");
    	if(cur.isNull(deletedIdx)) {
    		this.deleted = null;
    	}
    	else {
    		this.deleted = cur.getInt(deletedIdx);
    	}
		int surveyQuestionIdIdx = cur.getColumnIndex("surveyQuestionId");
    	if(cur.isNull(surveyQuestionIdIdx)) {
    		this.surveyQuestionId = null;
    	}
    	else {
    		this.surveyQuestionId = cur.getString(surveyQuestionIdIdx);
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
	 * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
	 * every later field. choiceIndex, deleted and version come back null if they were written null.
	 */
	public SurveyQuestionChoice(Parcel in) {
		this.serverId = in.readString();
		this.choice = in.readString();
		this.choiceIndex = (Integer) in.readValue(Integer.class.getClassLoader());
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.surveyQuestionId = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Copies only the keys the object has, so a missing key leaves its field null. A key that is
	 * present but holds no number gives 0 through optInt, and a fractional number is cut down, so
	 * a choiceIndex of 2.9 becomes 2.
	 */
	public SurveyQuestionChoice(JSONObject json) {
		if(json.has("serverId")) {
			this.serverId = json.optString("serverId");
		}
		if(json.has("choice")) {
			this.choice = json.optString("choice");
		}
		if(json.has("choiceIndex")) {
			this.choiceIndex = json.optInt("choiceIndex");
		}
		if(json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		if(json.has("surveyQuestionId")) {
			this.surveyQuestionId = json.optString("surveyQuestionId");
		}
		if(json.has("version")) {
			this.version = json.optInt("version");
		}
	}

	/**
	 * Every column is always put, with putNull for a null field, so the keys match the names the
	 * Cursor constructor reads. An update with these values sets a null field's column to NULL
	 * rather than leaving the old value.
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
		if(this.choice != null) {
			cv.put("choice", this.choice);
		}
		else {
			cv.putNull("choice");
		}
		if(this.choiceIndex != null) {
			cv.put("choiceIndex", this.choiceIndex);
		}
		else {
			cv.putNull("choiceIndex");
		}
		if(this.deleted != null) {
			cv.put("deleted", this.deleted);
		}
		else {
			cv.putNull("deleted");
		}
		if(this.surveyQuestionId != null) {
			cv.put("surveyQuestionId", this.surveyQuestionId);
		}
		else {
			cv.putNull("surveyQuestionId");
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
	 * 0 means the parcelled data holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is the Parcel layout the Parcel constructor reads. writeValue keeps a
		// null choiceIndex, deleted or version as null.
		out.writeString(this.serverId);
		out.writeString(this.choice);
		out.writeValue(this.choiceIndex);
		out.writeValue(this.deleted);
		out.writeString(this.surveyQuestionId);
		out.writeValue(this.version);
	}

	/**
	 * Android looks up this field by the name CREATOR when it rebuilds objects from a Parcel.
	 * createFromParcel passes the Parcel to the Parcel constructor, and newArray makes an empty
	 * array of the requested size.
	 */
	public static final Parcelable.Creator<SurveyQuestionChoice> CREATOR = new Parcelable.Creator<SurveyQuestionChoice>() {
        @Override
		public SurveyQuestionChoice createFromParcel(Parcel in) {
            return new SurveyQuestionChoice(in);
        }

        @Override
		public SurveyQuestionChoice[] newArray(int size) {
            return new SurveyQuestionChoice[size];
        }
    };
}
