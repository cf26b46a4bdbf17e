/*
 * Holds one alert record and converts it between a Cursor row, a JSONObject, ContentValues and a
 * Parcel, using the same pattern for each field. The date field is the only one whose unit changes
 * between forms. The database and JSON carry it as whole seconds, while the in-memory Date and the
 * Parcel carry milliseconds. The created and updated fields pass through every form unchanged as
 * longs. The Cursor reader and getContentValues share column names, and the Parcel reader must
 * follow writeToParcel's order field for field.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class ShellAlert implements DbEntity, Parcelable {
public String serverId;
public Long created;
/**
 * Kept as a Date in memory and converted to and from whole seconds at the database and JSON
 * boundaries. Any milliseconds below a full second are lost when it is stored.
 */
public Date date;
public Integer deleted;
public String description;
public Integer hasBeenPushed;
public Integer shouldPush;
public String showAbbreviation;
public Integer showOnAll;
public Integer showOnAndroid;
public Integer showOnIphone;
public Integer showOnWeb;
public String title;
public Long updated;
public Integer version;
	public ShellAlert() { }
	/**
	 * Reads the current row of a cursor that must include every column named below. A SQL NULL
	 * stays null instead of becoming 0.
	 */
	public ShellAlert(Cursor c) {
		int serverIdIndex = c.getColumnIndex("serverId");
			if (c.isNull(serverIdIndex)) {
				this.serverId = null;
			} else {
				this.serverId = c.getString(serverIdIndex);
			}
		int createdIndex = c.getColumnIndex("created");
			if (c.isNull(createdIndex)) {
				this.created = null;
			} else {
				this.created = c.getLong(createdIndex);
			}
		int dateIndex = c.getColumnIndex("date");
			if (c.isNull(dateIndex)) {
				this.date = null;
			} else {
				// The column holds seconds, so it is scaled to milliseconds for Date. A stored
				// 1700 becomes a Date at 1700000 ms.
				this.date = new Date (c.getLong(dateIndex)*1000);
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
		int hasBeenPushedIndex = c.getColumnIndex("hasBeenPushed");
			if (c.isNull(hasBeenPushedIndex)) {
				this.hasBeenPushed = null;
			} else {
				this.hasBeenPushed = c.getInt(hasBeenPushedIndex);
			}
		int shouldPushIndex = c.getColumnIndex("shouldPush");
			if (c.isNull(shouldPushIndex)) {
				this.shouldPush = null;
			} else {
				this.shouldPush = c.getInt(shouldPushIndex);
			}
		int showAbbreviationIndex = c.getColumnIndex("showAbbreviation");
			if (c.isNull(showAbbreviationIndex)) {
				this.showAbbreviation = null;
			} else {
				this.showAbbreviation = c.getString(showAbbreviationIndex);
			}
		int showOnAllIndex = c.getColumnIndex("showOnAll");
			if (c.isNull(showOnAllIndex)) {
				this.showOnAll = null;
			} else {
				this.showOnAll = c.getInt(showOnAllIndex);
			}
		int showOnAndroidIndex = c.getColumnIndex("showOnAndroid");
			if (c.isNull(showOnAndroidIndex)) {
				this.showOnAndroid = null;
			} else {
				this.showOnAndroid = c.getInt(showOnAndroidIndex);
			}
		int showOnIphoneIndex = c.getColumnIndex("showOnIphone");
			if (c.isNull(showOnIphoneIndex)) {
				this.showOnIphone = null;
			} else {
				this.showOnIphone = c.getInt(showOnIphoneIndex);
			}
		int showOnWebIndex = c.getColumnIndex("showOnWeb");
			if (c.isNull(showOnWebIndex)) {
				this.showOnWeb = null;
			} else {
				this.showOnWeb = c.getInt(showOnWebIndex);
			}
		int titleIndex = c.getColumnIndex("title");
			if (c.isNull(titleIndex)) {
				this.title = null;
			} else {
				this.title = c.getString(titleIndex);
			}
		int updatedIndex = c.getColumnIndex("updated");
			if (c.isNull(updatedIndex)) {
				this.updated = null;
			} else {
				this.updated = c.getLong(updatedIndex);
			}
		int versionIndex = c.getColumnIndex("version");
			if (c.isNull(versionIndex)) {
				this.version = null;
			} else {
				this.version = c.getInt(versionIndex);
			}
	}
	/**
	 * Reads in the same order that writeToParcel writes. Boxed values go through readValue so that
	 * nulls written by writeValue come back as null rather than 0.
	 */
	public ShellAlert(Parcel p) {
		serverId = p.readString();
		created = (Long) p.readValue(Long.class.getClassLoader());
		// The date travels as a boxed Long of milliseconds, so a null date survives and no
		// precision is lost, unlike on the database path.
		Long dateMillis = (Long) p.readValue(Long.class.getClassLoader());
		date = dateMillis != null ? new Date(dateMillis) : null;
		deleted = (Integer) p.readValue(Integer.class.getClassLoader());
		description = p.readString();
		hasBeenPushed = (Integer) p.readValue(Integer.class.getClassLoader());
		shouldPush = (Integer) p.readValue(Integer.class.getClassLoader());
		showAbbreviation = p.readString();
		showOnAll = (Integer) p.readValue(Integer.class.getClassLoader());
		showOnAndroid = (Integer) p.readValue(Integer.class.getClassLoader());
		showOnIphone = (Integer) p.readValue(Integer.class.getClassLoader());
		showOnWeb = (Integer) p.readValue(Integer.class.getClassLoader());
		title = p.readString();
		updated = (Long) p.readValue(Long.class.getClassLoader());
		version = (Integer) p.readValue(Integer.class.getClassLoader());
	}
	/**
	 * A key missing from the object leaves its field null. A value that optInt or optLong cannot
	 * read as a number becomes 0.
	 */
	public ShellAlert(JSONObject j) {
		if (j.has("serverId")) { serverId = j.optString("serverId"); }
		if (j.has("created")) { created = j.optLong("created"); }
		// JSON carries date in seconds, like the database column, so 90 becomes a Date at 90000
		// ms.
		if (j.has("date")) { date = new Date(j.optLong("date")*1000); }
		if (j.has("deleted")) { deleted = j.optInt("deleted"); }
		if (j.has("description")) { description = j.optString("description"); }
		if (j.has("hasBeenPushed")) { hasBeenPushed = j.optInt("hasBeenPushed"); }
		if (j.has("shouldPush")) { shouldPush = j.optInt("shouldPush"); }
		if (j.has("showAbbreviation")) { showAbbreviation = j.optString("showAbbreviation"); }
		if (j.has("showOnAll")) { showOnAll = j.optInt("showOnAll"); }
		if (j.has("showOnAndroid")) { showOnAndroid = j.optInt("showOnAndroid"); }
		if (j.has("showOnIphone")) { showOnIphone = j.optInt("showOnIphone"); }
		if (j.has("showOnWeb")) { showOnWeb = j.optInt("showOnWeb"); }
		if (j.has("title")) { title = j.optString("title"); }
		if (j.has("updated")) { updated = j.optLong("updated"); }
		if (j.has("version")) { version = j.optInt("version"); }
	}
	/**
	 * Builds a row with one entry per field. Null fields are written as explicit NULLs, so an
	 * update built from this clears those columns rather than leaving them untouched.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		if (serverId != null) { vals.put("serverId", serverId); } else { vals.putNull("serverId"); }
		if (created != null) { vals.put("created", created); } else { vals.putNull("created"); }
		// Integer division drops sub-second milliseconds: a Date at 1999 ms is stored as 1, which
		// reads back as 1000 ms.
		if (date != null) { vals.put("date", date.getTime()/1000); } else { vals.putNull("date"); }
		if (deleted != null) { vals.put("deleted", deleted); } else { vals.putNull("deleted"); }
		if (description != null) { vals.put("description", description); } else { vals.putNull("description"); }
		if (hasBeenPushed != null) { vals.put("hasBeenPushed", hasBeenPushed); } else { vals.putNull("hasBeenPushed"); }
		if (shouldPush != null) { vals.put("shouldPush", shouldPush); } else { vals.putNull("shouldPush"); }
		if (showAbbreviation != null) { vals.put("showAbbreviation", showAbbreviation); } else { vals.putNull("showAbbreviation"); }
		if (showOnAll != null) { vals.put("showOnAll", showOnAll); } else { vals.putNull("showOnAll"); }
		if (showOnAndroid != null) { vals.put("showOnAndroid", showOnAndroid); } else { vals.putNull("showOnAndroid"); }
		if (showOnIphone != null) { vals.put("showOnIphone", showOnIphone); } else { vals.putNull("showOnIphone"); }
		if (showOnWeb != null) { vals.put("showOnWeb", showOnWeb); } else { vals.putNull("showOnWeb"); }
		if (title != null) { vals.put("title", title); } else { vals.putNull("title"); }
		if (updated != null) { vals.put("updated", updated); } else { vals.putNull("updated"); }
		if (version != null) { vals.put("version", version); } else { vals.putNull("version"); }
		return vals;
	}
	/**
	 * Android reads this static field to rebuild instances from a Parcel and to create typed
	 * arrays of them.
	 */
	public static final Parcelable.Creator<ShellAlert> CREATOR = new Parcelable.Creator<ShellAlert>()	{
		public ShellAlert createFromParcel(Parcel in) {
		return new ShellAlert(in);
	}
		public ShellAlert[] newArray(int size) {
		return new ShellAlert[size];
		}
	};
	/**
	 * Returns 0 because nothing written here contains file descriptors.
	 */
	public int describeContents() { return 0; }
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverId);
		out.writeValue(created);
		// Written as a boxed Long of milliseconds, or null, to match the readValue cast in the
		// Parcel constructor.
		out.writeValue(date != null ? Long.valueOf(date.getTime()) : null);
		out.writeValue(deleted);
		out.writeString(description);
		out.writeValue(hasBeenPushed);
		out.writeValue(shouldPush);
		out.writeString(showAbbreviation);
		out.writeValue(showOnAll);
		out.writeValue(showOnAndroid);
		out.writeValue(showOnIphone);
		out.writeValue(showOnWeb);
		out.writeString(title);
		out.writeValue(updated);
		out.writeValue(version);
	}
}
