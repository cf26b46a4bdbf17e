/*
 * Runs Robolectric tests against the app's databases, each with a new AppDriver that setUp creates
 * and tearDown stops. Most tests call app.start() first, so the show database is installed before
 * they read it through FMDatabase, CoreAppsDatabase or UserDatabase. searchEvents builds SQL from
 * a BooleanSearch and a QueryBuilder and returns the matching serverIds in order, and the search
 * tests compare those lists. The last test uses HumanComparer alone and never starts the app.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The show database the start installs, searches over it as the lists run them, and the user database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Recreated for every test; its app field is the Context passed to each database helper, and
	 * server.exec calls made before start() show up in the installed data.
	 */
	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the driver is stopped in every case.
		app.stop();
	}

	@Test
	public void installedShowDatabaseAnswersQueriesAndBuildsRows() throws Exception {
		app.start();
		assertTrue(FMDatabase.isValidDatabase(app.app));
		assertTrue(FMDatabase.hasTable(app.app, "events"));
		assertFalse(FMDatabase.hasTable(app.app, "noSuchTable"));

		// The raw stored date of E4 is read here so it can be compared with the Event the mapper
		// builds below.
		QueryResults raw = FMDatabase.getDatabase(app.app).rawQuery("SELECT date FROM events WHERE serverId = ?", new String[] { "E4" });
		assertTrue(raw.moveToFirst());
		// Loads the children of E3 through the object mapper, ordered by serverId; the installed
		// data has exactly one.
		List<Event> parts = CoreAppsDatabase.getInstance(app.app).query(Event.class, "parentId = ?", new String[] { "E3" }, null, "serverId");
		assertEquals(1, parts.size());
		Event part = parts.get(0);
		assertEquals("Deep Dive Part 1: Supply Paths", part.title);
		// The column holds seconds and the Event's Date holds milliseconds, so the mapper
		// multiplies by 1000: a stored 1700000000 becomes 1700000000000 ms.
		assertEquals(raw.getLong(0) * 1000, part.date.getTime());
		assertEquals(Integer.valueOf(60), part.duration);
		// A null column stays null in the object rather than becoming a default.
		assertNull(part.type);
		// load returns null, not an exception, when no row matches.
		assertNull(CoreAppsDatabase.getInstance(app.app).load(Event.class, "serverId = ?", new String[] { "E99" }));
	}

	/** The ids of the events the search finds, with the query built the way the universal search builds it. */
	private List<String> searchEvents(String text) {
		BooleanSearch search = new BooleanSearch();
		search.setSearchString(text);
		QueryBuilder query = new QueryBuilder("SELECT serverId");
		query.addFrom("events");
		List<String> params = new ArrayList<String>();
		// Unlisted events are left out, and a NULL unlisted counts as listed.
		query.appendAnd("(events.unlisted = 0 OR events.unlisted IS NULL)");
		// The title and description conditions sit in one group opened here and closed after them,
		// so whatever joins them stays inside the AND with the unlisted filter.
		query.where.append(" AND (");
		query.where.append("(" + search.getQuery("events.title") + ")");
		// getQueryParams is read right after each getQuery call, so params holds the title's
		// values first and then the description's, in the order their ? marks appear in the SQL.
		QueryBuilder.addParams(params, search.getQueryParams());
		query.append("(" + search.getQuery("events.description") + ")");
		QueryBuilder.addParams(params, search.getQueryParams());
		query.where.append(" ) ");
		query.addOrder("serverId");
		QueryResults rows = FMDatabase.getDatabase(app.app).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));
		List<String> ids = new ArrayList<String>();
		while (rows.moveToNext()) {
			ids.add(rows.getString(0));
		}
		return ids;
	}

	@Test
	public void booleanSearchFindsRowsWithAndOrNotAndPhrases() {
		app.start();
		// Plain words must all match: "screens" alone finds E1 and E2, but only E2 also has
		// "attention".
		assertEquals(Arrays.asList("E2"), searchEvents("attention screens"));
		// OR widens the match to rows holding either word.
		assertEquals(Arrays.asList("E1", "E6"), searchEvents("keynote OR workshop"));
		// A quoted phrase must match whole, and a leading minus excludes a word the same way NOT
		// does in the next line.
		assertEquals(Arrays.asList("E3"), searchEvents("\"deep dive\" -part"));
		assertEquals(Arrays.asList("E3"), searchEvents("\"deep dive\" NOT part"));
		// Word order counts inside quotes, so the reversed phrase finds nothing.
		assertEquals(Arrays.asList(), searchEvents("\"screens attention\""));
	}

	@Test
	public void scoreRanksATitleMatchAboveADescriptionMatch() {
		app.start();
		// A second BooleanSearch with the same text supplies score, because searchEvents keeps its
		// own instance.
		BooleanSearch search = new BooleanSearch();
		search.setSearchString("screens");
		List<String> ids = searchEvents("screens");
		assertEquals(Arrays.asList("E1", "E2"), ids);
		double[] scores = new double[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			QueryResults row = FMDatabase.getDatabase(app.app).rawQuery("SELECT title, description FROM events WHERE serverId = ?", new String[] { ids.get(i) });
			row.moveToFirst();
			// The title is weighted 200 and the description 50, and the row's score is the sum of
			// both fields.
			scores[i] = search.score(row.getString(0), 200) + search.score(row.getString(1), 50);
		}
		// E2 must score above E1, and E1 above zero, so a match in either field still adds to the
		// score.
		assertTrue(scores[1] > scores[0] && scores[0] > 0);

		search.setSearchString("attention -keynote");
		// A title holding an excluded word scores zero or less even though it also holds the
		// wanted word.
		assertTrue(search.score("Opening Keynote: The Future of Attention", 200) <= 0);
		// A null field scores exactly 0 instead of failing.
		assertEquals(0, search.score(null, 200), 0);
	}

	@Test
	public void eventBookmarkRoundTripsThroughTheUserDatabase() {
		app.start();
		Activity activity = app.top();
		// Each toggle flips the bookmark, so after three toggles E2 is bookmarked and listed once.
		UserDatabase.toggleEventBookmark(activity, "E2");
		assertTrue(UserDatabase.isEventBookmarked(activity, "E2"));
		UserDatabase.toggleEventBookmark(activity, "E2");
		assertFalse(UserDatabase.isEventBookmarked(activity, "E2"));
		UserDatabase.toggleEventBookmark(activity, "E2");
		assertTrue(UserDatabase.isEventBookmarked(activity, "E2"));
		assertEquals(Arrays.asList("E2"), UserDatabase.getBookmarkedEventIds(activity));
	}

	@Test
	public void allowAddToScheduleZeroBlocksAddingAndTwoAddsWithAWarning() {
		// Changed before start, so the installed database already has allowAddToSchedule = 0 for
		// E6.
		app.server.exec("iabevents", "UPDATE events SET allowAddToSchedule = 0, version = {VERSION} WHERE serverId = 'E6'");
		app.start();
		Activity activity = app.top();
		assertFalse(UserDatabase.canBookmarkEvent(activity, "E6"));
		// The latest dialog before the toggle is kept so the check below can tell a newly shown
		// dialog from an old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		UserDatabase.toggleEventBookmark(activity, "E6");
		assertFalse(UserDatabase.isEventBookmarked(activity, "E6"));
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refusal != null && refusal != before && refusal.isShowing());

		// Counting toasts before the toggle means exactly one new toast must appear when E3 is
		// added.
		int toasts = ShadowToast.shownToastCount();
		UserDatabase.toggleEventBookmark(activity, "E3");
		assertTrue(UserDatabase.isEventBookmarked(activity, "E3"));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void humanComparerOrdersBoothNumbersNaturallyWithNullsFirst() {
		List<String> booths = new ArrayList<String>(Arrays.asList("A10", "B1", null, "a9", "10", "A2", "2"));
		booths.sort(HumanComparer::compareStringTo);
		// Null sorts first, digits before letters, case is ignored, and digit runs compare by
		// value: 2 before 10, A2 before a9 before A10.
		assertEquals(Arrays.asList(null, "2", "10", "A2", "a9", "A10", "B1"), booths);
	}
}
