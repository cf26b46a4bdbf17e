/*
 * Holds 25 public, nullable fields for one Exhibitor and converts them between a database Cursor
 * row, a JSONObject, ContentValues for writing back, and a Parcel for passing between Android
 * components. Nineteen fields are Strings and six are Integers, and every conversion keeps null
 * apart from empty or zero where its API allows. Field names, Cursor columns, JSON keys and
 * ContentValues keys all use one spelling, so renaming a field means changing it in every method.
 * Parcel reading and writing go by position only, so the Parcel constructor and writeToParcel must
 * list the fields in the same order.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Parcelable is satisfied by describeContents, writeToParcel and the static CREATOR.
 */
public class Exhibitor implements DbEntity, Parcelable
{
    /**
     * Every field starts as null, so a field that no constructor sets stays null and later reaches
     * the database as a SQL NULL through getContentValues.
     */
    public String serverId = null;
    public String address = null;
    public String alpha = null;
    public String boothNumbers = null;
    public String city = null;
    public String contactName = null;
    public String contactTitle = null;
    public String country = null;
    /**
     * The Integer fields are boxed so that null can mean "no value"; a primitive int would turn
     * every missing value into 0.
     */
    public Integer deleted = null;
    public String description = null;
    public String email = null;
    public String fax = null;
    public Integer hideNameIfLogo = null;
    public String logoUrl = null;
    public Integer meetingsApproved = null;
    public String name = null;
    public String phone = null;
    public String primaryBoothId = null;
    public Integer rowColor = null;
    public Integer score = null;
    public String sortText = null;
    public String state = null;
    public Integer version = null;
    public String website = null;
    public String zip = null;

    /**
     * Leaves all 25 fields null; the caller fills the public fields directly.
     */
    public Exhibitor() 
    {
    }

    /**
     * Reads only the row the cursor currently points at, so the caller must position it first. The
     * query must include all 25 column names, because getColumnIndex returns -1 for a name it
     * cannot find. This constructor neither moves nor closes the cursor; both stay with the
     * caller.
     */
    public Exhibitor(Cursor cursor)
    {
        int idx;

        idx = cursor.getColumnIndex("serverId");
        // Testing isNull before reading keeps a SQL NULL as a Java null. Without the test,
        // getString or getInt would decide what NULL becomes, and for getInt that would blur NULL
        // and 0.
        if (cursor.isNull(idx)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("address");
        if (cursor.isNull(idx)) {
            this.address = null;
        } else {
            this.address = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("alpha");
        if (cursor.isNull(idx)) {
            this.alpha = null;
        } else {
            this.alpha = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("boothNumbers");
        if (cursor.isNull(idx)) {
            this.boothNumbers = null;
        } else {
            this.boothNumbers = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("city");
        if (cursor.isNull(idx)) {
            this.city = null;
        } else {
            this.city = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("contactName");
        if (cursor.isNull(idx)) {
            this.contactName = null;
        } else {
            this.contactName = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("contactTitle");
        if (cursor.isNull(idx)) {
            this.contactTitle = null;
        } else {
            this.contactTitle = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("country");
        if (cursor.isNull(idx)) {
            this.country = null;
        } else {
            this.country = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("deleted");
        if (cursor.isNull(idx)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("description");
        if (cursor.isNull(idx)) {
            this.description = null;
        } else {
            this.description = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("email");
        if (cursor.isNull(idx)) {
            this.email = null;
        } else {
            this.email = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("fax");
        if (cursor.isNull(idx)) {
            this.fax = null;
        } else {
            this.fax = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("hideNameIfLogo");
        if (cursor.isNull(idx)) {
            this.hideNameIfLogo = null;
        } else {
            this.hideNameIfLogo = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("logoUrl");
        if (cursor.isNull(idx)) {
            this.logoUrl = null;
        } else {
            this.logoUrl = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("meetingsApproved");
        if (cursor.isNull(idx)) {
            this.meetingsApproved = null;
        } else {
            this.meetingsApproved = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("name");
        if (cursor.isNull(idx)) {
            this.name = null;
        } else {
            this.name = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("phone");
        if (cursor.isNull(idx)) {
            this.phone = null;
        } else {
            this.phone = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("primaryBoothId");
        if (cursor.isNull(idx)) {
            this.primaryBoothId = null;
        } else {
            this.primaryBoothId = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("rowColor");
        if (cursor.isNull(idx)) {
            this.rowColor = null;
        } else {
            this.rowColor = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("score");
        if (cursor.isNull(idx)) {
            this.score = null;
        } else {
            this.score = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("sortText");
        if (cursor.isNull(idx)) {
            this.sortText = null;
        } else {
            this.sortText = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("state");
        if (cursor.isNull(idx)) {
            this.state = null;
        } else {
            this.state = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("version");
        if (cursor.isNull(idx)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("website");
        if (cursor.isNull(idx)) {
            this.website = null;
        } else {
            this.website = cursor.getString(idx);
        }

        // Columns are looked up by name, so the order here has no effect on the result. It is
        // serverId first and then the rest alphabetically, the same order the Parcel methods use.
        idx = cursor.getColumnIndex("zip");
        if (cursor.isNull(idx)) {
            this.zip = null;
        } else {
            this.zip = cursor.getString(idx);
        }

    }

    /**
     * Rebuilds an instance by reading 25 values at fixed positions. If this order drifts from
     * writeToParcel, values land in the wrong fields or the reads fail.
     */
    public Exhibitor(Parcel in) 
    {
         serverId = in.readString();
         address = in.readString();
         alpha = in.readString();
         boothNumbers = in.readString();
         city = in.readString();
         contactName = in.readString();
         contactTitle = in.readString();
         country = in.readString();
         // readValue reads the type tag that writeValue stored, so a null Integer comes back as
         // null. The cast holds only while this slot was written with writeValue.
         deleted = (Integer) in.readValue(Integer.class.getClassLoader());
         description = in.readString();
         email = in.readString();
         fax = in.readString();
         hideNameIfLogo = (Integer) in.readValue(Integer.class.getClassLoader());
         logoUrl = in.readString();
         meetingsApproved = (Integer) in.readValue(Integer.class.getClassLoader());
         name = in.readString();
         phone = in.readString();
         primaryBoothId = in.readString();
         rowColor = (Integer) in.readValue(Integer.class.getClassLoader());
         score = (Integer) in.readValue(Integer.class.getClassLoader());
         sortText = in.readString();
         state = in.readString();
         version = (Integer) in.readValue(Integer.class.getClassLoader());
         website = in.readString();
         // This is the last slot read, so a new field must go in at the same position here and in
         // writeToParcel.
         zip = in.readString();
    }

    /**
     * Only keys present in the object are copied, and absent keys leave their field null. String
     * keys holding a JSON null are treated as absent. For
     * Integer fields, optInt turns a numeric string such as "3" into 3 and any non-numeric value
     * into 0. A partial object therefore produces a partially filled instance rather than an
     * error.
     */
    public Exhibitor(JSONObject in) 
    {
        
        // For a present key whose value is a number or a boolean, optString returns its text form,
        // so 42 becomes "42".
        if (!in.isNull("serverId")) {
             serverId = in.optString("serverId");
        } 
        
        if (!in.isNull("address")) {
             address = in.optString("address");
        } 
        
        if (!in.isNull("alpha")) {
             alpha = in.optString("alpha");
        } 
        
        if (!in.isNull("boothNumbers")) {
             boothNumbers = in.optString("boothNumbers");
        } 
        
        if (!in.isNull("city")) {
             city = in.optString("city");
        } 
        
        if (!in.isNull("contactName")) {
             contactName = in.optString("contactName");
        } 
        
        if (!in.isNull("contactTitle")) {
             contactTitle = in.optString("contactTitle");
        } 
        
        if (!in.isNull("country")) {
             country = in.optString("country");
        } 
        
        // Integer keys are tested with has rather than isNull. A key that is present but holds
        // JSON null still sets the field, to 0 through optInt's default, while a missing key
        // leaves the field null.
        if (in.has("deleted")) {
             deleted = in.optInt("deleted");
        } 
        
        if (!in.isNull("description")) {
             description = in.optString("description");
        } 
        
        if (!in.isNull("email")) {
             email = in.optString("email");
        } 
        
        if (!in.isNull("fax")) {
             fax = in.optString("fax");
        } 
        
        if (in.has("hideNameIfLogo")) {
             hideNameIfLogo = in.optInt("hideNameIfLogo");
        } 
        
        if (!in.isNull("logoUrl")) {
             logoUrl = in.optString("logoUrl");
        } 
        
        if (in.has("meetingsApproved")) {
             meetingsApproved = in.optInt("meetingsApproved");
        } 
        
        if (!in.isNull("name")) {
             name = in.optString("name");
        } 
        
        if (!in.isNull("phone")) {
             phone = in.optString("phone");
        } 
        
        if (!in.isNull("primaryBoothId")) {
             primaryBoothId = in.optString("primaryBoothId");
        } 
        
        // optInt truncates a fractional number toward zero, so a rowColor of 2.7 becomes 2.
        if (in.has("rowColor")) {
             rowColor = in.optInt("rowColor");
        } 
        
        if (in.has("score")) {
             score = in.optInt("score");
        } 
        
        if (!in.isNull("sortText")) {
             sortText = in.optString("sortText");
        } 
        
        if (!in.isNull("state")) {
             state = in.optString("state");
        } 
        
        if (in.has("version")) {
             version = in.optInt("version");
        } 
        
        if (!in.isNull("website")) {
             website = in.optString("website");
        } 
        
        // zip is the last key checked, and keys that no field names are ignored.
        if (!in.isNull("zip")) {
             zip = in.optString("zip");
        } 
        
    }

    /**
     * Builds a new ContentValues on every call, with one entry for each of the 25 fields under the
     * field's name.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        
        // A null field is stored with putNull instead of being left out. An update built from
        // these values therefore overwrites that column with NULL, and a partly filled instance
        // clears every column it does not carry.
        if (this.serverId != null) {
            values.put("serverId", this.serverId);
        } else {
            values.putNull("serverId");
        }

        if (this.address != null) {
            values.put("address", this.address);
        } else {
            values.putNull("address");
        }

        if (this.alpha != null) {
            values.put("alpha", this.alpha);
        } else {
            values.putNull("alpha");
        }

        if (this.boothNumbers != null) {
            values.put("boothNumbers", this.boothNumbers);
        } else {
            values.putNull("boothNumbers");
        }

        if (this.city != null) {
            values.put("city", this.city);
        } else {
            values.putNull("city");
        }

        if (this.contactName != null) {
            values.put("contactName", this.contactName);
        } else {
            values.putNull("contactName");
        }

        if (this.contactTitle != null) {
            values.put("contactTitle", this.contactTitle);
        } else {
            values.putNull("contactTitle");
        }

        if (this.country != null) {
            values.put("country", this.country);
        } else {
            values.putNull("country");
        }

        // The Integer fields use the put(String, Integer) overload, so their columns receive
        // integer values rather than text.
        if (this.deleted != null) {
            values.put("deleted", this.deleted);
        } else {
            values.putNull("deleted");
        }

        if (this.description != null) {
            values.put("description", this.description);
        } else {
            values.putNull("description");
        }

        if (this.email != null) {
            values.put("email", this.email);
        } else {
            values.putNull("email");
        }

        if (this.fax != null) {
            values.put("fax", this.fax);
        } else {
            values.putNull("fax");
        }

        if (this.hideNameIfLogo != null) {
            values.put("hideNameIfLogo", this.hideNameIfLogo);
        } else {
            values.putNull("hideNameIfLogo");
        }

        if (this.logoUrl != null) {
            values.put("logoUrl", this.logoUrl);
        } else {
            values.putNull("logoUrl");
        }

        if (this.meetingsApproved != null) {
            values.put("meetingsApproved", this.meetingsApproved);
        } else {
            values.putNull("meetingsApproved");
        }

        if (this.name != null) {
            values.put("name", this.name);
        } else {
            values.putNull("name");
        }

        if (this.phone != null) {
            values.put("phone", this.phone);
        } else {
            values.putNull("phone");
        }

        if (this.primaryBoothId != null) {
            values.put("primaryBoothId", this.primaryBoothId);
        } else {
            values.putNull("primaryBoothId");
        }

        if (this.rowColor != null) {
            values.put("rowColor", this.rowColor);
        } else {
            values.putNull("rowColor");
        }

        if (this.score != null) {
            values.put("score", this.score);
        } else {
            values.putNull("score");
        }

        if (this.sortText != null) {
            values.put("sortText", this.sortText);
        } else {
            values.putNull("sortText");
        }

        if (this.state != null) {
            values.put("state", this.state);
        } else {
            values.putNull("state");
        }

        if (this.version != null) {
            values.put("version", this.version);
        } else {
            values.putNull("version");
        }

        if (this.website != null) {
            values.put("website", this.website);
        } else {
            values.putNull("website");
        }

        if (this.zip != null) {
            values.put("zip", this.zip);
        } else {
            values.putNull("zip");
        }

        // The returned object is not kept, so changes made to it never reach the fields.
        return values;
    }

    /**
     * 0 says the parcelled form holds no file descriptors.
     */
    public int describeContents(){ return 0; }

    /**
     * Android finds this public static CREATOR field by name when it rebuilds instances from a
     * Parcel, and createFromParcel hands the parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<Exhibitor> CREATOR = new Parcelable.Creator<Exhibitor>()
    {
        public Exhibitor createFromParcel(Parcel in)
        {
            return new Exhibitor(in);
        }

        // newArray only allocates the array, and its slots start null.
        public Exhibitor[] newArray(int size){ return new Exhibitor[size]; }
    };

    /**
     * Writes the 25 fields in the same positional order that the Parcel constructor reads them;
     * flags is not used.
     */
    public void writeToParcel(Parcel out, int flags) 
    {
        // Strings go through writeString, which also accepts null.
        out.writeString(serverId);
        out.writeString(address);
        out.writeString(alpha);
        out.writeString(boothNumbers);
        out.writeString(city);
        out.writeString(contactName);
        out.writeString(contactTitle);
        out.writeString(country);
        // Integers go through writeValue, which stores a type tag ahead of the value, so null can
        // be written and read back as null; writeInt would have no way to carry null.
        out.writeValue(deleted);
        out.writeString(description);
        out.writeString(email);
        out.writeString(fax);
        out.writeValue(hideNameIfLogo);
        out.writeString(logoUrl);
        out.writeValue(meetingsApproved);
        out.writeString(name);
        out.writeString(phone);
        out.writeString(primaryBoothId);
        out.writeValue(rowColor);
        out.writeValue(score);
        out.writeString(sortText);
        out.writeString(state);
        out.writeValue(version);
        out.writeString(website);
        out.writeString(zip);
    }


}
