/*
 * Queries the show database for data that event schedule screens show. It finds the distinct days
 * that have events, optionally limited to a booth or to track and session-type filters. It also
 * finds the track or room groups that have events on one day, and every descendant track under a
 * given track. The static methods are independent of each other; each uses the Activity to reach
 * FMDatabase and its time zone. Event dates are stored in seconds and turned into calendars in the
 * show's time zone.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.EventGrid.EventGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EventDataSource {

    /**
     * Returns one calendar per distinct local day that has top-level, listed events, in date
     * order.
     */
    public static ArrayList<Calendar> getEventDays(Activity act, String boothId, String sessionTypeFilter, HashMap<String, String> filteredTracks) {

    	//with a booth id only the events assigned to that booth count, otherwise
    	//  the track and session type filters are applied
    	QueryResults allDates = null;

    	//if a booth id, get unique dates -- filter with current exhibitor
    	ShowDatabase db = FMDatabase.getDatabase(act);
    	// A null filter map is treated as no track filter.
    	if( filteredTracks == null ) {
    		filteredTracks = new HashMap<String, String>();
    	}
    		
    	if( boothId != null ){

    		// With a booth id, the track and session-type filters are ignored.
    		allDates = db.rawQuery("SELECT DISTINCT events.date FROM events " +
    				"INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId " +
    				"WHERE boothAssignments.boothId = ? " +
    				"AND boothAssignments.assignedType = 'event' " +
    				"AND events.parentId IS NULL " +
    				"AND events.unlisted = 0 " +
    				"ORDER BY events.date", new String[]{boothId});

    	}else{ //we are populating a session list
    		ArrayList<String> trackArray = new ArrayList<String>();

    		// Only the map's values, which are track ids, are used; null values are skipped.
    		Iterator<String> iter = filteredTracks.values().iterator();
    		while( iter.hasNext() ) {
    			String s = iter.next();
    			if( s != null )
    				trackArray.add(s);
    		}

    		//create query string for the days of each session
    		String dayQuery = "SELECT DISTINCT date FROM events WHERE ";
    		String filterClause = "";
    		String[] filterArgs = null;

    		// Event server ids whose schedules match the tracks and session type; null is treated
    		// as an empty set.
    		Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(act, trackArray, sessionTypeFilter);
    		if( schedules == null ) {
    			schedules = new HashSet<String>();    			
    		}

    		// With no tracks but a session type, the cached schedules for that type are added.
    		if( trackArray.size() == 0 && sessionTypeFilter != null ) {
    			// get list of cached schedules for a given session type
    			Set<String> sessionTypeSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(act, sessionTypeFilter);
    			schedules.addAll(sessionTypeSchedules);
    		}

    		// When the feature is on, a non-empty session type keeps only that type, and otherwise
    		// only events with no type are kept.
    		if( SyncEngine.isFeatureEnabled(act, "EventFiltering", false) ) {
    			if( sessionTypeFilter != null && sessionTypeFilter.length() >= 1 ) {
    				filterClause += " AND events.type = ? ";
    				filterArgs = new String[]{sessionTypeFilter};
    			}
    			else {
    				filterClause += " AND events.type IS NULL "; 
    			}
    		}

    		// The ids are escaped and inlined as quoted literals, so only the type is passed as a
    		// bound argument. For example, ids a and b give 'a','b'. An empty set applies no id
    		// restriction.
    		if( !schedules.isEmpty() ) {
    			String q = "";
    			Iterator<String> schedIter = schedules.iterator();
    			while( schedIter.hasNext() ) {
    				String s = schedIter.next();
    				if( q.length() > 0 ) {
    					q += ",";
    				}

    				q += DatabaseUtils.sqlEscapeString(String.valueOf(s));
    			}

    			allDates = db.rawQuery(dayQuery + " serverId IN (" + q + ") AND parentId IS NULL AND unlisted = 0 " + filterClause + "ORDER BY date", filterArgs); 
    		} else {
    			allDates = db.rawQuery(dayQuery + " parentId IS NULL AND unlisted = 0 " + filterClause + "ORDER BY date", filterArgs);
    		}
    	}

    	//create an arraylist
    	ArrayList<Calendar> calendars = new ArrayList<Calendar>();


    	while (allDates.moveToNext()) {
    		Calendar tempCal = new GregorianCalendar(FMDatabase.getTimeZone(act));
    		// Seconds become milliseconds, and then the time is set to 00:00:00.001 in the show's
    		// time zone.
    		tempCal.setTimeInMillis(allDates.getLong(0) * 1000);
    		tempCal.set(GregorianCalendar.HOUR_OF_DAY, 0);
    		tempCal.set(GregorianCalendar.MINUTE, 0);
    		tempCal.set(GregorianCalendar.SECOND, 0);
    		tempCal.set(GregorianCalendar.MILLISECOND, 1);

    		// Calendar.equals compares instant and settings, so events at 09:00 and 14:00 on the
    		// same day both become 00:00:00.001 and count once.
    		if (!calendars.contains(tempCal)) {
    			calendars.add(tempCal);
    		}
    	}

    	return calendars;
	}
    
    public static ArrayList<EventGroup> getGroupsForDay(Activity act, Calendar selectedDate, String tableType, HashMap<String, String> filteredTracks) {
    	ArrayList<EventGroup> eventGroups = new ArrayList<EventGroup>();
    	
		GregorianCalendar startCal = new GregorianCalendar(FMDatabase.getTimeZone(act));
		GregorianCalendar endCal = new GregorianCalendar(FMDatabase.getTimeZone(act));
		// The day runs from its start up to endOfDay and is passed as two second timestamps.
		startCal.setTime(FMDatabase.floorDateToDay(act, selectedDate.getTime()));
		endCal.setTime(FMDatabase.endOfDay(act, startCal.getTime()));
    	
    	String filterTrackQueryStr = "";
    	ArrayList<String> filterList = new ArrayList<String>();
    	// One placeholder is added per track id; for example, three tracks give " AND
    	// tracks.serverId IN (?, ?, ?) ".
    	if( filteredTracks != null && filteredTracks.size() > 0 ) {
    		filterTrackQueryStr = " AND tracks.serverId IN (";
			Iterator<String> iter = filteredTracks.values().iterator();
			while( iter.hasNext() ) {
				String trackId = iter.next();
				filterTrackQueryStr += "?, ";
				filterList.add(String.valueOf(trackId));
			}
			
			// cut off last ", "
			filterTrackQueryStr = filterTrackQueryStr.substring(0, filterTrackQueryStr.length() - 2) + ") ";

    	}

    	// The argument order must match the placeholders: day start, day end, then the track ids.
    	ArrayList<String> queryArgs = new ArrayList<String>();
    	queryArgs.add(Long.toString(startCal.getTimeInMillis()/1000));
    	queryArgs.add(Long.toString(endCal.getTimeInMillis()/1000));
    	queryArgs.addAll(filterList);
    	String[] groupArgs = queryArgs.toArray(new String[queryArgs.size()]);

    	QueryResults groupCursor = null;
    	// tableType is compared without regard to case; any value other than "track" or "room"
    	// returns an empty list.
    	if(tableType.equalsIgnoreCase("track")) {
    		groupCursor = FMDatabase.getDatabase(act).rawQuery("SELECT DISTINCT tracks.title, tracks.serverId " +
    				"FROM tracks INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId " +
    				"INNER JOIN events ON events.serverId = eventTracks.eventId " +
    				"WHERE date >= ? AND date < ? " +
    				"AND events.parentId IS NULL AND unlisted = 0 " + filterTrackQueryStr +
    				"ORDER BY tracks.title ASC",
    				groupArgs);
    	} else if(tableType.equalsIgnoreCase("room")) {
    		// Booths are joined through events and their tracks, so the track filter also limits
    		// the rooms.
    		groupCursor = FMDatabase.getDatabase(act).rawQuery("SELECT DISTINCT booths.number, booths.serverId " +
    				"FROM booths INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId " +
    				"INNER JOIN events ON events.serverId = boothAssignments.assignedId " + 
    				"INNER JOIN eventTracks ON eventTracks.eventId = events.serverId " + 
    				"INNER JOIN tracks ON eventTracks.trackId = tracks.serverId " +
    				"WHERE date >= ? AND date < ? " +
    				"AND events.parentId IS NULL AND events.unlisted = 0 " + filterTrackQueryStr + 
    				"ORDER BY booths.number ASC",
    				groupArgs);
    	} else {
    		return eventGroups;
    	}
    	
    	while (groupCursor.moveToNext()) {
			EventGroup currentGroup = new EventGroup();
			currentGroup.title = groupCursor.getString(0);
			currentGroup.serverId = groupCursor.getString(1);
			currentGroup.groupType = tableType;
			
			// for rooms the group's server id is the booth's server id
			if( tableType.equalsIgnoreCase("room")) {
				currentGroup.boothId = groupCursor.getString(1);
			}
			
			eventGroups.add(currentGroup);
		}

    	return eventGroups;
    }
    
    
    //builds the list of all descendant tracks of a parent track
    public static ArrayList<String> getChildTracks(Activity act, String parentTrackId) {
    	
    	ArrayList<String> childTracks = new ArrayList<String>();
    	
    	// Direct children of the given track.
    	QueryResults c = FMDatabase.getDatabase(act).rawQuery("SELECT serverId FROM tracks WHERE parentId = ?", 
    			new String[]{parentTrackId});
    	while( c.moveToNext() ) {
    		childTracks.add(c.getString(0));
    	}
    	
    	// A copy, so that descendants can be appended while the direct children are still being
    	// iterated.
    	ArrayList<String> familyTracks = new ArrayList<String>(childTracks);
    	
    	// recurse down sub children for every child
    	for( String childTrack : childTracks ) {
    		// Depth-first descent. The contains check keeps a track that is reachable through more
    		// than one path from being listed twice.
    		ArrayList<String> possibleFamilyList = getChildTracks(act, childTrack);
    		for(String possibleFamilyTrack : possibleFamilyList) {
    			if( !familyTracks.contains(possibleFamilyTrack) ) {
    				familyTracks.add(possibleFamilyTrack);
    			}
    		}
    	}
    	
    	return familyTracks;

    }
}
