/*
 * Holds one slide record and converts it between four forms: a database row read from a Cursor, a
 * JSON object, a ContentValues map for writing back to the database, and a Parcel for passing
 * between Android components. The Cursor, JSON and ContentValues forms keep embargoDate as whole
 * seconds, while the Parcel form keeps full milliseconds, so a database or JSON round trip drops
 * sub-second precision but a Parcel round trip does not. Every field is a nullable object, so a
 * missing or NULL value stays distinct from zero or empty text. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class PresentationSlide implements DbEntity, Parcelable
{
    /**
     * Fields are public and unvalidated. Numeric ones are boxed Integer so that a NULL column or
     * an absent JSON key can be held as null rather than 0.
     */
    public String serverId;
    public Integer deleted;
    /**
     * Held in milliseconds in memory but stored as whole seconds in the database and JSON, so 1500
     * ms is saved as 1 and reloads as 1000 ms.
     */
    public Date embargoDate;
    public String image;
    public Integer isEmbargoed;
    public String presentationId;
    public Integer slideNumber;
    public String text;
    public Integer version;

    /**
     * Leaves every field null; callers fill the public fields directly.
     */
    public PresentationSlide() {

    }

    /**
     * Reads the row the cursor is currently positioned on, looking each column up by name, so the
     * query's column order does not matter.
     */
    public PresentationSlide(Cursor c)
    {
        int i;

        // Each column is checked with isNull first so that a NULL becomes a null field rather than
        // whatever the typed getter returns for NULL.
        i = c.getColumnIndex("serverId");
        if (c.isNull(i))
        {
            serverId = null;
        }
        else
        {
            serverId = c.getString(i);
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

        i = c.getColumnIndex("embargoDate");
        if (c.isNull(i))
        {
            embargoDate = null;
        }
        else
        {
            // The column holds seconds, so multiplying by 1000 gives the milliseconds Date
            // expects; for example, 90 becomes 90000.
            embargoDate = new Date(c.getLong(i) * 1000);
        }

        i = c.getColumnIndex("image");
        if (c.isNull(i))
        {
            image = null;
        }
        else
        {
            image = c.getString(i);
        }

        i = c.getColumnIndex("isEmbargoed");
        if (c.isNull(i))
        {
            isEmbargoed = null;
        }
        else
        {
            isEmbargoed = c.getInt(i);
        }

        i = c.getColumnIndex("presentationId");
        if (c.isNull(i))
        {
            presentationId = null;
        }
        else
        {
            presentationId = c.getString(i);
        }

        i = c.getColumnIndex("slideNumber");
        if (c.isNull(i))
        {
            slideNumber = null;
        }
        else
        {
            slideNumber = c.getInt(i);
        }

        i = c.getColumnIndex("text");
        if (c.isNull(i))
        {
            text = null;
        }
        else
        {
            text = c.getString(i);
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
     * Only keys present in the object are copied, and absent keys leave the field null. optInt
     * yields 0 for a value that is not a number, so a present but unreadable number becomes 0
     * rather than null.
     */
    public PresentationSlide(JSONObject o) {
        if (o.has("serverId")) {
            serverId = o.optString("serverId");
        }
        if (o.has("deleted")) {
            deleted = o.optInt("deleted");
        }
        if (o.has("embargoDate")) {
            // Uses the same seconds-to-milliseconds step as the Cursor path, so JSON and database
            // timestamps share one unit.
            embargoDate = new Date(o.optLong("embargoDate") * 1000);
        }
        if (o.has("image")) {
            image = o.optString("image");
        }
        if (o.has("isEmbargoed")) {
            isEmbargoed = o.optInt("isEmbargoed");
        }
        if (o.has("presentationId")) {
            presentationId = o.optString("presentationId");
        }
        if (o.has("slideNumber")) {
            slideNumber = o.optInt("slideNumber");
        }
        if (o.has("text")) {
            text = o.optString("text");
        }
        if (o.has("version")) {
            version = o.optInt("version");
        }
    }

    /**
     * Emits every column on each call and writes an explicit NULL for null fields. An update built
     * from this map therefore overwrites stored values with NULL instead of leaving them
     * unchanged.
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

        if (deleted != null)
        {
            v.put("deleted", deleted);
        }
        else
        {
            v.putNull("deleted");
        }

        if (embargoDate != null)
        {
            // Integer division truncates to whole seconds: 1999 ms is stored as 1.
            v.put("embargoDate", embargoDate.getTime() / 1000);
        }
        else
        {
            v.putNull("embargoDate");
        }

        if (image != null)
        {
            v.put("image", image);
        }
        else
        {
            v.putNull("image");
        }

        if (isEmbargoed != null)
        {
            v.put("isEmbargoed", isEmbargoed);
        }
        else
        {
            v.putNull("isEmbargoed");
        }

        if (presentationId != null)
        {
            v.put("presentationId", presentationId);
        }
        else
        {
            v.putNull("presentationId");
        }

        if (slideNumber != null)
        {
            v.put("slideNumber", slideNumber);
        }
        else
        {
            v.putNull("slideNumber");
        }

        if (text != null)
        {
            v.put("text", text);
        }
        else
        {
            v.putNull("text");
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

    public static final Parcelable.Creator<PresentationSlide> CREATOR
            = new Parcelable.Creator<PresentationSlide>()
    {
        // Called by the Android framework to rebuild a slide from a Parcel; it delegates to the
        // Parcel constructor.
        public PresentationSlide createFromParcel(Parcel in)
        {
            return new PresentationSlide(in);
        }

        // Lets the framework allocate a typed array when unparceling several slides. Its entries
        // start as null.
        public PresentationSlide[] newArray(int size)
        {
            return new PresentationSlide[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    public PresentationSlide(Parcel in)
    {
        serverId = in.readString();
        // readValue rather than readInt, so a null written by writeValue comes back as null.
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        // The date travels as a boxed Long of milliseconds, or null, so no precision is lost here,
        // unlike in the database and JSON forms.
        Long embargoMillis = (Long) in.readValue(Long.class.getClassLoader());
        embargoDate = embargoMillis != null ? new Date(embargoMillis) : null;
        image = in.readString();
        isEmbargoed = (Integer) in.readValue(Integer.class.getClassLoader());
        presentationId = in.readString();
        slideNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        text = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    } // constructor from Parcel

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // writeString and writeValue both accept null, so null fields survive the round trip.
        out.writeString(serverId);
        out.writeValue(deleted);
        out.writeValue(embargoDate != null ? Long.valueOf(embargoDate.getTime()) : null);
        out.writeString(image);
        out.writeValue(isEmbargoed);
        out.writeString(presentationId);
        out.writeValue(slideNumber);
        out.writeString(text);
        out.writeValue(version);
    } // writeToParcel


} // class PresentationSlide
