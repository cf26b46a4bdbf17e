package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

/**
 * A tile map that keeps its centre fixed when its size changes. Stand-in for the tile server:
 * tiles are never downloaded, so only tiles already on the device are shown.
 */
public class FixedPointMapView extends MapView {

	public FixedPointMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUseDataConnection(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		IGeoPoint center = isLayoutOccurred() ? getMapCenter() : null;
		super.onLayout(changed, l, t, r, b);
		if (changed && center != null) {
			getController().setCenter(center);
		}
	}
}
