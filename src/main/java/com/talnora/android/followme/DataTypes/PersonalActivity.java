/*
 * Loads a user's activity feed from the user database into plain objects and then drops activities
 * whose referenced object no longer exists in the content database. Both list methods read rows
 * with the column-positional constructor, collect the distinct object ids of each object type, ask
 * filterObjectIdsForType which of those ids still exist, and remove activities whose id is
 * missing. createActivityUrl and getObjectName turn one activity's objectType and objectId into an
 * in-app link or a display name, and both return an empty string for types they do not handle.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersonalActivity {

	/**
	 * Row cap for the combined feed, bound as the LIMIT parameter in getAllActivities;
	 * getAllActivitiesFromId applies no limit.
	 */
	public static final int MAX_PERSONAL_FEED_ITEMS = 100;
	public String name;
	public String serverId;
	public String action;
	public String message;
	public String imageUrl;
	public Date date;
	public Date lastUpdated;
	public String objectId;
	public String objectType;
	public String fromId;
	public String fromName;
	public String fromImageUrl;
	public String fromLink;

	/**
	 * Create a basic PersonalActivity object. You should prefer to use
	 * PersonalActivity(Cursor c) if the activity exists in the database.
	 */
	public PersonalActivity() {
	}

	/**
	 * Create a PersonalActivity object using the specified cursor. The cursor
	 * should be owned (and maintained) by you. The cursor should be correctly
	 * positioned.
	 */
	public PersonalActivity(Cursor c) {
		// Columns are read by position, so every query feeding this constructor must select these
		// twelve columns in the order serverId, action, message, imageUrl, date, lastUpdated,
		// objectId, objectType, fromId, fromName, fromImageUrl, fromLink.
		serverId = c.getString(0);
		action = c.getString(1);
		// Both SQL NULL and the literal text "null" become Java null, so code using these fields
		// only has to test for null.
		message = !c.isNull(2) && !"null".equals(c.getString(2)) ? c.getString(2) : null;
		imageUrl = !c.isNull(3) && !"null".equals(c.getString(3)) ? c.getString(3) : null;
		// The column holds seconds, possibly fractional; multiplying before the cast keeps
		// milliseconds, e.g. 1.5 becomes 1500 ms rather than 1000.
		date = new Date((long) (c.getDouble(4) * 1000));
		lastUpdated = new Date((long) (c.getDouble(5) * 1000));
		objectId = !c.isNull(6) && !"null".equals(c.getString(6)) ? c.getString(6) : null;
		objectType = !c.isNull(7) && !"null".equals(c.getString(7)) ? c.getString(7) : null;
		fromId = !c.isNull(8) && !"null".equals(c.getString(8)) ? c.getString(8) : null;
		fromName = !c.isNull(9) && !"null".equals(c.getString(9)) ? c.getString(9) : null;
		fromImageUrl = !c.isNull(10) && !"null".equals(c.getString(10)) ? c.getString(10) : null;
		fromLink = !c.isNull(11) && !"null".equals(c.getString(11)) ? c.getString(11) : null;
	}

	/**
	 * Get all the PersonalActivity objects available, sorted by date.
	 */
	public static List<PersonalActivity> getAllActivities(Context ctx) {
		List<PersonalActivity> a = new ArrayList<PersonalActivity>();
		Map<String, List<String>> oidMap = new HashMap<String, List<String>>();
		Cursor c = null;

		try {
			// The join with friends keeps only activities whose sender is in the friends table,
			// and the LIMIT is applied before the existence filter below, so the returned list can
			// hold fewer than MAX_PERSONAL_FEED_ITEMS entries.
			c = UserDatabase.getDatabase(ctx)
					.rawQuery("SELECT personalActivities.serverId, action, message, imageUrl, date," +
					           " lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink" +
					           " FROM personalActivities, friends" +
					           " WHERE fromId = friends.serverId" +
					           " ORDER BY date DESC LIMIT ?", new String[] { String.valueOf(MAX_PERSONAL_FEED_ITEMS) });

			while (c.moveToNext()) {
				PersonalActivity pa = new PersonalActivity(c);
				a.add(pa);
				// Only activities with a non-empty type and id take part in the existence check;
				// all others are always kept.
				if (pa.objectType != null && pa.objectType.length() >= 1 && pa.objectId != null && pa.objectId.length() >= 1) {
					if (!oidMap.containsKey(pa.objectType)) {
						List<String> oids = new ArrayList<String>();
						oids.add(pa.objectId);
						oidMap.put(pa.objectType, oids);
					} else {
						// Duplicates are skipped so each id is bound only once as a query
						// parameter in filterObjectIdsForType.
						if (!oidMap.get(pa.objectType).contains(pa.objectId)) {
							oidMap.get(pa.objectType).add(pa.objectId);
						}
					}
				}
			}
		} finally {
			// Closing in finally releases the cursor even when a constructor call throws part way
			// through the rows.
			if (c != null) {
				c.close();
			}
		}

		if (oidMap.size() >= 1) {
			for (String type : oidMap.keySet()) {
				List<String> oids = filterObjectIdsForType(ctx, type, oidMap.get(type));
				// An empty result leaves every activity of this type in place, which also covers
				// types with no table and failed queries.
				if (oids.size() >= 1) {
					// An explicit Iterator is used because removing from the list inside a
					// for-each loop would throw ConcurrentModificationException.
					for (Iterator<PersonalActivity> i = a.iterator(); i.hasNext();) {
						PersonalActivity pa = i.next();
						if (type.equals(pa.objectType) && !oids.contains(pa.objectId)) {
							i.remove();
						}
					}
				}
			}

		}
		return a;
	}

	/**
	 * Get all the PersonalActivity objects available from given user, sorted by
	 * date.
	 */
	public static List<PersonalActivity> getAllActivitiesFromId(Context ctx, String fromId) {
		List<PersonalActivity> a = new ArrayList<PersonalActivity>();
		Map<String, List<String>> oidMap = new HashMap<String, List<String>>();
		Cursor c = null;

		try {
			// Unlike getAllActivities there is no join with friends and no limit, but the column
			// order still matches the constructor.
			c = UserDatabase.getDatabase(ctx)
					.rawQuery("SELECT serverId, action, message, imageUrl, date," +
					           " lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink" +
					           " FROM personalActivities WHERE fromId = ?" +
					           " ORDER BY date DESC", new String[] { fromId });

			while (c.moveToNext()) {
				PersonalActivity pa = new PersonalActivity(c);
				a.add(pa);
				if (pa.objectType != null && pa.objectType.length() >= 1 && pa.objectId != null && pa.objectId.length() >= 1) {
					if (!oidMap.containsKey(pa.objectType)) {
						List<String> oids = new ArrayList<String>();
						oids.add(pa.objectId);
						oidMap.put(pa.objectType, oids);
					} else {
						if (!oidMap.get(pa.objectType).contains(pa.objectId)) {
							oidMap.get(pa.objectType).add(pa.objectId);
						}
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Same existence filtering as in getAllActivities, applied to this sender's activities.
		if (oidMap.size() >= 1) {
			for (String type : oidMap.keySet()) {
				List<String> oids = filterObjectIdsForType(ctx, type, oidMap.get(type));
				if (oids.size() >= 1) {
					for (Iterator<PersonalActivity> i = a.iterator(); i.hasNext();) {
						PersonalActivity pa = i.next();
						if (type.equals(pa.objectType) && !oids.contains(pa.objectId)) {
							i.remove();
						}
					}
				}
			}

		}
		return a;
	}

	public String createActivityUrl(Context ctx) {
		StringBuilder sb = new StringBuilder();
		if (objectId == null) {
			return "";
		} else {
			sb.append(SyncEngine.urlscheme(ctx));
			sb.append("://");
			if ("exhibitor".equals(objectType)) {
				sb.append("exhibitor?exhibitor=");
			} else if ("speaker".equals(objectType)) {
				sb.append("speaker?speaker=");
			} else if ("schedule".equals(objectType)) {
				sb.append("event?event=");
			} else if ("product".equals(objectType)) {
				sb.append("product?product=");
			} else if ("abstract".equals(objectType)) {
				sb.append("abstract?abstract=");
			} else if ("attendee".equals(objectType)) {
				sb.append("person?person=");
			} else if ("attendeePicture".equals(objectType)) {
				sb.append("photos?openPhotoId=");
			} else {
				return "";
			}
		}
		sb.append(objectId);
		return sb.toString();
	}

	/**
	 * Reads the referenced object's name or title from the content database; exhibitor, schedule
	 * and product names go through Utils.getTranslation for lang, while speaker, abstract and
	 * attendee names are returned as stored. Yields an empty string on a null id or type, an
	 * unhandled type, no matching row, or an exception.
	 */
	public String getObjectName(Context c, String lang) {
		String query = null;

		if (objectId == null || objectType == null) {
			return "";
		}

		// Pictures have no table to query, so a fixed localized label is returned instead.
		if ("attendeePicture".equals(objectType)) {
			return SyncEngine.localizeString(c, "Activity Picture Name");
		} else if ("exhibitor".equals(objectType)) {
			query = "SELECT name FROM exhibitors WHERE serverId = ?";
		} else if ("speaker".equals(objectType)) {
			query = "SELECT name FROM speakers WHERE serverId = ?";
		} else if ("schedule".equals(objectType)) {
			query = "SELECT title FROM events WHERE serverId = ?";
		} else if ("product".equals(objectType)) {
			query = "SELECT name FROM products WHERE serverId = ?";
		} else if ("abstract".equals(objectType)) {
			query = "SELECT name FROM abstracts WHERE serverId = ?";
		} else if ("attendee".equals(objectType)) {
			query = "SELECT name FROM persons WHERE serverId = ?";
		} else {
			return "";
		}

		try {
			QueryResults qr = FMDatabase.getDatabase(c).rawQuery(query, new String[] { objectId });
			if (qr.moveToFirst()) {
				if ("exhibitor".equals(objectType)) {
					return Utils.getTranslation(c, "name", qr.getString(0), lang, objectId);
				} else if ("schedule".equals(objectType)) {
					return Utils.getTranslation(c, "title", qr.getString(0), lang, objectId);
				} else if ("product".equals(objectType)) {
					return Utils.getTranslation(c, "name", qr.getString(0), lang, objectId);
				} else if ("speaker".equals(objectType) || "abstract".equals(objectType) || "attendee".equals(objectType)) {
					return qr.getString(0);
				}
			}
		} catch (Exception e) {
			// The exception is reported silently and the method falls through to the empty-string
			// result.
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return "";
	}

	/**
	 * Returns the subset of oids that exist as serverId in the table mapped from type, using one
	 * IN query with a placeholder per id; an unhandled type or a failed query gives an empty list.
	 * Order follows the query result, not the input list.
	 */
	protected static List<String> filterObjectIdsForType(Context ctx, String type, List<String> oids) {

		List<String> existingObjectIds = new ArrayList<String>();
		String query = null;
		// The placeholder count and the parameter array both come from oids.size(), so they always
		// match.
		String idPlaceholders = Utils.createQueryPlaceholders(oids.size());
		String[] idParameters = oids.toArray(new String[oids.size()]);

		if ("exhibitor".equals(type)) {
			query = "SELECT serverId FROM exhibitors WHERE serverId IN (" + idPlaceholders + ")";
		} else if ("speaker".equals(type)) {
			query = "SELECT serverId FROM speakers WHERE serverId IN (" + idPlaceholders + ")";
		} else if ("schedule".equals(type)) {
			query = "SELECT serverId FROM events WHERE serverId IN (" + idPlaceholders + ")";
		} else if ("product".equals(type)) {
			query = "SELECT serverId FROM products WHERE serverId IN (" + idPlaceholders + ")";
		} else if ("abstract".equals(type)) {
			query = "SELECT serverId FROM abstracts WHERE serverId IN (" + idPlaceholders + ")";
		} else if ("attendee".equals(type)) {
			query = "SELECT serverId FROM persons WHERE serverId IN (" + idPlaceholders + ")";
		} else {
			return existingObjectIds;
		}

		try {
			QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(query, idParameters);
			while (qr.moveToNext()) {
				existingObjectIds.add(qr.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return existingObjectIds;
	}

}
