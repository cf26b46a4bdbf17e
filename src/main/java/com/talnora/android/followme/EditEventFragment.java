/*
 * Shows and saves one personal schedule entry. onActivityCreated reads the arguments, fills the
 * form with defaults (a start time on the next half hour and a 30-minute duration), and wires the
 * date and time pickers to the shared `start` Calendar. It then runs PrefillTask, which loads
 * stored or exhibitor values in the background and overwrites those defaults. save() checks the
 * name and writes the row, inserting it or updating it by rowid. It then runs the sync, dashboard
 * and close steps in a fixed order. `start` is the single holder of the chosen date and time: the
 * pickers change it, updateDateButtons displays it, and save converts it to epoch seconds.
 */
package com.talnora.android.followme;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Form for a personal schedule entry (userScheduleItems): name, location, start, duration in
 * minutes and notes. With "exhibitor" the name and location are prefilled from the exhibitor and
 * its booth; with "scheduleItem" (a rowid) an existing entry is edited. "editable" false shows the
 * entry read-only. Saving stores the entry unsynced, asks for a user sync, reloads the dashboard
 * and closes the form.
 */
public class EditEventFragment extends TimedFragment {
	public static final String TAG = "EditEventFragment";
	private static final String CAPTION_CONTEXT = "Events";
	/**
	 * Written only when a new row is inserted; an update leaves the stored color as it is.
	 */
	private static final int DEFAULT_COLOR = 12607521;

	/**
	 * When absent from the arguments, PrefillTask may adopt the exhibitor stored with the edited
	 * row, and save() writes it back as exhibitorServerId only when it is non-null.
	 */
	String exhibitorId;
	String scheduleItemId;
	boolean editable = true;
	/**
	 * Kept in the show's time zone, so its calendar fields match what the pickers and formatters
	 * show.
	 */
	Calendar start;
	SimpleDateFormat dateFormat;
	SimpleDateFormat timeFormat;

	EditText nameField;
	EditText locationField;
	EditText durationField;
	EditText notesField;
	Button dateButton;
	Button timeButton;

	public EditEventFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.edit_event);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Edit Schedule Item");
		setUseActiveFragmentMenuOnly(true);

		Bundle args = getArguments();
		if (args != null) {
			exhibitorId = args.getString("exhibitor");
			scheduleItemId = args.getString("scheduleItem");
			// Defaults to true both when the key is missing and when there are no arguments at
			// all.
			editable = args.getBoolean("editable", true);
		}
		setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Item", "Schedule Item", CAPTION_CONTEXT));

		dateFormat = Utils.getDateFormat(activity);
		// Both formatters use the same show time zone as `start`, so the button text matches the
		// fields the pickers edit.
		dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		timeFormat = Utils.getTimeFormat(activity);
		timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));

		// Starts on the next half hour, in the show's time zone.
		start = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Seconds and milliseconds are cleared first. Then the time moves up to the next multiple
		// of 30 minutes: 10:17 adds 13 to give 10:30, and 10:45 adds 15 to give 11:00. An exact
		// 10:30 adds a full 30 to give 11:00, so the default start is always later than the
		// current time.
		start.add(Calendar.MINUTE, 30 - start.get(Calendar.MINUTE) % 30);

		nameField = (EditText) findViewById(R.id.name);
		nameField.setHint(SyncEngine.localizeString(activity, "Name", "Name", CAPTION_CONTEXT));
		locationField = (EditText) findViewById(R.id.location);
		locationField.setHint(SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT));
		durationField = (EditText) findViewById(R.id.duration);
		durationField.setHint(SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)", CAPTION_CONTEXT));
		// Only a default; PrefillTask replaces it when the stored row has a non-null duration.
		durationField.setText("30");
		notesField = (EditText) findViewById(R.id.notes);
		notesField.setHint(SyncEngine.localizeString(activity, "Notes", "Notes", CAPTION_CONTEXT));

		dateButton = (Button) findViewById(R.id.dateButton);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Changes only the date fields and keeps the chosen hour and minute. The
						// picker's month is zero-based, like Calendar's.
						start.set(year, month, day);
						updateDateButtons();
					}
				}, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		timeButton = (Button) findViewById(R.id.timeButton);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The false argument opens the picker in 12-hour mode. Its initial hour and minute
				// come from `start`.
				new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						start.set(Calendar.HOUR_OF_DAY, hour);
						start.set(Calendar.MINUTE, minute);
						updateDateButtons();
					}
				}, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), false).show();
			}
		});
		// Shows the default start right away; PrefillTask calls this again if it loads a stored
		// date.
		updateDateButtons();

		Button save = (Button) findViewById(R.id.button1);
		save.setText(SyncEngine.localizeString(activity, "Save"));
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		Button cancel = (Button) findViewById(R.id.button2);
		cancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				popLastFragment();
			}
		});

		// Read-only mode disables every input and hides Save, which leaves Cancel as the way out.
		if (!editable) {
			nameField.setEnabled(false);
			locationField.setEnabled(false);
			durationField.setEnabled(false);
			notesField.setEnabled(false);
			dateButton.setEnabled(false);
			timeButton.setEnabled(false);
			save.setVisibility(View.GONE);
		}

		// Runs after every default is in place, so loaded values win and any slot left null keeps
		// its default.
		new PrefillTask().execute();
	}

	private void updateDateButtons() {
		dateButton.setText(dateFormat.format(start.getTime()));
		timeButton.setText(timeFormat.format(start.getTime()));
	}

	/**
	 * Result: {name, location, date in seconds, duration, notes}, any of them null.
	 */
	private class PrefillTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// Slot order is name, location, date in seconds, duration, notes; onPostExecute reads
			// them by these indexes.
			String[] values = new String[5];
			try {
				// An existing entry takes precedence. The exhibitor prefill is used only for a new
				// entry.
				if (scheduleItemId != null) {
					Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, location, date, duration, notes, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] {scheduleItemId});
					if (c.moveToFirst()) {
						values[0] = c.getString(0);
						values[1] = c.getString(1);
						// The isNull checks keep a missing date or duration as null rather than
						// "0", so the form keeps its defaults for those fields.
						values[2] = c.isNull(2) ? null : Long.toString(c.getLong(2));
						values[3] = c.isNull(3) ? null : Long.toString(c.getLong(3));
						values[4] = c.getString(4);
						// An exhibitor passed in the arguments wins. Otherwise the row's exhibitor
						// is kept so that save() writes it back.
						if (exhibitorId == null) {
							exhibitorId = c.getString(5);
						}
					}
					c.close();
				} else if (exhibitorId != null) {
					QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] {exhibitorId});
					if (exhibitor.moveToFirst()) {
						values[0] = exhibitor.getString(0);
					}
					// Picks one booth for the exhibitor: the lowest booth number compared without
					// case, limited to a single row.
					QueryResults booth = FMDatabase.getDatabase(activity).rawQuery("SELECT booths.number FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId " +
							"WHERE boothAssignments.assignedId = ? AND boothAssignments.assignedType = 'exhibitor' ORDER BY booths.number COLLATE NOCASE LIMIT 1", new String[] {exhibitorId});
					if (booth.moveToFirst() && !booth.isNull(0)) {
						// The location becomes the localized word for Booth, a space and the booth
						// number, e.g. "Booth A12".
						values[1] = SyncEngine.localizeString(activity, "Booth", "Booth", "Exhibitors") + " " + booth.getString(0);
					}
				}
			} catch (Exception ex) {
				// Any failure is reported, and the slots filled so far are still returned, so the
				// form may show a partial prefill.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return values;
		}

		@Override
		public void onPostExecute(String[] values) {
			// The task can finish after the fragment has been detached; its views must not be
			// touched then.
			if (!isAdded()) {
				return;
			}
			if (values[0] != null) {
				nameField.setText(values[0]);
			}
			if (values[1] != null) {
				locationField.setText(values[1]);
			}
			if (values[2] != null) {
				// The stored date is in seconds, so 3600 becomes 3,600,000 ms before it is set on
				// `start`.
				start.setTimeInMillis(Long.parseLong(values[2]) * 1000);
				updateDateButtons();
			}
			if (values[3] != null) {
				durationField.setText(values[3]);
			}
			if (values[4] != null) {
				notesField.setText(values[4]);
			}
		}
	}

	private void save() {
		// The name is trimmed, so an entry of only spaces counts as empty; it is rejected with a
		// toast and nothing is saved.
		String name = nameField.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Please enter a name.", "Please enter a name.", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
			return;
		}
		int duration = 0;
		try {
			// The duration is parsed as whole minutes: "45 " gives 45. Empty or non-numeric text
			// such as "abc" is stored as 0.
			duration = Integer.parseInt(durationField.getText().toString().trim());
		} catch (NumberFormatException ex) {
			duration = 0;
		}

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("location", locationField.getText().toString().trim());
		// Stored in epoch seconds, matching the ×1000 in PrefillTask.
		values.put("date", start.getTimeInMillis() / 1000);
		values.put("duration", duration);
		// Notes are stored as typed. Unlike the name and location, they are not trimmed.
		values.put("notes", notesField.getText().toString());
		values.put("isDeleted", 0);
		// Both flags are set on update too, so an edited row is marked not deleted and not yet
		// synced.
		values.put("synced", 0);
		if (exhibitorId != null) {
			values.put("exhibitorServerId", exhibitorId);
		}

		try {
			if (scheduleItemId != null) {
				// An update changes only the columns set above, so color, isFromServer and
				// isExternal keep their stored values.
				UserDatabase.getDatabase(activity).update("userScheduleItems", values, "rowid = ?", new String[] {scheduleItemId});
			} else {
				values.put("color", DEFAULT_COLOR);
				values.put("isFromServer", 0);
				values.put("isExternal", 0);
				UserDatabase.getDatabase(activity).insert("userScheduleItems", null, values);
				// Logged only for new entries; exhibitorId may be null here.
				UserDatabase.logAction(activity, "Added Personal Schedule Item", exhibitorId);
			}
		} catch (Exception ex) {
			// A database failure is reported, but the form still continues to sync, reload and
			// close without telling the user.
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}

		// Sync, dashboard reload, keyboard hide and pop run in this order after either write.
		SyncEngine.userInfoUpdated(activity);
		ScreenRendererActivity.reloadDashboard(activity);
		hideKeyboard();
		popLastFragment();
	}
}
