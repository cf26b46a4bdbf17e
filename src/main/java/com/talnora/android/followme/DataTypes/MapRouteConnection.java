package com.talnora.android.followme.DataTypes;

/**
 * An edge of the routing graph between two nodes. A one-way connection may only be followed from a
 * to b.
 */
public class MapRouteConnection {
	public MapRouteNode a;
	public MapRouteNode b;
	public int weight;
	public boolean oneWay;
}
