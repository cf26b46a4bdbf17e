package com.talnora.android.followme;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test: the host here is Robolectric, so this runs the app inside it).
 * It starts the replacement server, launches the app and waits for the dashboard, then does each
 * step it is given: "link URL", "tap TEXT", "touch X Y", "type TEXT", "back". After the start and after each
 * step it prints the screen on top, its texts and its page text, and writes target/screens/N.png
 * and N.html. A step that can't be done ends the run non-zero.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("start.steps", String.join("\n", args));
		Result result = new JUnitCore().run(Request.method(StartRunner.class, "run"));
		result.getFailures().forEach(f -> System.out.println("ERROR: " + f.getMessage()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		try {
			app.start();
			show(app, 0, "start");
			String[] steps = System.getProperty("start.steps", "").split("\n");
			for (int i = 0; i < steps.length; i++) {
				String step = steps[i].trim();
				if (step.isEmpty()) {
					continue;
				}
				String verb = step.split(" ", 2)[0];
				String arg = step.length() > verb.length() ? step.substring(verb.length() + 1) : "";
				switch (verb) {
				case "link": app.openLink(arg); break;
				case "tap": app.tap(arg); break;
				case "touch": app.touch(Integer.parseInt(arg.split(" ")[0]), Integer.parseInt(arg.split(" ")[1])); break;
				case "type": app.type(arg); break;
				case "back": app.back(); break;
				default: throw new IllegalArgumentException("unknown step: " + step);
				}
				app.waitFor(() -> false, 2);
				show(app, i + 1, step);
			}
		} finally {
			app.stop();
		}
	}

	private static void show(AppDriver app, int n, String step) throws Exception {
		System.out.println("== " + n + ": " + step + "\n" + app.describe());
		app.save(String.valueOf(n));
	}
}
