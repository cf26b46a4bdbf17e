package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in: ads. No ad server is used; the ads table is an empty table in an in-memory database,
 * so there is never an ad to show and no special offers.
 */
public class AdEngine {
	private static SQLiteDatabase database;

	public static class Ad {
		public long rowid;
		public String bannerImageURL;
		public String vendor;
		public String landingPageURL;
		public String exhibitorId;
		public String serverId;
		public String action;

		public Ad() {
		}
	}

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		if (database == null) {
			database = SQLiteDatabase.create(null);
			database.execSQL("CREATE TABLE ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, bannerImageURL TEXT, vendor TEXT, landingPageURL TEXT, exhibitorId TEXT, serverId TEXT, action TEXT, type TEXT, live INTEGER)");
		}
		return database;
	}

	public static Ad getNextAd(Context ctx) {
		return null;
	}

	public static Ad load(Context ctx, long rowid) {
		return null;
	}

	public static long creativesCount(Context ctx, Ad ad) {
		return 0;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = null;
		try {
			c = getDatabase(ctx).rawQuery(sql, args);
			return c.moveToFirst();
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
