/*
 * Holds one speaker record and converts it between four forms: a JSON object, the current row of a
 * database cursor, a ContentValues map for inserts and updates, and an Android Parcel. Every form
 * uses the same twenty names, one per public field, so a key read from JSON or a column read from
 * a cursor fills the field of that name, and getContentValues writes each field back under that
 * name. The Parcel constructor and writeToParcel must handle the fields in the same order, because
 * a Parcel carries no names, only a sequence of values.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Fields are public and mutable, with no getters. deleted and version are boxed Integer rather
 * than int so that "no value" can stay null through every conversion below.
 */
public class Speaker implements DbEntity, Parcelable {
	public String serverId;
	public String alpha;
	public String bio;
	public String company;
	public Integer deleted;
	public String disclosures;
	public String email;
	public String facebook;
	public String firstName;
	public String imageUrl;
	public String lastName;
	public String linkedIn;
	public String middleName;
	public String name;
	public String phone;
	public String sortText;
	public String title;
	public String twitter;
	public Integer version;
	public String website;

	/**
	 * The read order must match writeToParcel field for field. deleted and version are read as
	 * nullable values, so a null survives a round trip through a parcel.
	 */
	public Speaker(Parcel in) {
		this.serverId = in.readString();
		this.alpha = in.readString();
		this.bio = in.readString();
		this.company = in.readString();
		// The cast assumes writeToParcel filled this slot with writeValue on an Integer or null;
		// reading a field out of order here would misread every field after it.
		this.deleted = (Integer) in.readValue(null);
		this.disclosures = in.readString();
		this.email = in.readString();
		this.facebook = in.readString();
		this.firstName = in.readString();
		this.imageUrl = in.readString();
		this.lastName = in.readString();
		this.linkedIn = in.readString();
		this.middleName = in.readString();
		this.name = in.readString();
		this.phone = in.readString();
		this.sortText = in.readString();
		this.title = in.readString();
		this.twitter = in.readString();
		this.version = (Integer) in.readValue(null);
		this.website = in.readString();
	}
	
	/**
	 * Android calls this to rebuild a Speaker from a Parcel, and calls newArray when it needs a
	 * typed array of them.
	 */
	public static final Parcelable.Creator<Speaker> CREATOR = new Parcelable.Creator<Speaker>() {
        public Speaker createFromParcel(Parcel in) {
            return new Speaker(in);
        }

        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };
    
    /**
     * Leaves every field null, for callers that fill the fields one by one before calling
     * getContentValues or writeToParcel.
     */
    public Speaker() {
		
	}
    
	/**
	 * Each key is checked with has before it is read, so a key missing from the object leaves its
	 * field null rather than setting an empty string or 0. For example, {"name":"A"} gives name
	 * "A" and all nineteen other fields null.
	 */
	public Speaker(JSONObject in) {
		if(in.has("serverId")) 
		{
			this.serverId = in.optString("serverId");
		}
		
		
		if(in.has("alpha")) 
		{
			this.alpha = in.optString("alpha");
		}
		
		
		if(in.has("bio")) 
		{
			this.bio = in.optString("bio");
		}
		
		
		if(in.has("company")) 
		{
			this.company = in.optString("company");
		}
		
		
		// optInt reads numbers and numeric strings, so "deleted": "1" gives 1; a value that can't
		// be read as a number gives 0, not null.
		if(in.has("deleted")) 
		{
			this.deleted = in.optInt("deleted");
		}
		
		
		if(in.has("disclosures")) 
		{
			this.disclosures = in.optString("disclosures");
		}
		
		
		if(in.has("email")) 
		{
			this.email = in.optString("email");
		}
		
		
		if(in.has("facebook")) 
		{
			this.facebook = in.optString("facebook");
		}
		
		
		if(in.has("firstName")) 
		{
			this.firstName = in.optString("firstName");
		}
		
		
		if(in.has("imageUrl")) 
		{
			this.imageUrl = in.optString("imageUrl");
		}
		
		
		if(in.has("lastName")) 
		{
			this.lastName = in.optString("lastName");
		}
		
		
		if(in.has("linkedIn")) 
		{
			this.linkedIn = in.optString("linkedIn");
		}
		
		
		if(in.has("middleName")) 
		{
			this.middleName = in.optString("middleName");
		}
		
		
		if(in.has("name")) 
		{
			this.name = in.optString("name");
		}
		
		
		if(in.has("phone")) 
		{
			this.phone = in.optString("phone");
		}
		
		
		if(in.has("sortText")) 
		{
			this.sortText = in.optString("sortText");
		}
		
		
		if(in.has("title")) 
		{
			this.title = in.optString("title");
		}
		
		
		if(in.has("twitter")) 
		{
			this.twitter = in.optString("twitter");
		}
		
		
		if(in.has("version")) 
		{
			this.version = in.optInt("version");
		}
		
		
		if(in.has("website")) 
		{
			this.website = in.optString("website");
		}
		
		
	}
	
	/**
	 * Reads the row the cursor is on now, and finds each column by name, so the order of columns
	 * in the query does not matter. The cursor must already be on a row and must include every
	 * column named below.
	 */
	public Speaker(Cursor cursor) {
		int col_serverId = cursor.getColumnIndex("serverId");
		// isNull is checked before each getter so that a SQL NULL becomes a Java null rather than
		// whatever getString or getInt would return for it.
		if (cursor.isNull(col_serverId)) {
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(col_serverId);
		}
		
		int col_alpha = cursor.getColumnIndex("alpha");
		if (cursor.isNull(col_alpha)) {
			this.alpha = null;
		} else {
			this.alpha = cursor.getString(col_alpha);
		}
		
		int col_bio = cursor.getColumnIndex("bio");
		if (cursor.isNull(col_bio)) {
			this.bio = null;
		} else {
			this.bio = cursor.getString(col_bio);
		}
		
		int col_company = cursor.getColumnIndex("company");
		if (cursor.isNull(col_company)) {
			this.company = null;
		} else {
			this.company = cursor.getString(col_company);
		}
		
		// deleted and version are read with getInt, so a column holding 1 gives the Integer 1.
		int col_deleted = cursor.getColumnIndex("deleted");
		if (cursor.isNull(col_deleted)) {
			this.deleted = null;
		} else {
			this.deleted = cursor.getInt(col_deleted);
		}
		
		int col_disclosures = cursor.getColumnIndex("disclosures");
		if (cursor.isNull(col_disclosures)) {
			this.disclosures = null;
		} else {
			this.disclosures = cursor.getString(col_disclosures);
		}
		
		int col_email = cursor.getColumnIndex("email");
		if (cursor.isNull(col_email)) {
			this.email = null;
		} else {
			this.email = cursor.getString(col_email);
		}
		
		int col_facebook = cursor.getColumnIndex("facebook");
		if (cursor.isNull(col_facebook)) {
			this.facebook = null;
		} else {
			this.facebook = cursor.getString(col_facebook);
		}
		
		int col_firstName = cursor.getColumnIndex("firstName");
		if (cursor.isNull(col_firstName)) {
			this.firstName = null;
		} else {
			this.firstName = cursor.getString(col_firstName);
		}
		
		int col_imageUrl = cursor.getColumnIndex("imageUrl");
		if (cursor.isNull(col_imageUrl)) {
			this.imageUrl = null;
		} else {
			this.imageUrl = cursor.getString(col_imageUrl);
		}
		
		int col_lastName = cursor.getColumnIndex("lastName");
		if (cursor.isNull(col_lastName)) {
			this.lastName = null;
		} else {
			this.lastName = cursor.getString(col_lastName);
		}
		
		int col_linkedIn = cursor.getColumnIndex("linkedIn");
		if (cursor.isNull(col_linkedIn)) {
			this.linkedIn = null;
		} else {
			this.linkedIn = cursor.getString(col_linkedIn);
		}
		
		int col_middleName = cursor.getColumnIndex("middleName");
		if (cursor.isNull(col_middleName)) {
			this.middleName = null;
		} else {
			this.middleName = cursor.getString(col_middleName);
		}
		
		int col_name = cursor.getColumnIndex("name");
		if (cursor.isNull(col_name)) {
			this.name = null;
		} else {
			this.name = cursor.getString(col_name);
		}
		
		int col_phone = cursor.getColumnIndex("phone");
		if (cursor.isNull(col_phone)) {
			this.phone = null;
		} else {
			this.phone = cursor.getString(col_phone);
		}
		
		int col_sortText = cursor.getColumnIndex("sortText");
		if (cursor.isNull(col_sortText)) {
			this.sortText = null;
		} else {
			this.sortText = cursor.getString(col_sortText);
		}
		
		int col_title = cursor.getColumnIndex("title");
		if (cursor.isNull(col_title)) {
			this.title = null;
		} else {
			this.title = cursor.getString(col_title);
		}
		
		int col_twitter = cursor.getColumnIndex("twitter");
		if (cursor.isNull(col_twitter)) {
			this.twitter = null;
		} else {
			this.twitter = cursor.getString(col_twitter);
		}
		
		int col_version = cursor.getColumnIndex("version");
		if (cursor.isNull(col_version)) {
			this.version = null;
		} else {
			this.version = cursor.getInt(col_version);
		}
		
		int col_website = cursor.getColumnIndex("website");
		if (cursor.isNull(col_website)) {
			this.website = null;
		} else {
			this.website = cursor.getString(col_website);
		}
		
		
	}
	
	/**
	 * Puts all twenty keys every time, using putNull for a null field. Passed to an update, these
	 * values therefore set every column, and a null field clears its column to NULL rather than
	 * leaving it as it was. A Speaker with only name set yields one string value and nineteen
	 * NULLs.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues valuesToInsert = new ContentValues();
		if(this.serverId != null) {
			valuesToInsert.put("serverId", this.serverId);
		} else {
			valuesToInsert.putNull("serverId");
		}
		
		if(this.alpha != null) {
			valuesToInsert.put("alpha", this.alpha);
		} else {
			valuesToInsert.putNull("alpha");
		}
		
		if(this.bio != null) {
			valuesToInsert.put("bio", this.bio);
		} else {
			valuesToInsert.putNull("bio");
		}
		
		if(this.company != null) {
			valuesToInsert.put("company", this.company);
		} else {
			valuesToInsert.putNull("company");
		}
		
		if(this.deleted != null) {
			valuesToInsert.put("deleted", this.deleted);
		} else {
			valuesToInsert.putNull("deleted");
		}
		
		if(this.disclosures != null) {
			valuesToInsert.put("disclosures", this.disclosures);
		} else {
			valuesToInsert.putNull("disclosures");
		}
		
		if(this.email != null) {
			valuesToInsert.put("email", this.email);
		} else {
			valuesToInsert.putNull("email");
		}
		
		if(this.facebook != null) {
			valuesToInsert.put("facebook", this.facebook);
		} else {
			valuesToInsert.putNull("facebook");
		}
		
		if(this.firstName != null) {
			valuesToInsert.put("firstName", this.firstName);
		} else {
			valuesToInsert.putNull("firstName");
		}
		
		if(this.imageUrl != null) {
			valuesToInsert.put("imageUrl", this.imageUrl);
		} else {
			valuesToInsert.putNull("imageUrl");
		}
		
		if(this.lastName != null) {
			valuesToInsert.put("lastName", this.lastName);
		} else {
			valuesToInsert.putNull("lastName");
		}
		
		if(this.linkedIn != null) {
			valuesToInsert.put("linkedIn", this.linkedIn);
		} else {
			valuesToInsert.putNull("linkedIn");
		}
		
		if(this.middleName != null) {
			valuesToInsert.put("middleName", this.middleName);
		} else {
			valuesToInsert.putNull("middleName");
		}
		
		if(this.name != null) {
			valuesToInsert.put("name", this.name);
		} else {
			valuesToInsert.putNull("name");
		}
		
		if(this.phone != null) {
			valuesToInsert.put("phone", this.phone);
		} else {
			valuesToInsert.putNull("phone");
		}
		
		if(this.sortText != null) {
			valuesToInsert.put("sortText", this.sortText);
		} else {
			valuesToInsert.putNull("sortText");
		}
		
		if(this.title != null) {
			valuesToInsert.put("title", this.title);
		} else {
			valuesToInsert.putNull("title");
		}
		
		if(this.twitter != null) {
			valuesToInsert.put("twitter", this.twitter);
		} else {
			valuesToInsert.putNull("twitter");
		}
		
		if(this.version != null) {
			valuesToInsert.put("version", this.version);
		} else {
			valuesToInsert.putNull("version");
		}
		
		if(this.website != null) {
			valuesToInsert.put("website", this.website);
		} else {
			valuesToInsert.putNull("website");
		}
		
		
		return valuesToInsert;
	}
			

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must stay the same as the read order in the Parcel constructor; adding a
	 * field means adding it at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeString(alpha);
		out.writeString(bio);
		out.writeString(company);
		// writeValue records the value's type with it, so a null Integer is written as null and
		// read back as null instead of 0.
		out.writeValue(deleted);
		out.writeString(disclosures);
		out.writeString(email);
		out.writeString(facebook);
		out.writeString(firstName);
		out.writeString(imageUrl);
		out.writeString(lastName);
		out.writeString(linkedIn);
		out.writeString(middleName);
		out.writeString(name);
		out.writeString(phone);
		out.writeString(sortText);
		out.writeString(title);
		out.writeString(twitter);
		out.writeValue(version);
		out.writeString(website);
	}

}
