/*
 * Holds one geofence record of five nullable fields and converts it between a database cursor row,
 * a Parcel, a JSON object and ContentValues. A field stays null when its cursor column is NULL or
 * its JSON key is absent. getContentValues then writes an explicit NULL for it, so every column
 * appears in the result. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Geofence implements DbEntity, Parcelable {
	public String serverId;

	public String decryptKey;

	public Integer deleted;

	public String encryptedAsJson;

	public Integer version;


	public Geofence() {

	}

	/**
	 * Reads each column by name, so the column order in the query does not matter. A NULL column
	 * leaves the boxed field null instead of 0.
	 */
	public Geofence(Cursor cursor) {
	int serverIdIndex = cursor.getColumnIndex("serverId");
	if (cursor.isNull(serverIdIndex)) {
		serverId = null;
	} else {
		serverId = cursor.getString(serverIdIndex);
	}

	int decryptKeyIndex = cursor.getColumnIndex("decryptKey");
	if (cursor.isNull(decryptKeyIndex)) {
		decryptKey = null;
	} else {
		decryptKey = cursor.getString(decryptKeyIndex);
	}

	int deletedIndex = cursor.getColumnIndex("deleted");
	if (cursor.isNull(deletedIndex)) {
		deleted = null;
	} else {
		deleted = cursor.getInt(deletedIndex);
	}

	int encryptedAsJsonIndex = cursor.getColumnIndex("encryptedAsJson");
	if (cursor.isNull(encryptedAsJsonIndex)) {
		encryptedAsJson = null;
	} else {
		encryptedAsJson = cursor.getString(encryptedAsJsonIndex);
	}

	int versionIndex = cursor.getColumnIndex("version");
	if (cursor.isNull(versionIndex)) {
		version = null;
	} else {
		version = cursor.getInt(versionIndex);
	}

	}

	public Geofence(Parcel pc) {
		serverId = pc.readString();
		decryptKey = pc.readString();
		// readValue paired with writeValue keeps a null Integer null, which a plain int read could
		// not.
		deleted = (Integer) pc.readValue(Integer.class.getClassLoader());
		encryptedAsJson = pc.readString();
		version = (Integer) pc.readValue(Integer.class.getClassLoader());

	}

	/**
	 * Absent keys leave the field null. A present key is read with optString or optInt, which do
	 * not throw on a mismatched value.
	 */
	public Geofence(JSONObject json) {
		if (json.has("serverId")) serverId = json.optString("serverId");
		if (json.has("decryptKey")) decryptKey = json.optString("decryptKey");
		if (json.has("deleted")) deleted = json.optInt("deleted");
		if (json.has("encryptedAsJson")) encryptedAsJson = json.optString("encryptedAsJson");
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

        if (decryptKey != null) {
            cv.put("decryptKey", decryptKey);
        } else {
            cv.putNull("decryptKey");
        }

        if (deleted != null) {
            cv.put("deleted", deleted);
        } else {
            cv.putNull("deleted");
        }

        if (encryptedAsJson != null) {
            cv.put("encryptedAsJson", encryptedAsJson);
        } else {
            cv.putNull("encryptedAsJson");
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
        // The order must match the Parcel constructor exactly. Integers go through writeValue so
        // that nulls survive.
        dest.writeString(serverId);
        dest.writeString(decryptKey);
        dest.writeValue(deleted);
        dest.writeString(encryptedAsJson);
        dest.writeValue(version);

    }

    public static final Parcelable.Creator<Geofence> CREATOR = new Parcelable.Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(Parcel pc) {
            return new Geofence(pc);
        }
        
        @Override
        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };
}
