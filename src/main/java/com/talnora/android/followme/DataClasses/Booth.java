/*
 * Holds one booth record as public, nullable fields and converts it between three forms: a
 * database row, an Android Parcel and an incoming JSON object. The Cursor constructor and
 * getContentValues are a matched pair that carry a null field as SQL NULL in both directions. The
 * Parcel constructor, writeToParcel and CREATOR form the Parcelable path, and it only works while
 * both sides list the 25 fields in the same order. JSON is read only: there is no method that
 * produces JSON, so a Booth parsed from JSON is usually stored with getContentValues or passed on
 * as a Parcelable.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Booth implements DbEntity, Parcelable{
	
	/*
	 * Default constructor
	 */
	public Booth() {
	}
	
	/*
	 * Constructor to load from an open DB cursor
	 */
	public Booth(Cursor cursor) {
		// Reads only the cursor's current row and never moves the cursor, so the caller must
		// position it first. All 25 column names must be in the query's projection, because
		// getColumnIndex returns -1 for a name it cannot find.
		int serverIdColumn = cursor.getColumnIndex("serverId");
		// The isNull test comes before each getter because getInt or getDouble on an SQL NULL
		// returns 0 or 0.0. Without the test, a missing value would look the same as a stored
		// zero; with it, NULL stays null.
		if(cursor.isNull(serverIdColumn)){
			this.serverId = null;
		} else {
			this.serverId = cursor.getString(serverIdColumn);
		}
		int actionUrlColumn = cursor.getColumnIndex("actionUrl");
		if(cursor.isNull(actionUrlColumn)){
			this.actionUrl = null;
		} else {
			this.actionUrl = cursor.getString(actionUrlColumn);
		}
		int backgroundColorColumn = cursor.getColumnIndex("backgroundColor");
		if(cursor.isNull(backgroundColorColumn)){
			this.backgroundColor = null;
		} else {
			this.backgroundColor = cursor.getInt(backgroundColorColumn);
		}
		int boundsHeightColumn = cursor.getColumnIndex("boundsHeight");
		if(cursor.isNull(boundsHeightColumn)){
			this.boundsHeight = null;
		} else {
			// The four bounds values and the four caption values are read with getDouble, so
			// fractional coordinates such as 12.5 are kept as they are rather than rounded.
			this.boundsHeight = cursor.getDouble(boundsHeightColumn);
		}
		int boundsWidthColumn = cursor.getColumnIndex("boundsWidth");
		if(cursor.isNull(boundsWidthColumn)){
			this.boundsWidth = null;
		} else {
			this.boundsWidth = cursor.getDouble(boundsWidthColumn);
		}
		int boundsXColumn = cursor.getColumnIndex("boundsX");
		if(cursor.isNull(boundsXColumn)){
			this.boundsX = null;
		} else {
			this.boundsX = cursor.getDouble(boundsXColumn);
		}
		int boundsYColumn = cursor.getColumnIndex("boundsY");
		if(cursor.isNull(boundsYColumn)){
			this.boundsY = null;
		} else {
			this.boundsY = cursor.getDouble(boundsYColumn);
		}
		int captionHeightColumn = cursor.getColumnIndex("captionHeight");
		if(cursor.isNull(captionHeightColumn)){
			this.captionHeight = null;
		} else {
			this.captionHeight = cursor.getDouble(captionHeightColumn);
		}
		int captionWidthColumn = cursor.getColumnIndex("captionWidth");
		if(cursor.isNull(captionWidthColumn)){
			this.captionWidth = null;
		} else {
			this.captionWidth = cursor.getDouble(captionWidthColumn);
		}
		int captionXColumn = cursor.getColumnIndex("captionX");
		if(cursor.isNull(captionXColumn)){
			this.captionX = null;
		} else {
			this.captionX = cursor.getDouble(captionXColumn);
		}
		int captionYColumn = cursor.getColumnIndex("captionY");
		if(cursor.isNull(captionYColumn)){
			this.captionY = null;
		} else {
			this.captionY = cursor.getDouble(captionYColumn);
		}
		int deletedColumn = cursor.getColumnIndex("deleted");
		if(cursor.isNull(deletedColumn)){
			this.deleted = null;
		} else {
			// deleted, exhibitorPicker and isRectangular are kept as the integers stored in the
			// table and are not turned into booleans here.
			this.deleted = cursor.getInt(deletedColumn);
		}
		int exhibitorIdColumn = cursor.getColumnIndex("exhibitorId");
		if(cursor.isNull(exhibitorIdColumn)){
			this.exhibitorId = null;
		} else {
			this.exhibitorId = cursor.getString(exhibitorIdColumn);
		}
		int exhibitorPickerColumn = cursor.getColumnIndex("exhibitorPicker");
		if(cursor.isNull(exhibitorPickerColumn)){
			this.exhibitorPicker = null;
		} else {
			this.exhibitorPicker = cursor.getInt(exhibitorPickerColumn);
		}
		int fullCaptionColumn = cursor.getColumnIndex("fullCaption");
		if(cursor.isNull(fullCaptionColumn)){
			this.fullCaption = null;
		} else {
			this.fullCaption = cursor.getString(fullCaptionColumn);
		}
		int imageColumn = cursor.getColumnIndex("image");
		if(cursor.isNull(imageColumn)){
			this.image = null;
		} else {
			this.image = cursor.getString(imageColumn);
		}
		int isRectangularColumn = cursor.getColumnIndex("isRectangular");
		if(cursor.isNull(isRectangularColumn)){
			this.isRectangular = null;
		} else {
			this.isRectangular = cursor.getInt(isRectangularColumn);
		}
		int numberColumn = cursor.getColumnIndex("number");
		if(cursor.isNull(numberColumn)){
			this.number = null;
		} else {
			this.number = cursor.getString(numberColumn);
		}
		int placeIdColumn = cursor.getColumnIndex("placeId");
		if(cursor.isNull(placeIdColumn)){
			this.placeId = null;
		} else {
			this.placeId = cursor.getString(placeIdColumn);
		}
		int primaryExhibitorIdColumn = cursor.getColumnIndex("primaryExhibitorId");
		if(cursor.isNull(primaryExhibitorIdColumn)){
			this.primaryExhibitorId = null;
		} else {
			this.primaryExhibitorId = cursor.getString(primaryExhibitorIdColumn);
		}
		int requiredCaptionColumn = cursor.getColumnIndex("requiredCaption");
		if(cursor.isNull(requiredCaptionColumn)){
			this.requiredCaption = null;
		} else {
			this.requiredCaption = cursor.getString(requiredCaptionColumn);
		}
		int subPlaceIdColumn = cursor.getColumnIndex("subPlaceId");
		if(cursor.isNull(subPlaceIdColumn)){
			this.subPlaceId = null;
		} else {
			this.subPlaceId = cursor.getString(subPlaceIdColumn);
		}
		int typeColumn = cursor.getColumnIndex("type");
		if(cursor.isNull(typeColumn)){
			this.type = null;
		} else {
			this.type = cursor.getString(typeColumn);
		}
		int versionColumn = cursor.getColumnIndex("version");
		if(cursor.isNull(versionColumn)){
			this.version = null;
		} else {
			this.version = cursor.getInt(versionColumn);
		}
		int zColumn = cursor.getColumnIndex("z");
		if(cursor.isNull(zColumn)){
			this.z = null;
		} else {
			this.z = cursor.getInt(zColumn);
		}
	}
	
	/*
	 * Constructor to load from a parcel
	 */
	public Booth(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on one side only shifts every later value. An Integer or Double field
		// that was null when written is null after this constructor.
		this.serverId = in.readString();
		// readString returns null for a string that writeString wrote as null, so String fields
		// need no extra marker.
		this.actionUrl = in.readString();
		// readValue(null) reads the type tag that writeValue stored and returns a boxed Integer, a
		// boxed Double or null. No class loader is needed because only boxed platform numbers are
		// read this way.
		this.backgroundColor = (Integer) in.readValue(null);
		this.boundsHeight = (Double) in.readValue(null);
		this.boundsWidth = (Double) in.readValue(null);
		this.boundsX = (Double) in.readValue(null);
		this.boundsY = (Double) in.readValue(null);
		this.captionHeight = (Double) in.readValue(null);
		this.captionWidth = (Double) in.readValue(null);
		this.captionX = (Double) in.readValue(null);
		this.captionY = (Double) in.readValue(null);
		this.deleted = (Integer) in.readValue(null);
		this.exhibitorId = in.readString();
		this.exhibitorPicker = (Integer) in.readValue(null);
		this.fullCaption = in.readString();
		this.image = in.readString();
		this.isRectangular = (Integer) in.readValue(null);
		this.number = in.readString();
		this.placeId = in.readString();
		this.primaryExhibitorId = in.readString();
		this.requiredCaption = in.readString();
		this.subPlaceId = in.readString();
		this.type = in.readString();
		this.version = (Integer) in.readValue(null);
		this.z = (Integer) in.readValue(null);
	}
	
	/*
	 * Constructor to load from a JSONObject
	 */
	public Booth(JSONObject in) {
		// A key absent from the JSON, or a string key holding null, leaves its field null. A
		// present key is otherwise coerced: optInt gives
		// 0 and optDouble gives NaN when the value cannot be read as a number.
		if (!in.isNull("serverId")) {
			// optString is reached only when the key maps to a non-null value. A JSON number under
			// a string key is turned into text, so 42 becomes "42".
			this.serverId = in.optString("serverId");
		}
		if (!in.isNull("actionUrl")) {
			this.actionUrl = in.optString("actionUrl");
		}
		if (in.has("backgroundColor")) {
			// has() is true even when the key holds JSON null, so an explicit null gives 0 here
			// instead of a null field. A fractional value is cut down, so 3.9 becomes 3.
			this.backgroundColor = in.optInt("backgroundColor");
		}
		if (in.has("boundsHeight")) {
			// optDouble accepts a number or a numeric string, so "1.5" becomes 1.5; the same rule
			// holds for the other seven bounds and caption keys.
			this.boundsHeight = in.optDouble("boundsHeight");
		}
		if (in.has("boundsWidth")) {
			this.boundsWidth = in.optDouble("boundsWidth");
		}
		if (in.has("boundsX")) {
			this.boundsX = in.optDouble("boundsX");
		}
		if (in.has("boundsY")) {
			this.boundsY = in.optDouble("boundsY");
		}
		if (in.has("captionHeight")) {
			this.captionHeight = in.optDouble("captionHeight");
		}
		if (in.has("captionWidth")) {
			this.captionWidth = in.optDouble("captionWidth");
		}
		if (in.has("captionX")) {
			this.captionX = in.optDouble("captionX");
		}
		if (in.has("captionY")) {
			this.captionY = in.optDouble("captionY");
		}
		if (in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if (!in.isNull("exhibitorId")) {
			this.exhibitorId = in.optString("exhibitorId");
		}
		if (in.has("exhibitorPicker")) {
			this.exhibitorPicker = in.optInt("exhibitorPicker");
		}
		if (!in.isNull("fullCaption")) {
			this.fullCaption = in.optString("fullCaption");
		}
		if (!in.isNull("image")) {
			this.image = in.optString("image");
		}
		if (in.has("isRectangular")) {
			this.isRectangular = in.optInt("isRectangular");
		}
		if (!in.isNull("number")) {
			this.number = in.optString("number");
		}
		if (!in.isNull("placeId")) {
			this.placeId = in.optString("placeId");
		}
		if (!in.isNull("primaryExhibitorId")) {
			this.primaryExhibitorId = in.optString("primaryExhibitorId");
		}
		if (!in.isNull("requiredCaption")) {
			this.requiredCaption = in.optString("requiredCaption");
		}
		if (!in.isNull("subPlaceId")) {
			this.subPlaceId = in.optString("subPlaceId");
		}
		if (!in.isNull("type")) {
			this.type = in.optString("type");
		}
		if (in.has("version")) {
			this.version = in.optInt("version");
		}
		if (in.has("z")) {
			this.z = in.optInt("z");
		}
	}
	
	/*
	 * Return the db values
	 */
	public ContentValues getContentValues() {
		// Every one of the 25 columns gets a key, using putNull when a field is null. An update
		// built from this map therefore overwrites a column with NULL instead of leaving its old
		// value in place.
		ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId",this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.actionUrl != null) {
			values.put("actionUrl",this.actionUrl);
		} else {
			values.putNull("actionUrl");
		}
		if (this.backgroundColor != null) {
			values.put("backgroundColor",this.backgroundColor);
		} else {
			values.putNull("backgroundColor");
		}
		if (this.boundsHeight != null) {
			values.put("boundsHeight",this.boundsHeight);
		} else {
			values.putNull("boundsHeight");
		}
		if (this.boundsWidth != null) {
			values.put("boundsWidth",this.boundsWidth);
		} else {
			values.putNull("boundsWidth");
		}
		if (this.boundsX != null) {
			values.put("boundsX",this.boundsX);
		} else {
			values.putNull("boundsX");
		}
		if (this.boundsY != null) {
			values.put("boundsY",this.boundsY);
		} else {
			values.putNull("boundsY");
		}
		if (this.captionHeight != null) {
			values.put("captionHeight",this.captionHeight);
		} else {
			values.putNull("captionHeight");
		}
		if (this.captionWidth != null) {
			values.put("captionWidth",this.captionWidth);
		} else {
			values.putNull("captionWidth");
		}
		if (this.captionX != null) {
			values.put("captionX",this.captionX);
		} else {
			values.putNull("captionX");
		}
		if (this.captionY != null) {
			values.put("captionY",this.captionY);
		} else {
			values.putNull("captionY");
		}
		if (this.deleted != null) {
			values.put("deleted",this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.exhibitorId != null) {
			values.put("exhibitorId",this.exhibitorId);
		} else {
			values.putNull("exhibitorId");
		}
		if (this.exhibitorPicker != null) {
			values.put("exhibitorPicker",this.exhibitorPicker);
		} else {
			values.putNull("exhibitorPicker");
		}
		if (this.fullCaption != null) {
			values.put("fullCaption",this.fullCaption);
		} else {
			values.putNull("fullCaption");
		}
		if (this.image != null) {
			values.put("image",this.image);
		} else {
			values.putNull("image");
		}
		if (this.isRectangular != null) {
			values.put("isRectangular",this.isRectangular);
		} else {
			values.putNull("isRectangular");
		}
		if (this.number != null) {
			values.put("number",this.number);
		} else {
			values.putNull("number");
		}
		if (this.placeId != null) {
			values.put("placeId",this.placeId);
		} else {
			values.putNull("placeId");
		}
		if (this.primaryExhibitorId != null) {
			values.put("primaryExhibitorId",this.primaryExhibitorId);
		} else {
			values.putNull("primaryExhibitorId");
		}
		if (this.requiredCaption != null) {
			values.put("requiredCaption",this.requiredCaption);
		} else {
			values.putNull("requiredCaption");
		}
		if (this.subPlaceId != null) {
			values.put("subPlaceId",this.subPlaceId);
		} else {
			values.putNull("subPlaceId");
		}
		if (this.type != null) {
			values.put("type",this.type);
		} else {
			values.putNull("type");
		}
		if (this.version != null) {
			values.put("version",this.version);
		} else {
			values.putNull("version");
		}
		if (this.z != null) {
			values.put("z",this.z);
		} else {
			values.putNull("z");
		}
		// A new map is built on each call, so changing it later does not change this Booth's
		// fields.
		return values;
	}
	
	/**
	 * Returns 0 because the parcel holds only strings and boxed numbers and never a file
	 * descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in Booth(Parcel). Any field, numeric or String,
	 * may be null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		// String fields go through writeString, which handles null by itself. Integer and Double
		// fields go through writeValue, which writes a type tag first so that both null and the
		// numeric type can be restored on read.
		out.writeString(serverId);
		out.writeString(actionUrl);
		out.writeValue(backgroundColor);
		out.writeValue(boundsHeight);
		out.writeValue(boundsWidth);
		out.writeValue(boundsX);
		out.writeValue(boundsY);
		out.writeValue(captionHeight);
		out.writeValue(captionWidth);
		out.writeValue(captionX);
		out.writeValue(captionY);
		out.writeValue(deleted);
		out.writeString(exhibitorId);
		out.writeValue(exhibitorPicker);
		out.writeString(fullCaption);
		out.writeString(image);
		out.writeValue(isRectangular);
		out.writeString(number);
		out.writeString(placeId);
		out.writeString(primaryExhibitorId);
		out.writeString(requiredCaption);
		out.writeString(subPlaceId);
		out.writeString(type);
		out.writeValue(version);
		out.writeValue(z);
	}
	
	/**
	 * Android finds this field by its exact name CREATOR when it rebuilds a Booth from a Parcel,
	 * so it must stay public, static and final. createFromParcel passes the whole parcel to the
	 * Parcel constructor, and newArray returns an array whose slots are all null.
	 */
	public static final Parcelable.Creator<Booth> CREATOR = new Parcelable.Creator<Booth>() {
		public Booth createFromParcel(Parcel in) {
			return new Booth(in);
		}

		public Booth[] newArray(int size) {
			return new Booth[size];
		}
	};

	/**
	 * No field has an initializer, so a Booth made with the default constructor has every field
	 * null, and getContentValues then maps every column to NULL.
	 */
	public String serverId;
	public String actionUrl;
	public Integer backgroundColor;
	public Double boundsHeight;
	public Double boundsWidth;
	public Double boundsX;
	public Double boundsY;
	public Double captionHeight;
	public Double captionWidth;
	public Double captionX;
	public Double captionY;
	public Integer deleted;
	public String exhibitorId;
	public Integer exhibitorPicker;
	public String fullCaption;
	public String image;
	public Integer isRectangular;
	public String number;
	public String placeId;
	public String primaryExhibitorId;
	public String requiredCaption;
	public String subPlaceId;
	public String type;
	public Integer version;
	public Integer z;
}
