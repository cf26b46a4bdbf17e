/*
 * Reads geofences and their beacon alerts from the show database and turns each stored row into a
 * model object by decrypting it to JSON. It also reacts to geofence transitions. Entry and exit
 * are both logged as user actions. Entry also starts a background task which, when
 * SyncEngine.abbreviation is non-empty, looks the fence up by id, loads its alerts and triggers
 * each one. Query failures are printed and reported silently, so callers receive a list or null
 * rather than an exception.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.FMGeofence;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceManager {
	/**
	 * Rows with any null column are skipped. When includeDeleted is false, rows whose decrypted
	 * JSON has "deleted" set to true are dropped as well. The result is an empty list when the
	 * database is invalid or null, and holds whatever was gathered before any failure.
	 */
	public static ArrayList<FMGeofence> getAllGeofences(Context context, boolean includeDeleted) {
		ArrayList<FMGeofence> geofenceList = new ArrayList<FMGeofence>();

		if (FMDatabase.isValidDatabase(context)) {
			try {
				ShowDatabase database = FMDatabase.getDatabase(context);
				if (database != null) {
					QueryResults geofenceData = database.rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences", null);
					while (geofenceData.moveToNext()) {
						if (!geofenceData.isNull(0) && !geofenceData.isNull(1) && !geofenceData.isNull(2)) {
							JSONObject tempJSON = Utils.decryptServerJson(context, geofenceData.getString(0), geofenceData.getString(1), geofenceData.getString(2));
							if (!includeDeleted && tempJSON.optBoolean("deleted", false)) {
								continue;
							}
							FMGeofence tempGeofence = new FMGeofence(tempJSON);
							// The fence id is taken from the serverId column, the same value
							// passed to decryption.
							tempGeofence.setFenceId(geofenceData.getString(0));
							geofenceList.add(tempGeofence);
						}
					}
				}
			} catch(SQLiteException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		return geofenceList;
	}

	/**
	 * Returns null when no row matches. Only the first matching row is used. Unlike
	 * getAllGeofences, there is no database validity or column null check here, and deleted
	 * geofences are not filtered out.
	 */
	public static FMGeofence getGeofenceById(Context context, String geofenceId) {
		FMGeofence geofence = null;

		try {
			ShowDatabase database = FMDatabase.getDatabase(context);
			QueryResults geofenceData = database.rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences WHERE serverId = ?", new String[]{ geofenceId });
			if (geofenceData.moveToFirst()) {
				JSONObject geofenceJSON = Utils.decryptServerJson(context, geofenceData.getString(0), geofenceData.getString(1), geofenceData.getString(2));
				geofence = new FMGeofence(geofenceJSON);
				geofence.setFenceId(geofenceData.getString(0));
			}
		} catch(Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return geofence;
	}

	/**
	 * The columns are selected in the reverse order of the geofence queries, so index 2 is
	 * serverId and index 0 is the encrypted JSON. The arguments to decryptServerJson are reordered
	 * to match. Alerts flagged deleted are left out.
	 */
	public static List<IBeaconAlert> getGeofenceAlertsById(Context context, String geofenceId) {
		ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

		try {
			ShowDatabase database = FMDatabase.getDatabase(context);
			QueryResults alertsCursor = database.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE geofenceId = ?", new String[]{ geofenceId });
			while (alertsCursor.moveToNext()) {
				JSONObject rawData = Utils.decryptServerJson(context, alertsCursor.getString(2), alertsCursor.getString(1), alertsCursor.getString(0));
				IBeaconAlert alert = IBeaconManger.getBeaconAlert(alertsCursor.getString(2), rawData);
				if (!alert.deleted) {
					beaconAlerts.add(alert);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return beaconAlerts;
	}

	public static void onEnterGeofence(Context context, String fenceId) {
		UserDatabase.logAction(context, "Geofence Entered", fenceId);
		Log.d("Geofence", "Geofence Entered: " + fenceId);
		
		// Entry handling runs in an AsyncTask because it performs database reads and decryption.
		new HandleGeofenceEntryTask(context, fenceId).execute();
	}
	
	public static void onExitGeofence(Context context, String fenceId) {
		UserDatabase.logAction(context, "Geofence Exited", fenceId);
		Log.d("Geofence", "Geofence Exited: " + fenceId);
	}
	
	private static class HandleGeofenceEntryTask extends AsyncTask<Void, Void, Void> {

		private Context ctx;
		private String geofenceId;

		public HandleGeofenceEntryTask(Context ctx, String geofenceId) {
			this.ctx = ctx;
			this.geofenceId = geofenceId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Nothing is triggered unless the abbreviation is non-null and has at least one
			// character.
			if (SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() >= 1) {
				FMGeofence geofence = GeofenceManager.getGeofenceById(ctx, geofenceId);
				if (geofence != null) {
					List<IBeaconAlert> beaconAlerts = GeofenceManager.getGeofenceAlertsById(ctx, geofence.getFenceId());
					for (IBeaconAlert alert : beaconAlerts) {
						if (alert != null) {
							alert.triggerAlert(ctx, false);
						}
					}
				}
			}
			return null;
		}

	}

}
