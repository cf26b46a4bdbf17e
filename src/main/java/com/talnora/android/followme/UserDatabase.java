/*
 * Keeps one SQLite file of the user's own data for the current show: schedule and exhibitor
 * bookmarks, visits, notes, handout pages, leads, scans, usage statistics, pending friends and
 * queued activity posts. getDatabase opens the file and caches the handle in static fields, keyed
 * by the abbreviation SyncEngine reports. Each reopen creates any missing tables, adds missing
 * columns and runs one-off data upgrades. Most other methods call getDatabase(ctx) on every use,
 * and they look up names in the show content through FMDatabase. Toggle methods read the current
 * state, then either soft-delete (flag 1, synced 0) or reinstate or insert a row, and then call
 * SyncEngine.userInfoUpdated; logAction and the timing methods append rows to userStatistics.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.PendingFriend;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
public class UserDatabase {
    /**
     * Held only while a handle is opened and set up. The cache check before it and all later reads
     * and writes run without it, so two threads can both see a stale cache and open the file one
     * after the other.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Start times in milliseconds, keyed by action name alone, created lazily by timeAction. Two
     * timings of the same action overlap: the second start overwrites the first, and id and subId
     * do not tell them apart.
     */
    static HashMap<String, Long> sTimedActions;
    /**
     * Shared handle returned by every getDatabase overload. It is replaced when the show
     * abbreviation changes or a forced load is asked for, and cleared by resetDatabase and
     * getShowDatabase.
     */
    static SQLiteDatabase database;
    /**
     * Abbreviation the cached handle was last confirmed for. Null means the cache is invalid, so
     * the next getDatabase call opens the file again and reruns setup.
     */
    static String dbAbbr;

    /**
     * Resolves user.sqlite3 for the current show through ShellUtils and delegates with forceLoad
     * false, so the file is opened only when the cache is empty or belongs to another
     * abbreviation.
     */
    public static SQLiteDatabase getDatabase(Context ctx) {
        ctx = FMApplication.getSafeContext(ctx);
        return getDatabase(ctx, ShellUtils.getDatabasePath(ctx, "user.sqlite3"));
    }

    /**
     * Closes and forgets the cached handle so the next getDatabase opens the file again and reruns
     * table creation and migrations. Nothing happens when no handle is cached, and the lock is not
     * taken here.
     */
    public static void resetDatabase() {
        if(database != null) {
            database.close();
            database = null;
            dbAbbr = null;
        }
    }

    /**
     * Same as the three-argument form with forceLoad false, but the context is first passed
     * through FMApplication.getSafeContext.
     */
    public static SQLiteDatabase getDatabase(Context ctx, File path) {
        return getDatabase(FMApplication.getSafeContext(ctx), path, false);
    }

    /**
     * Checks only that the file is on disk. Unlike getDatabase, which opens with
     * CREATE_IF_NECESSARY, this does not create the file.
     */
    public static boolean hasUserDatabase(Context ctx) {
        return ShellUtils.getDatabasePath(ctx, "user.sqlite3").exists();
    }

    /**
     * Opens the file without write-ahead logging, table creation or migrations, and leaves dbAbbr
     * unchanged. If dbAbbr is null, the next plain getDatabase call still reopens the file and
     * runs the full setup. If opening throws, the exception is reported and whatever handle was
     * cached before is returned, possibly null.
     */
    public static SQLiteDatabase getDatabaseNoUpdate(Context ctx, File path, boolean forceLoad) {
        if (database == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(ctx)) || forceLoad) {
            lock.lock();
            try {

                // Parent folders are made first so CREATE_IF_NECESSARY can create a brand-new file
                // in a show-specific directory.
                if (!path.getParentFile().exists()) {
                    path.getParentFile().mkdirs();
                }

                database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                lock.unlock();
            }
        }
        return database;
    }

    /**
     * Opens the file under the lock in this order: table creation in one transaction, a colour
     * remap on schedule items, probes that add missing columns, and a one-time exhibitor-tag
     * upgrade. A SQLiteException anywhere in setup is printed and sent to Rollbar rather than
     * thrown. dbAbbr is set after the lock is released on every call, even one that reused the
     * cache or failed partway.
     */
    public static SQLiteDatabase getDatabase(Context ctx, File path, boolean forceLoad) {

        // Reopen when there is no handle, no recorded abbreviation, the current abbreviation
        // differs from the recorded one, or the caller forces it. For example, a handle opened for
        // show "abc" is reopened as soon as SyncEngine.abbreviation returns "xyz".
        if (database == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(ctx)) || forceLoad) {
            lock.lock();
            try {

                if (!path.getParentFile().exists()) {
                    path.getParentFile().mkdirs();
                }

                // Read-write, created if absent, with write-ahead logging, and without localized
                // collators, so text comparison relies on the NOCASE collations declared on
                // columns.
                database = SQLiteDatabase
                        .openDatabase(
                                path.getAbsolutePath(),
                                null,
                                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // The CREATE TABLE IF NOT EXISTS statements commit together. They never alter
                // tables that already exist, which is why older files need the column probes
                // further down.
                database.beginTransaction();

                // The current userScheduleItems layout already includes every column the later
                // probes check for, so on a fresh file those probes find the columns and alter
                // nothing.
                database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE NOCASE, location TEXT COLLATE NOCASE, color INTEGER, duration REAL, isFromServer INTEGER, date REAL, isExternal INTEGER, scheduleServerId TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, isDeleted INTEGER, prepopulated INTEGER, exhibitorServerId TEXT COLLATE NOCASE, serverId INTEGER, synced INT, exported INT, calendarEventId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, hasVisited INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorVisits (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userDownloads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL, preloaded TEXT, status INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT COLLATE NOCASE, encryptedAsJson TEXT, shareSchedule INT, timeStamp INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friendRequests(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, profileThumbUrl TEXT, key TEXT, ignored INTEGER, attendeeId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, read INTEGER, fromAttendeeId TEXT, date REAL, serverId TEXT, fromExhibitorId TEXT, message TEXT, subject TEXT, meetingId TEXT, deleted INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friendScheduleItems(rowId INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER, name TEXT, color TEXT, notes TEXT, duration REAL, isFromServer INTEGER, date REAL, isDeleted INTEGER, location TEXT, exhibitorId INTEGER, serverId INTEGER, isExternal INTEGER, scheduleServerId TEXT, friendId INTEGER, exhibitorServerId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS completedGoals (rowid INTEGER PRIMARY KEY AUTOINCREMENT, huntId TEXT, goalCode TEXT, goalId TEXT, date REAL, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_responses (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyServerId TEXT, otherId TEXT, date REAL, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_response_answers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyId TEXT, questionId INTEGER, value TEXT, speakerId INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAssets(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userReadAlerts(rowid INTEGER PRIMARY KEY AUTOINCREMENT, alertServerId TEXT, read INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userNotes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, linkedName TEXT, notes TEXT, linkedId TEXT, noteType TEXT, synced INT, date REAL, evernoteRef TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocuments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, orderId TEXT, productId TEXT, state TEXT, purchaseTime TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, documentServerId TEXT, isDeleted INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDownloads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, serverId TEXT, url TEXT, name TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS leads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, date REAL, email TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS registrants(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetings(rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, name TEXT, boothServerId TEXT, synced INTEGER , duration REAL, location TEXT, date TEXT, serverId TEXT, exhibitorServerId TEXT, attendeeId TEXT, notes TEXT, topic TEXT, hidden INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingResponses(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId INTEGER, response INTEGER, comment TEXT, date TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingAttendees(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingServerId TEXT, pictureUrl TEXT, accepted INTEGER, attendeeId TEXT, name TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, serverId TEXT, staff INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingComments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, attendeeId TEXT, text TEXT, meetingServerId TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userScannedCodes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fullUri TEXT, date REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT, synced INTEGER, deleted INTEGER, isFromServer INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPersonTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, personServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractVisits(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userFlaggedPhotos(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, scheduleId TEXT, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS triggeredGeofencedAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, serverId TEXT, read INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS triggeredBeaconAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, triggerDate TEXT, serverId TEXT, read INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userLocations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, x REAL, placeServerId TEXT COLLATE NOCASE, y REAL, accuracy REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId TEXT, url TEXT, owningId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId TEXT, x REAL, y REAL, evernoteRef TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userProductBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER )");
                database.execSQL("CREATE TABLE IF NOT EXISTS userGlobalActivityPosts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, imageData TEXT, date INT, syncing INTEGER)");
                // serverId is UNIQUE here, so a plain insert of an activity whose serverId is
                // already stored fails rather than adding a second row.
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT UNIQUE, activityJson TEXT )");
                database.execSQL("CREATE TABLE IF NOT EXISTS userGlobalActivityComments (rowid INTEGER PRIMARY KEY AUTOINCREMENT, ga_id TEXT, message TEXT, date INT, syncing INTEGER)");
                // serverId is UNIQUE here as well, so each conversation id is stored at most once.
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityConversations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT UNIQUE, messageJson TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityMessageFlags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, cm_id TEXT, syncing INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityLikes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, ga_id TEXT, action TEXT, syncing INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS personalActivities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, action TEXT, message TEXT, imageUrl TEXT, date REAL, lastUpdated REAL, fromId TEXT, fromName TEXT, fromImageUrl TEXT, fromLink TEXT, objectType TEXT, objectId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingRequests (rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId TEXT, jsonRequest TEXT, origSeq INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingObjects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, clientId TEXT,conversationId TEXT, subject TEXT, description TEXT, location TEXT, start INT, duration REAL, lastUpdated INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingParticipants (rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingObjectId INT, participantObjectId TEXT, type TEXT, status TEXT, initiator INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS conversationMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, conversationId TEXT, serverId TEXT, authorId TEXT, authorType TEXT, sentOn REAL, approved INT, action TEXT, message TEXT, inModeration INT, deleted INT, lastUpdated INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userSlideAnnotations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, slideId TEXT, toolType INT, pathData TEXT, sortOrder INT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userSlideData (rowid INTEGER PRIMARY KEY AUTOINCREMENT, slideId TEXT, presentationId TEXT, notes TEXT, favorite INT, serverUrl TEXT, date REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS pendingFriends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, friendToken TEXT, firstName TEXT, lastName TEXT, mdsId TEXT, fmId TEXT, date REAL)");

                // Commit point for the schema. Everything after endTransaction runs outside a
                // transaction, so each UPDATE and ALTER is committed as it runs.
                database.setTransactionSuccessful();
                database.endTransaction();

                // Update color
                Cursor blue = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = ?", new String[] { "12607520" });
                // The second pass selects 8384, not the 8385 written here, so rows changed by this
                // pass are not picked up again by the next one.
                while (blue.moveToNext()) {
                    database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] { Integer.toString(8385), blue.getString(0) });
                }
                blue.close();

                // Second remap: rows stored with 8384 are rewritten to 12607521, the same value
                // bookmark() uses for new schedule items.
                Cursor gold = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = ?", new String[] { "8384" });
                while (gold.moveToNext()) {
                    database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] { Integer.toString(12607521), gold.getString(0) });
                }
                gold.close();

                // Probe pattern used below: selecting a column that does not exist throws, and the
                // catch adds it. Each probe is independent, so a file missing several columns gets
                // all of them in a single open. This first probe catches only SQLiteException; the
                // later ones catch any Exception.
                try {
                    Cursor c = database.rawQuery("SELECT exported, calendarEventId FROM userScheduleItems", null);
                    c.close();
                } catch (SQLiteException e) {
                    // Both columns are added together, keyed on the single probe that selects
                    // both.
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN exported INT");
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN calendarEventId TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT subId FROM userStatistics LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userStatistics ADD COLUMN subId TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT location FROM userScheduleItems LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN location TEXT");
                }
                try {
                    Cursor c = database.rawQuery("SELECT q1 FROM userScheduleRatings LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q1 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q2 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q3 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q4 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q5 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN comments TEXT");
                }

                // Keyed only on userScheduleItems.serverId, yet it also adds synced to
                // userExhibitorTags. That column is added only when the schedule table lacks
                // serverId.
                try {
                    Cursor c = database.rawQuery("SELECT serverId FROM userScheduleItems LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN serverId INTEGER");
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN synced INTEGER");
                    database.execSQL("ALTER TABLE userExhibitorTags ADD COLUMN synced INTEGER");
                }
                try {
                    Cursor c = database.rawQuery("SELECT synced FROM meetingResponses LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetingResponses ADD COLUMN synced INTEGER");
                }
                try {
                    Cursor c = database.rawQuery("SELECT meetingId FROM userMessages LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userMessages ADD COLUMN meetingId TEXT");
                }
                try {
                    Cursor c = database.rawQuery("SELECT hidden FROM meetings LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetings ADD COLUMN hidden INTEGER");
                }
                try {
                    Cursor c = database.rawQuery("SELECT staff FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN staff INTEGER");
                }
                try {
                    Cursor c = database.rawQuery("SELECT phone FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN phone TEXT");
                }
                try {
                    Cursor c = database.rawQuery("SELECT title FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN title TEXT");
                }
                try {
                    Cursor c = database.rawQuery("SELECT company FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN company TEXT");
                }
                try {
                    Cursor c = database.rawQuery("SELECT email FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN email TEXT");
                }

                // Two columns are added when speakerId is missing. speakerId is added here as
                // TEXT.
                try {
                    Cursor c = database.rawQuery("SELECT speakerId FROM survey_response_answers LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN speakerId TEXT");
                    database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN surveyServerId TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT synced FROM userNotes LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN synced INTEGER");
                }

                try {
                    Cursor c = database.rawQuery("SELECT date FROM userNotes LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    // Added as TEXT here, while a freshly created userNotes declares date as REAL.
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN date TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT preloaded FROM userDownloads LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userDownloads ADD COLUMN preloaded TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT synced FROM userAbstractTags limit 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN synced INTEGER");
                }

                try {
                    Cursor c = database.rawQuery("SELECT deleted FROM userAbstractTags limit 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN deleted INTEGER");
                }

                try {
                    Cursor c = database
                            .rawQuery("SELECT isFromServer FROM userAbstractTags limit 1", null);
                    c.close();
                } catch (Exception e) {
                    database
                            .execSQL("ALTER TABLE userAbstractTags ADD COLUMN isFromServer INTEGER");
                }

                // The CREATE statement for friends has neither facebookProfile nor
                // linkedinProfile, so on a new file this probe and the next one each run their
                // ALTER once; after that the probes find the columns.
                try {
                    Cursor c = database.rawQuery("SELECT facebookProfile FROM friends LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE friends ADD COLUMN facebookProfile TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT linkedinProfile FROM friends LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE friends ADD COLUMN linkedinProfile TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT deleted FROM userMessages LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userMessages ADD COLUMN deleted INTEGER");
                }

                // If synced is missing, all five tag columns are added, including personServerId
                // with NOCASE collation.
                try {
                    Cursor c = database.rawQuery("SELECT synced FROM userPersonTags LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN synced INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isExternal INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isFromServer INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isDeleted INTEGER");
                    database.execSQL("ALTER TABLE userPersonTags ADD COLUMN personServerId TEXT COLLATE NOCASE");
                }

                // A friends table without encryptedAsJson is treated as the old layout. Its rows,
                // and friendCustomFields, are dropped rather than migrated. The recreated table
                // again lacks facebookProfile and linkedinProfile until the probes above run on
                // the next reopen.
                try {
                    Cursor c = database.rawQuery("SELECT encryptedAsJson FROM friends LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    // Old friends schema: drop it and recreate the current one
                    database.execSQL("DROP TABLE IF EXISTS friends");
                    database.execSQL("DROP TABLE IF EXISTS friendCustomFields");

                    database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT COLLATE NOCASE, encryptedAsJson TEXT, shareSchedule INT, timeStamp INT)");
                }

                try {
                    Cursor c = database.rawQuery("SELECT evernoteRef FROM userNotes LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN evernoteRef TEXT");
                }

                try {
                    Cursor c = database.rawQuery("SELECT evernoteRef FROM userMapNotes LIMIT 1", null);
                    c.close();
                } catch (Exception e) {
                    database.execSQL("ALTER TABLE userMapNotes ADD COLUMN evernoteRef TEXT");
                }

                // Same probe as above, but the cursor is closed in finally whether or not the
                // select succeeded.
                Cursor prepopulated = null;
                try {
                    prepopulated = database.rawQuery("SELECT prepopulated FROM userScheduleItems LIMIT 1", null);
                } catch (Exception ex) {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN prepopulated INTEGER");
                } finally {
                    if (prepopulated != null) {
                        prepopulated.close();
                    }
                }

                Cursor status = null;
                try {
                    status = database.rawQuery("SELECT status FROM userDownloads LIMIT 1", null);
                } catch (Exception ex) {
                    database.execSQL("ALTER TABLE userDownloads ADD COLUMN status INTEGER");
                } finally {
                    if (status != null) {
                        status.close();
                    }
                }

                // One-time upgrade, guarded by tagUpgradeCompleted in the USER_DB preferences and
                // skipped while no show database is available. Old tags held an exhibitor rowid in
                // exhibitorServerId. Each one is rewritten as a new tag row holding the
                // exhibitor's serverId, and the old row is soft-deleted.
                SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "USER_DB", 0);

                if (!prefs.getBoolean("tagUpgradeCompleted", false) && FMDatabase.getDatabase(ctx) != null) {

                    ShowDatabase showDatabase = FMDatabase.getDatabase(ctx);

                    // Only rows with isDeleted <> 1 are converted. In SQL a NULL isDeleted makes
                    // that test unknown, so rows with NULL are skipped.
                    Cursor exhibitorTagsToUpdate = database.rawQuery("SELECT exhibitorServerId, rowid FROM userExhibitorTags WHERE isDeleted <> 1", null);
                    while (exhibitorTagsToUpdate.moveToNext()) {
                        String oldRowId = exhibitorTagsToUpdate.getString(0);

                        QueryResults newExhibitorTag = showDatabase.rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[]{oldRowId});

                        // A tag whose stored value matches no exhibitor rowid is left as it is.
                        // Example: a tag holding "17" whose exhibitor row 17 has serverId "E-9"
                        // becomes a new row with "E-9", and the old row is marked deleted.
                        if (newExhibitorTag.moveToFirst()) {
                            database.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[]{newExhibitorTag.getString(0), "0"});
                            database.execSQL("UPDATE userExhibitorTags SET isDeleted = 1 WHERE rowid = ?", new String[]{Long.toString(exhibitorTagsToUpdate.getLong(1))});
                        }
                    }
                    exhibitorTagsToUpdate.close();
                    SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "USER_DB", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // The flag is written only after the loop finishes. If the loop throws, the
                    // catch below skips this, so the upgrade runs again on the next reopen.
                    editor.putBoolean("tagUpgradeCompleted", true);
                    editor.commit();
                }
            } catch (SQLiteException sqlcode) {
                sqlcode.printStackTrace();
                Rollbar.reportException(sqlcode);
            } finally {
                lock.unlock();
            }
        }


        // Recorded outside the lock, so the cache counts as valid for the current show even when
        // setup above failed partway.
        dbAbbr = SyncEngine.abbreviation(ctx);

        return database;

    }

    /**
     * True when at least one flag row has this exact url.
     */
    public static boolean isPhotoFlagged(Context ctx, String url) {
        return queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] { url });
    }

    /**
     * Inserts with no check for an existing row. Flagging the same url twice leaves two rows, and
     * isPhotoFlagged is still true.
     */
    public static void flagPhoto(Context ctx, String url) {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        getDatabase(ctx).insert("userFlaggedPhotos", null, cv);
    }

    /**
     * An abstract counts as bookmarked when any row for it has deleted NULL or 0, matching how
     * addAbstractBookmark inserts rows without setting deleted.
     */
    public static boolean isAbstractBookmarked(Context ctx, String abstractId) {
        return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ? AND (deleted IS NULL or deleted = 0)", new String[]{ abstractId });
    }

    /**
     * Errors are printed and swallowed, so a failure returns whatever ids were read before it,
     * possibly none.
     */
    public static List<String> getBookmarkedAbstractIds(Context ctx) {
        Cursor c = null;
        List<String> bookmarked = new ArrayList<>();

        try {
            c = getDatabase(ctx).rawQuery("SELECT serverId FROM userAbstractTags WHERE (deleted IS NULL or deleted = 0)", null);

            while (c.moveToNext()) {
                bookmarked.add(c.getString(0));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return bookmarked;
    }

    /**
     * Looks up the abstract's name in the show database first. The name may be null when the
     * abstract is unknown.
     */
    public static void toggleAbstractBookmark(Context ctx, String serverId) {
        toggleAbstractBookmark(ctx, getAbstractName(ctx, serverId), serverId);
    }

    /**
     * Decides by isAbstractBookmarked, flips the state, then tells SyncEngine that user data
     * changed.
     */
    public static void toggleAbstractBookmark(Context ctx, String name, String abstractId) {
        if(isAbstractBookmarked(ctx, abstractId)) {
            removeAbstractBookmark(ctx, abstractId);
        } else {
            addAbstractBookmark(ctx, name, abstractId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Returns the name of the first matching abstract, or null when none matches.
     */
    public static String getAbstractName(Context ctx, String abstractId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM abstracts WHERE serverId = ?", new String[]{ abstractId });

        String name = null;

        if(c.moveToFirst()) {
            name = c.getString(0);
        }

        return name;
    }

    /**
     * Adds without a toggle check and without calling SyncEngine.userInfoUpdated, unlike
     * toggleAbstractBookmark.
     */
    public static void addAbstractBoomark(Context ctx, String abstractId) {
        addAbstractBookmark(ctx, getAbstractName(ctx, abstractId), abstractId);
    }

    /**
     * Reuses any row for this abstract, including a soft-deleted one: it clears deleted, resets
     * synced to 0 and refreshes the name. A new row gets only name and serverId, leaving deleted
     * and synced NULL; NULL deleted still counts as bookmarked.
     */
    private static void addAbstractBookmark(Context ctx, String name, String abstractId) {
        logAction(ctx, "Added abstract bookmark", abstractId);
        SQLiteDatabase db = getDatabase(ctx);

        Cursor c = db.rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[]{ abstractId });
        if(c.moveToFirst()) {
            db.execSQL("UPDATE userAbstractTags SET deleted = 0, synced = 0, name = ? WHERE serverId = ?", new String[]{ name, abstractId });
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("serverId", abstractId);
            db.insert("userAbstractTags", null, values);
        }
        c.close();
    }

    /**
     * Flags every row for this abstract deleted with synced 0 instead of deleting it, so the
     * removal can be sent on the next sync.
     */
    private static void removeAbstractBookmark(Context ctx, String abstractId) {
        logAction(ctx, "Removed abstract bookmark", abstractId);
        SQLiteDatabase db = getDatabase(ctx);

        db.execSQL("UPDATE userAbstractTags SET deleted = 1, synced = 0 WHERE serverId = ?", new String[]{ abstractId });
    }

    /**
     * Stores every scan with the current time in whole seconds and the full scanned text. For
     * codes that start with the show abbreviation, a display label is also stored in type: the
     * name of the linked item from the show database, or else the URI host with its first letter
     * capitalised. Codes from other sources are stored without a type.
     */
    public static void saveQRCode(Context ctx, String scannedCode) {
        ContentValues cv = new ContentValues();
        Uri uri = Uri.parse(scannedCode);
        String currentDate = Long.toString(new Date().getTime() / 1000);
        cv.put("date", currentDate);
        cv.put("fullUri", scannedCode);

        // The host picks the show table, and a query parameter supplies the key. For example, a
        // code with host product and query product=42 looks up products.name where serverId =
        // '42'.
        if(scannedCode.startsWith(SyncEngine.abbreviation(ctx))) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            String query = uri.getQuery();

            String uriHost = uri.getHost();

            if(query != null) {
                // Splits into key/value pairs and URL-decodes each value. "a=1&b" gives {a: "1",
                // b: null}, and for "a=x=y" only "x" is kept, because only the first two parts of
                // the split are used.
                String[] ss = query.split("&");
                for(String s : ss) {
                    String[] pparts = s.split("=");
                    if(pparts.length > 1) {
                        parameters.put(pparts[0], Uri.decode(pparts[1]));
                    } else {
                        parameters.put(pparts[0], null);
                    }
                }

                QueryResults c = null;

                if(uriHost.equals("exhibitor")) {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{ parameters.get("exhibitor") });
                } else if (uriHost.equals("product")) {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[]{ parameters.get("product") });
                } else if (uriHost.equals("video")) {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE permalink = ?", new String[]{ parameters.get("url") });
                } else if (uriHost.equals("qrLead")) {
                    if(parameters.containsKey("handout")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorHandouts WHERE serverId = ?", new String[]{ parameters.get("handout") });
                    } else if(parameters.containsKey("video")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE serverid = ?", new String[] { parameters.get("video")} );
                    } else if (parameters.containsKey("product")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[]{ parameters.get("product") });
                    } else if (parameters.containsKey("exhibitor")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{ parameters.get("exhibitor") });
                    }
                } else if (uriHost.equals("event")) {
                    // The event parameter is a schedules rowId, joined to sessions to get the
                    // session title.
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules, sessions WHERE schedules.sessionId = sessions.rowId AND schedules.rowId = ?", new String[]{ parameters.get("event") });
                }

                if(c != null && c.moveToFirst()) {
                    cv.put("type", c.getString(0));
                }
            }

            // The fallback also covers codes with no query string and lookups that found nothing.
            // Example: host "video" with no matching row gives "Video".
            if(!cv.containsKey("type")) {
                cv.put("type", uriHost.substring(0, 1).toUpperCase() + uriHost.substring(1));
            }
        }
        getDatabase(ctx).insert("userScannedCodes", null, cv);
    }

    /**
     * Exact match on the full scanned text. No normalisation is done, so a code that differs in
     * case or parameter order counts as not scanned.
     */
    public static boolean isQRCodeScanned(Context ctx, String scannedCode) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userScannedCodes WHERE fullUri = ?", new String[]{scannedCode});
        if(c.moveToFirst()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Refreshes schedule items linked to a server event from the show's events table: it copies
     * title, date and duration but not location. Items whose event no longer exists are deleted
     * outright rather than soft-deleted.
     */
    public static void updateBookmarks(Context ctx) {
        SQLiteDatabase db = getDatabase(ctx);

        Cursor c = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND scheduleServerId != ''", null);
        while (c.moveToNext()) {
            QueryResults session = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, date, duration, locationDescription FROM events WHERE serverId = ?", new String[] { c.getString(1) });
            if(session.moveToFirst()) {
                db.execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ? WHERE rowid = ?", new String[] { session.getString(0), Long.toString(session.getLong(1)), session.getString(2), c.getString(0) });
            } else {
                db.delete("userScheduleItems", "rowId = ?", new String[] { c.getString(0) });
            }
        }

        c.close();

    }

    /**
     * The event's allowAddToSchedule value decides the outcome: 0 shows a dialog and writes
     * nothing; any positive value adds the item, and 2 also shows a toast saying registration is
     * required. An existing row is only reinstated (isDeleted 0, synced 0) and keeps its stored
     * name, date and location.
     */
    static void bookmark(Context ctx, String scheduleId, String name, Date date, double duration, String location) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM events WHERE serverId = ?", new String[] { scheduleId });
        c.moveToFirst();
        if(c.getInt(0) > 0) {
            if(c.getInt(0) == 2) {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "addWarningMessage", "We have added this %%event%% to your schedule, but it requires registration."), Toast.LENGTH_LONG).show();
            }
            // Fixed colour for new items, the same value the second colour remap in getDatabase
            // writes.
            Integer color = 12607521;

            Cursor existing = getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { scheduleId });
            if(existing.moveToFirst()) {
                getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 0, synced = 0 WHERE scheduleServerId = ?", new String[] { scheduleId });
            } else {
                // The date is stored in seconds. date.getTime() / 1000 is whole-number division
                // before the conversion to double, so 1500 ms is stored as "1.0". duration arrives
                // here already truncated by toggleEventBookmark.
                getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color, isDeleted, location) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[] { scheduleId, name, Double.toString(date.getTime() / 1000), Double.toString(duration), Integer.toString(color), "0", location });
            }

            logAction(ctx, "Added Event to Schedule", scheduleId);
        } else {
            new AlertDialog.Builder(ctx).setMessage(SyncEngine.localizeString(ctx, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen."))
                    .setTitle(SyncEngine.localizeString(ctx, "Unable to add to your schedule"))
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Soft-deletes every tag for this person and resets synced so the removal is sent. No
     * SyncEngine call here; togglePersonBookmark makes it.
     */
    public static void removePersonBookmark(Context ctx, String serverId) {
        getDatabase(ctx).execSQL("UPDATE userPersonTags SET isDeleted = 1, synced = 0 WHERE personServerId = ?", new String[] { serverId });
        logAction(ctx, "Remove Attendee Bookmark", serverId);
    }

    /**
     * Only an active row counts as a match. A person whose earlier tag was soft-deleted gets a
     * fresh inserted row, and the deleted one is left in place. Failures are reported silently,
     * and the action is logged either way.
     */
    public static void addPersonBookmark(Context ctx, String serverId) {
        Cursor c = null;
        try {
            c = getDatabase(ctx).rawQuery("SELECT rowid FROM userPersonTags WHERE personServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { serverId });
            if(c.moveToFirst()) {
                getDatabase(ctx).execSQL("UPDATE userPersonTags SET isDeleted = 0, synced = 0 WHERE personServerId = ?", new String[]{ serverId });
            } else {
                getDatabase(ctx).execSQL("INSERT INTO userPersonTags (personServerId, isDeleted) VALUES (?, ?)", new String[]{ serverId, "0" });
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        logAction(ctx, "Add Attendee Bookmark", serverId);
    }

    /**
     * Returns false both when no active tag exists and when the query fails.
     */
    public static boolean isPersonBookmarked(Context ctx, String personId) {
        Cursor c = null;

        try {
            c = getDatabase(ctx).rawQuery("SELECT rowid FROM userPersonTags WHERE personServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { personId });
            return c.getCount() > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    public static void togglePersonBookmark(Context ctx, String serverId) {
        if(isPersonBookmarked(ctx, serverId)) {
            removePersonBookmark(ctx, serverId);
        } else {
            addPersonBookmark(ctx, serverId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Records a purchase as a new row every time. state and purchaseTime go into TEXT columns, so
     * they are stored under that column affinity.
     */
    public static void addPremiumDocument(Context ctx, String orderId, String productId, int state, long purchaseTime) {
        ContentValues values = new ContentValues();
        values.put("orderId", orderId);
        values.put("productId", productId);
        values.put("state", Integer.valueOf(state));
        values.put("purchaseTime", Long.valueOf(purchaseTime));

        getDatabase(ctx).insert("userPremiumDocuments", null, values);
    }

    /**
     * Soft-deletes by event serverId and logs the removal. The caller is expected to notify
     * SyncEngine.
     */
    static void removeEventBookmark(Context ctx, String eventId) {
        getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new String[] { eventId });
        logAction(ctx, "Removed Event from Schedule", eventId);
    }

    /**
     * True unless allowAddToSchedule is 0, so 1 and 2 both allow bookmarking. canUnbookmarkEvent
     * runs the same query and test.
     */
    public static boolean canBookmarkEvent(Context ctx, String eventId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM events WHERE serverId = ?", new String[] { eventId });
        c.moveToFirst();
        boolean result = true;

        if(c.getInt(0) == 0) {
            result = false;
        }

        return result;
    }

    public static boolean canUnbookmarkEvent(Context ctx, String eventId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM events WHERE serverId = ?", new String[] { eventId });
        c.moveToFirst();
        boolean result = true;

        if(c.getInt(0) == 0) {
            result = false;
        }

        return result;
    }

    /**
     * Loads the event through CoreAppsDatabase, flips its bookmark, reloads the dashboard and
     * notifies SyncEngine. Any failure, including a missing event, is reported silently and
     * nothing else happens.
     */
    public static void toggleEventBookmark(Context ctx, String eventId) {
        try {
            Event event = CoreAppsDatabase.getInstance(ctx).load(Event.class, "serverId = ?", new String[]{ eventId });

            if (isEventBookmarked(ctx, eventId)) {
                removeEventBookmark(ctx, event.serverId);
            } else {
                // event.duration.intValue() drops the fraction before widening back to double, so
                // a duration of 1.75 is stored as 1.0.
                bookmark(ctx, event.serverId, event.title, event.date, event.duration.intValue(), event.locationDescription);
            }


            ScreenRendererActivity.reloadDashboard(ctx);
            SyncEngine.userInfoUpdated(ctx);
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Looks at the first matching row only. getInt on a NULL isDeleted returns 0, so an item
     * inserted without that flag counts as bookmarked.
     */
    public static boolean isEventBookmarked(Context ctx, String eventId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT isDeleted FROM userScheduleItems WHERE scheduleServerId = ? LIMIT 1", new String[] { eventId });
        boolean bookmarked = false;
        if (c.moveToFirst()) {
            if (c.getInt(0) != 1) {
                bookmarked = true;
            }
        }
        c.close();
        return bookmarked;
    }

    public static List<String> getBookmarkedEventIds(Context ctx){
        List<String> sessionBookmarkIds = new ArrayList<String>();
        Cursor sessionBookmarks = null;
        try {
            // NULL isDeleted is excluded here, so an item that isEventBookmarked treats as
            // bookmarked can be missing from this list.
            sessionBookmarks = getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
            while (sessionBookmarks.moveToNext()) {
                sessionBookmarkIds.add(sessionBookmarks.getString(0));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (sessionBookmarks != null) {
                sessionBookmarks.close();
            }
        }
        return sessionBookmarkIds;
    }

    /**
     * Maps the show-database rowid to the document serverId, then flips the tag on that serverId
     * and notifies SyncEngine.
     */
    public static void toggleDocumentBookmark(Context ctx, long documentId) {
        if(isDocumentBookmarked(ctx, documentId)) {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
            c.moveToFirst();
            removeDocumentBookmark(ctx, c.getString(0));
        } else {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
            c.moveToFirst();
            bookmarkDocument(ctx, c.getString(0));
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Takes a show-database exhibitor rowid, maps it to its serverId, and then checks for an
     * active tag. It returns false when no exhibitor has that rowid.
     */
    public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
        QueryResults e = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] { Long.toString(exhibitorId) });
        if(e.moveToFirst()) {
            Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { e.getString(0)} );
            boolean hasResults = c.getCount() > 0;
            c.close();
            return hasResults;
        }
        return false;
    }

    /**
     * GROUP BY returns one row per exhibitor serverId, so each bookmarked exhibitor appears once
     * even with several tag rows. A group's count is at least 1, so the count test keeps every
     * group.
     */
    public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
        ArrayList<String> bookmarked = new ArrayList<String>();
        Cursor c = getDatabase(ctx).rawQuery("SELECT count(rowid) as tagCount, exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NULL or isDeleted = 0 GROUP BY exhibitorServerId", null);
        while(c.moveToNext()) {
            if(c.getLong(0) > 0) {
                bookmarked.add(c.getString(1));
            }
        }
        c.close();

        return bookmarked;
    }

    /**
     * Soft-deletes all tags for the exhibitor and resets synced so the removal is sent on the next
     * sync.
     */
    static void removeExhibitorBookmark(Context ctx, String exhibitorId) {
        getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorId });
        logAction(ctx, "Untagged Exhibitor", exhibitorId);
    }

    static void removeExhibitorVisited(Context ctx, String exhibitorServerId) {
        getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorServerId });
        logAction(ctx, "Unvisit Exhibitor", exhibitorServerId);
    }

    /**
     * Uses the String overload, which checks for an active tag by serverId directly.
     */
    public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
        if(isExhibitorBookmarked(ctx, exhibitorServerId)) {
            removeExhibitorBookmark(ctx, exhibitorServerId);
        } else {
            bookmarkExhibitor(ctx, exhibitorServerId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Maps the document rowid to its serverId, then checks for a tag whose isDeleted is NULL or 0.
     */
    public static boolean isDocumentBookmarked(Context ctx, long documentId) {
        QueryResults e = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
        e.moveToFirst();
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{e.getString(0)});
        boolean has = c.getCount() > 0;
        c.close();
        return has;
    }

    /**
     * Only an active tag counts as a match, so re-adding after removal inserts a new row with
     * isDeleted NULL. synced is not set on either path.
     */
    public static void bookmarkDocument(Context ctx, String serverId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted = 0 OR isDeleted IS NULL)", new String[]{serverId});
        if (c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("isDeleted", "0");
            getDatabase(ctx).update("userPremiumDocTags", values, "rowid = ?", new String[]{c.getString(0)});
        } else {
            ContentValues values = new ContentValues();
            values.put("documentServerId", serverId);
            getDatabase(ctx).insert("userPremiumDocTags", null, values);
        }
        c.close();
        logAction(ctx, "Tagged Premium Document", serverId);
    }

    /**
     * Sets isDeleted only. synced is left unchanged here, unlike the other remove methods.
     */
    public static void removeDocumentBookmark(Context ctx, String serverId) {
        getDatabase(ctx).execSQL("UPDATE userPremiumDocTags SET isDeleted = 1 WHERE documentServerId = ?", new String[]{serverId});
        logAction(ctx, "Untagged Premium Document", serverId);
    }

    public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId) {
        if(isExhibitorVisited(ctx, exhibitorServerId)) {
            removeExhibitorVisited(ctx, exhibitorServerId);
        } else {
            visitExhibitor(ctx, exhibitorServerId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    public static boolean isExhibitorBookmarked(Context ctx, String exhibitorServerId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { exhibitorServerId });
        boolean has = c.getCount() > 0;
        c.close();
        return has;
    }

    /**
     * Requires a non-NULL isDeleted other than 1. visitExhibitor always writes "0", so rows it
     * creates or reinstates qualify.
     */
    public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted IS NOT NULL AND isDeleted <> 1", new String[] { exhibitorServerId });
        if(c.moveToFirst()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * A new tag stores hasVisited 0 and isDeleted 0 and leaves synced NULL.
     */
    static void bookmarkExhibitor(Context ctx, String exhibitorId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{exhibitorId});
        if (c.moveToFirst()) {
            getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 0, synced = 0 WHERE rowid = ?", new String[] { c.getString(0) });
        } else {
            getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited, isDeleted) VALUES (?, ?, ?)", new String[]{exhibitorId, "0", "0"});
        }
        c.close();
        logAction(ctx, "Tagged Exhibitor", exhibitorId);
    }

    /**
     * Reuses any existing row, deleted or not, setting isDeleted 0 and synced 0. Otherwise it
     * inserts with isDeleted 0, so isExhibitorVisited sees it.
     */
    static void visitExhibitor(Context ctx, String exhibitorId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] { exhibitorId });
        if(c.moveToFirst()) {
            c.close();
            getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 0, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorId });
        } else {
            c.close();
            getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] { exhibitorId, "0" });
        }
        c.close();
        logAction(ctx, "Visited Exhibitor", exhibitorId);
    }

    public static List<String> getBookmarkedExhibitorIds(Context ctx){
        List<String> exhibitorBookmarkIds = new ArrayList<String>();
        Cursor exhibitorBookmarks = null;
        try {
            // NULL isDeleted is excluded here, whereas isExhibitorBookmarked and
            // getBookmarkedExhibitors count NULL as bookmarked.
            exhibitorBookmarks = getDatabase(ctx).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
            while (exhibitorBookmarks.moveToNext()) {
                exhibitorBookmarkIds.add(exhibitorBookmarks.getString(0));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (exhibitorBookmarks != null) {
                exhibitorBookmarks.close();
            }
        }
        return exhibitorBookmarkIds;
    }


    /**
     * Every note with a linkedId, whatever its evernoteRef.
     */
    public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
        return fetchAllNoteLinkedIds(ctx, false, false);
    }

    /**
     * Filtered by evernoteRef: true keeps notes with an evernoteRef, false keeps notes without
     * one.
     */
    public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx, boolean evernotes) {
        return fetchAllNoteLinkedIds(ctx, evernotes, true);
    }

    /**
     * With filterEvernotes false, evernotes is ignored. Ids shared by several notes are returned
     * once per note, and empty ids are skipped.
     */
    public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx, boolean evernotes, boolean filterEvernotes) {
        ArrayList<String> linkedIds = new ArrayList<String>();

        String evernoteClause = "";
        if (filterEvernotes) {
            // Appended after the trailing space of the base query, giving for example "... WHERE
            // linkedId IS NOT NULL AND evernoteRef IS NULL".
            evernoteClause = "AND evernoteRef "
                    + (evernotes ? "IS NOT NULL" : "IS NULL");
        }

        Cursor c = getDatabase(ctx).rawQuery("SELECT linkedId, notes, evernoteRef FROM userNotes WHERE linkedId IS NOT NULL "+ evernoteClause, null);
        while(c.moveToNext()) {
            if(!c.isNull(0) && c.getString(0).length() >= 1) {
                linkedIds.add(c.getString(0));
            }

        }
        c.close();

        return linkedIds;
    }

    /**
     * Keeps only linked ids that are also exhibitor serverIds in the show database. Other note
     * targets, such as maps or handouts, drop out.
     */
    public static ArrayList<String> getExhibitorsWithNotes(Context ctx,
            boolean evernotes) {
        ArrayList<String> annotated = new ArrayList<String>();
        ArrayList<String> ids = fetchAllNoteLinkedIds(ctx, evernotes);
        int idCount = ids.size();
        String placeholderString = "";
        // One placeholder per id. Three ids give "?,?,?", and no ids leave the string empty, so
        // the show database is not queried.
        for (int i = 0; i < idCount; i++) {
            placeholderString += (placeholderString.length() > 0 ? ",?" : "?");
        }

        if (placeholderString.length() > 0) {
            QueryResults serverId = FMDatabase
                    .getDatabase(ctx)
                    .rawQuery(
                            "SELECT serverId FROM exhibitors WHERE serverId IN ("
                                    + placeholderString + ")",
                            ids.toArray(new String[idCount]));
            while (serverId.moveToNext()) {
                annotated.add(serverId.getString(0));
            }
        }

        return annotated;
    }

    public static void logAction(Context ctx, String action) {
        logAction(ctx, action, null);
    }

    /**
     * The id goes to serverId, and subId stays NULL.
     */
    public static void logAction(Context ctx, String action, String id) {
        logAction(ctx, action, id, null);
    }

    /**
     * The time is stored in whole seconds. A duration of -1 marks a single event, unlike the
     * measured durations written by stopTimingAction. Nothing is logged when the handle could not
     * be opened.
     */
    public static void logAction(Context ctx, String action, String id, String subId) {
        if (getDatabase(ctx) != null) {
            getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", new String[] { Long.toString(new Date().getTime() / 1000), action, id, subId });
        }
    }

    static void timeAction(Context ctx, String action) {
        timeAction(ctx, action, null);
    }

    public static void timeAction(Context ctx, String action, String id) {
        timeAction(ctx, action, id, null);
    }

    /**
     * Only the start time is stored, keyed by action. id and subId are not used until the matching
     * stopTimingAction call supplies them.
     */
    public static void timeAction(Context ctx, String action, String id, String subId) {
        if(sTimedActions == null) {
            sTimedActions = new HashMap<String, Long>();
        }

        sTimedActions.put(action, new Date().getTime());
    }

    static void stopTimingAction(Context ctx, String action) {
        stopTimingAction(ctx, action, null);
    }

    public static void stopTimingAction(Context ctx, String action, String id) {
        stopTimingAction(ctx, action, id, null);
    }

    /**
     * Writes a row only when a start exists for the action, and removes that start so a second
     * stop logs nothing. Duration is in seconds with millisecond precision: a start at 10000 ms
     * and a stop at 12345 ms log 2.345.
     */
    public static void stopTimingAction(Context ctx, String action, String id, String subId) {
        if (ctx == null || action == null) {
            return;
        }

        if(sTimedActions != null && sTimedActions.containsKey(action)) {
            long startTime = sTimedActions.get(action); sTimedActions.remove(action);
            long endTime = (new Date()).getTime();
            double duration = (endTime - startTime) / 1000.0;
            getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", new String[] { Long.toString(new Date().getTime() / 1000), action, id, subId, Double.toString(duration) });
        }

    }

    /**
     * Deleting before inserting keeps at most one rating per session. uploaded 0 queues the new
     * rating, and the two statements are not wrapped in a transaction.
     */
    static void rateSession(Context ctx, String sid, int rating, int q1, int q2, int q3, int q4, int q5, String comments) {
        getDatabase(ctx).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[] { sid });
        getDatabase(ctx).execSQL("INSERT INTO userScheduleRatings (date, scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", new String[] { Long.toString(new Date().getTime() / 1000), sid, Integer.toString(rating), Integer.toString(q1), Integer.toString(q2), Integer.toString(q3), Integer.toString(q4), Integer.toString(q5), comments });
    }

    /**
     * True when the query returns at least one row. The cursor is always closed, and query errors
     * are thrown to the caller.
     */
    public static boolean queryHasResults(Context ctx, String sql, String[] params) {
        Cursor c = null;
        try {
            c = getDatabase(ctx).rawQuery(sql, params);
            return c.moveToFirst();
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    public static void addRegistrant(Context ctx, String firstName, String lastName, String serverId, String data) {
        ContentValues values = new ContentValues();
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("serverId", serverId);
        values.put("data", data);

        getDatabase(ctx).insert("registrants", null, values);
    }

    /**
     * Registrants are looked up by an MD5 of the show abbreviation followed by the badge id, so
     * serverId must hold that hash. The badge id on the result comes from the argument, not from
     * the database. Returns null when nothing matches.
     */
    public static Registrant getRegistrant(Context ctx, String badgeId) {
        String key = SyncEngine.abbreviation(ctx) + badgeId;
        String hashedKey = SecurityUtils.md5(key);

        Cursor registrant = getDatabase(ctx).rawQuery("SELECT rowId, firstName, lastName, serverId, data FROM registrants WHERE serverId = ?", new String[]{ hashedKey });
        Registrant r = null;
        if(registrant.moveToFirst()) {
            r = new Registrant();
            r.badgeId = badgeId;
            r.rowId = registrant.getLong(0);
            r.firstName = registrant.getString(1);
            r.lastName = registrant.getString(2);
            r.serverId = registrant.getString(3);
            r.data = registrant.getString(4);
        }
        registrant.close();
        return r;
    }

    public static long addLead(Context ctx, Lead l) {
        // Leads added from an object are always stored unsynced (synced 0).
        return addLead(ctx, l.badgeId, l.firstName, l.lastName, l.title, l.company, l.phone, l.date, l.email, 0);
    }

    public static long addLead(Context ctx, String badgeId, String firstName, String lastName, String title, String company, String phone, long date, String email, int synced) {
        ContentValues values = new ContentValues();
        values.put("badgeId", badgeId);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("title", title);
        values.put("company", company);
        values.put("phone", phone);
        values.put("date", Long.valueOf(date));
        values.put("email", email);
        values.put("synced", Integer.valueOf(synced));

        return getDatabase(ctx).insert("leads", null, values);
    }

    /**
     * Unsynced means synced 0 or NULL. firstName != 'Pending' also excludes rows with a NULL
     * firstName, because that comparison is NULL in SQL.
     */
    public static ArrayList<Lead> getPendingLeads(Context ctx) {
        ArrayList<Lead> pendingLeads = new ArrayList<Lead>();
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, badgeId, date, firstName, lastName, title, company, phone, email FROM leads WHERE (synced = 0 OR synced is null) AND firstName != 'Pending' ", null);
        while(c.moveToNext()) {
            Lead lead = new Lead();
            lead.rowId = c.getLong(0);
            lead.badgeId = c.getString(1);
            lead.date = c.getLong(2);
            lead.firstName = c.getString(3);
            lead.lastName = c.getString(4);
            lead.title = c.getString(5);
            lead.company = c.getString(6);
            lead.phone = c.getString(7);
            lead.email = c.getString(8);
            pendingLeads.add(lead);
        }
        c.close();
        return pendingLeads;
    }

    /**
     * Visits are plain rows with no deleted flag: present means visited.
     */
    public static boolean isAbstractVisited(Context ctx, String abstractServerId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[]{ abstractServerId });
        if(c.moveToFirst()) {
            c.close();
            return true;
        }

        c.close();
        return false;
    }

    public static void toggleAbstractVisit(Context ctx, String abstractServerId) {
        if(isAbstractVisited(ctx, abstractServerId)) {
            removeAbstractVisited(ctx, abstractServerId);
        } else{
            addAbstractVisited(ctx, abstractServerId);
        }

    }

    /**
     * Hard delete, so no removal is kept for sync.
     */
    public static void removeAbstractVisited(Context ctx, String abstractServerId) {
        getDatabase(ctx).execSQL("DELETE FROM userAbstractVisits WHERE serverId = ?", new String[]{ abstractServerId });
    }

    /**
     * Copies the abstract's name from the show database, or stores an empty name when the abstract
     * is not found.
     */
    public static void addAbstractVisited(Context ctx, String abstractServerId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM abstracts WHERE serverId = ?", new String[]{ abstractServerId });
        String name = "";
        if(c.moveToFirst()) {
            name = c.getString(0);
        }

        ContentValues cv = new ContentValues();
        cv.put("serverId", abstractServerId);
        cv.put("name", name);

        getDatabase(ctx).insert("userAbstractVisits", null, cv);
    }

    /**
     * Copies each file under the handouts asset folder into a handouts folder in app external
     * storage. Files already present are not overwritten, so repeated calls leave earlier copies
     * in place. Errors on one file are printed and the loop moves to the next.
     */
    private static void copyAssets(Context ctx) {
        AssetManager assetManager = ctx.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("handouts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("handouts" + File.separator + filename);
                new File(ctx.getExternalFilesDir(null) + File.separator
                        + "handouts/").mkdir();
                File path = new File(ctx.getExternalFilesDir(null)
                        + File.separator + "handouts", filename);

                if (!path.exists() || !path.isFile()) {
                    out = new FileOutputStream(path);
                    copyFile(in, out);
                    out.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The caller closes both streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
    }

    /**
     * After copying assets, inserts a completed, preloaded userDownloads row for each file in the
     * handouts folder, using the file's absolute path as both url and localPath. There is no
     * duplicate check, so each call adds another row per file.
     */
    public static void cachePreloadedHandouts(Context ctx) {
        copyAssets(ctx);
        File handoutDirectory = new File(ctx.getExternalFilesDir(null) + "/handouts/");

        SQLiteDatabase db = getDatabase(ctx);
        if(handoutDirectory.isDirectory() && handoutDirectory.exists()) {
            File[] allHandouts = handoutDirectory.listFiles();

            for (File f : allHandouts) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("name", f.getName());
                    cv.put("localPath", f.getAbsolutePath());
                    cv.put("url", f.getAbsolutePath());
                    cv.put("completed", 100);
                    cv.put("preloaded", true);

                    db.insert("userDownloads", null, cv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores a position fix with the time in seconds, the place serverId and the reported
     * accuracy.
     */
    public static void addUserLocation(Context ctx, MapLocation location) {
        ContentValues cv = new ContentValues();

        cv.put("date", new Date().getTime() / 1000);
        cv.put("x", location.location.x);
        cv.put("y", location.location.y);
        cv.put("placeServerId", location.place.serverId);
        cv.put("accuracy", location.accuracy);

        getDatabase(ctx).insert("userLocations", null, cv);
    }

    /**
     * Logs the link taken from the url parameter, with secondaryId as subId, and returns it
     * parsed. Returns null and logs nothing when the parameter is absent.
     */
    public static Uri logUrl(Context ctx, Uri uri, String secondaryId) {
        HashMap<String, String> params = Utils.getUriParameters(ctx, uri);

        Uri uri1 = null;
        if (params != null && params.containsKey("url")) {
            logAction(ctx, "Launched URL", params.get("url"), secondaryId);
            uri1 = Uri.parse(params.get("url"));
        }

        return uri1;
    }

    public static boolean handoutHasNotes(Context ctx, PDFViewer.HandoutWrapper handoutWrapper) {
        return handoutHasNotes(ctx, handoutWrapper.handoutId, handoutWrapper.type);
    }

    /**
     * Only the first matching row is checked. True when its notes are non-NULL and non-empty,
     * whatever page that row belongs to.
     */
    public static boolean handoutHasNotes(Context ctx, String handoutId, String type) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ?", new String[]{handoutId, type});

        boolean result = false;
        if (c.moveToFirst()) {
            if (!c.isNull(0) && c.getString(0).length() > 0) {
                result = true;
            }
        }

        c.close();
        return result;
    }

    public static void saveHandoutNotes(Context ctx,
            PDFViewer.HandoutWrapper handoutWrapper, int page, String notes, String url) {
        saveHandoutNotes(ctx, handoutWrapper.handoutId, page, handoutWrapper.type, notes, url, handoutWrapper.owningId);
    }

    /**
     * Rows are keyed by handout, page and type. Non-empty notes update the existing row and empty
     * notes delete it; either way the match also requires the same url and owningId. When no row
     * exists, one is inserted even if notes is empty. Every path ends with
     * SyncEngine.userInfoUpdated.
     */
    public static void saveHandoutNotes(Context ctx, String handoutId, int page, String type, String notes, String url, String owningId) {
        ContentValues values = new ContentValues();
        values.put("notes", notes);
        values.put("handoutId", handoutId);
        values.put("type", type);
        values.put("handoutPage", page);
        values.put("synced", 0);
        values.put("owningId", owningId);
        values.put("url", url);
        values.put("date", new Date().getTime() / 1000);

        Cursor existing = getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[]{handoutId, Integer.toString(page), type});
        if(existing.moveToFirst()) {
            if(notes != null && notes.length() > 0) {
                getDatabase(ctx).update("userHandoutNotes", values, "handoutId = ? AND handoutPage = ? AND type = ? AND url = ? AND owningId = ?", new String[]{handoutId, Integer.toString(page), type, url, owningId});
                logAction(ctx, "Handout Note Saved", url, Integer.toString(page));
            } else {
                getDatabase(ctx).execSQL("DELETE FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ? AND url = ? AND owningId = ?", new String[]{handoutId, Integer.toString(page), type, url, owningId});
                logAction(ctx, "Handout Note Deleted", url, Integer.toString(page));
            }
        } else {
            getDatabase(ctx).insert("userHandoutNotes", null, values);
            logAction(ctx, "Handout Note Created", url, Integer.toString(page));
        }
        existing.close();
        SyncEngine.userInfoUpdated(ctx);
    }

    public static String getHandoutNoteText(Context ctx,
        PDFViewer.HandoutWrapper handoutWrapper, int page) {
        return getHandoutNoteText(ctx, handoutWrapper.handoutId, page, handoutWrapper.type);
    }

    /**
     * Returns null when the page has no row or its notes are NULL.
     */
    public static String getHandoutNoteText(Context ctx, String handoutId, int page, String type) {
        String noteText = null;
        Cursor existing = null;
        try {
            existing = getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[]{
                    handoutId, Integer.toString(page), type
            });

            if (existing.moveToFirst()) {
                if(!existing.isNull(existing.getColumnIndex("notes"))) {
                    noteText = existing.getString(existing.getColumnIndex("notes"));
                }
            }
        } finally {
            if (existing != null) {
                existing.close();
            }
        }
        return noteText;
    }

    /**
     * True when any page of this handout and type has an active bookmark.
     */
    public static boolean handoutHasPageBookmark(Context ctx, String handoutId, String type) {
        Cursor bookmark = null;

        try {
            bookmark = getDatabase(ctx).rawQuery(
                    "SELECT rowId FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND  (isDeleted IS NULL or isDeleted = 0) LIMIT 1",
                    new String[] { handoutId, type });
            return bookmark.moveToFirst();

        } finally {
            if (bookmark != null) {
                bookmark.close();
            }
        }
    }

    /**
     * Notes are tested only for NULL, so empty notes still count. A handout appears once for each
     * page with a note.
     */
    public static List<String> getHandoutIdsWithNotes(Context ctx, String type) {
        List<String> handoutIds = new ArrayList<String>();
        Cursor handouts = null;
        try {
            handouts = getDatabase(ctx).rawQuery(
                    "SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL AND type = ?",
                    new String[] { type });
            while (handouts.moveToNext()) {
                handoutIds.add(handouts.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (handouts != null) {
                handouts.close();
            }
        }
        return handoutIds;
    }

    /**
     * Merges handouts that have active page bookmarks with handouts that have notes, bookmarks
     * first. Duplicates are dropped by handoutId read as a long, across both tables and regardless
     * of type. A handout with both keeps the type and owningId from its first bookmark row.
     */
    public static List<PDFViewer.HandoutWrapper> getHandoutsWithBookmarksOrNotes(Context ctx, SQLiteDatabase userDb) {
        List<PDFViewer.HandoutWrapper> handoutWrappers = new ArrayList<PDFViewer.HandoutWrapper>();
        ArrayList<Long> seenHandoutIds = new ArrayList<Long>();

        Cursor c = null;
        try {
            c = userDb.rawQuery(
                "SELECT handoutId, type, owningId FROM userHandoutBookmarks WHERE isDeleted IS NULL or isDeleted = 0",
                null);

            while (c.moveToNext()) {
                if (!seenHandoutIds.contains(c.getLong(0))) {
                    PDFViewer.HandoutWrapper h = new PDFViewer.HandoutWrapper();
                    h.handoutId = c.getString(0);
                    h.type = c.getString(1);
                    h.owningId = c.getString(2);
                    seenHandoutIds.add(c.getLong(0));
                    handoutWrappers.add(h);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = userDb.rawQuery(
                "SELECT handoutId, type, owningId FROM userHandoutNotes WHERE notes IS NOT NULL",
                null);

            while (c.moveToNext()) {
                if (!seenHandoutIds.contains(c.getLong(0))) {
                    PDFViewer.HandoutWrapper h = new PDFViewer.HandoutWrapper();
                    h.handoutId = c.getString(0);
                    h.type = c.getString(1);
                    h.owningId = c.getString(2);

                    seenHandoutIds.add(c.getLong(0));
                    handoutWrappers.add(h);
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return handoutWrappers;
    }

    /**
     * Returns one entry per page that is bookmarked or has non-empty notes, in page order from 0
     * to the highest page seen. When a page has both, the notes entry wins (with its url) and is
     * marked bookmarked. Example: bookmarks on pages 2 and 5, notes on 5 and 7, give pages 2
     * (bookmark), 5 (note, bookmarked) and 7 (note, not bookmarked).
     */
    public static ArrayList<PDFViewer.HandoutPage> getHandoutPages(
            PDFViewer.HandoutWrapper mHandoutWrapper, SQLiteDatabase userDb) {

        String[] args = new String[] {
                mHandoutWrapper.handoutId, mHandoutWrapper.type };

        Cursor bookmarkedPages = userDb.rawQuery(
                "SELECT page, url FROM  userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC",
                args);
        HashMap<Integer, PDFViewer.HandoutPage> bookmarkedMap = new HashMap<Integer, PDFViewer.HandoutPage>();
        HashMap<Integer, PDFViewer.HandoutPage> notesMap = new HashMap<Integer, PDFViewer.HandoutPage>();
        int pageCount = 0;

        while (bookmarkedPages.moveToNext()) {
            PDFViewer.HandoutPage hp = new PDFViewer.HandoutPage();
            int pageNo = bookmarkedPages.getInt(0);
            hp.pageNumber = pageNo;
            hp.bookmarked = true;
            hp.url = bookmarkedPages.getString(1);
            bookmarkedMap.put(Integer.valueOf(pageNo), hp);
            pageCount = Math.max(pageCount, pageNo);
        }

        Cursor notes = userDb
                .rawQuery(
                        "SELECT notes, handoutPage, url FROM userHandoutNotes WHERE handoutId = ? and type = ?",
                        args);
        while (notes.moveToNext()) {
            if (!notes.isNull(0) && notes.getString(0).length() > 0) {
                PDFViewer.HandoutPage hp = new PDFViewer.HandoutPage();
                int pageNo = notes.getInt(1);
                hp.noteText = notes.getString(0);
                hp.pageNumber = pageNo;
                hp.url = notes.getString(2);
                notesMap.put(Integer.valueOf(pageNo), hp);
                pageCount = Math.max(pageCount, pageNo);
            }

        }

        ArrayList<PDFViewer.HandoutPage> handoutPages = new ArrayList<PDFViewer.HandoutPage>();
        // pageCount holds the highest page number, not a count, so the loop runs up to and
        // including it.
        for (int i = 0; i < pageCount + 1; i++) {
            boolean bookmarked = false;
            PDFViewer.HandoutPage hp = null;
            if (bookmarkedMap.containsKey(Integer.valueOf(i))) {
                bookmarked = true;
                hp = bookmarkedMap.get(Integer.valueOf(i));
            }

            if (notesMap.containsKey(Integer.valueOf(i))) {
                hp = notesMap.get(Integer.valueOf(i));
                hp.bookmarked = bookmarked;
            }

            if (hp != null) {
                handoutPages.add(hp);
            }
        }

        return handoutPages;
    }

    public static String getHandoutName(Context ctx, String handoutId, String type) {
        return getHandoutName(ctx, handoutId, type, FMDatabase.getDatabase(ctx));
    }

    /**
     * The type "document" reads documents.name; any other type reads handouts.title. Returns null
     * when no row matches.
     */
    public static String getHandoutName(Context ctx,
            String handoutId, String type, ShowDatabase showDb) {
        String name = null;
        if (type.equals("document")) {
            QueryResults handoutCursor = showDb.rawQuery(
                    "SELECT name FROM documents WHERE serverId = ?",
                    new String[] { handoutId });

            if (handoutCursor.moveToFirst()) {
                name = handoutCursor.getString(handoutCursor
                        .getColumnIndex("name"));
            }
        } else {
            QueryResults handoutCursor = showDb.rawQuery(
                    "SELECT title  FROM handouts WHERE serverId = ?",
                    new String[] { handoutId });
            if (handoutCursor.moveToFirst()) {
                name = handoutCursor.getString(0);
            }
        }

        return name;
    }

    public static boolean isHandoutPageBookmarked(Context ctx, PDFViewer.HandoutWrapper handoutWrapper, int pageNo) {
        return isHandoutPageBookmarked(ctx, handoutWrapper.handoutId, pageNo, handoutWrapper.type);
    }

    /**
     * Returns false both when no active bookmark exists and when the query fails.
     */
    public static boolean isHandoutPageBookmarked(Context ctx, String handoutId, int pageNo, String type) {
        Cursor c = null;
        try {
            c = getDatabase(ctx)
                    .rawQuery(
                            "SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND page = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0)",
                            new String[] { handoutId, Integer.toString(pageNo), type });
            return c.getCount() > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * The url comes from the wrapper's handoutPages list at index page.
     */
    public static void toggleHandoutPageBookmark(Context ctx, PDFViewer.HandoutWrapper handoutWrapper, int page) {
        toggleHandoutPageBookmark(
                ctx, handoutWrapper.handoutId, page, handoutWrapper.type,
                handoutWrapper.handoutPages.get(page).url, handoutWrapper.owningId);
    }

    public static void toggleHandoutPageBookmark(Context ctx, String handoutId,
            int page, String type, String url, String owningId) {
        if (isHandoutPageBookmarked(ctx, handoutId, page, type)) {
            removeHandoutPageBookmark(ctx, handoutId, page, type);
        } else {
            bookmarkHandoutPage(ctx, handoutId, page, type, url, owningId);
        }
    }

    /**
     * Soft-deletes with synced 0 so the removal can be sent on the next sync.
     */
    static void removeHandoutPageBookmark(Context ctx, String handoutId,
            int page, String type) {
        getDatabase(ctx)
                .execSQL(
                        "UPDATE userHandoutBookmarks SET isDeleted = 1, synced = 0 WHERE handoutId = ? AND page = ? AND type = ?",
                        new String[] { handoutId, Integer.toString(page), type });
    }

    /**
     * Reuses any row for the same handout, page and type, including a soft-deleted one: it
     * reinstates it and refreshes url and owningId. Otherwise it inserts a row with synced left
     * NULL. The key "owningid" matches the owningId column because SQLite column names are
     * case-insensitive.
     */
    public static void bookmarkHandoutPage(Context ctx, String handoutId,
            int page, String type, String url, String owningId) {

        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND page = ? and type = ?", new String[]{ handoutId, Integer.toString(page), type });
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("owningid", owningId);
        if (c.moveToFirst()) {
            values.put("isDeleted", "0");
            values.put("synced", "0");
            getDatabase(ctx).update(
                "userHandoutBookmarks",
                values,
                "handoutId = ? AND page = ? AND type = ?",
                new String[]{ handoutId, Integer.toString(page), type });
        } else {
            values.put("handoutId", handoutId);
            values.put("page", Integer.valueOf(page));
            values.put("type", type);

            getDatabase(ctx).insert("userHandoutBookmarks", null, values);
        }
        c.close();
    }

    /**
     * Only isDeleted = 0 counts here, NULL does not. bookmarkProduct always writes "0", so rows it
     * creates qualify.
     */
    public static boolean isProductBookmarked(Context ctx, String serverId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowId FROM userProductBookmarks WHERE serverId = ? AND isDeleted = 0", new String[] { serverId } );
        boolean result = c.getCount() > 0;

        c.close();
        return result;
    }

    /**
     * Any existing row, deleted or not, is reinstated with synced 0. Otherwise it inserts a row
     * with isDeleted 0 and synced 0.
     */
    public static void bookmarkProduct(Context ctx, String serverId) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowId FROM userProductBookmarks WHERE serverId = ?", new String[] { serverId });

        ContentValues values = new ContentValues();
        values.put("isDeleted", "0");
        values.put("synced", "0");

        if(c.moveToFirst()) {
            getDatabase(ctx).update("userProductBookmarks", values, "serverId = ?", new String[] { serverId });
        } else {
            values.put("serverId", serverId);
            getDatabase(ctx).insert("userProductBookmarks", null, values);
        }
        c.close();

        logAction(ctx, "Add Product Bookmark", serverId);

    }

    /**
     * Soft-deletes by serverId with synced 0. It does nothing when no row exists yet.
     */
    public static void unBookmarkProduct(Context ctx, String serverId) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", "1");
        values.put("synced", "0");

        getDatabase(ctx).update("userProductBookmarks", values, "serverId = ?", new String[] { serverId });

        logAction(ctx, "Remove Product Bookmark", serverId);
    }

    public static void toggleProductBookmark(Context ctx, String serverId) {
        if(isProductBookmarked(ctx, serverId)) {
            unBookmarkProduct(ctx, serverId);
        } else {
            bookmarkProduct(ctx, serverId);
        }

        SyncEngine.userInfoUpdated(ctx);
    }

    public static List<String> getBookmarkedProductIds(Context ctx){
        List<String> productBookmarkIds = new ArrayList<String>();
        Cursor productBookmarks = null;
        try {
            productBookmarks = getDatabase(ctx).rawQuery(
                    "SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1",
                    null);
            while (productBookmarks.moveToNext()) {
                productBookmarkIds.add(productBookmarks.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (productBookmarks != null) {
                productBookmarks.close();
            }
        }
        return productBookmarkIds;
    }

    public static ArrayList<String> getBookmarkedProducts(Context ctx) {
        ArrayList<String> bookmarked = new ArrayList<String>();
        // One entry per product serverId, counting NULL isDeleted as bookmarked, unlike
        // isProductBookmarked and getBookmarkedProductIds.
        Cursor c = getDatabase(ctx).rawQuery("SELECT count(rowid), serverId FROM userProductBookmarks WHERE isDeleted IS NULL or isDeleted = 0 GROUP BY serverId", null);
        while(c.moveToNext()) {
            if(c.getLong(0) > 0) {
                bookmarked.add(c.getString(1));
            }
        }
        c.close();

        return bookmarked;
    }

    /**
     * The MSA upgrade path is used only when both ShellUtils checks agree: the app is in that
     * upgrade and this abbreviation is one of its shows.
     */
    public static SQLiteDatabase getShowDatabase(Context ctx, String abbreviation) {
        boolean isMsaUpgrade = ShellUtils.isMSAUpgrade(ctx) && ShellUtils.isAbbrMSAUpgrade(ctx, abbreviation);

        return getShowDatabase(ctx, abbreviation, isMsaUpgrade);
    }

    /**
     * With isMsaUpgrade the file is the platform default user.sqlite3, otherwise the copy for the
     * given abbreviation. forceLoad makes setup and migrations run on that file. The cache is
     * then cleared, leaving the returned handle open, so the next getDatabase call reopens the
     * current show's file.
     */
    public static SQLiteDatabase getShowDatabase(Context ctx, String abbreviation, boolean isMsaUpgrade) {
        File path;
        if(isMsaUpgrade) {
            path = ctx.getDatabasePath("user.sqlite3");
        } else {
            path = ShellUtils.getDatabasePath(ctx, "user.sqlite3", abbreviation);
        }

        SQLiteDatabase db = UserDatabase.getDatabase(ctx, path, true);
        database = null;
        dbAbbr = null;
        return db;
    }

    /**
     * One slide's user data as built by getAllPresentationNotes. annotations stays null for slides
     * that have no annotation rows.
     */
    public static class PresentationNote {
        public String slideId;
        public String notes;
        public String serverUrl;
        public boolean favorite;
        public List<SlideAnnotation> annotations;
    }

    /**
     * Queues a post with optional text and an optional image, stored as a base64 string in
     * imageData, with syncing 0. The image is decoded twice: once for its bounds only, then
     * downscaled. Any failure, including reading the image, is reported silently and no row is
     * inserted.
     */
    public static void addUserGlobalActivityPost(Context ctx, String message, Uri image) {
        Date now = new Date();
        String timestamp = Long.toString(now.getTime() / 1000);

        try {
            String imageData = null;

            if (image != null) {
                // Asks the VM to free memory before the full bitmap is allocated.
                System.gc();

                BitmapFactory.Options options = new BitmapFactory.Options();
                InputStream is = null;
                final int MAX_SIZE = 500;
                int scale = 1;
                try {
                    options.inJustDecodeBounds = true;
                    is = ctx.getContentResolver().openInputStream(image);
                    BitmapFactory.decodeStream(is, null, options);
                    // The sample size is the smallest power of two that brings the longer side to
                    // at most 500. For 2000x1500: 500/2000 = 0.25, log(0.25)/log(0.5) = 2, ceil
                    // gives 2, so the scale is 4 and the result is 500x375. For a longer side of
                    // 1200 the ratio gives 1.26, rounded up to 2, so the scale is 4 and the side
                    // is 300. Images no larger than 500 on both sides keep scale 1.
                    if (options.outHeight > MAX_SIZE || options.outWidth > MAX_SIZE) {
                        scale = (int) Math.pow(
                                2,
                                (int) Math.ceil(Math.log(MAX_SIZE
                                        / (double) Math.max(options.outHeight, options.outWidth))
                                        / Math.log(0.5)));
                    }
                    options = new BitmapFactory.Options();

                    if (scale > 1) {
                        options.inSampleSize = scale;
                    }
                    options.inJustDecodeBounds = false;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // The stream is opened again because the bounds-only decode consumed the first
                // one.
                try {
                    is = ctx.getContentResolver().openInputStream(image);
                    Bitmap b = BitmapFactory.decodeStream(is, null, options);

                    // If rotation fails, even with OutOfMemoryError, the unrotated bitmap is kept.
                    try {
                        Bitmap rotatedProfilePicture = Utils
                                .autoRotateBitmap(ctx, b, image);
                        if (rotatedProfilePicture != null) {
                            b = rotatedProfilePicture;
                        }
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    } catch (java.lang.OutOfMemoryError ex1) {
                        ex1.printStackTrace();
                    }
                    if (b != null) {
                        imageData = Utils.base64EncodeBitmap(b);
                        b.recycle();
                    }

                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

            ContentValues values = new ContentValues();

            if (message != null) {
                values.put("message", message);
            } else {
                values.putNull("message");
            }
            if (imageData != null) {
                values.put("imageData", imageData);
            } else {
                values.putNull("imageData");
            }

            values.put("date", timestamp);
            values.put("syncing", 0);

            getDatabase(ctx).insert("userGlobalActivityPosts", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Two passes. The first adds every slide with notes or marked favorite; the second groups
     * annotations by slideId in sortOrder, creating entries for slides that have only annotations.
     * An error in either pass is printed and skipped, and whatever was built is returned.
     */
    public static Map<String, PresentationNote> getAllPresentationNotes(Context ctx) {
        Map<String, PresentationNote> notes = new HashMap<String, PresentationNote>();

        List<String> slideIds = new ArrayList<String>();

        Cursor data = null;
        try {
            data = getDatabase(ctx).rawQuery("SELECT slideId, notes, favorite, serverUrl FROM userSlideData WHERE notes IS NOT NULL OR favorite = 1 ", null);
            while (data.moveToNext()) {
                PresentationNote note = new PresentationNote();
                note.slideId = data.getString(0);
                if(!data.isNull(1)) {
                    note.notes = data.getString(1);
                }

                if(!data.isNull(2)) {
                    note.favorite = data.getInt(2) == 1;
                }

                if(!data.isNull(3)) {
                    note.serverUrl = data.getString(3);
                }
                notes.put(note.slideId, note);
                slideIds.add(note.slideId);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(data != null) {
                data.close();
            }
        }

        data = null;
        try {
            data = getDatabase(ctx).rawQuery("SELECT * FROM userSlideAnnotations ORDER BY slideId, sortOrder", null);
            while(data.moveToNext()) {
                SlideAnnotation annotation = new SlideAnnotation(data);
                PresentationNote note;
                if(notes.containsKey(annotation.slideId)) {
                    note = notes.get(annotation.slideId);
                    if(note.annotations == null) {
                        note.annotations = new ArrayList<SlideAnnotation>();
                    }

                } else {
                    note = new PresentationNote();
                    note.slideId = annotation.slideId;
                    note.annotations = new ArrayList<SlideAnnotation>();
                    notes.put(note.slideId, note);
                }

                note.annotations.add(annotation);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(data != null) {
                data.close();
            }
        }



        return notes;
    }

    /**
     * Upserts by friendToken. Null mdsId, firstName or lastName are left out, so an update keeps
     * the previously stored values for them, while fmId and date are always written. date is
     * seconds since the epoch, computed in float.
     */
    public static void addPendingFriend(Context ctx, String fmid, String mdsid, String friendToken, String firstName, String lastName) {
        Integer rowId = null;
        Cursor pending = getDatabase(ctx).rawQuery("SELECT rowid FROM pendingFriends WHERE friendToken = ?", new String[] { friendToken });
        if(pending.moveToFirst()) {
            rowId = pending.getInt(0);
        }
        pending.close();

        ContentValues values = new ContentValues();
        values.put("friendToken", friendToken);
        values.put("fmId", fmid);

        if(mdsid != null) {
            values.put("mdsId", mdsid);
        }

        if(firstName != null) {
            values.put("firstName", firstName);
        }

        if(lastName != null) {
            values.put("lastName", lastName);
        }

        values.put("date", (float) (new Date().getTime()) / 1000);

        if(rowId == null) {
            getDatabase(ctx).insert("pendingFriends", null, values);
        } else {
            getDatabase(ctx).update("pendingFriends", values, "rowid = ?", new String[]{ rowId.toString() });
        }
    }

    /**
     * Orders by last name, then first name, ignoring case. Any failure returns the friends read so
     * far, and is reported silently.
     */
    public static List<PendingFriend> getAllPendingFriends(Context ctx) {
        List<PendingFriend> pendingFriends = new ArrayList<PendingFriend>();
        try {
            Cursor pending = getDatabase(ctx).rawQuery("SELECT rowid, fmId, friendToken, mdsId, firstName, lastName, date FROM pendingFriends ORDER BY UPPER(lastName), UPPER(firstName)", null);
            while(pending.moveToNext()) {
                pendingFriends.add(new PendingFriend(pending));
            }
            pending.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return pendingFriends;
    }

    /**
     * Queues a comment on the activity ga_id with syncing 0, writing nulls explicitly. Failures
     * are reported silently.
     */
    public static void gafPostAddComment(Context ctx, String ga_id, String message) {
        try {
            ContentValues values = new ContentValues();

            if (ga_id != null) {
                values.put("ga_id", ga_id);
            } else {
                values.putNull("ga_id");
            }

            if (message != null) {
                values.put("message", message);
            } else {
                values.putNull("message");
            }

            Date now = new Date();
            String timestamp = Long.toString(now.getTime() / 1000);

            values.put("date", timestamp);
            values.put("syncing", 0);

            getDatabase(ctx).insert("userGlobalActivityComments", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Null or empty ids are ignored. The flag row is inserted with syncing left NULL.
     */
    public static void gafPostFlagPost(Context ctx, String cm_id) {
        try {
            if (cm_id != null && !cm_id.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("cm_id", cm_id);
                getDatabase(ctx).insert("globalActivityMessageFlags", null, values);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Queues a like action for ga_id with syncing 0. There is no check for an existing like, so
     * repeated calls queue repeated rows.
     */
    public static void gafPostAddLike(Context ctx, String ga_id, String action) {
        try {
            ContentValues values = new ContentValues();

            if (ga_id != null) {
                values.put("ga_id", ga_id);
            } else {
                values.putNull("ga_id");
            }

            if (action != null) {
                values.put("action", action);
            } else {
                values.putNull("action");
            }

            values.put("syncing", 0);
            getDatabase(ctx).insert("globalActivityLikes", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }
}
