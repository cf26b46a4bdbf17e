package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;

import java.util.List;

/**
 * A node of the routing graph. Simulated nodes (booth midpoints, projections onto connections)
 * have a null serverId. Nodes are compared by identity.
 */
public class MapRouteNode {
	public RoutePoint point;
	public String placeId;
	public String serverId;
	public String exitType;
	public float coordinateX;
	public float coordinateY;
	public List<MapRouteConnection> availableConnections;
}
