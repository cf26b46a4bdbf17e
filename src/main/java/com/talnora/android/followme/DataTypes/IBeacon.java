package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Beacon;
import com.talnora.android.followme.FMApplication;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Date;

/**
 * A beacon decrypted from its beacons row. Its monitoring region is built from guid, major and
 * minor, with the serverId as the region's unique id so region lookups stay stable.
 */
public class IBeacon {
	public Beacon data;
	public String serverId;
	public String groupName;
	public String physicalLabel;
	public String externalId;
	public String rev;
	public String guid;
	public String name;
	public String extendedAttributes;
	public boolean deleted;
	public boolean activated;
	public long version;
	public int majorVersion;
	public int minorVersion;
	public Date updated;
	public Date created;

	private Region region;
	private boolean inRegion = false;

	/**
	 * Returns null when the beacon has no usable guid.
	 */
	public Region getRegion() {
		if (region == null && guid != null && guid.length() > 0) {
			try {
				region = new Region(serverId, Identifier.parse(guid), Identifier.fromInt(majorVersion), Identifier.fromInt(minorVersion));
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
			}
		}
		return region;
	}

	public void didEnterRegion(Region region) {
		inRegion = true;
	}

	public void didExitRegion(Context ctx) {
		inRegion = false;
	}

	public boolean isInRegion() {
		return inRegion;
	}
}
