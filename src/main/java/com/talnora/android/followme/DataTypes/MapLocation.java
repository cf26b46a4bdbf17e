package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.Place;

/**
 * A position on a place's floor plan. location is relative to the place; add place.offsetX/Y to
 * get booth coordinates.
 */
public class MapLocation {
	public Point location;
	public Place place;
	public float accuracy;
}
