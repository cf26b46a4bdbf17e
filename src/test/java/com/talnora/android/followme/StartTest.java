/*
 * Checks the app's start path with an AppDriver: the launcher ends on a ScreenRendererActivity
 * whose dashboard page offers the exhibitors link, and a link to an exhibitor opens that
 * exhibitor's detail, which Back leaves for the same dashboard fragment.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher to dashboard, an in-app link to a detail screen, and back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
	public void launcherReachesTheDashboardWithItsButtons() {
		app.start();
		assertTrue(app.top() instanceof ScreenRendererActivity);
		assertTrue(app.describe(), app.webHtml(app.dashboard().getView()).contains("followme://exhibitors"));
	}

	@Test
	public void linkOpensTheDetailForItsIdAndBackReturnsToTheDashboard() {
		app.start();
		app.openLink("followme://exhibitor?exhibitor=X1");
		assertTrue(app.describe(), app.waitFor(() -> app.topFragment() instanceof ExhibitorDetailFragment
				&& app.webHtml(app.topFragment().getView()).contains("Acme Media"), 20));
		// A wait whose condition never holds lets the detail screen settle for the whole limit
		// before Back.
		app.waitFor(() -> false, 2);
		app.back();
		// Equality here means the dashboard fragment itself is back on top, not a new copy.
		assertEquals(app.dashboard(), app.topFragment());
	}
}
