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
	public void explorePhotos() throws Exception {
		if (true) return;
		app.start();
		app.back();
		app.openLink("followme://photos");
		show("photos");
		java.io.File f = new java.io.File(app.app.getCacheDir(), "pic.png");
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
		((FMPanesActivity) app.top()).onActivityResult(1101, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(f)));
		app.waitFor(() -> false, 4);
		show("uploaded");
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		android.widget.GridView g = (android.widget.GridView) app.topFragment().getView().findViewById(R.id.photosGrid);
		System.out.println("GRID " + g.getAdapter().getCount() + " " + (g.getAdapter().getCount() > 0 ? g.getAdapter().getItem(0) : ""));
	}

	@Test
	public void exploreAccept() throws Exception {
		if (true) return;
		app.start();
		app.back();
		System.out.println("FMID " + SyncEngine.getFmid(app.app));
		app.openLink("followme://sync");
		app.waitFor(() -> false, 5);
		String me = SyncEngine.getFmid(app.app);
		System.out.println("FMID " + me);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(app.server.baseUrl() + "/iabevents/friends/request?myid=1001&theirid=" + me).openConnection();
		System.out.println("REQ " + c.getResponseCode());
		app.openLink("followme://sync");
		app.waitFor(() -> false, 5);
		show("synced");
		app.openLink("followme://friends");
		show("friends");
		app.tap("Not Now");
		show("friends2");
		app.tap("Alex Rivera");
		show("request dialog");
		app.tap("Accept");
		app.waitFor(() -> false, 5);
		show("accepted");
		android.database.Cursor cur = UserDatabase.getDatabase(app.app).rawQuery("SELECT serverId, firstName, lastName FROM friends", null);
		while (cur.moveToNext()) System.out.println("FRIEND " + cur.getString(0) + " " + cur.getString(1) + " " + cur.getString(2));
		cur = UserDatabase.getDatabase(app.app).rawQuery("SELECT attendeeId, ignored FROM friendRequests", null);
		while (cur.moveToNext()) System.out.println("REQUEST " + cur.getString(0) + " " + cur.getString(1));
		app.back();
		app.openLink("followme://friend?id=1001");
		show("friend");
	}

	@Test
	public void explorePeopleX() {
		if (true) return;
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
		if (true) return;
		app.start();
		app.back();
		app.openLink("followme://social");
		show("social");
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
	public void exploreAlertsX() {
		app.start();
		app.back();
		app.openLink("followme://search");
		app.back();
		app.type("attention");
		show("typed");
		android.widget.ListView lv0 = (android.widget.ListView) app.topFragment().getView().findViewById(android.R.id.list);
		for (int i = 0; i < lv0.getAdapter().getCount(); i++) System.out.println("ITEM " + i + " " + app.texts(lv0.getAdapter().getView(i, null, lv0)));
		if (true) return;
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
		show("note editor after back");
		org.robolectric.shadows.ShadowLog.stream = System.out;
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
		app.tap("Opening Keynote: The Future of Attention");
		show("opened");
	}
}
