package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;

/**
 * A show database row that can be written back to its table. The table is named after the class
 * (see CoreAppsDatabase.getTableName), and every implementor also has a public (Cursor)
 * constructor, which CoreAppsDatabase calls by reflection.
 */
public interface DbEntity {
	/**
	 * Every column of the row, keyed by field name, with putNull for null fields.
	 */
	ContentValues getContentValues();
}
