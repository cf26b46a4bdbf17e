/*
 * Builds two levels of event filter screens over an EventFilterCache. LoadFiltersTask fetches the
 * cache in the background and builds rows of the form {id, title, caption, checked, kind}.
 * onItemClick either opens a nested copy of this fragment for a track type, or changes the cache,
 * then saves, logs, announces and reloads. The nested copy reuses the same arguments, so both
 * levels work on the cache for the same key. `cache` stays null until the first load, and onResume
 * reloads so that a parent level shows changes made deeper down.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event filters for the new filtering (newEventFiltering). Without "autoOpenTrackTypeFilter" it
 * lists the track types still on offer, each with its number of active filters, plus a row that
 * clears every filter. With it, it lists that type's tracks as check rows with their number of
 * matching events, plus an "All" row that clears the type. Choices are kept in the EventFilterCache
 * the events list reads (same key arguments), saved, and announced with "eventFilterUpdated".
 */
public class EventFilterSelectionFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "EventFilterSelectionFragment";
	private static final String CAPTION_CONTEXT = "Events";
	/**
	 * These are the row kinds kept in slot 4 of each row, and they decide both what a click does
	 * and which icon a row gets.
	 */
	private static final String ROW_CLEAR = "clear";
	private static final String ROW_TYPE = "type";
	private static final String ROW_TRACK = "track";

	String sessionType;
	String parentTrack;
	HashMap<String, String> selectedTracks;
	String filterType;
	EventFilterCache cache;

	public EventFilterSelectionFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Delegates to the track list's title lookup.
	 */
	public static String getTrackTitle(Context ctx, String trackId) {
		return TracksListFragment.getTrackTitle(ctx, trackId);
	}

	/**
	 * Ids of the tracks of trackType (all root tracks when null, the children of parentTrack when
	 * one is given) that still match events together with the selected tracks, without the
	 * selected ones themselves.
	 */
	public static List<String> fetchTrackIds(Context ctx, String trackType, String sessionType, String parentTrack, HashMap<String, String> selectedTracks) {
		// A null selection is treated as empty. The result then has the selected track ids (the
		// map's values) removed.
		Map<String, String> selected = selectedTracks != null ? selectedTracks : new HashMap<String, String>();
		List<String> ids = FMDatabaseConveniences.TrackCacher.getFilteredTracks(ctx, trackType, sessionType, parentTrack, selected);
		ids.removeAll(selected.values());
		return ids;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.filter_selection);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Event Filters");
		Bundle args = getArguments();
		if (args != null) {
			sessionType = args.getString("type");
			parentTrack = args.getString("parentTrack");
			selectedTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
			filterType = args.getString("autoOpenTrackTypeFilter");
		}
		reload();
	}

	private void reload() {
		new LoadFiltersTask().execute();
	}

	/**
	 * Each row is {id, title, caption, checked "1"/"0", kind}.
	 */
	private class LoadFiltersTask extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(Void... params) {
			List<String[]> rows = new ArrayList<String[]>();
			try {
				// Fetched again on each load with the same key arguments that the events list
				// uses, so counts reflect the latest saved choices.
				cache = EventFilterCache.getCache(activity, sessionType, parentTrack, null, selectedTracks);

				if (filterType == null) {
					setActionBarTitle(SyncEngine.localizeString(activity, "Filters", "Filters", CAPTION_CONTEXT));
					// The clear row shows as checked ("1") only when no filter is active.
					rows.add(new String[] {null, SyncEngine.localizeString(activity, "Clear All Filters", "Clear All Filters", CAPTION_CONTEXT), "", cache.hasFilters() ? "0" : "1", ROW_CLEAR});
					FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, null);
					// For each offered type, counts how many of its still-available tracks are
					// filtered on; 2 of them gives "2 selected", and none leaves the caption
					// empty.
					for (String type : cacher.unselectedTrackTypes) {
						int count = 0;
						for (String trackId : fetchTrackIds(activity, type, sessionType, parentTrack, selectedTracks)) {
							if (cache.containsFilter(type, trackId)) {
								count++;
							}
						}
						String caption = count > 0 ? count + " " + SyncEngine.localizeString(activity, "selected", "selected", CAPTION_CONTEXT) : "";
						rows.add(new String[] {type, TracksListFragment.trackTypePlural(activity, type), caption, "0", ROW_TYPE});
					}
				} else {
					String plural = TracksListFragment.trackTypePlural(activity, filterType);
					setActionBarTitle(plural);
					// The "All" row is checked when this type has no filters of its own.
					rows.add(new String[] {null, SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT) + " " + plural, "", cache.hasTypeFilters(filterType) ? "0" : "1", ROW_CLEAR});

					// Events that the other types' filters leave, to count each track's matches.
					Set<String> available = new HashSet<String>(cache.getEventsIgnoringSelectedFilters(activity, sessionType, filterType, true));
					for (String trackId : fetchTrackIds(activity, filterType, sessionType, parentTrack, selectedTracks)) {
						List<String> track = new ArrayList<String>();
						track.add(trackId);
						// A track's count is its events that the other filters still allow:
						// matches {a,b,c} with available {b,c,d} show "(2)".
						Set<String> matching = new HashSet<String>(FMDatabaseConveniences.schedulesMatchingTracks(activity, track, sessionType, true));
						matching.retainAll(available);
						rows.add(new String[] {trackId, getTrackTitle(activity, trackId), "(" + matching.size() + ")", cache.containsFilter(filterType, trackId) ? "1" : "0", ROW_TRACK});
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return rows;
		}

		@Override
		public void onPostExecute(List<String[]> rows) {
			if (!isAdded()) {
				return;
			}
			ListView lv = (ListView) parentView.findViewById(R.id.category_list);
			// Keeps the scroll position across the reload that follows every click.
			int position = lv.getFirstVisiblePosition();
			lv.setAdapter(new FiltersAdapter(rows));
			lv.setOnItemClickListener(EventFilterSelectionFragment.this);
			lv.setSelectionFromTop(position, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] row = (String[]) parent.getAdapter().getItem(position);
		// Clicks that come before the first load has set the cache are ignored.
		if (cache == null) {
			return;
		}

		if (ROW_TYPE.equals(row[4])) {
			// Copies every current argument, so the nested level opens the same cache, and adds
			// the type to open.
			Bundle args = new Bundle(getArguments() != null ? getArguments() : new Bundle());
			args.putString("autoOpenTrackTypeFilter", row[0]);
			TimedFragment f = new EventFilterSelectionFragment();
			f.setArguments(args);
			addFragment(this, f);
			return;
		}

		// The clear row clears everything at the top level and only this type's filters inside a
		// type.
		if (ROW_CLEAR.equals(row[4])) {
			if (filterType == null) {
				cache.clearAllFilters();
			} else {
				cache.clearFilters(filterType);
			}
		} else if (cache.containsFilter(filterType, row[0])) {
			cache.removeFilter(filterType, row[0]);
		} else {
			cache.addFilter(filterType, row[0]);
		}

		// Saved before the change is announced, then the list is rebuilt to show new checks and
		// counts.
		EventFilterCache.saveCache(activity, cache);
		UserDatabase.logAction(activity, "Events - Changed Filters", sessionType);
		FMPanesActivity.onEventFiltersUpdated(activity, sessionType);
		reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A deeper filter level may have changed the counts shown here.
		if (cache != null) {
			reload();
		}
	}

	private class FiltersAdapter extends ListRowsAdapter<String[]> {
		FiltersAdapter(List<String[]> rows) {
			super(rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = ListUtils.getListRow(activity, convertView);
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			String[] row = rows.get(position);
			holder.listTitle.setText(row[1]);
			holder.listCaption.setText(row[2]);
			// Hides the caption line when the caption is empty, as it is for the clear rows.
			holder.listCaption.setVisibility(row[2].length() > 0 ? View.VISIBLE : View.GONE);
			// Type rows show a forward arrow because they open a nested level. Every other row
			// shows a check mark that follows slot 3.
			if (ROW_TYPE.equals(row[4])) {
				holder.arrow.setImageResource(R.drawable.forward_small_gray_2x);
			} else {
				holder.arrow.setImageResource("1".equals(row[3]) ? R.drawable.checked : R.drawable.unchecked);
			}
			return convertView;
		}
	}
}
