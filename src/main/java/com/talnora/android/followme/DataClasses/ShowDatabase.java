package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DBLoader;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One database connection is shared by every instance and every thread. All of the static state is
 * guarded by queryLock, and each query method holds that lock for its whole call.
 */
public class ShowDatabase {
	private static DBLoader dbLoader;
	private static SQLiteDatabase mDB;
	/**
	 * This lock is fair, so waiting threads get it in arrival order. It is also reentrant, so a
	 * thread that holds it through lock() can still run queries.
	 */
	private static final Lock queryLock = new ReentrantLock(true);	
	private static boolean locked = false;
	
	private Context ctx;
	private static String dbAbbr;
	private File db;
	private String abbr;
	
	public static File getDatabasePath(Context ctx) {
		// The file name is the abbreviation, or the slug when there is no abbreviation, followed
		// by "_db.sqlite3". For example, an abbreviation of "abc" gives abc_db.sqlite3.
		return ShellUtils.getDatabasePath(ctx, (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx))+"_db.sqlite3");
	}
		
	/**
	 * The connection is freed before the file is deleted and replaced, and the lock keeps any
	 * query from running in between. Afterwards no connection is open until loadDatabase or
	 * checkDatabase opens one.
	 */
	public static void swapDatabase(Context ctx, File newDb) {
		File db = FMDatabase.getDatabasePath(ctx);
		queryLock.lock();
		try {
			freeDatabase();
			db.delete();
			if (!newDb.renameTo(db)) {
				try {
					Utils.copyDirectory(newDb, db);
					newDb.delete();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			queryLock.unlock();
		}
	}
	
	public static void copyDatabase(Context ctx, File newDb) throws IOException {
		File db = FMDatabase.getDatabasePath(ctx);
		queryLock.lock();
		// Holding the lock keeps writes out while the file is being copied.
		try {
			Utils.copyDirectory(db, newDb);
		} finally {
			queryLock.unlock();
		}
	}
	
	public static void loadDatabase(Context ctx, File path, boolean force) {
		queryLock.lock();
		try {
			// Reopens only when nothing is loaded, when the loaded abbreviation matches neither
			// the current abbreviation nor the slug, or when force is set.
			if (dbLoader == null
					|| dbAbbr == null
					|| (!dbAbbr.equals(SyncEngine.abbreviation(ctx)) && !dbAbbr.equals(SyncEngine.slug(ctx)))
					|| force) {
				File db;
				if (path == null) {
					db = getDatabasePath(ctx);
				} else {
					db = path;
					// An explicit path drops the old loader, so only this file can be opened. If
					// the file is missing, no new connection is made and the existing one is left
					// as it was.
					dbLoader = null;
				}
				if(db.exists()) {
					dbLoader = new DBLoader(ctx, db.getAbsolutePath());
					dbAbbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
				}
				if (dbLoader != null) {
					// The old handle is closed before it is replaced so it does not stay open.
					if(mDB != null && mDB.isOpen()) {
						mDB.close();
					}
					mDB = dbLoader.getWritableDatabase();
				
				}
			}
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * This method takes no lock of its own. swapDatabase calls it while holding queryLock. dbAbbr
	 * is cleared only when a loader existed.
	 */
	public static void freeDatabase() {
		if(dbLoader != null)
			dbLoader.close();
		
		if(mDB != null) {
			if(mDB.isOpen())
				mDB.close();
			mDB = null;
		}
		
		if(dbLoader != null) {
			dbLoader = null;
			dbAbbr = null;
		}
	}
	
	/**
	 * Lets a caller hold the query lock across several calls. Pair each lock() with exactly one
	 * unlock() on the same thread.
	 */
	public static void lock() {
		queryLock.lock();
		locked = true;
	}
	
	public static void unlock() {
		// The flag is shared by all threads, so it can't tell whether this thread holds the lock.
		if(((ReentrantLock) queryLock).isHeldByCurrentThread()) {
			if(((ReentrantLock) queryLock).getHoldCount() == 1) locked = false;
			queryLock.unlock();
		}
	}
	
	public static boolean isLocked() {
		return locked;
	}
	
	public ShowDatabase(Context ctx, File dbPath) {
		this.ctx = ctx;
		this.db = dbPath;
		// The abbreviation is captured once here. checkDatabase reopens the database when the
		// loaded one no longer matches it.
		this.abbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
		loadDatabase(ctx, dbPath, false);
	}
	
	public boolean isDatabaseLoaded() {
		return (mDB != null);
	}
	
	/**
	 * Returns true when the query yields at least one row, and false when no database is open.
	 */
	public boolean queryHasResults(String query, String[] selectionArgs) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null) {
				return false;
			}
			cursor = mDB.rawQuery(query, selectionArgs);
			return cursor.moveToFirst();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			queryLock.unlock();
		}
	}
	
	/**
	 * Checks for the existence of a table.
	 */
	public boolean hasTable(String tableName) {
		queryLock.lock();
		Cursor cursor = null;
		boolean result = false;

		try {
			// Unlike the other methods, this one does not call checkDatabase, so it relies on a
			// connection that is already open. Index and trigger rows in sqlite_master also carry
			// tbl_name, and DISTINCT collapses them into one row.
			if (mDB == null) {
				return false;
			}
			cursor = mDB.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
					new String[] { tableName });
			if (cursor.getCount() > 0) {
				result = true;
			}
		} catch (SQLiteException ex) {
			// A failed lookup is reported as a missing table instead of crashing.
			ex.printStackTrace();
			result = false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			queryLock.unlock();
		}

		return result;
	}
	
	public QueryResults rawQuery(String sql, String[] selectionArgs) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			cursor = mDB.rawQuery(sql, selectionArgs);
			// QueryResults is built before the finally block closes the cursor, so it cannot read
			// from the cursor afterwards.
			return new QueryResults(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			queryLock.unlock();
		}
	}
	
	public void execSQL(String sql) throws SQLException {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null) {
				// With no database, the statement is silently skipped and nothing is thrown.
				return;
			}
			mDB.execSQL(sql);
		} finally {
			queryLock.unlock();
		}
	}
	
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null) {
				return;
			}
			mDB.execSQL(sql, bindArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	public QueryResults query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			cursor = mDB.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
			return new QueryResults(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			queryLock.unlock();
		}
	}
	
	public QueryResults query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			cursor = mDB.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			return new QueryResults(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			queryLock.unlock();
		}
	}

	
	
	/**
	 * Insert a new row
	 * @param table Table name where inserting into
	 * @param nullColumnHack SQL doesn't allow inserting a completely empty row
	 * 	without naming at least one column name. If your provided values is
	 * 	empty, no column names are known and an empty row can't be inserted. If
	 * 	not set to null, the nullColumnHack parameter provides the name of 
	 * 	nullable column name to explicitly insert a NULL into the row.
	 * @param values A map of value to insert. The key is the column name, the 
	 * 	value is the value it should have in the new row. Passing an empty map
	 * 	will create an empty row
	 * @return The row ID of the newly inserted row. -1 if error.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		queryLock.lock();
		try {
			checkDatabase();
			if(mDB == null) {
				// Returns -1 when no database is open, the same value an insert error gives.
				return -1;
			}
			return mDB.insert(table, nullColumnHack, values);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Update a row
	 * @param table Name of table to edit
	 * @param values A map from column names to new column value
	 * 	null values for columnName means to explicitly set the column to NULL
	 * @param whereClause Optional WHERE clause to apply when updating.
	 * 	Passing Null will update all rows.
	 * @param whereArgs Optional arguments inserting into the ?'s
	 * @return The number of affected rows
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		queryLock.lock();
		try {
			checkDatabase();
			if(mDB == null) {
				// Returns 0 affected rows when no database is open.
				return 0;
			}
			return mDB.update(table, values, whereClause, whereArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Delete a row
	 * @param table Table to delete from
	 * @param whereClause Optional WHERE clause to apply when deleting.
	 *      Passing null will delete all rows.
	 * @param whereArgs Optional arguments inserting into the ?'s
	 * @return The number of affected rows.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		queryLock.lock();
		try {
			checkDatabase();
			if(mDB == null) {
				return 0;
			}
			return mDB.delete(table, whereClause, whereArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * Calls through this handle skip queryLock. The handle can be closed or replaced by
	 * swapDatabase, loadDatabase or checkDatabase.
	 */
	public SQLiteDatabase getRawDb() {
		return mDB;
	}
	
	/**
	 * Callers hold queryLock. An instance built without a path leaves the shared connection
	 * untouched. Otherwise it reopens when there is no loader, when the loaded abbreviation
	 * differs from this instance's, or when the connection is closed. A missing file keeps the
	 * current loader.
	 */
	protected void checkDatabase() {
		if (db == null) {
			return;
		} else {
			if (dbLoader == null
					|| dbAbbr == null
					|| !dbAbbr.equals(abbr)
					|| !mDB.isOpen()) {
				if(db.exists()) {
					dbLoader = new DBLoader(ctx, db.getAbsolutePath());
					dbAbbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
				}
				if (dbLoader != null) {
					if (mDB != null && mDB.isOpen()) {
						mDB.close();
					}
					mDB = dbLoader.getWritableDatabase();

				}
			}
		}
	}
}
