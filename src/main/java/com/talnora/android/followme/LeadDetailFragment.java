package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.Template.Template;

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

	private String leadName() {
		if (lead.firstName == null) {
			return lead.badgeId;
		}
		return (lead.firstName + " " + (lead.lastName != null ? lead.lastName : "")).trim();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (lead == null || !SyncEngine.urlscheme(activity).equals(uri.getScheme())) {
			return false;
		}
		if ("leadSurvey".equals(uri.getHost())) {
			String surveyId = LeadsListFragment.getExhibitorLeadSurvey(activity);
			if (surveyId != null) {
				ArrayList<String> surveys = new ArrayList<String>();
				surveys.add(surveyId);
				Bundle args = new Bundle();
				args.putStringArrayList("surveys", surveys);
				args.putString("type", "lead");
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

	private class InitializeLeadDetailTask extends AsyncTask<Void, Void, String> {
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

		private void parseLink(String text, String url) {
			tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, text, text, CAPTION_CONTEXT));
			tpl.assign("BTNURL", url);
			tpl.assign("BTNCLASS", "");
			tpl.parse("main.content.section.item.link");
			tpl.parse("main.content.section.item");
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "%%Lead%%", "Lead", CAPTION_CONTEXT));
			Bundle args = getArguments();
			try {
				lead = LeadsListFragment.getLead(activity, args != null ? args.getLong("id", -1) : -1, args != null ? args.getString("badgeId") : null);
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
			}

			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, lead != null ? lead.badgeId : null);
			tpl.assign("DETAILTYPE", "lead");
			if (lead == null) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "This %%lead%% is no longer available.", "This lead is no longer available.", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
				tpl.parse("main.content");
				return finishParsingTemplate(tpl);
			}
			setTimedId(lead.badgeId);

			tpl.assign("TEXT", htmlText(leadName()));
			tpl.parse("main.content.section.item.title");
			tpl.parse("main.content.section.item");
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
				parseRow("Phone", lead.phone, "tel:" + lead.phone.replaceAll(" ", ""));
			}
			if (hasText(lead.email)) {
				parseRow("Email", lead.email, "mailto:" + lead.email);
			}
			if (lead.date > 0) {
				SimpleDateFormat format = Utils.getDateTimeFormat(activity);
				parseRow("Scanned", format.format(new Date(lead.date * 1000)), null);
			}
			if (hasText(lead.badgeId)) {
				parseRow("Badge", lead.badgeId, null);
			}
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			String scheme = SyncEngine.urlscheme(activity);
			if (LeadsListFragment.getExhibitorLeadSurvey(activity) != null) {
				parseLink("%%Lead%% Survey", scheme + "://leadSurvey");
			}
			parseLink("Notes", scheme + "://notes");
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
