package com.talnora.android.followme;

import android.widget.ListView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private boolean page(String text) {
		return app.topFragment() != null && app.topFragment().getView() != null && app.webHtml(app.topFragment().getView()).contains(text);
	}

	@Test
	public void probe() throws Exception {
		app.start();
		app.openLink("followme://event?event=E1");
		app.waitFor(() -> page("Ballroom A"), 20);
		app.openLink("followme://notes?session=E1");
		app.waitFor(() -> app.topFragment() instanceof NotesFragment, 5);
		System.out.println("PROBE1 " + app.describe());
		app.type("Bring questions");
		app.tap("Save");
		System.out.println("PROBE2 " + app.describe());
		android.database.Cursor c = UserDatabase.getDatabase(app.app).rawQuery("SELECT * FROM userNotes", null);
		System.out.println("PROBE3 notes=" + android.database.DatabaseUtils.dumpCursorToString(c));
		app.openLink("followme://addToSchedule?session=E1");
		System.out.println("PROBE4 bookmarked=" + UserDatabase.isEventBookmarked(app.app, "E1") + app.describe());
		app.tap("Not Now");
		app.openLink("followme://event?event=E1");
		app.waitFor(() -> page("Ballroom A"), 20);
		System.out.println("PROBE5 " + app.describe());
		app.openLink("followme://rateSession?session=E2");
		System.out.println("PROBE6 " + app.describe());
		app.tap("Cancel");
		app.openLink("followme://globalNotes");
		app.waitFor(() -> false, 3);
		System.out.println("PROBE7 " + app.describe());
		app.openLink("followme://abstract?abstract=AB1");
		app.waitFor(() -> false, 3);
		System.out.println("PROBE8 " + app.describe());
	}
}
