package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of the track types used by the events of the session type "type" (all untyped events
 * when there is none). A type opens TracksListFragment for it; the "All" row opens every event of
 * the session type.
 */
public class TracksFilterFragment extends TracksListFragment {
	public static final String TAG = "TracksFilterFragment";

	public TracksFilterFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Track Types");
	}

	/**
	 * Each row is {trackType, plural caption, trackType}.
	 */
	@Override
	protected List<String[]> loadRows() {
		String sql = "SELECT DISTINCT tracks.trackType FROM tracks " +
				"INNER JOIN eventTracks ON eventTracks.trackId = tracks.serverId " +
				"INNER JOIN events ON events.serverId = eventTracks.eventId ";
		String[] params = null;
		if (sessionType != null) {
			sql += "WHERE events.type = ? ";
			params = new String[] {sessionType};
		} else {
			sql += "WHERE events.type IS NULL OR events.type = '' ";
		}
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery(sql + "ORDER BY tracks.trackType", params);

		List<String[]> rows = new ArrayList<String[]>();
		List<String> seen = new ArrayList<String>();
		while (c.moveToNext()) {
			String type = (c.isNull(0) || c.getString(0).length() == 0) ? FMDatabaseConveniences.NULL_TRACK_TYPE : c.getString(0);
			if (!seen.contains(type)) {
				seen.add(type);
				rows.add(new String[] {type, trackTypePlural(activity, type), type});
			}
		}
		return rows;
	}

	@Override
	protected String getMenuTitle() {
		return SyncEngine.localizeString(activity, "%%Events%%", "%%Events%%", CAPTION_CONTEXT);
	}

	@Override
	protected String getBrowseText() {
		return SyncEngine.localizeString(activity, "Browse by", "Browse by", CAPTION_CONTEXT);
	}

	@Override
	protected void openRow(String[] row) {
		Bundle args = new Bundle();
		if (sessionType != null) {
			args.putString("type", sessionType);
		}
		args.putString("trackType", row[0]);
		TimedFragment f = new TracksListFragment();
		f.setArguments(args);
		addFragment(this, f);
	}
}
