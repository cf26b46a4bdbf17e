/*
 * Collects the app's alerts and user messages from several local databases, turns the stored rows
 * into display objects, and records which alerts were read. Conference and shell alerts are read
 * from the alert tables and get their read flags from the userReadAlerts table. Geofence and
 * beacon alerts come from trigger tables that hold one row per firing, joined back to the alert
 * definition by server id. The list methods merge these sources into one sorted list, and the
 * single lookups use the type tags declared here to pick a source. Each query catches its own
 * exceptions and reports them to Rollbar, so a failing source gives an empty or partial list or
 * null instead of an error.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.ConferenceAlert;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.GeofencedAlert;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AlertConveniences {
	
	/**
	 * Type tags shared by getAlertType and the getAlert overloads, which compare them with
	 * equalsIgnoreCase, so "ConferenceAlert" selects the same branch as CONFERENCE_ALERT.
	 */
	public static final String CONFERENCE_ALERT = "conferenceAlert";
	public static final String GEOFENCED_ALERT = "geofencedAlert";
	public static final String BEACON_ALERT = "beaconAlert";
	public static final String SHELL_ALERT = "shellAlert";
	
	/**
	 * The query keeps rows dated before now, with now taken in seconds, that are unfiltered or
	 * flagged for Android, newest first. The loop then drops filtered rows whose server id is not
	 * in the targeted list, so an Android-flagged but filtered alert shows only when targeted.
	 */
	private static ArrayList<UserAlert> getConferenceAlerts(Context ctx, boolean includeReadAlerts) {
				
		String language = SyncEngine.getLanguage(ctx);
		
		ArrayList<UserAlert> userAlerts = new ArrayList<UserAlert>();	
		
		try {		
							
			List<ConferenceAlert> alerts = CoreAppsDatabase
	                .getInstance(ctx)
	                .query(ConferenceAlert.class,
	                        "date < ? AND (filtered = 0 OR android <> 0)"
	                        ,new String[] {Long.toString(new Date().getTime() / 1000)},
	                        null, "date desc"
	                        );
                        		
			// The targeted ids, translations and read ids are each loaded once before the loop, so
			// each alert needs only in-memory lookups and no query of its own.
			List<String> targetedAlertIds = getTargetedAlertIds(ctx);
			
			Map<String,String> titleTranslations = Utils.getAllTranslationsForField(ctx, "title", "conferenceAlerts", language);
			Map<String,String> descTranslations = Utils.getAllTranslationsForField(ctx, "description", "conferenceAlerts", language);
			
			List<String> readAlertIds = getReadConferenceAlertIds(ctx);
			
			for( ConferenceAlert alert: alerts ) {
									
				
				// A translation replaces the title or description only when its map has the
				// alert's server id; otherwise the stored text stays.
				if (alert.filtered == 0 || targetedAlertIds.contains(alert.serverId)) {
					alert.title = titleTranslations.containsKey(alert.serverId) ? titleTranslations.get(alert.serverId) : alert.title;
					alert.description = descTranslations.containsKey(alert.serverId) ? descTranslations.get(alert.serverId) : alert.description;


					UserAlert userAlert = new UserAlert();
					userAlert.serverId = alert.serverId;
					userAlert.title = alert.title;
					userAlert.description = alert.description;
					userAlert.date = alert.date;

					userAlert.read = readAlertIds.contains(alert.serverId);
					userAlert.fromExhibitorId = alert.fromExhibitorId;

					if( includeReadAlerts ) {
						userAlerts.add( userAlert );
					} else if( !userAlert.read ) {
						userAlerts.add( userAlert );
					}					
					
				}
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} 
		return userAlerts;
	}

	public static ArrayList<GeofenceAlert> getTriggeredGeofencedAlerts(Context ctx) {
		return getTriggeredGeofencedAlerts(ctx, true);
	}

	/**
	 * Expands each stored beacon alert into one entry per recorded trigger, so an alert that fired
	 * three times adds three items and one that never fired adds none.
	 */
	public static ArrayList<IBeaconAlert> getTriggeredBeaconAlerts(Context ctx, boolean includeRead) {

		
		// Get all of the saved beacon alerts.
		ArrayList<IBeaconAlert> triggeredBeaconAlerts = new ArrayList<IBeaconAlert>();
		ArrayList<IBeaconAlert> allBeaconAlerts = IBeaconManger.getAllBeaconAlerts(ctx);

		for (IBeaconAlert beaconAlert : allBeaconAlerts) {
			if (beaconAlert.serverId != null) {
				ArrayList<IBeaconAlert> triggers = getBeaconAlertTriggers(ctx, beaconAlert, includeRead);

				// Add each trigger of this alert to the returning array.
				for (IBeaconAlert trigger : triggers) {
					triggeredBeaconAlerts.add(trigger);
				}
			}
		}

		return triggeredBeaconAlerts;
	}


	/**
	 * Builds one copy of the template alert per triggeredBeaconAlerts row, oldest trigger first,
	 * so each firing can be shown and marked read on its own.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertTriggers(Context ctx, IBeaconAlert alert, boolean includeRead) {

		Cursor c = null;
		// Get each instance this beacon has been triggered.
		ArrayList<IBeaconAlert> triggers = new ArrayList<IBeaconAlert>();
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT triggerDate, read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate",
					new String[] {alert.data.serverId});

			while (c.moveToNext()) {
				IBeaconAlert temp = new IBeaconAlert();
				temp.actionUrl = alert.actionUrl;
				temp.triggerDistance = alert.triggerDistance;
				temp.endTime = alert.endTime;
				temp.exhibitorId = alert.exhibitorId;
				temp.extendedAttributes = alert.extendedAttributes;
				temp.externalId = alert.externalId;
				temp.groupName = alert.groupName;
				temp.subject = alert.subject;
				temp.startTime = alert.startTime;
				temp.rev = alert.rev;
				temp.repeatDuration = alert.repeatDuration;
				temp.version = alert.version;
				temp.deleted = alert.deleted;
				temp.minutesLong = alert.minutesLong;
				temp.description = alert.description;
				temp.title = alert.title;
				temp.read = alert.read;

				// Each copy gets its own row object, as its server id below is its own.
				temp.data = new BeaconAlert();
				temp.data.serverId = alert.data.serverId;
				temp.data.beaconGroupName = alert.data.beaconGroupName;
				temp.data.beaconId = alert.data.beaconId;
				temp.data.decryptKey = alert.data.decryptKey;
				temp.data.deleted = alert.data.deleted;
				temp.data.encryptedAsJson = alert.data.encryptedAsJson;
				temp.data.geofenceId = alert.data.geofenceId;
				temp.data.version = alert.data.version;

				// The trigger date is used directly as milliseconds, while the geofence and
				// message tables store seconds and are multiplied by 1000.
				temp.date = new Date(c.getLong(0));

				// Append the trigger date to the server id of this instance.
				temp.data.serverId = temp.data.serverId + "_" + temp.date.getTime();

				// The copy starts with the template's read flag, and a row marked read only ever
				// sets it to true; a row value of 0 never clears a template that is already read.
				if(c.getInt(1) == 1) {
					temp.read = true;
				}

				if (includeRead) {
					triggers.add(temp);
				} else if(!temp.read) {
					triggers.add(temp);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return triggers;
	}


	/**
	 * Walks every geofence trigger, newest first, and attaches the matching approved, non-deleted
	 * alert definition; triggers whose definition is missing or unapproved are skipped.
	 */
	public static ArrayList<GeofenceAlert> getTriggeredGeofencedAlerts(Context ctx, boolean includeReadAlerts) {

		String language = SyncEngine.getLanguage(ctx);
		ArrayList<String> serverIds = new ArrayList<String>();
		ArrayList<GeofenceAlert> geofencedAlerts = new ArrayList<GeofenceAlert>();
		
		Cursor triggers = null;

		try {
			triggers = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, date, read, serverId FROM triggeredGeofencedAlerts ORDER BY date DESC", null);


			Map<String,String> titleTranslations = Utils.getAllTranslationsForField(ctx, "title", "geofencedAlerts", language);
			Map<String,String> descTranslations = Utils.getAllTranslationsForField(ctx, "description", "geofencedAlerts", language);



			while(triggers.moveToNext()) {
				// Each trigger row loads its own definition, so the database is queried once per
				// trigger rather than once per alert.
				GeofencedAlert alert = CoreAppsDatabase
		                .getInstance(ctx)
		                .load(GeofencedAlert.class,
		                        "serverId = ? AND approved <> 0 AND deleted <> 1"
		                        ,new String[] {triggers.getString(3)}
		                        );
		                       
		            
				if (alert != null) {
					
					alert.title = titleTranslations.containsKey(alert.serverId) ? titleTranslations.get(alert.serverId) : alert.title;
					alert.description = descTranslations.containsKey(alert.serverId) ? descTranslations.get(alert.serverId) : alert.description;

					
					GeofenceAlert geofenceAlert = new GeofenceAlert();
					geofenceAlert.serverId = alert.serverId;
					geofenceAlert.title = alert.title;
					geofenceAlert.description = alert.description;

					geofenceAlert.date = new Date(triggers.getLong(1) * 1000);
					geofenceAlert.read = (triggers.getInt(2) == 1);

					// A recurring alert adds every one of its triggers. A non-recurring alert is
					// added only when its server id has not been added yet, so normally only its
					// newest trigger appears. Ids are recorded only when an entry is added, so
					// with includeReadAlerts false a read newest trigger is skipped and the next
					// older unread trigger of that id is still added.
					if (alert.recurring == 1) {
						if (includeReadAlerts) {
							serverIds.add(geofenceAlert.serverId);
							geofencedAlerts.add(geofenceAlert);
						} else if (!geofenceAlert.read) {
							serverIds.add(geofenceAlert.serverId);
							geofencedAlerts.add(geofenceAlert);
						}
					} else if (!serverIds.contains(geofenceAlert.serverId)) {
						if (includeReadAlerts) {
							serverIds.add(geofenceAlert.serverId);
							geofencedAlerts.add(geofenceAlert);
						} else if (!geofenceAlert.read) {
							serverIds.add(geofenceAlert.serverId);
							geofencedAlerts.add(geofenceAlert);
						}
					}
				}

			}

			
			// The cursor is closed on the normal path here, and the finally block checks isClosed
			// so that it closes the cursor only when an exception left it open.
			triggers.close();
		} catch (Exception ex) {
			
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if (triggers != null && !triggers.isClosed()) {
				triggers.close();
			}
		}

		return geofencedAlerts;
	}



	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		return getAllAlerts(ctx, true);
	}

	
	public  static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead) {
		return getAllAlerts(ctx, includeRead, false);
	}


	/**
	 * The sources are concatenated, and Collections.sort then orders them by the elements' own
	 * compareTo, so the order in which they are added does not decide the final order. Shell
	 * alerts are included only when asked for.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead, boolean includeShellAlerts) {
		
		
		// conference alerts
		// triggered geofenced alerts
		// triggered beacon alerts
		
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		
		alerts.addAll(getConferenceAlerts(ctx, includeRead));
		alerts.addAll(getTriggeredGeofencedAlerts(ctx, includeRead));
		alerts.addAll(getTriggeredBeaconAlerts(ctx, includeRead));
				
		if(includeShellAlerts) {
			alerts.addAll(getShellAlerts(ctx, includeRead));
		}
		
		Collections.sort(alerts);
		
		return alerts;	
		
	}
 
 
	public static ArrayList<UserMessage> getAllUserMessages(Context ctx, boolean includeRead) {
		return getAllUserMessages(ctx, includeRead, false);
	}

	/**
	 * Returns messages dated before now, where dates are stored in seconds, newest first. Deleted
	 * messages are dropped unless includDeleted is set, and read messages are dropped unless
	 * includeRead is set.
	 */
	public static ArrayList<UserMessage> getAllUserMessages(Context ctx, boolean includeRead, boolean includDeleted) {
		
		Cursor messages = null;
		
		ArrayList<UserMessage> userMessages = new ArrayList<UserMessage>();

		try{

			String query = "SELECT rowid , read, subject, date, serverId, fromAttendeeId, fromExhibitorId, message, deleted FROM userMessages WHERE date < ? ORDER BY date DESC";
			
			messages = UserDatabase.getDatabase(ctx).rawQuery(query, new String[] {Long.toString(new Date().getTime() / 1000)});
			while (messages.moveToNext()) {
				
				UserMessage um = new UserMessage();
				um.read = (messages.getInt(1) == 1) ? true : false;
				um.subject = messages.getString(2);
				um.date = new Date(messages.getLong(3) * 1000);
				um.serverId = messages.getString(4);
				um.fromAttendeeId = messages.getString(5);
				um.fromExhibitorId = messages.getString(6);
				um.message = messages.getString(7);
                // A NULL deleted column counts as not deleted, so rows stored before the column
                // was filled are kept.
                um.deleted = !messages.isNull(8) ? (messages.getInt(8) == 1) : false;

				if((um.deleted && !includDeleted)) {
                    continue;
                }

                if(!includeRead && um.read) {
                    continue;
                }
                userMessages.add(um);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if (messages != null) {
				messages.close();
			}
		}
		
		return userMessages;
		
	}
	
	/**
	 * Uses includeReadAlerts for the three alert sources and includeReadMessages only for the user
	 * messages, so the two filters work independently. Shell alerts are never part of this list.
	 */
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx, boolean includeReadAlerts, boolean includeReadMessages){
	  // merge alerts and messages arraylists, sort, and return
		
		ArrayList<FMUserData> alertsAndMessages = new ArrayList<FMUserData>();
		
		alertsAndMessages.addAll(getConferenceAlerts(ctx, includeReadAlerts));
		alertsAndMessages.addAll(getTriggeredGeofencedAlerts(ctx, includeReadAlerts));
		alertsAndMessages.addAll(getAllUserMessages(ctx, includeReadMessages));
		alertsAndMessages.addAll(getTriggeredBeaconAlerts(ctx, includeReadAlerts));
		
		Collections.sort(alertsAndMessages);
		
		return alertsAndMessages;
		
	}
	
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx){
	  // merge alerts and messages arraylists, sort, and return

			return getAllAlertsAndMessages(ctx, true, true);
 
	}	

	/**
	 * Resolves a local row id to an alert. Conference and geofence row ids are first turned into a
	 * server id and then loaded through the server-id lookups, so the same date, filter and
	 * translation rules apply. The shell tag has no branch here, so it returns null, as does any
	 * unknown tag, a missing row or any exception.
	 */
	public static Alert getAlert(Context ctx, long rowId, String type) {
				
		QueryResults c = null;
		Cursor cursor = null;
		
		try {	
			Alert alert = null;
			
			
			if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
				c = FMDatabase
						.getDatabase(ctx)
						.rawQuery(
								"SELECT serverId FROM conferenceAlerts WHERE rowId = ?",
								new String[] {Long.toString(rowId)});
				
				
				if(c.moveToFirst()) {
					String serverId = c.getString(0);

					alert = getConferenceAlert(ctx, serverId);
				}
				
			} else if (type.equalsIgnoreCase(GEOFENCED_ALERT)) {
				c = FMDatabase
						.getDatabase(ctx)
						.rawQuery(
								"SELECT serverId FROM geofencedAlerts WHERE rowId = ?",
								new String[] {Long.toString(rowId)});
				
				
				if(c.moveToFirst()) {
					String serverId = c.getString(0);
					
					alert = getGeofencedAlert(ctx, serverId);
				}
			} else if (type.equalsIgnoreCase(BEACON_ALERT)) {
				// A beacon row id points into the trigger table. The alert comes from
				// IBeaconManger and takes the trigger date in milliseconds and the trigger's read
				// flag, but keeps its plain server id without the trigger suffix.
				cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, triggerDate, read FROM triggeredBeaconAlerts WHERE rowId = ?", new String[] {Long.toString(rowId)});
				
				if (cursor.moveToFirst()) {
					IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(ctx, cursor.getString(0));
					
					beaconAlert.date = new Date(cursor.getLong(1));
					
					if(cursor.getInt(2) == 1) {
						beaconAlert.read = true;
					}
					
					alert = beaconAlert;
				}
			}
			

			
			return alert;
			
		} catch(Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
			
	}



	/**
	 * Looks up an alert by server id and dispatches on the type tag; an unknown tag returns null.
	 */
	public static Alert getAlert(Context ctx, String serverId, String type) {

		Alert result = null;

		if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
			result = getConferenceAlert(ctx, serverId);
		} else if (type.equalsIgnoreCase(GEOFENCED_ALERT)) {
			result = getGeofencedAlert(ctx, serverId);

		} else if (type.equalsIgnoreCase(BEACON_ALERT)) {

			// Beacons have the trigger date appended on
			String[] splitServerId = serverId.split("_");

			Cursor c = null;
			try {
				IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(ctx, splitServerId[0]);
				// The result is assigned before the query, so the beacon alert is still returned
				// without trigger data if the query fails or finds no row.
				result = beaconAlert;

				c = UserDatabase.getDatabase(ctx).rawQuery(
						"SELECT read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?",
						splitServerId);

				if (c.moveToFirst()) {

					if (c.getInt(0) == 1) {
						beaconAlert.read = true;
					}

					// The date comes from the id suffix rather than from the row; for "abc_5000"
					// it becomes 5000 milliseconds.
					beaconAlert.date = new Date(Long.parseLong(splitServerId[1]));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} else if (type.equalsIgnoreCase(SHELL_ALERT)) {
			result = getShellAlert(ctx, serverId);
 		}

		return result;

	}
	
	/**
	 * Applies the same date and Android filters as the list query but skips the targeted check, so
	 * a filtered, Android-flagged alert is returned here even when it is not targeted. Returns
	 * null when no row matches or the load fails.
	 */
	public static UserAlert getConferenceAlert(Context ctx, String serverId) {
	
		String language = SyncEngine.getLanguage(ctx);

		UserAlert alert = null;
		
		try {
			ConferenceAlert conferenceAlert = CoreAppsDatabase
	                .getInstance(ctx)
	                .load(ConferenceAlert.class,
	                        "date < ? and (filtered = 0 OR android <> 0) AND serverId = ?"
	                        ,new String[] {Long.toString(new Date().getTime() / 1000), serverId}
	                        );
			if (conferenceAlert != null) {
				conferenceAlert.title = Utils.getTranslation(ctx, "title", conferenceAlert.title, language, conferenceAlert.serverId);
				conferenceAlert.description = Utils.getTranslation(ctx, "description", conferenceAlert.description, language, conferenceAlert.serverId);
			
				alert = new UserAlert();
				alert.serverId = conferenceAlert.serverId;
				alert.title = conferenceAlert.title;
				alert.description = conferenceAlert.description;

				alert.date = conferenceAlert.date;
                alert.read = isAlertRead(ctx,alert.serverId);
                alert.fromExhibitorId = conferenceAlert.fromExhibitorId;
            }

		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		
		return alert;
	}

	/**
	 * Needs only approval, without the deleted check used for triggered lists, and returns no
	 * trigger data. The date is set to the current time, and the read flag is never set here.
	 */
	public static GeofenceAlert getGeofencedAlert(Context ctx, String serverId) {
		
		String language = SyncEngine.getLanguage(ctx);
		
		GeofenceAlert alert = null;
		
		try {
			GeofencedAlert geofencedAlert = CoreAppsDatabase
	                .getInstance(ctx)
	                .load(GeofencedAlert.class,
	                        "approved <> 0 AND serverId = ?"
	                        ,new String[] {serverId}
	                        );
		
			
			if (geofencedAlert != null) {
				geofencedAlert.title = Utils.getTranslation(ctx, "title", geofencedAlert.title, language, geofencedAlert.serverId);
				geofencedAlert.description = Utils.getTranslation(ctx, "description", geofencedAlert.description, language, geofencedAlert.serverId);

				alert = new GeofenceAlert();
				alert.serverId = geofencedAlert.serverId;
				alert.title = geofencedAlert.title;
				alert.description = geofencedAlert.description;
				alert.date = new Date();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		
		return alert;
	}

	/**
	 * Checks the classes in order and the first match wins; any other object, including null,
	 * gives null.
	 */
	public static String getAlertType(Object alert) {
		String result = null;
		
		if (alert instanceof ConferenceAlert || alert instanceof UserAlert) {
			result = CONFERENCE_ALERT;
		} else if (alert instanceof GeofenceAlert) {
			result = GEOFENCED_ALERT;
		} else if (alert instanceof IBeaconAlert) {
			result = BEACON_ALERT;
		} else if (alert instanceof ShellAlert) {
			result = SHELL_ALERT;
		}
		
		return result;
	}


	/**
	 * Used by the list query to set read flags in memory, because isAlertRead would run one query
	 * per alert.
	 */
	private static List<String> getReadConferenceAlertIds(Context ctx) {
		
		List<String> readIds = new ArrayList<String>();
		
		Cursor c = null;
		
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT alertServerId from userReadAlerts WHERE read = 1", null);
			
			while(c.moveToNext()) {
				readIds.add(c.getString(0));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return readIds;
		
	}

	/**
	 * An alert counts as read when any userReadAlerts row for its id has read = 1. Conference and
	 * shell alerts both use this table.
	 */
	private static boolean isAlertRead(Context ctx, String serverId) {
		
		boolean read = false;
		
		Cursor c = null;
		
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId from userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] {serverId});
			
			if (c.moveToFirst()) {
				read = true;
			} 
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return read;
		
	}
	
	/**
	 * Updates the existing row for the id or inserts a new one, so repeated calls leave at most
	 * the one row this method creates. After the write it calls SyncEngine.userInfoUpdated; if the
	 * write throws, that call is skipped.
	 */
	public static void markAlertRead(Context ctx, String serverAlertId) {
		
		Cursor read = null;
		try {

			read = UserDatabase.getDatabase(ctx).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ? LIMIT 1", new String[] {serverAlertId});
			
			if(read.moveToFirst()) {
				UserDatabase.getDatabase(ctx).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?", new String[] {serverAlertId});
			} else {
				UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)", new String[] {serverAlertId});
			}
			
			SyncEngine.userInfoUpdated(ctx);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} finally {
			if (read != null) {
				read.close();
			}
		}
		
	}

	/**
	 * Marks every trigger row of the geofence read at once, including past triggers of a recurring
	 * alert. An id with no triggers changes nothing but still calls SyncEngine.userInfoUpdated.
	 */
	public static void markGeofencedAlertRead(Context ctx, String serverId) {
		 
		 try {
             UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredGeofencedAlerts SET read = 1 WHERE serverId = ?", new String[] {serverId});
             SyncEngine.userInfoUpdated(ctx);
				
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
	}	

	
	/**
	 * Parses the comma-separated "targeted_alerts" preference and skips empty parts, so "a,,b"
	 * gives [a, b]. A missing or empty value gives an empty list.
	 */
	public static List<String> getTargetedAlertIds(Context ctx) {
		List<String> targeted = new ArrayList<String>();
		
		String targetedList = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("targeted_alerts", null);
		
		if (targetedList != null && targetedList.length() > 0) {
			String[] targetedIds = targetedList.split(",");
			for( String id : targetedIds ) {
				if (id.length() > 0) {
					targeted.add(id);
				}
			}
		}
		
		return targeted;
	}

	/**
	 * A missing type falls back to the conference tag. A "serverid" extra takes precedence over
	 * "id", and either value is passed to the server-id lookup as a string.
	 */
	public static Alert getAlert(Context context, Bundle extras) {
		
		String type = extras.getString("type");
		
		if (type == null) {
			type = "conferenceAlert";
		}
		
		Alert alert = null;
		
		if (extras.containsKey("serverid")) {
			alert = AlertConveniences.getAlert(context, extras.getString("serverid"), type);
		} else {
			alert = AlertConveniences.getAlert(context, extras.getString("id"), type);
		} 
		
		return alert;
	}

	/**
	 * Unlike getShellAlerts, this lookup ignores the date and Android flags. If several rows share
	 * the id, the newest one is used because of the date desc order.
	 */
	public static ShellAlert getShellAlert(Context context, String serverId) {
		ShellAlert result = null;
		QueryResults alerts = null;
		try {

			alerts = FMDatabase.getDatabase(context).query(
					"shellAlerts",
					new String[] { "serverId", "date", "description", "title" },
					"serverId = ?",
					new String[] { serverId }, null, null,
					"date desc");

			if (alerts.moveToFirst()) {
				result = new ShellAlert();
				result.serverId = alerts.getString(0);
				result.date = new Date(alerts.getLong(1) * 1000);
				result.description = alerts.getString(2);
				result.title = alerts.getString(3);
				result.read = isAlertRead(context, result.serverId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} 

		return result;
	}


	/**
	 * Returns shell alerts that are dated before now in seconds and shown on Android, newest
	 * first. The read flag of each row is checked with its own query before read alerts are
	 * dropped.
	 */
	public static ArrayList<ShellAlert> getShellAlerts(Context context,
			boolean includeReadAlerts) {
		ArrayList<ShellAlert> shellAlerts = new ArrayList<ShellAlert>();
		QueryResults alerts = null;
		try {

			alerts = FMDatabase.getDatabase(context).query(
					"shellAlerts",
					new String[] { "serverId", "date", "description", "title" },
					"date < ? and showOnAndroid <> 0",
					new String[] { Long.toString(new Date().getTime() / 1000) }, null, null,
					"date desc");
			
			while (alerts.moveToNext()) {
				ShellAlert result = new ShellAlert();
				result.serverId = alerts.getString(0);
				result.date = new Date(alerts.getLong(1) * 1000);
				result.description = alerts.getString(2);
				result.title = alerts.getString(3);
				result.read = isAlertRead(context, result.serverId);

				if ((!includeReadAlerts && result.read)) {
					continue;
				} else {
					shellAlerts.add(result);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		} 

		return shellAlerts;
	}

}
