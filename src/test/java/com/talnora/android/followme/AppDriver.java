package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ShowServer;

/**
 * Does the host's part for the app under Robolectric: starts the replacement server, points the
 * app's base-URL setting at it, launches LaunchScreen the way Android does, builds each activity
 * and service the app starts, lets the main looper and the app's background work run, and tells the page
 * engine's client when a page has finished loading. Used by the start runner and the tests.
 */
public class AppDriver {

	public final ShowServer server;
	public final Application app;
	private final List<Activity> activities = new ArrayList<Activity>();
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<Activity, ActivityController<? extends Activity>>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final Map<WebView, Object> finishedLoads = new IdentityHashMap<WebView, Object>();

	public AppDriver() {
		this(ShowServer.start(Paths.get("stubs/server/data"), 0));
	}

	public AppDriver(ShowServer server) {
		this.server = server;
		this.app = RuntimeEnvironment.getApplication();
		ShellUtils.getAppPreferences(app, "Settings", Context.MODE_PRIVATE).edit().putString("serverUrl", server.baseUrl()).commit();
		// Free space on the device's storage (Robolectric reports none): 4 GB.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
	}

	/** Launches the app from its launcher and waits until the dashboard shows. */
	public AppDriver start() {
		launch(new Intent(Intent.ACTION_MAIN).setClass(app, LaunchScreen.class).addCategory(Intent.CATEGORY_LAUNCHER));
		if (!waitFor(() -> dashboard() != null && webHtml(dashboard().getView()).length() > 0, 60)) {
			throw new IllegalStateException("The dashboard did not show: " + describe());
		}
		return this;
	}

	/** Stops the server and, as the end of the app's process would, drops what the app holds in static fields. */
	public void stop() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			controllers.get(activities.get(i)).pause().stop().destroy();
		}
		services.forEach(ServiceController::destroy);
		DownloadsManager.downloadListeners.clear();
		PremiumDownloadManager.downloadListeners.clear();
		server.stop();
		UserDatabase.resetDatabase();
		FMDatabase.resetDatabase();
		SyncEngine.resetCaches(app);
	}

	private void launch(Intent intent) {
		try {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			controllers.put(controller.get(), controller);
			activities.add(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates a service the app started and delivers the start to it. */
	private void startService(Intent intent) {
		try {
			services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, services.size() + 1));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and the app's own background threads for a while; starts what the app started. */
	public void pump() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					launch(next);
				}
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					startService(next);
				}
			}
			activities.removeIf(Activity::isFinishing);
			for (WebView web : webViews(top() == null ? null : top().getWindow().getDecorView(), true)) {
				ShadowWebView sw = shadowOf(web);
				Object load = sw.getLastLoadDataWithBaseURL() != null ? sw.getLastLoadDataWithBaseURL() : sw.getLastLoadedUrl();
				if (load != null && finishedLoads.get(web) != load && sw.getWebViewClient() != null) {
					finishedLoads.put(web, load);
					sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/** The fragment on top of the pane host, else null. */
	public Fragment topFragment() {
		return top() instanceof PanesActivity ? ((PanesActivity) top()).getActiveNavTopFragment() : null;
	}

	public Fragment dashboard() {
		return top() instanceof PanesActivity ? ((PanesActivity) top()).getMenuFragment() : null;
	}

	/** Opens an in-app link the way a tap on a link in the top screen's page does. */
	public void openLink(String url) {
		List<WebView> webs = webViews(topFragment() != null ? topFragment().getView() : top().getWindow().getDecorView());
		if (webs.isEmpty()) {
			throw new IllegalStateException("no page on the screen to open " + url + " from " + describe());
		}
		WebView web = webs.get(webs.size() - 1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
			web.loadUrl(url);
		}
		pump();
	}

	/** Taps the view or list row that shows this text. */
	public void tap(String text) {
		View view = findText(topView(), text);
		if (view == null) {
			throw new IllegalStateException("no view shows \"" + text + "\"");
		}
		click(view);
	}

	/** Taps the screen at (x, y), in pixels of its screenshot: the view there, as a finger would. */
	public void touch(int x, int y) {
		View view = viewAt(topView(), x, y);
		if (view == null) {
			throw new IllegalStateException("nothing shows at " + x + " " + y);
		}
		click(view);
	}

	private void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v.isClickable()) {
				v.performClick();
				break;
			}
		}
		pump();
	}

	public void type(String text) {
		View root = topView();
		View focused = root.findFocus();
		EditText field = focused instanceof EditText ? (EditText) focused : first(root, EditText.class);
		if (field == null) {
			throw new IllegalStateException("no field to type into");
		}
		field.setText(text);
		pump();
	}

	public void back() {
		if (topView() != top().getWindow().getDecorView()) {
			ShadowDialog.getLatestDialog().onBackPressed();
		} else {
			top().onBackPressed();
		}
		pump();
	}

	public View topView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			return dialog.getWindow().getDecorView();
		}
		return top().getWindow().getDecorView();
	}

	/** Texts of the visible views, list rows included. */
	public List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** The HTML the visible pages of a view loaded. */
	public String webHtml(View view) {
		StringBuilder html = new StringBuilder();
		for (WebView web : webViews(view)) {
			ShadowWebView sw = shadowOf(web);
			if (sw.getLastLoadDataWithBaseURL() != null) {
				html.append(sw.getLastLoadDataWithBaseURL().data);
			} else if (sw.getLastLoadData() != null) {
				html.append(sw.getLastLoadData().data);
			} else if (sw.getLastLoadedUrl() != null) {
				html.append(sw.getLastLoadedUrl());
			}
		}
		return html.toString();
	}

	public String describe() {
		Activity top = top();
		if (top == null) {
			return "no activity";
		}
		Fragment f = topFragment();
		View screen = top.getWindow().getDecorView();
		String out = "screen: " + top.getClass().getSimpleName() + (f != null ? " / " + f.getClass().getSimpleName() : "")
				+ "\ntexts: " + texts(screen) + "\npage: " + pageText(webHtml(screen)) + "\nlinks: " + links(webHtml(screen));
		if (topView() != screen) {
			out += "\ndialog texts: " + texts(topView()) + "\ndialog page: " + pageText(webHtml(topView()));
		}
		return out;
	}

	/** The page's links, as "text -> href". */
	private static List<String> links(String html) {
		List<String> out = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s)<a [^>]*href=\"([^\"#][^\"]*)\"[^>]*>(.*?)</a>").matcher(html);
		while (m.find()) {
			out.add(pageText(m.group(2)) + " -> " + m.group(1));
		}
		return out;
	}

	private static String pageText(String html) {
		return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
	}

	/** Writes a screenshot PNG and the loaded HTML of the top screen under target/. */
	public void save(String name) throws Exception {
		View root = top().getWindow().getDecorView();
		new File("target/screens").mkdirs();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".html")) {
			out.write(webHtml(root).getBytes("UTF-8"));
			if (topView() != root) {
				out.write(("\n<!-- dialog -->\n" + webHtml(topView())).getBytes("UTF-8"));
			}
		}
	}

	private static List<WebView> webViews(View view) {
		return webViews(view, false);
	}

	/** The pages under a view; with hidden, also those not shown (a page loads whether shown or not). */
	private static List<WebView> webViews(View view, boolean hidden) {
		List<WebView> out = new ArrayList<WebView>();
		if (view == null || (!hidden && view.getVisibility() != View.VISIBLE)) {
			return out;
		}
		if (view instanceof WebView) {
			out.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(webViews(((ViewGroup) view).getChildAt(i), hidden));
			}
		}
		return out;
	}

	private static View findText(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The innermost visible view under the point. */
	private static View viewAt(View view, int x, int y) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
			return null;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = viewAt(((ViewGroup) view).getChildAt(i), x, y);
			if (found != null) {
				return found;
			}
		}
		return view;
	}

	private static <T extends View> T first(View view, Class<T> type) {
		return type.cast(first(view, type::isInstance));
	}

	/** The first view under view, itself included, that matches. */
	static View first(View view, java.util.function.Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
