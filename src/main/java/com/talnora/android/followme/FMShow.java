package com.talnora.android.followme;

import org.json.JSONObject;

/**
 * One entry of the show list that the server's /shell.json delivers.
 */
public class FMShow {
	public String abbreviation;
	public String name;
	public boolean locked;

	public FMShow() { }

	public FMShow(JSONObject in) {
		abbreviation = in.optString("abbreviation", null);
		name = in.optString("name", abbreviation);
		locked = in.optBoolean("locked", false);
	}
}
