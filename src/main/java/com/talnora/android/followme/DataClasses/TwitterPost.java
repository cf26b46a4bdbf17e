/*
 * Holds one post record with its author, text, profile image URL, post id and timestamp, and
 * converts it between a Cursor row, a JSON object, an Android Parcel and ContentValues for the
 * database. The timestamp is kept as a Date in memory but is stored in the database and in JSON as
 * whole seconds, while the Parcel carries milliseconds. Nullable fields, the date included,
 * survive the Parcel round trip through writeValue and readValue. Fields not supplied by the
 * source stay null.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class TwitterPost implements DbEntity, Parcelable {

    public String serverId;
    public Date date;
    public Integer deleted;
    public String fromUser;
    public String fromUserProfileImageUrl;
    public String text;
    public String tweetId;
    public Integer version;
    
    /**
     * Leaves every field null, for callers that set fields by hand before calling getContentValues
     * or writeToParcel.
     */
    public TwitterPost()
    {
    }

    public TwitterPost(Cursor cursor)
    {
        // Columns are found by name, so their order in the query does not matter, but the cursor
        // must already be positioned on a row; SQL NULL gives a null field.
        int serverIdIndex = cursor.getColumnIndex("serverId");
        if (cursor.isNull(serverIdIndex))
            serverId = null;
        else
            serverId = cursor.getString(serverIdIndex);
        // The date column holds seconds, and multiplying by 1000 gives the milliseconds Date
        // expects: a stored 90 becomes a Date of 90000 ms.
        int dateIndex = cursor.getColumnIndex("date");
        if (cursor.isNull(dateIndex))
            date = null;
        else
            date = new Date(cursor.getLong(dateIndex) * 1000);
        int deletedIndex = cursor.getColumnIndex("deleted");
        if (cursor.isNull(deletedIndex))
            deleted = null;
        else
            deleted = cursor.getInt(deletedIndex);
        int fromUserIndex = cursor.getColumnIndex("fromUser");
        if (cursor.isNull(fromUserIndex))
            fromUser = null;
        else
            fromUser = cursor.getString(fromUserIndex);
        int fromUserProfileImageUrlIndex = cursor.getColumnIndex("fromUserProfileImageUrl");
        if (cursor.isNull(fromUserProfileImageUrlIndex))
            fromUserProfileImageUrl = null;
        else
            fromUserProfileImageUrl = cursor.getString(fromUserProfileImageUrlIndex);
        int textIndex = cursor.getColumnIndex("text");
        if (cursor.isNull(textIndex))
            text = null;
        else
            text = cursor.getString(textIndex);
        int tweetIdIndex = cursor.getColumnIndex("tweetId");
        if (cursor.isNull(tweetIdIndex))
            tweetId = null;
        else
            tweetId = cursor.getString(tweetIdIndex);
        int versionIndex = cursor.getColumnIndex("version");
        if (cursor.isNull(versionIndex))
            version = null;
        else
            version = cursor.getInt(versionIndex);
    }

    /**
     * Reads in the same order writeToParcel writes. The date travels as a boxed Long of
     * milliseconds, so no precision is lost: 90999 ms arrives as 90999, and a null Long gives a
     * null Date.
     */
    public TwitterPost(Parcel in) {
        this.serverId = in.readString();
        Long dateMillis = (Long) in.readValue(Long.class.getClassLoader());
        this.date = dateMillis == null ? null : new Date(dateMillis);
        this.deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.fromUser = in.readString();
        this.fromUserProfileImageUrl = in.readString();
        this.text = in.readString();
        this.tweetId = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
    }
    
    /**
     * Keys absent from the object leave their fields null, and a present key whose value cannot be
     * read as a number gives 0 for the Integer fields.
     */
    public TwitterPost(JSONObject json)
    {
        if(json.has("serverId"))
            serverId = json.optString("serverId");
        // The JSON date is also in seconds; optLong falls back to 0 for a value that is not a
        // number, which gives a Date at epoch zero rather than null.
        if(json.has("date"))
            date = new Date(json.optLong("date") * 1000);
        if(json.has("deleted"))
            deleted = json.optInt("deleted");
        if(json.has("fromUser"))
            fromUser = json.optString("fromUser");
        if(json.has("fromUserProfileImageUrl"))
            fromUserProfileImageUrl = json.optString("fromUserProfileImageUrl");
        if(json.has("text"))
            text = json.optString("text");
        if(json.has("tweetId"))
            tweetId = json.optString("tweetId");
        if(json.has("version"))
            version = json.optInt("version");
    }

    /**
     * Every column is put, with putNull for null fields, so an update built from these values sets
     * unset fields to NULL instead of keeping the stored value.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (serverId != null)
            values.put("serverId", serverId);
        else
            values.putNull("serverId");
        // Integer division drops the sub-second part: a Date of 90999 ms is stored as 90, and
        // reading the row back gives 90000 ms.
        if (date != null)
            values.put("date", date.getTime() / 1000);
        else
            values.putNull("date");
        if (deleted != null)
            values.put("deleted", deleted);
        else
            values.putNull("deleted");
        if (fromUser != null)
            values.put("fromUser", fromUser);
        else
            values.putNull("fromUser");
        if (fromUserProfileImageUrl != null)
            values.put("fromUserProfileImageUrl", fromUserProfileImageUrl);
        else
            values.putNull("fromUserProfileImageUrl");
        if (text != null)
            values.put("text", text);
        else
            values.putNull("text");
        if (tweetId != null)
            values.put("tweetId", tweetId);
        else
            values.putNull("tweetId");
        if (version != null)
            values.put("version", version);
        else
            values.putNull("version");
        return values;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverId);
        // A null date is written as a null value instead of a Long, so the Parcel constructor's
        // null check can restore a null Date.
        out.writeValue(date == null ? null : Long.valueOf(date.getTime()));
        out.writeValue(deleted);
        out.writeString(fromUser);
        out.writeString(fromUserProfileImageUrl);
        out.writeString(text);
        out.writeString(tweetId);
        out.writeValue(version);
    }
    
    /**
     * Android reads this static field to rebuild posts from a Parcel; createFromParcel hands the
     * parcel to the Parcel constructor, and newArray supplies typed arrays for parceled lists and
     * arrays.
     */
    public static final Parcelable.Creator<TwitterPost> CREATOR = new Parcelable.Creator<TwitterPost>() {
        public TwitterPost createFromParcel(Parcel in) {
            return new TwitterPost(in);
        }

        public TwitterPost[] newArray(int size) {
            return new TwitterPost[size];
        }
    };
}
