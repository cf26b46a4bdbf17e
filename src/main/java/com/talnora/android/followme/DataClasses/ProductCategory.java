/*
 * Represents one product-category record linking a productId to three category text fields, and
 * converts it between a Cursor row, a JSON object, a ContentValues map and a Parcel. No field
 * changes unit between forms, and every field is nullable so that NULL or absent input stays null.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProductCategory implements DbEntity, Parcelable
{
    /**
     * Public, unvalidated fields. Only deleted and version are numeric, and they are boxed so null
     * can be kept.
     */
    public String serverId;
    public String category1;
    public String category2;
    public String category3;
    public Integer deleted;
    public String productId;
    public Integer version;

    /**
     * Leaves all fields null for callers to assign directly.
     */
    public ProductCategory() {

    }

    /**
     * Reads the cursor's current row, finding each column by name, so the cursor must already be
     * positioned on a row.
     */
    public ProductCategory(Cursor c)
    {
        int i;

        i = c.getColumnIndex("serverId");
        // isNull is checked before each getter so that NULL becomes a null field rather than a
        // default.
        if (c.isNull(i))
        {
            serverId = null;
        }
        else
        {
            serverId = c.getString(i);
        }

        i = c.getColumnIndex("category1");
        if (c.isNull(i))
        {
            category1 = null;
        }
        else
        {
            category1 = c.getString(i);
        }

        i = c.getColumnIndex("category2");
        if (c.isNull(i))
        {
            category2 = null;
        }
        else
        {
            category2 = c.getString(i);
        }

        i = c.getColumnIndex("category3");
        if (c.isNull(i))
        {
            category3 = null;
        }
        else
        {
            category3 = c.getString(i);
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

        i = c.getColumnIndex("productId");
        if (c.isNull(i))
        {
            productId = null;
        }
        else
        {
            productId = c.getString(i);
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
     * Only keys present in the object are copied, and absent ones stay null. optInt gives 0 for a
     * value that isn't numeric.
     */
    public ProductCategory(JSONObject o) {
        if (o.has("serverId")) {
            serverId = o.optString("serverId");
        }
        if (o.has("category1")) {
            category1 = o.optString("category1");
        }
        if (o.has("category2")) {
            category2 = o.optString("category2");
        }
        if (o.has("category3")) {
            category3 = o.optString("category3");
        }
        if (o.has("deleted")) {
            deleted = o.optInt("deleted");
        }
        if (o.has("productId")) {
            productId = o.optString("productId");
        }
        if (o.has("version")) {
            version = o.optInt("version");
        }
    }

    /**
     * Always emits all seven columns, with putNull for null fields, so an update from this map
     * overwrites stored values with NULL where the field is null.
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

        if (category1 != null)
        {
            v.put("category1", category1);
        }
        else
        {
            v.putNull("category1");
        }

        if (category2 != null)
        {
            v.put("category2", category2);
        }
        else
        {
            v.putNull("category2");
        }

        if (category3 != null)
        {
            v.put("category3", category3);
        }
        else
        {
            v.putNull("category3");
        }

        if (deleted != null)
        {
            v.put("deleted", deleted);
        }
        else
        {
            v.putNull("deleted");
        }

        if (productId != null)
        {
            v.put("productId", productId);
        }
        else
        {
            v.putNull("productId");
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

    public static final Parcelable.Creator<ProductCategory> CREATOR
            = new Parcelable.Creator<ProductCategory>()
    {
        // Called by the Android framework to recreate a category from a Parcel.
        public ProductCategory createFromParcel(Parcel in)
        {
            return new ProductCategory(in);
        }

        // Provides an array of nulls for the framework to populate.
        public ProductCategory[] newArray(int size)
        {
            return new ProductCategory[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes. Changing one side alone misassigns every
     * following field.
     */
    public ProductCategory(Parcel in)
    {
        serverId = in.readString();
        category1 = in.readString();
        category2 = in.readString();
        category3 = in.readString();
        // readValue keeps a null Integer as null, matching writeValue on the write side.
        deleted = (Integer) in.readValue(Integer.class.getClassLoader());
        productId = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    } // constructor from Parcel

    /**
     * 0 indicates the parcel contains no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * Field order here defines the parcel layout that the Parcel constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(serverId);
        out.writeString(category1);
        out.writeString(category2);
        out.writeString(category3);
        out.writeValue(deleted);
        out.writeString(productId);
        out.writeValue(version);
    } // writeToParcel


} // class ProductCategory
