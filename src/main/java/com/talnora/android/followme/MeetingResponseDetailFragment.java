/*
 * Builds the detail page of one meeting as an HTML template and handles the links tapped in it.
 * onActivityCreated reads the meeting id and starts InitializeMeetingDetailTask, which reads the
 * meetings, meetingAttendees and meetingComments tables and parses one template block per section.
 * overrideUrl catches links in the app's own scheme and either records an answer through respond()
 * or opens NotesFragment. respond writes to the database and then runs the task again, so the page
 * rebuilds with the new status. meetingId is shared by all of these; meetingName is set by the
 * task and read when the notes link is followed.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Detail of one meeting of the user (argument "meetingid", meetings.serverId): time, place,
 * topic, status, the attendees (each an attendee:// link) and the comments. Accept and Decline
 * write a meetingResponses row for the sync to send and set the meeting's status; the notes link
 * opens the meeting's notes.
 */
public class MeetingResponseDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	/**
	 * Registered as fragmentTag in the constructor.
	 */
	public static final String TAG = "MeetingResponseDetailFragment";
	private static final String CAPTION_CONTEXT = "Meetings";

	private String meetingId;
	private String meetingName;

	public MeetingResponseDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Detail");
		setURLListener(this);
		// Stays null when the fragment was created without arguments.
		meetingId = getArguments() != null ? getArguments().getString("meetingid") : null;
		setTimedId(meetingId);
		new InitializeMeetingDetailTask().execute();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!SyncEngine.urlscheme(activity).equals(uri.getScheme())) {
			return false;
		}
		if ("meetingResponse".equals(uri.getHost())) {
			// Only response=1 accepts. Any other value, or a missing parameter, counts as a
			// decline.
			respond("1".equals(uri.getQueryParameter("response")));
			return true;
		} else if ("meetingNote".equals(uri.getHost())) {
			// meetingName is only set once the detail task has read the meeting row, so it is null
			// if this link is followed before the first load finishes.
			TimedFragment f = new NotesFragment();
			Bundle args = new Bundle();
			args.putString("linkedId", meetingId);
			args.putString("linkedName", meetingName);
			args.putString("type", "meeting");
			f.setArguments(args);
			addFragment(getCurrentFragment(), f);
			return true;
		}
		return false;
	}

	private void respond(boolean accept) {
		// Epoch seconds, the same unit formatDate expects when it multiplies by 1000.
		String now = Long.toString(new Date().getTime() / 1000);
		// synced 0 marks the row as not yet sent. The comment column is always empty because the
		// page has no comment input.
		UserDatabase.getDatabase(activity).execSQL("INSERT INTO meetingResponses (meetingId, response, comment, date, synced) VALUES (?, ?, '', ?, 0)",
				new String[] { meetingId, accept ? "1" : "0", now });
		// Sets the local status at once so the rebuilt page shows "accepted" or "declined" before
		// any sync runs.
		UserDatabase.getDatabase(activity).execSQL("UPDATE meetings SET status = ? WHERE serverId = ?", new String[] { accept ? "accepted" : "declined", meetingId });
		UserDatabase.logAction(activity, accept ? "Meeting accepted" : "Meeting declined", meetingId);
		SyncEngine.userInfoUpdated(activity);
		// Rebuilds the whole page, so the Status row picks up the status written above.
		new InitializeMeetingDetailTask().execute();
	}

	private class InitializeMeetingDetailTask extends DetailPageTask {
		InitializeMeetingDetailTask() {
			super(MeetingResponseDetailFragment.this, CAPTION_CONTEXT);
		}

		/** Dates are stored as epoch seconds; other text is shown as it is. */
		private String formatDate(SimpleDateFormat format, String date) {
			try {
				// Fractions are accepted: "1.5" becomes 1500 ms. Non-numeric text or null makes
				// the parse throw, and the raw value is returned unchanged.
				return format.format(new Date((long) (Double.parseDouble(date) * 1000)));
			} catch (Exception e) {
				return date;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT));
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, meetingId);
			tpl.assign("DETAILTYPE", "meeting");
			SimpleDateFormat format = Utils.getDateTimeFormat(activity);

			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, date, duration, location, topic, notes, status FROM meetings WHERE serverId = ?", new String[] { meetingId });
				// If no row matches, only the not-available page is returned and none of the
				// sections below are built.
				if (!c.moveToFirst()) {
					return notAvailablePage(localize("This meeting is no longer available."));
				}
				meetingName = c.getString(0);
				// An empty or missing name falls back to the localized word "Meeting".
				parseTitle(hasText(meetingName) ? meetingName : localize("Meeting"));
				if (hasText(c.getString(1))) {
					parseRow("Date", formatDate(format, c.getString(1)), null);
				}
				// The NULL check runs first so that a missing duration is not read as 0. Zero and
				// negative durations are skipped as well.
				if (!c.isNull(2) && c.getInt(2) > 0) {
					parseRow("Duration", Utils.getDurationAsString(activity, c.getInt(2)), null);
				}
				if (hasText(c.getString(3))) {
					parseRow("Location", c.getString(3), null);
				}
				if (hasText(c.getString(4))) {
					parseRow("Topic", c.getString(4), null);
				}
				if (hasText(c.getString(6))) {
					// The stored status (for example "accepted") is used both as the localization
					// key and as its default text.
					parseRow("Status", SyncEngine.localizeString(activity, c.getString(6), c.getString(6), CAPTION_CONTEXT), null);
				}
				// Notes are shown after Status even though the query returns them before it.
				if (hasText(c.getString(5))) {
					parseRow("Notes", c.getString(5), null);
				}
				// The table block is parsed once, after all its rows, then wrapped into its item.
				// Template blocks close from the inside out.
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}

			String scheme = SyncEngine.urlscheme(activity);
			// These URLs are the ones overrideUrl recognises. For meetingNote it ignores the
			// meetingid parameter and uses the meetingId field instead.
			parseLink("Accept", scheme + "://meetingResponse?response=1");
			parseLink("Decline", scheme + "://meetingResponse?response=0");
			parseLink("Notes", scheme + "://meetingNote?meetingid=" + Uri.encode(meetingId));
			// SECTIONCLASS is assigned just before each section parse, so it styles only that
			// section.
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");

			// Attendees
			boolean any = false;
			try {
				// Staff come first (staff DESC), then everyone else sorted by name.
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT attendeeId, name, title, company, accepted, staff FROM meetingAttendees WHERE meetingServerId = ? ORDER BY staff DESC, name", new String[] { meetingId });
				while (c.moveToNext()) {
					tpl.assign("ITEMID", htmlText(c.getString(0)));
					tpl.assign("ITEMURL", "attendee://" + Uri.encode(c.getString(0)));
					// Only accepted = 1 gets the "accepted" class. Any other value clears the
					// class that the previous row assigned.
					tpl.assign("ITEMCLASS", c.getInt(4) == 1 ? "accepted" : "");
					tpl.assign("LINEONE", htmlText(c.getString(1)));
					tpl.parse("main.content.section.item.list.list_item.lineone");
					String company = hasText(c.getString(3)) ? c.getString(3) : "";
					// Title "Lead" with company "Sales" gives "Lead, Sales". A company alone gives
					// "Sales", a title alone gives "Lead", and neither gives "", which skips the
					// linetwo block.
					String line = hasText(c.getString(2)) ? c.getString(2) + (company.length() > 0 ? ", " + company : "") : company;
					if (line.length() > 0) {
						tpl.assign("LINETWO", htmlText(line));
						tpl.parse("main.content.section.item.list.list_item.linetwo");
					}
					// Each list item is parsed after its line blocks so that it contains them.
					tpl.parse("main.content.section.item.list.list_item");
					any = true;
				}
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (any) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Attendees", "Attendees", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.assign("SECTIONCLASS", "section-attendees");
				tpl.parse("main.content.section");
			}

			// Comments
			any = false;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT date, text FROM meetingComments WHERE meetingServerId = ? ORDER BY date", new String[] { meetingId });
				while (c.moveToNext()) {
					// The comment date is formatted like the meeting date. An empty date leaves
					// the name cell blank.
					tpl.assign("NAME", htmlText(hasText(c.getString(0)) ? formatDate(format, c.getString(0)) : ""));
					tpl.assign("VALUE", htmlText(c.getString(1)));
					tpl.parse("main.content.section.item.table.table_row");
					any = true;
				}
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (any) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Comments", "Comments", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.assign("SECTIONCLASS", "section-comments");
				tpl.parse("main.content.section");
			}

			// Closes the content that all the sections were parsed into, before the finished page
			// is produced.
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
