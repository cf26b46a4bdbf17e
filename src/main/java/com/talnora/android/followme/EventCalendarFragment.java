/*
 * Lists one day's events grouped into sections by track or by room. onActivityCreated reads the
 * filter arguments and registers a local broadcast receiver, then starts LoadDayTask. LoadDayTask
 * builds the day list and date formats once, runs one query per group for the selected day, and
 * swaps the resulting adapter into the list. `selectionIndex` is shared by the arrow buttons, the
 * broadcast receiver and LoadDayTask. Any change to it, or to `groupType` through the flip switch,
 * is followed by a new LoadDayTask.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.iabevents.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Calendar of one day's events laid out by track or by room: one section per track (or room)
 * holding that group's events in time order. The day is the events list's day index ("day") and
 * stays in step with the list through "eventsDateSelectionChanged". "allowCalendarFlip" adds an
 * action-bar switch between tracks and rooms; "hideDayPicker" hides the day arrows. A tap opens
 * the event.
 */
public class EventCalendarFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "EventCalendarFragment";
	private static final String CAPTION_CONTEXT = "Events";

	/**
	 * When set, only events assigned to this booth are listed.
	 */
	String boothId;
	/**
	 * Matched against events.type, and only when non-empty.
	 */
	String eventType;
	HashMap<String, String> selectedTracks;
	boolean hideDayPicker;
	/**
	 * Either "track" or "room"; it chooses the join used for every group query.
	 */
	String groupType = "track";
	/**
	 * Index into `days`; LoadDayTask resets it to 0 when it is out of range.
	 */
	int selectionIndex = 0;

	/**
	 * Stays null until the first LoadDayTask has run, and doubles as the sign that the formatters
	 * are set. Later loads reuse it, so a flip does not recompute the days.
	 */
	ArrayList<Calendar> days;
	SimpleDateFormat dateFormat;
	SimpleDateFormat timeFormat;
	TextView flipButton;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra falls back to the current index, which makes the broadcast a no-op.
			int index = intent.getIntExtra("dateSelectionIndex", selectionIndex);
			// Skips the current day, and skips any index while the days are not loaded or when the
			// index is out of range, so a reload only happens for a valid new day.
			if (index != selectionIndex && days != null && index >= 0 && index < days.size()) {
				selectionIndex = index;
				new LoadDayTask().execute();
			}
		}
	};

	public EventCalendarFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.event_calendar);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Event Calendar");

		Bundle args = getArguments();
		if (args != null) {
			boothId = args.getString("boothId");
			eventType = args.getString("eventType");
			selectedTracks = (HashMap<String, String>) args.getSerializable("selectedTracks");
			hideDayPicker = args.getBoolean("hideDayPicker", false);
			try {
				// "day" is passed as a string; non-numeric text falls back to day 0, and
				// LoadDayTask clamps values that are too large.
				selectionIndex = Integer.parseInt(args.getString("day", "0"));
			} catch (NumberFormatException ex) {
				selectionIndex = 0;
			}
		}
		// A "title" argument replaces the default localized caption.
		if (args != null && args.containsKey("title")) {
			setActionBarTitle(args.getString("title"));
		} else {
			setActionBarTitle(SyncEngine.localizeString(activity, "Calendar", "Calendar", CAPTION_CONTEXT));
		}

		findViewById(R.id.dateLayout).setVisibility(hideDayPicker ? View.GONE : View.VISIBLE);
		findViewById(R.id.leftButton).setOnClickListener(this);
		findViewById(R.id.rightButton).setOnClickListener(this);

		// Paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventsDateSelectionChanged"));
		new LoadDayTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// Read from the arguments: the action bar may be built before onActivityCreated.
		if (getArguments() == null || !getArguments().getBoolean("allowCalendarFlip", false)) {
			return;
		}
		// Exists only when flipping is allowed, which is why updateFlipButton checks it for null.
		flipButton = new TextView(activity);
		flipButton.setClickable(true);
		updateFlipButton();
		flipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between the two layouts, then reloads the current day in the new
				// grouping.
				groupType = "track".equals(groupType) ? "room" : "track";
				updateFlipButton();
				new LoadDayTask().execute();
			}
		});
		items.add(flipButton);
	}

	/**
	 * The switch names the layout it switches to.
	 */
	private void updateFlipButton() {
		if (flipButton != null) {
			flipButton.setText("track".equals(groupType) ? SyncEngine.localizeString(activity, "Rooms", "Rooms", CAPTION_CONTEXT) : SyncEngine.localizeString(activity, "Tracks", "Tracks", CAPTION_CONTEXT));
		}
	}

	@Override
	public void onClick(View v) {
		// The arrows do nothing until the day list is loaded.
		if (days == null) {
			return;
		}
		int index = selectionIndex;
		// Moves are bounded to 0..size-1. A tap at either end leaves the index unchanged, so
		// nothing is announced or reloaded.
		if (v.getId() == R.id.leftButton && selectionIndex > 0) {
			index--;
		} else if (v.getId() == R.id.rightButton && selectionIndex < days.size() - 1) {
			index++;
		}
		if (index != selectionIndex) {
			selectionIndex = index;
			// Reports the new day to the rest of the app before this view reloads.
			FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
			new LoadDayTask().execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		// Only event rows, which are String[], open details; taps on any other item are ignored.
		if (item instanceof String[]) {
			Fragment f = new EventDetailFragment();
			Bundle args = new Bundle();
			args.putString("id", ((String[]) item)[0]);
			f.setArguments(args);
			addFragment(this, f);
		}
	}

	/**
	 * Builds the day's sections. Each event row is {serverId, title, time range}.
	 */
	private class LoadDayTask extends AsyncTask<Void, Void, ListAdapter> {
		/**
		 * Set on the background thread and read in onPostExecute. It stays null when there are no
		 * days, which leaves the date text unchanged.
		 */
		String caption;

		@Override
		protected ListAdapter doInBackground(Void... params) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			try {
				// The first run creates the formatters and the day list. Both use the same booth,
				// type and track filters as the event queries.
				if (days == null) {
					dateFormat = Utils.getDateFormat(activity);
					dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
					timeFormat = Utils.getTimeFormat(activity);
					timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
					days = EventDataSource.getEventDays(activity, boothId, eventType, selectedTracks);
				}
				// With no event days, an empty adapter is returned and the empty view shows.
				if (days.size() == 0) {
					return adapter;
				}
				// Clamps a stale index; for example, day "5" with three days falls back to day 0.
				if (selectionIndex < 0 || selectionIndex >= days.size()) {
					selectionIndex = 0;
				}
				Calendar day = days.get(selectionIndex);
				caption = dateFormat.format(day.getTime());

				// Defines a half-open range from the start of the day up to the value from
				// FMDatabase.endOfDay. The range is compared in seconds below, as date >= start
				// and date < end.
				Date start = FMDatabase.floorDateToDay(activity, day.getTime());
				Date end = FMDatabase.endOfDay(activity, start);

				// Runs one query per group, binding the group's serverId as a booth id for rooms
				// or as a track id for tracks.
				for (EventGroup group : EventDataSource.getGroupsForDay(activity, day, groupType, selectedTracks)) {
					List<String> args = new ArrayList<String>();
					StringBuilder sql = new StringBuilder("SELECT DISTINCT events.serverId, events.title, events.date, events.duration FROM events ");
					if ("room".equals(groupType)) {
						sql.append("INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId AND boothAssignments.assignedType = 'event' WHERE boothAssignments.boothId = ? ");
					} else {
						sql.append("INNER JOIN eventTracks ON eventTracks.eventId = events.serverId WHERE eventTracks.trackId = ? ");
					}
					args.add(group.serverId);
					// Leaves out child events and unlisted events.
					sql.append("AND events.date >= ? AND events.date < ? AND events.parentId IS NULL AND events.unlisted = 0 ");
					args.add(Long.toString(start.getTime() / 1000));
					args.add(Long.toString(end.getTime() / 1000));
					if (eventType != null && eventType.length() > 0) {
						sql.append("AND events.type = ? ");
						args.add(eventType);
					}
					if (boothId != null) {
						sql.append("AND events.serverId IN (SELECT assignedId FROM boothAssignments WHERE boothId = ? AND assignedType = 'event') ");
						args.add(boothId);
					}
					// Orders events by start time, then by title without regard to case.
					sql.append("ORDER BY events.date, upper(events.title)");

					QueryResults c = FMDatabase.getDatabase(activity).rawQuery(sql.toString(), args.toArray(new String[args.size()]));
					List<String[]> rows = new ArrayList<String[]>();
					while (c.moveToNext()) {
						Date eventStart = new Date(c.getLong(2) * 1000);
						// The end is the start plus duration in minutes times 60. A start of 36000
						// s with 45 minutes ends at 38700 s, both shown as times in the show's
						// time zone.
						Date eventEnd = new Date((c.getLong(2) + c.getLong(3) * 60) * 1000);
						rows.add(new String[] {c.getString(0), c.getString(1), timeFormat.format(eventStart) + " - " + timeFormat.format(eventEnd)});
					}
					// Groups with no matching events get no section; a null title gives an empty
					// header.
					if (rows.size() > 0) {
						adapter.addSection(group.title != null ? group.title : "", new EventRowsAdapter(rows));
					}
				}
			} catch (Exception ex) {
				// On failure, any sections already added are still shown.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return adapter;
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			if (!isAdded()) {
				return;
			}
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(EventCalendarFragment.this);

			TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "No %%Events%% found", "No %%Events%% found", CAPTION_CONTEXT));
			// The localized "no events" text shows whenever the adapter has no rows.
			lv.setEmptyView(empty);

			if (caption != null) {
				((TextView) findViewById(R.id.dateText)).setText(caption);
			}
			// The arrows are INVISIBLE rather than GONE, so the date text keeps its position at
			// either end; both are hidden when there are no days.
			boolean hasDays = days != null && days.size() > 0;
			findViewById(R.id.leftButton).setVisibility(hasDays && selectionIndex > 0 ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.rightButton).setVisibility(hasDays && selectionIndex < days.size() - 1 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Shows an event's title and time range. Slot 0, the serverId, is read by onItemClick.
	 */
	private class EventRowsAdapter extends ListRowsAdapter<String[]> {
		EventRowsAdapter(List<String[]> rows) {
			super(rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = ListUtils.getListRow(activity, convertView);
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			String[] row = rows.get(position);
			holder.listTitle.setText(row[1]);
			holder.listCaption.setText(row[2]);
			ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
			return convertView;
		}
	}
}
