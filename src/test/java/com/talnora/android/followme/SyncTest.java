/*
 * Tests the sync between the app and the replacement server that each AppDriver runs. The server's
 * data is changed with exec statements or plain HTTP calls, then the app's sync calls run, and the
 * show database, the user database and the stored version are checked. The first start installs
 * version 1. A server change lets a background sync or an entity sync bring in the new rows. User
 * data goes up and the server's rows for the user come down. With the server stopped, the
 * connection error is shown and a full sync fails without touching the installed show.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.NewsItem;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.Sync.SyncConveniences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The sync with the show's server (install, updates, user data, server down). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Looks up a person by server id; the absent TW1 post shows that load returns null when no row
	 * matches.
	 */
	private Person person(String serverId) throws Exception {
		return CoreAppsDatabase.getInstance(app.app).load(Person.class, "serverId = ?", new String[] { serverId });
	}

	@Test
	public void firstStartInstallsTheShowDatabaseRecordAndTheme() throws Exception {
		app.start();
		assertEquals("iabevents", SyncEngine.abbreviation(app.app));
		assertEquals(1, SyncEngine.getCurrentShowVersion(app.app));
		assertTrue(FMDatabase.isValidDatabase(app.app));
		assertEquals("Rivera", person("PE1").lastName);
		assertEquals("Keynote in Ballroom A", CoreAppsDatabase.getInstance(app.app).load(NewsItem.class, "serverId = ?", new String[] { "2" }).title);
		assertTrue(SyncEngine.getShowRecord(app.app).length() > 0);
		assertTrue(SyncEngine.getThemeData(app.app).contains("header"));
	}

	@Test
	public void backgroundSyncInstallsTheNewDatabaseWhenTheServerVersionMovesOn() throws Exception {
		app.start();
		assertFalse(SyncEngine.serverHasUpdates(app.app));
		// {VERSION} is filled in by the server, so the change moves the server's version past the
		// app's, and serverHasUpdates turns true.
		app.server.exec("iabevents", "UPDATE persons SET title = 'Chief Marketing Officer', version = {VERSION} WHERE serverId = 'PE1'");
		assertTrue(SyncEngine.serverHasUpdates(app.app));

		// A one-element array lets the anonymous delegate set the flag, because a captured local
		// must stay effectively final.
		final boolean[] done = { false };
		SyncConveniences.performBackgroundSync(app.top(), new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		});
		assertTrue(app.waitFor(() -> done[0], 30));
		assertEquals("Chief Marketing Officer", person("PE1").title);
		// The background sync installs the new database, so the stored version goes from 1 to 2
		// and no further update is pending.
		assertEquals(2, SyncEngine.getCurrentShowVersion(app.app));
		assertFalse(SyncEngine.serverHasUpdates(app.app));
	}

	@Test
	public void entitySyncAppliesChangedAndDeletedRowsAndKeepsNulls() throws Exception {
		app.start();
		// Rows changed after this version are fetched, whatever their table.
		int since = SyncEngine.getCurrentShowVersion(app.app);
		app.server.exec("iabevents", "UPDATE persons SET title = 'CMO', version = {VERSION} WHERE serverId = 'PE1';"
				+ " UPDATE newsItems SET title = 'Keynote moved to Ballroom B', version = {VERSION} WHERE serverId = '2';"
				+ " UPDATE twitterPosts SET deleted = 1, version = {VERSION} WHERE serverId = 'TW1'");
		SyncEngine.entitySync(app.app, "persons", since);
		SyncEngine.entitySync(app.app, "newsItems", since);
		SyncEngine.entitySync(app.app, "twitterPosts", since);

		Person pe1 = person("PE1");
		assertEquals("CMO", pe1.title);
		// A null column stays null after the sync and does not become a text value.
		assertNull(pe1.middleName);
		assertEquals("Rivera", pe1.lastName);
		CoreAppsDatabase db = CoreAppsDatabase.getInstance(app.app);
		assertEquals("Keynote moved to Ballroom B", db.load(NewsItem.class, "serverId = ?", new String[] { "2" }).title);
		// A row the server marks deleted is removed locally, while the untouched TW2 stays.
		assertNull(db.load(TwitterPost.class, "serverId = ?", new String[] { "TW1" }));
		assertNotNull(db.load(TwitterPost.class, "serverId = ?", new String[] { "TW2" }));
		// The three changes share one exec, and the persons manifest records exactly since + 1.
		assertTrue(FMDatabase.queryHasResults(app.app, "SELECT tableName FROM manifests WHERE tableName = ? AND currentVersion = ?",
				new String[] { "persons", Integer.toString(since + 1) }));
	}

	@Test
	public void userDataGoesUpAndTheServersRowsForTheUserComeDown() throws Exception {
		app.start();
		// The bookmark first exists only locally; after the send, its row is marked synced = 1.
		UserDatabase.toggleEventBookmark(app.app, "E2");
		SyncEngine.sendUserInformation(app.app);
		String fmid = SyncEngine.getFmid(app.app);
		assertTrue(fmid != null && fmid.length() > 0);
		assertTrue(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND synced = 1", new String[] { "E2" }));

		// The server keeps the user's rows under tables.userScheduleItems, and only the one
		// bookmark is there.
		JSONArray kept = new JSONObject(http("GET", "/iabevents/user?fmid=" + fmid)).getJSONObject("tables").getJSONArray("userScheduleItems");
		assertEquals(1, kept.length());
		assertEquals("E2", kept.getJSONObject(0).getString("scheduleServerId"));

		// A friend request from attendee 1002 is made on the server, so the next send brings down
		// the request and a message from that attendee.
		http("POST", "/iabevents/friends/request?myid=1002&theirid=" + fmid);
		SyncEngine.sendUserInformation(app.app);
		assertTrue(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM friendRequests WHERE attendeeId = ? AND firstName = ?", new String[] { "1002", "Lena" }));
		assertTrue(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userMessages WHERE fromAttendeeId = ?", new String[] { "1002" }));
	}

	@Test
	public void serverDownIsReportedAndAFullSyncFailsWhileTheInstalledShowStays() throws Exception {
		app.start();
		Activity dashboard = app.top();
		// A one-element array lets the listener set the flag from inside the anonymous class.
		final boolean[] established = { false };
		ConnectivityCheck.ConnectivityDeterminedListener listener = new ConnectivityCheck.ConnectivityDeterminedListener() {
			public void onConnectionEstablished() {
				established[0] = true;
			}
		};
		ConnectivityCheck.isConnected(dashboard, listener);
		assertTrue(app.waitFor(() -> established[0], 15));

		// With the server stopped, the same check must show the dialog and never call the
		// listener.
		app.server.stop();
		established[0] = false;
		ConnectivityCheck.isConnected(dashboard, listener);
		assertTrue(app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15));
		assertTrue(app.texts(app.topView()).contains("Connection Required"));
		assertFalse(established[0]);

		// A full sync reports failure, and the show already installed is kept.
		assertFalse(SyncEngine.performSync(app.app));
		assertEquals("Rivera", person("PE1").lastName);
	}

	@Test
	public void firstStartWithTheServerDownShowsTheConnectionErrorAndOkClosesTheStart() {
		// The server is stopped before the launch screen is built, so the first start never
		// installs a database.
		app.server.stop();
		Activity launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		assertTrue(app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20));
		assertTrue(app.texts(app.topView()).contains("Unable to connect to server"));
		assertFalse(FMDatabase.isValidDatabase(app.app));

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pumping runs the click's queued work, so the launch screen is finishing by the time of
		// the check.
		app.pump();
		assertTrue(launch.isFinishing());
	}

	/**
	 * A status other than 200 fails the test before the body is read.
	 */
	private String http(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
