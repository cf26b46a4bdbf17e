/*
 * Drives the app through its session and exhibitor tools with an AppDriver and checks what ends up
 * on screen, in toasts, on the replacement server's pages and in the user database. Each test
 * opens a link, then waits with a limit for the expected fragment and texts before it acts again,
 * so steps run only once the previous screen has settled. The audience-response tests cover
 * answering a poll once and sending a question. The check-in tests cover a right code and a
 * session that has not started. The lead tests compare exhibitor and attendee devices, and the
 * meeting test covers both the first request and a repeat.
 */
package com.talnora.android.followme;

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
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session tools reached from a session's or exhibitor's detail page: the audience response
 * (poll and questions), the session check-in, the exhibitor's leads and a meeting requested from an
 * exhibitor's staff.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionToolsJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		// A new driver is built before each test and stopped after it, so no app instance carries
		// over between tests.
		app = new AppDriver();
		// The user has chosen "Don't show tips" and was just asked for a profile, so neither covers the screens.
		app.app.getSharedPreferences("iabevents_ContextualHelp", Context.MODE_PRIVATE).edit().putBoolean("helpDisabled", true).commit();
		app.app.getSharedPreferences("iabevents_Profile", Context.MODE_PRIVATE).edit().putLong("lastProfileNag", System.currentTimeMillis()).commit();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Texts are compared as whole list elements, so a check for a text needs an exact match, not a
	 * substring.
	 */
	private List<String> texts() {
		return app.texts(app.topView());
	}

	/**
	 * Both the screen type and the text must match, so a text left on an earlier screen of another
	 * type does not count.
	 */
	private boolean shows(Class<?> screen, String text) {
		return screen.isInstance(app.topFragment()) && texts().contains(text);
	}

	@Test
	public void arsPollAnsweredOnceHasNoOpenQuestionLeft() {
		app.start();
		// Without a session parameter, the link lands on the session list, and the session is
		// picked by tapping it.
		app.openLink("followme://ars");
		assertTrue(app.describe(), app.waitFor(() -> shows(ArsSessionListFragment.class, "Opening Keynote: The Future of Attention"), 20));
		app.tap("Opening Keynote: The Future of Attention");
		assertTrue(app.describe(), app.waitFor(() -> shows(ArsMultipleChoiceFragment.class, "\u25CF Question Available"), 20));
		// Answers B the way the question page's own link would.
		app.openLink("arsmulti://B");
		assertTrue(app.describe(), app.waitFor(() -> "Your answer has been received. You may change your answer while the question remains open.".equals(ShadowToast.getTextOfLatestToast()), 20));
		// The server counts one answer a user: the next polls find no open question and keep waiting, and a second tap is refused.
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("\u25CF Waiting for question"), 30));
		// The limit is twice the polling timer plus one, so later polls fall inside it, and the
		// status must stay on waiting for all of them.
		assertFalse(app.describe(), app.waitFor(() -> !texts().contains("\u25CF Waiting for question"), 2 * Ars.DEFAULT_POLLING_TIMER + 1));
		app.openLink("arsmulti://C");
		// This is checked without waiting, so the refusal must already be on screen when the link
		// returns, and the unbulleted text is a separate element from the bulleted status.
		assertTrue(app.describe(), texts().contains("Waiting for question") && texts().contains("Error"));
	}

	@Test
	public void arsQuestionSubmittedReturnsToThePoll() {
		app.start();
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment, 20));
		// With a session parameter, the link goes straight to that session's question and skips
		// the list.
		app.openLink("followme://ars?session=E1");
		assertTrue(app.describe(), app.waitFor(() -> shows(ArsMultipleChoiceFragment.class, "\u25CF Question Available"), 20));
		app.openLink("askquestion://");
		assertTrue(app.describe(), app.waitFor(() -> shows(ArsSubmitQuestionFragment.class, "\u25CF Accepting Questions"), 20));
		// An empty question is not sent.
		app.openLink("submit://?question=");
		// Checked at once, with no wait, so the empty question is rejected before any request is
		// made and the submit screen stays on top.
		assertEquals("Please enter a question to ask.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.topFragment() instanceof ArsSubmitQuestionFragment);
		// Uri.encode escapes the spaces and the question mark, so the whole question arrives as
		// one query value.
		app.openLink("submit://?question=" + android.net.Uri.encode("Will CTV overtake linear?"));
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ArsMultipleChoiceFragment, 20));
		assertEquals("Your question has been received.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sessionCheckInWithTheSessionCodeClosesThePage() throws Exception {
		app.start();
		app.openLink("followme://sync");
		// The check-in address holds the fmid, so a sync must first give the device one.
		assertTrue(app.waitFor(() -> SyncEngine.getFmid(app.app) != null, 20));
		app.openLink("followme://event?event=E1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment, 20));
		app.openLink("followme://sessionCheckin?session=E1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof HTMLViewFragment, 20));
		String page = app.webHtml(app.topFragment().getView());
		// For a page loaded by address, webHtml returns that address, so this checks the URL the
		// fragment built from the server URL, the fmid and the session.
		assertEquals(SyncEngine.getServerUrl(app.app) + "/iabevents/attendees/" + SyncEngine.getFmid(app.app) + "/schedules/E1/checkin", page);
		// The page's form sends the code (a GET, fetched here as the WebView would); a wrong one asks again.
		assertTrue(new String(new URL(page + "?code=WRONG").openStream().readAllBytes(), StandardCharsets.UTF_8).contains("That code is not right"));
		// The right code for this session is accepted, and the reply carries the page's success
		// link.
		String checkedIn = new String(new URL(page + "?code=keynote").openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The pattern stops at the closing quote, so group 1 is the link with its query but
		// without the attribute's quotes.
		Matcher done = Pattern.compile("href=\"(followme://checkinSuccess[^\"]*)\"").matcher(checkedIn);
		assertTrue(done.find());
		// Following the link by hand stands in for the WebView's tap; it closes the page and goes
		// back to the session detail.
		app.openLink(done.group(1));
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment, 20));
		// A successful check-in leaves a statistics row, which proves it was recorded and not just
		// shown.
		assertTrue(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userStatistics WHERE action = ?", new String[] { "Check-in successful" }));
	}

	@Test
	public void sessionCheckInBeforeTheStartIsRefused() {
		app.start();
		app.openLink("followme://event?event=E2");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof EventDetailFragment, 20));
		app.openLink("followme://sessionCheckin?session=E2");
		// Checked without waiting: the refusal is shown right away, and the detail screen stays on
		// top instead of a check-in page.
		assertTrue(app.describe(), texts().contains("Checkin Unavailable"));
		assertTrue(app.topFragment() instanceof EventDetailFragment);
	}

	@Test
	public void leadOfAnExhibitorDeviceOpensItsLeadSurvey() {
		app.start();
		// Sam Okafor signed in: his attendee id is a Brightline Analytics staff member's, whose lead survey is SV4.
		SyncEngine.setFmid(app.app, "1003");
		app.openLink("followme://sync");
		assertTrue(app.waitFor(() -> SyncEngine.isExhibitorDevice(app.app), 20));
		// Scan times are given in seconds since the epoch, hence the division by 1000.
		UserDatabase.addLead(app.app, "B-77", "Jane", "Doe", "CMO", "Globex", null, System.currentTimeMillis() / 1000, "jane@globex.example", 0);
		// Every detail is null here, so the list can only show the badge id.
		UserDatabase.addLead(app.app, "B-78", null, null, null, null, null, System.currentTimeMillis() / 1000, null, 0);
		app.openLink("followme://leads");
		assertTrue(app.describe(), app.waitFor(() -> shows(LeadsListFragment.class, "Jane Doe"), 20));
		// A lead whose details have not arrived shows its badge as pending.
		assertTrue(app.describe(), texts().contains("B-78") && texts().contains("Pending..."));
		app.tap("Jane Doe");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof LeadDetailFragment && app.webHtml(app.topFragment().getView()).contains("Globex"), 20));
		// On an exhibitor device, the lead page links to the lead survey; the attendee-device test
		// checks that this link is absent.
		assertTrue(app.webHtml(app.topFragment().getView()).contains("followme://leadSurvey"));
		app.openLink("followme://leadSurvey");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof SurveyFragment && app.webHtml(app.topFragment().getView()).contains("Purchase timeframe"), 20));
	}

	@Test
	public void leadOfAnAttendeeDeviceHasNoLeadSurvey() {
		app.start();
		// With no fmid set and no sync, the device is not an exhibitor's, so the same lead gets no
		// survey link.
		UserDatabase.addLead(app.app, "B-77", "Jane", "Doe", "CMO", "Globex", null, System.currentTimeMillis() / 1000, null, 0);
		app.openLink("followme://leads");
		assertTrue(app.describe(), app.waitFor(() -> shows(LeadsListFragment.class, "Jane Doe"), 20));
		app.tap("Jane Doe");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof LeadDetailFragment && app.webHtml(app.topFragment().getView()).contains("Globex"), 20));
		assertFalse(app.webHtml(app.topFragment().getView()).contains("leadSurvey"));
	}

	@Test
	public void meetingRequestedFromAnExhibitorsStaff() {
		// The profile is written before the start, so the request has a name and an email to share
		// with the exhibitor.
		app.app.getSharedPreferences("iabevents_FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ann").putString("last_name", "Lee")
				.putString("email", "ann.lee@example.com").commit();
		app.start();
		app.openLink("followme://exhibitor?exhibitor=X1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorDetailFragment, 20));
		app.openLink("followme://requestMeeting?exhibitor=X1");
		// The first request shows the sharing notice, and its Ok leads on to the staff list.
		assertTrue(app.describe(), app.waitFor(() -> texts().contains("Information Shared"), 20));
		app.tap("Ok");
		assertTrue(app.describe(), app.waitFor(() -> shows(MeetingEmployeeListFragment.class, "Lena Ortiz") && texts().contains("2 available times"), 20));
		app.tap("Lena Ortiz");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof MeetingScheduleFragment && texts().size() > 0, 20));
		List<String> before = texts();
		// The first text with " - " is taken as a time range; get() fails the test if the schedule
		// offers none.
		String first = before.stream().filter(t -> t.contains(" - ")).findFirst().get();
		app.tap(first);
		app.tap("Request");
		// The requested slot leaves the schedule once the request is made.
		assertTrue(app.describe(), app.waitFor(() -> !texts().contains(first), 20));
		Cursor c = UserDatabase.getDatabase(app.app).rawQuery("SELECT status, attendeeId, exhibitorServerId FROM meetings", null);
		assertTrue(c.moveToFirst());
		// The three columns are joined with "|", so one assertion checks the status, the staff
		// member's attendee id and the exhibitor id together.
		assertEquals("requested|1002|X1", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		c.close();
		// The sharing was accepted once: the next request goes straight to the staff.
		app.back();
		// Two backs go from the schedule through the staff list to the exhibitor detail.
		app.back();
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorDetailFragment, 20));
		app.openLink("followme://requestMeeting?exhibitor=X1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof MeetingEmployeeListFragment, 20));
	}
}
