package com.talnora.android.followme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)

public class ExhibitorsJobsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private void step(String what, Runnable r) {
		try {
			r.run();
		} catch (Exception e) {
			System.out.println("STEP FAILED " + what + ": " + e);
		}
		app.waitFor(() -> false, 2);
		System.out.println("== " + what + "\n" + app.describe());
	}

	@Test
	public void explore() {
		app.start();
		ShellUtils.getSharedPreferences(app.app, "FM_Profile", 0).edit().putString("first_name", "Ana").putString("last_name", "Silva").putString("email", "ana@example.com").commit();
		ShellUtils.getSharedPreferences(app.app, "ContextualHelp", 0).edit().putBoolean("helpDisabled", true).commit();
		app.back();
		if (app.waitFor(() -> app.texts(app.topView()).contains("Not Now"), 5)) app.tap("Not Now");
		for (String s : (System.getenv("STEPS") == null ? "" : System.getenv("STEPS")).split(";")) {
			if (s.isEmpty()) continue;
			String verb = s.split(" ", 2)[0];
			String arg = s.length() > verb.length() ? s.substring(verb.length() + 1) : "";
			step(s, () -> {
				switch (verb) {
				case "link": app.openLink(arg); break;
				case "tap": app.tap(arg); break;
				case "type": app.type(arg); break;
				case "back": app.back(); break;
				case "dash": while (app.topFragment() != app.dashboard()) app.back(); break;
				}
			});
		}
	}
}
