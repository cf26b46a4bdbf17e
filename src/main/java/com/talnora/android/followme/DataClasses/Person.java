/*
 * Holds one person record of 26 fields and converts it between a database Cursor row, a JSON
 * object, ContentValues for writing, and a Parcel. Most fields are strings. Only deleted, isHidden
 * and version are boxed integers, and each converter handles those three with different calls. The
 * Parcel constructor and writeToParcel must list the fields in the same order. The cursor, JSON
 * and ContentValues paths match fields by column or key name, so a new field must be added to all
 * four paths under the same name.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Person implements DbEntity, Parcelable {
	public String serverId; 
	public String address1; 
	public String address2; 
	public String attendeeId; 
	public String bio; 
	public String city; 
	public String companyName; 
	public String country; 
	/**
	 * Boxed so a NULL column stays distinct from 0. isHidden and version follow the same rule.
	 */
	public Integer deleted; 
	public String email; 
	public String facebook; 
	public String firstName; 
	public Integer isHidden; 
	public String lastName; 
	public String linkedIn; 
	public String middleName; 
	public String name; 
	public String phoneNumber; 
	public String pictureUrl; 
	public String sortText; 
	public String state; 
	public String suffix; 
	public String title; 
	public String twitter; 
	public Integer version; 
	public String zip; 
	
	public Person() { } 
	
	/**
	 * Reads the row the cursor currently points at, so the caller must position it first. Each of
	 * the 26 column names below must be in the cursor's projection, because getColumnIndex returns
	 * -1 for a missing column.
	 */
	public Person(Cursor c) { 
		int index = -1; 
		
		index = c.getColumnIndex("serverId"); 
		if (c.isNull(index)) serverId = null; 
		else serverId = c.getString(index); 
		
		index = c.getColumnIndex("address1"); 
		if (c.isNull(index)) address1 = null; 
		else address1 = c.getString(index); 
		
		index = c.getColumnIndex("address2"); 
		if (c.isNull(index)) address2 = null; 
		else address2 = c.getString(index); 
		
		index = c.getColumnIndex("attendeeId"); 
		if (c.isNull(index)) attendeeId = null; 
		else attendeeId = c.getString(index); 
		
		index = c.getColumnIndex("bio"); 
		if (c.isNull(index)) bio = null; 
		else bio = c.getString(index); 
		
		index = c.getColumnIndex("city"); 
		if (c.isNull(index)) city = null; 
		else city = c.getString(index); 
		
		index = c.getColumnIndex("companyName"); 
		if (c.isNull(index)) companyName = null; 
		else companyName = c.getString(index); 
		
		index = c.getColumnIndex("country"); 
		if (c.isNull(index)) country = null; 
		else country = c.getString(index); 
		
		// One of the three integer columns, read with getInt. The null check comes first so a NULL
		// column yields null instead of getInt's value for it.
		index = c.getColumnIndex("deleted"); 
		if (c.isNull(index)) deleted = null; 
		else deleted = c.getInt(index); 
		
		index = c.getColumnIndex("email"); 
		if (c.isNull(index)) email = null; 
		else email = c.getString(index); 
		
		index = c.getColumnIndex("facebook"); 
		if (c.isNull(index)) facebook = null; 
		else facebook = c.getString(index); 
		
		index = c.getColumnIndex("firstName"); 
		if (c.isNull(index)) firstName = null; 
		else firstName = c.getString(index); 
		
		// isHidden is read as an integer like deleted and version. Any nonzero meaning is left to
		// the callers.
		index = c.getColumnIndex("isHidden"); 
		if (c.isNull(index)) isHidden = null; 
		else isHidden = c.getInt(index); 
		
		index = c.getColumnIndex("lastName"); 
		if (c.isNull(index)) lastName = null; 
		else lastName = c.getString(index); 
		
		index = c.getColumnIndex("linkedIn"); 
		if (c.isNull(index)) linkedIn = null; 
		else linkedIn = c.getString(index); 
		
		index = c.getColumnIndex("middleName"); 
		if (c.isNull(index)) middleName = null; 
		else middleName = c.getString(index); 
		
		index = c.getColumnIndex("name"); 
		if (c.isNull(index)) name = null; 
		else name = c.getString(index); 
		
		index = c.getColumnIndex("phoneNumber"); 
		if (c.isNull(index)) phoneNumber = null; 
		else phoneNumber = c.getString(index); 
		
		index = c.getColumnIndex("pictureUrl"); 
		if (c.isNull(index)) pictureUrl = null; 
		else pictureUrl = c.getString(index); 
		
		index = c.getColumnIndex("sortText"); 
		if (c.isNull(index)) sortText = null; 
		else sortText = c.getString(index); 
		
		index = c.getColumnIndex("state"); 
		if (c.isNull(index)) state = null; 
		else state = c.getString(index); 
		
		index = c.getColumnIndex("suffix"); 
		if (c.isNull(index)) suffix = null; 
		else suffix = c.getString(index); 
		
		index = c.getColumnIndex("title"); 
		if (c.isNull(index)) title = null; 
		else title = c.getString(index); 
		
		index = c.getColumnIndex("twitter"); 
		if (c.isNull(index)) twitter = null; 
		else twitter = c.getString(index); 
		
		index = c.getColumnIndex("version"); 
		if (c.isNull(index)) version = null; 
		else version = c.getInt(index); 
		
		index = c.getColumnIndex("zip"); 
		if (c.isNull(index)) zip = null; 
		else zip = c.getString(index); 
	} 
	
	/**
	 * Reads in exactly the order writeToParcel writes, because a Parcel has no field names. For
	 * example, swapping the reads of firstName and lastName would silently exchange the two
	 * values.
	 */
	public Person(Parcel in) { 
		serverId = in.readString(); 
		address1 = in.readString(); 
		address2 = in.readString(); 
		attendeeId = in.readString(); 
		bio = in.readString(); 
		city = in.readString(); 
		companyName = in.readString(); 
		country = in.readString(); 
		// readValue consumes the type tag that writeValue put before each boxed Integer. A null
		// written there comes back as null, and the cast needs no unboxing.
		deleted = (Integer) in.readValue(Integer.class.getClassLoader()); 
		email = in.readString(); 
		facebook = in.readString(); 
		firstName = in.readString(); 
		isHidden = (Integer) in.readValue(Integer.class.getClassLoader()); 
		lastName = in.readString(); 
		linkedIn = in.readString(); 
		middleName = in.readString(); 
		name = in.readString(); 
		phoneNumber = in.readString(); 
		pictureUrl = in.readString(); 
		sortText = in.readString(); 
		state = in.readString(); 
		suffix = in.readString(); 
		title = in.readString(); 
		twitter = in.readString(); 
		version = (Integer) in.readValue(Integer.class.getClassLoader()); 
		zip = in.readString(); 
		
	} 
	
	/**
	 * Only keys present in the object are assigned, so an absent key leaves its field null. For
	 * string keys, a JSON null is tested first and mapped to Java null. For example, {"firstName":
	 * null} gives a null firstName.
	 */
	public Person(JSONObject in) { 
		if (in.has("serverId")) serverId = in.isNull("serverId") ? null : in.optString("serverId"); 
		if (in.has("address1")) address1 = in.isNull("address1") ? null : in.optString("address1"); 
		if (in.has("address2")) address2 = in.isNull("address2") ? null : in.optString("address2"); 
		if (in.has("attendeeId")) attendeeId = in.isNull("attendeeId") ? null : in.optString("attendeeId"); 
		if (in.has("bio")) bio = in.isNull("bio") ? null : in.optString("bio"); 
		if (in.has("city")) city = in.isNull("city") ? null : in.optString("city"); 
		if (in.has("companyName")) companyName = in.isNull("companyName") ? null : in.optString("companyName"); 
		if (in.has("country")) country = in.isNull("country") ? null : in.optString("country"); 
		// Integer keys have no null test, and optInt returns 0 for a JSON null or a non-numeric
		// value. So {"deleted": null} sets deleted to 0, while a missing key leaves it null. The
		// same holds for isHidden and version.
		if (in.has("deleted")) deleted = in.optInt("deleted"); 
		if (in.has("email")) email = in.isNull("email") ? null : in.optString("email"); 
		if (in.has("facebook")) facebook = in.isNull("facebook") ? null : in.optString("facebook"); 
		if (in.has("firstName")) firstName = in.isNull("firstName") ? null : in.optString("firstName"); 
		if (in.has("isHidden")) isHidden = in.optInt("isHidden"); 
		if (in.has("lastName")) lastName = in.isNull("lastName") ? null : in.optString("lastName"); 
		if (in.has("linkedIn")) linkedIn = in.isNull("linkedIn") ? null : in.optString("linkedIn"); 
		if (in.has("middleName")) middleName = in.isNull("middleName") ? null : in.optString("middleName"); 
		if (in.has("name")) name = in.isNull("name") ? null : in.optString("name"); 
		if (in.has("phoneNumber")) phoneNumber = in.isNull("phoneNumber") ? null : in.optString("phoneNumber"); 
		if (in.has("pictureUrl")) pictureUrl = in.isNull("pictureUrl") ? null : in.optString("pictureUrl"); 
		if (in.has("sortText")) sortText = in.isNull("sortText") ? null : in.optString("sortText"); 
		if (in.has("state")) state = in.isNull("state") ? null : in.optString("state"); 
		if (in.has("suffix")) suffix = in.isNull("suffix") ? null : in.optString("suffix"); 
		if (in.has("title")) title = in.isNull("title") ? null : in.optString("title"); 
		if (in.has("twitter")) twitter = in.isNull("twitter") ? null : in.optString("twitter"); 
		if (in.has("version")) version = in.optInt("version"); 
		if (in.has("zip")) zip = in.isNull("zip") ? null : in.optString("zip"); 
		
	} 
	
	

	/**
	 * Puts all 26 columns, with putNull for null fields, so an update built from these values
	 * overwrites every stored column. That includes clearing columns whose field is null, not just
	 * writing the ones that are set.
	 */
	public ContentValues getContentValues() { 
		ContentValues cv = new ContentValues(); 
		
		if (serverId != null) cv.put("serverId", serverId); 
		else cv.putNull("serverId"); 
		
		if (address1 != null) cv.put("address1", address1); 
		else cv.putNull("address1"); 
		
		if (address2 != null) cv.put("address2", address2); 
		else cv.putNull("address2"); 
		
		if (attendeeId != null) cv.put("attendeeId", attendeeId); 
		else cv.putNull("attendeeId"); 
		
		if (bio != null) cv.put("bio", bio); 
		else cv.putNull("bio"); 
		
		if (city != null) cv.put("city", city); 
		else cv.putNull("city"); 
		
		if (companyName != null) cv.put("companyName", companyName); 
		else cv.putNull("companyName"); 
		
		if (country != null) cv.put("country", country); 
		else cv.putNull("country"); 
		
		// The boxed integer is unboxed into the Integer overload of put, storing a number rather
		// than text.
		if (deleted != null) cv.put("deleted", deleted); 
		else cv.putNull("deleted"); 
		
		if (email != null) cv.put("email", email); 
		else cv.putNull("email"); 
		
		if (facebook != null) cv.put("facebook", facebook); 
		else cv.putNull("facebook"); 
		
		if (firstName != null) cv.put("firstName", firstName); 
		else cv.putNull("firstName"); 
		
		if (isHidden != null) cv.put("isHidden", isHidden); 
		else cv.putNull("isHidden"); 
		
		if (lastName != null) cv.put("lastName", lastName); 
		else cv.putNull("lastName"); 
		
		if (linkedIn != null) cv.put("linkedIn", linkedIn); 
		else cv.putNull("linkedIn"); 
		
		if (middleName != null) cv.put("middleName", middleName); 
		else cv.putNull("middleName"); 
		
		if (name != null) cv.put("name", name); 
		else cv.putNull("name"); 
		
		if (phoneNumber != null) cv.put("phoneNumber", phoneNumber); 
		else cv.putNull("phoneNumber"); 
		
		if (pictureUrl != null) cv.put("pictureUrl", pictureUrl); 
		else cv.putNull("pictureUrl"); 
		
		if (sortText != null) cv.put("sortText", sortText); 
		else cv.putNull("sortText"); 
		
		if (state != null) cv.put("state", state); 
		else cv.putNull("state"); 
		
		if (suffix != null) cv.put("suffix", suffix); 
		else cv.putNull("suffix"); 
		
		if (title != null) cv.put("title", title); 
		else cv.putNull("title"); 
		
		if (twitter != null) cv.put("twitter", twitter); 
		else cv.putNull("twitter"); 
		
		if (version != null) cv.put("version", version); 
		else cv.putNull("version"); 
		
		if (zip != null) cv.put("zip", zip); 
		else cv.putNull("zip"); 
		
		return cv; 
	} 

	

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() { 
		return 0; 
	} 
	
	/**
	 * Strings go through writeString and the three integers through writeValue. A field added here
	 * must be read back at the same position, with the matching method, in the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) { 
		out.writeString(serverId); 
		out.writeString(address1); 
		out.writeString(address2); 
		out.writeString(attendeeId); 
		out.writeString(bio); 
		out.writeString(city); 
		out.writeString(companyName); 
		out.writeString(country); 
		// writeValue prefixes a type tag, which allows a null Integer to be written and restored
		// as null.
		out.writeValue(deleted); 
		out.writeString(email); 
		out.writeString(facebook); 
		out.writeString(firstName); 
		out.writeValue(isHidden); 
		out.writeString(lastName); 
		out.writeString(linkedIn); 
		out.writeString(middleName); 
		out.writeString(name); 
		out.writeString(phoneNumber); 
		out.writeString(pictureUrl); 
		out.writeString(sortText); 
		out.writeString(state); 
		out.writeString(suffix); 
		out.writeString(title); 
		out.writeString(twitter); 
		out.writeValue(version); 
		out.writeString(zip); 
		
	} 
	
	/**
	 * Android rebuilds Person instances from a Parcel through this public static field named
	 * CREATOR. createFromParcel delegates to the Parcel constructor, and newArray only allocates
	 * an empty array of the requested size.
	 */
	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() { 
		public Person createFromParcel(Parcel in) { 
			return new Person(in); 
		} 
		
		public Person[] newArray(int size) { 
			return new Person[size]; 
		} 
	}; 
}
