package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.iabevents.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import stubserver.ShowServer;

/**
 * A locked show's login at the start, a session's handouts behind a server unlock code, a handout
 * downloaded, opened and noted from a session, and the exhibitors hit list.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

	/**
	 * Replaced in the locked-show test; tearDown stops whichever driver is current at the end.
	 */
	private AppDriver app;

	/**
	 * Holds the locked-show copy of the server data; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		app = new AppDriver();
		tipsOff();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The user has chosen "Don't show tips" and was just asked for a profile, so neither covers the screens. */
	private void tipsOff() {
		// commit writes synchronously, so both flags are stored before any screen reads them.
		app.app.getSharedPreferences("iabevents_ContextualHelp", Context.MODE_PRIVATE).edit().putBoolean("helpDisabled", true).commit();
		app.app.getSharedPreferences("iabevents_Profile", Context.MODE_PRIVATE).edit().putLong("lastProfileNag", System.currentTimeMillis()).commit();
	}

	private List<String> texts() {
		return app.texts(app.topView());
	}

	/** Taps the unlock dialog's Unlock button (its title reads the same). */
	private void unlock() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.pump();
	}

	private String page() {
		// Yields "" when there is no top fragment or it has no view yet, so waitFor conditions can
		// call contains without a null check.
		return app.topFragment() == null || app.topFragment().getView() == null ? "" : app.webHtml(app.topFragment().getView());
	}

	@Test
	public void aLockedShowStartsAtTheLoginAndOpensOnceTheProfileIsLinked() throws Exception {
		// The show list marks the example show locked (a copy of the server's data).
		Path data = tmp.newFolder("lockedshow").toPath();
		// Files.walk visits each directory before its entries, so createDirectories always runs
		// before files are copied into it.
		try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(Paths.get("stubs/server/data").relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		Path shell = data.resolve("shell.json");
		// The replace matches the exact spacing "locked": false as written in shell.json.
		Files.writeString(shell, Files.readString(shell).replace("\"locked\": false", "\"locked\": true"));
		// The default driver is stopped before its replacement is built, since stop also resets
		// the databases and caches the new driver will use.
		app.stop();
		// AppDriver's constructor writes this server's base URL into the app's settings.
		app = new AppDriver(ShowServer.start(data, 0));
		tipsOff();

		// Started with startActivity instead of app.start(), because start waits for the dashboard
		// and a locked show stops at the login first. NEW_TASK is needed to start an activity from
		// an application context.
		app.app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app.app, LaunchScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(app.describe(), app.waitFor(() -> app.top() instanceof ExternalLoginActivity, 60));
		String login = app.webHtml(app.top().getWindow().getDecorView());
		assertTrue(login, login.startsWith(app.server.baseUrl() + "/iabevents/externalLogin?"));
		// The user signs in on the page; it links back with the profile's ids.
		String signedIn = new String(new URL(login + "&email=new.user@example.com").openStream().readAllBytes(), StandardCharsets.UTF_8);
		// HTML escapes & as &amp; inside attributes, hence the replace before the captured link is
		// opened.
		Matcher link = Pattern.compile("href=\"([^\"]*externalProfileLinked[^\"]*)\"").matcher(signedIn);
		assertTrue(signedIn, link.find());
		app.openLink(link.group(1).replace("&amp;", "&"));
		assertTrue(app.describe(), app.waitFor(() -> app.dashboard() != null && app.webHtml(app.dashboard().getView()).length() > 0, 60));
		// The app's fmid must be set and must equal the one the server put in the link.
		assertTrue(SyncEngine.getFmid(app.app) != null && link.group(1).contains("fmid=" + SyncEngine.getFmid(app.app)));
	}

	@Test
	public void aSessionsLockedHandoutsOpenWithTheServersCode() {
		app.start();
		app.openLink("followme://event?event=E3");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment && page().contains("Deep Dive Workbook"), 20));
		// E3's handouts are locked, so opening HO4 shows the unlock dialog whose field type fills.
		app.openLink("followme://handout?type=event&id=HO4");
		app.type("DEEPDIVE");
		unlock();
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Download Handout"), 20));
		// The unlock is stored under the key session::<event id>::eventHandouts.
		assertFalse(SyncEngine.isFeatureLocked(app.app, "session::E3::eventHandouts", false));
	}

	@Test
	public void aWrongCodeLeavesTheHandoutsLocked() {
		app.start();
		app.openLink("followme://event?event=E3");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment && page().contains("Deep Dive Workbook"), 20));
		app.openLink("followme://handout?type=event&id=HO4");
		app.type("WRONG");
		unlock();
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("The code you entered is not valid."), 20));
		// A rejected code must leave the same key locked and keep the download button hidden.
		assertTrue(SyncEngine.isFeatureLocked(app.app, "session::E3::eventHandouts", false));
		assertFalse(texts().contains("Download Handout"));
	}

	@Test
	public void aSessionHandoutIsDownloadedOpenedAndItsPageNoteListedInMyNotes() {
		app.start();
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment && page().contains("Keynote Slides"), 20));
		app.openLink("followme://handout?type=event&id=HO1");
		app.tap("Download Handout");
		// Polls the downloads table until a row has both a completion and a local path.
		assertTrue(app.describe(), app.waitFor(() -> DatabaseUtils.queryNumEntries(UserDatabase.getDatabase(app.app), "userDownloads", "completed IS NOT NULL AND localPath IS NOT NULL") > 0, 30));
		// Reopened so the handout screen reflects the finished download before Take Notes is
		// tapped.
		app.openLink("followme://handout?type=event&id=HO1");
		app.tap("Take Notes");
		assertTrue(app.describe(), app.waitFor(() -> app.top() instanceof PDFViewer, 20));
		app.type("Check the video numbers");
		// Turning the page keeps the note.
		app.tap(">");
		app.back();
		app.openLink("followme://globalNotes");
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Handout Notes") && texts().contains("Keynote Slides"), 20));
		// The note is stored for handout HO1, page 1, type event.
		assertEquals("Check the video numbers", UserDatabase.getHandoutNoteText(app.app, "HO1", 1, "event"));
	}

	@Test
	public void theHitListShowsBookmarkedExhibitorsToVisitAndMarksThemVisited() {
		app.start();
		// The user has seen the hit list's tip sheet.
		ShellUtils.getSharedPreferences(app.app, "FM_Prefs", 0).edit().putBoolean("hitListTipped", true).commit();
		UserDatabase.bookmarkExhibitor(app.app, "X1");
		HitListToVisitFragment hitList = new HitListToVisitFragment();
		Bundle args = new Bundle();
		args.putString("placeId", "PL1");
		hitList.setArguments(args);
		// The first load waits behind other background work, as on a busy device, until the
		// screen has resumed and asked for its reload.
		CountDownLatch busy = new CountDownLatch(1);
		// AsyncTask.execute queues on the serial executor, so any AsyncTask the fragment starts
		// waits behind this blocking one until countDown.
		AsyncTask.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		((PanesActivity) app.top()).addFragment(hitList);
		// pump attaches and resumes the fragment while the blocker still holds the queue;
		// countDown then releases it.
		app.pump();
		busy.countDown();
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof HitListToVisitFragment && texts().contains("1. Acme Media"), 20));
		// The check on Acme's row marks it visited; the list moves it to the visited rows.
		ListView list = (ListView) app.top().findViewById(android.R.id.list);
		// The second visible child holds Acme's row; its bookmark view is the visited check.
		list.getChildAt(1).findViewById(R.id.bookmark).performClick();
		// The numbered prefix "1. " marks rows still to visit; once visited, the row shows the
		// plain name.
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Acme Media") && !texts().contains("1. Acme Media"), 20));
		assertTrue(UserDatabase.isExhibitorVisited(app.app, "X1"));
	}
}
