/*
 * Builds a lead's detail page on a background task and handles taps on its links. The task loads
 * the lead through LeadsListFragment from the "id" or "badgeId" argument. It then fills the
 * template with the name, a status row for pending leads, contact and scan rows, and survey and
 * notes links. The loaded lead is kept in a field that overrideUrl reads later, so a tap before
 * loading finishes, or after a failed load, is left unhandled. Links in the app's own scheme with
 * host leadSurvey or notes push SurveyFragment or NotesFragment over the current fragment.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Lead;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Detail of one scanned lead, given by "id" (leads rowid) or "badgeId". A lead without a first
 * name is still pending and shows its badge id. Links open the exhibitor's lead survey for the
 * lead and the lead's notes.
 */
public class LeadDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "LeadDetailFragment";
	private static final String CAPTION_CONTEXT = "Leads";

	/**
	 * Null until the task loads it, and it stays null when the lookup finds nothing or throws;
	 * overrideUrl checks it before it calls leadName.
	 */
	private Lead lead;

	public LeadDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Lead Detail");
		setURLListener(this);
		new InitializeLeadDetailTask().execute();
	}

	/**
	 * The last name is optional, and trim removes the space it would leave: first "Ann" with a
	 * null last name gives "Ann", not "Ann ".
	 */
	private String leadName() {
		if (lead.firstName == null) {
			return lead.badgeId;
		}
		return (lead.firstName + " " + (lead.lastName != null ? lead.lastName : "")).trim();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Links in other schemes, such as the tel: and mailto: rows, return false here and are not
		// handled by this method.
		if (lead == null || !SyncEngine.urlscheme(activity).equals(uri.getScheme())) {
			return false;
		}
		if ("leadSurvey".equals(uri.getHost())) {
			String surveyId = LeadsListFragment.getExhibitorLeadSurvey(activity);
			// With no survey configured the tap is still consumed by returning true, but nothing
			// opens.
			if (surveyId != null) {
				ArrayList<String> surveys = new ArrayList<String>();
				surveys.add(surveyId);
				Bundle args = new Bundle();
				args.putStringArrayList("surveys", surveys);
				args.putString("type", "lead");
				// The survey is keyed by the lead's rowid, while the notes below are keyed by its
				// badge id.
				args.putLong("leadId", lead.rowId);
				TimedFragment f = new SurveyFragment();
				f.setArguments(args);
				addFragment(getCurrentFragment(), f);
			}
			return true;
		} else if ("notes".equals(uri.getHost())) {
			Bundle args = new Bundle();
			args.putString("type", "lead");
			args.putString("linkedId", lead.badgeId);
			args.putString("linkedName", leadName());
			TimedFragment f = new NotesFragment();
			f.setArguments(args);
			addFragment(getCurrentFragment(), f);
			return true;
		}
		return false;
	}

	private class InitializeLeadDetailTask extends DetailPageTask {
		InitializeLeadDetailTask() {
			super(LeadDetailFragment.this, CAPTION_CONTEXT);
		}

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "%%Lead%%", "Lead", CAPTION_CONTEXT));
			Bundle args = getArguments();
			try {
				// Missing arguments become id -1 and badgeId null. Any exception is reported
				// silently and leaves lead null, which gives the not-available page below.
				lead = LeadsListFragment.getLead(activity, args != null ? args.getLong("id", -1) : -1, args != null ? args.getString("badgeId") : null);
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			}

			// The template is fetched before the null check so that the not-available page uses
			// the same Leads template.
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, lead != null ? lead.badgeId : null);
			tpl.assign("DETAILTYPE", "lead");
			if (lead == null) {
				return notAvailablePage(SyncEngine.localizeString(activity, "This %%lead%% is no longer available.", "This lead is no longer available.", CAPTION_CONTEXT));
			}
			setTimedId(lead.badgeId);

			parseTitle(leadName());
			// A null first name marks a lead still pending, so a status row explains why the title
			// shows the badge id.
			if (lead.firstName == null) {
				parseRow("Status", SyncEngine.localizeString(activity, "Pending..."), null);
			}
			if (hasText(lead.title)) {
				parseRow("Title", lead.title, null);
			}
			if (hasText(lead.company)) {
				parseRow("Company", lead.company, null);
			}
			if (hasText(lead.phone)) {
				// Spaces are removed only from the link, not the shown text: "555 0100" becomes
				// "tel:5550100".
				parseRow("Phone", lead.phone, "tel:" + lead.phone.replaceAll(" ", ""));
			}
			if (hasText(lead.email)) {
				parseRow("Email", lead.email, "mailto:" + lead.email);
			}
			if (lead.date > 0) {
				SimpleDateFormat format = Utils.getDateTimeFormat(activity);
				// The stored date is in seconds and Date takes milliseconds, hence the factor of
				// 1000; zero or less means no scan time and skips the row.
				parseRow("Scanned", format.format(new Date(lead.date * 1000)), null);
			}
			if (hasText(lead.badgeId)) {
				parseRow("Badge", lead.badgeId, null);
			}
			// Blocks are parsed from the innermost outwards, so the table is closed into its item
			// before the links section is built.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			String scheme = SyncEngine.urlscheme(activity);
			// The survey link appears under the same condition overrideUrl checks before it opens
			// a survey.
			if (LeadsListFragment.getExhibitorLeadSurvey(activity) != null) {
				parseLink("%%Lead%% Survey", scheme + "://leadSurvey");
			}
			parseLink("Notes", scheme + "://notes");
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
