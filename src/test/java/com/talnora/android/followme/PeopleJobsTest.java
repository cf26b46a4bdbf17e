/*
 * Robolectric tests for people, friends, alerts, news, posts, social tabs, photos, the profile,
 * notes and search, driven through AppDriver. setUp only creates the driver and each test calls
 * start() itself, so a test can first insert rows on the server with server.exec before the app
 * starts. start() skips the first tip through its web view's link and answers the profile
 * reminder, leaving the dashboard. Helpers fill the profile form, hand the photo picker's result
 * straight to the activity and read server endpoints over HTTP to check what reached the server.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.NewsItem;
import com.talnora.android.followme.iabevents.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Attendees and friends, the message center, news, Twitter, social, photos, the profile, My Notes and the search. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		// Only constructed here; each test starts it through start(), after any server setup.
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Starts the app, answers its first tip with "Don't show tips" and the profile reminder that
	 * follows with "Not Now".
	 */
	private void start() {
		app.start();
		// Waits until something covers the activity's decor view, which is the first tip.
		assertTrue(app.waitFor(() -> app.topView() != app.top().getWindow().getDecorView(), 10));
		WebView tip = (WebView) app.topView().findViewById(R.id.webview);
		// The tip is a web view; calling its client's shouldOverrideUrlLoading with the skip-help
		// link acts as tapping that link in the page.
		Shadows.shadowOf(tip).getWebViewClient().shouldOverrideUrlLoading(tip, "followme://skipHelp");
		// The profile reminder follows the tip and must be answered before the dashboard is free.
		assertTrue(app.describe(), dialogShows("Not Now"));
		app.tap("Not Now");
	}

	/** From the dashboard: fills the profile form's fields in form order and taps Save. */
	private void saveProfile(String... values) {
		app.openLink("followme://profile");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof MyProfileFragment, 10));
		LinearLayout fields = (LinearLayout) app.topFragment().getView().findViewById(R.id.profileFields);
		// Each field is preceded by its label, so value i goes into child 2*i+1: the first value
		// into child 1, the fourth into child 7.
		for (int i = 0; i < values.length; i++) {
			((EditText) fields.getChildAt(2 * i + 1)).setText(values[i]);
		}
		// Save is tapped whether or not every field was given, so tests can also check a refused
		// save.
		app.tap("Save");
	}

	/** The picker's answer to the photos screen's request: a small picture chosen. */
	private void choosePicture() throws Exception {
		// A 40 by 30 PNG is written to the cache directory and then delivered to the activity's
		// onActivityResult with the photos request code and RESULT_OK, as a picker would answer.
		File picture = new File(app.app.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		((FMPanesActivity) app.top()).onActivityResult(FMPanesActivity.RequestCodes.PHOTOS_CHOOSE_PICTURE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	private String get(String path) throws Exception {
		// Reads a path on the test server as UTF-8 text; try-with-resources closes the stream.
		try (InputStream in = new URL(app.server.baseUrl() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private ListView list() {
		// The list of whatever fragment is on top, looked up anew on each call.
		return (ListView) app.topFragment().getView().findViewById(android.R.id.list);
	}

	private boolean dialogShows(String text) {
		// Polls the topmost view's texts, which include a dialog when one is shown.
		return app.waitFor(() -> app.texts(app.topView()).contains(text), 20);
	}

	@Test
	public void attendeesListOpensAPersonsDetail() {
		start();
		app.openLink("followme://people");
		app.tap("All Attendees");
		// The attendee list is on top once the name shows.
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Lena Ortiz"), 10));
		app.tap("Lena Ortiz");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof PersonDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("Sales Lead"), 10));
		assertTrue(app.webHtml(app.topFragment().getView()).contains("Acme Media"));
	}

	@Test
	public void friendRequestReachesTheFriendThroughTheServer() throws Exception {
		start();
		// A friend request needs a filled profile, so one is saved first.
		saveProfile("Kim", "Lee", "kim@example.com");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() == app.dashboard(), 10));
		app.openLink("followme://person?person=1002");
		assertTrue(app.describe(), app.waitFor(() -> app.webHtml(app.topFragment().getView()).contains("Lena Ortiz"), 10));
		app.openLink("followme://friendRequest");
		assertTrue(app.describe(), dialogShows("A friend request has been successfully sent."));

		// The server's user data for attendee 1002 lists pending friend requests; this one carries
		// the sender's first name and the app's fmid as attendee id.
		JSONArray requests = new JSONObject(get("/iabevents/user?fmid=1002")).getJSONObject("tables").getJSONArray("friendRequests");
		assertEquals(1, requests.length());
		assertEquals("Kim", requests.getJSONObject(0).getString("firstName"));
		assertEquals(SyncEngine.getFmid(app.app), requests.getJSONObject(0).getString("attendeeId"));

		// After the dialog closes, a second request to the same attendee is refused as already
		// pending.
		app.tap("Ok");
		app.openLink("followme://friendRequest");
		assertTrue(app.describe(), dialogShows("A friend request to this attendee is already pending."));
	}

	@Test
	public void friendRequestWithoutAProfileAsksForOneAndSendsNothing() throws Exception {
		start();
		app.openLink("followme://person?person=1002");
		assertTrue(app.describe(), app.waitFor(() -> app.webHtml(app.topFragment().getView()).contains("Lena Ortiz"), 10));
		app.openLink("followme://friendRequest");
		assertTrue(app.describe(), dialogShows("You must fill our your profile before you can use the friends feature within this application."));
		// The server has no tables at all for that attendee, so nothing was sent.
		assertEquals(0, new JSONObject(get("/iabevents/user?fmid=1002")).getJSONObject("tables").length());
	}

	@Test
	public void acceptedFriendRequestMakesFriendsAndIsNoLongerListed() throws Exception {
		start();
		app.openLink("followme://sync");
		// A first sync gives the app its fmid, which the server-side request below needs as the
		// receiving id.
		assertTrue(app.waitFor(() -> SyncEngine.getFmid(app.app) != null, 20));
		// Alex Rivera asks from his own device.
		get("/iabevents/friends/request?myid=1001&theirid=" + SyncEngine.getFmid(app.app));
		// A second sync brings that request into the local friendRequests table.
		app.openLink("followme://sync");
		assertTrue(app.waitFor(() -> UserDatabase.queryHasResults(app.app, "SELECT rowid FROM friendRequests", null), 20));

		app.openLink("followme://friends");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Alex Rivera"), 10));
		app.tap("Alex Rivera");
		app.tap("Accept");
		assertTrue(app.waitFor(() -> UserDatabase.queryHasResults(app.app, "SELECT rowid FROM friends WHERE serverId = ?", new String[] { "1001" }), 20));
		// A fixed wait on a condition that never holds gives the list time to refresh, because the
		// absence checks below cannot be polled for.
		app.waitFor(() -> false, 3);
		assertFalse(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM friendRequests", null));
		assertFalse(app.describe(), app.texts(app.topView()).contains("Alex Rivera"));

		app.back();
		// Back first, then the friend's page opens by the accepted id.
		app.openLink("followme://friend?id=1001");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof FriendDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("Marketing Director"), 10));
	}

	@Test
	public void alertsListTheShowsAlertsAndAnOpenedAlertIsRead() {
		start();
		app.openLink("followme://alerts");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Keynote starts soon"), 10));
		// The alert is unread before it is opened and read after.
		assertFalse(AlertConveniences.getConferenceAlert(app.app, "AL1").read);
		app.tap("Keynote starts soon");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof AlertDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("The opening keynote starts in Ballroom A."), 10));
		assertTrue(AlertConveniences.getConferenceAlert(app.app, "AL1").read);
	}

	@Test
	public void aBeaconAlertTriggeredTwiceIsListedTwiceEachTime() {
		// A beacon alert is added on the server before the app starts.
		app.server.exec("iabevents", "INSERT INTO beaconAlerts (serverId, decryptKey, encryptedAsJson, version)"
				+ " VALUES ('BA1', '', '{\"subject\": \"Demo at booth 101\", \"message\": \"Starts now.\"}', {VERSION})");
		start();
		long now = System.currentTimeMillis();
		// Two triggers of that alert, a minute apart, go straight into the user database.
		UserDatabase.getDatabase(app.app).execSQL("INSERT INTO triggeredBeaconAlerts (triggerDate, serverId, read) VALUES (?, 'BA1', 0), (?, 'BA1', 0)",
				new String[] { Long.toString(now - 60000), Long.toString(now) });
		// Listing twice must show both triggers each time, so opening the list neither merges nor
		// consumes them.
		for (int i = 0; i < 2; i++) {
			app.openLink("followme://alerts");
			assertTrue(app.describe(), app.waitFor(() -> Collections.frequency(app.texts(app.topView()), "Demo at booth 101") == 2, 10));
			app.back();
		}
	}

	@Test
	public void newsListsEachFeedNewestFirst() {
		start();
		app.openLink("followme://news");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Industry News"), 10));
		// The list mixes feed headers and items, so each row is named by its title or text.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			Object item = list().getItemAtPosition(i);
			rows.add(item instanceof NewsItem ? ((NewsItem) item).title : item.toString());
		}
		// Each feed's header followed by its items, newest first.
		assertEquals(Arrays.asList("Industry News", "Attention metrics report released",
				"Show News", "Keynote in Ballroom A", "Welcome to IAB Events"), rows);
	}

	@Test
	public void aFeedOfMoreThanThreeShowsThreeAndReadMoreOpensTheWholeFeed() {
		// Two more Show News items give that feed four items.
		app.server.exec("iabevents", "INSERT INTO newsItems (serverId, uniqueId, feedName, title, content, permalink, date, version)"
				+ " VALUES ('4', 'news-4', 'Show News', 'Lunch is served', '', '{BASE}/files/pages/welcome.html', {NOW} - 600, {VERSION});"
				+ " INSERT INTO newsItems (serverId, uniqueId, feedName, title, content, permalink, date, version)"
				+ " VALUES ('5', 'news-5', 'Show News', 'Hall opens', '', '{BASE}/files/pages/welcome.html', {NOW} - 1200, {VERSION})");
		start();
		app.openLink("followme://news");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Industry News"), 10));
		// The first feed's header and item (2), the Show News header (1), its first three of four
		// items (3) and the read-more row (1): 7 rows.
		assertEquals(2 + 1 + 3 + 1, list().getCount());
		// Selecting the last row and pumping lays it out so it can be tapped by its text.
		list().setSelection(list().getCount() - 1);
		app.pump();
		app.tap("Read more...");
		// The whole feed lists all four items; the oldest, fourth, is the welcome item.
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof NewsListFragment && list().getCount() == 4, 10));
		assertEquals("Welcome to IAB Events", ((NewsItem) list().getItemAtPosition(3)).title);
	}

	@Test
	public void aDeletedNewsItemIsNotListed() {
		// A deleted item is inserted on the server; it must appear in neither the social screen
		// nor the news.
		app.server.exec("iabevents", "INSERT INTO newsItems (serverId, uniqueId, feedName, title, content, permalink, date, deleted, version)"
				+ " VALUES ('4', 'news-4', 'Show News', 'Withdrawn item', '', '{BASE}/files/pages/welcome.html', {NOW} - 600, 1, {VERSION})");
		start();
		app.openLink("followme://social");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Keynote in Ballroom A"), 10));
		assertFalse(app.describe(), app.texts(app.topView()).contains("Withdrawn item"));
		app.back();
		app.openLink("followme://news");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Keynote in Ballroom A"), 10));
		assertFalse(app.describe(), app.texts(app.topView()).contains("Withdrawn item"));
	}

	@Test
	public void twitterListsTheShowsPosts() {
		start();
		app.openLink("followme://twitter");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Come see attention metrics live at booth 102. #iabevents"), 10));
		app.tap("Come see attention metrics live at booth 102. #iabevents");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof TwitterDetailFragment, 10));
		// A link to another site opens in the app's browser, not in the post's page with its bridge.
		app.openLink("https://www.example.org/");
		// The external link opens the in-app browser screen, checked by type.
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof InternalBrowserFragment, 10));
	}

	@Test
	public void socialShowsTheTabsOfTheShowAndTheirFeeds() {
		start();
		app.openLink("followme://social");
		// All tabs and a post and news item from their feeds show at once.
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).containsAll(Arrays.asList("Twitter", "Show News", "Welcome",
				"Slides from my keynote are in the app. #iabevents", "Keynote in Ballroom A")), 10));
	}

	@Test
	public void photoUploadedShowsInThePhotosFeed() throws Exception {
		start();
		app.openLink("followme://photos");
		// An empty feed shows its placeholder before the upload.
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("No photos yet."), 10));
		choosePicture();
		GridView grid = (GridView) app.topFragment().getView().findViewById(R.id.photosGrid);
		assertTrue(app.describe(), app.waitFor(() -> grid.getCount() == 1, 20));
		assertEquals("Your picture has been uploaded.", ShadowToast.getTextOfLatestToast());
		String url = (String) grid.getItemAtPosition(0);
		// The grid's item is the URL the server lists first for its photos.
		assertEquals(new JSONArray(get("/iabevents/photos")).getJSONObject(0).getString("url"), url);
		try (InputStream in = new URL(url).openStream()) {
			// Bytes 1 to 3 of a PNG file spell "PNG" in its signature, so the served upload is the
			// image itself.
			assertEquals("PNG", new String(in.readAllBytes(), 1, 3, StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void photoUploadWithoutTheServerSaysItFailed() throws Exception {
		start();
		app.openLink("followme://photos");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("No photos yet."), 10));
		// The server is stopped before the picture is chosen, so the upload must fail and say so.
		app.server.stop();
		choosePicture();
		assertTrue(app.waitFor(() -> "There was an error uploading this picture. Please try again later.".equals(ShadowToast.getTextOfLatestToast()), 20));
	}

	@Test
	public void savedProfileIsShownAgainAndCountsAsFilledOut() {
		start();
		// Not filled out before anything is saved.
		assertFalse(MyProfileFragment.profileFilledOut(app.app));
		saveProfile("Kim", "Lee", "kim@example.com", "Analyst");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() == app.dashboard(), 10));
		assertTrue(MyProfileFragment.profileFilledOut(app.app));
		app.openLink("followme://profile");
		assertTrue(app.waitFor(() -> app.topFragment() instanceof MyProfileFragment, 10));
		LinearLayout fields = (LinearLayout) app.topFragment().getView().findViewById(R.id.profileFields);
		// The saved values come back into their fields, first name at child 1 and the fourth value
		// at child 7.
		assertEquals("Kim", ((EditText) fields.getChildAt(1)).getText().toString());
		assertEquals("Analyst", ((EditText) fields.getChildAt(7)).getText().toString());
	}

	@Test
	public void profileWithoutAnEmailIsNotSaved() {
		start();
		// Only two values are given, so the email field stays empty.
		saveProfile("Kim", "Lee");
		assertEquals("Please enter your first name, last name and email.", ShadowToast.getTextOfLatestToast());
		// A refused save keeps the profile screen on top.
		assertTrue(app.topFragment() instanceof MyProfileFragment);
		assertFalse(MyProfileFragment.profileFilledOut(app.app));
	}

	@Test
	public void noteWrittenInMyNotesIsListedThere() {
		start();
		app.openLink("followme://globalNotes");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof GlobalNotesFragment, 10));
		// The overflow menu's second item, "Add Note".
		((TimedFragment) app.topFragment()).actionbarMenuItems.get(0).performClick();
		// The overflow button opens a list popup, whose item is clicked through Robolectric's
		// shadow of the latest one.
		Shadows.shadowOf(app.app).getLatestListPopupWindow().performItemClick(1);
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof NotesFragment, 10));
		((EditText) app.topFragment().getView().findViewById(R.id.postField)).setText("Ask Lena about attention metrics");
		app.tap("Save");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof GlobalNotesFragment
				&& app.texts(app.topView()).contains("Ask Lena about attention metrics"), 10));
		// A note with no linked item is labelled General Note in the list.
		assertTrue(app.texts(app.topView()).contains("General Note"));
	}

	@Test
	public void searchTypedFindsASessionThatOpens() {
		start();
		app.openLink("followme://search");
		// Typing runs the search; the session shows once results come in.
		app.type("keynote");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Opening Keynote: The Future of Attention"), 10));
		app.tap("Opening Keynote: The Future of Attention");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("Ballroom A"), 10));
	}

	@Test
	public void searchFindsAnAlert() {
		start();
		app.openLink("followme://search");
		app.type("starts soon");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Keynote starts soon"), 10));
	}

	@Test
	public void searchRanksTitleMatchesAboveMatchesInOtherFields() {
		start();
		app.openLink("followme://search");
		app.type("attention");
		// The summary line counts all seven matches.
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Your search returned 7 results."), 10));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			// Each row view is built through the adapter, so rows off screen are read too; the
			// row's second text is its name.
			names.add(app.texts(list().getAdapter().getView(i, null, list())).get(1));
		}
		// Jonas Berg matches in his bio only.
		assertTrue(names.toString(), names.indexOf("Jonas Berg") > names.indexOf("Opening Keynote: The Future of Attention"));
		// A session title match outranks a bio match.
		assertTrue(names.toString(), names.indexOf("Jonas Berg") > names.indexOf("Attention Metrics in Retail Media"));
	}
}
