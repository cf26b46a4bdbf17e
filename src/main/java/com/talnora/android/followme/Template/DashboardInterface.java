/*
 * Passes dashboard state from Java to the page by building one JavaScript call per method,
 * prefixing it with "Dashboard." and handing it to executeUiJavascript. That method queues the
 * call until setTemplateLoaded and then runs it on the UI thread. String arguments go through
 * escapeParameter, so each arrives as a quoted literal, with null as an empty string. Booleans and
 * ints are concatenated as bare literals.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Forwards the dashboard's live data (notification counts, upcoming schedule item, ad banner, sync
 * banner) to the page's Dashboard script. Calls may come from any thread and are queued until the
 * page is loaded.
 */
public class DashboardInterface extends TemplateInterface {

	/**
	 * Both the activity and the WebView must be set for queued script to run, because
	 * runJavascript drops it when either is null.
	 */
	public DashboardInterface(Activity activity, WebView webView) {
		this.activity = activity;
		setWebview(webView);
	}

	public void showAlertsNotifications(boolean show) {
		call("showAlertsNotifications(" + show + ")");
	}

	public void setBadgeCount(String kind, int count) {
		// For example, setBadgeCount("alerts", 3) runs Dashboard.setBadgeCount("alerts", 3).
		call("setBadgeCount(" + escapeParameter(kind) + ", " + count + ")");
	}

	public void setCurrentAlert(String url, String title, String info, int unread) {
		call("setCurrentAlert(" + escapeParameter(url) + ", " + escapeParameter(title) + ", " + escapeParameter(info) + ", " + unread + ")");
	}

	public void showMessageNotifications(boolean show) {
		call("showMessageNotifications(" + show + ")");
	}

	public void setMessageCount(String url, int count) {
		call("setMessageCount(" + escapeParameter(url) + ", " + count + ")");
	}

	public void showScheduleNotifications(boolean show) {
		call("showScheduleNotifications(" + show + ")");
	}

	public void setUpcomingSchedule(String url, String title, String info) {
		call("setUpcomingSchedule(" + escapeParameter(url) + ", " + escapeParameter(title) + ", " + escapeParameter(info) + ")");
	}

	public void showFriendRequests(boolean show) {
		call("showFriendRequests(" + show + ")");
	}

	public void setFriendRequestCount(String url, int count) {
		call("setFriendRequestCount(" + escapeParameter(url) + ", " + count + ")");
	}

	public void showAds(boolean show) {
		call("showAds(" + show + ")");
	}

	public void changeAd(String imageUrl, String clickUrl) {
		call("changeAd(" + escapeParameter(imageUrl) + ", " + escapeParameter(clickUrl) + ")");
	}

	public void showSyncBanner(boolean show, String message, String callbackUrl) {
		call("showSyncBanner(" + show + ", " + escapeParameter(message) + ", " + escapeParameter(callbackUrl) + ")");
	}

	private void call(String function) {
		// Passing the stored activity keeps it as the target; a null activity leaves the current
		// one in place.
		executeUiJavascript(activity, "Dashboard." + function);
	}
}
