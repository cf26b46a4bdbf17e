/*
 * Builds a meeting attendee's detail page on a background task. The task first looks in the user
 * database's meetingAttendees table. Only if that gives no row does it load a non-deleted Person
 * from the core database. Either source is copied into one six-element array in the fixed order
 * name, title, company, phone, email, pictureUrl, which the template code then reads by index. An
 * exception in either lookup is reported silently and counts as not found. When both fail, the
 * page shows a not-available paragraph in place of the table.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Person;

/**
 * Detail of a meeting attendee (argument "attendeeId"), opened from attendee:// links: name,
 * picture, title, company, phone and email, from the attendee's meetingAttendees row or else the
 * person with that attendee id.
 */
public class MeetingAttendeeDetailFragment extends FMTemplateFragment {
	public static final String TAG = "MeetingAttendeeDetailFragment";
	private static final String CAPTION_CONTEXT = "Meetings";

	public MeetingAttendeeDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Attendee Detail");
		// The id is read once here and held by the task for its queries and for the timed id.
		new InitializeAttendeeDetailTask(getArguments() != null ? getArguments().getString("attendeeId") : null).execute();
	}

	private class InitializeAttendeeDetailTask extends DetailPageTask {
		final String attendeeId;

		InitializeAttendeeDetailTask(String attendeeId) {
			super(MeetingAttendeeDetailFragment.this, CAPTION_CONTEXT);
			this.attendeeId = attendeeId;
		}

		@Override
		protected String doInBackground(Void... params) {
			setTimedId(attendeeId);
			setActionBarTitle(SyncEngine.localizeString(activity, "Attendee", "Attendee", CAPTION_CONTEXT));

			// name, title, company, phone, email, pictureUrl
			String[] values = null;
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ? LIMIT 1", new String[] { attendeeId });
				if (c.moveToFirst()) {
					// The array order follows the SELECT column order; index 5 is the picture URL
					// used first below.
					values = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5) };
				}
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// The fallback runs only when the first lookup gave no row or threw before filling
			// values.
			if (values == null) {
				try {
					// Persons flagged deleted are excluded, so a removed person gives the
					// not-available page.
					Person person = CoreAppsDatabase.getInstance(activity).load(Person.class, "attendeeId = ? AND deleted <> 1", new String[] { attendeeId });
					if (person != null) {
						values = new String[] { person.name, person.title, person.companyName, person.phoneNumber, person.email, person.pictureUrl };
					}
				} catch (Exception ex) {
					FMApplication.handleSilentException(ex);
				}
			}

			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, attendeeId);
			tpl.assign("DETAILTYPE", "attendee");
			if (values == null) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "This attendee is not available.", "This attendee is not available.", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.paragraph");
			} else {
				// The picture is parsed before the title, so it comes first on the page.
				if (hasText(values[5])) {
					parseImage(values[5]);
				}
				parseTitle(values[0]);
				if (hasText(values[1])) {
					parseRow("Title", values[1], null);
				}
				if (hasText(values[2])) {
					parseRow("Company", values[2], null);
				}
				if (hasText(values[3])) {
					parseRow("Phone", values[3], "tel:" + values[3].replaceAll(" ", ""));
				}
				if (hasText(values[4])) {
					parseRow("Email", values[4], "mailto:" + values[4]);
				}
				// The table block is closed only when rows were added; the item is closed in both
				// branches, so the paragraph or the table lands in the section.
				tpl.parse("main.content.section.item.table");
			}
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
