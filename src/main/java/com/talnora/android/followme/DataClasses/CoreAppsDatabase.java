/*
 * Wraps a ShowDatabase and maps entity classes to table names, so rows can be loaded as DbEntity
 * objects and entities written back. Reads take ShowDatabase's static lock, which is shared by
 * every instance, and run the query on the raw SQLiteDatabase. They build one object per row
 * through the entity's public Cursor constructor, then release the lock and close the cursor in a
 * finally block. Writes turn an entity or a ContentValues map into a call on ShowDatabase for the
 * derived table.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class CoreAppsDatabase {

	public ShowDatabase db;
	public String path;

	public CoreAppsDatabase(Context ctx, String path) {
		db = new ShowDatabase(ctx, new File(path));
		this.path = path;
	}

	/**
	 * Builds a new wrapper on each call, pointing at ShowDatabase's database path for this
	 * context.
	 */
	public static CoreAppsDatabase getInstance(Context ctx) {
		return new CoreAppsDatabase(ctx, ShowDatabase.getDatabasePath(ctx).getPath());
	}

	public boolean hasResults(String query, String[] queryArgs) {
		return db.queryHasResults(query, queryArgs);
	}

	/**
	 * Lowercases the first letter and appends "s"; for example, ConferenceAlert becomes
	 * conferenceAlerts. productCategory is the one irregular plural and becomes productCategories.
	 * Renaming an entity class therefore changes the table it reads and writes.
	 */
	public <T extends DbEntity> String getTableName(Class<T> coreAppsEntity) {
		String tableName = coreAppsEntity.getSimpleName();
		tableName = tableName.substring(0, 1).toLowerCase() + tableName.substring(1); //lowercase first letter
		if ("productCategory".equals(tableName)) {
			tableName = "productCategories";
		} else {
			tableName += "s";
		}
		return tableName;
	}

	/**
	 * The entity class must have a public constructor taking a Cursor, or getConstructor throws,
	 * and the exception propagates after the lock is released. The SQL's result columns must carry
	 * the names that constructor reads.
	 */
	public <T extends DbEntity> List<T> rawQuery(Class<T> coreAppsEntity, String sql, String[] args) throws Exception{
		List<T> results = new ArrayList<T>();
		Cursor c = null;
		ShowDatabase.lock();
		try {
			SQLiteDatabase db = this.db.getRawDb();
			c = db.rawQuery(sql, args);
			while(c.moveToNext()) {
				Constructor<T> ctor = coreAppsEntity.getConstructor(Cursor.class);
				T object = ctor.newInstance(c);
				results.add(object);
			}
		} finally {
			// Unlocking in finally keeps a failed query or constructor from leaving the shared
			// lock held.
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return results;
	}

	/**
	 * Queries all columns of the entity's table. The selection uses ? placeholders filled from
	 * selectionArgs, a null groupBy or orderBy leaves that clause out, and HAVING is always null.
	 */
	public <T extends DbEntity> List<T> query(Class<T> coreAppsEntity, String selection, String[] selectionArgs, String groupBy, String orderBy) throws Exception {
		List<T> results = new ArrayList<T>();
		Cursor c = null;
		ShowDatabase.lock();
		try {
			SQLiteDatabase db = this.db.getRawDb();
			String tableName = getTableName(coreAppsEntity);
			c = db.query(tableName, null, selection, selectionArgs, groupBy, null, orderBy);
			while(c.moveToNext()) {
				Constructor<T> ctor = coreAppsEntity.getConstructor(Cursor.class);
				T object = ctor.newInstance(c);
				results.add(object);
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return results;
	}

	/**
	 * Same as the five-argument query plus a LIMIT clause; for example, "10" returns at most ten
	 * rows and "20,10" skips twenty and returns ten.
	 */
	public <T extends DbEntity> List<T> query(Class<T> coreAppsEntity, String selection, String[] selectionArgs, String groupBy, String orderBy, String limitString) throws Exception {
		List<T> results = new ArrayList<T>();
		Cursor c = null;
		ShowDatabase.lock();
		try {
			SQLiteDatabase db = this.db.getRawDb();
			String tableName = getTableName(coreAppsEntity);
			c = db.query(tableName, null, selection, selectionArgs, groupBy, null, orderBy, limitString);
			while(c.moveToNext()) {
				Constructor<T> ctor = coreAppsEntity.getConstructor(Cursor.class);
				T object = ctor.newInstance(c);
				results.add(object);
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return results;
	}

	/**
	 * Returns only the first matching row, using LIMIT 1 and moveToFirst, or null when nothing
	 * matches. With no ORDER BY, SQLite decides which row comes first.
	 */
	public <T extends DbEntity> T load(Class<T> coreAppsEntity, String selection, String[] selectionArgs) throws Exception {
		T result = null;
		Cursor c = null;
		ShowDatabase.lock();
		try {
			SQLiteDatabase db = this.db.getRawDb();
			String tableName = getTableName(coreAppsEntity);
			c = db.query(tableName, null, selection, selectionArgs, null, null, null, "1");
			if(c.moveToFirst()) {
				Constructor<T> ctor = coreAppsEntity.getConstructor(Cursor.class);
				T object = ctor.newInstance(c);
				result = object;
			}
		} finally {
			ShowDatabase.unlock();
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * The table name comes from the runtime class, so a subclass instance maps to its own table
	 * name, not the declared type's.
	 */
	public <T extends DbEntity> void insert(T coreAppsEntity) {
		ContentValues values = coreAppsEntity.getContentValues();
		String tableName = getTableName(coreAppsEntity.getClass());
		db.insert(tableName, null, values);
	}

	/**
	 * Resolves the table the same way as the reads and hands the values and selection to
	 * ShowDatabase unchanged.
	 */
	public <T extends DbEntity> void update(Class<T> coreAppsEntityClass, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = getTableName(coreAppsEntityClass);
		db.update(tableName, values, selection, selectionArgs);
	}

	public <T extends DbEntity> void delete(Class<T> coreAppsEntityClass, String selection, String[] selectionArgs) {
		String tableName = getTableName(coreAppsEntityClass);
		db.delete(tableName, selection, selectionArgs);
	}

}
