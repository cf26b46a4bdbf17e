/*
 * Represents one product record and converts it between a Cursor row, a JSON object, a
 * ContentValues map and a Parcel. Every field except deleted and version is text, and no field
 * needs unit conversion, so each form carries the same values under the same names. Fields are
 * nullable so that a NULL column or an absent JSON key remains null instead of becoming 0 or empty
 * text. The Parcel constructor and writeToParcel must list fields in the same order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Product implements DbEntity, Parcelable
{
    /**
     * Public, unvalidated fields. deleted and version are boxed Integer so they can be null.
     */
    public String serverId;
    public String alpha;
    public Integer deleted;
    public String description;
    public String exhibitorId;
    public String imageUrl;
    public String name;
    public String sortText;
    public Integer version;
    public String website;

    /**
     * No-argument constructor; all fields start null and are set directly by callers.
     */
    public Product() {

    }

    /**
     * Reads the cursor's current row and looks each column up by name, so the query may return
     * columns in any order.
     */
    public Product(Cursor c)
    {
        int i;

        // Every column goes through isNull before the getter so that NULL maps to a null field
        // rather than a getter default.
        i = c.getColumnIndex("serverId");
        if (c.isNull(i))
        {
            serverId = null;
        }
        else
        {
            serverId = c.getString(i);
        }

        i = c.getColumnIndex("alpha");
        if (c.isNull(i))
        {
            alpha = null;
        }
        else
        {
            alpha = c.getString(i);
        }

        // getInt is used only after the NULL check, so a stored 0 and a NULL stay distinguishable.
        i = c.getColumnIndex("deleted");
        if (c.isNull(i))
        {
            deleted = null;
        }
        else
        {
            deleted = c.getInt(i);
        }

        i = c.getColumnIndex("description");
        if (c.isNull(i))
        {
            description = null;
        }
        else
        {
            description = c.getString(i);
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

        i = c.getColumnIndex("imageUrl");
        if (c.isNull(i))
        {
            imageUrl = null;
        }
        else
        {
            imageUrl = c.getString(i);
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

        i = c.getColumnIndex("sortText");
        if (c.isNull(i))
        {
            sortText = null;
        }
        else
        {
            sortText = c.getString(i);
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

        i = c.getColumnIndex("website");
        if (c.isNull(i))
        {
            website = null;
        }
        else
        {
            website = c.getString(i);
        }

    }

    /**
     * Missing keys leave fields null. For present keys, optString returns the value as text, and
     * optInt falls back to 0 when the value cannot be read as a number.
     */
    public Product(JSONObject o) {
        if (o.has("serverId")) {
            serverId = o.optString("serverId");
        }
        if (o.has("alpha")) {
            alpha = o.optString("alpha");
        }
        if (o.has("deleted")) {
            deleted = o.optInt("deleted");
        }
        if (o.has("description")) {
            description = o.optString("description");
        }
        if (o.has("exhibitorId")) {
            exhibitorId = o.optString("exhibitorId");
        }
        if (o.has("imageUrl")) {
            imageUrl = o.optString("imageUrl");
        }
        if (o.has("name")) {
            name = o.optString("name");
        }
        if (o.has("sortText")) {
            sortText = o.optString("sortText");
        }
        if (o.has("version")) {
            version = o.optInt("version");
        }
        if (o.has("website")) {
            website = o.optString("website");
        }
    }

    /**
     * Writes all ten columns every time, using putNull for null fields. An update from this map
     * therefore clears stored columns whose field is null rather than skipping them.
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

        if (alpha != null)
        {
            v.put("alpha", alpha);
        }
        else
        {
            v.putNull("alpha");
        }

        if (deleted != null)
        {
            v.put("deleted", deleted);
        }
        else
        {
            v.putNull("deleted");
        }

        if (description != null)
        {
            v.put("description", description);
        }
        else
        {
            v.putNull("description");
        }

        if (exhibitorId != null)
        {
            v.put("exhibitorId", exhibitorId);
        }
        else
        {
            v.putNull("exhibitorId");
        }

        if (imageUrl != null)
        {
            v.put("imageUrl", imageUrl);
        }
        else
        {
            v.putNull("imageUrl");
        }

        if (name != null)
        {
            v.put("name", name);
        }
        else
        {
            v.putNull("name");
        }

        if (sortText != null)
        {
            v.put("sortText", sortText);
        }
        else
        {
            v.putNull("sortText");
        }

        if (version != null)
        {
            v.put("version", version);
        }
        else
        {
            v.putNull("version");
        }

        if (website != null)
        {
            v.put("website", website);
        }
        else
        {
            v.putNull("website");
        }

        return v;
    } // getContentValues

    // Parcelable implementation

    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>()
    {
        // Framework hook that rebuilds a Product from a Parcel through the Parcel constructor.
        public Product createFromParcel(Parcel in)
        {
            return new Product(in);
        }

        // Returns an array of nulls sized for the framework to fill.
        public Product[] newArray(int size)
        {
            return new Product[size];
        }
    };

    /**
     * Field order must match writeToParcel exactly; a mismatch shifts every later value into the
     * wrong field without raising an error.
     */
    public Product(Parcel in)
    {
        serverId = in.readString();
        alpha = in.readString();
        // readValue pairs with writeValue so a null Integer survives; readInt could not represent
        // null.
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        exhibitorId = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        sortText = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        website = in.readString();
    } // constructor from Parcel

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * Writes fields in the order the Parcel constructor reads them. Strings go through writeString
     * and the two integers through writeValue, both of which accept null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(serverId);
        out.writeString(alpha);
        out.writeValue(deleted);
        out.writeString(description);
        out.writeString(exhibitorId);
        out.writeString(imageUrl);
        out.writeString(name);
        out.writeString(sortText);
        out.writeValue(version);
        out.writeString(website);
    } // writeToParcel


} // class Product
