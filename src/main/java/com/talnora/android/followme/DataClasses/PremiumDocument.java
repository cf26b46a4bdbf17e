/*
 * Holds one premium-document record (text fields, URLs, counts, a price and a date) and converts
 * it between a JSON object, a database cursor row, ContentValues and an Android Parcel. Every
 * field is a reference or boxed type, so null marks a value absent from JSON or NULL in the
 * database, and getContentValues writes it back as NULL. The date is the only field whose unit
 * changes: JSON and the database hold whole seconds, while the Date object and the parcel hold
 * milliseconds. The JSON, cursor and ContentValues paths share the same seventeen key names, so a
 * rename touches all three as well as the parcel pair.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class PremiumDocument implements DbEntity, Parcelable {

	public String serverId;
	public String appleId;
	public String authorId;
	public String buttonLabel;
	/**
	 * Holds milliseconds like any Date. The JSON and database conversions scale by 1000 in each
	 * direction.
	 */
	public Date date;
	public Integer deleted;
	public String description;
	public String hdThumbnailUrl;
	public String name;
	public Integer pageCount;
	public Double price;
	public Integer publish;
	public String resourceName;
	public Integer resourceSize;
	public String thumbnailUrl;
	public Integer version;
	public String webUrl;

	public PremiumDocument() {
	}

	/**
	 * Only keys present in the object are copied, and absent ones leave their field null. For a
	 * present value that is not a number, optInt and optLong return 0 and optDouble returns NaN,
	 * not null.
	 */
	public PremiumDocument(JSONObject in) {
		if (in.has("serverId")) {
			this.serverId = in.optString("serverId");
		}
		if (in.has("appleId")) {
			this.appleId = in.optString("appleId");
		}
		if (in.has("authorId")) {
			this.authorId = in.optString("authorId");
		}
		if (in.has("buttonLabel")) {
			this.buttonLabel = in.optString("buttonLabel");
		}
		if (in.has("date")) {
			// JSON gives seconds since the epoch, but Date expects milliseconds; for example,
			// 1,500,000,000 becomes 1,500,000,000,000 ms. A non-numeric value makes optLong return
			// 0, so the date becomes the epoch rather than null.
			this.date = new Date(in.optLong("date") * 1000);
		}
		if (in.has("deleted")) {
			this.deleted = in.optInt("deleted");
		}
		if (in.has("description")) {
			this.description = in.optString("description");
		}
		if (in.has("hdThumbnailUrl")) {
			this.hdThumbnailUrl = in.optString("hdThumbnailUrl");
		}
		if (in.has("name")) {
			this.name = in.optString("name");
		}
		if (in.has("pageCount")) {
			this.pageCount = in.optInt("pageCount");
		}
		if (in.has("price")) {
			this.price = in.optDouble("price");
		}
		if (in.has("publish")) {
			this.publish = in.optInt("publish");
		}
		if (in.has("resourceName")) {
			this.resourceName = in.optString("resourceName");
		}
		if (in.has("resourceSize")) {
			this.resourceSize = in.optInt("resourceSize");
		}
		if (in.has("thumbnailUrl")) {
			this.thumbnailUrl = in.optString("thumbnailUrl");
		}
		if (in.has("version")) {
			this.version = in.optInt("version");
		}
		if (in.has("webUrl")) {
			this.webUrl = in.optString("webUrl");
		}
	}

	/**
	 * Reads the current row of a cursor that must be positioned on a row and include all seventeen
	 * columns. Each index from getColumnIndex is passed straight to isNull.
	 */
	public PremiumDocument(Cursor c) {
		int serverIdIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdIndex)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdIndex);
		}
		int appleIdIndex = c.getColumnIndex("appleId");
		if (c.isNull(appleIdIndex)) {
			this.appleId = null;
		} else {
			this.appleId = c.getString(appleIdIndex);
		}
		int authorIdIndex = c.getColumnIndex("authorId");
		if (c.isNull(authorIdIndex)) {
			this.authorId = null;
		} else {
			this.authorId = c.getString(authorIdIndex);
		}
		int buttonLabelIndex = c.getColumnIndex("buttonLabel");
		if (c.isNull(buttonLabelIndex)) {
			this.buttonLabel = null;
		} else {
			this.buttonLabel = c.getString(buttonLabelIndex);
		}
		int dateIndex = c.getColumnIndex("date");
		if (c.isNull(dateIndex)) {
			this.date = null;
		} else {
			// The column holds seconds, the same unit getContentValues writes, so the value is
			// scaled up by 1000 here.
			this.date = new Date(c.getLong(dateIndex) * 1000);
		}
		int deletedIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedIndex)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedIndex);
		}
		int descriptionIndex = c.getColumnIndex("description");
		if (c.isNull(descriptionIndex)) {
			this.description = null;
		} else {
			this.description = c.getString(descriptionIndex);
		}
		int hdThumbnailUrlIndex = c.getColumnIndex("hdThumbnailUrl");
		if (c.isNull(hdThumbnailUrlIndex)) {
			this.hdThumbnailUrl = null;
		} else {
			this.hdThumbnailUrl = c.getString(hdThumbnailUrlIndex);
		}
		int nameIndex = c.getColumnIndex("name");
		if (c.isNull(nameIndex)) {
			this.name = null;
		} else {
			this.name = c.getString(nameIndex);
		}
		int pageCountIndex = c.getColumnIndex("pageCount");
		if (c.isNull(pageCountIndex)) {
			this.pageCount = null;
		} else {
			this.pageCount = c.getInt(pageCountIndex);
		}
		int priceIndex = c.getColumnIndex("price");
		if (c.isNull(priceIndex)) {
			this.price = null;
		} else {
			this.price = c.getDouble(priceIndex);
		}
		int publishIndex = c.getColumnIndex("publish");
		if (c.isNull(publishIndex)) {
			this.publish = null;
		} else {
			this.publish = c.getInt(publishIndex);
		}
		int resourceNameIndex = c.getColumnIndex("resourceName");
		if (c.isNull(resourceNameIndex)) {
			this.resourceName = null;
		} else {
			this.resourceName = c.getString(resourceNameIndex);
		}
		int resourceSizeIndex = c.getColumnIndex("resourceSize");
		if (c.isNull(resourceSizeIndex)) {
			this.resourceSize = null;
		} else {
			this.resourceSize = c.getInt(resourceSizeIndex);
		}
		int thumbnailUrlIndex = c.getColumnIndex("thumbnailUrl");
		if (c.isNull(thumbnailUrlIndex)) {
			this.thumbnailUrl = null;
		} else {
			this.thumbnailUrl = c.getString(thumbnailUrlIndex);
		}
		int versionIndex = c.getColumnIndex("version");
		if (c.isNull(versionIndex)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionIndex);
		}
		int webUrlIndex = c.getColumnIndex("webUrl");
		if (c.isNull(webUrlIndex)) {
			this.webUrl = null;
		} else {
			this.webUrl = c.getString(webUrlIndex);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}
		if (this.appleId != null) {
			values.put("appleId", this.appleId);
		} else {
			values.putNull("appleId");
		}
		if (this.authorId != null) {
			values.put("authorId", this.authorId);
		} else {
			values.putNull("authorId");
		}
		if (this.buttonLabel != null) {
			values.put("buttonLabel", this.buttonLabel);
		} else {
			values.putNull("buttonLabel");
		}
		if (this.date != null) {
			// Integer division drops the sub-second part. A Date of 1,234,567 ms is stored as
			// 1,234 and read back by the cursor constructor as 1,234,000 ms, while the parcel path
			// keeps full milliseconds.
			values.put("date", this.date.getTime() / 1000);
		} else {
			values.putNull("date");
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
		if (this.hdThumbnailUrl != null) {
			values.put("hdThumbnailUrl", this.hdThumbnailUrl);
		} else {
			values.putNull("hdThumbnailUrl");
		}
		if (this.name != null) {
			values.put("name", this.name);
		} else {
			values.putNull("name");
		}
		if (this.pageCount != null) {
			values.put("pageCount", this.pageCount);
		} else {
			values.putNull("pageCount");
		}
		if (this.price != null) {
			values.put("price", this.price);
		} else {
			values.putNull("price");
		}
		if (this.publish != null) {
			values.put("publish", this.publish);
		} else {
			values.putNull("publish");
		}
		if (this.resourceName != null) {
			values.put("resourceName", this.resourceName);
		} else {
			values.putNull("resourceName");
		}
		if (this.resourceSize != null) {
			values.put("resourceSize", this.resourceSize);
		} else {
			values.putNull("resourceSize");
		}
		if (this.thumbnailUrl != null) {
			values.put("thumbnailUrl", this.thumbnailUrl);
		} else {
			values.putNull("thumbnailUrl");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}
		if (this.webUrl != null) {
			values.put("webUrl", this.webUrl);
		} else {
			values.putNull("webUrl");
		}
		return values;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. A field added to one method must be added
	 * at the same place in the other. A null date or boxed number stays null after unparceling.
	 */
	public PremiumDocument(Parcel in) {
		this.serverId = in.readString();
		this.appleId = in.readString();
		this.authorId = in.readString();
		this.buttonLabel = in.readString();
		// readValue decodes boxed Long, Integer and Double values from the type tag that
		// writeValue stored, so no class loader is passed here or in the reads below.
		Long time = (Long) in.readValue(null);
		// The Long holds the milliseconds written by writeToParcel, so unlike the JSON and cursor
		// paths it needs no scaling.
		this.date = time == null ? null : new Date(time);
		this.deleted = (Integer) in.readValue(null);
		this.description = in.readString();
		this.hdThumbnailUrl = in.readString();
		this.name = in.readString();
		this.pageCount = (Integer) in.readValue(null);
		this.price = (Double) in.readValue(null);
		this.publish = (Integer) in.readValue(null);
		this.resourceName = in.readString();
		this.resourceSize = (Integer) in.readValue(null);
		this.thumbnailUrl = in.readString();
		this.version = (Integer) in.readValue(null);
		this.webUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeString(this.appleId);
		out.writeString(this.authorId);
		out.writeString(this.buttonLabel);
		// The date goes out as a boxed Long of milliseconds, or as null. This lets readValue on
		// the other side tell an unset date apart from the epoch.
		out.writeValue(this.date == null ? null : Long.valueOf(this.date.getTime()));
		out.writeValue(this.deleted);
		out.writeString(this.description);
		out.writeString(this.hdThumbnailUrl);
		out.writeString(this.name);
		out.writeValue(this.pageCount);
		out.writeValue(this.price);
		out.writeValue(this.publish);
		out.writeString(this.resourceName);
		out.writeValue(this.resourceSize);
		out.writeString(this.thumbnailUrl);
		out.writeValue(this.version);
		out.writeString(this.webUrl);
	}

	/**
	 * Rebuilds instances and arrays from a parcel for Android, delegating to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<PremiumDocument> CREATOR = new Parcelable.Creator<PremiumDocument>() {
		@Override
		public PremiumDocument createFromParcel(Parcel in) {
			return new PremiumDocument(in);
		}

		@Override
		public PremiumDocument[] newArray(int size) {
			return new PremiumDocument[size];
		}
	};
}
