package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;

import java.util.LinkedList;

/**
 * A path through the routing graph, built one connection at a time. Routes are immutable while
 * searching: adding a connection returns a new route, so the search can branch from the same
 * route for every connection. Routes sort ascending by score, lower being better.
 */
public class MapRoute implements Comparable<MapRoute> {
	public LinkedList<MapRouteNode> points = new LinkedList<MapRouteNode>();
	public BoothWrapper startBoothWrapper;
	public BoothWrapper endBoothWrapper;
	public RoutePoint startRoutePoint;
	public RoutePoint endRoutePoint;

	private float score = 0f;

	public static MapRoute routeWithPoint(MapRouteNode node) {
		MapRoute route = new MapRoute();
		route.points.add(node);
		return route;
	}

	/**
	 * Returns a copy of this route extended by the connection. Whichever end of the connection is
	 * not the current end point is appended, so connections can be followed from either end. Returns
	 * null when the connection does not touch the end point or would revisit a node of the route.
	 */
	public MapRoute routeByAddingConnection(MapRouteConnection connection) {
		MapRouteNode last = points.getLast();
		MapRouteNode next;
		if (connection.a == last) {
			next = connection.b;
		} else if (connection.b == last) {
			next = connection.a;
		} else {
			return null;
		}

		if (next == null || points.contains(next)) {
			return null;
		}

		MapRoute route = new MapRoute();
		route.points.addAll(points);
		route.points.add(next);
		route.startBoothWrapper = startBoothWrapper;
		route.endBoothWrapper = endBoothWrapper;
		route.startRoutePoint = startRoutePoint;
		route.endRoutePoint = endRoutePoint;
		route.score = score + cost(last, next, connection.weight);
		return route;
	}

	/**
	 * Within one place a step costs its length times the connection weight. Coordinates of
	 * different places are not comparable, so a step between places costs its weight alone.
	 */
	private static float cost(MapRouteNode from, MapRouteNode to, int weight) {
		boolean samePlace = from.placeId == null ? to.placeId == null : from.placeId.equals(to.placeId);
		if (!samePlace) {
			return weight;
		}
		float dx = to.coordinateX - from.coordinateX;
		float dy = to.coordinateY - from.coordinateY;
		return weight * (float) Math.sqrt(dx * dx + dy * dy);
	}

	public MapRouteNode getEndPoint() {
		return points.getLast();
	}

	/**
	 * The cumulative cost of the route so far.
	 */
	public float effectiveScore() {
		return score;
	}

	@Override
	public int compareTo(MapRoute another) {
		return Float.compare(effectiveScore(), another.effectiveScore());
	}
}
