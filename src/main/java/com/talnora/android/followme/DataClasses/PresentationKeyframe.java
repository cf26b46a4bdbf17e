/*
 * Holds one keyframe record that ties a slideId to a presentationId at a Double time, with a
 * transitionSet string, and converts it between a cursor row, ContentValues, a Parcel and a JSON
 * object. Field names serve as column names and JSON keys in every direction, so data read by the
 * Cursor constructor is written back under the same columns by getContentValues. The Parcel pair
 * moves the seven fields in a single fixed order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PresentationKeyframe implements DbEntity, Parcelable {
	public String serverId;
	public Integer deleted;
	public String presentationId;
	public String slideId;
	/**
	 * Kept as a Double and read with getDouble and optDouble, so a fractional time such as 12.5 is
	 * not rounded.
	 */
	public Double time;
	public String transitionSet;
	public Integer version;

	public PresentationKeyframe() {
		
	}

	public PresentationKeyframe(Cursor c) {
		
		// Needs a cursor positioned on a row with all seven columns in its projection; a NULL cell
		// leaves the matching field null.
		int serverIdColumn = c.getColumnIndex("serverId");
		if (c.isNull(serverIdColumn)) {
			this.serverId = null;
		} else {
			this.serverId = c.getString(serverIdColumn);
		}

		int deletedColumn = c.getColumnIndex("deleted");
		if (c.isNull(deletedColumn)) {
			this.deleted = null;
		} else {
			this.deleted = c.getInt(deletedColumn);
		}
		int presentationIdColumn = c.getColumnIndex("presentationId");
		if (c.isNull(presentationIdColumn)) {
			this.presentationId = null;
		} else {
			this.presentationId = c.getString(presentationIdColumn);
		}
		int slideIdColumn = c.getColumnIndex("slideId");
		if (c.isNull(slideIdColumn)) {
			this.slideId = null;
		} else {
			this.slideId = c.getString(slideIdColumn);
		}
		// getDouble keeps the time fractional. It is null-checked like the other columns, so a
		// missing time stays distinct from 0.0.
		int timeColumn = c.getColumnIndex("time");
		if (c.isNull(timeColumn)) {
			this.time = null;
		} else {
			this.time = c.getDouble(timeColumn);
		}
		int transitionSetColumn = c.getColumnIndex("transitionSet");
		if (c.isNull(transitionSetColumn)) {
			this.transitionSet = null;
		} else {
			this.transitionSet = c.getString(transitionSetColumn);
		}
		int versionColumn = c.getColumnIndex("version");
		if (c.isNull(versionColumn)) {
			this.version = null;
		} else {
			this.version = c.getInt(versionColumn);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		// Emits all seven keys on every call, using putNull for null fields, so an update
		// overwrites every column, including any stored time.
		if (this.serverId != null) {
			values.put("serverId", this.serverId);
		} else {
			values.putNull("serverId");
		}

		if (this.deleted != null) {
			values.put("deleted", this.deleted);
		} else {
			values.putNull("deleted");
		}
		if (this.presentationId != null) {
			values.put("presentationId", this.presentationId);
		} else {
			values.putNull("presentationId");
		}
		if (this.slideId != null) {
			values.put("slideId", this.slideId);
		} else {
			values.putNull("slideId");
		}
		if (this.time != null) {
			values.put("time", this.time);
		} else {
			values.putNull("time");
		}
		if (this.transitionSet != null) {
			values.put("transitionSet", this.transitionSet);
		} else {
			values.putNull("transitionSet");
		}
		if (this.version != null) {
			values.put("version", this.version);
		} else {
			values.putNull("version");
		}

		return values;
	}
	
    /**
     * Android uses this public static CREATOR to rebuild PresentationKeyframe objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<PresentationKeyframe> CREATOR = new Parcelable.Creator<PresentationKeyframe>() {
        public PresentationKeyframe createFromParcel(Parcel in) {
            return new PresentationKeyframe(in);
        }

        public PresentationKeyframe[] newArray(int size) {
            return new PresentationKeyframe[size];
        }
    };
	
	/**
	 * The read sequence must match writeToParcel exactly: string, nullable Integer, string, string,
	 * nullable Double, string, nullable Integer.
	 */
	public PresentationKeyframe(Parcel in) {
		serverId = in.readString();
		deleted = (Integer) in.readValue(Integer.class.getClassLoader());
		presentationId = in.readString();
		slideId = in.readString();
		// A time written as null by writeValue comes back null here; a non-null one is cast from
		// the boxed Double that readValue returns.
		time = (Double) in.readValue(Double.class.getClassLoader());
		transitionSet = in.readString();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
		// A field added to this class needs a write here and a read at the same position in the
		// Parcel constructor.
		out.writeString(serverId);
        out.writeValue(deleted);
        out.writeString(presentationId);
        out.writeString(slideId);
        out.writeValue(time);
        out.writeString(transitionSet);
        out.writeValue(version);
	}
	
	public PresentationKeyframe(JSONObject jsonObject){
		if (jsonObject.has("serverId")) {
			this.serverId = jsonObject.optString("serverId");
		}
		if (jsonObject.has("deleted")) {
			this.deleted = jsonObject.optInt("deleted");
		}
		if (jsonObject.has("presentationId")) {
			this.presentationId = jsonObject.optString("presentationId");
		}
		if (jsonObject.has("slideId")) {
			this.slideId = jsonObject.optString("slideId");
		}
		// optDouble reads a numeric string such as "4.25" as 4.25 and gives NaN for a value it
		// cannot parse, so a present but unusable time becomes NaN rather than null.
		if (jsonObject.has("time")) {
			this.time = jsonObject.optDouble("time");
		}
		if (jsonObject.has("transitionSet")) {
			this.transitionSet = jsonObject.optString("transitionSet");
		}
		if (jsonObject.has("version")) {
			this.version = jsonObject.optInt("version");
		}

	}
}
