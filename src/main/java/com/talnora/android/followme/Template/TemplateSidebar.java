/*
 * Turns a fixed table of sidebar actions into rendered template blocks for one detail type. The
 * constructor keeps only the rows for that type, in table order, keyed by item id. The setters
 * record per-item visibility and title, URL and class overrides, plus URL placeholder values, all
 * held until parse. parse resolves each visible row from its override or the table, fills its URL
 * and parses main.sidebar.item, then main.sidebar. toggleButton and toggleItem later update one
 * item in the loaded page through queued script.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The action list beside a detail page (favorite, notes, map, rating...). Each detail type has its
 * own items; callers hide items, override their URL, title or CSS class, then parse() writes the
 * visible ones into the template blocks main.sidebar.item and main.sidebar. Item URLs may hold
 * {NAME} placeholders filled from setUrlVariable. In the page an item is toggled with
 * Template.toggleSidebarItem(id, toggled, text).
 */
public class TemplateSidebar extends TemplateInterface {

	/**
	 * detail type, item id, title, title when toggled (null: same), default URL.
	 */
	private static final String[][] ITEMS = {
		{"session", "add_schedule_session", "Add to schedule", "Remove from schedule", "{URLSCHEME}://addToSchedule?session={SERVERID}"},
		{"session", "session_add_calendar", "Add to phone calendar", null, "{URLSCHEME}://sessionAddCalendar?session={SERVERID}"},
		{"session", "edit_notes", "Notes", null, "{URLSCHEME}://notes?session={SERVERID}"},
		{"session", "see_booth", "Locate on map", null, ""},
		{"session", "cn_presentation", "View presentation", null, ""},
		{"session", "rate_session", "Rate this session", null, "{URLSCHEME}://rateSession?session={SERVERID}"},
		{"session", "session_checkin", "Check in", null, "{URLSCHEME}://sessionCheckin?session={SERVERID}"},
		{"session", "session_ars", "Audience response", null, "{URLSCHEME}://ars?session={SERVERID}"},
		{"exhibitor", "add_favorite", "Add to favorites", "Remove from favorites", "{URLSCHEME}://toggleBookmark?exhibitor={SERVERID}"},
		{"exhibitor", "mark_visited", "Mark as visited", "Mark as unvisited", "{URLSCHEME}://toggleVisit?exhibitor={SERVERID}"},
		{"exhibitor", "edit_notes", "Notes", null, "{URLSCHEME}://notes?exhibitor={SERVERID}"},
		{"exhibitor", "get_directions", "Get directions", null, "{URLSCHEME}://exhibitorSearch?exhibitor={SERVERID}"},
		{"exhibitor", "see_booth", "Locate on map", null, ""},
		{"exhibitor", "rate_exhibitor", "Rate", null, "{URLSCHEME}://rateExhibitor?exhibitor={SERVERID}"},
		{"exhibitor", "request_meeting", "Request a meeting", null, "{URLSCHEME}://requestMeeting?exhibitor={SERVERID}"},
		{"person", "add_favorite", "Add to favorites", "Remove from favorites", "{URLSCHEME}://toggleBookmark?person={SERVERID}"},
		{"person", "person_address", "Add to contacts", null, "{URLSCHEME}://addPersonToContacts"},
		{"person", "request_arbitrary_meeting", "Request a meeting", null, ""},
		{"speaker", "rate_speaker", "Rate this speaker", null, ""},
		{"product", "add_favorite", "Add to favorites", "Remove from favorites", "{URLSCHEME}://toggleBookmark?product={SERVERID}"},
		{"product", "product_rate", "Rate this product", null, ""},
		{"abstract", "add_favorite", "Add to favorites", "Remove from favorites", "{URLSCHEME}://toggleBookmark?abstract={SERVERID}"},
		{"abstract", "mark_visited", "Mark as visited", "Mark as unvisited", "{URLSCHEME}://toggleVisit?abstract={SERVERID}"},
		{"abstract", "download", "Download", null, "{URLSCHEME}://abstractDownload?serverId={SERVERID}"},
	};

	private final Template tpl;
	/**
	 * Insertion order keeps the table order, which is the order items are rendered in; within each
	 * type every id appears once in the table, so no row replaces another.
	 */
	private final Map<String, String[]> items = new LinkedHashMap<String, String[]>();
	private final Map<String, String> urlVariables = new HashMap<String, String>();
	private final Map<String, String> urlOverrides = new HashMap<String, String>();
	private final Map<String, String> titleOverrides = new HashMap<String, String>();
	private final Map<String, String> classOverrides = new HashMap<String, String>();
	private final Set<String> hidden = new HashSet<String>();

	public TemplateSidebar(Activity activity, Template tpl, String detailType, WebView webView) {
		this.activity = activity;
		this.tpl = tpl;
		setWebview(webView);
		for (String[] item : ITEMS) {
			if (item[0].equals(detailType)) {
				items.put(item[1], item);
			}
		}
		// URLSCHEME is filled in up front; calling setUrlVariable with the same name replaces it.
		urlVariables.put("URLSCHEME", SyncEngine.urlscheme(activity));
	}

	public void setUrlVariable(String name, String value) {
		urlVariables.put(name, value == null ? "" : value);
	}

	public void setUrlOverride(String itemId, String url) {
		urlOverrides.put(itemId, url);
	}

	public void setVisible(String itemId, boolean visible) {
		if (visible) {
			hidden.remove(itemId);
		} else {
			hidden.add(itemId);
		}
	}

	public void addTitleOverride(String itemId, String title) {
		titleOverrides.put(itemId, title);
	}

	public void addClassOverride(String itemId, String cssClass) {
		classOverrides.put(itemId, cssClass);
	}

	public String getButtonTitle(String itemId, boolean toggled, String captionContext) {
		String[] item = items.get(itemId);
		if (item == null) {
			return "";
		}
		String title = (toggled && item[3] != null) ? item[3] : item[2];
		// The table title is both the key and the fallback text for localization. For example,
		// add_favorite with toggled true gives "Remove from favorites"; edit_notes has no toggled
		// title, so it gives "Notes" either way.
		return SyncEngine.localizeString(activity, title, title, captionContext);
	}

	public void parse(String captionContext) {
		boolean any = false;
		for (String[] item : items.values()) {
			String id = item[1];
			if (hidden.contains(id)) {
				continue;
			}
			// An item counts as toggled for its title only when its class override is exactly
			// "toggled"; with no override the class is empty and the normal title is used.
			String cssClass = classOverrides.containsKey(id) ? classOverrides.get(id) : "";
			// A title override is used as given and is not localized.
			String title = titleOverrides.containsKey(id) ? titleOverrides.get(id)
					: getButtonTitle(id, "toggled".equals(cssClass), captionContext);
			// A null override renders as an empty URL, as do rows whose default is empty, such as
			// see_booth.
			String url = urlOverrides.containsKey(id) ? urlOverrides.get(id) : item[4];
			tpl.assign("SBID", id);
			tpl.assign("SBTITLE", title);
			tpl.assign("SBURL", fillUrl(url));
			tpl.assign("SBCLASS", cssClass);
			tpl.parse("main.sidebar.item");
			any = true;
		}
		// With every item hidden, or no rows for this type, main.sidebar is not parsed and the
		// sidebar is left out of the page.
		if (any) {
			tpl.parse("main.sidebar");
		}
	}

	public void toggleButton(String itemId, boolean toggled, String captionContext) {
		// An unknown id gets empty text, since getButtonTitle returns "" for it.
		toggleItem(itemId, getButtonTitle(itemId, toggled, captionContext), toggled);
	}

	public void toggleItem(String itemId, String text, boolean toggled) {
		executeUiJavascript(activity, "Template.toggleSidebarItem(" + escapeParameter(itemId) + ", " + toggled + ", " + escapeParameter(text) + ")");
	}

	private String fillUrl(String url) {
		if (url == null) {
			return "";
		}
		// Each {NAME} is replaced wherever it occurs, and placeholders with no variable, such as
		// {SERVERID} before setUrlVariable, stay in the URL literally. HashMap order is
		// unspecified, so a value that itself holds a {NAME} may or may not be filled. With
		// SERVERID set to 42, the session notes row ends in notes?session=42.
		for (Map.Entry<String, String> entry : urlVariables.entrySet()) {
			url = url.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return url;
	}
}
