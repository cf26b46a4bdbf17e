/*
 * Lists an exhibitor's staff who have free meeting blocks. A background task reads the exhibitor's
 * cached meeting JSON, downloading it once when it is absent. It turns each entry's meeting_slots
 * into blocks with MeetingScheduleFragment.convertToMeetingBlock and drops staff with none. A name
 * missing from the JSON is looked up in persons, and the attendee id is shown when that finds
 * nothing. The task shows a progress dialog before it starts and dismisses it once the list is
 * set. A tap passes the exhibitor id, attendee id, name and raw slot JSON to
 * MeetingScheduleFragment.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The staff of one exhibitor ("exhibitorserverid") who still have free meeting blocks, from the
 * meeting JSON the exhibitor screen downloaded. Tapping a staff member opens that person's
 * blocks in MeetingScheduleFragment.
 */
public class MeetingEmployeeListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "MeetingEmployeeListFragment";
	private static final String CAPTION_CONTEXT = "Meetings";

	private String exhibitorId;

	/**
	 * One list row; slots keeps the raw JSON to hand on, and freeBlocks is counted once at load
	 * for the caption.
	 */
	private static class Staff {
		String attendeeId;
		String name;
		JSONArray slots;
		int freeBlocks;
	}

	public MeetingEmployeeListFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Staff List");
		// Set before the task starts, because both the task and onItemClick read it.
		exhibitorId = getArguments() != null ? getArguments().getString("exhibitorserverid") : null;
		setTimedId(exhibitorId);
		new LoadStaffTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Staff staff = (Staff) parent.getAdapter().getItem(position);
		Bundle args = new Bundle();
		args.putString("exhibitorserverid", exhibitorId);
		args.putString("attendeeId", staff.attendeeId);
		args.putString("name", staff.name);
		// The slots travel as a JSON string, and the schedule screen receives them under
		// "meetingSlots".
		args.putString("meetingSlots", staff.slots.toString());
		TimedFragment f = new MeetingScheduleFragment();
		f.setArguments(args);
		addFragment(this, f);
	}

	private class LoadStaffTask extends AsyncTask<Void, Void, List<Staff>> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<Staff> doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Request Meeting", "Request Meeting", CAPTION_CONTEXT));

			List<Staff> staffList = new ArrayList<Staff>();
			JSONArray values = SyncEngine.getMeetingJSON(activity, exhibitorId);
			// After a single download attempt, a still-missing JSON gives an empty list, which
			// shows the no-staff message.
			if (values == null) {
				SyncEngine.downloadMeetingJSON(activity, exhibitorId);
				values = SyncEngine.getMeetingJSON(activity, exhibitorId);
			}
			if (values == null) {
				return staffList;
			}
			for (int i = 0; i < values.length(); i++) {
				try {
					JSONObject oneStaff = values.getJSONObject(i);
					Staff staff = new Staff();
					staff.attendeeId = oneStaff.getString("attendee_id");
					staff.slots = oneStaff.getJSONArray("meeting_slots");
					// Staff are counted by converted blocks, not raw slots; staff with zero are
					// skipped before any name query is made.
					staff.freeBlocks = MeetingScheduleFragment.convertToMeetingBlock(staff.slots, staff.attendeeId).size();
					if (staff.freeBlocks == 0) {
						continue;
					}
					// Both a missing and an empty name fall through to the persons lookup.
					staff.name = oneStaff.optString("name", null);
					if (staff.name == null || staff.name.length() == 0) {
						QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM persons WHERE attendeeId = ?", new String[] { staff.attendeeId });
						// With no persons row the attendee id is shown as the name, so every row
						// has a title.
						staff.name = c.moveToFirst() ? c.getString(0) : staff.attendeeId;
					}
					staffList.add(staff);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
			return staffList;
		}

		@Override
		protected void onPostExecute(List<Staff> staffList) {
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(new StaffAdapter(staffList));
			lv.setOnItemClickListener(MeetingEmployeeListFragment.this);
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT));
			// The empty view is shown or hidden directly from the list size rather than attached
			// to the ListView.
			empty.setVisibility(staffList.isEmpty() ? View.VISIBLE : View.GONE);
			dismissProgressDialog();
		}
	}

	private class StaffAdapter extends ListRowsAdapter<Staff> {
		StaffAdapter(List<Staff> staffList) {
			super(staffList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; title and caption are set on every call, so no old
			// text stays.
			if (v == null) {
				v = ListUtils.getListLayout(activity);
			}
			Staff staff = rows.get(position);
			((TextView) v.findViewById(R.id.list_complex_title)).setText(staff.name);
			TextView caption = (TextView) v.findViewById(R.id.list_complex_caption);
			// The count comes first, as in "3 available times".
			caption.setText(staff.freeBlocks + " " + SyncEngine.localizeString(activity, "available times", "available times", CAPTION_CONTEXT));
			caption.setVisibility(View.VISIBLE);
			return v;
		}
	}
}
