/*
 * Holds one reference point pairing a position on a place's map with the matching real-world
 * coordinate, and loads every such point from the content database. Each row triggers a separate
 * Place lookup, so place is null when no place matches placeId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

public class PlaceGPSPoint {
	public double mapCoordinateX;
	public float actualCoordinateX;
	public double mapCoordinateY;
	public float actualCoordinateY;
	public String placeId;
	public Place place;
	public long rowid;
	public String serverId;
	
	  public static ArrayList<PlaceGPSPoint> getAllPlaceGPSPoints(Context ctx) {
		  ArrayList<PlaceGPSPoint> result = new ArrayList<PlaceGPSPoint>();
		  QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT actualCoordinateX, actualCoordinateY, placeId, serverId," +
		  		" mapCoordinateX, mapCoordinateY FROM placeGPSPoints", null);
		  while (c.moveToNext()) {
			  PlaceGPSPoint p = new PlaceGPSPoint();
			  // Actual coordinates are narrowed to float, while the map coordinates below stay
			  // double.
			  p.actualCoordinateX = (float) c.getDouble(0);
			  p.actualCoordinateY = (float) c.getDouble(1);
			  p.placeId = c.getString(2);
			  p.place = PlaceConveniences.getPlaceMatching(ctx, "serverId = ?", new String[] { p.placeId });
			  p.serverId = c.getString(3);
			  p.mapCoordinateX = c.getDouble(4);
			  p.mapCoordinateY = c.getDouble(5);
			  result.add(p);
		  }
		  return result;
	}
	  
}
