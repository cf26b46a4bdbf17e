package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnora.android.followme.iabevents.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	void show(String s) {
		app.waitFor(() -> false, 2);
		System.out.println("=== " + s + "\n" + app.describe());
	}

	@Test
	public void explorePeopleX() {
		app.start();
		app.back();
		app.openLink("followme://profile");
		show("profile");
		LinearLayout f = (LinearLayout) app.topFragment().getView().findViewById(R.id.profileFields);
		((EditText) f.getChildAt(1)).setText("Kim");
		((EditText) f.getChildAt(3)).setText("Lee");
		((EditText) f.getChildAt(5)).setText("kim@example.com");
		app.tap("Save");
		show("saved");
		app.openLink("followme://people");
		show("people");
		app.tap("All Attendees");
		show("all");
		android.widget.ListView lv = (android.widget.ListView) app.topFragment().getView().findViewById(android.R.id.list);
		System.out.println("COUNT " + lv.getAdapter().getCount());
		app.back();
		app.tap("Lena Ortiz");
		show("lena");
		app.openLink("followme://friendRequest");
		show("request");
	}

	@Test
	public void exploreSocialX() {
		app.start();
		app.back();
		app.openLink("followme://social");
		show("social");
		app.back();
		show("social after back");
		app.tap("Show News");
		show("newsTab");
		app.back();
		app.back();
		app.openLink("followme://news");
		show("news");
		app.back();
		app.openLink("followme://twitter");
		show("twitter");
	}

	@Test
	public void exploreAlerts() {
		app.start();
		app.back();
		app.openLink("followme://alerts");
		show("alerts");
		app.tap("Keynote starts soon");
		show("alert");
		app.back();
		show("back");
		app.back();
		app.openLink("followme://globalNotes");
		show("notes");
		((TimedFragment) app.topFragment()).actionbarMenuItems.get(0).performClick();
		android.widget.ListPopupWindow pw = org.robolectric.Shadows.shadowOf(app.app).getLatestListPopupWindow();
		System.out.println("POPUP " + pw);
		pw.performItemClick(1);
		show("note editor");
		app.back();
		app.type("Ask Lena about attention metrics");
		app.tap("Save");
		show("notes saved");
		android.database.Cursor c = UserDatabase.getDatabase(app.app).rawQuery("SELECT rowid, notes, noteType, linkedId, date FROM userNotes", null);
		while (c.moveToNext()) System.out.println("NOTE " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3)+ " " + c.getString(4));
		android.widget.ListView lv = (android.widget.ListView) app.topFragment().getView().findViewById(android.R.id.list);
		System.out.println("COUNT " + lv.getAdapter() + " " + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " vis " + lv.getVisibility() + " h " + lv.getHeight());
		app.back();
		app.openLink("followme://search");
		show("search");
		app.back();
		app.type("keynote");
		show("typed");
		app.tap("Opening Keynote");
		show("opened");
	}
}
