/*
 * Builds one level of a track menu from the fragment's arguments. onActivityCreated reads the
 * session type, track type, parent track and single-track flag, and defaults a missing track type
 * before calling loadMenu, so loadRows and the title methods see those fields already set. Rows
 * are three-string arrays. openRow and onClick each build a fresh argument Bundle from a row or
 * from the current level, always carrying the session type along, and push the next fragment with
 * addFragment.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Menu of the tracks of one track type ("trackType", "track" standing for a null type) that have
 * events of the session type "type", or, with "parentTrack", of that track's sub-tracks. A track
 * with sub-tracks opens the next level; any other track opens EventsListFragment filtered by it.
 * The "All" row opens the events of the whole level.
 */
public class TracksListFragment extends MenuListFragment<String[]> {
	public static final String TAG = "TracksListFragment";
	static final String CAPTION_CONTEXT = "Events";

	String sessionType;
	String trackType;
	String parentTrack;
	boolean singleTrack;

	public TracksListFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * The title of a track, or null when there is no such track.
	 */
	public static String getTrackTitle(Context ctx, String trackId) {
		// Only the first matching row is read; with no row the result is null.
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title FROM tracks WHERE serverId = ?", new String[] {trackId});
		if (c.moveToFirst()) {
			return c.getString(0);
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Tracks");
		Bundle args = getArguments();
		if (args != null) {
			sessionType = args.getString("type");
			trackType = args.getString("trackType");
			parentTrack = args.getString("parentTrack");
			singleTrack = args.getBoolean("singleTrack", false);
		}
		// This runs before loadMenu, so when no "trackType" argument was passed, loadRows filters
		// by NULL_TRACK_TYPE and the captions use "Track".
		if (trackType == null) {
			trackType = FMDatabaseConveniences.NULL_TRACK_TYPE;
		}
		loadMenu();
	}

	/**
	 * Each row is {trackId, title, trackType}.
	 */
	@Override
	protected List<String[]> loadRows() {
		List<String[]> rows = new ArrayList<String[]>();
		// With a parent track the type filter is passed as null, so the parent's sub-tracks are
		// fetched whatever their type; an empty map is passed as the last argument.
		List<String> ids = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, parentTrack != null ? null : trackType, sessionType, parentTrack, new HashMap<String, String>());
		// Returning here skips the query when no track matched, so the IN list is never built for
		// zero ids.
		if (ids.isEmpty()) {
			return rows;
		}
		// One placeholder per id keeps the ids as bound parameters; the rows come back ordered by
		// sortText, then by upper-cased title, which is the menu order.
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, title, trackType FROM tracks WHERE serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ") ORDER BY sortText, upper(title)", ids.toArray(new String[ids.size()]));
		while (c.moveToNext()) {
			// A null trackType column becomes NULL_TRACK_TYPE, so openRow never puts a null key
			// into selectedTracks.
			rows.add(new String[] {c.getString(0), c.getString(1), c.isNull(2) ? FMDatabaseConveniences.NULL_TRACK_TYPE : c.getString(2)});
		}
		return rows;
	}

	@Override
	protected String getRowTitle(String[] row) {
		return row[1];
	}

	@Override
	protected String getMenuTitle() {
		// Precedence: the parent track's title, then the generic events caption for a single
		// track, then the plural of the track type.
		if (parentTrack != null) {
			return getTrackTitle(activity, parentTrack);
		}
		if (singleTrack) {
			return SyncEngine.localizeString(activity, "%%Events%%", "%%Events%%", CAPTION_CONTEXT);
		}
		return trackTypePlural(activity, trackType);
	}

	@Override
	protected String getAllText() {
		if (parentTrack != null) {
			return SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT) + " " + getTrackTitle(activity, parentTrack);
		}
		return SyncEngine.localizeString(activity, "All %%Events%%", "All %%Events%%", CAPTION_CONTEXT);
	}

	@Override
	protected String getBrowseText() {
		return SyncEngine.localizeString(activity, "Browse by", "Browse by", CAPTION_CONTEXT) + " " + trackTypePlural(activity, trackType);
	}

	static String trackTypePlural(Context ctx, String trackType) {
		// For example, "Room" becomes its translation plus "s" (such as "Rooms"), which is then
		// localized as a caption; null and NULL_TRACK_TYPE both fall back to "Track".
		String type = (trackType == null || trackType.equals(FMDatabaseConveniences.NULL_TRACK_TYPE)) ? "Track" : trackType;
		String plural = Utils.getTrackTypeTranslation(ctx, type) + "s";
		return SyncEngine.localizeString(ctx, plural, plural, CAPTION_CONTEXT);
	}

	protected void openRow(String[] row) {
		TimedFragment f;
		Bundle args = new Bundle();
		if (sessionType != null) {
			args.putString("type", sessionType);
		}
		// The cached "tracks" map is keyed by track id. A track with at least one entry opens
		// another TracksListFragment one level down, with itself as parent. A track without
		// entries opens the events list.
		List<String> children = ((HashMap<String, ArrayList<String>>) FMDatabaseConveniences.cachedTrackHierarchy(activity).get("tracks")).get(row[0]);
		if (children != null && children.size() > 0) {
			args.putString("trackType", row[2]);
			args.putString("parentTrack", row[0]);
			f = new TracksListFragment();
		} else {
			HashMap<String, String> selectedTracks = new HashMap<String, String>();
			// Maps the row's track type to its track id, so the events list is filtered by this
			// one track.
			selectedTracks.put(row[2], row[0]);
			args.putSerializable("selectedTracks", selectedTracks);
			args.putString("title", row[1]);
			f = new EventsListFragment();
		}
		f.setArguments(args);
		addFragment(this, f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This expects the adapter's items to be the String[] rows built by loadRows.
		openRow((String[]) parent.getAdapter().getItem(position));
	}

	/**
	 * The "All" row: every event of the session type, or of the parent track.
	 */
	@Override
	public void onClick(View view) {
		Bundle args = new Bundle();
		if (sessionType != null) {
			args.putString("type", sessionType);
		}
		// Without a parent track only the session type is passed, so the events are not narrowed
		// by track. With one, the parent is selected under the current trackType.
		if (parentTrack != null) {
			HashMap<String, String> selectedTracks = new HashMap<String, String>();
			selectedTracks.put(trackType, parentTrack);
			args.putSerializable("selectedTracks", selectedTracks);
			args.putString("title", getTrackTitle(activity, parentTrack));
		}
		TimedFragment f = new EventsListFragment();
		f.setArguments(args);
		addFragment(this, f);
	}
}
