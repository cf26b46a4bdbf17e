/*
 * Represents one press item and moves it between a Cursor row, a JSON object, a ContentValues map
 * and a Parcel. The date field is the only value whose unit changes between forms: the database
 * and JSON carry whole seconds, while memory and the Parcel carry milliseconds. All fields are
 * nullable, with null meaning the column was NULL or the JSON key was absent. writeToParcel and
 * the Parcel constructor form a pair whose field order must stay identical.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class PressItem implements DbEntity, Parcelable
{
    public String serverId;
    /**
     * Milliseconds in memory but whole seconds in the database and JSON, so any sub-second part is
     * lost once the date is saved or parsed.
     */
    public Date date;
    public Integer deleted;
    public String exhibitorId;
    public String externalId;
    public String name;
    public String revision;
    public String url;
    public Integer version;

    /**
     * Creates an item with every field null, for callers that set the public fields themselves.
     */
    public PressItem() {

    }

    /**
     * Works on the cursor's current row and finds each column by name, so callers must position
     * the cursor before constructing.
     */
    public PressItem(Cursor c)
    {
        int i;

        i = c.getColumnIndex("serverId");
        // isNull is tested before the typed getter so that a NULL column yields a null field
        // instead of a default value.
        if (c.isNull(i))
        {
            serverId = null;
        }
        else
        {
            serverId = c.getString(i);
        }

        i = c.getColumnIndex("date");
        if (c.isNull(i))
        {
            date = null;
        }
        else
        {
            // Stored seconds times 1000 gives milliseconds; for example, 120 becomes 120000 ms.
            date = new Date(c.getLong(i) * 1000);
        }

        i = c.getColumnIndex("deleted");
        if (c.isNull(i))
        {
            deleted = null;
        }
        else
        {
            deleted = c.getInt(i);
        }

        i = c.getColumnIndex("exhibitorId");
        if (c.isNull(i))
        {
            exhibitorId = null;
        }
        else
        {
            exhibitorId = c.getString(i);
        }

        i = c.getColumnIndex("externalId");
        if (c.isNull(i))
        {
            externalId = null;
        }
        else
        {
            externalId = c.getString(i);
        }

        i = c.getColumnIndex("name");
        if (c.isNull(i))
        {
            name = null;
        }
        else
        {
            name = c.getString(i);
        }

        i = c.getColumnIndex("revision");
        if (c.isNull(i))
        {
            revision = null;
        }
        else
        {
            revision = c.getString(i);
        }

        i = c.getColumnIndex("url");
        if (c.isNull(i))
        {
            url = null;
        }
        else
        {
            url = c.getString(i);
        }

        i = c.getColumnIndex("version");
        if (c.isNull(i))
        {
            version = null;
        }
        else
        {
            version = c.getInt(i);
        }

    }

    /**
     * Copies only the keys the object contains and leaves the rest null. optInt returns 0 for a
     * non-numeric value, so such a value is indistinguishable from a real 0.
     */
    public PressItem(JSONObject o) {
        if (o.has("serverId")) {
            serverId = o.optString("serverId");
        }
        if (o.has("date")) {
            // The JSON date is in seconds, so it is scaled to milliseconds like the Cursor path.
            date = new Date(o.optLong("date") * 1000);
        }
        if (o.has("deleted")) {
            deleted = o.optInt("deleted");
        }
        if (o.has("exhibitorId")) {
            exhibitorId = o.optString("exhibitorId");
        }
        if (o.has("externalId")) {
            externalId = o.optString("externalId");
        }
        if (o.has("name")) {
            name = o.optString("name");
        }
        if (o.has("revision")) {
            revision = o.optString("revision");
        }
        if (o.has("url")) {
            url = o.optString("url");
        }
        if (o.has("version")) {
            version = o.optInt("version");
        }
    }

    /**
     * Puts every column, with putNull for null fields, so the map always lists the full column set
     * and an update overwrites absent values with NULL.
     */
    @Override
    public ContentValues getContentValues()
    {
        ContentValues v = new ContentValues();

        if (serverId != null)
        {
            v.put("serverId", serverId);
        }
        else
        {
            v.putNull("serverId");
        }

        if (date != null)
        {
            // Converts back to seconds with truncating division: 120999 ms becomes 120.
            v.put("date", date.getTime() / 1000);
        }
        else
        {
            v.putNull("date");
        }

        if (deleted != null)
        {
            v.put("deleted", deleted);
        }
        else
        {
            v.putNull("deleted");
        }

        if (exhibitorId != null)
        {
            v.put("exhibitorId", exhibitorId);
        }
        else
        {
            v.putNull("exhibitorId");
        }

        if (externalId != null)
        {
            v.put("externalId", externalId);
        }
        else
        {
            v.putNull("externalId");
        }

        if (name != null)
        {
            v.put("name", name);
        }
        else
        {
            v.putNull("name");
        }

        if (revision != null)
        {
            v.put("revision", revision);
        }
        else
        {
            v.putNull("revision");
        }

        if (url != null)
        {
            v.put("url", url);
        }
        else
        {
            v.putNull("url");
        }

        if (version != null)
        {
            v.put("version", version);
        }
        else
        {
            v.putNull("version");
        }

        return v;
    } // getContentValues

    // Parcelable implementation

    public static final Parcelable.Creator<PressItem> CREATOR
            = new Parcelable.Creator<PressItem>()
    {
        // Entry point the Android framework uses to recreate an item from a Parcel.
        public PressItem createFromParcel(Parcel in)
        {
            return new PressItem(in);
        }

        // Allocates an array of nulls for the framework to fill when unparceling several items.
        public PressItem[] newArray(int size)
        {
            return new PressItem[size];
        }
    };

    /**
     * The read order here must mirror writeToParcel field for field, or every later value lands in
     * the wrong field.
     */
    public PressItem(Parcel in)
    {
        serverId = in.readString();
        // The date arrives as a nullable Long of milliseconds, so null stays null and full
        // precision is kept.
        Long ms = (Long) in.readValue(Long.class.getClassLoader());
        date = ms == null ? null : new Date(ms);
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        exhibitorId = in.readString();
        externalId = in.readString();
        name = in.readString();
        revision = in.readString();
        url = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    } // constructor from Parcel

    /**
     * 0 signals that no file descriptors are inside the parcel.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(serverId);
        // Boxes the millisecond value so writeValue can record null when there is no date.
        out.writeValue(date == null ? null : date.getTime());
        out.writeValue(deleted);
        out.writeString(exhibitorId);
        out.writeString(externalId);
        out.writeString(name);
        out.writeString(revision);
        out.writeString(url);
        out.writeValue(version);
    } // writeToParcel


} // class PressItem
