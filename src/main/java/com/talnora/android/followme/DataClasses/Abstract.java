/*
 * Holds one abstract record and converts it between four forms: a database Cursor row, a JSON
 * object from the server, ContentValues for writing, and a Parcel for passing between components.
 * Every field is a boxed or reference type, so null can mean "no value" rather than zero. The two
 * dates are stored as Unix seconds in the database and in JSON, but as milliseconds in a Parcel.
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Abstract implements DbEntity, Parcelable {
	
	/**
	 * Null here comes from a NULL column or a missing JSON key, and getContentValues writes it
	 * back as SQL NULL.
	 */
	public String serverId;
	public String abstractType;
	public String alpha;
	public String authors;
	public String body;
	/**
	 * Held as a Long because it is read and written with getLong/optLong; the other numeric fields
	 * use Integer.
	 */
	public Long bodyCrc32;
	public Integer bodyOnDemand;
	public String category;
	public Date datePublished;
	public Integer deleted;
	public Date embargoDate;
	public String embargoType;
	public String fullAbstract;
	public Integer fullAbstractIsDownload;
	public Integer isEmbargoed;
	public String keywords;
	public String name;
	public String number;
	public String sortText;
	public String subCategory;
	public Integer truncated;
	public String type;
	public Integer version;
	
	/**
	 * Leaves every field null, which getContentValues would write as all-NULL columns.
	 */
	public Abstract() { }
	
	/**
	 * Expects the cursor to be on a row and to project every column named below; each index is
	 * used without checking it for -1. Each column goes through the same test: NULL gives a null
	 * field, and anything else is read with the getter that matches the field's type.
	 */
	public Abstract(Cursor row) {
		int column_index;
		
		column_index = row.getColumnIndex("serverId");
		if (row.isNull(column_index)) {
			this.serverId = null;
		} else {
			this.serverId = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("abstractType");
		if (row.isNull(column_index)) {
			this.abstractType = null;
		} else {
			this.abstractType = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("alpha");
		if (row.isNull(column_index)) {
			this.alpha = null;
		} else {
			this.alpha = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("authors");
		if (row.isNull(column_index)) {
			this.authors = null;
		} else {
			this.authors = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("body");
		if (row.isNull(column_index)) {
			this.body = null;
		} else {
			this.body = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("bodyCrc32");
		if (row.isNull(column_index)) {
			this.bodyCrc32 = null;
		} else {
			this.bodyCrc32 = row.getLong(column_index);
		}
		
		column_index = row.getColumnIndex("bodyOnDemand");
		if (row.isNull(column_index)) {
			this.bodyOnDemand = null;
		} else {
			this.bodyOnDemand = row.getInt(column_index);
		}
		
		column_index = row.getColumnIndex("category");
		if (row.isNull(column_index)) {
			this.category = null;
		} else {
			this.category = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("datePublished");
		if (row.isNull(column_index)) {
			this.datePublished = null;
		} else {
			// The column holds seconds, and Date takes milliseconds: 1500 becomes 1500000 ms. The
			// multiplication is done in long arithmetic.
			this.datePublished = new Date(row.getLong(column_index) * 1000);
		}
		
		column_index = row.getColumnIndex("deleted");
		if (row.isNull(column_index)) {
			this.deleted = null;
		} else {
			this.deleted = row.getInt(column_index);
		}
		
		column_index = row.getColumnIndex("embargoDate");
		if (row.isNull(column_index)) {
			this.embargoDate = null;
		} else {
			// Same seconds-to-milliseconds conversion as datePublished.
			this.embargoDate = new Date(row.getLong(column_index) * 1000);
		}
		
		column_index = row.getColumnIndex("embargoType");
		if (row.isNull(column_index)) {
			this.embargoType = null;
		} else {
			this.embargoType = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("fullAbstract");
		if (row.isNull(column_index)) {
			this.fullAbstract = null;
		} else {
			this.fullAbstract = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("fullAbstractIsDownload");
		if (row.isNull(column_index)) {
			this.fullAbstractIsDownload = null;
		} else {
			this.fullAbstractIsDownload = row.getInt(column_index);
		}
		
		column_index = row.getColumnIndex("isEmbargoed");
		if (row.isNull(column_index)) {
			this.isEmbargoed = null;
		} else {
			this.isEmbargoed = row.getInt(column_index);
		}
		
		column_index = row.getColumnIndex("keywords");
		if (row.isNull(column_index)) {
			this.keywords = null;
		} else {
			this.keywords = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("name");
		if (row.isNull(column_index)) {
			this.name = null;
		} else {
			this.name = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("number");
		if (row.isNull(column_index)) {
			this.number = null;
		} else {
			this.number = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("sortText");
		if (row.isNull(column_index)) {
			this.sortText = null;
		} else {
			this.sortText = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("subCategory");
		if (row.isNull(column_index)) {
			this.subCategory = null;
		} else {
			this.subCategory = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("truncated");
		if (row.isNull(column_index)) {
			this.truncated = null;
		} else {
			this.truncated = row.getInt(column_index);
		}
		
		column_index = row.getColumnIndex("type");
		if (row.isNull(column_index)) {
			this.type = null;
		} else {
			this.type = row.getString(column_index);
		}
		
		column_index = row.getColumnIndex("version");
		if (row.isNull(column_index)) {
			this.version = null;
		} else {
			this.version = row.getInt(column_index);
		}
		
	}
	
	/**
	 * Sets only the keys that are present, so absent keys stay null. A present numeric key whose
	 * value cannot be read as a number gives 0 from optInt or optLong, not null.
	 */
	public Abstract(JSONObject json) {

		if (json.has("serverId")) {
			this.serverId = json.optString("serverId");
		}
		
		if (json.has("abstractType")) {
			this.abstractType = json.optString("abstractType");
		}
		
		if (json.has("alpha")) {
			this.alpha = json.optString("alpha");
		}
		
		if (json.has("authors")) {
			this.authors = json.optString("authors");
		}
		
		if (json.has("body")) {
			this.body = json.optString("body");
		}
		
		if (json.has("bodyCrc32")) {
			this.bodyCrc32 = json.optLong("bodyCrc32");
		}
		
		if (json.has("bodyOnDemand")) {
			this.bodyOnDemand = json.optInt("bodyOnDemand");
		}
		
		if (json.has("category")) {
			this.category = json.optString("category");
		}
		
		if (json.has("datePublished")) {
			// JSON carries seconds, like the database column, so it is scaled by 1000 here too.
			this.datePublished = new Date(json.optLong("datePublished") * 1000);
		}
		
		if (json.has("deleted")) {
			this.deleted = json.optInt("deleted");
		}
		
		if (json.has("embargoDate")) {
			this.embargoDate = new Date(json.optLong("embargoDate") * 1000);
		}
		
		if (json.has("embargoType")) {
			this.embargoType = json.optString("embargoType");
		}
		
		if (json.has("fullAbstract")) {
			this.fullAbstract = json.optString("fullAbstract");
		}
		
		if (json.has("fullAbstractIsDownload")) {
			this.fullAbstractIsDownload = json.optInt("fullAbstractIsDownload");
		}
		
		if (json.has("isEmbargoed")) {
			this.isEmbargoed = json.optInt("isEmbargoed");
		}
		
		if (json.has("keywords")) {
			this.keywords = json.optString("keywords");
		}
		
		if (json.has("name")) {
			this.name = json.optString("name");
		}
		
		if (json.has("number")) {
			this.number = json.optString("number");
		}
		
		if (json.has("sortText")) {
			this.sortText = json.optString("sortText");
		}
		
		if (json.has("subCategory")) {
			this.subCategory = json.optString("subCategory");
		}
		
		if (json.has("truncated")) {
			this.truncated = json.optInt("truncated");
		}
		
		if (json.has("type")) {
			this.type = json.optString("type");
		}
		
		if (json.has("version")) {
			this.version = json.optInt("version");
		}
		
	}
	
	/**
	 * Puts every column, with an explicit NULL for null fields. Using this row in an update
	 * therefore clears those columns instead of leaving them unchanged.
	 */
	public ContentValues getContentValues() {
		ContentValues row = new ContentValues();
		
		if (this.serverId != null) {
			row.put("serverId", this.serverId);
		} else {
			row.putNull("serverId");
		}
		
		if (this.abstractType != null) {
			row.put("abstractType", this.abstractType);
		} else {
			row.putNull("abstractType");
		}
		
		if (this.alpha != null) {
			row.put("alpha", this.alpha);
		} else {
			row.putNull("alpha");
		}
		
		if (this.authors != null) {
			row.put("authors", this.authors);
		} else {
			row.putNull("authors");
		}
		
		if (this.body != null) {
			row.put("body", this.body);
		} else {
			row.putNull("body");
		}
		
		if (this.bodyCrc32 != null) {
			row.put("bodyCrc32", this.bodyCrc32);
		} else {
			row.putNull("bodyCrc32");
		}
		
		if (this.bodyOnDemand != null) {
			row.put("bodyOnDemand", this.bodyOnDemand);
		} else {
			row.putNull("bodyOnDemand");
		}
		
		if (this.category != null) {
			row.put("category", this.category);
		} else {
			row.putNull("category");
		}
		
		if (this.datePublished != null) {
			// Integer division drops the sub-second part: 1500999 ms is stored as 1500. A round
			// trip through the database loses milliseconds.
			row.put("datePublished", (this.datePublished.getTime() / 1000));
		} else {
			row.putNull("datePublished");
		}
		
		if (this.deleted != null) {
			row.put("deleted", this.deleted);
		} else {
			row.putNull("deleted");
		}
		
		if (this.embargoDate != null) {
			// Same milliseconds-to-seconds truncation as datePublished.
			row.put("embargoDate", (this.embargoDate.getTime() / 1000));
		} else {
			row.putNull("embargoDate");
		}
		
		if (this.embargoType != null) {
			row.put("embargoType", this.embargoType);
		} else {
			row.putNull("embargoType");
		}
		
		if (this.fullAbstract != null) {
			row.put("fullAbstract", this.fullAbstract);
		} else {
			row.putNull("fullAbstract");
		}
		
		if (this.fullAbstractIsDownload != null) {
			row.put("fullAbstractIsDownload", this.fullAbstractIsDownload);
		} else {
			row.putNull("fullAbstractIsDownload");
		}
		
		if (this.isEmbargoed != null) {
			row.put("isEmbargoed", this.isEmbargoed);
		} else {
			row.putNull("isEmbargoed");
		}
		
		if (this.keywords != null) {
			row.put("keywords", this.keywords);
		} else {
			row.putNull("keywords");
		}
		
		if (this.name != null) {
			row.put("name", this.name);
		} else {
			row.putNull("name");
		}
		
		if (this.number != null) {
			row.put("number", this.number);
		} else {
			row.putNull("number");
		}
		
		if (this.sortText != null) {
			row.put("sortText", this.sortText);
		} else {
			row.putNull("sortText");
		}
		
		if (this.subCategory != null) {
			row.put("subCategory", this.subCategory);
		} else {
			row.putNull("subCategory");
		}
		
		if (this.truncated != null) {
			row.put("truncated", this.truncated);
		} else {
			row.putNull("truncated");
		}
		
		if (this.type != null) {
			row.put("type", this.type);
		} else {
			row.putNull("type");
		}
		
		if (this.version != null) {
			row.put("version", this.version);
		} else {
			row.putNull("version");
		}
		
		return row;
	}

	/**
	 * Parcelable requires this static field; it rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Abstract> CREATOR = new Creator<Abstract>() {

		public Abstract createFromParcel(Parcel source) {
			return new Abstract(source);
		}

		public Abstract[] newArray(int size) {
			return new Abstract[size];
		}
	};

	/**
	 * Reads values in exactly the order writeToParcel writes them; reordering either one without
	 * the other makes fields take each other's values. Nullable numbers go through readValue so
	 * that null survives.
	 */
	public Abstract(Parcel in) {
		this.serverId = in.readString();
		this.abstractType = in.readString();
		this.alpha = in.readString();
		this.authors = in.readString();
		this.body = in.readString();
		this.bodyCrc32 = (Long) in.readValue(null);
		this.bodyOnDemand = (Integer) in.readValue(null);
		this.category = in.readString();
		Long datePublishedTime = (Long) in.readValue(null);
		// The Parcel carries milliseconds, not seconds, so full precision is kept here, unlike in
		// the database form.
		this.datePublished = datePublishedTime == null ? null : new Date(datePublishedTime);
		this.deleted = (Integer) in.readValue(null);
		Long embargoDateTime = (Long) in.readValue(null);
		this.embargoDate = embargoDateTime == null ? null : new Date(embargoDateTime);
		this.embargoType = in.readString();
		this.fullAbstract = in.readString();
		this.fullAbstractIsDownload = (Integer) in.readValue(null);
		this.isEmbargoed = (Integer) in.readValue(null);
		this.keywords = in.readString();
		this.name = in.readString();
		this.number = in.readString();
		this.sortText = in.readString();
		this.subCategory = in.readString();
		this.truncated = (Integer) in.readValue(null);
		this.type = in.readString();
		this.version = (Integer) in.readValue(null);
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeString(this.abstractType);
		out.writeString(this.alpha);
		out.writeString(this.authors);
		out.writeString(this.body);
		out.writeValue(this.bodyCrc32);
		out.writeValue(this.bodyOnDemand);
		out.writeString(this.category);
		// A null date is written as a null value, and the constructor reads that back as a null
		// Date.
		out.writeValue(this.datePublished == null ? null : this.datePublished.getTime());
		out.writeValue(this.deleted);
		out.writeValue(this.embargoDate == null ? null : this.embargoDate.getTime());
		out.writeString(this.embargoType);
		out.writeString(this.fullAbstract);
		out.writeValue(this.fullAbstractIsDownload);
		out.writeValue(this.isEmbargoed);
		out.writeString(this.keywords);
		out.writeString(this.name);
		out.writeString(this.number);
		out.writeString(this.sortText);
		out.writeString(this.subCategory);
		out.writeValue(this.truncated);
		out.writeString(this.type);
		out.writeValue(this.version);
	}
}
