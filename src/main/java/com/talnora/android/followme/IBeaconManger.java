/*
 * Loads beacons and beacon alerts from the local databases and maps them into IBeacon and
 * IBeaconAlert objects. Each row's JSON payload is decrypted with its row key before mapping.
 * Beacons, alerts, and the regions built from beacons are cached in static fields that are filled
 * lazily on first use. Region entry and exit run on AsyncTasks: they look up the beacon through
 * the region map, record timing, and on entry trigger the alerts linked by beacon id and by group
 * name. Device checks (API level, Bluetooth LE, adapter state, a user preference) decide whether
 * monitoring should start. Triggered and read alerts are stored in the user database.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataClasses.Beacon;
import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconManger {

    /**
     * Shared formatter created on first use by getDateFormat and reused afterwards; it reads alert
     * start_time and end_time as UTC.
     */
    private static SimpleDateFormat format;

    /**
     * Minimum API level passed to Utils.apiLevelCheck; failing it yields the "requires Android
     * 4.3" reason in getIncompatibilityReason.
     */
    public static final int BEACON_MIN_SKD = 18;

    /**
     * getRegionsListSync stores the context here and GetRegionsTask reads it when it runs, so each
     * call replaces the value any pending task will use.
     */
    private static Context getRegionsContext;
    /**
     * Receives the region list in GetRegionsTask.onPostExecute; like the context, each
     * getRegionsListSync call overwrites it.
     */
    private static IBeaconRegionsListener getRegionsListener;
    /**
     * Active beacons cached by getAllBeacons; null means not loaded yet or cleared by
     * resetBeaconAlerts.
     */
    private static List<IBeacon> allBeaconsList;
    /**
     * Alerts cached by getAllBeaconAlerts, but only by calls with allowCache true; null forces a
     * reload.
     */
    private static ArrayList<IBeaconAlert> allbeaconAlerts;
    /**
     * Filled together with regionsMap by initRegions; the map's keys are the same Region objects
     * as this list.
     */
    private static ArrayList<Region> regionsList;
    /**
     * Lets the entry and exit tasks find the beacon that owns a monitored Region.
     */
    private static HashMap<Region, IBeacon> regionsMap;

    /**
     * These three labels are the only values getRange returns.
     */
    public static String IMMEDIATE_RANGE = "Immediate";
    public static String NEAR_RANGE = "Near";
    public static String FAR_RANGE = "Far";

    /**
     * Reads the database directly on each call, bypassing the alert cache. A null beaconId gives
     * an empty list. Rows whose payload fails to parse, or whose decrypted payload says deleted
     * "true", are left out.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertsById(Context ctx, String beaconId) {

        ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

        if (beaconId != null) {

            // The SQL drops rows whose deleted column is 1; the decrypted payload's own deleted
            // flag is checked again below.
            QueryResults cursor = FMDatabase
                    .getDatabase(ctx)
                    .rawQuery(
                            "SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE beaconId = ? AND deleted <> 1",
                            new String[] { beaconId });

            while (cursor.moveToNext()) {

                String encryptedJson = cursor.getString(0);
                String key = cursor.getString(1);
                // Column 2 (serverId) goes to the decrypt call and is also the fallback id when
                // the JSON has no _id.
                JSONObject json = Utils.decryptServerJson(ctx,
                        cursor.getString(2), key, encryptedJson);

                IBeaconAlert alert = getBeaconAlert(cursor.getString(2), json);
                if (alert != null && !alert.deleted) {
                    beaconAlerts.add(alert);
                }
            }
        }

        return beaconAlerts;

    }

    /**
     * Same flow as getBeaconAlertsById, matched on beaconGroupName instead of beacon id. Each kept
     * alert gets its groupName from column 3, or an empty string when that column is NULL.
     */
    public static List<IBeaconAlert> getBeaconAlertByGroupName(Context ctx, String groupName) {

        List<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

        QueryResults cursor = FMDatabase
                .getDatabase(ctx)
                .rawQuery(
                        "SELECT encryptedAsJson, decryptKey, serverId, beaconGroupName FROM beaconAlerts WHERE beaconGroupName = ? AND deleted <> 1",
                        new String[] { groupName });

        while (cursor.moveToNext()) {

            String encryptedJson = cursor.getString(0);
            String key = cursor.getString(1);
            JSONObject json = Utils.decryptServerJson(ctx,
                    cursor.getString(2), key, encryptedJson);

            IBeaconAlert alert = getBeaconAlert(cursor.getString(2), json);
            if (alert != null && !alert.deleted) {
                alert.groupName = !cursor.isNull(3) ? cursor.getString(3) : "";
                beaconAlerts.add(alert);
            }

        }

        return beaconAlerts;

    }

    /**
     * On first call, decrypts every beacon row not marked deleted and keeps only beacons whose
     * payload has deleted false and activated true. A failure in one row is logged and skips that
     * row. If the query itself throws, the cache stays null, this call returns null, and the next
     * call tries again.
     */
    public static List<IBeacon> getAllBeacons(Context ctx) {

        if (allBeaconsList == null) {

            try {
                ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();
                List<Beacon> results = CoreAppsDatabase.getInstance(ctx).query(
                        Beacon.class, "deleted <> 1", null, null, null);

                for (Beacon b : results) {
                    try {
                        IBeacon beacon = null;
                        JSONObject rawData = Utils.decryptServerJson(ctx,
                                b.serverId, b.decryptKey, b.encryptedAsJson);
                        if (rawData != null) {

                            beacon = getBeacon(b, rawData);

                        } else {
                            Log.d("debug", "Error parsing beacon rawData");
                        }
                        if (beacon != null && !beacon.deleted && beacon.activated) {
                            beaconsList.add(beacon);
                        } else {
                            Log.d("debug", "Beacon is null, skipping.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("debug", "Exception: " + e.getMessage());
                    }
                }
                // The cache is assigned only after the loop finishes, so a partly built list is
                // never stored.
                allBeaconsList = beaconsList;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return allBeaconsList;
    }

    /**
     * Fetches one beacon by server id straight from the database, without the activated filter or
     * the cache. Returns null for a null id, for no matching row, or after any exception, which is
     * reported silently.
     */
    public static IBeacon getBeacon(Context ctx, String beaconId) {

        IBeacon beacon = null;
        try {

            if (beaconId != null) {
                Beacon b = CoreAppsDatabase.getInstance(ctx).load(
                        Beacon.class, "serverId = ? AND deleted <> 1",
                        new String[] { beaconId });

                if (b != null) {
                    JSONObject rawData = Utils.decryptServerJson(ctx,
                            beaconId, b.decryptKey, b.encryptedAsJson);

                    beacon = getBeacon(b, rawData);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return beacon;
    }


    /**
     * Keys that are missing or JSON null leave the IBeacon field at its default. deleted and
     * activated turn true only when their string form is exactly "true". A JSONException returns
     * null; other exceptions reach the caller's catch.
     */
    private static IBeacon getBeacon(Beacon b, JSONObject rawData) {
        try {
            IBeacon beacon = new IBeacon();
            beacon.data = b;

            if (!rawData.isNull("group_name")) {
                beacon.groupName = rawData.getString("group_name");
            }

            if (!rawData.isNull("physical_label")) {
                beacon.physicalLabel = rawData.getString("physical_label");
            }

            if (!rawData.isNull("external_id")) {
                beacon.externalId = rawData.getString("external_id");
            }

            if (!rawData.isNull("deleted")) {
                if (rawData.getString("deleted").equals("true")) {
                    beacon.deleted = true;
                }
            }

            if (!rawData.isNull("version")) {
                beacon.version = rawData.getLong("version");
            }

            if (!rawData.isNull("_rev")) {
                beacon.rev = rawData.getString("_rev");
            }

            if (!rawData.isNull("guid")) {
                beacon.guid = rawData.getString("guid");
            }

            if (!rawData.isNull("minor_version")) {
                // getString gives the value's text form, so an empty string is skipped here
                // instead of making getInt throw; for example "" is skipped and "3" becomes 3.
                if (rawData.getString("minor_version").length() > 0) {
                    beacon.minorVersion = rawData.getInt("minor_version");
                }
            }

            if (!rawData.isNull("updated_at")) {
                // java.util.Date(String) throws IllegalArgumentException on text it cannot parse,
                // and that exception is not caught by this method.
                beacon.updated = new Date(rawData.getString("updated_at"));
            }

            // The payload's _id wins; the row's serverId is used only when _id is absent.
            if (!rawData.isNull("_id")) {
                beacon.serverId = rawData.getString("_id");
            } else {
                beacon.serverId = b.serverId;
            }

            if (!rawData.isNull("activated")) {
                if (rawData.getString("activated").equals("true")) {
                    beacon.activated = true;
                }
            }

            if (!rawData.isNull("major_version")) {
                if (rawData.getString("major_version").length() > 0) {
                    beacon.majorVersion = rawData.getInt("major_version");
                }
            }

            if (!rawData.isNull("name")) {
                beacon.name = rawData.getString("name");
            }

            if (!rawData.isNull("extended_attributes")) {
                beacon.extendedAttributes = rawData
                        .getString("extended_attributes");
            }

            if (!rawData.isNull("created_at")) {
                beacon.created = new Date(rawData.getString("created_at"));
            }

            return beacon;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("debug",
                    "Error parsing beacon json. Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Searches the cached list from getAllBeaconAlerts, which includes geofence-linked alerts,
     * comparing ids without regard to case. It loads the list if needed and returns null when
     * nothing matches.
     */
    public static IBeaconAlert getBeaconAlert(Context ctx, String serverId) {
        ArrayList<IBeaconAlert> ibeaconAlerts = IBeaconManger
                .getAllBeaconAlerts(ctx);
        for (IBeaconAlert a : ibeaconAlerts) {
            if (a.serverId.equalsIgnoreCase(serverId)) {
                return a;
            }
        }
        return null;
    }


    /**
     * Stops monitoring before dropping the beacon and alert caches so the next read reloads them.
     * regionsList and regionsMap are not cleared here.
     */
    public static void resetBeaconAlerts(Context ctx) {

        FMApplication.stopMonitoringBeacons(ctx);
        allbeaconAlerts = null;
        allBeaconsList = null;

    }

    /**
     * Despite the name, this returns right away: the regions are built on a background thread and
     * handed to the listener on the main thread.
     */
    public static void getRegionsListSync(Context ctx,
                                          IBeaconRegionsListener listener) {

        getRegionsContext = ctx;
        getRegionsListener = listener;
        GetRegionsTask task = new GetRegionsTask();
        task.execute();

    }

    /**
     * Builds the regions only while the list is null; later calls return the same list object.
     */
    public static ArrayList<Region> getRegionsList(Context ctx) {
        if (regionsList == null) {
            initRegions(ctx);
        }
        return regionsList;
    }

    /**
     * initRegions fills the list and the map together, so after either getter has run, the other
     * does not rebuild.
     */
    public static HashMap<Region, IBeacon> getRegionsMap(Context ctx) {
        if (regionsMap == null) {
            initRegions(ctx);
        }
        return regionsMap;
    }

    /**
     * Both collections are replaced with empty ones before loading. If an exception occurs they
     * stay partly filled, not null, and the getters will not rebuild them. Beacons whose getRegion
     * returns null are skipped.
     */
    private static void initRegions(Context ctx) {

        try {

            regionsList = new ArrayList<Region>();
            regionsMap = new HashMap<Region, IBeacon>();

            List<IBeacon> beaconsList = IBeaconManger.getAllBeacons(ctx);

            if (beaconsList != null) {

                for (IBeacon beacon : beaconsList) {

                    Region r = beacon.getRegion();

                    if (r != null) {
                        regionsList.add(r);
                        regionsMap.put(r, beacon);
                    }

                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the listener
     * is always called on the main thread.
     */
    private static class GetRegionsTask extends
            AsyncTask<Void, Void, ArrayList<Region>> {

        @Override
        protected ArrayList<Region> doInBackground(Void... params) {
            return getRegionsList(getRegionsContext);
        }

        @Override
        public void onPostExecute(ArrayList<Region> regionsList) {
            getRegionsListener.gotRegionsList(regionsList);

        }
    }

    /**
     * Callback for getRegionsListSync, called once per task with the list built by getRegionsList.
     */
    public static interface IBeaconRegionsListener {

        public void gotRegionsList(ArrayList<Region> regionsList);

    }

    /**
     * Server times in the form yyyy-MM-dd HH:mm:ss are read as UTC whatever the device's time
     * zone.
     */
    private static SimpleDateFormat getDateFormat() {
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

        }
        return format;
    }

    /**
     * Default read: includes geofence-linked alerts and uses or fills the cache.
     */
    public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx) {
        return getAllBeaconAlerts(ctx, true, true);
    }


    /**
     * With allowCache true a filled cache is returned at once; with false the table is always read
     * again and the cache is left untouched. includeGeofences false limits rows to those with no
     * geofenceId. Rows come ordered by serverId. The SQL does not filter the deleted column; only
     * the payload's deleted flag removes alerts. If the outer query fails, whatever was collected
     * so far is returned.
     */
    public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx, boolean includeGeofences, boolean allowCache) {

        if (allbeaconAlerts != null && allowCache) {
            return allbeaconAlerts;
        }
        ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);

            String where = null;

            if(!includeGeofences){
                where = "geofenceId IS NULL";
            }

            List<BeaconAlert> items = db.query(BeaconAlert.class, where, null,
                    null, "serverId");

            for (BeaconAlert ia : items) {

                try {
                    IBeaconAlert beaconAlert = null;

                    // If one of the keys is missing set beaconAlert to null and move on to the next alert.
                    if (ia.encryptedAsJson == null || ia.encryptedAsJson.length() < 1) {
                        beaconAlert = null;
                    } else if (ia.decryptKey == null || ia.decryptKey.length() < 0) {
                        beaconAlert = null;
                    } else {
                        JSONObject rawData = Utils.decryptServerJson(ctx,
                                ia.serverId, ia.decryptKey, ia.encryptedAsJson);
                        beaconAlert = getBeaconAlert(ia.serverId, rawData);
                        // Links the mapped alert back to its database row.
                        beaconAlert.data = ia;
                        // The row's group column overrides any group in the payload, and NULL
                        // becomes an empty string.
                        if (ia.beaconGroupName != null) {
                            beaconAlert.groupName = ia.beaconGroupName;
                        } else {
                            beaconAlert.groupName = "";
                        }
                    }
                    if (beaconAlert != null && !beaconAlert.deleted) {
                        beaconAlerts.add(beaconAlert);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("debug", "Exception parsing beacon alert");
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        // The cache keeps the result of the last caching call, including its includeGeofences
        // filter, and later default calls return that list.
        if (allowCache) {
            allbeaconAlerts = beaconAlerts;
        }
        return beaconAlerts;
    }

    /**
     * Catches every exception, including ParseException from the date fields, and returns null.
     * Callers must handle a null result. type falls back to "alert" when the key is absent.
     */
    public static IBeaconAlert getBeaconAlert(String serverId, JSONObject rawData) {

        try {
            IBeaconAlert beaconAlert = new IBeaconAlert();

            if (!rawData.isNull("repeat_duration")) {
                // Empty strings are skipped before getInt, in the same way as the beacon version
                // fields.
                if (rawData.getString("repeat_duration").length() > 0) {
                    beaconAlert.repeatDuration = rawData
                            .getInt("repeat_duration");
                }
            }
            if (!rawData.isNull("external_id")) {
                beaconAlert.externalId = rawData.getString("external_id");
            }

            if (!rawData.isNull("exhibitor_id")) {
                beaconAlert.exhibitorId = rawData.getString("exhibitor_id");
            }

            if (!rawData.isNull("subject")) {
                beaconAlert.title = rawData.getString("subject");
            }

            if (!rawData.isNull("deleted")) {
                if (rawData.getString("deleted").equals("true")) {
                    beaconAlert.deleted = true;
                }
            }

            if (!rawData.isNull("trigger_distance")) {
                beaconAlert.triggerDistance = rawData
                        .getString("trigger_distance");
            }

            if (!rawData.isNull("_id")) {
                beaconAlert.serverId = rawData.getString("_id");
            } else {
                beaconAlert.serverId = serverId;
            }

            if (!rawData.isNull("extended_attributes")) {
                beaconAlert.extendedAttributes = rawData
                        .getString("extended_attributes");
            }

            if (!rawData.isNull("action_url")) {
                beaconAlert.actionUrl = rawData.getString("action_url");
            }

            if (!rawData.isNull("minutes_long")) {
                if (rawData.getString("minutes_long").length() > 0) {
                    beaconAlert.minutesLong = rawData.getInt("minutes_long");
                }
            }

            if (!rawData.isNull("start_time")) {
                if (rawData.getString("start_time").length() > 0) {
                    // Parsed with the shared UTC formatter; an empty start_time leaves startTime
                    // unset instead of failing.
                    beaconAlert.startTime = getDateFormat().parse(
                            rawData.getString("start_time"));
                }
            }

            if (!rawData.isNull("end_time")) {
                if (rawData.getString("end_time").length() > 0) {
                    beaconAlert.endTime = getDateFormat().parse(
                            rawData.getString("end_time"));
                }
            }

            if (!rawData.isNull("message")) {
                beaconAlert.description = rawData.getString("message");
            }

            if (!rawData.isNull("filter_list")) {
                beaconAlert.filterList = rawData.getJSONArray("filter_list");
            }

            beaconAlert.type = rawData.optString("type", "alert");

            if (!rawData.isNull("treasure_hunt_code")) {
                beaconAlert.code = rawData.getString("treasure_hunt_code");
            }

            return beaconAlert;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("debug", "Error parsing alert");
            return null;
        }
    }

    /**
     * Stores the server id with the current time in milliseconds, logs the action, and refreshes
     * the dashboard. It returns the same Date whose millisecond value markBeaconAlertRead later
     * matches on.
     */
    public static Date triggerBeaconAlert(Context ctx, String serverId) {
        ContentValues cv = new ContentValues();
        cv.put("serverId", serverId);
        Date triggerDate = new Date();
        cv.put("triggerDate", triggerDate.getTime());
        UserDatabase.getDatabase(ctx)
                .insert("triggeredBeaconAlerts", null, cv);

        UserDatabase.logAction(ctx, "iBeacon Alert Triggered", serverId);
        ScreenRendererActivity.reloadDashboard(ctx);
        return triggerDate;
    }

    public static void markBeaconAlertRead(Context ctx,
                                           HashMap<String, String> eventParameters) {

        // Precondition: ibeaconalertid is present as "serverId_triggerMillis". For example,
        // "a1_12345" gives serverId "a1" and triggerDate "12345". An id with no underscore leaves
        // ids[1] out of range.
        String[] ids = eventParameters.get("ibeaconalertid").split("_");

        String serverId = ids[0];
        String triggerDate = ids[1];

        UserDatabase.logAction(ctx, "iBeacon Alert Opened", ids[0]);

        // Marks only the one trigger row matching both the id and the exact stored millisecond
        // value.
        UserDatabase.getDatabase(ctx).execSQL(
                "UPDATE triggeredBeaconAlerts set read = 1 "
                        + "WHERE serverId = ? AND triggerDate = ?",
                new String[] { serverId, triggerDate });

        ScreenRendererActivity.reloadDashboard(ctx);

    }

    /**
     * Thresholds use strict less-than. For example, 0.3 gives Immediate, 0.5 gives Near, 9.99
     * gives Near, and 10 gives Far.
     */
    public static String getRange(double accuracy) {

        if (accuracy < 0.5) {
            return IMMEDIATE_RANGE;
        }

        if (accuracy < 10) {
            return NEAR_RANGE;
        }

        return FAR_RANGE;
    }

    /**
     * Null means the device is compatible. The API check runs first, so an old device reports the
     * Android reason even if it also lacks Bluetooth LE.
     */
    public static String getIncompatibilityReason(Context ctx) {
        String reason = null;
        if (!beaconApiLevelCheck()) {
            reason = "requires Android 4.3";
        } else if (!hasBluetoothLE(ctx)) {
            reason = "requires Bluetooth LE";
        }
        return reason;
    }

    public static boolean hasBluetoothLE(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean beaconApiLevelCheck() {
        return Utils.apiLevelCheck(BEACON_MIN_SKD);
    }

    /**
     * All four conditions must hold, checked left to right with short-circuiting, so the database
     * check runs first. The preference counts as enabled when it has never been set.
     */
    public static boolean shouldStartBeaconMonitoring(Context ctx) {

        return hasBeacons(ctx) && isBluetoothEnabled()
                && getIncompatibilityReason(ctx) == null
                && ShellUtils.getSharedPreferences(ctx, "Prefs", 0)
                .getBoolean("proximityAlertsEnabled", true);

    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be available on the device and enabled.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when the beacons table has any row at all, whether or not that beacon is deleted or
     * activated, so it can be true while getAllBeacons returns an empty list. A null database or
     * an exception gives false.
     */
    public static boolean hasBeacons(Context ctx) {

        ShowDatabase db = FMDatabase.getDatabase(ctx);
        try {

            if (db != null) {
                return FMDatabase
                        .getDatabase(ctx)
                        .queryHasResults(
                                "SELECT serverId FROM beacons limit 1", null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        return false;

    }

    /**
     * Returns right away; the beacon lookup and alert triggering run on the task's background
     * thread.
     */
    public static void handleRegionEntrySync(Context ctx, Activity act,
                                             Region region) {

        HandleRegionEntryTask entryTask = new HandleRegionEntryTask(ctx, act);
        entryTask.execute(region);
    }

    /**
     * Exceptions from creating or starting the exit task are reported silently instead of reaching
     * the caller.
     */
    public static void handleRegionExitSync(Context ctx, Activity act,
                                            Region region) {

        try {
            HandleRegionExitTask task = new HandleRegionExitTask(ctx, act);
            task.execute(region);
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

    }

    private static class HandleRegionExitTask extends
            AsyncTask<Region, Void, IBeacon> {

        private Context ctx;
        private Activity activity;

        public HandleRegionExitTask(Context ctx, Activity activity) {
            this.ctx = ctx;
            this.activity = activity;
        }

        @Override
        protected IBeacon doInBackground(Region... params) {
            Region region = params[0];
            IBeacon beacon = IBeaconManger.getRegionsMap(ctx).get(region);
            if (beacon != null) {
                beacon.didExitRegion(ctx);
            }
            UserDatabase.stopTimingAction(activity, "Inside iBeacon Region",
                    region.getId1().toString(), null);
            return beacon;
        }

        @Override
        public void onPostExecute(IBeacon beacon) {
            if (activity != null) {
            }

        }
    }

    private static class HandleRegionEntryTask extends
            AsyncTask<Region, Void, IBeacon> {

        private Context ctx;
        private Activity activity;

        public HandleRegionEntryTask(Context ctx, Activity activity) {
            this.ctx = ctx;
            this.activity = activity;
        }

        @Override
        protected IBeacon doInBackground(Region... params) {
            Region region = params[0];
            IBeacon beacon = IBeaconManger.getRegionsMap(ctx).get(region);

            if (beacon != null) {
                UserDatabase.timeAction(activity, "Inside iBeacon Region",
                        region.getId1().toString(), null);
                beacon.didEnterRegion(region);
                ArrayList<IBeaconAlert> alerts = IBeaconManger
                        .getBeaconAlertsById(ctx, beacon.serverId);
                for (IBeaconAlert alert : alerts) {
                    if (alert != null) {
                        alert.triggerAlert(ctx, region);
                    }
                }

                if (beacon.groupName != null) {
                    List<IBeaconAlert> listAlerts = IBeaconManger
                            .getBeaconAlertByGroupName(ctx, beacon.groupName);
                    for (IBeaconAlert alert : listAlerts) {
                        if (alert != null) {
                            alert.triggerAlert(ctx, region);
                        }
                    }
                }

            } else {
                beacon = null;
            }

            return beacon;
        }

        @Override
        public void onPostExecute(IBeacon beacon) {
            if (beacon != null && activity != null && !activity.isFinishing()) {
            }

        }
    }

    public static void exitAllRegionsSync(Context ctx) {

        ExitAllRegionsTask task = new ExitAllRegionsTask(ctx);
        task.execute();

    }

    /**
     * Calls didExitRegion on every cached beacon that reports itself inside a region.
     * getAllBeacons reloads the beacons if the cache was cleared, and errors are only printed.
     */
    private static class ExitAllRegionsTask extends AsyncTask<Void, Void, Void> {

        private Context ctx;

        public ExitAllRegionsTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                List<IBeacon> beacons = IBeaconManger.getAllBeacons(ctx);
                if (beacons != null) {
                    for (IBeacon beacon : beacons) {
                        if (beacon != null && beacon.isInRegion()) {
                            beacon.didExitRegion(ctx);
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

}
