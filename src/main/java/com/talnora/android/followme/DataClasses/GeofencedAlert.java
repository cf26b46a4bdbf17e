/*
 * Holds one geofenced alert of eight nullable fields, including the placeId it is tied to, and
 * converts it between a cursor row, a Parcel, a JSON object and ContentValues. Null is kept across
 * all four forms: a NULL column or a missing JSON key leaves the field null, and the Parcel
 * carries Integers as values so null survives. getContentValues puts an explicit NULL for each
 * null field. writeToParcel and the Parcel constructor share one field order, so adding a field
 * means changing both at the same position.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GeofencedAlert implements DbEntity, Parcelable {
	public String serverId;

	public Integer approved;

	public Integer deleted;

	public String description;

	public String placeId;

	public Integer recurring;

	public String title;

	public Integer version;


	public GeofencedAlert() {

	}

	/**
	 * Each column is found by name and checked for NULL first, so the Integer fields approved,
	 * deleted, recurring and version stay null rather than becoming 0 when unset.
	 */
	public GeofencedAlert(Cursor cursor) {
	int serverIdIndex = cursor.getColumnIndex("serverId");
	if (cursor.isNull(serverIdIndex)) {
		serverId = null;
	} else {
		serverId = cursor.getString(serverIdIndex);
	}

	int approvedIndex = cursor.getColumnIndex("approved");
	if (cursor.isNull(approvedIndex)) {
		approved = null;
	} else {
		approved = cursor.getInt(approvedIndex);
	}

	int deletedIndex = cursor.getColumnIndex("deleted");
	if (cursor.isNull(deletedIndex)) {
		deleted = null;
	} else {
		deleted = cursor.getInt(deletedIndex);
	}

	int descriptionIndex = cursor.getColumnIndex("description");
	if (cursor.isNull(descriptionIndex)) {
		description = null;
	} else {
		description = cursor.getString(descriptionIndex);
	}

	int placeIdIndex = cursor.getColumnIndex("placeId");
	if (cursor.isNull(placeIdIndex)) {
		placeId = null;
	} else {
		placeId = cursor.getString(placeIdIndex);
	}

	int recurringIndex = cursor.getColumnIndex("recurring");
	if (cursor.isNull(recurringIndex)) {
		recurring = null;
	} else {
		recurring = cursor.getInt(recurringIndex);
	}

	int titleIndex = cursor.getColumnIndex("title");
	if (cursor.isNull(titleIndex)) {
		title = null;
	} else {
		title = cursor.getString(titleIndex);
	}

	int versionIndex = cursor.getColumnIndex("version");
	if (cursor.isNull(versionIndex)) {
		version = null;
	} else {
		version = cursor.getInt(versionIndex);
	}

	}

	/**
	 * Reads in exactly the order writeToParcel writes. The four Integer fields come back null when
	 * they were written as null.
	 */
	public GeofencedAlert(Parcel pc) {
		serverId = pc.readString();
		approved = (Integer) pc.readValue(Integer.class.getClassLoader());
		deleted = (Integer) pc.readValue(Integer.class.getClassLoader());
		description = pc.readString();
		placeId = pc.readString();
		recurring = (Integer) pc.readValue(Integer.class.getClassLoader());
		title = pc.readString();
		version = (Integer) pc.readValue(Integer.class.getClassLoader());

	}

	/**
	 * Only present keys are assigned. For example, a payload with just serverId and title yields
	 * an alert whose other six fields are null, and getContentValues would then write NULL for
	 * those six columns.
	 */
	public GeofencedAlert(JSONObject json) {
		if (json.has("serverId")) serverId = json.optString("serverId");
		if (json.has("approved")) approved = json.optInt("approved");
		if (json.has("deleted")) deleted = json.optInt("deleted");
		if (json.has("description")) description = json.optString("description");
		if (json.has("placeId")) placeId = json.optString("placeId");
		if (json.has("recurring")) recurring = json.optInt("recurring");
		if (json.has("title")) title = json.optString("title");
		if (json.has("version")) version = json.optInt("version");

	}

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        if (serverId != null) {
            cv.put("serverId", serverId);
        } else {
            cv.putNull("serverId");
        }

        if (approved != null) {
            cv.put("approved", approved);
        } else {
            cv.putNull("approved");
        }

        if (deleted != null) {
            cv.put("deleted", deleted);
        } else {
            cv.putNull("deleted");
        }

        if (description != null) {
            cv.put("description", description);
        } else {
            cv.putNull("description");
        }

        if (placeId != null) {
            cv.put("placeId", placeId);
        } else {
            cv.putNull("placeId");
        }

        if (recurring != null) {
            cv.put("recurring", recurring);
        } else {
            cv.putNull("recurring");
        }

        if (title != null) {
            cv.put("title", title);
        } else {
            cv.putNull("title");
        }

        if (version != null) {
            cv.put("version", version);
        } else {
            cv.putNull("version");
        }

        return cv;
    }

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings use writeString and Integers use writeValue; each position here pairs with one
        // read in the Parcel constructor.
        dest.writeString(serverId);
        dest.writeValue(approved);
        dest.writeValue(deleted);
        dest.writeString(description);
        dest.writeString(placeId);
        dest.writeValue(recurring);
        dest.writeString(title);
        dest.writeValue(version);

    }

    /**
     * Lets Android rebuild alerts and arrays of alerts from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<GeofencedAlert> CREATOR = new Parcelable.Creator<GeofencedAlert>() {
        @Override
        public GeofencedAlert createFromParcel(Parcel pc) {
            return new GeofencedAlert(pc);
        }
        
        @Override
        public GeofencedAlert[] newArray(int size) {
            return new GeofencedAlert[size];
        }
    };
}
