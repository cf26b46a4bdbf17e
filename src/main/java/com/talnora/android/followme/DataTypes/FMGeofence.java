package com.talnora.android.followme.DataTypes;

import org.json.JSONObject;

/**
 * A geofence decrypted from its geofences row: centre, radius in metres and name. The fence id is
 * the row's serverId.
 */
public class FMGeofence {
	public String name;
	public double latitude;
	public double longitude;
	public float radius;

	private String fenceId;

	public FMGeofence(JSONObject json) {
		name = json.optString("name", null);
		latitude = json.optDouble("latitude", 0);
		longitude = json.optDouble("longitude", 0);
		radius = (float) json.optDouble("radius", 0);
	}

	public void setFenceId(String fenceId) {
		this.fenceId = fenceId;
	}

	public String getFenceId() {
		return fenceId;
	}
}
