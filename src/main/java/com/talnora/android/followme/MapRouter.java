/*
 * Builds a routing graph once from the stored route points and connections, keeps it in static
 * fields, and finds routes over it with a best-first search that always expands the lowest-scoring
 * route first. Endpoints that are not graph nodes, such as booths, arbitrary points or a map
 * location, are joined to the graph by simulated connections. Each joins a temporary node at the
 * endpoint to its perpendicular foot on the nearest connection in the same place, then to each end
 * of that connection. bestRouteFromPossiblePoints searches every start candidate against every end
 * candidate and keeps the lowest score. A cancel listener installed through cacheNodes is polled
 * while building the cache and while comparing candidates.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothExitPoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnectionConveniences;
import com.talnora.android.followme.DataTypes.RoutePointConveniences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapRouter {
    /**
     * Polled between steps of the cache build and of candidate comparison; returning true abandons
     * the work, and the caller sees a null cache or a null route.
     */
    public interface RoutingCancelledListener
    {
        public boolean isRoutingCancelled();
    }

    /**
     * Set by cacheNodes(ctx, listener) and reset to null when a cancellation is seen or when a
     * cache build completes; while the cache already exists, a listener set here remains installed
     * until the next cancel or rebuild.
     */
    private static RoutingCancelledListener cacheRoutingCancelledListener = null;
    
    /**
     * Keyed by the point's serverId; null means the graph has not been built, or was cleared, and
     * the next cacheNodes call rebuilds it.
     */
    static HashMap<String, MapRouteNode> mapRouteNodes = null;
    /**
     * Only connections whose two endpoints were both found; simulatedConnectionForMidpoint scans
     * this list, so cacheNodes must have run before it is used.
     */
    static List<MapRouteConnection> allConnections = null;
    
    public static void reloadRoutes()
    {
    	// Clearing just the map is enough to force a rebuild; allConnections keeps its old value
    	// until that rebuild replaces it.
    	mapRouteNodes = null;
    }
    
    public static void cacheNodes(Context ctx, RoutingCancelledListener listener)
    {
        cacheRoutingCancelledListener = listener;
        cacheNodes(ctx);
    }
    
    public static void cacheNodes(Context ctx)
    {
    	if (mapRouteNodes == null)
    	{
	    	// Built in a local map and published only at the end, so a cancelled build leaves
	    	// mapRouteNodes null and the next call starts from scratch.
	    	HashMap<String,MapRouteNode> nodes = new HashMap<String,MapRouteNode>();
	    	
	    	RoutePoint[] points = RoutePointConveniences.getAllPoints(ctx);
	    	for (RoutePoint p : points)
	    	{
                if (cacheRoutingCancelledListener != null && cacheRoutingCancelledListener.isRoutingCancelled())
                {
                    cacheRoutingCancelledListener = null;
                    return;
                }
                
	    		MapRouteNode node = new MapRouteNode();
	    		node.point = p;
	    		node.placeId = p.placeId;
	    		node.availableConnections = new ArrayList<MapRouteConnection>();
	    		node.serverId = p.serverId;
	    		node.coordinateX = p.x.floatValue();
	    		node.coordinateY = p.y.floatValue();
	    		node.exitType = p.exitType;
	    		
	    		// A later point with a duplicate serverId replaces the earlier node, and
	    		// connections then resolve to the replacement.
	    		nodes.put(p.serverId, node);
	    	}	
	    	
	    	RouteConnection[] routeConnection = RouteConnectionConveniences.getAllRouteConnections(ctx);
	    	ArrayList<MapRouteConnection> mapConnections = new ArrayList<MapRouteConnection>();
	    	for (RouteConnection c : routeConnection)
	    	{
                if (cacheRoutingCancelledListener != null && cacheRoutingCancelledListener.isRoutingCancelled())
                {
                    cacheRoutingCancelledListener = null;
                    return;
                }

	    		MapRouteConnection connection = new MapRouteConnection();
	    		// A missing weight counts as 1.
	    		connection.weight = (c.weight != null ? c.weight.intValue() : 1);
	    		// A value of 1 marks the connection as traversable only from a to b; the search
	    		// enforces the direction, not this loop.
	    		connection.oneWay = (c.oneWay.intValue() == 1);
	    		
	    		MapRouteNode startNode = nodes.get(c.startPointId);
	    		MapRouteNode endNode = nodes.get(c.endPointId);
	    		
	    		if (startNode != null)
	    			connection.a = startNode;
	    		if (endNode != null)
	    			connection.b = endNode;
	    		
	    		// A connection naming an unknown point id is dropped entirely rather than attached
	    		// to just one side.
	    		if (connection.a != null && connection.a.point != null &&
	    			connection.b != null && connection.b.point != null)
	    		{
	    			// Registered on both endpoints so the search can find it from either side.
	    			connection.a.availableConnections.add(connection);
	    			connection.b.availableConnections.add(connection);
	    			
	    			mapConnections.add(connection);
	    		}
	    	}
	    	
	    	mapRouteNodes = nodes;
	    	allConnections = mapConnections;
	    	cacheRoutingCancelledListener = null;
    	}
    }

    /**
     * Best-first search from start to end: the base connections are appended to the start route
     * first, so the search actually grows from their last node. routeQueue is kept in ascending
     * effectiveScore order by ordered insertion. The first route popped whose last node is end is
     * returned; null means the queue ran dry.
     */
    public static MapRoute routeFromNodeToNodeWithBaseConnections(Context ctx, MapRouteNode start, MapRouteNode end, List<MapRouteConnection> baseConnections)
    {
    	cacheNodes(ctx);
    	
    	List<MapRoute> routeQueue = new ArrayList<MapRoute>();
    	HashMap<String, MapRoute> shortestRoutesToNodes = new HashMap<String, MapRoute>();
    	MapRoute startingRoute = MapRoute.routeWithPoint(start);
    	
    	if (baseConnections != null)
    	{
	    	for (MapRouteConnection c : baseConnections)
	    	{
	    		startingRoute = startingRoute.routeByAddingConnection(c);
	    	}
    	}
    	
    	routeQueue.add(startingRoute);
        Collections.sort(routeQueue);
    	while (routeQueue.size() > 0)
    	{
    		// The head is the lowest score because every insertion below keeps the queue sorted.
    		MapRoute route = routeQueue.get(0);
    		
    		routeQueue.remove(0);
    		
    		// Best route seen so far per end serverId; a popped route scoring strictly worse is
    		// skipped, while an equal score is expanded again and replaces the stored one.
    		MapRoute currentBest = shortestRoutesToNodes.get(route.getEndPoint().serverId);
    		if (currentBest != null && currentBest.effectiveScore() < route.effectiveScore())
    		{
    			continue;
    		}
    		
    		shortestRoutesToNodes.put(route.getEndPoint().serverId, route);
    		
    		MapRouteNode lastPointNode = route.points.getLast();
    		    		
    		// Identity comparison, so end must be the very node object held in the graph, not an
    		// equal copy.
    		if (lastPointNode == end)
    		{
    			return route;
    		}
    		
    		for (MapRouteConnection connection : lastPointNode.availableConnections)
    		{
    			// Two-way connections are followed from either end; one-way connections only when
    			// leaving from their a node.
    			if (!connection.oneWay || connection.a == lastPointNode)
    			{
	    			MapRoute newRoute = route.routeByAddingConnection(connection);
	    			// Null routes and infinite scores never enter the queue, which keeps them from
	    			// being expanded or returned.
	    			if (newRoute != null && newRoute.effectiveScore() != Float.POSITIVE_INFINITY
	    					&& newRoute.effectiveScore() != Float.NEGATIVE_INFINITY)
	    			{
                        boolean inserted = false;
                        // Inserts before the first strictly larger score, so equal scores keep
                        // arrival order; e.g. queue scores 3,5,5,8 and a new 5 lands at index 3,
                        // just before 8.
                        for (int i=0; i<routeQueue.size(); i++)
                        {
                            if (routeQueue.get(i).effectiveScore() > newRoute.effectiveScore())
                            {
                                routeQueue.add(i, newRoute);
                                inserted = true;
                                break;
                            }
                        }
                        
                        if (!inserted)
                        {
                            routeQueue.add(newRoute);
                        }
	    			}
    			}
    		}
    	}
    	
    	return null;
    }	
    
    public static MapRoute routeFromPointToPoint(Context ctx, RoutePoint start, RoutePoint end)
    {
    	cacheNodes(ctx);
    	// A serverId missing from the map yields a null node, which is passed to the search as is.
    	return routeFromNodeToNodeWithBaseConnections(ctx, mapRouteNodes.get(start.serverId), mapRouteNodes.get(end.serverId), null);
    }
    
    /**
     * Returns the point of the cached node nearest to the booth's bounds centre by straight-line
     * distance, or null when the graph is empty. Ties keep whichever node the map iteration
     * reaches first.
     */
    public static RoutePoint bestPointForBooth(Context ctx, BoothWrapper boothWrapper)
    {
    	float closestPointDistance = Float.MAX_VALUE;
    	RoutePoint closestPoint = null;
    	
    	cacheNodes(ctx);
    	
    	Point center = new Point(boothWrapper.boundsX + (boothWrapper.boundsWidth/2), boothWrapper.boundsY + (boothWrapper.boundsHeight/2));
    	for (MapRouteNode node : mapRouteNodes.values())
    	{
    		float dx = node.coordinateX - center.x;
    		float dy = node.coordinateY - center.y;

    		float distance = (float) Math.sqrt(dx*dx + dy*dy);
    		if (distance < closestPointDistance)
    		{
    			closestPointDistance = distance;
    			closestPoint = node.point;
    		}
    	}
    	
    	return closestPoint;
    }
    
    /**
     * Projects tpt onto the segment pt1–pt2, where param is the fractional position along it.
     * Example: pt1 (0,0), pt2 (10,0), tpt (4,3) gives dot 40, len_sq 100, param 0.4 and the point
     * (4,0). A foot outside the segment, or a zero-length segment (0/0 is NaN), yields a NaN
     * point.
     */
    public static Point closestPoint(Point pt1, Point pt2, Point tpt)
    {
    	float ax = tpt.x - pt1.x;
    	float ay = tpt.y - pt1.y;
    	float bx = pt2.x - pt1.x;
    	float by = pt2.y - pt1.y;
    	
    	float dot = ax*bx + ay*by;
    	float len_sq = bx*bx + by*by;
    	float param = dot / len_sq;
    	
    	if (param < 0 || param > 1 || Float.isNaN(param))
    	{
    		return new Point(Float.NaN, Float.NaN);
    	}
    	else
    	{
    		return new Point(pt1.x + (param * bx), pt1.y + (param * by));
    	}    	
    }
    
    /**
     * Returns an empty list, or exactly two entries, one per end of the nearest connection lying
     * wholly in placeId. Each entry is a List holding that end node, then a MapRouteConnection
     * array running midpoint→intersection→end node. Connections whose projection falls outside the
     * segment are ignored.
     */
    public static List simulatedConnectionForMidpoint(Point midpoint, String placeId)
    {
    	List<Object> simulatedConnections = new ArrayList<Object>(2);
    	
    	MapRouteConnection closestConnection = null;
    	// Only read when closestConnection is set, and both are assigned together.
    	Point closestIntersectionPoint = new Point(0,0);
    	float closestConnectionDistance = Float.MAX_VALUE;
    	
    	for (MapRouteConnection connection : allConnections)
    	{
    		if (connection.a != null && connection.b != null &&
    			connection.a.placeId.equals(placeId) && connection.b.placeId.equals(placeId))
    		{
	    		Point intersection = closestPoint(new Point(connection.a.coordinateX, connection.a.coordinateY), new Point(connection.b.coordinateX, connection.b.coordinateY), midpoint);
	    		if (!Float.isNaN(intersection.x) && !Float.isNaN(intersection.y))
	    		{
		    		float dx = intersection.x - midpoint.x;
		    		float dy = intersection.y - midpoint.y;
		    		
		    		float dist = (float) Math.sqrt(dx*dx + dy*dy);
		    		if (dist < closestConnectionDistance)
		    		{
		    			closestConnectionDistance = dist;
		    			closestConnection = connection;
		    			closestIntersectionPoint = intersection;
		    		}
	    		}
    		}
    	}
    	
    	if (closestConnection != null)
    	{
    		// The temporary nodes are neither added to mapRouteNodes nor given
    		// availableConnections, so the search can reach them only through the base
    		// connections.
    		MapRouteNode midpointNode = new MapRouteNode();
    		midpointNode.point = RoutePointConveniences.createRoutePoint(placeId, midpoint.x, midpoint.y, "", null);
    		midpointNode.placeId = placeId;
    		midpointNode.coordinateX = midpoint.x;
    		midpointNode.coordinateY = midpoint.y;
    		
    		MapRouteNode intersectionNode = new MapRouteNode();
    		intersectionNode.point = RoutePointConveniences.createRoutePoint(placeId, closestIntersectionPoint.x, closestIntersectionPoint.y, null, null);
    		intersectionNode.placeId = placeId;
    		intersectionNode.coordinateX = closestIntersectionPoint.x;
    		intersectionNode.coordinateY = closestIntersectionPoint.y;
    		
    		MapRouteConnection connectionA = new MapRouteConnection();
    		connectionA.a = midpointNode;
    		connectionA.b = intersectionNode;
    		// Every simulated connection weighs 1 regardless of its length.
    		connectionA.weight = 1;
    		
    		MapRouteConnection connectionB = new MapRouteConnection();
    		connectionB.a = intersectionNode;
    		connectionB.b = closestConnection.a;
    		connectionB.weight = 1;
    		
    		List<Object> pairOne = new ArrayList<Object>();
    		pairOne.add(closestConnection.a);
    		// bestRouteFromPossiblePoints reads index 0 as the graph node to route to or from and
    		// index 1 as the connection array, whose element 0 must start at the midpoint node.
    		pairOne.add(new MapRouteConnection[]{connectionA, connectionB});
    		simulatedConnections.add(pairOne);
    		
    		// Separate objects from connectionA and connectionB, so each pair owns its own
    		// connections.
    		MapRouteConnection connectionC = new MapRouteConnection();
    		connectionC.a = midpointNode;
    		connectionC.b = intersectionNode;
    		connectionC.weight = 1;
    		
    		MapRouteConnection connectionD = new MapRouteConnection();
    		connectionD.a = intersectionNode;
    		connectionD.b = closestConnection.b;
    		connectionD.weight = 1;
    		
    		List<Object> pairTwo = new ArrayList<Object>();
    		pairTwo.add(closestConnection.b);
    		pairTwo.add(new MapRouteConnection[]{connectionC, connectionD});
    		simulatedConnections.add(pairTwo);
    	}
    	
    	return simulatedConnections;
    }
    
    /**
     * Uses the edge's midpoint with place id "", so only connections whose both ends have place id
     * "" are considered.
     */
    public static List simulatedConnectionForEdgeWithStart(Point start, Point end)
    {
    	return simulatedConnectionForMidpoint(new Point((start.x + end.x)/2, (start.y + end.y)/2), "");
    }
    
    /**
     * Collects candidate entries in the format of simulatedConnectionForMidpoint. Exit points are
     * tried first. If they give none, edge midpoints and corners are tried according to two
     * feature flags, and then the bounds centre. A booth with no serverId and zero-size bounds
     * instead uses its bounds origin in its own placeId.
     */
    public static List simulatedConnectionsForBooth(Context ctx, BoothWrapper boothWrapper)
    {
        List connections = new ArrayList(4);
        
        if (boothWrapper.serverId != null || boothWrapper.boundsWidth != 0 || boothWrapper.boundsHeight != 0)
        {
            QueryResults cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT places.serverId FROM places INNER JOIN booths ON places.serverId = booths.placeId WHERE booths.serverId = ?", new String[]{boothWrapper.serverId});
            // Uses the place joined through the booths table when a row exists, otherwise the
            // booth's own placeId.
            String placeServerId = cursor.moveToFirst() ? cursor.getString(0) : boothWrapper.placeId;

            for (BoothExitPoint exit : BoothExitPoint.getBoothExitPointsMatching(ctx, "boothId = ?", new String[]{boothWrapper.serverId})) {
                List sim = simulatedConnectionForMidpoint(new Point(exit.x, exit.y), placeServerId);
                if (sim != null) {
                    connections.addAll(sim);
                }
            }

            if(connections.isEmpty()) {
                List sim = new ArrayList();

                if (SyncEngine.isFeatureEnabled(ctx, "routingUseBoothMidpoints", true)) {
                    // Midpoints of the top, bottom, left and right edges; e.g. bounds x 0, y 0,
                    // width 10, height 4 give (5,0), (5,4), (0,2) and (10,2).
                    if(boothWrapper.isRectangular) {
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX + (boothWrapper.boundsWidth / 2), boothWrapper.boundsY), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX + (boothWrapper.boundsWidth / 2), boothWrapper.boundsY + boothWrapper.boundsHeight), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX, boothWrapper.boundsY + (boothWrapper.boundsHeight / 2)), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX + boothWrapper.boundsWidth, boothWrapper.boundsY + (boothWrapper.boundsHeight / 2)), placeServerId));
                    } else {
                        // Midpoints of consecutive point pairs in list order only; no edge from
                        // the last point back to the first is formed here.
                        for (int i = 0; i < boothWrapper.points.size()-1; i++) {
                            sim.addAll(simulatedConnectionForMidpoint(new Point((boothWrapper.points.get(i).x + boothWrapper.points.get(i + 1).x) / 2, (boothWrapper.points.get(i).y + boothWrapper.points.get(i + 1).y) / 2), placeServerId));
                        }
                    }
                }

                if(SyncEngine.isFeatureEnabled(ctx, "routingUseBoothCorners", false)) {
                    if(boothWrapper.isRectangular) {
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX, boothWrapper.boundsY), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX+boothWrapper.boundsWidth, boothWrapper.boundsY+boothWrapper.boundsHeight), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX, boothWrapper.boundsY+boothWrapper.boundsHeight), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX+boothWrapper.boundsWidth, boothWrapper.boundsY), placeServerId));
                    } else {
                        // Points at indexes 0 through size-2 are used as corners.
                        for (int i = 0; i < boothWrapper.points.size()-1; i++) {
                            sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.points.get(i).x, boothWrapper.points.get(i).y), placeServerId));
                        }
                    }
                }

                // Empty when both flags are off or no connection in the place had a projection
                // within its segment.
                if (sim.size() == 0) {
                    //No exit points, edge midpoints or corners, just create a connection from the midpoint of the booth
                    sim.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX + (boothWrapper.boundsWidth / 2), boothWrapper.boundsY + (boothWrapper.boundsHeight / 2)), placeServerId));
                }

                connections.addAll(sim);
            }
        }
        else
        {
            // The bounds origin serves as the point, which is where routeFromLocation places the
            // location.
            connections.addAll(simulatedConnectionForMidpoint(new Point(boothWrapper.boundsX, boothWrapper.boundsY), boothWrapper.placeId));
        }
        
    	return connections;
    }
    
    public static MapRoute routeFromBooth(Context ctx, BoothWrapper start, BoothWrapper end)
    {
    	cacheNodes(ctx);
    	// Passing null through the overload also clears any listener left installed earlier.
    	return routeFromBooth(ctx, start, end, null);
    }
    
	public static MapRoute routeFromBooth(Context ctx, BoothWrapper start, BoothWrapper end, RoutingCancelledListener routingCancelledListener)
	{
        cacheNodes(ctx, routingCancelledListener);
        // A cancelled build leaves the map null, so no candidates are built.
        if (mapRouteNodes == null)
            return null;
        List possibleStarts = simulatedConnectionsForBooth(ctx, start);
        List possibleEnds = simulatedConnectionsForBooth(ctx, end);
        		
		return bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
	}
	
	public static MapRoute routeFromBooth(Context ctx, BoothWrapper start, RoutePoint end)
	{
		cacheNodes(ctx);
		List possibleStarts = simulatedConnectionsForBooth(ctx, start);
		// The end point is joined to the nearest connection within its own place.
		List possibleEnds = simulatedConnectionForMidpoint(new Point(end.x.floatValue(), end.y.floatValue()), end.placeId);
		
		return bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
	}
	
	public static MapRoute routeFromPoint(Context ctx, RoutePoint start, RoutePoint end)
	{
		cacheNodes(ctx);
		List possibleStarts = simulatedConnectionForMidpoint(new Point(start.x.floatValue(), start.y.floatValue()), start.placeId);
		List possibleEnds = simulatedConnectionForMidpoint(new Point(end.x.floatValue(), end.y.floatValue()), end.placeId);
		
		return bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
	}
	
	public static MapRoute routeFromPoint(Context ctx, RoutePoint start, BoothWrapper end)
	{
		cacheNodes(ctx);
		List possibleStarts = simulatedConnectionForMidpoint(new Point(start.x.floatValue(), start.y.floatValue()), start.placeId);
        List possibleEnds = simulatedConnectionsForBooth(ctx, end);
		
		return bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
	}
	
	public static MapRoute routeFromLocation(Context ctx, MapLocation location, BoothWrapper end)
	{
		cacheNodes(ctx);
		BoothWrapper start = new BoothWrapper();
		// The location's coordinates are shifted by the place offsets before being used as the
		// start point.
		start.boundsX = location.location.x+location.place.offsetX.floatValue();
		start.boundsY = location.location.y+location.place.offsetY.floatValue();
		start.placeId = location.place.serverId;
		// With no serverId and zero-size bounds, simulatedConnectionsForBooth takes the fallback
		// branch at the location point.
		start.serverId = null;
		
		return routeFromBooth(ctx, start, end);
	}
	
	/**
	 * Tries every start candidate against every end candidate. Each search starts at the start's
	 * midpoint node with the start connections as base and targets the end entry's graph node. The
	 * end connections are then added in reverse, so the route continues through the intersection
	 * to the end midpoint. Keeps the lowest effectiveScore; returns null when cancelled or when
	 * there are no start candidates.
	 */
	protected static MapRoute bestRouteFromPossiblePoints(Context ctx, List possibleStarts, List possibleEnds)
	{
		MapRoute bestRoute = null;
		
		for (Object oneStartObject : possibleStarts)
		{
			Object[] startObjects = (Object[]) ((List) oneStartObject).get(1);
			// Typed copy of the stored Object array so it can be used as MapRouteConnection
			// values.
			MapRouteConnection[] startConnections = Arrays.copyOf(startObjects, startObjects.length, MapRouteConnection[].class);
			for (Object oneEndObject : possibleEnds)
			{
                if (cacheRoutingCancelledListener != null && cacheRoutingCancelledListener.isRoutingCancelled())
                {
                    cacheRoutingCancelledListener = null;
                    return null;
                }

                List oneEnd = (List) oneEndObject;
				MapRouteNode lastServerNode = (MapRouteNode) oneEnd.get(0);
				
				Object[] endObjects = (Object[]) oneEnd.get(1);
				MapRouteConnection[] endConnections = Arrays.copyOf(endObjects, endObjects.length, MapRouteConnection[].class);
				
				MapRoute thisRoute = MapRouter.routeFromNodeToNodeWithBaseConnections(ctx, startConnections[0].a, lastServerNode, Arrays.asList(startConnections));
				// Reverse order adds intersection→end node first and midpoint→intersection last,
				// leading from the reached graph node out to the end point.
				for (int k=endConnections.length-1; k>=0; k--)
				{
					if (thisRoute != null)
						thisRoute = thisRoute.routeByAddingConnection(endConnections[k]);
				}
				
				// The first result is taken even when null; after that only a non-null route with
				// a strictly lower score replaces it, so ties keep the earlier candidate.
				if (bestRoute == null || (thisRoute != null && bestRoute.effectiveScore() > thisRoute.effectiveScore()))
					bestRoute = thisRoute;
			}
		}
		
		return bestRoute;
	}
}
