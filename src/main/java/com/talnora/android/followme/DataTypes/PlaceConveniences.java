/*
 * Static helpers for map places: loading Place records, computing and caching each place's drawing
 * bounds, and reading sponsor watermarks and user notes for a place. calculatePlaceBounds fills
 * the shared pBounds cache keyed by place serverId, and getPlaceBounds computes it lazily on first
 * use, then reuses it until calculatePlaceBounds runs again. A place's bounds come from the
 * rectangles of its booths, shifted by the place offset, scaled by the map scale and, when the
 * background image is already cached, stretched to that image's size.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceConveniences {
	
	/**
	 * Cache of left/top/right/bottom per place serverId; null until the first calculation and
	 * replaced as a whole at the end of calculatePlaceBounds.
	 */
	public static HashMap<String, HashMap<String, Float>> pBounds;
	
	  public static void calculatePlaceBounds(Context ctx) {
		  HashMap<String, HashMap<String, Float>>newPbounds = new HashMap<String, HashMap<String, Float>>();
		  // A null where clause loads every place.
		  List<Place> places = PlaceConveniences.getPlacesMatching(ctx, null, null);
		  for (Place p : places) {
			  HashMap<String, Float> boundsDict = new HashMap<String, Float>();
			  BoothWrapper[] boothList = BoothWrapper.getBoothsMatching(ctx, "placeId = ?", new String[] { p.serverId });
			  // Starts inverted, left and top at Float.MAX_VALUE and right and bottom at 0, so the
			  // first booth sets them through min and max; a place with no booths keeps these
			  // values and they are stored as they are.
			  RectF contentArea = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, 0, 0);
			  float topLeftDistanceFromOrigin = Float.MAX_VALUE;
			  // Defaults to the show record's map_scale, or 1.0 when absent, and is overridden by
			  // the place's own scale when that exceeds 0.001.
			  float mapScale = (float) SyncEngine.getShowRecord(ctx).optDouble("map_scale", 1.0);
			  if (p.scale > 0.001) { mapScale = p.scale.floatValue(); }
			  for (BoothWrapper b : boothList) {
				  float distanceFromOrigin = (float) Math.sqrt(b.boundsX * b.boundsX + b.boundsY * b.boundsY);
				  if (distanceFromOrigin < topLeftDistanceFromOrigin) {
					  topLeftDistanceFromOrigin = distanceFromOrigin;
				  }
				  contentArea.left = Math.min(contentArea.left, b.boundsX);
				  contentArea.top = Math.min(contentArea.top, b.boundsY);
				  contentArea.right = Math.max(contentArea.right, b.boundsX + b.boundsWidth);
				  contentArea.bottom = Math.max(contentArea.bottom, b.boundsY + b.boundsHeight);
			  }
			  // A left edge below Float.MAX_VALUE means at least one booth was seen.
			  if (contentArea.left < Float.MAX_VALUE) {
				  // Example: booths spanning x 100 to 300 with offsetX 50 and mapScale 2 give left
				  // (100-50)*2 = 100 and right (300-50)*2 = 500.
				  contentArea.left = (float) (contentArea.left - p.offsetX);
				  contentArea.top = (float) (contentArea.top - p.offsetY);
				  contentArea.right = (float) (contentArea.right - p.offsetX);
				  contentArea.bottom = (float) (contentArea.bottom - p.offsetY);
				  contentArea.left = contentArea.left * mapScale;
				  contentArea.top = contentArea.top * mapScale;
				  contentArea.right = contentArea.right * mapScale;
				  contentArea.bottom = contentArea.bottom * mapScale;

					// the background image size, when available, sets the right and bottom bounds
					Bitmap bgImg = ImageCaching.imageForURL(ctx, p.backgroundImage, false);
					if (bgImg != null) {
					    // Right and bottom become left/top plus the image size divided by
					    // backgroundImageScale and times mapScale, e.g. a 1000 px wide image at
					    // scale 2 with mapScale 1 gives left + 500. The bitmap is recycled since
					    // only its size is needed.
					    contentArea.right = contentArea.left + (bgImg.getWidth() / p.backgroundImageScale.floatValue()) * mapScale;
					    contentArea.bottom = contentArea.top + (bgImg.getHeight() / p.backgroundImageScale.floatValue()) * mapScale;
					    bgImg.recycle();
					} else {
					    // If the image is not cached yet, caching is requested and these bounds
					    // rest on booths alone; the cache is not recomputed automatically.
					    ImageCaching.cacheURL(ctx, p.backgroundImage, null);
					}

			  }
			  boundsDict.put("left", contentArea.left);
			  boundsDict.put("top", contentArea.top);
			  boundsDict.put("right", contentArea.right);
			  boundsDict.put("bottom", contentArea.bottom);
			  newPbounds.put(p.serverId, boundsDict);
		  }
		  // The cache is built in a local map and only assigned here, after every place is done.
		  pBounds = new HashMap<String, HashMap<String, Float>> (newPbounds);
	  }
	  
	  /**
	   * Returns null for a place with no entry, such as one added after the bounds were computed.
	   */
	  public static HashMap<String, Float> getPlaceBounds(Context ctx, Place p) {
		  if (pBounds == null) {
			  calculatePlaceBounds(ctx);
		  }
		  return pBounds.get(p.serverId);
	  }

	  /**
	   * Returns null when nothing matches or when the load throws.
	   */
	  public static Place getPlaceMatching(Context ctx, String whereClause, String[] params) {
		  Place p = null;
		  try {
			  p = CoreAppsDatabase.getInstance(ctx).load(Place.class, whereClause, params);
		  } catch (Exception e) {
			  e.printStackTrace();
			  FMApplication.handleSilentException(e);
		  }
		  return p;
	  }
	  
	  /**
	   * Returns an empty list when the query throws; a null where clause loads every place.
	   */
	  public static List<Place> getPlacesMatching(Context ctx, String whereClause, String[] params) {
		  List<Place> p = new ArrayList<Place>();
		  try {
			  if (whereClause == null) {
				  p = CoreAppsDatabase.getInstance(ctx).query(Place.class, null, null, null, null);
			  } else {
				  p = CoreAppsDatabase.getInstance(ctx).query(Place.class, whereClause, params, null, null, null);
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
			  FMApplication.handleSilentException(e);
		  }
		  return p;
	  }
	  
	  /**
	   * prepareSponsors also advances each slot's stored rotation, so every call moves slots
	   * shared by several sponsors on to their next sponsor.
	   */
	  public static List<PlaceWatermark> getPlaceWatermarks(Context ctx, Place p) {
		  String col1 = "psi.serverId";
		  String col2 = "psi.x";
		  String col3 = "psi.y";
		  String col4 = "psi.width";
		  String col5 = "psi.height";
		  String col6 = "psi.opacity";
		  // One watermark for each slot, however many sponsors share it.
		  String sql = "SELECT DISTINCT " + col1 + ", " + col2 + ", " + col3 + ", " + col4 + ", " + col5 + ", " + col6 +
		  " FROM placeSponsors" +
		  " INNER JOIN placeSponsorInfos psi ON placeSponsors.placeSponsorInfoId = psi.serverId" +
		  " WHERE placeSponsors.placeId = ?";

		  QueryResults l = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] { p.serverId });
		  List<PlaceWatermark> pwl = new ArrayList<PlaceWatermark>();
		  while (l.moveToNext()) {
			  PlaceWatermark pw = new PlaceWatermark();
			  pw.serverId = l.getString(0);
			  pw.x = l.getFloat(1);
			  pw.y = l.getFloat(2);
			  pw.width = l.getFloat(3);
			  pw.height = l.getFloat(4);
			  pw.opacity = l.getFloat(5);
			  pw.placeId = p.serverId;
			  pw.prepareSponsors(ctx);
			  pwl.add(pw);
		  }
		  return pwl;
	  }
	  
	  /**
	   * The caller owns the returned cursor and must close it.
	   */
	  public static Cursor getMapNotesCursor(Context ctx, Place p) {
		  Cursor cursor =
			  UserDatabase.getDatabase(ctx).rawQuery("SELECT userMapNotes.notes " +
				  "From userMapNotes "+
				  "WHERE placeId = ? " +
				  "ORDER BY userMapNotes.placeId ASC", new String[] { p.serverId });
		  return cursor;
	  }
}
