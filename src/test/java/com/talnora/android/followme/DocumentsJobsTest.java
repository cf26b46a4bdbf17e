package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The dashboard's documents, downloads, library, press, premium documents, videos, scanner,
 * server screens and sync, from the start; then the download and purchase rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void documentsAndDailiesListTheirTypeAndATapDownloadsTheDocumentIntoDownloads() throws Exception {
		start();
		app.openLink("followme://documents");
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().contains("Show Guide"), 20));
		assertTrue(screenTexts().contains("Floor Plan"));
		assertFalse(screenTexts().contains("Daily News Day 1"));

		app.tap("Show Guide");
		// Downloads are keyed by the full URL on app.server, the same string getDownloadedPath is
		// asked about.
		String url = app.server.baseUrl() + "/files/documents/show-guide.pdf";
		// The test polls until getDownloadedPath returns a path, then compares that file's bytes
		// with the server's copy.
		assertTrue(app.waitFor(() -> ShowDocumentsFragment.getDownloadedPath(app.app, url) != null, 20));
		assertArrayEquals(serverFile("documents/show-guide.pdf"), Files.readAllBytes(Paths.get(ShowDocumentsFragment.getDownloadedPath(app.app, url))));

		// Back is pressed until the dashboard is on top, so the next link opens from there.
		backToDashboard();
		app.openLink("followme://downloads");
		// The downloads screen groups the file under its kind and marks it Downloaded.
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().containsAll(Arrays.asList("Documents", "Show Guide", "Downloaded")), 20));

		backToDashboard();
		app.openLink("followme://dailies");
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().contains("Daily News Day 1"), 20));
		assertFalse(screenTexts().contains("Show Guide"));
	}

	@Test
	public void libraryBookDetailShowsItsPurchaseLink() {
		start();
		app.openLink("followme://library");
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().contains("The Attention Economy Handbook"), 20));
		app.tap("The Attention Economy Handbook");
		// The detail is a web page, so the price and purchase link are checked in its HTML rather
		// than in text views.
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof BookFragment
				&& screenHtml().contains("Publisher ($29.99)"), 20));
		assertTrue(screenHtml().contains(app.server.baseUrl() + "/files/pages/book.html"));
	}

	@Test
	public void pressCenterScreenDownloadsThePressRelease() {
		start();
		app.openLink("followme://pressCenter");
		String url = app.server.baseUrl() + "/files/press/acme-player-5.pdf";
		assertTrue(app.describe(), app.waitFor(() -> screenHtml().contains("Acme launches Player 5") && screenHtml().contains(url), 20));
		// Opening the release's link starts its download.
		app.openLink(url);
		assertTrue(app.waitFor(() -> ShowDocumentsFragment.getDownloadedPath(app.app, url) != null, 20));
		// Done, the screen offers the file to a PDF viewer (there is none here) and queues nothing more.
		assertTrue(app.waitFor(() -> "Please make sure you have installed an application to view files of this type.".equals(ShadowToast.getTextOfLatestToast()), 10));
		// Counting rows rather than testing for one catches a second queueing of the same file.
		Cursor c = UserDatabase.getDatabase(app.app).rawQuery("SELECT rowid FROM userDownloads", null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/** The free document's file lives on the fixed documents host that the code names, so the test stops at the offer. */
	@Test
	public void freePremiumDocumentIsOfferedForDownloadWithoutAPurchase() {
		start();
		openPremiumDocument("Attention", "State of Attention Report");
		app.openLink("purchase://PD1");
		assertTrue(app.describe(), app.texts(app.topView()).contains("Download"));
		assertFalse(app.texts(app.topView()).contains("Purchase on web"));
	}

	@Test
	public void videoRowPlaysTheVideosFile() {
		start();
		app.openLink("followme://videos");
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().containsAll(Arrays.asList("Acme Player Demo", "Keynote Highlights")), 20));
		app.tap("Acme Player Demo");
		assertTrue(app.describe(), app.waitFor(() -> app.top() instanceof VideoPlayer, 10));
		// The player is started with the video's URL as the intent data.
		assertEquals(app.server.baseUrl() + "/files/videos/acme-player-demo.mp4", app.top().getIntent().getData().toString());
	}

	@Test
	public void scannerListsTheScannedCodesAndOpensOne() {
		start();
		// The scan is saved straight into the user database before the screen opens, so the
		// history lists it with no scanning step.
		UserDatabase.saveQRCode(app.app, "iabevents://exhibitor?exhibitor=X1");
		app.openLink("followme://barcodeScanner");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof QRHistoryFragment && screenTexts().contains("Acme Media"), 20));
		app.tap("Acme Media");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorDetailFragment && screenHtml().contains("Acme Media"), 20));
	}

	@Test
	public void aboutSettingsAndRegistrationButtonsOpenTheirServerScreens() {
		start();
		// Each row pairs a dashboard link with text its screen's HTML must contain; for settings
		// and registration that text is a link.
		String[][] screens = {
				{"aboutShow", "Three days of sessions, exhibits and networking."},
				{"aboutApp", "The IAB Events app: schedule, exhibitors, maps and more."},
				{"settings", "followme://profile"},
				{"registration", app.server.baseUrl() + "/files/pages/welcome.html"}};
		for (String[] screen : screens) {
			app.openLink("followme://" + screen[0]);
			// The top fragment must differ from the dashboard, so the check fails if the link left
			// the dashboard on top.
			assertTrue(screen[0] + ": " + app.describe(), app.waitFor(() -> app.topFragment() != app.dashboard() && screenHtml().contains(screen[1]), 20));
			backToDashboard();
		}
	}

	@Test
	public void syncFromTheDashboardBringsTheServersNewDocument() {
		start();
		// The row is added on app.server after start, so only a sync can bring it into the local
		// documents table.
		app.server.exec("iabevents", "INSERT INTO documents (serverId, name, type, url, status, date, sortText, version) "
				+ "VALUES ('D4', 'Exhibitor Manual', 'document', '{BASE}/files/documents/floor-plan.pdf', 1, {TODAY}, 'Exhibitor Manual', {VERSION})");
		app.openLink("followme://sync");
		// Waits on the local table first, so the list is opened only once the data has arrived.
		assertTrue(app.waitFor(() -> FMDatabase.queryHasResults(app.app, "SELECT serverId FROM documents WHERE serverId = ?", new String[] {"D4"}), 30));
		app.openLink("followme://documents");
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().contains("Exhibitor Manual"), 20));
	}

	@Test
	public void anInterruptedDownloadResumesWithARangeRequest() throws Exception {
		start();
		String url = app.server.baseUrl() + "/files/documents/show-guide.pdf";
		// What an earlier attempt left on disk, marked so that a new download of the whole file would show.
		byte[] kept = new byte[100];
		Arrays.fill(kept, (byte) 'x');
		// Show_Guide_1.pdf in external storage is the file the download of D1 writes to, so the
		// manager finds the partial copy there.
		File partial = new File(WeakExternalStorage.getExternalStorage(app.app), "Show_Guide_1.pdf");
		Files.write(partial.toPath(), kept);

		DownloadsManager.addDownload(app.app, "document", null, null, "D1", "Show Guide", url);
		assertTrue(app.waitFor(() -> ShowDocumentsFragment.getDownloadedPath(app.app, url) != null, 20));
		byte[] whole = serverFile("documents/show-guide.pdf");
		// The expected file is the 100 kept x bytes followed by the server file from byte 100 on:
		// for a 1000-byte guide, bytes 0 to 99 stay x and 100 to 999 come from the server, which a
		// whole new download would have overwritten.
		byte[] expected = Arrays.copyOf(kept, whole.length);
		System.arraycopy(whole, kept.length, expected, kept.length, whole.length - kept.length);
		assertArrayEquals(expected, Files.readAllBytes(partial.toPath()));
	}

	@Test
	public void aDownloadTheServerRefusesDoesNotHoldUpTheNext() {
		start();
		String url = app.server.baseUrl() + "/files/documents/show-guide.pdf";
		// The missing file is queued first; the test passes only if its failure lets the second
		// item download.
		DownloadsManager.addDownload(app.app, "document", null, null, "D9", "Missing", app.server.baseUrl() + "/files/documents/missing.pdf");
		DownloadsManager.addDownload(app.app, "document", null, null, "D1", "Show Guide", url);
		assertTrue(app.waitFor(() -> ShowDocumentsFragment.getDownloadedPath(app.app, url) != null, 20));
	}

	@Test
	public void aDownloadLargerThanTheFreeSpaceIsDropped() {
		start();
		// Registers 1 << 20 = 1048576 blocks with 0 free and 0 available on the root path, so any
		// download is larger than the free space.
		ShadowStatFs.registerStats("/", 1 << 20, 0, 0);
		String url = app.server.baseUrl() + "/files/documents/show-guide.pdf";
		DownloadsManager.addDownload(app.app, "document", null, null, "D1", "Show Guide", url);
		// The queued row must be removed rather than left waiting.
		assertTrue(app.waitFor(() -> !UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userDownloads WHERE url = ?", new String[] {url}), 20));
	}

	@Test
	public void paidPremiumDocumentsAreNeverDownloadedWithoutAPurchase() {
		start();
		openPremiumDocument("Benchmark", "Benchmark Data Pack");
		app.openLink("purchase://PD2");
		// PD2 has a price, so the offer asks to buy it and shows no Download.
		assertTrue(app.texts(app.topView()).contains("Would you like to purchase Benchmark Data Pack for $9.99?"));
		assertFalse(app.texts(app.topView()).contains("Download"));
		app.tap("Yes");
		// Yes ends in a toast saying in-app purchases are not supported, with nothing bought.
		assertEquals("In-app purchases not supported!", ShadowToast.getTextOfLatestToast());

		app.back();
		openPremiumDocument("Enterprise", "Enterprise Dataset");
		app.openLink("purchase://PD3");
		// PD3 is offered for purchase on the web only.
		assertTrue(app.texts(app.topView()).contains("Purchase on web"));
		assertFalse(app.texts(app.topView()).contains("Download"));
		app.back();

		// A condition that never holds makes waitFor wait its full limit, giving background work
		// time to run before the tables are checked.
		app.waitFor(() -> false, 2);
		// Neither premium table may hold a row after both offers were declined or refused.
		assertFalse(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userPremiumDownloads", null));
		assertFalse(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userPremiumDocuments", null));
	}

	/** Starts the app, closes the dashboard's first-visit help and turns further help off. */
	private void start() {
		app.start();
		ShellUtils.getSharedPreferences(app.app, "ContextualHelp", Context.MODE_PRIVATE).edit().putBoolean("helpDisabled", true).commit();
		// A top view other than the window's decor view means a help screen is showing, so back
		// closes it; if none appears within 3 the test goes on.
		if (app.waitFor(() -> app.topView() != app.top().getWindow().getDecorView(), 3)) {
			app.back();
		}
	}

	/** From the dashboard or the list: finds the premium document by a word of its name and opens its detail. */
	private void openPremiumDocument(String search, String name) {
		// Reuses the list when it is already on top, so the second call in the paid-documents test
		// types into the same list after back.
		if (!(app.topFragment() instanceof PremiumDocumentsListFragment)) {
			app.openLink("followme://premiumDocuments");
			assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof PremiumDocumentsListFragment, 20));
		}
		// Typing filters the list by the word until the named row shows.
		app.type(search);
		assertTrue(app.describe(), app.waitFor(() -> screenTexts().contains(name), 20));
		app.tap(name);
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof PremiumDocumentFragment && screenHtml().contains(name), 20));
	}

	private void backToDashboard() {
		// Relies on the dashboard being somewhere under the current screen; back is pressed until
		// it is on top.
		while (app.topFragment() != app.dashboard()) {
			app.back();
		}
	}

	private java.util.List<String> screenTexts() {
		return app.texts(app.topFragment().getView());
	}

	private String screenHtml() {
		return app.webHtml(app.topFragment().getView());
	}

	private static byte[] serverFile(String path) throws Exception {
		// The path is relative to the directory the tests run in.
		return Files.readAllBytes(Paths.get("stubs/server/data/files", path));
	}
}
