package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.Template.Template;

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
		new InitializeAttendeeDetailTask().execute(getArguments() != null ? getArguments().getString("attendeeId") : null);
	}

	private class InitializeAttendeeDetailTask extends AsyncTask<String, Void, String> {
		Template tpl;

		private boolean hasText(String text) {
			return text != null && text.trim().length() > 0;
		}

		private String htmlText(String text) {
			return text == null ? "" : TextUtils.htmlEncode(text);
		}

		private void parseRow(String label, String value, String url) {
			tpl.assign("NAME", SyncEngine.localizeString(activity, label, label, CAPTION_CONTEXT));
			tpl.assign("VALUE", htmlText(value));
			if (url != null) {
				tpl.assign("BTNURL", htmlText(url));
				tpl.parse("main.content.section.item.table.link_table_row");
			} else {
				tpl.parse("main.content.section.item.table.table_row");
			}
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			String attendeeId = params[0];
			setTimedId(attendeeId);
			setActionBarTitle(SyncEngine.localizeString(activity, "Attendee", "Attendee", CAPTION_CONTEXT));

			// name, title, company, phone, email, pictureUrl
			String[] values = null;
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ? LIMIT 1", new String[] { attendeeId });
				if (c.moveToFirst()) {
					values = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5) };
				}
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (values == null) {
				try {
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
				if (hasText(values[5])) {
					Uri local = ImageCaching.localURLForURL(activity, values[5], false);
					if (local != null) {
						tpl.assign("IMAGEURL", local.toString());
					} else {
						tpl.assign("IMAGEURL", htmlText(values[5]));
						ImageCaching.cacheURL(activity, values[5], null);
					}
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}
				tpl.assign("TEXT", htmlText(values[0]));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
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
				tpl.parse("main.content.section.item.table");
			}
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			if (webView != null) {
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
