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

	@Test
	public void probe() throws Exception {
		app.start();
		app.openLink("followme://event?event=E1");
		app.waitFor(() -> app.topFragment() instanceof EventDetailFragment && app.webHtml(app.topFragment().getView()).length() > 0, 20);
		app.openLink("followme://rateSession?session=E1");
		app.waitFor(() -> false, 2);
		System.out.println("PROBE1 " + app.describe());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"[^\"]*\"").matcher(app.webHtml(app.topFragment().getView()));
		while (m.find()) System.out.println("PROBE name " + m.group());
		app.openLink("followme://submitTemplate?rating_1_SV1_E1=4&singleselect_2_SV1_E1=Yes");
		app.waitFor(() -> false, 2);
		System.out.println("PROBE2 " + app.describe());
		app.back();
		android.database.Cursor c = UserDatabase.getDatabase(app.app).rawQuery("SELECT * FROM survey_response_answers", null);
		System.out.println("PROBE3 ratings=" + android.database.DatabaseUtils.dumpCursorToString(c));
		System.out.println("PROBE3b " + app.describe());
		app.openLink("followme://notes?session=E1");
		app.waitFor(() -> false, 2);
		app.type("Bring questions");
		app.tap("Save");
		app.waitFor(() -> false, 2);
		System.out.println("PROBE4 " + app.describe());
		c = UserDatabase.getDatabase(app.app).rawQuery("SELECT * FROM userNotes", null);
		System.out.println("PROBE5 notes=" + android.database.DatabaseUtils.dumpCursorToString(c));
		app.openLink("followme://addToSchedule?session=E1");
		app.waitFor(() -> false, 2);
		System.out.println("PROBE6 bookmarked=" + UserDatabase.isEventBookmarked(app.app, "E1") + app.describe());
		app.openLink("followme://survey?survey=SV3");
		app.waitFor(() -> false, 2);
		app.openLink("followme://submitTemplate?singleselect_1_SV3=Email&multiselect_2_SV3=Video&text_3_SV3=More%20workshops");
		app.waitFor(() -> false, 2);
		System.out.println("PROBE7 " + app.describe());
		c = UserDatabase.getDatabase(app.app).rawQuery("SELECT * FROM survey_responses", null);
		System.out.println("PROBE8 " + android.database.DatabaseUtils.dumpCursorToString(c));
		c = UserDatabase.getDatabase(app.app).rawQuery("SELECT * FROM survey_response_answers", null);
		System.out.println("PROBE9 " + android.database.DatabaseUtils.dumpCursorToString(c));
	}
}
