package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * Opens the show database file that the server built, at an absolute path. The schema belongs to
 * the server, so creating, upgrading and downgrading leave every table as it is.
 */
public class DBLoader extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DBLoader(Context ctx, String absolutePath) {
		// Context.getDatabasePath takes an absolute path as it is.
		super(ctx, absolutePath, null, VERSION);
		// Like the user database, the show database is opened without localized collators, which
		// would otherwise add an android_metadata table to the file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setOpenParams(new SQLiteDatabase.OpenParams.Builder().addOpenFlags(SQLiteDatabase.NO_LOCALIZED_COLLATORS).build());
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
