/*
 * Loads route connections from the app database and keeps only those that touch at least one route
 * point not marked deleted. Both lookup methods first collect the live route point server ids with
 * a raw SQL query, then fetch connections ordered by serverId and filter them in memory. A
 * connection is kept if either its start or its end id is in that list. On any exception the error
 * is printed and reported silently, and the connections gathered before the failure are returned,
 * possibly none.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class RouteConnectionConveniences {

    /**
     * Collects the serverId of each routePoints row whose deleted column is not 1; under SQL
     * comparison rules a row with a NULL deleted value does not match either.
     */
    public static List<String> getRoutePointServerIds(Context ctx) {

        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM routePoints WHERE deleted <> 1", null);
        List<String> routePointIds = new ArrayList<>();
        while (results.moveToNext()) {
            routePointIds.add(results.getString(0));
        }

        return routePointIds;
    }

    public static RouteConnection[] getAllRouteConnections( Context ctx) {

        List<RouteConnection> connections = new ArrayList<>();

        try {

            // The id list is built before the connection query; each contains call scans it
            // linearly, so cost grows with points times connections.
            List<String> routePointIds = getRoutePointServerIds(ctx);

            CoreAppsDatabase coreAppsDatabase = CoreAppsDatabase.getInstance(ctx);
            // Null selection and arguments fetch every connection, sorted by serverId, before the
            // deleted-point filter is applied.
            List<RouteConnection> allConnections = coreAppsDatabase.query(RouteConnection.class, null, null, null, "serverId");
            for (RouteConnection connection : allConnections) {
                if (routePointIds.contains(connection.endPointId) || routePointIds.contains(connection.startPointId)) {
                    connections.add(connection);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
            FMApplication.handleSilentException(e);

        }

        return connections.toArray(new RouteConnection[connections.size()]);
    }

    public static RouteConnection[] getRouteConnectionsMatching(Context ctx,
                                                                 String usingWhere,
                                                                 String[] withValues) {

        List<RouteConnection> connections = new ArrayList<>();

        try {

            List<String> routePointIds = getRoutePointServerIds(ctx);

            CoreAppsDatabase coreAppsDatabase = CoreAppsDatabase.getInstance(ctx);
            // The caller's where clause narrows the query first, and the same live-point filter
            // then runs on the result.
            List<RouteConnection> allConnections = coreAppsDatabase.query(RouteConnection.class, usingWhere, withValues, null, "serverId");
            for (RouteConnection connection : allConnections) {
                if (routePointIds.contains(connection.endPointId) || routePointIds.contains(connection.startPointId)) {
                    connections.add(connection);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
            FMApplication.handleSilentException(e);

        }

        return connections.toArray(new RouteConnection[connections.size()]);
    }

}
