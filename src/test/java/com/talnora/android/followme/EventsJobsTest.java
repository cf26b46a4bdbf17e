/*
 * Walks the event-related dashboard screens from links to lists and detail pages, and checks what
 * users save there by reading UserDatabase tables. setUp writes two SharedPreferences entries
 * before start, turning contextual help off and marking a profile prompt as just shown, so neither
 * covers the screens under test. The helpers page, texts and shows read the top fragment's HTML
 * and text views, while answers and rowDescriptions read saved survey answers and the
 * accessibility descriptions of list rows. Waits poll app.waitFor up to a limit while pages load.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.iabevents.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dashboard's sessions, what's on now, entertainment, speakers, authors, abstracts, posters and
 * show survey buttons, each from the start to its list and a row's detail, and what a user does
 * from there: schedule, notes, ratings, survey answers and abstract bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// The user has chosen "Don't show tips" and was just asked for a profile, so neither covers the screens.
		app.app.getSharedPreferences("iabevents_ContextualHelp", Context.MODE_PRIVATE).edit().putBoolean("helpDisabled", true).commit();
		app.app.getSharedPreferences("iabevents_Profile", Context.MODE_PRIVATE).edit().putLong("lastProfileNag", System.currentTimeMillis()).commit();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The HTML of the page on the top screen, "" while there is none. */
	private String page() {
		// Both null checks matter: between screens there may be no fragment or no view yet, and
		// returning "" lets a wait keep polling instead of throwing.
		return app.topFragment() == null || app.topFragment().getView() == null ? "" : app.webHtml(app.topFragment().getView());
	}

	private List<String> texts() {
		return app.texts(app.topView());
	}

	private boolean shows(Class<?> screen, String text) {
		// A match counts only on the expected screen class, in either its HTML or its text views,
		// so the same text left on the previous screen cannot end a wait.
		return screen.isInstance(app.topFragment()) && (page().contains(text) || texts().contains(text));
	}

	@Test
	public void sessionPresentationOpensItsSlidesAndPagesOn() {
		app.start();
		// Opens presentation P1 by link; 1/3 is the counter for the first of three slides.
		app.openLink("followme://presentation?presentation=P1");
		assertTrue(app.describe(), app.waitFor(() -> app.top() instanceof PresentationViewer && texts().contains("1/3"), 20));
		// The slide and the overlay toolbar lie under the bar, above the playback toolbar.
		View overlay = app.top().findViewById(R.id.overlay_toolbar), playback = app.top().findViewById(R.id.playback_toolbar);
		// isShown also needs every parent visible, and the edges compare laid-out pixel positions
		// of the three views.
		assertTrue(overlay.isShown() && overlay.getBottom() < playback.getTop() && app.top().findViewById(R.id.slide_pager).getTop() < playback.getTop());
		// A swipe to the next slide.
		((SlidePager) app.top().findViewById(R.id.slide_pager)).setCurrentItem(1);
		// setCurrentItem counts from zero, so item 1 is the second slide and the counter must read
		// 2/3.
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("2/3"), 10));
	}

	@Test
	public void sessionsSearchOpensTheSessionDetail() {
		app.start();
		app.openLink("followme://events");
		// The tracks filter comes first; All Sessions leads to the full list.
		assertTrue(app.describe(), app.waitFor(() -> shows(TracksFilterFragment.class, "All Sessions") && texts().contains("Topics"), 20));
		app.tap("All Sessions");
		// Either room name shows that rows are on screen.
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventsListFragment && (texts().contains("Ballroom A") || texts().contains("Room 201")), 20));
		// The example show's sessions have no row colour of their own (-1), so no row is painted black.
		ListView list = (ListView) app.topFragment().getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only a ColorDrawable has a single colour to compare, so rows with any other
			// background pass.
			assertFalse(list.getChildAt(i).getBackground() instanceof ColorDrawable && ((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == Color.BLACK);
		}
		// The row that hands the search to the app-wide search shows only while there is search text.
		assertFalse(texts().contains("Tap here to search across all data"));
		// Typing narrows the list: the deep dive must appear, the keynote drop out and the
		// search-all row show.
		app.type("Programmatic");
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Programmatic Deep Dive"), 20));
		assertTrue(texts().contains("Tap here to search across all data"));
		assertFalse(texts().contains("Opening Keynote: The Future of Attention"));
		app.tap("Programmatic Deep Dive");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Programmatic Deep Dive"), 20));
		// The detail page gathers the room, the child part session and the speaker on one page.
		assertTrue(page(), page().contains("Room 201") && page().contains("Deep Dive Part 1: Supply Paths") && page().contains("Priya Nair"));
	}

	@Test
	public void whatsNowShowsTheSessionUnderWay() {
		app.start();
		app.openLink("followme://whatsNow");
		assertTrue(app.describe(), app.waitFor(() -> shows(CurrentEventsFragment.class, "Opening Keynote: The Future of Attention"), 20));
		assertTrue(texts().contains("Currently Happening"));
		app.tap("Opening Keynote: The Future of Attention");
		// Tapping the current session opens the same detail a session link opens, with its room
		// and speaker.
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Ballroom A"), 20));
		assertTrue(page().contains("Maya Chen"));
	}

	@Test
	public void sessionTrackLinkListsTheTracksSessions() {
		app.start();
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Keynotes"), 20));
		// The track link is taken from the page's HTML, since a web page has no view to tap; the
		// group captures the whole href holding events?track=T3.
		Matcher link = Pattern.compile("href=\"([^\"]*events\\?track=T3[^\"]*)\"").matcher(page());
		assertTrue(page(), link.find());
		// HTML writes & as &amp; inside attributes, so it is turned back before the link is
		// opened.
		app.openLink(link.group(1).replace("&amp;", "&"));
		assertTrue(app.describe(), app.waitFor(() -> shows(EventsListFragment.class, "Opening Keynote: The Future of Attention"), 20));
	}

	@Test
	public void entertainmentListsOnlyEntertainmentEvents() {
		app.start();
		app.openLink("followme://entertainment");
		// The same list fragment as sessions, filtered: its title reads Entertainment and the
		// keynote is absent.
		assertTrue(app.describe(), app.waitFor(() -> shows(EventsListFragment.class, "Networking Reception"), 20));
		assertTrue(texts().contains("Entertainment"));
		assertFalse(texts().contains("Opening Keynote: The Future of Attention"));
		app.tap("Networking Reception");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Terrace"), 20));
		assertTrue(page().contains("Drinks and snacks on the terrace."));
	}

	@Test
	public void speakersListOpensTheSpeakerDetail() {
		app.start();
		app.openLink("followme://speakers");
		// The categories screen comes first; All Speakers opens the list without a category.
		assertTrue(app.describe(), app.waitFor(() -> shows(SpeakerCategoriesFragment.class, "All Speakers") && texts().contains("Keynote"), 20));
		app.tap("All Speakers");
		assertTrue(app.describe(), app.waitFor(() -> shows(SpeakersListFragment.class, "Maya Chen") && texts().contains("Jonas Berg"), 20));
		app.tap("Maya Chen");
		assertTrue(app.describe(), app.waitFor(() -> shows(SpeakerDetailFragment.class, "Acme Media"), 20));
		assertTrue(page(), page().contains("Maya leads product for Acme Media") && page().contains("followme://event?event=E1"));
	}

	@Test
	public void authorsListsOnlyAuthors() {
		app.start();
		// type=author filters the same speaker list, so Maya Chen, not an author, is left out.
		app.openLink("followme://speakers?type=author");
		assertTrue(app.describe(), app.waitFor(() -> shows(SpeakersListFragment.class, "Priya Nair") && texts().contains("Jonas Berg"), 20));
		assertTrue(texts().contains("Authors"));
		assertFalse(texts().contains("Maya Chen"));
		app.tap("Priya Nair");
		assertTrue(app.describe(), app.waitFor(() -> shows(SpeakerDetailFragment.class, "Cobalt Ads"), 20));
	}

	@Test
	public void abstractsListOpensTheAbstractDetail() {
		app.start();
		app.openLink("followme://abstracts");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractsLauncherFragment.class, "All Abstracts") && texts().contains("Browse by Category"), 20));
		app.tap("All Abstracts");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractsListFragment.class, "Supply Path Optimisation at Scale") && texts().contains("Attention Metrics in Retail Media"), 20));
		app.tap("Supply Path Optimisation at Scale");
		// The detail is recognised by its code O-01, and it also shows a related abstract's title.
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractDetailFragment.class, "O-01"), 20));
		assertTrue(page(), page().contains("cut intermediary fees by a fifth") && page().contains("Measuring Attention Across Screens"));
	}

	@Test
	public void postersShowOnlyPosterAbstracts() {
		app.start();
		// Posters open on categories, and only categories holding posters appear, so Programmatic
		// is missing.
		app.openLink("followme://posters");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractCategoriesFragment.class, "Measurement"), 20));
		assertFalse(texts().contains("Programmatic"));
		app.tap("Measurement");
		// Measurement opens its subcategories, among them Retail.
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Retail"), 20));
		app.tap("Retail");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractsListFragment.class, "Attention Metrics in Retail Media"), 20));
		assertFalse(texts().contains("Supply Path Optimisation at Scale"));
		app.tap("Attention Metrics in Retail Media");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractDetailFragment.class, "P-01"), 20));
	}

	@Test
	public void showSurveyAnswersAreSavedOnSubmit() {
		app.start();
		app.openLink("followme://survey?survey=SV3");
		assertTrue(app.describe(), app.waitFor(() -> shows(SurveyFragment.class, "How did you hear about the show?"), 20));
		// Field names follow type_question_survey: text_3_SV3 is the third question of SV3, a text
		// box; ratings below add the session, as in rating_1_SV1_E1.
		assertTrue(page(), page().contains("Social media") && page().contains("Which topics interest you?") && page().contains("name=\"text_3_SV3\""));
		// What the page's form sends on Submit.
		app.openLink("followme://submitTemplate?singleselect_1_SV3=Email&multiselect_2_SV3=Video&text_3_SV3=More%20workshops");
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Survey Submitted"), 10));
		app.tap("OK");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() == app.dashboard(), 10));
		// Choices are saved as JSON naming the chosen option's number (Email is option 1, Video
		// option 3), and text answers as the decoded string, so More%20workshops becomes More
		// workshops.
		assertEquals("[1={\"v\":{\"1\":null}}, 2={\"v\":{\"3\":null}}, 3=More workshops]", answers("SV3", null).toString());
	}

	/** The saved answers of a survey for otherId (null: for none), as "question=value" in question order. */
	private List<String> answers(String survey, String otherId) {
		List<String> out = new ArrayList<String>();
		// ifnull turns a stored null otherId into '' and a null argument is passed as '', so
		// answers(survey, null) matches only responses saved without an otherId.
		Cursor c = UserDatabase.getDatabase(app.app).rawQuery("SELECT questionId, value FROM survey_response_answers a INNER JOIN survey_responses r ON r.rowid = a.surveyId"
				+ " WHERE r.surveyServerId = ? AND ifnull(r.otherId, '') = ? ORDER BY questionId", new String[] { survey, otherId == null ? "" : otherId });
		while (c.moveToNext()) {
			out.add(c.getString(0) + "=" + c.getString(1));
		}
		c.close();
		return out;
	}

	@Test
	public void surveyThatIsNotLiveDoesNotOpen() {
		// Changed before start, so the installed survey SV3 is not live.
		app.server.exec("iabevents", "UPDATE surveys SET live = 0, version = {VERSION} WHERE serverId = 'SV3'");
		app.start();
		app.openLink("followme://survey?survey=SV3");
		// A condition that never holds makes waitFor wait the full 2, time enough for a late
		// screen change to show.
		app.waitFor(() -> false, 2);
		// The link must leave the dashboard on top.
		assertEquals(app.dashboard(), app.topFragment());
	}

	@Test
	public void scheduleToggleShowsOnTheSessionPage() {
		app.start();
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Add to schedule"), 20));
		// The same link toggles: the first use adds E1 to the schedule, the second removes it.
		app.openLink("followme://addToSchedule?session=E1");
		assertTrue(UserDatabase.isEventBookmarked(app.app, "E1"));
		// Each check reopens the session link so the label is read from a newly opened page.
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Remove from schedule"), 20));
		app.openLink("followme://addToSchedule?session=E1");
		assertFalse(UserDatabase.isEventBookmarked(app.app, "E1"));
		app.openLink("followme://event?event=E1");
		// Both conditions together rule out a page that still shows the old label beside the new
		// one.
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Add to schedule") && !page().contains("Remove from schedule"), 20));
	}

	@Test
	public void abstractBookmarkShowsOnTheList() {
		app.start();
		app.openLink("followme://abstracts");
		app.waitFor(() -> shows(AbstractsLauncherFragment.class, "All Abstracts"), 20);
		app.tap("All Abstracts");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractsListFragment.class, "Supply Path Optimisation at Scale"), 20));
		// Each row's description pairs its title with its bookmark state, in list order.
		assertEquals("[Attention Metrics in Retail Media, Not Bookmarked, Supply Path Optimisation at Scale, Not Bookmarked]", rowDescriptions().toString());
		app.tap("Supply Path Optimisation at Scale");
		assertTrue(app.describe(), app.waitFor(() -> shows(AbstractDetailFragment.class, "Add to favorites"), 20));
		// Bookmarks AB2, the abstract whose detail is open.
		app.openLink("followme://toggleBookmark?abstract=AB2");
		assertTrue(UserDatabase.isAbstractBookmarked(app.app, "AB2"));
		// Back returns to the list, whose row must now read Bookmarked.
		app.back();
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof AbstractsListFragment
				&& rowDescriptions().contains("Supply Path Optimisation at Scale, Bookmarked"), 20));
	}

	/** The accessibility descriptions of the list rows on screen. */
	private List<String> rowDescriptions() {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) app.topFragment().getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows with no description are skipped so only described rows are compared.
			if (row.getContentDescription() != null && row.getContentDescription().length() > 0) {
				out.add(row.getContentDescription().toString());
			}
		}
		return out;
	}

	@Test
	public void sessionNoteIsSavedAndShownAgain() {
		app.start();
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Ballroom A"), 20));
		// The notes open from the session's detail, so Save returns there.
		app.openLink("followme://notes?session=E1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof NotesFragment && texts().contains("Opening Keynote: The Future of Attention"), 10));
		View field = app.topFragment().getView().findViewById(R.id.postField);
		// The note field must fill its parent's width.
		assertEquals(((View) field.getParent()).getWidth(), field.getWidth());
		app.type("Bring questions");
		app.tap("Save");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment, 10));
		// The global notes screen lists E1's title once its note is saved.
		app.openLink("followme://globalNotes");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof GlobalNotesFragment && texts().contains("Opening Keynote: The Future of Attention"), 20));
		app.back();
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Ballroom A"), 20));
		app.openLink("followme://notes?session=E1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof NotesFragment, 10));
		// Reopening the notes must load the saved text into the field.
		assertEquals("Bring questions", ((EditText) app.topFragment().getView().findViewById(R.id.postField)).getText().toString());
	}

	@Test
	public void sessionRatingIsKeptForItsOwnSession() {
		app.start();
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Rate this session"), 20));
		// Ratings use survey SV1 keyed by the session, so the field is named rating_1_SV1_E1.
		app.openLink("followme://rateSession?session=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(SurveyFragment.class, "How would you rate this session?"), 20));
		assertTrue(page(), page().contains("name=\"rating_1_SV1_E1\""));
		// Submits a rating of 4 for question 1.
		app.openLink("followme://submitTemplate?rating_1_SV1_E1=4");
		app.waitFor(() -> texts().contains("Survey Submitted"), 10);
		app.tap("OK");
		// answers reads only the response saved for E1.
		assertEquals("[1=4]", answers("SV1", "E1").toString());

		// Another session that has taken place starts unrated.
		app.openLink("followme://event?event=E6");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Privacy by Design"), 20));
		app.openLink("followme://rateSession?session=E6");
		// The field name now ends in E6, a separate response.
		assertTrue(app.describe(), app.waitFor(() -> shows(SurveyFragment.class, "name=\"rating_1_SV1_E6\""), 20));
		// No option is checked, so E1's rating of 4 did not carry over.
		assertFalse(page(), page().contains("checked"));
	}

	@Test
	public void sessionNotYetHeldCannotBeRated() {
		app.start();
		app.openLink("followme://event?event=E2");
		assertTrue(app.describe(), app.waitFor(() -> shows(EventDetailFragment.class, "Rate this session"), 20));
		app.openLink("followme://rateSession?session=E2");
		// A session not yet held shows the not-yet message instead of the survey, and the detail
		// stays on top.
		assertTrue(app.describe(), app.waitFor(() -> texts().contains(app.app.getString(R.string.rate_session_not_yet)), 10));
		assertTrue(app.topFragment() instanceof EventDetailFragment);
		// Reads only SV1 responses saved without an otherId.
		assertTrue(answers("SV1", null).isEmpty());
	}
}
