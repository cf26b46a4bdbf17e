package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class FMDatabase {

	private static TimeZone sCachedTimezone;

	/**
	 * The path comes from ShowDatabase, so this and isValidDatabase always check the same file.
	 */
	public static File getDatabasePath(Context context) {
		return ShowDatabase.getDatabasePath(context);
	}
	
	public static ShowDatabase getDatabase(Context context) {
		return getDatabase(context, null, false);
	}

	/**
	 * When reset is true, the database is reloaded before the new handle is built, so the handle
	 * sees the reloaded file. Every call returns a new ShowDatabase, even without a reset.
	 */
	public static ShowDatabase getDatabase(Context context, File databasePathFile, boolean reset) {
		if (reset) {
			ShowDatabase.loadDatabase(context, databasePathFile, reset);
		}
		return new ShowDatabase(context, databasePathFile);
	}
	
	public static boolean hasTable(Context context, String tableName) {
		boolean result = false;
		try {
			result = getDatabase(context).hasTable(tableName);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean queryHasResults(Context context, String query, String[] parameters) {
		return getDatabase(context).queryHasResults(query, parameters);
	}

	public static void resetDatabase() {
		ShowDatabase.freeDatabase();
	}
	
	////////////////////////////////////////////////////////////
	// HELPER METHODS
	////////////////////////////////////////////////////////////
	
	/**
	* Get a Date object that represents the start date of the current show
	*
	* @param context an app context used to get the show record from SyncEngine
	* @return the start date as a Date object in the correct time zone
	*/
	public static Date getShowStartDate(Context context) {
		// A date with no time parses to midnight in the show time zone. The fallback below is the
		// current instant, not midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(getTimeZone(context));
		JSONObject showRecord = SyncEngine.getShowRecord(context);
		Date date;
		try {
			date = sdf.parse(showRecord.optString("start_date"));
		} catch (ParseException e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			// If we don't have a valid start_date field for this show then we probably don't have a
			// valid database anyway, return today so we at least get a blank calendar view instead of
			// an exception
			date = new Date();
		}
		return date;
	}
	
	public static Date getLatestScheduleDate (Context context) {
		// Find the latest date on the user's schedule
		Date lastDateInDB = null;
		Cursor cursor = null;
		Date showLastDate = getShowEndDate(context);
		try {
			// "IS NOT 1" also matches rows where isDeleted is NULL, and "date > 0" skips rows with
			// no real timestamp.
			String sql = "SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0 ORDER BY date DESC LIMIT 0,1";
			cursor = UserDatabase.getDatabase(context).rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				// The cast to long happens before the multiply, so fractional seconds are dropped.
				// For example, 1500000000.7 becomes 1500000000000 ms.
				lastDateInDB = new Date((long)cursor.getDouble(0) * 1000);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// The result is capped at the show end date, and the show end date is also used when the
		// schedule is empty.
		if (lastDateInDB == null || showLastDate.before(lastDateInDB)) {
			lastDateInDB = showLastDate;
		}
		
		// This happens because the show end date does not specify a particular time, it only
		// specifies a date. Calling floor date would chop off all events occurring on the show
		// last, so we add a day here to make sure events occurring on the last day get included.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(FMDatabase.getTimeZone(context));
		cal.setTimeInMillis(lastDateInDB.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		
		return FMDatabase.floorDateToDay(context, cal.getTime());
	}

	public static Date getLatestDate(Context context) {
		Date date = null;
		Date showLastDate = getShowEndDate(context);
		String sql = "SELECT date FROM events WHERE date > 0 ORDER BY date DESC LIMIT 0,1";
		QueryResults cursor = getDatabase(context).rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			date = new Date((long) cursor.getDouble(0) * 1000);
		}
		// This keeps the later of the last event and the show end date. One day is then added so
		// the last day survives the floor.
		if(date == null  || showLastDate.after(date)) {
			date = showLastDate;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(FMDatabase.getTimeZone(context));
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return floorDateToDay(context, cal.getTime());
	}

	public static Date getEarliestDate(Context context) {
		Date date = null;
		Date showFirstDate = getShowStartDate(context);
		String sql = "SELECT date FROM events WHERE date > 0 ORDER BY date ASC LIMIT 0,1";
		QueryResults cursor = getDatabase(context).rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			date = new Date((long) cursor.getDouble(0) * 1000);
		}
		// This keeps the earlier of the first event and the show start date. It then steps back
		// one day, giving a day of padding before the range.
		if(date == null || showFirstDate.before(date)) {
			date = showFirstDate;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(FMDatabase.getTimeZone(context));
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return floorDateToDay(context, cal.getTime());
	}
	
	
	/**
	* Find the earliest date in the user's schedule, then return the following day
	*
	* @param context app context for getting dates from SyncEngine/DB/etc.
	* @return the day following the earlier of the first schedule item and the show start date,
	* 			or the day following the show start date if there are no schedule items
	*/
	public static Date getEarliestScheduleDate (Context context) {
		// Find the earliest date on the user's schedule
		Date firstDateInDB = null;
		Cursor cursor = null;
		Date showEarliestDate = getShowStartDate(context);
		try {
			String sql = "SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0 ORDER BY date ASC LIMIT 0,1";
			cursor = UserDatabase.getDatabase(context).rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				firstDateInDB = new Date((long)cursor.getDouble(0) * 1000);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// default to showEarliestDate if there are no user schedule items
		if (firstDateInDB == null || showEarliestDate.before(firstDateInDB)) {
			firstDateInDB = showEarliestDate;
		}
		
		// Move to the following day and floor it to midnight in the show's time zone
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(FMDatabase.getTimeZone(context));
		cal.setTimeInMillis(firstDateInDB.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return FMDatabase.floorDateToDay(context, cal.getTime());
	}
	
	public static Date getEarliestEventDate(Context context) {
		Date date = null;
		Date showEarliestDate = getShowStartDate(context);
		String sql = "SELECT date FROM events WHERE date > 0 ORDER BY date ASC LIMIT 0,1";
		QueryResults cursor = getDatabase(context).rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			date = new Date((long)cursor.getDouble(0) * 1000);
		}
		// This keeps the earlier of the first event and the show start, then moves to the
		// following day.
		if(date == null  || showEarliestDate.before(date)) {
			date = showEarliestDate;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(FMDatabase.getTimeZone(context));
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return floorDateToDay(context, cal.getTime());
	}

	/**
	 * Midnight is taken in the show time zone, not the device zone, so a device in another zone
	 * can get a different calendar day.
	 */
	public static Date floorDateToDay(Context context, Date date) {
		GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * This is the last millisecond of the day in the show time zone, so an event at 23:59:59.5
	 * still falls inside.
	 */
	public static Date endOfDay(Context context, Date date) {
		GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	* Get an appropriate date to display for the current date. Should be used for default selected
	* date in date picker, calendar, etc. Events Fragment should get a separate date because of the
	* dynamic start and end times
	*
	* @param context App Context to pass to helper methods
	* @return the current day if it is within the range of event dates, otherwise the show
	* 			start day
	*/
	public static Date getEffectiveDate(Context context) {
		// The zone passed here does not change the instant. This is simply the current time.
		Date date = new GregorianCalendar(FMDatabase.getTimeZone(context)).getTime();
		// Both comparisons are strict. The lower bound is one day before the first event, and the
		// upper bound is the end of the day after the last event.
		if ((date.getTime() > FMDatabase.getEarliestDate(context).getTime()) &&
				(date.getTime() < endOfDay(context, FMDatabase.getLatestDate(context)).getTime()))
		{
			date = floorDateToDay(context, date);
		}
		else {
			date = floorDateToDay(context, FMDatabase.getShowStartDate(context));
		}
		return date;
	}

	public static int getNumberOfDays(Context context) {
		// These Calendars use the device default zone, not the show zone. The span also includes
		// the padding day that getEarliestDate and getLatestDate add on each side.
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(getEarliestDate(context));
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(getLatestDate(context));
		return (int) Utils.daysBetweenInclusive(startDate, endDate);
	}
	
	// Grab show information
	public static Date getShowEndDate(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(getTimeZone(context));
		JSONObject showRecord = SyncEngine.getShowRecord(context);
		Date date;
		try {
			date = sdf.parse(showRecord.optString("end_date"));
		} catch (ParseException e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			// If we don't have a valid end_date field for this show then we probably don't have a
			// valid database anyway, return today so we at least get a blank calendar view instead of
			// an exception
			date = new Date();
		}
		return date;
	}

	// TimeZone Helpers
	
	public static void clearTimeZoneCache() {
		// Clear this when the show record changes. Otherwise the old zone stays cached for the
		// life of the process.
		sCachedTimezone = null;
	}
	
	public static TimeZone getTimeZone(Context context) {
		if (sCachedTimezone == null) {
			JSONObject show = SyncEngine.getShowRecord(context);
			// The device zone is used only when the record has no local_timezone entry. An
			// unrecognised ID gives GMT.
			sCachedTimezone = TimeZone.getTimeZone(show.optString("local_timezone", TimeZone.getDefault().getID()));
		}
		return sCachedTimezone;
	}
	
	/**
	 * Get the difference between the phone's time zone and currently set time zone
	 * 
	 * @param context App context object to pass to getTimeZone()
	 * @return the raw offset difference in milliseconds between this device and the show time zone
	 */
	public static long getShowTimeLocalOffset(Context context) {
		TimeZone deviceTimeZone = TimeZone.getDefault();
		
		// Raw offsets leave out daylight saving time. For a device at UTC-5 and a show at UTC+1:
		// -18000000 - 3600000 = -21600000 ms.
		long rawOffset =
			deviceTimeZone.getRawOffset() -
			FMDatabase.getTimeZone(context).getRawOffset();
		
		return rawOffset;
	}

	/**
	 * Check the local database file
	 * 
	 * Basic format validity
	 * 
	 * @param context App context
	 * @return true if the database file is present and seems to be valid
	 */
	public static boolean isValidDatabase(Context context) {
		boolean valid = ShowDatabase.getDatabasePath(context).exists();
		if(valid) {
			try {
				// Only a thrown exception marks the file invalid. An empty manifests table still
				// counts as valid.
				getDatabase(context).queryHasResults("SELECT * FROM manifests LIMIT 1", null);
			} catch(Exception e) {
				e.printStackTrace();
				valid = false;
			}
		}
		return valid;
	}
	
}
