/*
 * Answers schedule-filtering questions against the event database and runs map routing on a
 * background thread. Track parent links and per-track event ids are read into static caches, and
 * schedulesMatchingTracks combines them. For each track it gathers the track's events plus those
 * of its descendants, then intersects these sets across all the tracks. TrackCacher uses that
 * intersection to decide which track types and tracks still lead to at least one event, given the
 * tracks already picked. eventsOnDay applies the same sets to one day's listing. The cached data
 * reflects the tables as first read until resetTrackCache clears it, while GetRouteTask asks
 * MapRouter for a route and hands the result to an IRoutingViewHandler.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceConveniences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FMDatabaseConveniences {

	/**
	 * Set to the session type of the last uncached track-schedule query that returned at least one
	 * pair, so it can be null when that query had a null type.
	 */
	static String cachedSessionType = "";
	static HashMap<String, Object> cachedTrackHierachy = null;
	static HashMap<String, Set<String>> cachedTrackSchedules = null;
	/**
	 * Keyed by session type, with the literal key NULL_TYPE_CACHE_KEY used for a null type; each
	 * value maps a track id to the ids of its top-level events.
	 */
	static HashMap<String, HashMap<String, Set<String>>> cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String,Set<String>>>();
	/**
	 * Keyed by session type, with an empty string used for a null type; each value is the set of
	 * top-level event ids of that type.
	 */
	static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();

	/**
	 * Holds one filtering state: the chosen track per type, every known type, and the types still
	 * worth offering. Both constructors run cacheTrackTypes before cacheUnselectedTracks, because
	 * the second reads trackTypes and selectedTracks, which the first fills.
	 */
	public static class TrackCacher {
		/**
		 * Maps each track type to the chosen track id, or to null while that type has no choice.
		 */
		HashMap<String, String> selectedTracks;
		ArrayList<String> trackTypes;
		ArrayList<String> unselectedTrackTypes;
		String parentTrack;
		String sessionType;
		String trackType;
		
		/**
		 * With no selections, parent or session type given, cacheTrackTypes builds a map in which
		 * every type is unselected.
		 */
		public TrackCacher(Context ctx) {
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		
		public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType) {
			this.selectedTracks = selectedTracks;
			this.parentTrack = parentTrack;
			this.sessionType = sessionType;
			this.trackType = trackType;
			
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		
		/**
		 * Reads each distinct trackType in ascending order, storing NULL_TRACK_TYPE in place of a
		 * null column so every type can act as a map key.
		 */
		public void cacheTrackTypes(Context ctx) {
			QueryResults trackTypeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC", null);
			ArrayList<String> newTrackTypes = new ArrayList<String>();
			
	    while (trackTypeCursor.moveToNext()) {
	    	if (!trackTypeCursor.isNull(0)) {
		    	newTrackTypes.add(trackTypeCursor.getString(0));
	    	} else {
	    		newTrackTypes.add(NULL_TRACK_TYPE);
	    	}
	    }

	    	trackTypes = newTrackTypes;

				// Only fills selectedTracks when the caller supplied none; a supplied map is kept
				// as given.
				if (selectedTracks == null) {
					cacheSelectedTracks();
					
				}
			}
		
		/**
		 * Maps every known type to null, meaning nothing is selected.
		 */
		public void cacheSelectedTracks() {
			selectedTracks = new HashMap<String,String>();
			for (int ii=0; ii<trackTypes.size(); ii++) {
				selectedTracks.put(trackTypes.get(ii), null);
			}
		}
			
		/**
		 * A type with no selection is offered when at least one of its root tracks, added to the
		 * tracks already chosen, still shares an event. For example, with track 7 chosen and root
		 * tracks 3 and 9 of that type, the type is offered if 7 with 3, or 7 with 9, yields a
		 * non-empty event set. The result is sorted alphabetically.
		 */
		public void cacheUnselectedTracks(Context ctx) {
			final ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (int ii=0; ii<trackTypes.size(); ii++) {
				String selectedTrack = selectedTracks.get(trackTypes.get(ii));
				if (selectedTrack != null) {
					selectedTrackIds.add(selectedTrack);
				}
			}
			
			// Only root tracks, those with no parent, are tested; their ids are quoted into an IN
			// list.
			ArrayList<String> trackHierachy = (ArrayList<String>)cachedTrackHierarchy(ctx).get("roots");
			StringBuilder trackRootSql = new StringBuilder();
			for (String trackId : trackHierachy) {
				if (trackRootSql.length() > 0) {
					trackRootSql.append(",");
				}
				trackRootSql.append("'").append(trackId).append("'");
			}
			String trackTypeSql = "SELECT trackType, serverId FROM tracks WHERE serverId IN (" + trackRootSql.toString() + ")";
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(trackTypeSql, null);
			// Groups root track ids by type, filing null types under NULL_TRACK_TYPE so the keys
			// line up with trackTypes.
			Map<String, List<String>> typeIdMap = new HashMap<String, List<String>>();
			while (c.moveToNext()) {
				String type;
				if (c.isNull(0)) {
					type = NULL_TRACK_TYPE;
				} else {
					type = c.getString(0);
				}
				String id = c.getString(1);
				List<String> typeIds = typeIdMap.get(type);
				if (typeIds == null) {
					typeIds = new ArrayList<String>();
				}
				typeIds.add(id);
				typeIdMap.put(type, typeIds);
			}
			
			ArrayList<String> unselectedTracks = new ArrayList<String>();
			for (String testTrackType : trackTypes) {
				if(selectedTracks.get(testTrackType) == null) {
					List<String> rootIds = typeIdMap.get(testTrackType);
					// A type with no root track cannot be offered.
					if (rootIds == null) {
						continue;
					}
					for (String id: rootIds) {
						ArrayList<String> testTrackIds = new ArrayList<String>(selectedTrackIds);
						testTrackIds.add(id);
						Set<String> scheduleIds = schedulesMatchingTracks(ctx, testTrackIds, sessionType);
						if (scheduleIds != null && scheduleIds.size() > 0) {
							unselectedTracks.add(testTrackType);
							// One matching root track is enough; the remaining ones of that type
							// are not tested.
							break;
						}
					}
				} else if (parentTrack != null && testTrackType.equals(trackType)) {
					unselectedTracks.add(testTrackType);
				}
			}

			unselectedTrackTypes = new ArrayList<String>(unselectedTracks);
			Collections.sort(unselectedTrackTypes);
		}
		
		public ArrayList<String> getFilteredTracks(Context context, String trackType) {
			return getFilteredTracks(context, trackType, sessionType, parentTrack, selectedTracks);
		}

		/**
		 * Lists candidate track ids in title order and keeps those that, combined with every
		 * non-null selection, still share at least one event of sessionType. With a parentTrack
		 * and a null or NULL_TRACK_TYPE type, the candidates are that parent's direct children.
		 * Otherwise they are root tracks, narrowed to the given type, or to null types for
		 * NULL_TRACK_TYPE, or not narrowed at all when trackType is null.
		 */
		public static ArrayList<String> getFilteredTracks(Context context, String trackType, String sessionType, String parentTrack, Map<String, String> selectedTracks) {
			final ArrayList<String> filteredTracks = new ArrayList<String>();
			QueryResults c;
			if (parentTrack != null && (trackType == null || trackType.equals(NULL_TRACK_TYPE))) {
				c = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM tracks WHERE parentId = ? ORDER BY(title) ASC", new String[]{parentTrack});
			} else {
				StringBuilder sb = new StringBuilder("SELECT serverId FROM tracks WHERE (parentId IS NULL OR parentId = '')");
				String params[] = null;
				// NULL_TRACK_TYPE labels a null column in trackTypes, so here it is turned back
				// into an IS NULL test.
				if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
					sb.append(" AND (trackType IS NULL) ");
				} else if (trackType != null) {
					sb.append(" AND (trackType = ?)");
					params = new String[]{trackType};				}

				sb.append(" ORDER BY(title) ASC");
				c = FMDatabase.getDatabase(context).rawQuery(sb.toString(), params);
			}
			
			final ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (String trackid : selectedTracks.values()) {
				if (trackid != null) {
					selectedTrackIds.add(trackid);
				}
			}
			
			while (c.moveToNext()) {
				String track = c.getString(0);
				// A fresh copy per candidate keeps earlier candidates out of later tests.
				ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
				testSelectedTracks.add(track);
				Set<String> scheduleIds = schedulesMatchingTracks(context, testSelectedTracks, sessionType);
				if (scheduleIds != null && scheduleIds.size() > 0) {
					filteredTracks.add(track);
				}
			}
			return filteredTracks;
		}
		
		/**
		 * Returns true when adding any further offered track would leave the event set unchanged.
		 * The baseline is the current selection's events; each comparison set is the selection
		 * plus one filtered track of one offered type. For example, a baseline of {1,2} with
		 * candidates giving {1,2} and {1} returns false because of the second.
		 */
		public boolean allRemainingTracksHaveSameEvents(Context ctx) {
			final ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (int ii = 0; ii < trackTypes.size(); ii++) {
				String selectedTrack = selectedTracks.get(trackTypes.get(ii));
				if (selectedTrack != null) {
					selectedTrackIds.add(selectedTrack);
				}
			}
			
			final List<Set> eventSetsPerTrack = new ArrayList<Set>();
			// schedulesMatchingTracks returns null for an empty list, so with nothing selected
			// every top-level event of the session type serves as the baseline; that cached set is
			// only read here.
			eventSetsPerTrack.add(selectedTrackIds.isEmpty() ? cachedSchedulesForSessionType(ctx, sessionType) : schedulesMatchingTracks(ctx, selectedTrackIds, sessionType));
			for(String unselectedType : unselectedTrackTypes) {
				List<String> allTracksInType = getFilteredTracks(ctx, unselectedType);
				for (String track : allTracksInType) {
					ArrayList<String> testIds = new ArrayList<String>();
					testIds.addAll(selectedTrackIds);
					testIds.add(track);
					eventSetsPerTrack.add(schedulesMatchingTracks(ctx, testIds, sessionType));
				}
			}
			
			// Each later set is compared with the baseline by containment both ways; if only the
			// baseline exists there is nothing to compare.
			if (eventSetsPerTrack.size() >= 2) {
				Set prev = eventSetsPerTrack.get(0);
				for (int ii=1; ii<eventSetsPerTrack.size(); ii++) {
					Set current = eventSetsPerTrack.get(ii);
					if (!prev.containsAll(current) || !current.containsAll(prev)) {
						return false;
					}
				}
			} else {
				return true;
			}
			return true;
		}
	}

	/**
	 * Queries top-level, listed events from the given instant up to the start of the next day,
	 * ordered by time, sort text and title. A boothId takes precedence and ignores tracks and
	 * session type. Otherwise the EventFiltering feature adds a type test, and non-null tracks
	 * narrow the events to those shared by all of them, plus the events of any child track.
	 */
	public static QueryResults eventsOnDay(Context ctx, Date date, ArrayList<String> tracks, String sessionType, ArrayList<String> childTracks, String boothId) {
		ArrayList<String> trackIds = new ArrayList<String>();
		StringBuilder typeClause = new StringBuilder();

		for (String track : tracks) {
			if (track != null) {
				trackIds.add(track);
			}
		}
		
		// Next midnight is computed in the database time zone. For example, a date at 14:30 on the
		// 3rd gives the 4th at 00:00:00.001. Dividing by 1000 below drops that millisecond, so the
		// bound is exactly midnight in the whole seconds the date column is compared in.
		Calendar cal = GregorianCalendar.getInstance(FMDatabase.getTimeZone(ctx));
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 1);
		Date tomorrow = cal.getTime();

		// Events are reached through boothAssignments, so tracks, childTracks and session type
		// have no effect on this branch.
		if (boothId != null) {
			String eventsSql = "SELECT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor FROM events INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId WHERE events.parentId is NULL AND events.unlisted = 0 AND date >= ? AND date < ? AND boothAssignments.boothId = ? ORDER BY events.date, events.sortText, UPPER(events.title)";
			return FMDatabase.getDatabase(ctx).rawQuery(eventsSql, new String[]{Long.toString(date.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000), boothId});
		}
		
		String typeParam = null;
		// With the feature on, a null or empty session type selects events whose type is null, not
		// all events.
		if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
			if (sessionType != null && sessionType.length() >= 1) {
				typeClause.append(" AND events.type = ? ");
				typeParam = sessionType;
			} else {
				typeClause.append(" AND events.type IS NULL ");
			}
		}
		// the session type placeholder follows the two date placeholders
		String[] dayArgs = typeParam != null
				? new String[]{Long.toString(date.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000), typeParam}
				: new String[]{Long.toString(date.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000)};
		if (trackIds.size() > 0) {			
			// Intersection across the selected tracks; each child track then adds its own events
			// as a union. The set comes back newly built from schedulesMatchingTracks, so adding
			// to it leaves the caches untouched.
			Set<String> scheduleIds = schedulesMatchingTracks(ctx, trackIds, sessionType);
			if (childTracks != null && childTracks.size() > 0) {
				for (String childId : childTracks) {
					ArrayList<String> child = new ArrayList<String>();
					child.add(childId);
					scheduleIds.addAll(schedulesMatchingTracks(ctx, child, sessionType));
				}
			}
			if (scheduleIds.size() > 0) {
				String idQuerySql = "";
				for (String id : scheduleIds) {
					if (idQuerySql.length() > 0) {
						idQuerySql += ",";
					}
					idQuerySql += "\"" + id + "\"";
				}
				typeClause.append(" AND events.serverId IN ")
						.append("(" + idQuerySql + ")");
			} else {
				// AND 0 makes the WHERE clause false, so no tracks matching yields an empty cursor
				// rather than every event.
				typeClause.append(" AND 0 ");
			}
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, title, date, duration, locationDescription, rowColor FROM events WHERE date >= ? AND date < ? AND parentId IS NULL " + typeClause.toString() + " AND unlisted = 0 ORDER BY date, sortText, title", dayArgs);
			return c;
		} else {
			// Without tracks, only the date, type, parent and unlisted filters apply.
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, title, date, duration, locationDescription, rowColor FROM events WHERE date >= ? AND date < ? AND parentId IS NULL " + typeClause.toString() + " AND unlisted = 0 ORDER BY date, sortText, title", dayArgs);
			return c;
		}
	}
	
	/**
	 * Adds the events of trackId to finalSet, then recurses through the hierarchy's
	 * parent-to-children map to add those of every descendant. A track with no entry in
	 * cachedTrackSchedules contributes nothing itself, but its children are still visited.
	 */
	public static void addSessionsForTrackId(String trackId, Set<String> finalSet, HashMap<String, Object> trackHierarchy, HashMap<String, Set<String>> cachedTrackSchedules) {
		Set<String> schedules = cachedTrackSchedules.get(trackId);
		if (schedules != null) {
			finalSet.addAll(schedules);
		}
		HashMap<String, ArrayList<String>> childTracks = (HashMap<String, ArrayList<String>>)trackHierarchy.get("tracks");
		if (childTracks.get(trackId) != null) {
			ArrayList<String> childSet = childTracks.get(trackId);
			for (String childId : childSet) {
				addSessionsForTrackId(childId, finalSet, trackHierarchy, cachedTrackSchedules);
			}
		}
	}

	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context ctx, String sessionType) {
		return cachedTrackSchedulesForSessionType(ctx, sessionType, false);
	}
	
	/**
	 * Builds a map from track id to event ids, limited to top-level events unless subSessions is
	 * set. The map is cached per session type; a subSessions call always queries and neither
	 * stores nor reads the cache. With EventFiltering off the type is not applied, yet the result
	 * is still stored under that type's key.
	 */
	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context ctx, String sessionType, boolean subSessions) {
		final String parentIdClause = subSessions ? "" : " WHERE events.parentId IS NULL ";
		final String cacheKey = sessionType != null ? sessionType : "NULL_TYPE_CACHE_KEY";
		if (cachedTrackSchedulesForSessionType.get(cacheKey) == null || subSessions) {
			QueryResults trackPairs;
			if (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				String sql = "select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId inner join events on eventTracks.eventId = events.serverId" + parentIdClause ;
				trackPairs = FMDatabase.getDatabase(ctx).rawQuery(sql, null);
			} else if (sessionType != null) {
				// Either WHERE or AND is appended, depending on whether the parent clause already
				// opened a WHERE.
				String sql = "select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId INNER JOIN events ON eventTracks.eventId = events.serverId " + (parentIdClause.isEmpty() ? " WHERE " : (parentIdClause + " AND ")) + " events.type = ?";
			trackPairs = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] { sessionType });
			} else {
				// we have to do an explicit null check
				String sql = "select tracks.serverId, eventTracks.eventId from eventTracks inner join tracks on tracks.serverId = eventTracks.trackId INNER JOIN events ON eventTracks.eventId = events.serverId " + (parentIdClause.isEmpty() ? " WHERE " : (parentIdClause + " AND ")) + " events.type IS NULL";
				trackPairs = FMDatabase.getDatabase(ctx).rawQuery(sql, null);
			}

			HashMap<String, Set<String>> trackSchedules = new HashMap<String, Set<String>>();
			while (trackPairs.moveToNext()) {
				String trackId = trackPairs.getString(0);
				Set<String> arr = trackSchedules.get(trackId);
				if (arr == null) {
					arr = new HashSet<String>();
				}
				arr.add(trackPairs.getString(1));
				trackSchedules.put(trackId, arr);
			}
			if (subSessions) {
				return trackSchedules;
			}
			// An empty result leaves cachedSessionType as it was, though the empty map is still
			// cached.
			if (!trackSchedules.isEmpty()) {
				cachedSessionType = sessionType;
			}
			cachedTrackSchedulesForSessionType.put(cacheKey, trackSchedules);
		}
		return cachedTrackSchedulesForSessionType.get(cacheKey);
	}

	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
		return cachedSchedulesForSessionType(ctx, sessionType, false);
	}
	
	/**
	 * Returns every event id of the session type, top-level only unless subSessions is set. A null
	 * type never reads the cache: it always queries, then stores and returns the result under the
	 * empty-string key.
	 */
	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType, boolean subSessions) {
		if (sessionType == null || cachedSchedulesForSessionType.get(sessionType) == null || subSessions) {
			QueryResults trackPairs;
			final String parentClause = subSessions ? "" : " WHERE parentId IS NULL ";
			if (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				String sql = "select serverId from events " + parentClause;
				trackPairs = FMDatabase.getDatabase(ctx).rawQuery(sql, null);
			} else if (sessionType != null) {
				String sql = "select serverId from events " + (parentClause.isEmpty() ? " WHERE " : (parentClause + " AND ")) + "type = ?";
				trackPairs = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[]{sessionType});
			} else {
				String sql = "select serverId from events " + (parentClause.isEmpty() ? " WHERE " : (parentClause + " AND ")) + "type IS NULL";
				trackPairs = FMDatabase.getDatabase(ctx).rawQuery(sql, null);
			}

			Set<String> trackSchedules = new HashSet<String>();
			while (trackPairs.moveToNext()) {
				trackSchedules.add(trackPairs.getString(0));
			}
			if (subSessions) {
				return trackSchedules;
			}
			sessionType = sessionType == null ? "" : sessionType;
			cachedSchedulesForSessionType.put(sessionType, trackSchedules);
		}
		return cachedSchedulesForSessionType.get(sessionType);
	}

	public static Set<String> schedulesMatchingTracks(Context ctx, List<String> trackIds, String sessionType) {
		return schedulesMatchingTracks(ctx, trackIds, sessionType, false);
	}

	/**
	 * Intersects, across trackIds, each track's events together with those of its descendants. For
	 * example, if A's subtree holds {1,2,3} and B's holds {2,3,4}, the result is {2,3}. An empty
	 * list returns null; otherwise the first per-track set, newly built here, is narrowed with
	 * retainAll and returned.
	 */
	public static Set<String> schedulesMatchingTracks(Context ctx, List<String> trackIds, String sessionType, boolean includeSubSessions) {
		HashMap<String, Set<String>> trackSchedules = cachedTrackSchedulesForSessionType(ctx, sessionType, includeSubSessions);
		HashMap<String, Object> trackHierachy = cachedTrackHierarchy(ctx);

		
		ArrayList<Set<String>> sets = new ArrayList<Set<String>>();
		for (String id : trackIds) {
			Set<String> set = new HashSet<String>();
			addSessionsForTrackId(id, set, trackHierachy, trackSchedules);
			sets.add(set);
		}
		Set<String> finalSet = null;
		for (Set<String> set : sets) {
			if (finalSet == null) {
				finalSet = set;
			} else {
				finalSet.retainAll(set);
			}
		
		}
		
		return finalSet;
	}

	/**
	 * Built once from every track row and kept until resetTrackCache. Under "tracks" it maps each
	 * parent id to its children, ordered by sortText and uppercased title; under "roots" it lists,
	 * in the same order, ids whose parentId is null or empty.
	 */
	public static HashMap<String, Object> cachedTrackHierarchy(Context ctx) {
		if (cachedTrackHierachy == null) {
			HashMap<String, ArrayList<String>> tracks = new HashMap<String, ArrayList<String>>();
			ArrayList<String> trackRoots = new ArrayList<String>();
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentId FROM tracks ORDER BY sortText, upper(title)", null);
			while (c.moveToNext()) {
				if (!c.isNull(1) && c.getString(1).length() > 0) {
					ArrayList<String> childTracks = tracks.get(c.getString(1));
					if (childTracks == null) {
						childTracks = new ArrayList<String>();
						childTracks.add(c.getString(0));
						tracks.put(c.getString(1), childTracks);
					} else {
						childTracks.add(c.getString(0));
						tracks.put(c.getString(1), childTracks);
					}
				} else {
					trackRoots.add(c.getString(0));
				}
			}
			cachedTrackHierachy = new HashMap<String, Object>();
			cachedTrackHierachy.put("tracks", tracks);
			cachedTrackHierachy.put("roots", trackRoots);
		}
		
		return cachedTrackHierachy;
	}

	/**
	 * Label used in place of a null trackType in type lists and maps.
	 */
	public static final String NULL_TRACK_TYPE = "track";;
	/**
	 * Drops the hierarchy and both per-type caches so the next call re-reads the tables;
	 * cachedSessionType keeps its value.
	 */
	public static void resetTrackCache() {
		cachedTrackHierachy = null;
		cachedTrackSchedulesForSessionType.clear();
		cachedSchedulesForSessionType.clear();
	}

	public static void resetFinalSet() {
	}

	/**
	 * Maps each given id found in the tracks table to its type, using NULL_TRACK_TYPE for a null
	 * type. An empty list returns an empty map without querying, and ids not found get no entry.
	 */
	public static Map<String, String> getTypesForTracks(Context ctx, List<String> tracks) {
		int size = tracks.size();
		Map<String, String> trackTypes = new HashMap<String, String>();
		if (size > 0) {
			String placeholders = Utils.createQueryPlaceholders(size);
			QueryResults trackTypeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT serverId, trackType FROM tracks WHERE serverId IN (" + placeholders + ")", tracks.toArray(new String[size]));

			while(trackTypeCursor.moveToNext()) {
				if (!trackTypeCursor.isNull(1)) {
					trackTypes.put(trackTypeCursor.getString(0), trackTypeCursor.getString(1));
				} else {
					trackTypes.put(trackTypeCursor.getString(0), NULL_TRACK_TYPE);
				}
			}
		}
		return trackTypes;
	}

	/**
	 * Runs a MapRouter request off the UI thread and reports to the view afterwards. Each
	 * constructor sets one start and one end, each either a RoutePoint or a BoothWrapper, except
	 * the last, which sets neither.
	 */
	static class GetRouteTask extends AsyncTask<Void, Void, MapRoute> {

		RoutePoint startPoint, endPoint;
		BoothWrapper startBoothWrapper, endBoothWrapper;
		IRoutingViewHandler mView;
		ProgressDialog pd;
		boolean silent;
		String captionContext;
		/**
		 * Set by onCancelled and read through the listener created in onPreExecute.
		 */
		boolean cancelled = false;
		MapRouter.RoutingCancelledListener listener;

		public GetRouteTask(IRoutingViewHandler view, RoutePoint startPoint, RoutePoint endPoint, boolean silent, String captionContext) {
			this.mView = view;
			this.silent = silent;
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			this.captionContext = captionContext;
		}

		public GetRouteTask(IRoutingViewHandler view, RoutePoint startPoint, BoothWrapper endBoothWrapper, boolean silent, String captionContext) {
			this.mView = view;
			this.silent = silent;
			this.startPoint = startPoint;
			this.endBoothWrapper = endBoothWrapper;
			this.captionContext = captionContext;
		}

		public GetRouteTask(IRoutingViewHandler view, BoothWrapper startBoothWrapper, RoutePoint endPoint, boolean silent, String captionContext) {
			this.mView = view;
			this.silent = silent;
			this.startBoothWrapper = startBoothWrapper;
			this.endPoint = endPoint;
			this.captionContext = captionContext;
		}

		public GetRouteTask(IRoutingViewHandler view, BoothWrapper startBoothWrapper, BoothWrapper endBoothWrapper, boolean silent, String captionContext) {
			this.mView = view;
			this.silent = silent;
			this.startBoothWrapper = startBoothWrapper;
			this.endBoothWrapper = endBoothWrapper;
			this.captionContext = captionContext;
		}

		public GetRouteTask(IRoutingViewHandler view, boolean silent, String captionContext) {
			this.mView = view;
			this.silent = silent;
			this.captionContext = captionContext;
		}

		@Override
		public void onPreExecute() {
			if (!silent) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (pd != null) {
					pd = null;
				}
				pd = ProgressDialog.show(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "Finding Route"), null, true);
			}
			
			listener = new MapRouter.RoutingCancelledListener() {

				@Override
				public boolean isRoutingCancelled() {
					return cancelled;
				}
				
			};
		}

		@Override
		public MapRoute doInBackground(Void... params) {
			// Booth endpoints are preferred over points; when no booth matches a pairing, routing
			// falls back to the two points.
			if (startBoothWrapper != null && endBoothWrapper != null) {
				return MapRouter.routeFromBooth(mView.getContext(), startBoothWrapper, endBoothWrapper);
			}

			else if (startBoothWrapper != null && endPoint != null) {
				return MapRouter.routeFromBooth(mView.getContext(), startBoothWrapper, endPoint);

			}

			else if (startPoint != null && endBoothWrapper != null) {
				return MapRouter.routeFromPoint(mView.getContext(), startPoint, endBoothWrapper);

			}

			return MapRouter.routeFromPoint(mView.getContext(), startPoint, endPoint);
		}

		@Override
		public void onCancelled() {
			cancelled = true;
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

		@Override
		public void onPostExecute(MapRoute route) {
			if (!silent) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
			if (route != null) {
					if (this.startBoothWrapper != null) {
						route.startBoothWrapper = this.startBoothWrapper;
					}
					else {
						route.startRoutePoint = this.startPoint;
					}

					if (this.endBoothWrapper != null) {
						route.endBoothWrapper = this.endBoothWrapper;
					}
					else {
						route.endRoutePoint = this.endPoint;
					}

					mView.setRoute(route);
					
					String startPlaceId = startBoothWrapper != null ? startBoothWrapper.placeId : startPoint.placeId;
		      String endPlaceId = endBoothWrapper != null ? endBoothWrapper.placeId : endPoint.placeId;
		      // Two null place ids count as the same place.
		      boolean samePlace = endPlaceId == null ? startPlaceId == null : endPlaceId.equals(startPlaceId);
		      
		    	if (!samePlace && (mView.getPlace() == null || !mView.getPlace().serverId.equals(startPlaceId))) {
		    		Place place = PlaceConveniences.getPlaceMatching(mView.getContext(), "serverId = ?", new String[]{ startPlaceId });
						mView.launchPlaceForRoute(place);					
		    	} else {
		    		if (this.startBoothWrapper != null) {
		    			mView.focusOnBooth(this.startBoothWrapper);
		    		}
	    			mView.clearCache();
		    	}
			} else {
				mView.clearSelectedBooths();
				if (!cancelled) {
					Toast.makeText(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "noRouteTitle", "Unable to Route", captionContext), Toast.LENGTH_LONG).show();
				}
    		mView.clearCache();
			}
		}
	}
}
