/*
 * Covers the template engine and the themed screens built on it. One test drives Template directly
 * with assign and nested parse calls. The others start the app and check that a speaker page has
 * its fields and the theme's CSS, with no placeholders left. They also cover how a screen puts its
 * title and menu on the action bar and takes them off when left, how help shows only on a first
 * visit unless forced, the internal browser, and the social pager's tabs. The helpers read the
 * action bar's texts and the help dialog's page, and close help when it appears.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.Template.Template;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Theme, template engine, action bar, pager, contextual help and the web views. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// The dashboard asked for the profile just now, so no profile dialog covers the screens.
		app.app.getSharedPreferences("iabevents_Profile", Context.MODE_PRIVATE).edit().putLong("lastProfileNag", System.currentTimeMillis()).commit();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void templateRendersNestedBlocksFromAssignedFields() {
		Template tpl = new Template("<!-- BEGIN: main --><h1>{TITLE}</h1><!-- BEGIN: section --><ul class=\"{CLASS}\">"
				+ "<!-- BEGIN: row --><li>{NAME}{NOTE}</li><!-- END: row --></ul><!-- END: section --><!-- END: main -->");
		tpl.assign("TITLE", "Speakers");
		// A null value renders as nothing, as the expected output shows.
		tpl.assign("NOTE", null);
		tpl.assign("CLASS", "keynote");
		tpl.assign("NAME", "Maya");
		// Each parse of the row appends one copy filled with the values assigned at that moment,
		// so the two names make two list items.
		tpl.parse("main.section.row");
		tpl.assign("NAME", "Jonas");
		tpl.parse("main.section.row");
		// Parsing the section takes in the rows parsed so far; the next section starts with none.
		tpl.parse("main.section");
		tpl.assign("CLASS", "author");
		// Parsing a block that is not in the template adds nothing to the output.
		tpl.parse("main.section.missing");
		tpl.parse("main.section");
		tpl.parse("main");
		assertEquals("<h1>Speakers</h1><ul class=\"keynote\"><li>Maya</li><li>Jonas</li></ul><ul class=\"author\"></ul>", tpl.out());

		// A row parsed after its parent is not in the output.
		tpl.parse("main.section.row");
		// Once main is parsed, a later row parse does not reach the output.
		assertEquals("<h1>Speakers</h1><ul class=\"keynote\"><li>Maya</li><li>Jonas</li></ul><ul class=\"author\"></ul>", tpl.out());
	}

	@Test
	public void speakerDetailPageHoldsItsRowInTheTheme() {
		app.start();
		app.openLink("followme://speaker?speaker=S1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof SpeakerDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("Maya Chen"), 20));
		String html = app.webHtml(app.topFragment().getView());
		for (String field : new String[] { "VP Product", "Acme Media", "Maya leads product for Acme Media", "mailto:maya.chen@acme-media.example",
				app.server.baseUrl() + "/files/pages/acme.html", "followme://event?event=E1" }) {
			assertTrue(field, html.contains(field));
		}
		// The theme's header with its CSS and resources; no field, caption or resource key left.
		assertTrue(html.contains(".template_body { padding: 8px; }"));
		// Style blocks are stripped first because the CSS braces would match; what remains is
		// searched for a leftover {FIELD}, %%, [[ or an unparsed BEGIN marker.
		Matcher left = Pattern.compile("\\{[A-Z][A-Z0-9_]*\\}|%%|\\[\\[|<!-- BEGIN").matcher(html.replaceAll("(?s)<style.*?</style>", ""));
		// The message is built first, with find() and up to 80 characters on each side of any
		// match; find(0) then resets and searches again from the start for the assertion itself.
		assertFalse(left.find() ? html.substring(Math.max(0, left.start() - 80), left.end() + 80) : "", left.find(0));
	}

	@Test
	public void screenPutsItsTitleAndMenuOnTheBarUntilItIsLeft() {
		app.start();
		closeHelp();
		// The dashboard's items are kept so the test can check that they leave the bar while
		// another screen is on top.
		List<View> dashboardItems = ((TimedFragment) app.dashboard()).actionbarMenuItems;
		app.openLink("followme://globalNotes");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof GlobalNotesFragment
				&& "Notes".equals(barTexts().get(0)), 20));
		List<View> items = ((TimedFragment) app.topFragment()).actionbarMenuItems;
		assertEquals(2, items.size());
		ViewGroup menu = (ViewGroup) items.get(0).getParent();
		assertNotNull(menu);
		assertEquals(menu, items.get(1).getParent());
		for (View item : dashboardItems) {
			assertTrue(item.getParent() == null);
		}

		closeHelp();
		app.back();
		assertEquals(app.describe(), app.dashboard(), app.topFragment());
		assertEquals("IAB Events", barTexts().get(0));
		// After Back, the notes screen's items are detached as well, so each screen removes its
		// own items when it is left.
		assertTrue(items.get(0).getParent() == null && items.get(1).getParent() == null);
	}

	@Test
	public void helpShowsOnTheFirstVisitOnlyUnlessForced() {
		app.start();
		closeHelp();
		app.openLink("followme://speaker?speaker=S2");
		assertTrue(app.describe(), app.waitFor(() -> helpPage().contains("The speaker's biography and sessions.")
				&& app.webHtml(app.topFragment().getView()).contains("Jonas Berg"), 20));
		closeHelp();
		app.back();

		app.openLink("followme://speaker?speaker=S2");
		assertTrue(app.waitFor(() -> app.webHtml(app.topFragment().getView()).contains("Jonas Berg"), 20));
		// A wait whose condition never holds gives a second help overlay the whole limit to appear
		// before the check that none did.
		app.waitFor(() -> false, 2);
		assertEquals("", helpPage());

		// Forcing the trigger by its key shows the help again even after the first visit.
		HelpManager.getInstance(app.top()).forceTrigger("ch_tmpl_speaker");
		assertTrue(app.describe(), app.waitFor(() -> helpPage().contains("The speaker's biography and sessions."), 10));
	}

	@Test
	public void webLinkOpensInTheInternalBrowserAndDoneReturns() {
		app.start();
		app.openLink("followme://speaker?speaker=S1");
		assertTrue(app.waitFor(() -> app.topFragment() instanceof SpeakerDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("Maya Chen"), 20));
		closeHelp();
		String url = app.server.baseUrl() + "/files/pages/acme.html";
		app.openLink(url);
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof InternalBrowserFragment, 10));
		// For a page loaded by address, webHtml returns that address, so this checks that the
		// internal browser loaded the link unchanged.
		assertEquals(url, app.webHtml(app.topFragment().getView()));
		assertTrue(barTexts().toString(), barTexts().contains("Done"));

		app.tap("Done");
		// Checked right after the tap, with no wait, so Done returns to the speaker page at once.
		assertTrue(app.describe(), app.topFragment() instanceof SpeakerDetailFragment);
	}

	@Test
	public void socialScreenHasAPageForEachFeatureOfTheRecord() {
		app.start();
		closeHelp();
		app.openLink("followme://social");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof SocialFragment, 10));
		View screen = app.topFragment().getView();
		assertTrue(app.texts(screen).toString(), app.texts(screen).containsAll(List.of("Twitter", "Show News", "Welcome")));
		assertEquals("Twitter", barTexts().get(0));
		// The theme's tab titles have a readable size, and each tab's icon comes from the show's theme folder.
		for (String title : List.of("Twitter", "Show News", "Welcome")) {
			// A tab label is the TextView whose parent is a RelativeLayout and whose whole text is
			// the title.
			TextView label = (TextView) AppDriver.first(screen, view -> view instanceof TextView && view.getParent() instanceof RelativeLayout && title.equals(((TextView) view).getText().toString()));
			// Dividing pixels by scaledDensity gives the size in sp; for example, 27 pixels at a
			// scaledDensity of 3 is 9 sp, the least that passes.
			assertTrue(title + " " + label.getTextSize(), label.getTextSize() / label.getResources().getDisplayMetrics().scaledDensity >= 9);
			ImageView icon = (ImageView) AppDriver.first((View) label.getParent(), view -> view instanceof ImageView);
			// The icon is waited for because its drawable is set only after it loads.
			assertTrue(title, app.waitFor(() -> icon.getDrawable() != null, 10));
		}

		app.tap("Welcome");
		assertTrue(app.describe(), app.waitFor(() -> "Welcome".equals(barTexts().get(0)), 10));
		assertTrue(app.webHtml(screen).contains(app.server.baseUrl() + "/files/pages/welcome.html"));
	}

	/** Texts on the action bar: title first, then the menu and right-hand views. */
	private List<String> barTexts() {
		// The action bar is taken to be the first child of the content's first child.
		ViewGroup content = (ViewGroup) app.top().findViewById(android.R.id.content);
		return app.texts(((ViewGroup) content.getChildAt(0)).getChildAt(0));
	}

	/** The page of the help overlay on show, else "". */
	private String helpPage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, so a dismissed help overlay gives "".
		return dialog != null && dialog.isShowing() ? app.webHtml(dialog.getWindow().getDecorView()) : "";
	}

	private void closeHelp() {
		// Help may appear a little after the screen, so this waits up to a limit of 3 before
		// deciding that none showed, and then presses Back only if it did.
		app.waitFor(() -> helpPage().length() > 0, 3);
		if (helpPage().length() > 0) {
			app.back();
		}
	}
}
