/*
 * What a route search needs from the map screen that started it: context and place, booth focus
 * and clearing, cache clearing, switching place, and the found route.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;

/**
 * A map view that a route search reports back to.
 */
public interface IRoutingViewHandler {
	Context getContext();

	Place getPlace();

	void focusOnBooth(BoothWrapper boothWrapper);

	void clearCache();

	void launchPlaceForRoute(Place place);

	void clearSelectedBooths();

	void setRoute(MapRoute route);
}
