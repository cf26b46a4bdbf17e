/*
 * Holds one product picture record and converts it between four forms: a cursor row, a Parcel, a
 * JSON object, and ContentValues for writing to the database. Each field is nullable, and every
 * conversion keeps null as null, so a record can pass from cursor to ContentValues without picking
 * up values it never had. The Parcel constructor and writeToParcel must keep the same field order,
 * because the Parcel carries no field names.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProductPicture implements DbEntity, Parcelable {
	
	/**
	 * Android calls this to rebuild instances from a Parcel; createFromParcel delegates to the
	 * Parcel constructor, and newArray only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<ProductPicture> CREATOR
	= new Parcelable.Creator<ProductPicture>() {
		public ProductPicture createFromParcel(Parcel in) {
			return new ProductPicture(in);
		}
		
		public ProductPicture[] newArray(int size) {
			return new ProductPicture[size];
		}
	};
	
	public String url, productId, title, thumbnailUrl, caption, sortText, serverId;
	/**
	 * Boxed Integer rather than int, so a NULL column or missing JSON key stays distinguishable
	 * from 0.
	 */
	public Integer main, deleted, version;

	public ProductPicture() {}

	/**
	 * Reads the row the cursor currently points at, so the caller must have moved it onto a row
	 * and the query must select each named column; a SQL NULL yields a null field rather than 0 or
	 * an empty string.
	 */
	public ProductPicture(Cursor c) {
		final int serverIdColIndex = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColIndex)) this.serverId = null;
		else this.serverId = c.getString(serverIdColIndex);
		final int captionColIndex = c.getColumnIndex("caption");
		if (c.isNull(captionColIndex)) this.caption = null;
		else this.caption = c.getString(captionColIndex);
		final int deletedColIndex = c.getColumnIndex("deleted");
		if (c.isNull(deletedColIndex)) this.deleted = null;
		else this.deleted = c.getInt(deletedColIndex);
		final int mainColIndex = c.getColumnIndex("main");
		if (c.isNull(mainColIndex)) this.main = null;
		else this.main = c.getInt(mainColIndex);
		final int productIdColIndex = c.getColumnIndex("productId");
		if (c.isNull(productIdColIndex)) this.productId = null;
		else this.productId = c.getString(productIdColIndex);
		final int sortTextColIndex = c.getColumnIndex("sortText");
		if (c.isNull(sortTextColIndex)) this.sortText = null;
		else this.sortText = c.getString(sortTextColIndex);
		final int thumbnailUrlColIndex = c.getColumnIndex("thumbnailUrl");
		if (c.isNull(thumbnailUrlColIndex)) this.thumbnailUrl = null;
		else this.thumbnailUrl = c.getString(thumbnailUrlColIndex);
		final int titleColIndex = c.getColumnIndex("title");
		if (c.isNull(titleColIndex)) this.title = null;
		else this.title = c.getString(titleColIndex);
		final int urlColIndex = c.getColumnIndex("url");
		if (c.isNull(urlColIndex)) this.url = null;
		else this.url = c.getString(urlColIndex);
		final int versionColIndex = c.getColumnIndex("version");
		if (c.isNull(versionColIndex)) this.version = null;
		else this.version = c.getInt(versionColIndex);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; the three Integer fields go through
	 * readValue, so a null written by writeValue comes back as null.
	 */
	public ProductPicture(Parcel in) {
		this.serverId = in.readString();
		this.caption = in.readString();
		this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		this.main = (Integer) in.readValue(Integer.class.getClassLoader());
		this.productId = in.readString();
		this.sortText = in.readString();
		this.thumbnailUrl = in.readString();
		this.title = in.readString();
		this.url = in.readString();
		this.version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	/**
	 * Only keys present in the object are copied, so absent keys leave the field null; for a
	 * present key read with optInt, a value that cannot be read as a number gives 0.
	 */
	public ProductPicture(JSONObject json) {
		if (json.has("serverId")) this.serverId = json.optString("serverId");
		if (json.has("caption")) this.caption = json.optString("caption");
		if (json.has("deleted")) this.deleted = json.optInt("deleted");
		if (json.has("main")) this.main = json.optInt("main");
		if (json.has("productId")) this.productId = json.optString("productId");
		if (json.has("sortText")) this.sortText = json.optString("sortText");
		if (json.has("thumbnailUrl")) this.thumbnailUrl = json.optString("thumbnailUrl");
		if (json.has("title")) this.title = json.optString("title");
		if (json.has("url")) this.url = json.optString("url");
		if (json.has("version")) this.version = json.optInt("version");
	}

	/**
	 * Every column is put, with putNull for null fields, so an insert or update sets that column
	 * to NULL instead of leaving it out.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (this.serverId != null) cv.put("serverId", this.serverId);
		else cv.putNull("serverId");
		if (this.caption != null) cv.put("caption", this.caption);
		else cv.putNull("caption");
		if (this.deleted != null) cv.put("deleted", this.deleted);
		else cv.putNull("deleted");
		if (this.main != null) cv.put("main", this.main);
		else cv.putNull("main");
		if (this.productId != null) cv.put("productId", this.productId);
		else cv.putNull("productId");
		if (this.sortText != null) cv.put("sortText", this.sortText);
		else cv.putNull("sortText");
		if (this.thumbnailUrl != null) cv.put("thumbnailUrl", this.thumbnailUrl);
		else cv.putNull("thumbnailUrl");
		if (this.title != null) cv.put("title", this.title);
		else cv.putNull("title");
		if (this.url != null) cv.put("url", this.url);
		else cv.putNull("url");
		if (this.version != null) cv.put("version", this.version);
		else cv.putNull("version");
		return cv;
	}

	public int describeContents() {
        return 0;
	}

	/**
	 * flags are ignored; this order is what the Parcel constructor relies on, so inserting a field
	 * between caption and deleted here alone would shift every later read by one.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.serverId);
		out.writeString(this.caption);
		out.writeValue(this.deleted);
		out.writeValue(this.main);
		out.writeString(this.productId);
		out.writeString(this.sortText);
		out.writeString(this.thumbnailUrl);
		out.writeString(this.title);
		out.writeString(this.url);
		out.writeValue(this.version);
	}
	
}
