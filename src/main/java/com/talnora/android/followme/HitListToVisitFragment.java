/*
 * Shows the bookmarked exhibitor booths of one place as a checklist, ordered into a walking route
 * from a start point. Each load runs an InitHitListToVisit task: in the background it reads the
 * place, the saved start point and the list styling, and builds the route with orderBooths. On the
 * UI thread it then publishes the lists to the fields and binds the adapter. The adapter, the item
 * click handler and updateProgressBar all read those two lists, with unvisited route rows first
 * and then visited ones. Choosing a start on the map, or checking a booth, saves a per-place start
 * point and calls init again, so the route is rebuilt from there.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.RouteConnectionConveniences;
import com.talnora.android.followme.DataTypes.RoutePointConveniences;
import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class HitListToVisitFragment extends TimedFragment {
	public static final String TAG = "HitListToVisitFragment";
	public static final String START_ROUTE_POINT = "startRoutePoint";
	/**
	 * Static, so the latest load task is shared by every instance of this fragment, and init can
	 * cancel it from any of them.
	 */
	private static InitHitListToVisit initHitListToVisit;
	private static String CONTEXTUAL_HELP_TRIGGER = "ch_tmpl_quicklist";
	private static String CONTEXTUAL_HELP_REQUESTED_TRIGGER = "ch_tmpl_quicklist_requested";
	private ListView hitListView;
	/**
	 * Styling read from SyncEngine list metrics: table padding and background for the list, and
	 * the row background for each row.
	 */
	JSONObject listMetrics, tableMetrics, rowMetrics;
	TextView visitedTextView;
	Place place;
	RoutePoint startRoutePoint;
	/**
	 * Server id of the booth chosen as start point, or null when the start is a bare map point. It
	 * is only used while startRoutePoint is set.
	 */
	String startBoothId;
	ProgressBar progressBar;
	String placeId;
	List<BoothWrapper> orderedBoothWrappers;
	List<BoothWrapper> visitedBoothWrappers;
	/**
	 * Route point ids of this place's exits, in the order findPlaceExits appends them. orderBooths
	 * uses the first one as the default entrance.
	 */
	ArrayList<String> exitsArray = new ArrayList<String>();
	/**
	 * First visible row, saved in onPause and restored after each reload so a refresh keeps the
	 * list near where the user was.
	 */
	private int previousScrollPosition = 0;

	public HitListToVisitFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.hit_list_to_visit);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads, so visits marked on other screens move into the visited section.
		init(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (hitListView != null) {
			// Read before the view can be torn down; onPostExecute passes it to setSelection.
			previousScrollPosition = hitListView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Hit List To Visit");
		setHasOptionsMenu(true);
		// The first load also resolves the place and styles the views, so it must run before any
		// non-first load.
		init(true);

		// Paired with the unregister in onDestroy; the map screen broadcasts the chosen start on
		// this action.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HitListToVisitFragment.START_ROUTE_POINT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * An AsyncTask can run only once, so a finished task is replaced. A pending or running task is
	 * cancelled and replaced so the newest request wins. first marks the initial load, which also
	 * reads the place and styles the views, so a cancelled first load is replaced by a first load.
	 */
	private void init(boolean first) {
		// A task that has never run or has finished cannot be executed again, so a new one is
		// made.
		if (initHitListToVisit == null || initHitListToVisit.getStatus() == AsyncTask.Status.FINISHED) {
			initHitListToVisit = new InitHitListToVisit(first);
		}
		// A freshly made task also reports PENDING, so it too is replaced here. Each call
		// therefore ends up executing a brand-new task.
		if (initHitListToVisit.getStatus() == AsyncTask.Status.RUNNING || initHitListToVisit.getStatus() == AsyncTask.Status.PENDING) {
			initHitListToVisit.cancel(true);
			initHitListToVisit = new InitHitListToVisit(first || initHitListToVisit.first);
		}
		// Runs onPreExecute on the calling thread, then doInBackground, then onPostExecute on the
		// UI thread.
		initHitListToVisit.execute();
	}

	/**
	 * Fills both given lists. Afterwards the ordered list always holds a start row at index 0,
	 * and the adapter, the item click handler and the Route button depend on that. The fields are
	 * not touched, so this can run off the UI thread.
	 */
	private void orderBooths(List<BoothWrapper> orderedBoothWrappers, List<BoothWrapper> visitedBoothWrappers) {
		// get child booths
		ArrayList<BoothWrapper> boothsInPlace = new ArrayList<BoothWrapper>(Arrays.asList(BoothWrapper.getBoothsWithExhibitorsMatching(activity, new String[] { placeId }, bookmarkedExhibitorServerIds())));

		// Splits already-visited booths out first, so only unvisited booths take part in the
		// route.
		BoothWrapper boothWrapper;
		for (int i = 0; i < boothsInPlace.size(); i++) {
			boothWrapper = boothsInPlace.get(i);
			if (UserDatabase.isExhibitorVisited(activity, boothWrapper.primaryExhibitorId)) {
				boothWrapper.visited = true;
				visitedBoothWrappers.add(boothsInPlace.get(i));
				// After a removal the next booth shifts into index i, so i is stepped back to
				// avoid skipping it.
				boothsInPlace.remove(i);
				i--;
			}
		}

		// use start location at beginning of sorted booth array

		if (startRoutePoint != null) {
			// The start row is always built from a chosen booth, a saved map point, the first
			// exit, or a placeholder, in that order. Only the chosen-booth row keeps a serverId.
			if (startBoothId != null) {
				// A start booth has its number replaced by the "start point selected" label, so
				// the start row shows that label instead of a booth number.
				boothWrapper = BoothWrapper.getBoothMatching(activity, "serverId = ?", new String[] { startBoothId });
				boothWrapper.number = SyncEngine.localizeString(activity, "hitListStartPointSelected", "Start Point Selected");
				boothWrapper.isStartPoint = true;
			} else {
				boothWrapper = new BoothWrapper();
				boothWrapper.boundsX = startRoutePoint.x.floatValue();
				boothWrapper.boundsY = startRoutePoint.y.floatValue();
				boothWrapper.number = SyncEngine.localizeString(activity, "hitListStartPointSelected", "Start Point Selected"); 
				boothWrapper.placeId = place.serverId;
				boothWrapper.isStartPoint = true;
			}
			orderedBoothWrappers.add(boothWrapper);
		} else {
			// This call also appends to exitsArray, which the next line reads.
			HashMap<String, String> exits = findPlaceExits();
			if (exits != null && exits.size() > 0) {

				String exitRoutePointId;
				exitRoutePointId = exitsArray.get(0);

				RoutePoint exitPoint = RoutePointConveniences.getRoutePointMatching(activity, "serverId = ?", new String[] { exitRoutePointId });

				boothWrapper = new BoothWrapper();
				boothWrapper.boundsX = exitPoint.x.floatValue();
				boothWrapper.boundsY = exitPoint.y.floatValue();
				boothWrapper.number = SyncEngine.localizeString(activity, "hitListDefaultEntrance", "Default Entrance");
				boothWrapper.placeId = place.serverId;
				boothWrapper.isStartPoint = true;
				orderedBoothWrappers.add(boothWrapper);
			} else {
				boothWrapper = new BoothWrapper();
				// With no start and no exits the placeholder sits at (-1,-1), so the route begins
				// with the booth closest to that corner.
				boothWrapper.boundsX = -1;
				boothWrapper.boundsY = -1;
				boothWrapper.number = SyncEngine.localizeString(activity, "hitListPleaseSelectEntrance", "Please Select Start Point");
				boothWrapper.isStartPoint = true;
				orderedBoothWrappers.add(boothWrapper);
			}
		}

		// Find closest booth
		while (boothsInPlace.size() > 0) {
			int lowestBoothIndex = -1;
			float lowestDistanceSq = Float.MAX_VALUE;

			BoothWrapper currentBoothWrapper = orderedBoothWrappers.get(orderedBoothWrappers.size() - 1);

			for (int i = 0; i < boothsInPlace.size(); i++) {
				BoothWrapper testBoothWrapper = boothsInPlace.get(i);

				float distanceSq = (testBoothWrapper.boundsX - currentBoothWrapper.boundsX) * (testBoothWrapper.boundsX - currentBoothWrapper.boundsX)
						+ (testBoothWrapper.boundsY - currentBoothWrapper.boundsY) * (testBoothWrapper.boundsY - currentBoothWrapper.boundsY);
				// The comparison is strict, so on a tie the booth earlier in boothsInPlace wins.
				if (distanceSq < lowestDistanceSq) {
					lowestBoothIndex = i;
					lowestDistanceSq = distanceSq;
				}
			}
			orderedBoothWrappers.add(boothsInPlace.get(lowestBoothIndex));
			boothsInPlace.remove(lowestBoothIndex);
		}
	}

	/**
	 * Reads the start point saved by saveStartRoutePoint for this place. It is adopted only when
	 * both coordinates are above zero, so the 0.0 defaults for a missing key mean "no start". A
	 * point lying on either axis is also treated as no start.
	 */
	void getStartRoutePoint() {
		SharedPreferences preferences = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
		RoutePoint startRoutePoint = new RoutePoint();
		startRoutePoint.x = (double) preferences.getFloat("startRoutePointX" + placeId, 0.0f);
		startRoutePoint.y = (double) preferences.getFloat("startRoutePointY" + placeId, 0.0f);

		if (preferences.contains("startRouteBooth" + placeId)) {
			// Read whenever the key exists, even if the coordinates are rejected below;
			// orderBooths ignores it unless startRoutePoint is set.
			startBoothId = preferences.getString("startRouteBooth" + placeId, null);
		}

		if (startRoutePoint.x > 0.0 && startRoutePoint.y > 0.0) {
			this.startRoutePoint = startRoutePoint;
		}
	}

	/**
	 * Builds a comma-separated list of single-quoted ids for an SQL IN clause. The rows come from
	 * non-deleted user exhibitor tags. For ids a and b, the Set prints as "['a', 'b']", and
	 * stripping the brackets leaves "'a', 'b'". Duplicate ids collapse in the Set, and no tags
	 * gives an empty string. The order is that of the HashSet.
	 */
	public String bookmarkedExhibitorServerIds() {
		Set<String> serverIds = new HashSet<String>();
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			while (c.moveToNext()) {
				serverIds.add("'" + c.getString(0) + "'");
			}
		} finally {
			// The cursor is closed even when the query or a read throws.
			if (c != null) {
				c.close();
			}
		}
		return serverIds.toString().replaceAll("\\[", "").replaceAll("]", "");
	}

	/**
	 * Finds route connections with exactly one end in this place. For each one, it records this
	 * place's end point and maps it to the place on the other side. Every call also appends those
	 * points to exitsArray.
	 */
	public HashMap<String, String> findPlaceExits() {
		HashMap<String, String> placeExitRoutePointServerIds = new HashMap<String, String>();

		RouteConnection[] connectionExits = RouteConnectionConveniences.getRouteConnectionsMatching(activity, "((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", new String[] { placeId, placeId, placeId, placeId });

		for (RouteConnection c : connectionExits) {
			// A connection may be stored in either direction, so the end lying in this place is
			// chosen by comparing its place id.
			if (c.startPlaceId.equals(placeId)) {
				exitsArray.add(c.startPointId);
				placeExitRoutePointServerIds.put(c.startPointId, c.endPlaceId);
			} else {
				exitsArray.add(c.endPointId);
				placeExitRoutePointServerIds.put(c.endPointId, c.startPlaceId);
			}
		}
		return placeExitRoutePointServerIds;
	}

	/**
	 * Percentage of booths visited. It counts route rows checked since the last load, after
	 * re-checking each against both databases, plus the booths that were already visited at load
	 * time. The start row is excluded from the total by the minus one. Example: 3 route booths
	 * plus start, 1 checked, 1 visited at load gives 2 of 4, which is 50%.
	 */
	void updateProgressBar() {
		int visitedBoothCount = 0;

		for (BoothWrapper b : orderedBoothWrappers) {
			if (!b.isStartPoint && b.serverId != null && b.primaryExhibitorId != null && FMDatabase.getDatabase(activity).queryHasResults("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothAssignments ON boothAssignments.assignedId = exhibitors.serverId WHERE boothAssignments.boothId = ? AND boothAssignments.assignedType = 'exhibitor'", new String[] { b.serverId }) && UserDatabase.isExhibitorVisited(activity, b.primaryExhibitorId)) {
				visitedBoothCount++;
			}
		}
		visitedBoothCount = visitedBoothCount + visitedBoothWrappers.size();
		int totalBooths = orderedBoothWrappers.size() - 1;
		totalBooths = totalBooths + visitedBoothWrappers.size();
		// The division is done in float. With no booths, 0/0 is NaN, and the int cast turns it
		// into 0.
		int percentage = (int) (((float) visitedBoothCount / totalBooths) * 100);
		progressBar.setProgress(percentage);
		visitedTextView.setText(percentage + "% " + SyncEngine.localizeString(activity, "hitListVisited", "Visited"));
	}

	/**
	 * Keys are suffixed with placeId, so each place keeps its own start. startRoutePoint must be
	 * set before this call. A null boothId removes any earlier start booth, so a bare map point
	 * does not inherit it.
	 */
	void saveStartRoutePoint(String boothId) {
		SharedPreferences preferences = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putFloat("startRoutePointX" + placeId, startRoutePoint.x.floatValue());
		editor.putFloat("startRoutePointY" + placeId, startRoutePoint.y.floatValue());

		if (boothId != null) {
			editor.putString("startRouteBooth" + placeId, boothId);
		} else {
			editor.remove("startRouteBooth" + placeId);
		}

		// commit writes synchronously, so the following init reads the new values.
		editor.commit();
	}

	/**
	 * Clears both the fields and the saved keys. getStartRoutePoint only sets startRoutePoint, so
	 * without the field reset the old start would survive the reload.
	 */
	private void clearStartRoutePoint() {
		startRoutePoint = null;
		startBoothId = null;

		SharedPreferences preferences = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
		SharedPreferences.Editor editor = preferences.edit();

		editor.remove("startRouteBooth" + placeId);
		editor.remove("startRoutePointX" + placeId);
		editor.remove("startRoutePointY" + placeId);

		editor.commit();
	}

	private class InitHitListToVisit extends AsyncTask<Void, Void, ListAdapter> {
		/**
		 * Carried into any replacement task by init, so a first load that is cancelled still does
		 * the first-load setup.
		 */
		boolean first;
		/**
		 * Built off the UI thread and copied to the fields only in onPostExecute, so the live
		 * adapter never sees half-built lists.
		 */
		List<BoothWrapper> ordered, visited;

		public InitHitListToVisit(boolean first) {
			this.first = first;
		}

		@Override
		public void onPreExecute() {
			// View styling happens only on the first load. Later reloads keep the bar and caption
			// and just update them.
			if (first) {
				findViewById(R.id.progressbarRl).setBackgroundColor(Color.LTGRAY);

				final int paddingPoints = Utils.dpToPx(activity, 4);
				findViewById(R.id.progressbarRl).setPadding(0, paddingPoints, 0, paddingPoints);

				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				Resources res = getResources();
				progressBar.setProgressDrawable(res.getDrawable(R.drawable.progress_bar_ios));

				visitedTextView = (TextView) findViewById(R.id.visitedTv);
				progressBar.setProgress(0);
				visitedTextView.setText("0% " + SyncEngine.localizeString(activity, "Visited"));
			}
		}

		@Override
		protected ListAdapter doInBackground(Void... args) {
			Bundle extras = getArguments();

			if (first) {
				if (extras != null) {
					// placeId is set only here. A non-first load relies on an earlier first load
					// having set it.
					place = PlaceConveniences.getPlaceMatching(activity, "serverId = ?", new String[] { extras.getString("placeId") });
					setActionBarTitle(place.name);
					placeId = place.serverId;
				}
				setTimedId(placeId);
			}
			getStartRoutePoint();
			// Metrics are fetched again if any part is missing, since getView needs rowMetrics for
			// every row.
			if (first || listMetrics == null || tableMetrics == null || rowMetrics == null) {
				listMetrics = SyncEngine.getListMetrics(activity, "default");
				tableMetrics = listMetrics.optJSONObject("table");
				rowMetrics = listMetrics.optJSONObject("row");
			}

			// Runs on the background thread. The lists are built here and handed to the adapter in
			// onPostExecute.
			ordered = new ArrayList<BoothWrapper>();
			visited = new ArrayList<BoothWrapper>();
			orderBooths(ordered, visited);
			return new HitListToVisitAdapter();
		}

		@Override
		public void onPostExecute(final ListAdapter adapter) {
			// Assigned before setAdapter because the adapter reads these fields, not the task's
			// own lists.
			orderedBoothWrappers = ordered;
			visitedBoothWrappers = visited;
			hitListView = (ListView) findViewById(android.R.id.list);
			hitListView.setAdapter(adapter);

			// Styling the list itself is done once; later adapters reuse the same ListView.
			if (first && tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				hitListView.setLayoutParams(layoutParams);

				if (tableMetrics.optString("background-color").length() > 0) hitListView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}

			hitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
					// Row 0 is always the start row and opens the map in single-booth selection
					// mode. The chosen start comes back through the START_ROUTE_POINT broadcast.
					if (pos == 0) {
						AcceleratedMapWrapperFragment tileMapFragment = new AcceleratedMapWrapperFragment();
						Bundle args = new Bundle();
						args.putString("id", place.serverId);
						args.putBoolean("singleBoothSelectionMode", true);

						args.putBoolean("skipPopup", true);

						args.putBoolean("defaultEntrance", ((HitListToVisitAdapter) adapter).defaultEntrance);
						// When the start is a booth, the map opens showing that booth as "you are
						// here".
						if (startRoutePoint != null && startBoothId != null) {
							args.putString("initialBoothId", startBoothId);
							args.putBoolean("showYouAreHere", true);
							args.putBoolean("focusOnInitialBooth", false);
						}
						args.putBoolean("fromHitList", true);
						tileMapFragment.setArguments(args);
						addFragment(tileMapFragment);
					} else {
						final BoothWrapper b;
						// Positions past the route rows fall into the visited list, in the same
						// order as getItem.
						if (visitedBoothWrappers.isEmpty()) {
							b = orderedBoothWrappers.get(pos);
						} else {
							if (pos < orderedBoothWrappers.size()) {
								b = orderedBoothWrappers.get(pos);
							} else {
								b = visitedBoothWrappers.get(pos - orderedBoothWrappers.size());
							}
						}
						ExhibitorDetailFragment exhibitorDetailFragment = new ExhibitorDetailFragment();
						Bundle args = new Bundle();
						args.putString("id", b.primaryExhibitorId);
						exhibitorDetailFragment.setArguments(args);
						UserDatabase.logAction(activity, "Hit List Route to %%Booth%%", b.primaryExhibitorId);
						addFragment(exhibitorDetailFragment);
					}
				}
			});
			// Runs after the lists are published, since it reads both of them.
			updateProgressBar();
			if (helpManager.triggerExists(CONTEXTUAL_HELP_TRIGGER)) {
				helpManager.trigger(CONTEXTUAL_HELP_TRIGGER);
			} else if (!ShellUtils.getSharedPreferences(activity, "FM_Prefs", 0).contains("hitListTipped")) {
				openTipSheet();
				ShellUtils.getSharedPreferences(activity, "FM_Prefs", 0).edit().putBoolean("hitListTipped", true).commit();
			}
			hitListView.setSelection(previousScrollPosition);
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(16, 16);
		ImageView help = new ImageView(activity);
		help.setClickable(true);
		help.setImageResource(R.drawable.android_help_circled);
		help.setLayoutParams(layoutParams);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (helpManager.triggerExists(CONTEXTUAL_HELP_REQUESTED_TRIGGER)) {
					helpManager.forceTrigger(CONTEXTUAL_HELP_REQUESTED_TRIGGER);
				} else {
					openTipSheet();
				}

			}
		});
		menuItems.add(help);

		ImageView sync = new ImageView(activity);
		sync.setClickable(true);
		sync.setImageResource(R.drawable.android_quicklist_refresh);
		sync.setLayoutParams(layoutParams);
		sync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh reloads the list, which moves booths checked since the last load into
				// the visited section and rebuilds the route.
				init(false);
			}
		});
		menuItems.add(sync);
	}

	private void openTipSheet() {
		HTMLViewFragment htmlViewFragment = new HTMLViewFragment();

		Bundle args = new Bundle();
		// The fallback help text is used when no localized string exists for this key.
		args.putString("html", SyncEngine.localizeString(activity, "hitListMainHelp", "<p>Tap <b>Default Entrance</b> to select a new starting point on the map.\n\n<p>Tap <b>Route</b> to view the path from the previous location to this exhibitor.\n\n<p>To mark an exhibitor as Visited, tap the checkbox next to their name.\n\n<p>Tap Refresh to remove visited exhibitors and reload the list.\n\n<p>You can view the Exhibitor detail page at any time by tapping on their name."));
		args.putString("title", SyncEngine.localizeString(activity, "Hit List", "Hit List Help"));
		args.putBoolean("showCloseButton", true);
		htmlViewFragment.setArguments(args);

		addFragment(htmlViewFragment);
	}

	private class HitListToVisitAdapter extends BaseAdapter {
		/**
		 * Set while binding the start row: true when its label matches the localized
		 * default-entrance text. Row 0's click passes it to the map.
		 */
		boolean defaultEntrance = false;

		public HitListToVisitAdapter() {
		}

		@Override
		public int getCount() {
			// Route rows, start row included, come first; visited rows follow.
			return orderedBoothWrappers.size() + visitedBoothWrappers.size();
		}

		@Override
		public Object getItem(int position) {
			if (position > (orderedBoothWrappers.size() - 1)) {
				return visitedBoothWrappers.get(position - orderedBoothWrappers.size());
			} else {
				return orderedBoothWrappers.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			final int pos = i;
			// A new row is inflated on every call and convertView is not reused, so each row
			// starts from the layout's defaults.
			View view							= LayoutInflater.from(activity).inflate(R.layout.hit_list_list_row, null);
			final TextView caption				= (TextView) view.findViewById(R.id.caption);
			final TextView secondaryCaption		= (TextView) view.findViewById(R.id.secondCaption);
			final ImageView iv 					= (ImageView) view.findViewById(R.id.bookmark);
			final ImageView arrow 				= (ImageView) view.findViewById(R.id.arrow);
			final Button routeButton 			= (Button) view.findViewById(R.id.route);
			routeButton.setVisibility(View.VISIBLE);

			// The same split as getItem: indexes past the route rows map into
			// visitedBoothWrappers.
			if (pos > (orderedBoothWrappers.size() - 1)) {
				final BoothWrapper b = visitedBoothWrappers.get(pos - orderedBoothWrappers.size());
				arrow.setVisibility(View.GONE);
				routeButton.setVisibility(View.GONE);

				caption.setText(b.primaryExhibitorName);
				caption.setTypeface(null, Typeface.BOLD);

				secondaryCaption.setText(b.number);
				secondaryCaption.setTypeface(null, Typeface.BOLD);

				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));

				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "Warning"));
						builder.setMessage(SyncEngine.localizeString(activity, "hitListConfirmRefreshMessage", "To revisit a booth, you must refresh the current list in order to find a new shortest route."));
						final String exhibitorId = b.primaryExhibitorId;
						builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserDatabase.toggleExhibitorVisited(activity, exhibitorId);
								clearStartRoutePoint();
								init(false);
							}
						});
						builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);

						// Un-checking a booth that was visited at load time needs a full rebuild.
						// OK marks it unvisited, drops the start point and reloads, and Cancel
						// leaves it as it was.
						if (UserDatabase.isExhibitorVisited(activity, exhibitorId)) {
							builder.show();
						} else {
							UserDatabase.toggleExhibitorVisited(activity, exhibitorId);
							iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
						}
					}
				});
			} else {
				caption.setTextColor(Color.BLACK);
				secondaryCaption.setTextColor(Color.BLACK);
				final BoothWrapper b = orderedBoothWrappers.get(pos);

				if (b.isStartPoint) {
					// Compared against the localized label so that only the exit-based start
					// counts as the default entrance.
					defaultEntrance = b.number.equals(SyncEngine.localizeString(activity, "Default Entrance"));
					arrow.setVisibility(View.VISIBLE);

					caption.setText(b.number);
					caption.setTypeface(null, Typeface.NORMAL);

					iv.setVisibility(View.GONE);

					secondaryCaption.setText(SyncEngine.localizeString(activity, "hitListSelectStartDetail", "Tap to select a %%booth%% or exit to start at."));
					secondaryCaption.setTypeface(null, Typeface.NORMAL);
					routeButton.setVisibility(View.GONE);
				} else {
					arrow.setVisibility(View.GONE);
					// The start row sits at index 0, so the first booth is numbered "1.".
					caption.setText(pos + ". " + b.primaryExhibitorName);
					caption.setTypeface(null, Typeface.BOLD);

					secondaryCaption.setText(b.number);
					secondaryCaption.setTypeface(null, Typeface.BOLD);

					if (b.visited) {
						iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
					} else {
						iv.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
					}

					iv.setVisibility(View.VISIBLE);
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ImageView imageView = (ImageView) v;

							// The toggle is read back from the database to learn the new state
							// instead of being assumed.
							UserDatabase.toggleExhibitorVisited(activity, b.primaryExhibitorId);

							if (UserDatabase.isExhibitorVisited(activity, b.primaryExhibitorId)) {
								b.visited = true;
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
								RoutePoint routePoint = new RoutePoint();
								// A rectangular booth's start is its centre, for example boundsX
								// 100 and width 40 give x 120; other booths use their bounds
								// origin.
								if (b.isRectangular) {
									routePoint.x = (double) (b.boundsX + b.boundsWidth / 2);
									routePoint.y = (double) (b.boundsY + b.boundsHeight / 2);
								} else {
									routePoint.x = (double) b.boundsX;
									routePoint.y = (double) b.boundsY;
								}
								startRoutePoint = routePoint;
								startBoothId = b.serverId;
								// Saving and reloading makes the checked booth the new start, so
								// the remaining booths are rerouted from it.
								saveStartRoutePoint(startBoothId);
								init(false);
							} else {
								b.visited = false;
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
								imageView.invalidate();
								// Un-checking only refreshes the progress; the route stays as it
								// is until the next load.
								updateProgressBar();
							}
						}
					});

					routeButton.setVisibility(View.VISIBLE);
					routeButton.setText(SyncEngine.localizeString(activity, "Route"));
					routeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each leg runs from the row above. pos is at least 1 here, and for
							// row 1 that row is the start row.
							BoothWrapper startBoothWrapper = orderedBoothWrappers.get(pos - 1);
							BoothWrapper endBoothWrapper = orderedBoothWrappers.get(pos);

							// Identical ids mean start and end are the same booth, which is shown
							// on its own. TextUtils.equals also counts two null ids as equal.
							if (TextUtils.equals(startBoothWrapper.serverId, endBoothWrapper.serverId)) {
								Fragment map = PlacesListFragment.handleMapFragmentAction(activity, place.serverId, endBoothWrapper.serverId, true);
								addFragment(HitListToVisitFragment.this, map);
							} else {
								HashMap<String, BoothWrapper> booths = new HashMap<String, BoothWrapper>();
								booths.put("startBooth", startBoothWrapper);
								booths.put("endBooth", endBoothWrapper);

								Fragment map = new AcceleratedMapWrapperFragment();
								Bundle args = new Bundle();
								args.putString("id", place.serverId);
								// Both endpoints go as a serialized map under fixed keys for the
								// map to draw the path.
								args.putSerializable("booths", booths);
								args.putBoolean("skipPopup", true);
								args.putBoolean("showStartAndEnd", true);
								map.setArguments(args);
								addFragment(map);
							}
						}
					});
				}
			}			
			ListUtils.enforceTextSizeLimits(activity, caption);
			ListUtils.enforceTextSizeLimits(activity, secondaryCaption);

			// rowMetrics is loaded in doInBackground before any adapter exists.
			view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));

			return view;
		}

	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			// The map sends the start as a serialized RoutePoint, plus a booth id when a booth was
			// picked.
			startRoutePoint = (RoutePoint) extras.get("routePoint");
			startBoothId = extras.getString("boothId", null);

			// Saved first, so the reload's getStartRoutePoint reads the new point back.
			saveStartRoutePoint(startBoothId);

			init(false);
		}

	};
}
