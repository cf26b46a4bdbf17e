package com.talnora.android.followme.DataTypes;

import java.io.Serializable;

/**
 * A 2-D point in map (booth) coordinates or in slide coordinates. Serializable because booth
 * wrappers holding points travel in Bundles.
 */
public class Point implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
