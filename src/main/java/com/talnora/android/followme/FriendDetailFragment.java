/*
 * Builds the friend's detail page as HTML from the theme template on a background DetailPageTask.
 * onActivityCreated reads the id and starts InitializeFriendDetailTask. Its doInBackground reads
 * the friends row and the matching Person, then fills template blocks from the inside out: rows,
 * table, item, section and finally main.content. Links on the page carry the app's URL scheme and
 * come back through overrideUrl. That method opens NotesFragment or asks for confirmation before
 * removing the friend. friendName is shared state: the task writes it and the notes link reads it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Person;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Detail of one friend (argument "id", the friend's attendee id = friends.serverId): name, the
 * matching person's title, company and contact details, the Facebook and LinkedIn profiles and,
 * when the friend shares it, the friend's schedule. Links open the friend's notes and remove the
 * friend. Removing deletes the friend on this device only and sends "friendUpdated".
 */
public class FriendDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "FriendDetailFragment";
	private static final String CAPTION_CONTEXT = "Friends";

	private String friendId;
	/**
	 * Set only by the background task, and only when the friends row exists. It is passed on as
	 * "linkedName" when notes are opened.
	 */
	private String friendName;

	public FriendDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Friend Detail");
		setURLListener(this);
		friendId = getArguments() != null ? getArguments().getString("id") : null;
		setTimedId(friendId);
		new InitializeFriendDetailTask().execute();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// A URL with any other scheme returns false, leaving it to the caller.
		if (!SyncEngine.urlscheme(activity).equals(uri.getScheme())) {
			return false;
		}
		if ("notes".equals(uri.getHost())) {
			TimedFragment f = new NotesFragment();
			Bundle args = new Bundle();
			args.putString("linkedId", friendId);
			args.putString("linkedName", friendName);
			args.putString("type", "friend");
			f.setArguments(args);
			// Notes are opened on top of the current fragment, linked to this friend with type
			// "friend".
			addFragment(getCurrentFragment(), f);
			return true;
		} else if ("removeFriend".equals(uri.getHost())) {
			confirmRemove();
			return true;
		}
		return false;
	}

	private void confirmRemove() {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Remove Friend", "Remove Friend", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(activity, "removeFriendMessage", "Remove this friend from your friends list?", CAPTION_CONTEXT))
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null)
				.setPositiveButton(SyncEngine.localizeString(activity, "Remove", "Remove", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The friend's schedule rows are keyed by friendId and the friend row by
						// serverId; both hold the same id.
						UserDatabase.getDatabase(activity).execSQL("DELETE FROM friendScheduleItems WHERE friendId = ?", new String[] { friendId });
						UserDatabase.getDatabase(activity).execSQL("DELETE FROM friends WHERE serverId = ?", new String[] { friendId });
						UserDatabase.logAction(activity, "Friend removed", friendId);
						FMPanesActivity.onFriendRemoved(activity, friendId);
						// Closes this detail page, since the friend it shows is gone.
						popLastFragment();
					}
				})
				.create().show();
	}

	private class InitializeFriendDetailTask extends DetailPageTask {
		InitializeFriendDetailTask() {
			super(FriendDetailFragment.this, CAPTION_CONTEXT);
		}

		private String webLink(String link) {
			return link.startsWith("http://") || link.startsWith("https://") ? link : "http://" + link;
		}

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Friend", "Friend", CAPTION_CONTEXT));
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, friendId);
			tpl.assign("DETAILTYPE", "friend");

			boolean found = false;
			boolean shareSchedule = false;
			String facebook = null;
			String linkedin = null;
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName, shareSchedule, facebookProfile, linkedinProfile FROM friends WHERE serverId = ?", new String[] { friendId });
				if (c.moveToFirst()) {
					found = true;
					// Null name parts become empty strings, and trim drops the extra space. A
					// first name of "Ann" with a null last name gives "Ann".
					friendName = ((c.isNull(0) ? "" : c.getString(0)) + " " + (c.isNull(1) ? "" : c.getString(1))).trim();
					// Only the value 1 counts as sharing; any other value hides the schedule.
					shareSchedule = c.getInt(2) == 1;
					facebook = c.getString(3);
					linkedin = c.getString(4);
				}
			} catch (Exception ex) {
				// A failed query is swallowed and leaves found false, so it ends in the same "no
				// longer available" page as a missing row.
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// Returns before any detail rows are parsed.
			if (!found) {
				return notAvailablePage(localize("This friend is no longer available."));
			}

			Person person = null;
			try {
				// The person is matched by attendeeId equal to the friend id, skipping rows marked
				// deleted. A load failure leaves person null, and only data from the friends table
				// is shown.
				person = CoreAppsDatabase.getInstance(activity).load(Person.class, "attendeeId = ? AND deleted <> 1", new String[] { friendId });
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			}

			if (person != null && hasText(person.pictureUrl)) {
				parseImage(person.pictureUrl);
			}

			parseTitle(friendName);

			if (person != null) {
				if (hasText(person.title)) {
					parseRow("Title", person.title, null);
				}
				if (hasText(person.companyName)) {
					parseRow("Company", person.companyName, null);
				}
				if (hasText(person.phoneNumber)) {
					// Spaces are removed for the dial link, so "+1 555 0100" links to
					// "tel:+15550100" but still displays with its spaces.
					parseRow("Phone", person.phoneNumber, "tel:" + person.phoneNumber.replaceAll(" ", ""));
				}
				if (hasText(person.email)) {
					parseRow("Email", person.email, "mailto:" + person.email);
				}
			}
			if (hasText(facebook)) {
				parseRow("Facebook", facebook, webLink(facebook));
			}
			if (hasText(linkedin)) {
				parseRow("LinkedIn", linkedin, webLink(linkedin));
			}
			// Rows are parsed before the table, and the table before the item, so each enclosing
			// block takes in what was parsed inside it.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			// These hosts, "notes" and "removeFriend", are the ones overrideUrl handles.
			parseLink("Notes", SyncEngine.urlscheme(activity) + "://notes");
			parseLink("Remove Friend", SyncEngine.urlscheme(activity) + "://removeFriend");
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");

			// The schedule section is added only when the friend shares their schedule.
			if (shareSchedule) {
				parseSchedule();
			}

			tpl.parse("main.content");
			// Closes the last block; finishParsingTemplate turns the filled template into the page
			// string that the task returns.
			return finishParsingTemplate(tpl);
		}

		/**
		 * The friend's shared schedule, one row per item: the start as name, the item and its
		 * location as value.
		 */
		private void parseSchedule() {
			// Date format taken from Utils.getDateTimeFormat, used to label each schedule row's
			// start.
			SimpleDateFormat format = Utils.getDateTimeFormat(activity);
			Cursor c = null;
			boolean any = false;
			try {
				// Skips rows flagged in either deletion column and treats NULL as not deleted.
				// Rows come in date order.
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, date, location FROM friendScheduleItems WHERE friendId = ? AND (deleted IS NULL OR deleted = 0) AND (isDeleted IS NULL OR isDeleted = 0) ORDER BY date", new String[] { friendId });
				while (c.moveToNext()) {
					String item = c.isNull(0) ? "" : c.getString(0);
					// The location is appended only when it is non-empty, so "Keynote" with "Hall
					// A" shows as "Keynote (Hall A)".
					if (!c.isNull(2) && c.getString(2).length() > 0) {
						item += " (" + c.getString(2) + ")";
					}
					// The date column holds seconds as a floating-point number and is scaled to
					// milliseconds; 1700000000.5 becomes 1700000000500.
					tpl.assign("NAME", htmlText(format.format(new Date((long) (c.getDouble(1) * 1000)))));
					tpl.assign("VALUE", htmlText(item));
					tpl.parse("main.content.section.item.table.table_row");
					// Records that at least one row was emitted. An empty schedule adds no heading
					// and no section.
					any = true;
				}
			} catch (Exception ex) {
				// If the query fails partway, the rows already parsed are kept, and the section is
				// still emitted when any is true.
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (any) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Schedule", "Schedule", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.assign("SECTIONCLASS", "section-schedule");
				tpl.parse("main.content.section");
			}
		}
	}
}
