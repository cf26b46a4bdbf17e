/*
 * Rewrites the ids stored in a user database so they point at show records by serverId instead of
 * by local rowid. startTranslation opens the user.sqlite3 file and the show database, then runs
 * the handout note, map note, handout bookmark, completed goal and download passes in that order.
 * Each pass reads its user table, looks up each referenced rowid in the show database, collects
 * the new values keyed by the user rowid and writes them back. Completed goals are split in two:
 * mapCompletedGoalIds stores a hash per goal in goalIndex, and completeTranslation later resolves
 * those hashes against treasureHuntGoals, so it needs startTranslation to have run first on the
 * same instance.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts a user.sqlite3 file from Faraday into one usable in Galileo.
 */
public class FaradayToGalileoTranslator {
    /**
     * Context from the last startTranslation call; convertDownloadIds reads it to get the
     * localized abstracts type name.
     */
    Context ctx;
    /**
     * Maps each completedGoals rowid to the hash from TreasureHuntFragment.computeSHA1 for that
     * goal. mapCompletedGoalIds fills it and updateCompletedGoalIds reads it, and it is null until
     * the first of these has run.
     */
    Map<Long, String> goalIndex;

    /**
     * The ctx assignment must come first because convertDownloadIds reads the field. Goal ids are
     * not rewritten here; only their hashes are recorded for completeTranslation.
     */
    public void startTranslation(Context ctx) {
        this.ctx = ctx;

        SQLiteDatabase database = UserDatabase.getDatabaseNoUpdate(ctx, ShellUtils.getDatabasePath(ctx, "user.sqlite3"), true);
        ShowDatabase showDatabase = FMDatabase.getDatabase(ctx);

        convertHandoutNoteIds(database, showDatabase);
        convertMapNoteIds(database, showDatabase);
        convertHandoutBookmarkIds(database, showDatabase);
        mapCompletedGoalIds(database, showDatabase);
        convertDownloadIds(database, showDatabase);
    }

    /**
     * Second step of the goal conversion; it relies on goalIndex having been filled by an earlier
     * startTranslation on this instance.
     */
    public void completeTranslation(Context ctx) {
        updateCompletedGoalIds(ctx);
    }

    /**
     * Rewrites handoutId and owningId in userHandoutBookmarks from show rowids to serverIds. The
     * source table depends on type: event reads sessionHandouts and takes the owner from
     * schedules, and document reads documents with no owner. Any other type reads type plus
     * Handouts and takes the owner from products or exhibitors for those two types. For example,
     * type product with handoutId 12 and owningId 5 becomes the serverId of productHandouts row
     * 12, the serverId of products row 5, and type product.
     */
    protected void convertHandoutBookmarkIds(SQLiteDatabase database, ShowDatabase showDatabase) {
        HashMap<Long, ContentValues> updateStatements = new HashMap<Long, ContentValues>();

        //Identify rows that need updates
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT rowid, type, handoutId, owningId FROM userHandoutBookmarks", null);

            while (cursor.moveToNext()) {
                String type = cursor.getString(1);
                Long handoutId = cursor.getLong(2);
                String owningId = null;

                String srcTable;

                if ("event".equals(type)) {
                    srcTable = "sessionHandouts";
                    type = "event";

                    QueryResults owners = showDatabase.query("schedules", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(3))}, null, null, null);
                    if (owners.moveToFirst()) {
                        owningId = owners.getString(0);
                    }
                } else if ("document".equals(type)) {
                    srcTable = "documents";
                } else {
                    srcTable = type + "Handouts";

                    QueryResults owners = null;

                    if ("product".equals(type)) {
                        owners = showDatabase.query("products", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(3))}, null, null, null);
                    } else if ("exhibitor".equals(type)) {
                        owners = showDatabase.query("exhibitors", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(3))}, null, null, null);
                    }

                    if (owners != null && owners.moveToFirst()) {
                        owningId = owners.getString(0);
                    }
                }

                // A row is queued only when its handout is found. owningId is put only when an
                // owner was found, so a missing owner leaves the copied owningId value in place.
                QueryResults translation = showDatabase.query(srcTable, new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(handoutId)}, null, null, null);
                if (translation.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("handoutId", translation.getString(0));
                    if (owningId != null) {
                        values.put("owningId", owningId);
                    }
                    values.put("type", type);

                    // Keyed by the user row's rowid, which the rebuild below keeps by copying
                    // rowid explicitly.
                    updateStatements.put(cursor.getLong(0), values);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //Copy all rows to temp, drop, and recreate
        database.execSQL("CREATE TABLE IF NOT EXISTS tempHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        // type and handoutId are left out of both copies, so every row has them null after the
        // rebuild and only queued rows get them back. The recreated table declares handoutId as
        // TEXT to hold serverIds.
        database.execSQL("INSERT INTO tempHandoutBookmarks (rowid, synced, isDeleted, page, url, owningId) SELECT rowid, synced, isDeleted, page, url, owningId FROM userHandoutBookmarks");

        // The cursor was closed in the finally block above, so no read is still open on the table
        // being dropped.
        database.execSQL("DROP TABLE IF EXISTS userHandoutBookmarks");

        database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        database.execSQL("INSERT INTO userHandoutBookmarks (rowid, synced, isDeleted, page, url, owningId) SELECT rowid, synced, isDeleted, page, url, owningId FROM tempHandoutBookmarks");

        database.execSQL("DROP TABLE IF EXISTS tempHandoutBookmarks");

        // Applied only after the rebuild, because the copy drops type and handoutId and would
        // discard any earlier update to them.
        for (Long id : updateStatements.keySet()) {
            database.update("userHandoutBookmarks", updateStatements.get(id), "rowid = ?", new String[]{Long.toString(id)});
        }
    }

    /**
     * Same conversion as convertHandoutBookmarkIds, applied to userHandoutNotes with the same
     * type-to-table rules and the same rebuild. Only the notes table's columns differ (notes,
     * handoutPage, date).
     */
    protected void convertHandoutNoteIds(SQLiteDatabase database, ShowDatabase showDatabase) {
        HashMap<Long, ContentValues> updateStatements = new HashMap<Long, ContentValues>();

        //Identify rows that need updates
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT rowid, type, handoutId, owningId FROM userHandoutNotes", null);

            while (cursor.moveToNext()) {
                String type = cursor.getString(1);
                Long handoutId = cursor.getLong(2);
                String owningId = null;

                String srcTable;

                if ("event".equals(type)) {
                    srcTable = "sessionHandouts";
                    type = "event";

                    QueryResults owners = showDatabase.query("schedules", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(3))}, null, null, null);
                    if (owners.moveToFirst()) {
                        owningId = owners.getString(0);
                    }
                } else if ("document".equals(type)) {
                    srcTable = "documents";
                } else {
                    srcTable = type + "Handouts";

                    QueryResults owners = null;

                    if ("product".equals(type)) {
                        owners = showDatabase.query("products", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(3))}, null, null, null);
                    } else if ("exhibitor".equals(type)) {
                        owners = showDatabase.query("exhibitors", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(3))}, null, null, null);
                    }

                    if (owners != null && owners.moveToFirst()) {
                        owningId = owners.getString(0);
                    }
                }

                // Column 2 here is the same value already held in handoutId.
                QueryResults translation = showDatabase.query(srcTable, new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(2))}, null, null, null);
                if (translation.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("handoutId", translation.getString(0));
                    if (owningId != null) {
                        values.put("owningId", owningId);
                    }
                    values.put("type", type);

                    updateStatements.put(cursor.getLong(0), values);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //Copy all rows to temp, drop, and recreate
        database.execSQL("CREATE TABLE IF NOT EXISTS tempHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        // As with bookmarks, type and handoutId are not copied, so notes whose handout was not
        // found end with both null.
        database.execSQL("INSERT INTO tempHandoutNotes (rowid, notes, handoutPage, synced, date, url, owningId) SELECT rowid, notes, handoutPage, synced, date, url, owningId FROM userHandoutNotes");

        database.execSQL("DROP TABLE IF EXISTS userHandoutNotes");

        database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
        database.execSQL("INSERT INTO userHandoutNotes (rowid, notes, handoutPage, synced, date, url, owningId) SELECT rowid, notes, handoutPage, synced, date, url, owningId FROM tempHandoutNotes");

        database.execSQL("DROP TABLE IF EXISTS tempHandoutNotes");

        for (Long id : updateStatements.keySet()) {
            database.update("userHandoutNotes", updateStatements.get(id), "rowid = ?", new String[]{Long.toString(id)});
        }
    }


    /**
     * Rewrites userMapNotes.placeId from a places rowid to that place's serverId; for example,
     * placeId 7 becomes the serverId of places row 7. Notes whose place is not found end with a
     * null placeId, because the rebuild leaves placeId out of the copy.
     */
    protected void convertMapNoteIds(SQLiteDatabase database, ShowDatabase showDatabase) {
        HashMap<Long, ContentValues> updateStatements = new HashMap<Long, ContentValues>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT rowid, placeId FROM userMapNotes", null);

            while (cursor.moveToNext()) {
                QueryResults results = showDatabase.query("places", new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(1))}, null, null, null);
                if (results.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("placeId", results.getString(0));
                    updateStatements.put(cursor.getLong(0), values);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //Copy all rows to temp, drop, and recreate
        database.execSQL("CREATE TABLE IF NOT EXISTS tempMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId TEXT, x REAL, y REAL, evernoteRef TEXT)");
        // placeId is not copied, which is why the update loop below has to run after this rebuild.
        database.execSQL("INSERT INTO tempMapNotes (rowid, date, notes, x, y, evernoteRef) SELECT rowid, date, notes, x, y, evernoteRef FROM userMapNotes");

        database.execSQL("DROP TABLE IF EXISTS userMapNotes");

        database.execSQL("CREATE TABLE IF NOT EXISTS userMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId TEXT, x REAL, y REAL, evernoteRef TEXT)");
        database.execSQL("INSERT INTO userMapNotes (rowid, date, notes, x, y, evernoteRef) SELECT rowid, date, notes, x, y, evernoteRef FROM tempMapNotes");

        database.execSQL("DROP TABLE IF EXISTS tempMapNotes");

        for (Long id : updateStatements.keySet()) {
            database.update("userMapNotes", updateStatements.get(id), "rowid = ?", new String[]{Long.toString(id)});
        }
    }



    /**
     * Note that this doesn't update goalIds with the serverIds, just grabs a list of which goalIds need to be updated
     */
    protected void mapCompletedGoalIds(SQLiteDatabase database, ShowDatabase showDatabase) {
        // Replaced on each call, so completeTranslation resolves only the goals found by the
        // latest startTranslation.
        goalIndex = new HashMap<Long, String>();

        //Used to map treasureHuntId to serverId
        Map<Long, String> treasureHuntIds = new HashMap<Long, String>();
        // Builds a rowid-to-serverId table for all treasure hunts up front, so each completed goal
        // needs no separate query.
        QueryResults mapping = showDatabase.query("treasureHunts", new String[]{"rowid, serverId"}, null, null, null, null, null);
        while (mapping.moveToNext()) {
            treasureHuntIds.put(mapping.getLong(0), mapping.getString(1));
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT rowid, huntId, goalCode FROM completedGoals", null);

            while (cursor.moveToNext()) {
                String huntId = cursor.getString(1);
                //If huntId is an int, it's actually a rowId and needs to be converted to serverId
                if (Utils.isInteger(huntId)) {
                    huntId = treasureHuntIds.get(Long.parseLong(huntId));
                }
                // The hash input is the hunt serverId, then a constant string, then the goal code.
                // updateCompletedGoalIds compares the result with treasureHuntGoals.codeHash, so
                // any change to this order or input changes which goals match.
                String hash = TreasureHuntFragment.computeSHA1(huntId + "GOAL_CODE_SALT_PLACEHOLDER" + cursor.getString(2));
                goalIndex.put(cursor.getLong(0), hash);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This grabs the matching serverId for each hash found by mapCompletedGoalIds
     */
    protected void updateCompletedGoalIds(Context ctx) {
        for (Long id : goalIndex.keySet()) {
            String hash = goalIndex.get(id);
            // Finds the goal whose codeHash equals the stored hash and writes its serverId into
            // goalId of the same completedGoals row. A hash with no match leaves that row
            // unchanged.
            QueryResults serverIds = FMDatabase.getDatabase(ctx).query("treasureHuntGoals", new String[]{"serverId"}, "codeHash = ?", new String[]{hash}, null, null, null);
            if (serverIds.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("goalId", serverIds.getString(0));

                UserDatabase.getDatabase(ctx).update("completedGoals", cv, "rowid = ?", new String[]{Long.toString(id)});
            }
        }
    }

    /**
     * Fills owningId and type in userDownloads from owningServerId, which holds a show rowid. Rows
     * with a null owningServerId or an unrecognized type are skipped. Unlike the other passes,
     * this table is not rebuilt, so the update writes into its existing columns.
     */
    protected void convertDownloadIds(SQLiteDatabase database, ShowDatabase showDatabase) {
        HashMap<Long, ContentValues> updateStatements = new HashMap<Long, ContentValues>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT rowid, type, owningServerId FROM userDownloads", null);

            while (cursor.moveToNext()) {
                if (cursor.isNull(2)) {
                    continue;
                }

                String table = "";
                String type = cursor.getString(1);

                // Type names match case-insensitively. Video and exhibitorHandout both resolve
                // against exhibitors, and Video is renamed exhibitorVideo. For example, a row of
                // type video with owningServerId 3 gets the serverId of exhibitors row 3 and type
                // exhibitorVideo.
                if (type.equalsIgnoreCase("sessionHandout")) {
                    table = "sessions";
                } else if (type.equalsIgnoreCase("exhibitorHandout") || type.equalsIgnoreCase("Video")) {
                    table = "exhibitors";
                    if (type.equalsIgnoreCase("Video")) type = "exhibitorVideo";
                } else if (type.equalsIgnoreCase("productHandout") || type.equalsIgnoreCase("productVideo")) {
                    table = "products";
                } else if (type.equalsIgnoreCase("document")) {
                    table = "documents";
                } else if (type.equalsIgnoreCase(SyncEngine.localizeString(ctx, "Abstracts", "Abstracts", "Abstracts"))) {
                    table = "abstracts";
                    type = "abstract";
                } else {
                    // Rows of any other type are left untouched.
                    continue;
                }

                // A row is queued only when the owning record is found, so an unmatched rowid
                // leaves the row as it was.
                QueryResults results = showDatabase.query(table, new String[]{"serverId"}, "rowid = ?", new String[]{Long.toString(cursor.getLong(2))}, null, null, null);
                if (results.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("owningId", results.getString(0));
                    values.put("type", type);
                    updateStatements.put(cursor.getLong(0), values);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (Long id : updateStatements.keySet()) {
            database.update("userDownloads", updateStatements.get(id), "rowid = ?", new String[]{Long.toString(id)});
        }
    }
}
