/*
 * Keeps the track filters a user has picked, grouped by type, and turns them into lists of
 * matching event ids. Caches are held in a static map keyed by a string built from the session
 * type, parent track, selected track and preselected track keys, and are saved to
 * SharedPreferences. getCache finds or builds a cache, loading saved filters or seeding them from
 * preselected tracks. Each TypeFilters resolves its tracks to event ids with a joined query and
 * keeps the result. The outer cache intersects those lists across types and keeps its own result
 * in eventIds, which every mutator resets to null. eventsOnDay and getEventDays build on
 * getMatchingEventIds.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventFilterCache {

	/**
	 * Used as the key prefix when the session type is null, so that case still yields a non-null,
	 * distinct key.
	 */
	public static final String NULL_SESSION_TYPE_KEY = "NULL_SESSION_TYPE_KEY";
	public static final String DEFAULT_TRACK_TYPE = "DEFAULT_TRACK_TYPE";

	/**
	 * Process-wide map from cache key to cache, created on the first getCache call; callers asking
	 * with the same key share one object, so edits made by one are seen by the others.
	 */
	static Map<String, EventFilterCache> masterCache;

	String cacheName;
	Map<String, TypeFilters> caches;
	String parentTrack;
	List<String> preselectedTracks;
	/**
	 * Memoized result of getMatchingEventIds; null means it must be recomputed, and each filter
	 * mutator sets it back to null.
	 */
	List<String> eventIds = null;

	public EventFilterCache() {
		caches = new HashMap<String, TypeFilters>();
	}

	/**
	 * Gives each type its own TypeFilters copy so that edits to the new cache leave the source's
	 * track sets alone; parentTrack, preselectedTracks and eventIds are not carried over, so
	 * matches are recomputed.
	 */
	public EventFilterCache(EventFilterCache filterCache) {
		cacheName = filterCache.cacheName;
		caches = new HashMap<String, TypeFilters>();
		for (String type : filterCache.caches.keySet()) {
			TypeFilters cache = filterCache.caches.get(type);
			caches.put(type, new TypeFilters(cache));
		}

	}

	public EventFilterCache(String name) {
		this.cacheName = name;
		caches = new HashMap<String, TypeFilters>();
	}

	/**
	 * On a key hit the existing cache is returned as is; otherwise a new one loads saved filters,
	 * falls back to the preselected tracks when nothing was saved, and is registered under the
	 * key. On the very first call the map is created, so no lookup is done.
	 */
	public static EventFilterCache getCache(Context ctx, String sessionType, String parentTrack, String selectedTrack, Map<String, String> preSelectedTracks) {
		String cacheName = generateCacheKey(sessionType, parentTrack, selectedTrack, preSelectedTracks);

		EventFilterCache cache;

		if (masterCache == null) {
			masterCache = new HashMap<String, EventFilterCache>();
		} else {
			if (masterCache.containsKey(cacheName)) {
				cache = masterCache.get(cacheName);
				return cache;
			}
		}

		List<String> preselected = null;

		if (preSelectedTracks != null) {
			preselected = new ArrayList<String>();
			// Only the map's values are used as track ids here; its keys only feed the cache key.
			for (String s: preSelectedTracks.values()) {
				if (s != null) {
					preselected.add(s);
				}
			}
		}

		cache = new EventFilterCache(cacheName);

		boolean loadedSaved = cache.loadFilterCache(ctx, parentTrack, preselected);

		// Nothing saved yet: start from the preselected tracks
		if (!loadedSaved && (preselected != null && preselected.size() > 0)) {
			// Each preselected track is filed under the type the index gives it; a track absent
			// from the index gets a null type, which the HashMap accepts as a key.
			Map<String, String> typeIndex = FMDatabaseConveniences.getTypesForTracks(ctx, preselected);
			for (String track : preselected) {
				cache.addFilter(typeIndex.get(track), track);
			}
		}

		masterCache.put(cacheName, cache);

		return cache;
	}

	/**
	 * Replaces any entry under the same name before writing, so later getCache calls return this
	 * object.
	 */
	public static void saveCache(Context ctx, EventFilterCache cache) {
		masterCache.put(cache.cacheName, cache);
		cache.saveFilterCache(ctx);
	}

	/**
	 * Example: null type, parent "p1", no selected track and preselected {"k" -> "v"} gives
	 * "NULL_SESSION_TYPE_KEY_p1_k". With two or more keys, each key's last ten characters are
	 * joined after a single underscore, in the map's iteration order; an empty map adds just "_".
	 */
	public static String generateCacheKey(String sessionType, String parentTrack, String selectedTrack, Map<String, String> preSelectedTracks) {

		String selectionKey = (sessionType != null ? sessionType : NULL_SESSION_TYPE_KEY);
		if (parentTrack != null) {
			selectionKey += "_"+parentTrack;
		}

		if (selectedTrack != null) {
			selectionKey += "_"+selectedTrack;
		}

		if (preSelectedTracks != null) {
			Set<String> keys = preSelectedTracks.keySet();
			String preselected = "_";
			if (keys.size() == 1) {
				Iterator iter = keys.iterator();
				preselected += iter.next();
			} else {
				for (String key: keys) {
					int len = key.length();
					// Math.max keeps the start at zero for short keys: "abc" stays "abc", while
					// "abcdefghijkl" (length 12) becomes "cdefghijkl".
					preselected += key.substring(Math.max(0, len - 10));
				}
			}
			selectionKey += preselected;
		}

		return selectionKey;
	}

	/**
	 * Replaces the in-memory filters with those saved under this cache's name; without a name
	 * nothing is loaded and parentTrack and preselectedTracks are not stored. Returns true
	 * whenever a saved "types" set exists, even if none of its entries had a track set.
	 */
	public boolean loadFilterCache(Context ctx, String parentTrack, List<String> preselectedTracks){
		if (caches.size() > 0){
			caches.clear();
		}

		boolean loadedSavedCache = false;

		if(cacheName != null){

			this.parentTrack = parentTrack;

			this.preselectedTracks = preselectedTracks;

			SharedPreferences savedCaches = ShellUtils.getAppPreferences(ctx, "track_filters_" + SyncEngine.abbreviation(ctx) + "_" + cacheName, 0);

			// "types" lists the type keys, and each type's track ids are stored under that type's
			// own key; a listed type with no stored set is skipped.
			Set<String> types = savedCaches.getStringSet("types", null);

			if(types != null){
				for(String type : types){
					Set<String> cacheIds = savedCaches.getStringSet(type, null);
					if(cacheIds != null){
						caches.put(type, new TypeFilters(cacheIds));
					}
				}

				loadedSavedCache = true;
			}
		}

		return loadedSavedCache;
	}

	public void saveFilterCache(Context ctx) {
		// The file name must match the one in loadFilterCache for saved filters to be read back.
		SharedPreferences savedCaches = ShellUtils.getAppPreferences(ctx, "track_filters_" + SyncEngine.abbreviation(ctx) + "_" + cacheName, 0);

		// Reads the previous type list so that entries for types no longer held are removed rather
		// than left behind in the file.
		Set<String> existingTypes = savedCaches.getStringSet("types", null);
		SharedPreferences.Editor edit = savedCaches.edit();

		// If types have been removed, remove the corresponding row
		if (existingTypes != null) {
			for (String type: existingTypes) {
				if (caches.containsKey(type) == false) {
					edit.remove(type);
				}
			}
		}

		// If no types exist, remove the type list
		if (caches.isEmpty() == true) {
			edit.remove("types");
		} else {

			// Save the existing types first
			edit.putStringSet("types", caches.keySet());

			for (String type : caches.keySet()){
				TypeFilters cache = caches.get(type);
				edit.putStringSet(type, cache.trackIds);
			}

		}

		// apply updates the in-memory preferences at once and writes to disk in the background.
		edit.apply();
	}

	public void clearAllFilters(){
		caches.clear();
		eventIds = null;
	}

	/**
	 * Empties the type's set but keeps its key, so hasFilters and filterCount ignore it while
	 * cacheCount still counts it and a save stores an empty set for it.
	 */
	public void clearFilters(String type){
		if(caches.containsKey(type)){
			TypeFilters cache = caches.get(type);
			cache.clearFilters();
			caches.put(type, cache);
		}

		eventIds = null;
	}

	/**
	 * Creates the type's TypeFilters on first use; both levels drop their memoized event ids.
	 */
	public void addFilter(String type, String trackId){
		TypeFilters cache;
		if(caches.containsKey(type)){
			cache = caches.get(type);
			cache.addFilter(trackId);
		} else {
			cache = new TypeFilters();
			cache.addFilter(trackId);
		}

		caches.put(type, cache);

		eventIds = null;
	}

	public void removeFilter(String type, String trackId){
		if(caches.containsKey(type)){
			TypeFilters cache = caches.get(type);
			cache.removeFilter(trackId);
			caches.put(type, cache);
		}

		eventIds = null;
	}

	public boolean containsFilter(String type, String trackId){
		if(caches.containsKey(type)){
			TypeFilters cache = caches.get(type);
			return cache.hasFilter(trackId);
		}
		return false;
	}

	/**
	 * True only if some type holds at least one track; a cache whose types were all cleared
	 * returns false.
	 */
	public boolean hasFilters(){
		if(caches.size() > 0){
			for (String type : caches.keySet()){
				TypeFilters cache = caches.get(type);
				if(cache.hasFilters()){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts types, including ones whose track sets are empty.
	 */
	public int cacheCount(){
		return caches.size();
	}

	public int filterCount(){
		int answer = 0;

		if (caches.size() > 0) {
			for (String type : caches.keySet()) {
				TypeFilters typeFilter = caches.get(type);
				if (typeFilter.hasFilters()) {
					answer += typeFilter.filterCount();
				}
			}
		}

		return answer;
	}

	public boolean hasTypeFilters(String type){
		if(caches.size() > 0){
			if(caches.containsKey(type)){
				TypeFilters cache = caches.get(type);
				return cache.hasFilters();
			}
		}
		return false;
	}

	/**
	 * Builds the same intersection as getMatchingEventIds but leaves out the type equal to
	 * selectedTrackId, and always adds the parent and session-type conditions. The result is not
	 * memoized.
	 */
	public List<String> getEventsIgnoringSelectedFilters(Context ctx, String sessionType, String selectedTrackId, boolean showSubSessions) {

		List<String> params = new ArrayList<String>();

		QueryBuilder query = new QueryBuilder("SELECT events.serverId");
		query.addFrom("events");


		if (caches.size() > 0) {

			if (hasFilters()) {
				for (String type : caches.keySet()) {

					// Ignore the current filter type
					if ((selectedTrackId != null && type.equals(selectedTrackId)) || (type == null && selectedTrackId == null)) {
						continue;
					}

					TypeFilters cache = caches.get(type);

					if (cache != null && cache.hasFilters()) {
						List<String> cachedEventIds = cache.getEventIds(ctx, sessionType, showSubSessions);
						// A type whose lookup returns null adds no condition.
						if(cachedEventIds != null){
							int cachedEventIdsCount = cachedEventIds.size();
							query.appendAnd("events.serverId IN (" + Utils.createQueryPlaceholders(cachedEventIdsCount) + ")");
							params.addAll(cachedEventIds);
						}
					}
				}
			}
		}

		if (!showSubSessions) {
			query.appendAnd("events.parentId IS NULL");
		}

		if (sessionType != null && !sessionType.equals("")) {
			query.appendAnd("events.type = ?");
			params.add(sessionType);
		} else {
			query.appendAnd("events.type IS NULL");
		}

		QueryResults tracks = FMDatabase.getDatabase(ctx).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));

		List<String> answer = new ArrayList<String>();

		while(tracks.moveToNext()) {
			answer.add(tracks.getString(0));
		}

		return answer;
	}

	/**
	 * With filters, one IN clause per non-empty type is ANDed, so an event must match some track
	 * in every filtered type; the parent and session-type limits come from each TypeFilters query.
	 * Without filters, all events of the session type are returned, top-level only unless
	 * showSubSessions is set.
	 */
	public List<String> getMatchingEventIds(Context ctx, String sessionType, boolean showSubSessions) {

		if (eventIds == null) {

			List<String> params = new ArrayList<String>();

			QueryBuilder query = new QueryBuilder("SELECT events.serverId");
			query.addFrom("events");


			if (caches.size() > 0 && hasFilters()) {


				for (String type : caches.keySet()) {
					TypeFilters cache = caches.get(type);

					if (cache.hasFilters()) {
						List<String> cachedEventIds = cache.getEventIds(ctx, sessionType, showSubSessions);
						if(cachedEventIds != null){

							query.appendAnd("events.serverId IN (" + Utils.createQueryPlaceholders(cachedEventIds.size()) + ")");
							params.addAll(cachedEventIds);
						}
					}
				}
			} else {

				if (!showSubSessions) {
					query.appendAnd("events.parentId IS NULL");
				}

				if (sessionType != null && !sessionType.equals("")) {
					query.appendAnd("events.type = ?");
					params.add(sessionType);
				} else {
					query.appendAnd("events.type IS NULL");
				}
			}

			QueryResults tracks = FMDatabase.getDatabase(ctx).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));

			List<String> answer = new ArrayList<String>();

			while(tracks.moveToNext()) {
				answer.add(tracks.getString(0));
			}

			eventIds = answer;
		}

		return eventIds;
	}

	/**
	 * Selects events in the range [date, date plus one calendar day) in epoch seconds; for
	 * example, a date of 86,400,000 ms gives "86400" as the lower bound. With a scheduleItemId,
	 * rows come through the booth join and the filters and session type are not applied.
	 */
	public QueryResults eventsOnDay(Context ctx, Date date, String sessionType, String scheduleItemId) {
		Calendar nextDayCal = Calendar.getInstance();
		nextDayCal.setTime(date);
		nextDayCal.add(Calendar.DATE, 1);

		// events.date is compared in seconds, so milliseconds are divided by 1000; getEventDays
		// multiplies by 1000 on the way back.
		String dateString = Long.toString(date.getTime() / 1000);
		String nextDateString = Long.toString(nextDayCal.getTimeInMillis() / 1000);

		QueryResults events;

		if (scheduleItemId != null) {
			events = FMDatabase.getDatabase(ctx).rawQuery("SELECT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor " +
					" FROM events" +
					" INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId" +
					" WHERE events.parentId is NULL" +
					" AND events.unlisted = 0" +
					" AND date >= ?" +
					" AND date < ?" +
					" AND boothAssignments.boothId = ?" +
					" ORDER BY events.date, events.sortText, UPPER(events.title)",
					new String[]{dateString, nextDateString, scheduleItemId});
		} else {


			QueryBuilder query = new QueryBuilder("SELECT events.serverId, events.title, events.date, events.duration, events.locationDescription, events.rowColor ");
			query.addFrom("events");
			query.addOrder("events.date, events.sortText, UPPER(events.title)");

			List<String> params = new ArrayList<String>();

			query.appendAnd("date >= ?");
			params.add(dateString);

			query.appendAnd("date < ?");
			params.add(nextDateString);

			query.appendAnd("events.parentId IS NULL");
			query.appendAnd("events.unlisted = 0");

			// The session-type condition here depends on the feature flag; getMatchingEventIds
			// applies its own type limit regardless.
			if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {

				if (sessionType == null || sessionType.length() < 1) {
					query.appendAnd("events.type IS NULL");
				} else {
					query.appendAnd("events.type = ?");
					params.add(sessionType);
				}
			}

			List<String> eventIds = getMatchingEventIds(ctx, sessionType, true);
			// An empty match list means no event matches, so no events are returned.
			if (eventIds.size() > 0) {

				query.appendAnd("events.serverId IN (" + Utils.createQueryPlaceholders(eventIds.size()) + ")");
				params.addAll(eventIds);
			} else {
				// An empty match list yields "AND 0", a false WHERE that returns no rows but keeps
				// the same columns, so callers still get a QueryResults.
				query.appendAnd("0");
			}

			events = FMDatabase.getDatabase(ctx).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));
		}
		return events;
	}

	/**
	 * Lists the distinct days with listed top-level events, either for one booth or for the
	 * current filter matches.
	 */
	public ArrayList<Calendar> getEventDays(Activity activity, String scheduleItemId, String type) {
		ArrayList<Calendar> dateTimeList = new ArrayList<Calendar>();

		long dateLong;
		QueryResults queryResultList;
		ShowDatabase fmDatabase = FMDatabase.getDatabase(activity);
		if (scheduleItemId != null) {

			queryResultList = fmDatabase.rawQuery("SELECT DISTINCT date FROM events INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId " +
					"WHERE boothAssignments.boothId = ? AND events.parentId IS NULL AND events.unlisted = 0 ORDER BY events.date",
					new String[]{scheduleItemId});
		} else {

			List<String> eventIds = getMatchingEventIds(activity, type, true);
			// An empty match list means no event matches, so no days are returned.
			if (eventIds.size() > 0) {

				queryResultList = fmDatabase.rawQuery("SELECT date FROM events WHERE events.serverId IN (" + Utils.createQueryPlaceholders(eventIds.size()) + ") AND events.parentId IS NULL " +
						"AND events.unlisted = 0 ORDER BY date", eventIds.toArray(new String[eventIds.size()]));
			} else {
				queryResultList = fmDatabase.rawQuery("SELECT date FROM events WHERE 0", null);
			}
		}

		Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		today.setTime(FMDatabase.floorDateToDay(activity, new Date()));

		Calendar showEndDate = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		showEndDate.setTime(SyncEngine.getShowEndDate(activity));

		while (queryResultList.moveToNext()) {

			dateLong = queryResultList.getLong(0);

			Calendar tempCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			// Seconds from the database are turned back into milliseconds, read in the database's
			// time zone.
			tempCal.setTimeInMillis(dateLong * 1000);

			tempCal.set(Calendar.HOUR_OF_DAY, 0);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			// Every day is set to 00:00:00.001, so two events on one day, such as 10:30 and 15:00,
			// give equal Calendars and contains keeps only the first.
			tempCal.set(Calendar.MILLISECOND, 1);

			if (!dateTimeList.contains(tempCal)) {
				dateTimeList.add(tempCal);
			}
		}
		return dateTimeList;
	}

	/**
	 * Track ids chosen for one type plus their memoized event ids; every mutator drops the memo so
	 * the next getEventIds queries again.
	 */
	public static class TypeFilters {

		public Set<String> trackIds;
		List<String> eventIds = null;

		public TypeFilters(){
			trackIds = new HashSet<String>();
		}

		public TypeFilters(TypeFilters cache) {
			trackIds = new HashSet<String>(cache.trackIds);

		}

		public TypeFilters(Set<String> trackIds){
			this.trackIds = new HashSet<String>(trackIds);
		}

		public void addFilter(String id){
			trackIds.add(id);
			eventIds = null;
		}

		public void clearFilters(){
			trackIds.clear();
			eventIds = null;
		}

		public void removeFilter(String id){
			trackIds.remove(id);
			eventIds = null;
		}

		public boolean hasFilter(String id){
			return trackIds.contains(id);
		}

		public boolean hasFilters(){
			return trackIds.size() > 0;
		}

		public int filterCount(){
			return trackIds.size();
		}

		/**
		 * Returns events linked through eventTracks to any track in the set, limited by session
		 * type and, unless showSubSessions, to top-level events. An empty set leaves the result
		 * null. With no DISTINCT, an event linked to two chosen tracks appears twice.
		 */
		public List<String> getEventIds(Context ctx, String sessionType, boolean showSubSessions){

			if (eventIds == null) {
				if (trackIds.size() > 0) {

					List<String> params = new ArrayList<String>();

					QueryBuilder query = new QueryBuilder("SELECT events.serverId");
					query.addFrom("events");
					query.addJoin("INNER JOIN eventTracks ON eventTracks.eventId = events.serverId");
					query.addJoin("INNER JOIN tracks ON eventTracks.trackId = tracks.serverId");

					if (!showSubSessions) {
						query.appendAnd("events.parentId IS NULL");
					}

					if (sessionType != null && !sessionType.equals("")) {
						query.appendAnd("events.type = ?");
						params.add(sessionType);
					} else {
						query.appendAnd("events.type IS NULL");
					}


					query.appendAnd("tracks.serverId IN ("+Utils.createQueryPlaceholders(trackIds.size())+")");
					params.addAll(trackIds);


					QueryResults tracks = FMDatabase.getDatabase(ctx).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));

					List<String> answer = new ArrayList<String>();

					while(tracks.moveToNext()) {
						answer.add(tracks.getString(0));
					}

					eventIds = answer;
				}
			}

			return eventIds;
		}
	}
}
