/*
 * Wraps reads of route points from the app database and builds unsaved route points in memory. The
 * three read methods never rethrow. On failure they print and report the exception, then return
 * null for the single lookup, an empty or partly filled map for the keyed lookup, and an empty
 * array for the full list. createRoutePoint only fills fields and does not touch the database.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.FMApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutePointConveniences {

    /**
     * Loads one point matching the where clause; the result stays null when the load throws.
     */
    public static RoutePoint getRoutePointMatching(Context ctx, String usingWhere,
                                                         String[] withValues) {
        RoutePoint routePoint = null;

        try {
            CoreAppsDatabase coreAppsDatabase = CoreAppsDatabase.getInstance(ctx);
            routePoint = coreAppsDatabase.load(RoutePoint.class, usingWhere, withValues);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return routePoint;
    }

    /**
     * Keys each result by serverId, so rows sharing a serverId overwrite one another and the last
     * one in query order wins.
     */
    public static Map<String, RoutePoint> getRoutePointsMatching(Context ctx, String usingWhere,
                                                                 String[] withValues) {

        Map<String, RoutePoint> routePointMap = new HashMap<>();

        try {

            CoreAppsDatabase coreAppsDatabase = CoreAppsDatabase.getInstance(ctx);
            List<RoutePoint> routePoints = coreAppsDatabase.query(RoutePoint.class, usingWhere, withValues, null, null);
            for (RoutePoint routePoint : routePoints) {
                routePointMap.put(routePoint.serverId, routePoint);
            }

        } catch (Exception e) {

            e.printStackTrace();
            FMApplication.handleSilentException(e);

        }

        return routePointMap;
    }

    /**
     * Returns every point with no filter, deleted ones included; on failure the result is an empty
     * array, never null.
     */
    public static RoutePoint[] getAllPoints(Context ctx) {
        RoutePoint[] routePoints;

        try {

            CoreAppsDatabase coreAppsDatabase = CoreAppsDatabase.getInstance(ctx);
            List<RoutePoint> routePointList = coreAppsDatabase.query(RoutePoint.class, null, null, null, null);
            routePoints = routePointList.toArray(new RoutePoint[routePointList.size()]);

        } catch (Exception e) {

            e.printStackTrace();
            FMApplication.handleSilentException(e);
            routePoints = new RoutePoint[0];

        }

        return routePoints;

    }

    /**
     * The float coordinates are widened to double for storage; fields not set here keep
     * RoutePoint's defaults.
     */
    public static RoutePoint createRoutePoint(String placeId, float x, float y, String serverId, String exitType) {

        RoutePoint routePoint = new RoutePoint();

        routePoint.placeId = placeId;
        routePoint.x = (double) x;
        routePoint.y = (double) y;
        routePoint.serverId = serverId;
        routePoint.exitType = exitType;

        return routePoint;
    }

}
