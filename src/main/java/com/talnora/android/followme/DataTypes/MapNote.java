package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;

/**
 * A note the user dropped on a map, one row of userMapNotes. x and y are map coordinates.
 */
public class MapNote {
	public long id;
	public double date;
	public String notes;
	public String placeId;
	public float x;
	public float y;
	public String evernoteRef;

	/**
	 * Loads the notes of one map keyed by their row id as a string. Only Evernote-linked notes are
	 * returned when useEvernote is set, otherwise only the local ones.
	 */
	public static HashMap<String, MapNote> getMapNotes(Context ctx, String placeId, boolean useEvernote) {
		HashMap<String, MapNote> notes = new HashMap<String, MapNote>();
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, date, notes, placeId, x, y, evernoteRef FROM userMapNotes WHERE placeId = ? AND evernoteRef "
					+ (useEvernote ? "IS NOT NULL" : "IS NULL"), new String[] { placeId });
			while (c.moveToNext()) {
				MapNote note = new MapNote();
				note.id = c.getLong(0);
				note.date = c.getDouble(1);
				note.notes = c.getString(2);
				note.placeId = c.getString(3);
				note.x = c.getFloat(4);
				note.y = c.getFloat(5);
				note.evernoteRef = c.getString(6);
				notes.put(Long.toString(note.id), note);
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return notes;
	}
}
