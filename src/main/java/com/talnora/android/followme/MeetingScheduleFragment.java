/*
 * Lists the future free meeting slots of one staff member and turns a tapped slot into a local
 * meeting request. onActivityCreated reads the arguments and starts LoadBlocksTask. That task
 * parses the slots JSON through convertToMeetingBlock, drops slots that already have a meetings
 * row for this attendee at the same start second, and binds BlockAdapter. onItemClick asks for
 * confirmation; requestMeeting then inserts the meetings and meetingAttendees rows and reruns
 * LoadBlocksTask, so the requested slot disappears. The start time in epoch seconds is what links
 * a block to its request row.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.iabevents.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The free meeting blocks of one exhibitor staff member (arguments "exhibitorserverid",
 * "attendeeId", "name" and the staff member's "meetingSlots" JSON). Tapping a block requests a
 * meeting: a meetings row (status "requested", synced 0) that the user sync sends to the server,
 * with the staff member as its attendee.
 */
public class MeetingScheduleFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "MeetingScheduleFragment";
	private static final String CAPTION_CONTEXT = "Meetings";

	private String exhibitorId;
	private String attendeeId;
	private String staffName;
	private String meetingSlots;

	public MeetingScheduleFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * The slots ({"start", "end"} in epoch seconds) that have not ended yet, as blocks of the given
	 * staff member, earliest first.
	 */
	public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray meetingSlots, String attendeeId) throws JSONException {
		ArrayList<MeetingBlock> blocks = new ArrayList<MeetingBlock>();
		// Read once so that every slot is compared with the same instant.
		long now = System.currentTimeMillis();
		for (int i = 0; i < meetingSlots.length(); i++) {
			JSONObject slot = meetingSlots.getJSONObject(i);
			MeetingBlock block = new MeetingBlock();
			block.attendeeId = attendeeId;
			// Seconds are converted to milliseconds. A slot missing "start" or "end" throws, and
			// the exception leaves the method, so one bad slot yields no blocks at all.
			block.start = new Date(slot.getLong("start") * 1000);
			block.end = new Date(slot.getLong("end") * 1000);
			// A slot that has already started but not yet ended is kept. A zero-length slot (start
			// 100, end 100) or a reversed slot is dropped.
			if (block.end.getTime() > now && block.end.after(block.start)) {
				blocks.add(block);
			}
		}
		// Ordered by start time. Slots with equal starts keep their JSON order because
		// Collections.sort is stable.
		Collections.sort(blocks, new Comparator<MeetingBlock>() {
			@Override
			public int compare(MeetingBlock a, MeetingBlock b) {
				return a.start.compareTo(b.start);
			}
		});
		return blocks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Schedule");
		Bundle args = getArguments();
		if (args != null) {
			exhibitorId = args.getString("exhibitorserverid");
			attendeeId = args.getString("attendeeId");
			staffName = args.getString("name");
			meetingSlots = args.getString("meetingSlots");
		}
		setTimedId(exhibitorId);
		setTimedSubId(attendeeId);
		new LoadBlocksTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every row of BlockAdapter is a MeetingBlock, so the cast holds for any tap.
		final MeetingBlock block = (MeetingBlock) parent.getAdapter().getItem(position);
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Request Meeting", "Request Meeting", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(activity, "requestMeetingConfirm", "Request a meeting at this time?", CAPTION_CONTEXT) + "\n\n" + describe(block))
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null)
				.setPositiveButton(SyncEngine.localizeString(activity, "Request", "Request", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button requests the meeting. Cancel simply closes the
						// dialog.
						requestMeeting(block);
					}
				})
				.create().show();
	}

	private String describe(MeetingBlock block) {
		SimpleDateFormat day = Utils.getDateFormat(activity);
		SimpleDateFormat time = Utils.getTimeFormat(activity);
		// Only the start's day is shown, so a block that crosses midnight shows its end time
		// without the end's date.
		return day.format(block.start) + " " + time.format(block.start) + " - " + time.format(block.end);
	}

	private void requestMeeting(MeetingBlock block) {
		String exhibitorName = null;
		try {
			// The exhibitor name comes from the event database, while the request is written to
			// the user database. If the lookup fails or finds nothing, the name stays null.
			QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { exhibitorId });
			if (c.moveToFirst()) {
				exhibitorName = c.getString(0);
			}
		} catch (Exception ex) {
			FMApplication.handleSilentException(ex);
		}
		// A random id that links the meetings row to its meetingAttendees row and serves as the
		// meeting's serverId.
		String meetingId = UUID.randomUUID().toString();

		ContentValues meeting = new ContentValues();
		meeting.put("serverId", meetingId);
		meeting.put("status", "requested");
		// Falls back to the staff member's name when no exhibitor name was found.
		meeting.put("name", exhibitorName != null ? exhibitorName : staffName);
		// Epoch seconds as text. This is the exact value LoadBlocksTask compares with, and the one
		// the detail page formats.
		meeting.put("date", Long.toString(block.start.getTime() / 1000));
		// Minutes as a double. A 30-minute block is 1800000 ms / 60000.0 = 30.0, and a block with
		// leftover seconds gives a fraction.
		meeting.put("duration", (block.end.getTime() - block.start.getTime()) / 60000.0);
		meeting.put("exhibitorServerId", exhibitorId);
		meeting.put("attendeeId", attendeeId);
		meeting.put("hidden", 0);
		meeting.put("synced", 0);
		UserDatabase.getDatabase(activity).insert("meetings", null, meeting);

		ContentValues attendee = new ContentValues();
		attendee.put("meetingServerId", meetingId);
		attendee.put("attendeeId", attendeeId);
		attendee.put("name", staffName);
		// May be null when the exhibitor lookup failed, in which case the column is stored as
		// NULL.
		attendee.put("company", exhibitorName);
		// staff = 1 puts this attendee first in the detail page's attendee list.
		attendee.put("staff", 1);
		attendee.put("accepted", 0);
		UserDatabase.getDatabase(activity).insert("meetingAttendees", null, attendee);

		UserDatabase.logAction(activity, "Meeting requested", exhibitorId, attendeeId);
		SyncEngine.userInfoUpdated(activity);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "meetingRequestedToast", "Your meeting request has been sent.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
		// Reloads so the slot just requested is filtered out.
		new LoadBlocksTask().execute();
	}

	/**
	 * The blocks of the staff member that the user has not requested yet.
	 */
	private class LoadBlocksTask extends AsyncTask<Void, Void, List<MeetingBlock>> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<MeetingBlock> doInBackground(Void... params) {
			setActionBarTitle(staffName != null ? staffName : SyncEngine.localizeString(activity, "Request Meeting", "Request Meeting", CAPTION_CONTEXT));
			List<MeetingBlock> free = new ArrayList<MeetingBlock>();
			try {
				// Missing slots are treated as an empty array, which shows the empty-list text.
				// Any parse failure is caught below and leaves the list empty.
				for (MeetingBlock block : convertToMeetingBlock(new JSONArray(meetingSlots != null ? meetingSlots : "[]"), attendeeId)) {
					// The match is on attendee and exact start second, whatever the meeting's
					// status. So a declined request still hides its slot, while a request at a
					// different second does not, even if it overlaps.
					if (!UserDatabase.queryHasResults(activity, "SELECT rowid FROM meetings WHERE attendeeId = ? AND date = ?",
							new String[] { attendeeId, Long.toString(block.start.getTime() / 1000) })) {
						free.add(block);
					}
				}
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			}
			return free;
		}

		@Override
		protected void onPostExecute(List<MeetingBlock> blocks) {
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(new BlockAdapter(blocks));
			lv.setOnItemClickListener(MeetingScheduleFragment.this);
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "noMeetingBlocks", "No meeting times are available.", CAPTION_CONTEXT));
			// The empty text is visible only when no block survived the filtering.
			empty.setVisibility(blocks.isEmpty() ? View.VISIBLE : View.GONE);
			dismissProgressDialog();
		}
	}

	private class BlockAdapter extends ListRowsAdapter<MeetingBlock> {
		private final SimpleDateFormat day;
		private final SimpleDateFormat time;

		BlockAdapter(List<MeetingBlock> blocks) {
			super(blocks);
			day = Utils.getDateFormat(activity);
			time = Utils.getTimeFormat(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A new row is inflated only when there is none to recycle. Both texts and the caption
			// visibility are set on every call, so recycled rows never show stale values.
			if (v == null) {
				v = ListUtils.getListLayout(activity);
			}
			MeetingBlock block = rows.get(position);
			TextView title = (TextView) v.findViewById(R.id.list_complex_title);
			TextView caption = (TextView) v.findViewById(R.id.list_complex_caption);
			title.setText(time.format(block.start) + " - " + time.format(block.end));
			caption.setText(day.format(block.start));
			caption.setVisibility(View.VISIBLE);
			return v;
		}
	}
}
