package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's exhibitors, exhibitor search, products, maps, local places, guided tours and
 * treasure hunt, from the start; then the rules they rest on: bookmarks and visits, notes, finding
 * a booth, a route between two booths, hunt codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsJobsTest {

	/**
	 * One driver per test, created and started in setUp and stopped in tearDown.
	 */
	private AppDriver app;

	@Before
	public void setUp() {
		// The app is started first because the preference writes below use its context.
		app = new AppDriver().start();
		// The user has filled in a profile (a hunt asks for one) and has turned the tips off.
		ShellUtils.getSharedPreferences(app.app, "FM_Profile", Context.MODE_PRIVATE).edit()
				.putString("first_name", "Ana").putString("last_name", "Silva").putString("email", "ana@example.com").commit();
		// commit() writes synchronously, so both keys are stored before the check below and before
		// any screen the test opens reads them.
		ShellUtils.getSharedPreferences(app.app, "ContextualHelp", Context.MODE_PRIVATE).edit().putBoolean("helpDisabled", true).commit();
		// If something other than the activity's own decor view becomes topmost within the wait,
		// such as a dialog shown at start, one back press closes it; if nothing appears the wait
		// just times out and nothing is pressed.
		if (app.waitFor(() -> app.topView() != app.top().getWindow().getDecorView(), 5)) {
			app.back();
		}
	}

	@After
	public void tearDown() {
		// Runs after every test, also one whose assertion failed, because JUnit runs @After either
		// way.
		app.stop();
	}

	/** Waits until the screen on top is of this kind and shows the text (as a view or in its page). */
	private boolean shows(Class<? extends Fragment> screen, String text) {
		// Every poll re-reads the top fragment: its type must match and its view must exist before
		// its texts or page HTML are searched, so a screen still being built makes the poll fail
		// instead of throwing on a null view.
		return app.waitFor(() -> screen.isInstance(app.topFragment()) && app.topFragment().getView() != null
				&& (app.texts(app.topFragment().getView()).contains(text) || app.webHtml(app.topFragment().getView()).contains(text)), 20);
	}

	/** The 3D map inside the map screen on top, once it is there. */
	private AcceleratedMapFragment map() {
		// Returns null while the map wrapper is not on top, so callers can poll map() != null.
		if (!(app.topFragment() instanceof AcceleratedMapWrapperFragment)) {
			return null;
		}
		// The 3D map is a child fragment of the wrapper; the first child of that type is returned,
		// and null while the wrapper has not added it yet.
		for (Fragment child : app.topFragment().getChildFragmentManager().getFragments()) {
			if (child instanceof AcceleratedMapFragment) {
				return (AcceleratedMapFragment) child;
			}
		}
		return null;
	}

	private String page() {
		// Call only once the intended screen is on top, since it reads whatever fragment is
		// topmost.
		return app.webHtml(app.topFragment().getView());
	}

	// The jobs

	@Test
	public void exhibitorsLeadFromTheirCategoriesToTheListAndAnExhibitorsDetail() {
		app.openLink("followme://exhibitors");
		// Categories are listed with their exhibitor counts in parentheses, as the test data gives
		// them.
		assertTrue(app.describe(), shows(ExhibitorCategoryFragment.class, "Ad Technology (2)"));
		assertTrue(app.texts(app.topFragment().getView()).contains("Analytics (1)"));
		app.tap("All Exhibitors");
		assertTrue(app.describe(), shows(ExhibitorsListFragment.class, "Acme Media"));
		app.tap("Acme Media");
		assertTrue(app.describe(), shows(ExhibitorDetailFragment.class, "Video players and streaming for publishers."));
		// The detail screen is an HTML page, so contact, address, product and the map link built
		// from place, booth and exhibitor ids are checked in its markup rather than in views.
		String html = page();
		assertTrue(html, html.contains("Lena Ortiz") && html.contains("100 Main Street") && html.contains("followme://map?map=PL1&booth=B1&exhibitor=X1")
				&& html.contains("Acme Player"));
		// The attributes that style the page are not listed among the exhibitor's facts.
		assertFalse(html, html.contains("theme_settings"));
	}

	@Test
	public void exhibitorSearchFindsAnExhibitorByNameAndShowsItsBoothOnTheMap() {
		app.openLink("followme://exhibitorSearch");
		// The search screen is waited on by type alone because it shows no result text before
		// anything is typed.
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorSearchFragment, 20));
		// A prefix of a name narrows the results: the matching row shows its booth number and the
		// other exhibitor drops out.
		app.type("Cob");
		assertTrue(app.describe(), shows(ExhibitorSearchFragment.class, "Booths: 103"));
		assertFalse(app.texts(app.topFragment().getView()).contains("Acme Media"));
		app.tap("Cobalt Ads");
		// Tapping a result opens the map wrapper; the test waits until the child map has loaded
		// its booth wrappers, because mPlace and mInitialBoothId are read only after that.
		assertTrue(app.describe(), app.waitFor(() -> map() != null && map().mBoothWrappers != null, 20));
		assertEquals("Exhibit Hall", map().mPlace.name);
		// The map keeps the booth's id, not the number 103 shown in the search row.
		assertEquals("B3", map().mInitialBoothId);
	}

	@Test
	public void productsLeadFromTheirCategoriesToTheListAndAProductsDetail() {
		app.openLink("followme://products");
		assertTrue(app.describe(), shows(ProductCategoryFragment.class, "Video"));
		// A top-level category leads to its subcategories.
		app.tap("Video");
		assertTrue(app.describe(), shows(ProductCategoryFragment.class, "Players"));
		// Back returns to the top-level categories, where the all-products entry is.
		app.back();
		app.tap("All Products");
		assertTrue(app.describe(), shows(ProductsListFragment.class, "Acme Player"));
		app.tap("Acme Player");
		assertTrue(app.describe(), shows(ProductDetailFragment.class, "An HTML5 video player with ad insertion."));
		String html = page();
		// The product page names its exhibitor and its category path, parent and child joined by "
		// > ".
		assertTrue(html, html.contains("Acme Media") && html.contains("Video > Players"));
	}

	@Test
	public void mapsListThePlacesAndOpenTheMapOfOneWithItsBooths() {
		app.openLink("followme://places");
		assertTrue(app.describe(), shows(PlacesListFragment.class, "Conference Level"));
		app.tap("Exhibit Hall");
		assertTrue(app.describe(), app.waitFor(() -> map() != null && map().mBoothWrappers != null, 20));
		// The map identifies the place by its server id.
		assertEquals("PL1", map().mPlace.serverId);
		List<String> numbers = new ArrayList<String>();
		// The booth numbers the map loaded are collected; the place has exactly three, checked by
		// size and content.
		for (BoothWrapper booth : map().mBoothWrappers) {
			numbers.add(booth.number);
		}
		assertTrue(numbers.toString(), numbers.size() == 3 && numbers.containsAll(List.of("101", "102", "103")));
		// A tapped booth opens its exhibitor.
		map().boothTapped(map().mBoothWrappers[numbers.indexOf("101")]);
		// boothTapped is called directly because the 3D view draws nothing in this environment, so
		// there is no booth on screen to tap.
		assertTrue(app.describe(), shows(ExhibitorDetailFragment.class, "Acme Media"));
	}

	@Test
	public void mapSponsorsSharingAWatermarkTakeTurnsInIt() {
		// A second sponsor for the same place and sponsor info is inserted straight into the show
		// database before the map opens, beside the sponsor the data already has.
		ContentValues sponsor = new ContentValues();
		sponsor.put("serverId", "PS2");
		sponsor.put("placeId", "PL1");
		sponsor.put("placeSponsorInfoId", "PSI1");
		sponsor.put("exhibitorId", "X2");
		sponsor.put("name", "Brightline Analytics");
		FMDatabase.getDatabase(app.app).insert("placeSponsors", null, sponsor);
		app.openLink("followme://places");
		app.tap("Exhibit Hall");
		assertTrue(app.describe(), app.waitFor(() -> map() != null && map().mPlace != null, 20));
		List<String> shown = new ArrayList<String>();
		// Each call yields one watermark; over two calls both sponsor names must appear, so a call
		// that always returned the same sponsor would fail the containsAll check.
		for (int i = 0; i < 2; i++) {
			List<PlaceWatermark> watermarks = PlaceConveniences.getPlaceWatermarks(app.app, map().mPlace);
			assertEquals(1, watermarks.size());
			shown.add(watermarks.get(0).getSponsorName());
		}
		assertTrue(shown.toString(), shown.containsAll(List.of("Acme Media", "Brightline Analytics")));
	}

	@Test
	public void mapFilterKeepsTheChosenCategoryAndItsButtonShowsTheFilterOn() {
		app.openLink("followme://places");
		app.tap("Exhibit Hall");
		// The decor view is kept from the first map and searched afresh on every poll, so
		// filterButton finds whichever action bar views are shown at that moment.
		View screen = app.top().getWindow().getDecorView();
		assertTrue(app.describe(), app.waitFor(() -> map() != null && filterButton(screen) != null, 20));
		// The button carries a Boolean tag under theme_override_key, false while no filter is
		// stored.
		assertEquals(false, filterButton(screen).getTag(R.id.theme_override_key));
		filterButton(screen).performClick();
		assertTrue(app.describe(), shows(PlacesFilterSelectionFragment.class, "Ad Technology"));
		app.tap("Ad Technology");
		// Choosing a category stores its id under the primary-category key in FM_Filters at once,
		// before any further screen.
		assertEquals("C3", ShellUtils.getSharedPreferences(app.app, "FM_Filters", Context.MODE_PRIVATE).getString(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, null));
		// A category with subcategories opens their filter.
		assertTrue(app.describe(), shows(PlacesFilterSelectionFragment.class, "Programmatic"));

		// Three backs close the subcategory filter, the category filter and the map, landing on
		// the places list, so reopening the place reads the stored filter.
		app.back();
		app.back();
		app.back();
		app.tap("Exhibit Hall");
		assertTrue(app.describe(), app.waitFor(() -> map() != null && filterButton(screen) != null, 20));
		// With a category stored, the same tag is now true.
		assertEquals(true, filterButton(screen).getTag(R.id.theme_override_key));
	}

	/** The map's filter button in the action bar: the shown view that carries the filter state. */
	private View filterButton(View screen) {
		// The first shown view in the tree with any tag under that key; hidden views carrying the
		// tag are skipped.
		return AppDriver.first(screen, view -> view.isShown() && view.getTag(R.id.theme_override_key) != null);
	}

	@Test
	public void localPlacesLeadFromTheirCategoriesToTheListAndAPlacesDetail() {
		app.openLink("followme://localPlaces");
		assertTrue(app.describe(), shows(LocalPlaceCategoriesFragment.class, "Restaurants"));
		// The all-listings entry leads past the categories to every place.
		app.tap("All Listings");
		assertTrue(app.describe(), shows(LocalPlacesListFragment.class, "Harbor Hotel"));
		app.tap("Harbor Hotel");
		assertTrue(app.describe(), shows(LocalPlaceDetailFragment.class, "400 Harbor Avenue"));
		// Address, description and phone are all in the place's HTML page.
		assertTrue(page(), page().contains("Show hotel with shuttle.") && page().contains("+1 212 555 0132"));
		// The map takes a bounded part of the screen and leaves the rest to the place's page (a page is measured, not laid out, here).
		View screen = app.topFragment().getView();
		// Polls until the web view's measured height exceeds a third of the fragment's height; for
		// a fragment 900 high, the page must measure above 300.
		assertTrue(app.describe(), app.waitFor(() -> screen.findViewById(R.id.webview).getMeasuredHeight() > screen.getHeight() / 3, 10));
		// The map's pin stands at the place's latitude and longitude.
		MapView mapView = (MapView) screen.findViewById(R.id.mapview);
		// The map's overlays may not be there at once, so the test waits for the first before
		// reading it.
		assertTrue(app.describe(), app.waitFor(() -> mapView.getOverlays().size() > 0, 10));
		// The first overlay's first item is the pin; its point is compared to within 0.0001
		// degrees.
		IGeoPoint pin = ((ItemizedIconOverlay<?>) mapView.getOverlays().get(0)).getItem(0).getPoint();
		assertEquals(40.7527, pin.getLatitude(), 0.0001);
		assertEquals(-74.002, pin.getLongitude(), 0.0001);
	}

	@Test
	public void guidedToursListTheFreeToursAndATourStopShowsItsExhibitor() {
		app.openLink("followme://guidedTours");
		assertTrue(app.describe(), shows(GuidedToursListFragment.class, "Innovation Tour"));
		// The premium tour is not bought, so it is not offered as a tour to take.
		assertFalse(app.texts(app.topFragment().getView()).contains("Executive Tour"));
		app.tap("Innovation Tour");
		// A tour's detail lists each stop as exhibitor and booth.
		assertTrue(app.describe(), shows(GuidedTourDetailFragment.class, "Brightline Analytics, Booth 102"));
		app.tap("Acme Media");
		// Tapping a stop's exhibitor opens the stop page, which links to that exhibitor and to the
		// map at its booth.
		assertTrue(app.describe(), shows(GuidedTourStopFragment.class, "Start with the new player."));
		assertTrue(page(), page().contains("followme://exhibitor?exhibitor=X1") && page().contains("followme://map?map=PL1&booth=B1"));
		// The first stop has no stop to route from: its exhibitor search link opens the search.
		app.openLink("followme://exhibitorSearch");
		// Waited on by type alone, since an empty search shows no text to match.
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorSearchFragment, 20));
	}

	@Test
	public void theHuntShowsItsGoalsAndTheirPoints() {
		app.openLink("followme://hunt?hunt=H1");
		assertTrue(app.describe(), shows(TreasureHuntFragment.class, "Find the map kiosk"));
		String html = page();
		// Each goal is shown with its points.
		assertTrue(html, html.contains("Visit Acme Media") && html.contains("10 points") && html.contains("5 points"));
		// With the profile filled in setUp and no goal done, neither the no-profile block nor the
		// finished message is in the page.
		assertFalse(html, html.contains("class=\"noprofile\"") || html.contains("You finished the hunt!"));
	}

	// Rules and error paths

	@Test
	public void bookmarkAndVisitOfAnExhibitorAreKeptAndTheListShowsTheBookmark() {
		app.openLink("followme://exhibitors");
		assertTrue(app.describe(), shows(ExhibitorCategoryFragment.class, "All Exhibitors"));
		app.tap("All Exhibitors");
		assertTrue(app.describe(), shows(ExhibitorsListFragment.class, "Acme Media"));
		app.tap("Acme Media");
		// Waiting for the add label ensures the page is loaded before the toggles run.
		assertTrue(app.describe(), shows(ExhibitorDetailFragment.class, "Add to favorites"));
		// The toggles are opened as links, as the page's own links would be; each flips a flag in
		// the user database, checked right after.
		app.openLink("followme://toggleBookmark?exhibitor=X1");
		app.openLink("followme://toggleVisit?exhibitor=X1");
		assertTrue(UserDatabase.isExhibitorBookmarked(app.app, "X1"));
		assertTrue(UserDatabase.isExhibitorVisited(app.app, "X1"));

		// Back shows the list again, whose row must now reflect the bookmark.
		app.back();
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorsListFragment, 20));
		ListView list = app.topFragment().getView().findViewById(android.R.id.list);
		String row = null;
		// Only rows laid out on screen are child views; the exhibitor's row is among them, and its
		// content description is read.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (app.texts(child).contains("Acme Media")) {
				row = String.valueOf(child.getContentDescription());
			}
		}
		// row stays null if no laid-out row showed the name, which also fails here.
		assertTrue(row, row != null && row.startsWith("Bookmarked"));

		app.tap("Acme Media");
		// Reopening shows the opposite labels for both flags, and a second toggle clears the
		// bookmark.
		assertTrue(app.describe(), shows(ExhibitorDetailFragment.class, "Remove from favorites"));
		assertTrue(page().contains("Mark as unvisited"));
		app.openLink("followme://toggleBookmark?exhibitor=X1");
		assertFalse(UserDatabase.isExhibitorBookmarked(app.app, "X1"));
	}

	@Test
	public void anExhibitorsNoteIsSavedShownAgainAndDeletedWhenEmptied() {
		app.openLink("followme://exhibitor?exhibitor=X1");
		assertTrue(app.describe(), shows(ExhibitorDetailFragment.class, "Notes"));
		app.openLink("followme://notes?exhibitor=X1");
		assertTrue(app.describe(), shows(NotesFragment.class, "Acme Media"));
		((EditText) app.topFragment().getView().findViewById(R.id.postField)).setText("Ask about ad breaks");
		// Saving returns to the exhibitor's page, waited on by type.
		app.tap("Save");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorDetailFragment, 20));

		app.openLink("followme://notes?exhibitor=X1");
		assertTrue(app.describe(), shows(NotesFragment.class, "Acme Media"));
		EditText note = app.topFragment().getView().findViewById(R.id.postField);
		// The saved text is loaded back into the field when the notes screen reopens.
		assertEquals("Ask about ad breaks", note.getText().toString());
		// Saving an empty note deletes the stored row instead of keeping empty text, so the query
		// by linked id and note type must find nothing.
		note.setText("");
		app.tap("Save");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorDetailFragment, 20));
		assertFalse(UserDatabase.queryHasResults(app.app, "SELECT rowid FROM userNotes WHERE linkedId = ? AND noteType = ?", new String[] { "X1", "exhibitor" }));
	}

	@Test
	public void directionsToAnExhibitorRouteFromTheBoothTheUserIsAtToItsBooth() {
		app.openLink("followme://exhibitor?exhibitor=X1");
		assertTrue(app.describe(), shows(ExhibitorDetailFragment.class, "Get directions"));
		// The directions link's href is taken from the page as the quoted value right before the
		// sidebar title span.
		Matcher directions = Pattern.compile("href=\"([^\"]*)\"><span class=\"sidebar_title\">Get directions").matcher(page());
		assertTrue(page(), directions.find());
		// Following it opens exhibitor search, where the user picks the booth they are at.
		app.openLink(directions.group(1));
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorSearchFragment, 20));
		app.type("Bright");
		assertTrue(app.describe(), shows(ExhibitorSearchFragment.class, "Brightline Analytics"));
		app.tap("Brightline Analytics");

		assertTrue(app.describe(), app.waitFor(() -> map() != null && map().mRoute != null, 20));
		// The picked exhibitor's booth is the start and the page's exhibitor's booth the
		// destination.
		assertEquals("B2", map().mInitialBoothId);
		assertEquals("B1", map().mDestinationBoothId);
		MapRoute route = map().mRoute;
		// From booth 102's exit along the aisle (route point RP1) to booth 101's exit.
		assertEquals(320f, route.points.getFirst().coordinateX, 0.01f);
		assertEquals(160f, route.points.getLast().coordinateX, 0.01f);
		// The route passes through the aisle point RP1 between its two ends.
		assertNotNull(route.points.stream().filter(node -> "RP1".equals(node.serverId)).findFirst().orElse(null));
	}

	@Test
	public void aHuntCodeIsRefusedWhenWrongAcceptedOnceWhenRightAndNeedsAProfile() {
		app.openLink("followme://hunt?hunt=H1");
		assertTrue(app.describe(), shows(TreasureHuntFragment.class, "Visit Acme Media"));

		// A wrong code brings an error dialog and leaves the first goal open.
		app.openLink("followme://huntCode?hunt=H1&code=WRONG");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("This is not a valid code, please try again"), 10));
		app.tap("OK");
		assertTrue(page(), page().contains("id=\"G1\" class=\"notcompleted\""));

		// Codes are matched whatever their case.
		app.openLink("followme://huntCode?hunt=H1&code=Acme");
		// The mixed-case code completes the first goal only; the second stays open.
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("Goal Completed!"), 10));
		app.tap("OK");
		assertTrue(page(), page().contains("id=\"G1\" class=\"completed\"") && page().contains("id=\"G2\" class=\"notcompleted\""));

		// The same code in upper case counts as the same goal and is refused as already checked
		// in.
		app.openLink("followme://huntCode?hunt=H1&code=ACME");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("You have already checked in here"), 10));
		app.tap("OK");

		// Removing only the email makes the profile incomplete, so the next code is refused with
		// the profile message and the second goal stays open.
		ShellUtils.getSharedPreferences(app.app, "FM_Profile", Context.MODE_PRIVATE).edit().remove("email").commit();
		app.openLink("followme://huntCode?hunt=H1&code=KIOSK");
		assertTrue(app.describe(), app.waitFor(() -> app.texts(app.topView()).contains("To participate in this, you must fill out your profile."), 10));
		app.tap("OK");
		assertTrue(page(), page().contains("id=\"G2\" class=\"notcompleted\""));
	}
}
