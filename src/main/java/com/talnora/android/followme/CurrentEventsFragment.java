/*
 * Shows a self-refreshing list of events happening now and starting soon. When none are found and
 * nothing else starts later today, it shows the events that start within 30 minutes of tomorrow's
 * first event. A single-thread scheduler starts a SetupAdapterTask every 10 seconds. Each task
 * prepares translations on the UI thread, builds a sectioned adapter in the background and swaps
 * it into the list, restoring the first visible row. An "eventUpdated" local broadcast triggers
 * the same rebuild; the receiver is registered in onActivityCreated and removed in onDestroy,
 * which also stops the scheduler. Row buttons toggle bookmarks and warn with a toast about
 * overlaps with the user's schedule, and two static helpers let other code check for this screen's
 * dashboard button and count the events it would list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the What's On Now list; it is also the list's item click listener, opening the
 * event detail fragment for the tapped event.
 */
public class CurrentEventsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "CurrentEventsFragment";
	public static final String CAPTION_CONTEXT = "Events";
	Bundle extras;
	String language;
	JSONObject listMetrics, rowMetrics, tableMetrics;
	/**
	 * True from a task's onPreExecute until its onPostExecute; the timer skips a tick while it is
	 * set so background loads started by the timer never overlap.
	 */
	boolean refreshInProgress = false;
	/**
	 * Written by doInBackground and read by onPostExecute; replaced wholesale on every refresh.
	 */
	private ListAdapter listAdapter;
	/**
	 * Created once in init, then shut down and nulled in cancelListRefreshTimer, so a later init
	 * call can start a new one.
	 */
	ScheduledThreadPoolExecutor listRefreshExecutor;
	/**
	 * Set after the first adapter is shown; until then onCreateView reloads the list metrics.
	 */
	boolean initialized = false;
	/**
	 * First visible row, tracked on scroll and before each broadcast-driven refresh, and restored
	 * after the adapter is swapped.
	 */
	int scrollPosition = 0;
	/**
	 * Built on the first empty result and reused, so repeated empty refreshes do not stack
	 * dialogs.
	 */
	AlertDialog alertDialog = null;
	/**
	 * Pixel sizes computed in init from dp values; row views use them for the bookmark button and
	 * the disclosure arrow.
	 */
	int buttonSize, adornmentSize, disclosureSize;
	String bookmarkIconPath, bookmarkIconActivePath, disclosureIconPath;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * Last task started by the timer, kept so cancelListRefreshTimer can cancel it; tasks started
	 * by updateUI are not stored here.
	 */
	SetupAdapterTask setupAdapterTask;

	/**
	 * Rebuilds the list when another component broadcasts that an event changed, so changes show
	 * without waiting for the next timer tick.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("eventUpdated")) {
				updateUI();
			}
		}
	};

	public CurrentEventsFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Returns true only when the whatsNow feature is enabled and the dashboard's first buttonGrid
	 * block has a button whose target is whatsNow. The dashboard JSON comes from the first source
	 * that yields one: the screens table translated to the current language, then the show
	 * record's screens array, then the bundled raw dashboard resource.
	 */
	public static boolean isDashboardIconPresent(Context ctx) {
		if (!SyncEngine.isFeatureEnabled(ctx, "whatsNow", true)) {
			return false;
		}

		final String DASHBOARD_KEY = "dashboard";
		final String CURRENT_EVENTS_ICON_TARGET = "whatsNow";

		JSONObject buttonData, dashboard = null;

		JSONArray content = null;
		String language = SyncEngine.getLanguage(ctx);

		ShowDatabase db = FMDatabase.getDatabase(ctx);
		QueryResults cursor = db.rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{DASHBOARD_KEY});
		// A row whose JSON fails to parse leaves dashboard null, so the next sources are tried.
		if (cursor.moveToFirst()) {
			try {
				dashboard = new JSONObject(Utils.getScreenTranslation(ctx, DASHBOARD_KEY, cursor.getString(0), language));
			} catch (JSONException exc) {
				exc.printStackTrace();
			}
		}

		JSONObject fmData = SyncEngine.getShowRecord(ctx);
		JSONArray screens = fmData.optJSONArray("screens");
		// Every screen is examined, so a later screen named dashboard replaces an earlier one. A
		// translation that cannot be parsed falls back to the untranslated screen.
		if (screens != null && dashboard == null) {
			for (int i = 0; i < screens.length(); i++) {
				JSONObject screen = screens.optJSONObject(i);
				if (screen.optString("name").equals(DASHBOARD_KEY)) {
					String translatedScreen = Utils.getScreenTranslation(ctx, DASHBOARD_KEY, null, language);
					if (translatedScreen == null) {
						dashboard = screen;
					} else {
						try {
							dashboard = new JSONObject(translatedScreen);
						} catch (Exception e) {
							e.printStackTrace();
							dashboard = screen;
						}
					}
				}
			}
		}

		if (dashboard == null) {
			try {
				dashboard = new JSONObject(Utils.readRawTextFile(ctx, R.raw.dashboard));
			} catch (JSONException e) {
				// Do Nothing.
			}
		}

		final JSONArray blocks = dashboard.optJSONArray("content");
		if (blocks == null) {
			return false;
		}

		// Only the first buttonGrid block is searched; buttons in later grids are ignored.
		for (int blockCtr = 0; blockCtr < blocks.length(); blockCtr++) {
			JSONObject block = blocks.optJSONObject(blockCtr);
			String type = block.optString("type");
			if ("buttonGrid".equals(type)) {
				content = block.optJSONArray("content");
				break;
			}
		}

		if (content == null) {
			return false;
		}

		// Example: content [{target:"agenda"},{target:"whatsNow"}] returns true on the second
		// entry.
		for (int ctr = 0; ctr < content.length(); ctr++) {
			buttonData = content.optJSONObject(ctr);
			if (CURRENT_EVENTS_ICON_TARGET.equals(buttonData.optString("target"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the events the screen would list, using the same windows as SetupAdapterTask. These
	 * are ongoing events with at least 10 more minutes, events starting in the next 30 minutes,
	 * and, if the latter count is zero, events starting within 30 minutes of tomorrow's first
	 * event. Stored dates are seconds and durations minutes, hence the /1000 and *60 conversions.
	 * Each step catches its own failure, so a failed query only drops its part of the total.
	 */
	public static int getEventsCount(Context ctx) {
		ShowDatabase db = FMDatabase.getDatabase(ctx);
		Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
		int currentCount = 0, upNextCount = 0;

		try {
			Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.MILLISECOND, 1);
			// Candidates are top-level listed events that started between today's midnight and
			// now; whether they are still running is decided in the loop below.
			QueryResults current = db.rawQuery("SELECT date, duration FROM events WHERE date <= ? AND date >= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(now.getTimeInMillis() / 1000), Long.toString(today.getTimeInMillis() / 1000) });
			if (current.getCount() > 0) {
				Calendar cutoff = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
				cutoff.add(Calendar.MINUTE, 10);
				long date, duration, cutoffInMillis;

				cutoffInMillis = cutoff.getTimeInMillis();
				while (current.moveToNext()) {
					date = current.getLong(0);
					duration = current.getLong(1);
					// Example: an event at 10:00 lasting 60 minutes ends at 11:00. At 10:55 the
					// cutoff is 11:05, so it is not counted; at 10:45 the cutoff is 10:55, so it
					// is.
					if (((date + (duration * 60)) * 1000) >= cutoffInMillis) {
						currentCount++;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			Calendar cutoff = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
			cutoff.add(Calendar.MINUTE, 30);

			// Counts listed top-level events whose start falls between now and 30 minutes from
			// now, both bounds inclusive.
			QueryResults upNext = db.rawQuery("SELECT count(serverId) FROM events WHERE date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(now.getTimeInMillis() / 1000), Long.toString(cutoff.getTimeInMillis() / 1000) });
			if (upNext.moveToFirst()) {
				upNextCount = upNext.getInt(0);
				currentCount += upNext.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The tomorrow count is added whenever nothing starts in the next 30 minutes, independent
		// of how many events are currently running.
		if (upNextCount <= 0) {
			try {
				Calendar tomorrow = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
				tomorrow.add(Calendar.DATE, 1);
				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
				tomorrow.set(Calendar.MINUTE, 0);
				tomorrow.set(Calendar.MILLISECOND, 1);

				Calendar lastMinuteOfTommorow = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
				lastMinuteOfTommorow.setTime(tomorrow.getTime());
				lastMinuteOfTommorow.set(Calendar.HOUR_OF_DAY, 23);
				lastMinuteOfTommorow.set(Calendar.MINUTE, 59);
				lastMinuteOfTommorow.set(Calendar.MILLISECOND, 999);
				// Finds the earliest start tomorrow; when there is none, the window below stays
				// anchored at tomorrow's midnight.
				QueryResults eventQuery = db.rawQuery("SELECT (date * 1000) FROM events WHERE date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0 ORDER BY date ASC LIMIT 1", new String[] { Long.toString(tomorrow.getTimeInMillis() / 1000), Long.toString(lastMinuteOfTommorow.getTimeInMillis() / 1000) });
				if (eventQuery.moveToFirst()) {
					tomorrow.setTimeInMillis(eventQuery.getLong(0));
				}

				Calendar cutoff = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
				cutoff.setTimeInMillis(tomorrow.getTimeInMillis());
				// Example: if tomorrow's first event starts at 09:15, events starting 09:15
				// through 09:45 are counted.
				cutoff.add(Calendar.MINUTE, 30);

				QueryResults upNext = db.rawQuery("SELECT count(serverId) FROM events WHERE date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(tomorrow.getTimeInMillis() / 1000), Long.toString(cutoff.getTimeInMillis() / 1000) });
				if (upNext.moveToFirst()) {
					currentCount += upNext.getInt(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return currentCount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation is done by the inherited four-argument onCreateView; list metrics are reread
		// only until the first adapter has been shown.
		parentView = onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
		if (!initialized) {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
		}

		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with the unregister call in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));

		// init reads parentView and the metrics loaded in onCreateView, so it must run after the
		// view exists.
		init();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Items come from the section adapters as Event objects, and the detail fragment receives
		// the event's serverId.
		Event event = (Event) a.getItemAtPosition(position);

		Bundle args = new Bundle();
		args.putString("id", event.serverId);
		Fragment fragment = new EventDetailFragment();
		fragment.setArguments(args);

		// Without a pane-capable activity the click does nothing.
		if ((activity != null) && (activity instanceof FragmentLauncher)) {
			((PanesActivity) activity).addFragment(this, fragment);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the timer and any stored task before the receiver is removed, so no further timed
		// rebuilds start.
		cancelListRefreshTimer();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Called from the broadcast receiver. It saves the first visible row so the rebuilt list
	 * returns to it, then starts a new task outside the 10-second schedule.
	 */
	public void updateUI() {
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		new SetupAdapterTask().execute();
	}

	private void init() {
		// The progress dialog stays up until a task's onPostExecute dismisses it.
		showProgressDialog();

		setTimedAction("What's On Now Screen");
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		// 30 dp bookmark button and 16 dp adornments; the disclosure arrow size comes from the
		// table metrics, defaulting to 16 dp.
		buttonSize = Utils.dpToPx(activity, 30);
		adornmentSize = Utils.dpToPx(activity, 16);
		disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

		extras = getArguments();
		language = SyncEngine.getLanguage(activity);

		setActionBarTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", CAPTION_CONTEXT));

		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		// Tracks the first visible row continuously so every refresh, timed or not, can restore
		// it.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				scrollPosition = firstVisibleItem;
			}
		});

		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Table padding is applied as top and bottom margins on the list rather than as
			// padding inside it.
			if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(layoutParams);
			if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}

		// A separator entry sets the divider color and its thickness in dp.
		if (rowMetrics.has("separator")) {
			JSONObject separator = rowMetrics.optJSONObject("separator");
			ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
			lv.setDivider(color);
			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
		}

		Runnable refreshTask = new Runnable() {
			@Override
			public void run() {
				// Only run if we've finished the last update. If not, we'll overlap
				// background tasks, and that'll kill performance.
				if (!refreshInProgress) {
					// An AsyncTask can only be executed once, so each refresh needs a new one
					setupAdapterTask = new SetupAdapterTask();
					setupAdapterTask.execute();
				}
			}
		};

		// The first run happens at once; with a fixed delay, each 10-second wait starts after the
		// previous run returns. The null check prevents a second scheduler if init runs again.
		if (listRefreshExecutor == null) {
			listRefreshExecutor = new ScheduledThreadPoolExecutor(1);
			listRefreshExecutor.scheduleWithFixedDelay(refreshTask, 0, 10, TimeUnit.SECONDS);
		}
	}

	private void cancelListRefreshTimer() {
		if (listRefreshExecutor != null) {
			// shutdownNow drops pending ticks; nulling the field lets init create a new scheduler
			// later.
			listRefreshExecutor.shutdownNow();
			listRefreshExecutor = null;
		}

		// A cancelled task reports through onCancelled rather than onPostExecute, so its adapter
		// is never shown.
		if (setupAdapterTask != null && !setupAdapterTask.isCancelled()) {
			setupAdapterTask.cancel(true);
		}
	}

	/**
	 * True if any listed top-level event starts between now and the end of today in the show time
	 * zone. doInBackground uses it to keep the tomorrow section hidden while today still has
	 * events ahead.
	 */
	private boolean hasMoreEventsToday() {
		Date now = new Date();
		return FMDatabase.queryHasResults(activity,
				"SELECT events.serverId FROM events WHERE date >= ? AND date <= ? AND events.parentId IS NULL AND events.unlisted = 0 LIMIT 1",
				new String[]{
						Long.toString(now.getTime() / 1000),
						Long.toString(FMDatabase.endOfDay(activity, now).getTime() / 1000)
				});
	}


	/**
	 * One refresh: translation maps and the database handle are prepared on the UI thread,
	 * sections are built off it, and the result is applied back on it. Instances are single-use,
	 * so every refresh creates a new one.
	 */
	private class SetupAdapterTask extends AsyncTask<Void, Void, Boolean> {
		CoreAppsDatabase db;
		Calendar now;
		Map<String, String> titleTrans;
		Map<String, String> locDescTrans;

		@Override
		public void onPreExecute() {
			// Set before the background work starts, so a timer tick arriving meanwhile is
			// skipped.
			refreshInProgress = true;
			// now is fixed per task and bounds both the current and up-next queries; their cutoffs
			// are still read from the clock when each query runs.
			now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			db = CoreAppsDatabase.getInstance(activity);
			// Maps from event serverId to the translated title and location description; events
			// with no entry keep their stored text.
			titleTrans = Utils.getAllTranslationsForField(activity, "title", "events", language);
			locDescTrans = Utils.getAllTranslationsForField(activity, "location_description", "events", language);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean emptyList = true;
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			int numCurrentEvents = 0;
			int numUpNext = 0;

			// Sections are added in order: Currently Happening, Up Next, then Tomorrow. Tomorrow
			// appears only when both earlier sections are empty and nothing else starts later
			// today.
			numCurrentEvents += addCurrent(adapter);
			numUpNext += addUpNext(adapter);
			numCurrentEvents += numUpNext;
			if (numCurrentEvents < 1 && !hasMoreEventsToday()) {
				numCurrentEvents += addTomorrow(adapter);
			}

			listAdapter = adapter;

			// The return value tells onPostExecute whether to show the explanation dialog.
			emptyList = (numCurrentEvents < 1);

			return emptyList;
		}

		@Override
		protected void onPostExecute(Boolean showEmpty) {
			// Swaps in the new adapter and restores the saved row before dismissing the progress
			// dialog.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ListView lv = (ListView) parentView.findViewById(android.R.id.list);
					lv.setAdapter(listAdapter);
					updateScrollPosition();

					initialized = true;

					dismissProgressDialog();
				}
			});

			// An empty result shows the explanation; its OK button dismisses the dialog and
			// removes this fragment.
			if (showEmpty) {
				if (alertDialog == null) {
					alertDialog = new AlertDialog.Builder(activity)
							.setTitle(SyncEngine.localizeString(activity, "What's On Now","What's On Now", CAPTION_CONTEXT))
							.setMessage(SyncEngine.localizeString(activity, "UpNextExplanation", "When viewed during the show, this screen will show you what events are currently happening and what %%events%% are coming up soon. Be sure to check back once the show is on so you can quickly decide what %%events%% to go!", CAPTION_CONTEXT))
							.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									popLastFragment();
								}
							})
							.create();
				}

				// The timer keeps firing while the dialog is open, so this check avoids a second
				// show call.
				if (!alertDialog.isShowing()) {
					alertDialog.show();
				}
			}

			// Cleared last so the next timer tick can start another task.
			refreshInProgress = false;
		}

		/**
		 * Loads listed top-level events that started between midnight and the task's now, ordered
		 * by date then title. It keeps those still running at least 10 minutes past the current
		 * clock and returns how many it added. Any failure is logged and yields 0 with no section.
		 */
		private int addCurrent(SeparatedListAdapter adapter) {
			int count = 0;
			try {
				Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.MILLISECOND, 1);
				List<Event> current = db.query(Event.class,"date <= ? AND date >= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(now.getTimeInMillis() / 1000), Long.toString(today.getTimeInMillis() / 1000) }, null, "date, title" );
				if (current.size() > 0) {
					ArrayList<Event> tempList = new ArrayList<>();
					Calendar cutoff = new GregorianCalendar(FMDatabase.getTimeZone(activity));
					cutoff.add(Calendar.MINUTE, 10);
					for (Event event : current) {
						// Event.date is a Date in milliseconds and duration is in minutes, so
						// duration * 60 * 1000 is the running time in milliseconds.
						if ((event.date.getTime() + (event.duration * 60 * 1000)) >= cutoff.getTimeInMillis()) {
							event.title = titleTrans.containsKey(event.serverId) ? titleTrans.get(event.serverId) : event.title;
							event.locationDescription = locDescTrans.containsKey(event.serverId) ? locDescTrans.get(event.serverId) : event.locationDescription;
							tempList.add(event);
						}
					}

					// The section is added only if some event passes the cutoff, so a set of
					// events that are all ending soon leaves no empty header.
					if (tempList.size() > 0) {
						adapter.addSection(SyncEngine.localizeString(activity, "Currently Happening", "Currently Happening", CAPTION_CONTEXT),
								new CurrentEventsAdapter("current", tempList));
					}

					count = tempList.size();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return count;
		}

		/**
		 * Adds every event starting from the task's now through 30 minutes past the current clock
		 * as one Up Next section, translated like the others, and returns how many were added.
		 */
		private int addUpNext(SeparatedListAdapter adapter) {
			int count = 0;
			try {
				Calendar cutoff = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				cutoff.add(Calendar.MINUTE, 30);
				List<Event> upNext = db.query(Event.class,"date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(now.getTimeInMillis() / 1000), Long.toString(cutoff.getTimeInMillis() / 1000) }, null, "date, title" );
				if (upNext.size() > 0) {
					ArrayList<Event> tempList = new ArrayList<>();

					for (Event event : upNext) {
						event.title = titleTrans.containsKey(event.serverId) ? titleTrans.get(event.serverId) : event.title;
						event.locationDescription = locDescTrans.containsKey(event.serverId) ? locDescTrans.get(event.serverId) : event.locationDescription;
						tempList.add(event);
					}

					adapter.addSection(SyncEngine.localizeString(activity, "Up Next", "Up Next", CAPTION_CONTEXT), new CurrentEventsAdapter("upnext", tempList));

					count = tempList.size();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return count;
		}

		/**
		 * Builds the Tomorrow section from the events starting within 30 minutes of tomorrow's
		 * earliest event, using the same windows as getEventsCount.
		 */
		private int addTomorrow(SeparatedListAdapter adapter) {
			int count = 0;
			try {
				Calendar tomorrow = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				tomorrow.add(Calendar.DATE, 1);
				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
				tomorrow.set(Calendar.MINUTE, 0);
				tomorrow.set(Calendar.MILLISECOND, 1);

				Calendar lastMinuteOfTommorow = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				lastMinuteOfTommorow.setTime(tomorrow.getTime());
				lastMinuteOfTommorow.set(Calendar.HOUR_OF_DAY, 23);
				lastMinuteOfTommorow.set(Calendar.MINUTE, 59);
				lastMinuteOfTommorow.set(Calendar.MILLISECOND, 999);

				// Ordering by date ascending with a limit of one gives tomorrow's earliest event;
				// when there is none, the window starts at tomorrow's midnight.
				List<Event> firstEvent = db.query(Event.class,"date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(tomorrow.getTimeInMillis() / 1000), Long.toString(lastMinuteOfTommorow.getTimeInMillis() / 1000) }, null, "date ASC", "1");
				if (firstEvent.size() > 0) {
					tomorrow.setTimeInMillis(firstEvent.get(0).date.getTime());
				}

				Calendar cutoff = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				cutoff.setTimeInMillis(tomorrow.getTimeInMillis());
				cutoff.add(Calendar.MINUTE, 30);

				List<Event> tomorrowEvents = db.query(Event.class,"date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0", new String[]{ Long.toString(tomorrow.getTimeInMillis() / 1000), Long.toString(cutoff.getTimeInMillis() / 1000) }, null, "date, title" );
				if (tomorrowEvents.size() > 0) {
					ArrayList<Event> tempList = new ArrayList<>();

					for (Event event : tomorrowEvents) {
						event.title = titleTrans.containsKey(event.serverId) ? titleTrans.get(event.serverId) : event.title;
						event.locationDescription = locDescTrans.containsKey(event.serverId) ? locDescTrans.get(event.serverId) : event.locationDescription;
						tempList.add(event);
					}

					adapter.addSection(SyncEngine.localizeString(activity, "Tomorrow", "Tomorrow", CAPTION_CONTEXT),
							new CurrentEventsAdapter("tomorrow", tempList));

					count = tempList.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return count;
		}
	}

	/**
	 * Nothing is done for position 0.
	 */
	private void updateScrollPosition() {
		if (scrollPosition > 0) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}

	/**
	 * Row adapter for one section. The type picks the caption: minutes left for current, minutes
	 * until start for upnext, and the formatted start time for tomorrow.
	 */
	private class CurrentEventsAdapter extends BaseAdapter {
		public static final String CURRENT = "current";
		public static final String UPNEXT = "upnext";
		public static final String TOMORROW = "tomorrow";

		/**
		 * Captured when the adapter is built, inside a task's doInBackground.
		 */
		Context ctx = activity;
		List<Event> events;
		String type;
		SimpleDateFormat timeFormatter;

		public CurrentEventsAdapter(String type, List<Event> events) {
			this.type = type;
			this.events = events;
			// Times are formatted in the show's time zone.
			this.timeFormatter = Utils.getTimeFormat(activity);
			this.timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		}

		public int getCount() {
			return events.size();
		}

		public Object getItem(int position) {
			return events.get(position);
		}

		/**
		 * Ids are positions within this section only.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			final Event event = events.get(position);

			ListViewHolder holder;
			// Sizing and the disclosure arrow image are set only when a row view is created.
			// Recycled rows keep them and get their holder from the tag set below.
			if (v == null) {
				holder = new ListViewHolder();
				v = ListUtils.getListLayout(ctx);

				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.listLocation = (TextView) v.findViewById(R.id.list_complex_location);
				holder.listImage = (ImageView) v.findViewById(com.facebook.android.R.id.button);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				ListUtils.setMaxLinesParams(v, holder.listTitle, 1);

				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
				buttonParams.width = buttonSize;
				buttonParams.height = buttonSize;
				holder.listImage.setLayoutParams(buttonParams);

				LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
				disclosureParams.width = disclosureSize;
				disclosureParams.height = disclosureSize;
				holder.arrow.setLayoutParams(disclosureParams);

				// The row's own height is made to wrap its content.
				AbsListView.LayoutParams listLayoutParams = (AbsListView.LayoutParams) v.getLayoutParams();
				listLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				v.setLayoutParams(listLayoutParams);

				holder.listImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			holder.listTitle.setText(event.title);

			String caption = null;
			Date now = new Date();
			if (CURRENT.equals(type)) {
				// Example: an event at 10:00 lasting 45 minutes, with now at 10:42:55, has 125
				// seconds left. 125/60 = 2.08, which rounds up to 3, so the caption reads 3
				// minutes remaining.
				long remainingSeconds = (event.date.getTime() / 1000) + (event.duration * 60) - (now.getTime() / 1000);
				caption = SyncEngine.localizeString(ctx, "%i minutes remaining", "%i minutes remaining", CAPTION_CONTEXT);
				caption = caption.replace("%i", Long.toString((long) Math.ceil(remainingSeconds/60f)));
			} else if (UPNEXT.equals(type)) {
				// Rounded up likewise, so an event starting in 30 seconds shows 1 minute.
				long remainingSeconds = (event.date.getTime() / 1000) - (now.getTime() / 1000);
				caption = SyncEngine.localizeString(ctx, "Starts in %i minutes", "Starts in %i minutes", CAPTION_CONTEXT);
				caption = caption.replace("%i", Long.toString((long) Math.ceil(remainingSeconds / 60f)));
			} else if (TOMORROW.equals(type)) {
				caption = SyncEngine.localizeString(ctx, "Tomorrow %@", "Tomorrow %@", CAPTION_CONTEXT);
				caption = caption.replace("%@", timeFormatter.format(event.date));
			}

			// An unrecognized type leaves the caption null and hides the caption view.
			if (caption != null) {
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}

			// An empty or missing location hides the line, so a recycled row does not show a
			// previous event's location.
			if (event.locationDescription != null && event.locationDescription.length() > 0) {
				holder.listLocation.setText(event.locationDescription);
				holder.listLocation.setVisibility(View.VISIBLE);
			} else {
				holder.listLocation.setVisibility(View.GONE);
			}

			final ImageView button = holder.listImage;
			// The star icon is set from the current bookmark state each time the row is bound.
			setUpButtons(button, event.serverId);

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Acts only when UserDatabase allows the change. The conflict check runs
					// before the toggle, so it sees the event as not yet bookmarked, and the icon
					// is then redrawn for the new state.
					if (UserDatabase.canUnbookmarkEvent(ctx, event.serverId)) {
						eventConflictCheck(ctx, event.serverId);

						FMPanesActivity.onEventBookmarkToggled(ctx, event.serverId);
						UserDatabase.toggleEventBookmark(ctx, event.serverId);

						setUpButtons(button, event.serverId);

					}
				}
			});

			// The tag is set on each bind; for a fresh row, this is what makes the holder
			// available when the view is recycled.
			v.setTag(holder);

			return v;
		}

		/**
		 * Before bookmarking, scans every non-deleted, dated item in the user's schedule and shows
		 * one toast per item that overlaps the event. Does nothing when the event is already
		 * bookmarked, since the toggle will then remove it.
		 */
		public void eventConflictCheck(Context ctx, String scheduleId) {
			// Check if this is a bookmark or unbookmark
			if (UserDatabase.isEventBookmarked(ctx, scheduleId) == false) {
				// Times here are seconds and durations are minutes, as in the events table.
				Cursor savedEvent = UserDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
				ShowDatabase showDB = FMDatabase.getDatabase(ctx);
				QueryResults event = showDB.rawQuery("SELECT date, duration FROM events WHERE serverId = ?", new String[]{ scheduleId });
				String name = "";
				if (event.moveToFirst() && savedEvent.moveToFirst()) {
					long newEventStartTime = event.getLong(event.getColumnIndex("date"));
					long newEventEndTime = newEventStartTime + (event.getLong(event.getColumnIndex("duration")) * 60);
					while (!savedEvent.isAfterLast()) {
						long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
						long savedEventEndTime = savedEventStartTime + (savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60);
						// Intervals overlap when each starts before the other ends, so events that
						// only touch end to start do not conflict. Example: 10:00–11:00 conflicts
						// with a saved 10:30–11:30, but not with 11:00–12:00.
						if ((newEventStartTime < savedEventEndTime) && (savedEventStartTime < newEventEndTime)) {
							GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
							cal.setTime(new Date(savedEventStartTime * 1000));
							Date start = cal.getTime();
							cal.setTime(new Date(savedEventEndTime * 1000));
							Date end = cal.getTime();
							// A blank saved name is replaced by a generic phrase in the message.
							if (savedEvent.getString(2).length() == 0) {
								name = "an event";
							} else {
								name = savedEvent.getString(2);
							}
							String conflictMessage = "Your Schedule already contains " + name + " between " + timeFormatter.format(start) + " and " + timeFormatter.format(end);
							Toast.makeText(ctx, conflictMessage, Toast.LENGTH_SHORT).show();
						}
						savedEvent.moveToNext();
					}
				}
				// The schedule cursor is closed even when the event lookup finds no row.
				savedEvent.close();
			}
		}

		/**
		 * Shows the active star when the event is bookmarked, otherwise the plain star.
		 */
		public void setUpButtons(final ImageView button, String scheduleId) {
			if (UserDatabase.isEventBookmarked(ctx, scheduleId)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
			}
		}
	}
}
