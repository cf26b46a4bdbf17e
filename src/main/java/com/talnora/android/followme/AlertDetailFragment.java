/*
 * Builds the alert page as HTML in a background task. It loads the alert from the fragment
 * arguments, fills a template section by section and marks an unread alert read. The finished
 * markup goes to the web view in onPostExecute. Every block follows the same order: assign
 * variables, parse the innermost block, then the item, then the section, and main.content last
 * before finishParsingTemplate. If the lookup finds nothing or throws, the page is still built,
 * with a single "no longer available" paragraph.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;

import java.text.SimpleDateFormat;

/**
 * Template detail of one alert (conference, geofenced, beacon or shell). The arguments are the
 * ones AlertConveniences.getAlert(Context, Bundle) reads: "type", "serverid" or "id". Showing an
 * unread alert marks it read and tells the dashboard through "dashboardUpdateNotifications".
 * With "inSidebar" the message-center bar is shown above the page.
 */
public class AlertDetailFragment extends FMTemplateFragment {
	public static final String TAG = "AlertDetailFragment";
	private static final String CAPTION_CONTEXT = "Alerts";

	private MessageCenterNav messageCenterNav;

	public AlertDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Alert Detail");
		// Read before the task starts because onPreExecute uses it to choose between building the
		// message-center bar and hiding it.
		inSidebar = getArguments() != null && getArguments().getBoolean("inSidebar", false);
		new InitializeAlertDetailTask().execute();
	}

	private class InitializeAlertDetailTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			if (inSidebar) {
				messageCenterNav = new MessageCenterNav(AlertDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Alert", "Alert", CAPTION_CONTEXT), false);
			} else {
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
			}
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... nothing) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Alert", "Alert", CAPTION_CONTEXT));

			Alert alert = null;
			try {
				// Any exception from the lookup is reported silently and treated like a missing
				// alert.
				alert = AlertConveniences.getAlert(activity, getArguments());
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}

			// The template is chosen with the alert's serverId when an alert was found, otherwise
			// with null.
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, alert != null ? alert.serverId : null);
			tpl.assign("DETAILTYPE", "alert");

			if (alert == null) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "This alert is no longer available.", "This alert is no longer available.", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
				tpl.parse("main.content");
				return finishParsingTemplate(tpl);
			}

			// Timing is tagged with the alert id only once the alert is known to exist.
			setTimedId(alert.serverId);

			tpl.assign("TEXT", alert.title);
			tpl.parse("main.content.section.item.title");
			tpl.parse("main.content.section.item");

			// The sent time is formatted in the database's time zone rather than the device's.
			if (alert.date != null) {
				SimpleDateFormat format = Utils.getDateTimeFormat(activity);
				format.setTimeZone(FMDatabase.getTimeZone(activity));
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Sent", "Sent", CAPTION_CONTEXT));
				tpl.assign("VALUE", format.format(alert.date));
				tpl.parse("main.content.section.item.table.table_row");
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
			}
			// Assigned after the title and date items are parsed and before the section, so both
			// items land in one "header" section.
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");

			if (alert.description != null && alert.description.length() > 0) {
				tpl.assign("SECTIONCLASS", "section-about");
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, alert.description, 2));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			// An alert sent on behalf of an exhibitor links to that exhibitor.
			if (alert instanceof UserAlert && ((UserAlert) alert).fromExhibitorId != null && ((UserAlert) alert).fromExhibitorId.length() > 0) {
				// Cleared so the link section does not keep the "section-about" class assigned for
				// the description.
				tpl.assign("SECTIONCLASS", "");
				tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ((UserAlert) alert).fromExhibitorId);
				tpl.assign("BTNCLASS", "exhibitor");
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "View %%Exhibitor%%", "View %%Exhibitor%%", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			tpl.parse("main.content");

			// Only unread alerts are marked and announced, so reopening a read alert sends no
			// broadcast. The intent carries the alert's serverId and its type from getAlertType.
			if (!alert.read) {
				alert.markAsRead(activity);
				Intent intent = new Intent("dashboardUpdateNotifications");
				intent.putExtra("alert", alert.serverId);
				intent.putExtra("alertType", AlertConveniences.getAlertType(alert));
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}

			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// The page is only loaded while a web view exists.
			if (webView != null) {
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
