/*
 * Keeps the active show's configuration in memory and moves all show and user data between the
 * device and the server. Reads go through caches tagged with the show abbreviation: the record,
 * theme and string table are reloaded whenever the abbreviation stored in preferences changes, and
 * the string table is also dropped by resetCaches or a stringResources delta. ensureShowLoaded and
 * performSync run under one lock. performSync works in the order show list, record, database,
 * theme, table deltas and user data, so each step sees what the step before it wrote. User uploads
 * run under a second lock through sendUserInformation, which pushes unsent rows before pulling the
 * server's rows. The network helpers block and, apart from uploadImage, return null or false on
 * failure instead of throwing.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.talnora.android.followme.DataClasses.DbEntity;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's single source of show configuration (record, feature flags, strings, theme) and its
 * only sync client. Every URL derives from the base URL in the app-wide "Settings" preferences
 * (key "serverUrl"); without it there is no network.
 *
 * Files of the current show (ShellUtils.getFilesDir): show.json (the record), theme.json and the
 * theme's resources under theme/, meetings_<exhibitor>.json. The show database is installed
 * through ShowDatabase.swapDatabase.
 *
 * Preferences: app-wide "Prefs" fm_abbreviation, locked, device_id; per-show "Prefs" FMID,
 * secure_id, mds_id, targeted_alerts, linkedStaffExhibitorId, linkedStaffId, unlinked,
 * profile_qr_url, show_version, unlocked_features; per-show "FM_Profile" profile_dirty.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean success, String[] newlyUnlockedFeatures);
	}

	/**
	 * urlscheme returns this fixed value for every context.
	 */
	private static final String URL_SCHEME = "followme";
	/**
	 * Timeouts in milliseconds for every connection opened here: 15 s to connect and 60 s between
	 * reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * File names under the show's files dir. THEME_DIR also names the server path that theme
	 * resources are fetched from, theme/<path>.
	 */
	private static final String RECORD_FILE = "show.json";
	private static final String THEME_FILE = "theme.json";
	private static final String THEME_DIR = "theme";

	/** User tables pushed to the server, with the column that marks a row as not yet sent. */
	private static final String[][] PUSH_TABLES = {
		{ "userScheduleItems", "synced" },
		{ "userExhibitorTags", "synced" },
		{ "userExhibitorVisits", "synced" },
		{ "userPersonTags", "synced" },
		{ "userProductBookmarks", "synced" },
		{ "userAbstractTags", "synced" },
		{ "completedGoals", "synced" },
		{ "survey_responses", "synced" },
		{ "userNotes", "synced" },
		{ "leads", "synced" },
		{ "meetings", "synced" },
		{ "meetingResponses", "synced" },
		{ "meetingComments", "synced" },
		{ "userHandoutBookmarks", "synced" },
		{ "userHandoutNotes", "synced" },
		{ "userScheduleRatings", "uploaded" },
		{ "userGlobalActivityPosts", "syncing" },
		{ "userGlobalActivityComments", "syncing" },
		{ "globalActivityMessageFlags", "syncing" },
		{ "globalActivityLikes", "syncing" },
	};

	/** User tables that only the server fills, with the column that identifies a row. */
	private static final String[][] PULL_TABLES = {
		{ "userMessages", "serverId" },
		{ "friends", "serverId" },
		{ "friendRequests", "key" },
		{ "registrants", "serverId" },
		{ "meetings", "serverId" },
		{ "meetingAttendees", "serverId" },
		{ "personalActivities", "serverId" },
		{ "globalActivities", "serverId" },
		{ "globalActivityConversations", "serverId" },
		{ "conversationMessages", "serverId" },
		{ "userMeetingObjects", "serverId" },
	};

	/**
	 * Matches %%Name%% placeholders, with the name in group 1; the name cannot contain %.
	 * "%%Sessions%% today" yields Sessions.
	 */
	private static final Pattern TERM = Pattern.compile("%%([^%]+)%%");

	/**
	 * sSyncLock serialises ensureShowLoaded and performSync. sUserLock serialises
	 * sendUserInformation, which performSync calls while it holds sSyncLock. sCacheLock guards the
	 * record and theme caches. Here sUserLock is never held while sSyncLock is taken, so the two
	 * locks cannot wait on each other.
	 */
	private static final Object sSyncLock = new Object();
	private static final Object sUserLock = new Object();
	private static final Object sCacheLock = new Object();

	/**
	 * Each cache remembers the abbreviation it was loaded for. A mismatch with the current
	 * abbreviation forces a reload.
	 */
	private static String sRecordAbbr;
	private static JSONObject sRecord;
	private static String sThemeAbbr;
	private static String sThemeText;
	private static JSONObject sTheme;
	private static Map<String, ThemeVariable> sThemeVariables;
	/**
	 * Volatile so that a map built on one thread is seen on others without a lock. Null means the
	 * map must be rebuilt.
	 */
	private static volatile String sStringsAbbr;
	private static volatile Map<String, String> sStrings;

	/**
	 * Created by the first userInfoUpdated and kept. Its single thread keeps uploads from
	 * overlapping.
	 */
	private static ExecutorService sUploadExecutor;
	/**
	 * True while an upload is queued but has not started. While it is true, further edits add no
	 * task.
	 */
	private static final AtomicBoolean sUploadPending = new AtomicBoolean(false);

	////////////////////////////////////////////////////////////
	// SHOW IDENTITY AND RECORD
	////////////////////////////////////////////////////////////

	/**
	 * The current show, or null when no show is active.
	 */
	public static String abbreviation(Context ctx) {
		// A stored empty string counts as no show.
		String abbr = appPrefs(ctx).getString("fm_abbreviation", null);
		return (abbr == null || abbr.length() == 0) ? null : abbr;
	}

	/**
	 * The name the app was built for; names the show database when there is no abbreviation.
	 */
	public static String slug(Context ctx) {
		// The last segment of the package name: a package a.b.shows gives "shows". A name without
		// a dot is returned whole, since lastIndexOf gives -1.
		String pkg = FMApplication.getSafeContext(ctx).getPackageName();
		return pkg.substring(pkg.lastIndexOf('.') + 1);
	}

	public static String urlscheme(Context ctx) {
		return URL_SCHEME;
	}

	public static String getShowName(Context ctx) {
		// An empty record name falls back to the name in the shell's show list, then to the
		// abbreviation, then to "".
		String name = getShowRecord(ctx).optString("name", "");
		if (name.length() == 0) {
			FMShow show = ShellUtils.getShow(ctx, abbreviation(ctx));
			name = show != null && show.name != null ? show.name : abbreviation(ctx);
		}
		return name != null ? name : "";
	}

	/**
	 * The installed show record; an empty object when none is installed. Never null.
	 */
	public static JSONObject getShowRecord(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String abbr = abbreviation(ctx);
		synchronized (sCacheLock) {
			// The abbreviation is read before the lock is taken. The cached record is kept while
			// it matches.
			if (sRecord == null || !same(abbr, sRecordAbbr)) {
				JSONObject record = null;
				if (abbr != null) {
					// show.json is read only on a cache miss. A missing or unparsable file gives
					// an empty object, which is cached too, so the file is not read again until
					// the abbreviation changes or downloadShowRecord replaces the cache.
					String text = readFile(new File(ShellUtils.getFilesDir(ctx), RECORD_FILE));
					if (text != null) {
						try {
							record = new JSONObject(text);
						} catch (JSONException e) {
							FMApplication.handleSilentException(e);
						}
					}
				}
				sRecord = record != null ? record : new JSONObject();
				sRecordAbbr = abbr;
			}
			// The cached object itself is returned, so a change a caller makes to it is seen by
			// every caller.
			return sRecord;
		}
	}

	/**
	 * The same cached record as getShowRecord(Context); the flags do not change the answer.
	 */
	public static JSONObject getShowRecord(Context ctx, boolean reload, boolean download) {
		return getShowRecord(ctx);
	}

	public static Date getShowStartDate(Context ctx) {
		return FMDatabase.getShowStartDate(ctx);
	}

	public static Date getShowEndDate(Context ctx) {
		return FMDatabase.getShowEndDate(ctx);
	}

	/**
	 * The server version of the installed show database; 0 before one is installed.
	 */
	public static int getCurrentShowVersion(Context ctx) {
		return showPrefs(ctx).getInt("show_version", 0);
	}

	public static String getAboutShowString(Context ctx) {
		return localizeString(ctx, "About This Show", "About This Show");
	}

	public static String getExhibitorSurveyId(Context ctx) {
		return getShowRecord(ctx).optString("exhibitor_survey_id", "");
	}

	/**
	 * The record's button_order: dashboard targets that come first. Never null.
	 */
	public static String[] buttonOrder(Context ctx) {
		JSONArray order = getShowRecord(ctx).optJSONArray("button_order");
		if (order == null) {
			return new String[0];
		}
		String[] result = new String[order.length()];
		for (int i = 0; i < order.length(); i++) {
			result[i] = order.optString(i);
		}
		return result;
	}

	/**
	 * Seconds between dashboard banner rotations (record banner_refresh_period, default 30).
	 */
	public static int bannerRefreshPeriod(Context ctx) {
		int period = getShowRecord(ctx).optInt("banner_refresh_period", 30);
		// Zero or a negative value falls back to 30, so a period of 0 from the server still gives
		// a 30 s rotation.
		return period > 0 ? period : 30;
	}

	public static String getSponsorLaunchNumberOfOpens(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		// Null when the key is absent, so callers can tell "not set" from a value. A present value
		// is turned into text, so 3 becomes "3".
		return record.has("sponsor_launch_number_of_opens") ? record.optString("sponsor_launch_number_of_opens") : null;
	}

	public static String getSponsorLaunchNumberOfHours(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record.has("sponsor_launch_number_of_hours") ? record.optString("sponsor_launch_number_of_hours") : null;
	}

	////////////////////////////////////////////////////////////
	// FEATURE FLAGS, TUNABLES AND LOCKS
	////////////////////////////////////////////////////////////

	private static JSONObject features(Context ctx) {
		// When the record has no features object, an empty one is used, so every lookup gets its
		// default.
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		return features != null ? features : new JSONObject();
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		// Accepts booleans, numbers and the strings true, 1, false and 0. A number is truncated,
		// so 0.5 becomes 0 and is off. "yes" or any other value gives the default.
		Object value = features(ctx).opt(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		} else if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("true") || s.equals("1")) {
				return true;
			} else if (s.equalsIgnoreCase("false") || s.equals("0")) {
				return false;
			}
		}
		return defaultValue;
	}

	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		// NaN marks an absent or non-numeric value. Zero and negative values also give the
		// default, so 0 cannot be set.
		double value = features(ctx).optDouble(name, Double.NaN);
		return (!Double.isNaN(value) && value > 0) ? (float) value : defaultValue;
	}

	public static int colorNamed(Context ctx, String name, int defaultColor) {
		Object value = features(ctx).opt(name);
		// A number is taken as a packed ARGB int. 4278190080, opaque black, is too large for an
		// int, but intValue wraps it to -16777216, which is the same colour. A string goes to
		// Color.parseColor; an unparsable one is logged and the default is returned.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof String) {
			try {
				return Color.parseColor((String) value);
			} catch (IllegalArgumentException e) {
				FMApplication.handleSilentException(e);
			}
		}
		return defaultColor;
	}

	/**
	 * A feature is locked when the record's features.lockedFeatures names it, until the server's
	 * unlock endpoint has unlocked it for this user. Features the record does not name get the
	 * default.
	 */
	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		// An unlock stored for this show wins over the record, even if the record later lists the
		// feature as locked again.
		if (getUnlockedFeatures(ctx).contains(feature)) {
			return false;
		}
		JSONArray locked = features(ctx).optJSONArray("lockedFeatures");
		if (locked != null) {
			for (int i = 0; i < locked.length(); i++) {
				if (locked.optString(i).equals(feature)) {
					return true;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Asks for an unlock code (ctx is an Activity, UI thread) and sends it to the server, which
	 * answers with the features it unlocks. The delegate, which may be null, gets the answer on the
	 * UI thread.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final UnlockDelegate delegate) {
		// Not cancelable, so the dialog ends only through a button. Cancel tells the delegate
		// directly, and Unlock tells it through UnlockTask, so the delegate always hears back.
		final EditText input = new EditText(ctx);
		input.setSingleLine(true);
		new AlertDialog.Builder(ctx)
				.setTitle(localizeString(ctx, "Unlock"))
				.setMessage(localizeString(ctx, "unlockMessage", "Enter your access code to unlock this content."))
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(localizeString(ctx, "Unlock"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The code is trimmed before it is sent.
						new UnlockTask(ctx, feature, input.getText().toString().trim(), delegate).execute();
					}
				})
				.setNegativeButton(localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (delegate != null) {
							delegate.unlockFinished(ctx, false, null);
						}
					}
				})
				.show();
	}

	private static class UnlockTask extends AsyncTask<Void, Void, String[]> {
		private final Context ctx;
		private final String feature;
		private final String code;
		private final UnlockDelegate delegate;

		UnlockTask(Context ctx, String feature, String code, UnlockDelegate delegate) {
			this.ctx = ctx;
			this.feature = feature;
			this.code = code;
			this.delegate = delegate;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			return requestUnlock(ctx, feature, code);
		}

		@Override
		protected void onPostExecute(String[] unlocked) {
			// Null means the server was not reached and shows the connectivity dialog. An empty
			// array means the code unlocked nothing; that error is shown only when ctx is an
			// Activity that is not finishing.
			boolean success = unlocked != null && unlocked.length > 0;
			if (unlocked == null) {
				ConnectivityCheck.showConnectivityRequiredDialog(ctx);
			} else if (!success && ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
				new AlertDialog.Builder(ctx)
						.setTitle(localizeString(ctx, "Unlock"))
						.setMessage(localizeString(ctx, "unlockInvalidCode", "The code you entered is not valid."))
						.setNeutralButton(localizeString(ctx, "OK"), null)
						.show();
			}
			// Only a successful unlock asks the dashboard to redraw.
			if (success) {
				broadcast(ctx, "dashboardRefresh");
			}
			if (delegate != null) {
				delegate.unlockFinished(ctx, success, unlocked);
			}
		}
	}

	/**
	 * POST {base}/{abbr}/unlock. Returns the features the server unlocked (possibly none), or null
	 * when it could not be reached.
	 */
	private static String[] requestUnlock(Context ctx, String feature, String code) {
		// feature, code and FMID are sent as encoded query parameters on a POST with an empty
		// body. A missing FMID is sent empty.
		String url = showUrl(ctx, "unlock?feature=" + Uri.encode(feature) + "&code=" + Uri.encode(code)
				+ "&fmid=" + Uri.encode(nonNull(getFmid(ctx))));
		// Null when there is no server or no show, which the caller reports as a connectivity
		// problem.
		if (url == null) {
			return null;
		}
		String text = httpRequest("POST", url, null, null);
		if (text == null) {
			return null;
		}
		try {
			// An answer without "unlocked" counts as zero features, which UnlockTask reports as an
			// invalid code.
			JSONArray unlocked = new JSONObject(text).optJSONArray("unlocked");
			int count = unlocked != null ? unlocked.length() : 0;
			String[] result = new String[count];
			for (int i = 0; i < count; i++) {
				result[i] = unlocked.optString(i);
			}
			if (count > 0) {
				// The stored set is copied before adding to it. A set returned by getStringSet
				// must not be modified, and a new instance makes sure the change is written.
				Set<String> all = new HashSet<String>(getUnlockedFeatures(ctx));
				for (String f : result) {
					all.add(f);
				}
				// commit writes before returning, so the next isFeatureLocked already sees the
				// unlock.
				showPrefs(ctx).edit().putStringSet("unlocked_features", all).commit();
			}
			return result;
		} catch (JSONException e) {
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	private static Set<String> getUnlockedFeatures(Context ctx) {
		return showPrefs(ctx).getStringSet("unlocked_features", new HashSet<String>());
	}

	////////////////////////////////////////////////////////////
	// LOCALISATION
	////////////////////////////////////////////////////////////

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	/**
	 * The show's text for key (stringResources; "<captionContext>.<key>" first when a context is
	 * given), else the default, else the key, with every %%Term%% replaced by the show's text for
	 * Term (or by Term itself). Never null.
	 */
	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		// With key "Cancel", no stored text and no default, the key itself is shown.
		Map<String, String> strings = getStrings(ctx);
		String value = key != null ? lookup(strings, key, captionContext) : null;
		if (value == null) {
			value = defaultValue != null ? defaultValue : (key != null ? key : "");
		}
		// Text without %% skips the regex.
		if (!value.contains("%%")) {
			return value;
		}
		Matcher m = TERM.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String term = m.group(1);
			String replacement = lookup(strings, term, captionContext);
			// Worked case: "Browse %%events%%" with a stored Events = "Sessions" and no stored
			// "events". "Events" is tried, and its text with the first letter lowercased gives
			// "Browse sessions".
			if (replacement == null && Character.isLowerCase(term.charAt(0))) {
				// "%%events%%" uses the show's term for "Events", lowercased
				String capitalized = Character.toUpperCase(term.charAt(0)) + term.substring(1);
				replacement = lookup(strings, capitalized, captionContext);
				if (replacement != null && replacement.length() > 0) {
					replacement = Character.toLowerCase(replacement.charAt(0)) + replacement.substring(1);
				}
			}
			// quoteReplacement keeps $ and \ in show text literal. An unknown term is replaced by
			// its bare name, so "%%Foo%%" becomes "Foo".
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : term));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * With context "Photos" and key "Flag", "Photos.Flag" is tried before "Flag".
	 */
	private static String lookup(Map<String, String> strings, String key, String captionContext) {
		String value = null;
		if (captionContext != null) {
			value = strings.get(captionContext + "." + key);
		}
		if (value == null) {
			value = strings.get(key);
		}
		return value;
	}

	/**
	 * stringResources rows of this show, best match per name: the device language before English
	 * or untagged rows, and rows for this show before rows for every show.
	 */
	private static Map<String, String> getStrings(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String abbr = abbreviation(ctx);
		Map<String, String> strings = sStrings;
		// No lock: both fields are read once. A match returns the cached map without touching the
		// database.
		if (strings != null && same(abbr, sStringsAbbr)) {
			return strings;
		}
		strings = new HashMap<String, String>();
		Map<String, Integer> scores = new HashMap<String, Integer>();
		// The two-letter language code of the default locale, for example "fr".
		String language = getLanguage(ctx);
		try {
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, value, language, showAbbreviation FROM stringResources", null);
			while (c != null && c.moveToNext()) {
				String name = c.getString(0);
				String rowLanguage = c.getString(2);
				String rowAbbr = c.getString(3);
				// Rows without a name or a value are skipped, so a NULL value never replaces a
				// default.
				if (name == null || c.isNull(1)) {
					continue;
				}
				int score;
				// Scores: the device language is 4, English or untagged is 2, and other languages
				// are dropped; a row for this show adds 1. On a French device a show-specific
				// English row (3) loses to a general French row (4), which loses to a
				// show-specific French row (5).
				if (rowLanguage != null && rowLanguage.equalsIgnoreCase(language)) {
					score = 4;
				} else if (rowLanguage == null || rowLanguage.length() == 0 || rowLanguage.equalsIgnoreCase("en")) {
					score = 2;
				} else {
					continue;
				}
				if (rowAbbr != null && rowAbbr.length() > 0) {
					// Rows tagged for another show are dropped. Both abbreviations pass through
					// ShellUtils.normalize before they are compared.
					if (!ShellUtils.normalize(rowAbbr).equals(ShellUtils.normalize(abbr))) {
						continue;
					}
					score++;
				}
				Integer best = scores.get(name);
				// Only a higher score replaces a name's text, so on a tie the row read first is
				// kept.
				if (best == null || score > best) {
					scores.put(name, score);
					strings.put(name, c.getString(1));
				}
			}
		} catch (Exception e) {
			// No show database or no stringResources table yet: the defaults are used.
			FMApplication.handleSilentException(e);
		}
		// The map is cached even when it is empty after a failure. It is rebuilt after
		// resetCaches, a stringResources delta or a change of show.
		sStringsAbbr = abbr;
		sStrings = strings;
		return strings;
	}

	public static String getLanguage(Context ctx) {
		return Locale.getDefault().getLanguage();
	}

	////////////////////////////////////////////////////////////
	// THEME AND DISPLAY
	////////////////////////////////////////////////////////////

	private static File themeDir(Context ctx) {
		return new File(ShellUtils.getFilesDir(ctx), THEME_DIR);
	}

	private static JSONObject getTheme(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String abbr = abbreviation(ctx);
		synchronized (sCacheLock) {
			if (sTheme == null || !same(abbr, sThemeAbbr)) {
				// No show, a missing file or bad JSON all give {} with the text "{}". That result
				// stays cached until the abbreviation changes or installTheme clears sTheme.
				String text = abbr != null ? readFile(new File(ShellUtils.getFilesDir(ctx), THEME_FILE)) : null;
				JSONObject theme = null;
				if (text != null) {
					try {
						theme = new JSONObject(text);
					} catch (JSONException e) {
						FMApplication.handleSilentException(e);
					}
				}
				if (theme == null) {
					theme = new JSONObject();
					text = "{}";
				}
				// Variables keep the order in which vars.keys() yields them, and every value is
				// stored as text.
				Map<String, ThemeVariable> variables = new LinkedHashMap<String, ThemeVariable>();
				JSONObject vars = theme.optJSONObject("variables");
				if (vars != null) {
					Iterator<String> keys = vars.keys();
					while (keys.hasNext()) {
						String name = keys.next();
						variables.put(name, new ThemeVariable(name, vars.optString(name)));
					}
				}
				sTheme = theme;
				sThemeText = text;
				sThemeVariables = variables;
				sThemeAbbr = abbr;
			}
			return sTheme;
		}
	}

	/**
	 * The installed theme.json: header, footer, templates{}, resources{}, css, variables{} and the
	 * metrics.
	 */
	public static String getThemeData(Context ctx) {
		// getTheme is called only to fill the cache. The text is read under the lock it was
		// written under.
		getTheme(ctx);
		synchronized (sCacheLock) {
			return sThemeText;
		}
	}

	public static String getThemeCSS(Context ctx) {
		return getTheme(ctx).optString("css", "");
	}

	private static File themeResourceFile(Context ctx, String key) {
		JSONObject resources = getTheme(ctx).optJSONObject("resources");
		// A null key, or a key the resources map lacks, gives null.
		if (resources == null || key == null || !resources.has(key)) {
			return null;
		}
		// Paths in resources are relative to theme/ in the show's files dir, where installTheme
		// saved them.
		return new File(themeDir(ctx), resources.optString(key));
	}

	/**
	 * The local path of a theme resource without its leading "/", for a "file:///" prefix; null for
	 * an unknown key.
	 */
	public static String getThemeResourceUrlLegacy(Context ctx, String key) {
		File file = themeResourceFile(ctx, key);
		if (file == null) {
			return null;
		}
		String path = file.getAbsolutePath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * A file:// URL when the variable names a theme resource (directly, or through its value as a
	 * resource key or "[[key]]"); otherwise the variable's raw value (null when it has none).
	 */
	public static String getThemeResourceUrl(Context ctx, String variable) {
		if (variable == null) {
			return null;
		}
		ThemeVariable themeVariable = getThemeVariables(ctx).get(variable);
		String value = themeVariable != null ? themeVariable.value : null;
		File file = themeResourceFile(ctx, variable);
		if (file == null && value != null) {
			String key = value;
			if (key.startsWith("[[") && key.endsWith("]]")) {
				key = key.substring(2, key.length() - 2);
			}
			file = themeResourceFile(ctx, key);
		}
		if (file != null) {
			return "file://" + file.getAbsolutePath();
		}
		return value;
	}

	public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		getTheme(ctx);
		synchronized (sCacheLock) {
			return sThemeVariables;
		}
	}

	/**
	 * Never null; a variable the theme lacks has an empty value.
	 */
	public static ThemeVariable getThemeVariable(Context ctx, String name) {
		ThemeVariable variable = getThemeVariables(ctx).get(name);
		// A missing variable gets a new empty one on each call; it is not cached.
		return variable != null ? variable : new ThemeVariable(name, "");
	}

	public static JSONObject getListMetrics(Context ctx, String name) {
		return getMetrics(ctx, "listMetrics", name);
	}

	public static JSONObject getMenuMetrics(Context ctx, String name) {
		return getMetrics(ctx, "menuMetrics", name);
	}

	/**
	 * theme.json's metrics of that name (else "default"), always with "table" and "row" objects.
	 */
	private static JSONObject getMetrics(Context ctx, String group, String name) {
		// A name missing from the group falls back to its "default" entry. With no group at all,
		// an empty object is made.
		JSONObject all = getTheme(ctx).optJSONObject(group);
		JSONObject metrics = all != null ? all.optJSONObject(name) : null;
		if (metrics == null && all != null) {
			metrics = all.optJSONObject("default");
		}
		if (metrics == null) {
			metrics = new JSONObject();
		}
		// table and row are added to the cached theme object itself, so later callers see them.
		// The lock on metrics keeps two threads from adding them at the same moment.
		synchronized (metrics) {
			try {
				if (metrics.optJSONObject("table") == null) {
					metrics.put("table", new JSONObject());
				}
				if (metrics.optJSONObject("row") == null) {
					metrics.put("row", new JSONObject());
				}
			} catch (JSONException e) {
				FMApplication.handleSilentException(e);
			}
		}
		return metrics;
	}

	/**
	 * The image graphics[name] (a URL), from the image cache; null when there is none or it is not
	 * downloaded yet (a download is then queued, or done now with forceDownload).
	 */
	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean forceDownload) {
		if (graphics == null) {
			return null;
		}
		// The string "null", which optString gives for a JSON null, counts as no image.
		String url = graphics.optString(name, "");
		if (url.length() == 0 || url.equals("null")) {
			return null;
		}
		return ImageCaching.imageForURL(ctx, url, forceDownload);
	}

	public static int getScreenWidth(Context ctx) {
		// Pixels in the current configuration, so width and height swap when the screen rotates.
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	public static ImageLoaderConfiguration getImageLoaderConfig(Context ctx) {
		return ImageLoaderConfiguration.createDefault(FMApplication.getSafeContext(ctx));
	}

	////////////////////////////////////////////////////////////
	// USER AND DEVICE IDENTITY
	////////////////////////////////////////////////////////////

	public static String getFmid(Context ctx) {
		// Null until sendUserInformation stores the FMID the server assigns.
		return showPrefs(ctx).getString("FMID", null);
	}

	public static void setFmid(Context ctx, String fmid) {
		showPrefs(ctx).edit().putString("FMID", fmid).commit();
	}

	public static String getSecureId(Context ctx) {
		return showPrefs(ctx).getString("secure_id", null);
	}

	/**
	 * 16 hex digits: ANDROID_ID when the device has one of that form, else a random id made once.
	 */
	public static String getDeviceId(Context ctx) {
		// Made once and stored in the app-wide prefs, so every show uses the same id.
		SharedPreferences prefs = appPrefs(ctx);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = Settings.Secure.getString(FMApplication.getSafeContext(ctx).getContentResolver(), Settings.Secure.ANDROID_ID);
			// ANDROID_ID is kept only if it is exactly 16 hex digits. Otherwise a random long is
			// printed as zero-padded hex: 255 gives 00000000000000ff, and a negative long prints
			// as its 16-digit two's complement.
			if (id == null || !id.matches("[0-9a-fA-F]{16}")) {
				id = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
			}
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static boolean isExhibitorDevice(Context ctx) {
		// An empty id counts as no link, the same as a missing one.
		String exhibitorId = showPrefs(ctx).getString("linkedStaffExhibitorId", null);
		return exhibitorId != null && exhibitorId.length() > 0;
	}

	public static String getLinkedStaffId(Context ctx) {
		return showPrefs(ctx).getString("linkedStaffId", "");
	}

	/**
	 * The profile QR image URL the server last gave with the user data, or null.
	 */
	public static String getProfileQRCodeUrl(Context ctx) {
		return showPrefs(ctx).getString("profile_qr_url", null);
	}

	////////////////////////////////////////////////////////////
	// SERVER URLS
	////////////////////////////////////////////////////////////

	/**
	 * The base URL (app-wide "Settings", key "serverUrl"), or null when unset.
	 */
	public static String getServerUrl(Context ctx) {
		// An empty stored URL counts as unset, which turns off every network call in this class.
		String url = ShellUtils.getAppPreferences(ctx, "Settings", Context.MODE_PRIVATE).getString("serverUrl", null);
		return (url == null || url.length() == 0) ? null : url;
	}

	public static String getServerAPIUrl(Context ctx) {
		return getServerUrl(ctx);
	}

	public static String getConferenceNotesAPIUrl(Context ctx) {
		String url = getServerUrl(ctx);
		if (url == null) {
			return null;
		}
		if (url.startsWith("https://")) {
			return "wss://" + url.substring(8);
		} else if (url.startsWith("http://")) {
			return "ws://" + url.substring(7);
		}
		return url;
	}

	/**
	 * showUrl(ctx, "version.json") gives base + "/" + abbr + "/version.json". A missing base or
	 * abbreviation gives null, which callers treat as unreachable.
	 */
	private static String showUrl(Context ctx, String path) {
		String base = getServerUrl(ctx);
		String abbr = abbreviation(ctx);
		if (base == null || abbr == null) {
			return null;
		}
		return base + "/" + abbr + "/" + path;
	}

	////////////////////////////////////////////////////////////
	// SHOW INSTALL AND SYNC
	////////////////////////////////////////////////////////////

	/**
	 * Blocking, off the UI thread. Picks a show from /shell.json when none is active
	 * (settings.forcedShowCode, else the first show) and installs it when its record or database is
	 * missing. True when a show is ready to show.
	 */
	public static boolean ensureShowLoaded(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		synchronized (sSyncLock) {
			try {
				// The abbreviation is stored normalized, together with the show's locked flag.
				if (abbreviation(ctx) == null) {
					FMShow show = pickShow(ShellUtils.refreshShellData(ctx));
					if (show == null || show.abbreviation == null) {
						return false;
					}
					appPrefs(ctx).edit()
							.putString("fm_abbreviation", ShellUtils.normalize(show.abbreviation))
							.putBoolean("locked", show.locked)
							.commit();
				}
				// show.json on disk plus a valid database count as installed, and then nothing is
				// fetched.
				if (new File(ShellUtils.getFilesDir(ctx), RECORD_FILE).exists() && FMDatabase.isValidDatabase(ctx)) {
					return true;
				}
				JSONObject record = downloadShowRecord(ctx);
				if (record == null) {
					return false;
				}
				// Even when the versions match, an invalid database is downloaded again.
				if (!FMDatabase.isValidDatabase(ctx) || record.optInt("version", 0) != getCurrentShowVersion(ctx)) {
					installDatabase(ctx, record.optInt("version", 0));
				}
				installTheme(ctx);
				// The result depends on the database alone, because installTheme swallows its
				// failures.
				return FMDatabase.isValidDatabase(ctx);
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
				return false;
			}
		}
	}

	/**
	 * forcedShowCode is compared after both sides are normalized. The string "null" or a code that
	 * matches no show falls back to the first show.
	 */
	private static FMShow pickShow(JSONObject shellData) {
		if (shellData == null) {
			return null;
		}
		JSONArray shows = shellData.optJSONArray("shows");
		if (shows == null || shows.length() == 0) {
			return null;
		}
		JSONObject settings = shellData.optJSONObject("settings");
		String forced = settings != null ? settings.optString("forcedShowCode", "") : "";
		if (forced.length() > 0 && !forced.equals("null")) {
			for (int i = 0; i < shows.length(); i++) {
				JSONObject show = shows.optJSONObject(i);
				if (show != null && ShellUtils.normalize(forced).equals(ShellUtils.normalize(show.optString("abbreviation")))) {
					return new FMShow(show);
				}
			}
		}
		JSONObject first = shows.optJSONObject(0);
		return first != null ? new FMShow(first) : null;
	}

	/**
	 * Blocking full sync: show list, record, a new database when the server's version moved on
	 * (else the per-table deltas), theme, and user data up and down. False when the server can't be
	 * reached.
	 */
	public static boolean performSync(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		synchronized (sSyncLock) {
			if (getServerUrl(ctx) == null) {
				return false;
			}
			try {
				// Called for its side effects; the show list it returns is not used here.
				ShellUtils.refreshShellData(ctx);
				if (abbreviation(ctx) == null) {
					return false;
				}
				JSONObject record = downloadShowRecord(ctx);
				if (record == null) {
					return false;
				}
				boolean newDatabase = false;
				int version = record.optInt("version", 0);
				// A changed version or an invalid database triggers a full download instead of
				// deltas.
				if (version != getCurrentShowVersion(ctx) || !FMDatabase.isValidDatabase(ctx)) {
					newDatabase = installDatabase(ctx, version);
				}
				installTheme(ctx);
				// Deltas run only when no new database was installed. If the download failed, they
				// run against the old database.
				if (!newDatabase) {
					syncEntities(ctx);
				}
				// User data goes after the show data, so pulled rows land next to the current show
				// tables.
				sendUserInformation(ctx);
				if (newDatabase) {
					// The dashboard is told to refresh only after a new database; every successful
					// sync ends with sync_complete.
					broadcast(ctx, "dashboardRefresh");
				}
				broadcast(ctx, "sync_complete");
				return true;
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
				return false;
			}
		}
	}

	private static JSONObject downloadShowRecord(Context ctx) {
		String url = showUrl(ctx, RECORD_FILE);
		String text = url != null ? httpGet(url) : null;
		if (text == null) {
			return null;
		}
		try {
			// The text is parsed before it is written, so an invalid answer never replaces
			// show.json.
			JSONObject record = new JSONObject(text);
			File dir = ShellUtils.getFilesDir(ctx);
			dir.mkdirs();
			writeFile(new File(dir, RECORD_FILE), text);
			synchronized (sCacheLock) {
				// The in-memory record is replaced at once, and the time-zone cache is cleared
				// after it.
				sRecord = record;
				sRecordAbbr = abbreviation(ctx);
			}
			FMDatabase.clearTimeZoneCache();
			return record;
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	/**
	 * Downloads the show database next to the installed one and swaps it in.
	 */
	private static boolean installDatabase(Context ctx, int version) {
		String url = showUrl(ctx, "db.sqlite3");
		File target = FMDatabase.getDatabasePath(ctx);
		target.getParentFile().mkdirs();
		// Downloads to "<db name>.download" in the database's folder. A failed download is deleted
		// and the installed database stays.
		File download = new File(target.getParentFile(), target.getName() + ".download");
		if (url == null || !httpDownload(url, download)) {
			download.delete();
			return false;
		}
		// The download is swapped in through ShowDatabase, and getDatabase is then called with
		// true before anything else reads the database.
		ShowDatabase.swapDatabase(ctx, download);
		FMDatabase.getDatabase(ctx, null, true);
		// show_version is stored only after the swap, so a failed install keeps the old version
		// and the next sync tries again.
		showPrefs(ctx).edit().putInt("show_version", version).commit();
		resetCaches(ctx);
		try {
			// A failure here is logged and does not fail the install.
			UserDatabase.updateBookmarks(ctx);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
		return true;
	}

	/**
	 * Clears every cache that holds show data, after a new database or a sync.
	 */
	public static void resetCaches(Context ctx) {
		// Of this class's caches only sStrings is dropped; the record and theme reload on a change
		// of show or are replaced by their installers.
		sStrings = null;
		FMDatabase.clearTimeZoneCache();
		FMDatabaseConveniences.resetTrackCache();
		FMDatabaseConveniences.resetFinalSet();
		GuidedToursHelper.clearTourCache();
		// A beacon failure is swallowed, so the caches above are still reset.
		try {
			IBeaconManger.resetBeaconAlerts(ctx);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Downloads theme.json and its resource files (those missing, or all when the theme changed).
	 */
	private static void installTheme(Context ctx) {
		String url = showUrl(ctx, THEME_FILE);
		String text = url != null ? httpGet(url) : null;
		if (text == null) {
			return;
		}
		try {
			JSONObject theme = new JSONObject(text);
			File themeFile = new File(ShellUtils.getFilesDir(ctx), THEME_FILE);
			// Compares the raw text with the saved file, not the parsed JSON.
			boolean changed = !text.equals(readFile(themeFile));
			JSONObject resources = theme.optJSONObject("resources");
			boolean complete = true;
			if (resources != null) {
				Iterator<String> keys = resources.keys();
				while (keys.hasNext()) {
					String path = resources.optString(keys.next());
					File file = new File(themeDir(ctx), path);
					// An unchanged theme fetches only missing files. A changed theme fetches them
					// all, because a file under the same path may have new content.
					if (changed || !file.exists()) {
						file.getParentFile().mkdirs();
						// Each file downloads to "<path>.download" and is renamed into place only
						// on success, so a partial download never replaces a good file.
						File download = new File(file.getPath() + ".download");
						// Uri.encode with "/" allowed escapes each segment and keeps the
						// separators: "img/a b.png" becomes "img/a%20b.png".
						if (!httpDownload(showUrl(ctx, THEME_DIR + "/" + Uri.encode(path, "/")), download) || !download.renameTo(file)) {
							download.delete();
							complete = false;
						}
					}
				}
			}
			// theme.json is saved only when every resource arrived. Otherwise the old text stays,
			// changed is true again on the next sync, and every resource is fetched again.
			if (changed && complete) {
				writeFile(themeFile, text);
				synchronized (sCacheLock) {
					// Clearing sTheme makes the next getTheme read the new file.
					sTheme = null;
				}
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Pulls the deltas of every table the manifests list.
	 */
	private static void syncEntities(Context ctx) {
		List<String> tables = new ArrayList<String>();
		List<Integer> versions = new ArrayList<Integer>();
		try {
			// One row per table, with its highest currentVersion. A NULL version falls back to the
			// installed show version.
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tableName, MAX(currentVersion) FROM manifests GROUP BY tableName", null);
			while (c != null && c.moveToNext()) {
				if (c.getString(0) != null) {
					tables.add(c.getString(0));
					versions.add(c.isNull(1) ? getCurrentShowVersion(ctx) : c.getInt(1));
				}
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
		// Tables are collected first and the deltas pulled afterwards, so entitySync writes to
		// manifests only after the query has been read.
		for (int i = 0; i < tables.size(); i++) {
			entitySync(ctx, tables.get(i), versions.get(i));
		}
	}

	/**
	 * Blocking. Pulls the rows of table changed since sinceVersion, upserts them into the show
	 * database through the table's DataClasses row class (rows marked deleted are removed) and
	 * advances manifests.currentVersion for the table.
	 */
	public static void entitySync(Context ctx, String table, int sinceVersion) {
		// For example sync/persons?since=12. Nothing happens when the server cannot be reached.
		String url = showUrl(ctx, "sync/" + Uri.encode(table) + "?since=" + sinceVersion);
		String text = url != null ? httpGet(url) : null;
		if (text == null) {
			return;
		}
		try {
			JSONObject response = new JSONObject(text);
			JSONArray rows = response.optJSONArray("rows");
			ShowDatabase db = FMDatabase.getDatabase(ctx);
			Class<?> rowClass = rowClassForTable(table);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.optJSONObject(i);
				String serverId = row != null ? row.optString("serverId", null) : null;
				// Rows without a serverId are skipped.
				if (serverId == null) {
					continue;
				}
				// deleted = 1 removes the local row instead of upserting it.
				if (row.optInt("deleted", 0) == 1) {
					db.delete(table, "serverId = ?", new String[] { serverId });
					continue;
				}
				ContentValues values = contentValuesForRow(rowClass, row);
				// Updates by serverId first and inserts only when no row matched, so a repeated
				// delta does not duplicate rows.
				if (db.update(table, values, "serverId = ?", new String[] { serverId }) == 0) {
					db.insert(table, null, values);
				}
			}
			ContentValues manifest = new ContentValues();
			// The server's version becomes the next since. Without one the old value is kept, so
			// the same delta is asked for next time.
			manifest.put("currentVersion", response.optInt("version", sinceVersion));
			// A table without a manifests row gets one.
			if (db.update("manifests", manifest, "tableName = ?", new String[] { table }) == 0) {
				manifest.put("tableName", table);
				db.insert("manifests", null, manifest);
			}
			// The string map rebuilds on the next lookup, so new texts show at once.
			if ("stringResources".equals(table)) {
				sStrings = null;
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * persons → DataClasses.Person, categories → Category, productCategories → ProductCategory;
	 * null when there is no such class.
	 */
	private static Class<?> rowClassForTable(String table) {
		// A table with no matching class, or with one that is not a DbEntity, gives null, and the
		// JSON keys are then used as columns.
		String name;
		if (table.endsWith("ies")) {
			name = table.substring(0, table.length() - 3) + "y";
		} else if (table.endsWith("s")) {
			name = table.substring(0, table.length() - 1);
		} else {
			name = table;
		}
		try {
			Class<?> cls = Class.forName(DbEntity.class.getPackage().getName() + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			return DbEntity.class.isAssignableFrom(cls) ? cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static ContentValues contentValuesForRow(Class<?> rowClass, JSONObject row) throws Exception {
		if (rowClass != null) {
			// A row class reads a JSON null in a number field as 0, and some read one in a text
			// field as "null"; an absent key stays null.
			JSONArray names = row.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				if (row.isNull(names.getString(i))) {
					row.remove(names.getString(i));
				}
			}
			// The row class needs a constructor that takes a JSONObject. Anything thrown here ends
			// the table's delta in entitySync's catch, before the manifest advances, so the same
			// delta is asked for again.
			DbEntity entity = (DbEntity) rowClass.getConstructor(JSONObject.class).newInstance(row);
			return entity.getContentValues();
		}
		return contentValuesForJson(row, null);
	}

	/**
	 * The row's keys as columns; only those in columns when it is given.
	 */
	private static ContentValues contentValuesForJson(JSONObject row, Set<String> columns) {
		ContentValues values = new ContentValues();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (columns != null && !columns.contains(key)) {
				continue;
			}
			Object value = row.opt(key);
			// JSON null becomes SQL NULL and a boolean becomes 1 or 0. Integers and longs are
			// stored as long and other numbers as double; anything else, nested objects and arrays
			// included, is stored as its text.
			if (value == null || value == JSONObject.NULL) {
				values.putNull(key);
			} else if (value instanceof Boolean) {
				values.put(key, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(key, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(key, ((Number) value).doubleValue());
			} else {
				values.put(key, value.toString());
			}
		}
		return values;
	}

	/**
	 * True when the server's show version (version.json) differs from the installed one.
	 */
	public static boolean serverHasUpdates(Context ctx) {
		String url = showUrl(ctx, "version.json");
		String text = url != null ? httpGet(url) : null;
		if (text == null) {
			return false;
		}
		try {
			JSONObject version = new JSONObject(text);
			// False also when the server cannot be reached or version.json has no "version", so no
			// update is reported offline.
			return version.has("version") && version.optInt("version") != getCurrentShowVersion(ctx);
		} catch (JSONException e) {
			FMApplication.handleSilentException(e);
			return false;
		}
	}

	////////////////////////////////////////////////////////////
	// USER DATA
	////////////////////////////////////////////////////////////

	/**
	 * Blocking. Pushes the user rows not yet sent and the profile (POST /{abbr}/user), marks them
	 * sent, then pulls the rows the server made for this user (GET /{abbr}/user) into the user
	 * database.
	 */
	public static void sendUserInformation(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		synchronized (sUserLock) {
			// With no server or no show nothing is sent.
			if (showUrl(ctx, "user") == null) {
				return;
			}
			try {
				SQLiteDatabase db = UserDatabase.getDatabase(ctx);
				JSONObject tables = new JSONObject();
				Map<String, List<Long>> sent = new HashMap<String, List<Long>>();
				for (String[] table : PUSH_TABLES) {
					JSONArray rows = new JSONArray();
					List<Long> rowids = new ArrayList<Long>();
					// Rows whose flag is 0 or NULL are unsent. The flag column differs per table,
					// as PUSH_TABLES lists.
					Cursor c = db.rawQuery("SELECT * FROM " + table[0] + " WHERE " + table[1] + " = 0 OR " + table[1] + " IS NULL", null);
					try {
						while (c.moveToNext()) {
							JSONObject row = rowToJson(c);
							long rowid = c.getLong(c.getColumnIndex("rowid"));
							// A survey response carries its answers, found by surveyId equal to
							// the response's rowid.
							if ("survey_responses".equals(table[0])) {
								row.put("answers", queryToJson(db, "SELECT * FROM survey_response_answers WHERE surveyId = ?", new String[] { Long.toString(rowid) }));
							}
							rows.put(row);
							rowids.add(rowid);
						}
					} finally {
						c.close();
					}
					// Tables with nothing unsent are left out of both the body and sent.
					if (rows.length() > 0) {
						tables.put(table[0], rows);
						sent.put(table[0], rowids);
					}
				}
				JSONObject body = new JSONObject();
				body.put("tables", tables);
				body.put("profile", profileToJson(ctx));

				String fmid = getFmid(ctx);
				// The body is {"tables": {name: [rows]}, "profile": {...}} as UTF-8 JSON. An FMID
				// not yet known is sent as an empty parameter.
				String response = httpRequest("POST", showUrl(ctx, "user?fmid=" + Uri.encode(nonNull(fmid))), "application/json", body.toString().getBytes("UTF-8"));
				// With no answer nothing is marked sent, so the same rows go again next time.
				if (response == null) {
					return;
				}
				String newFmid = new JSONObject(response).optString("fmid", "");
				// A server FMID is stored only when there was none; an existing one is never
				// replaced.
				if ((fmid == null || fmid.length() == 0) && newFmid.length() > 0) {
					setFmid(ctx, newFmid);
				}
				// Only the rowids read before the POST are marked, so rows added during the
				// request stay unsent.
				markSent(db, sent);
				ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putBoolean("profile_dirty", false).commit();

				// getFmid is read again so that an FMID assigned just now is used for the pull.
				String pulled = httpGet(showUrl(ctx, "user?fmid=" + Uri.encode(nonNull(getFmid(ctx)))));
				if (pulled != null) {
					mergeUserData(ctx, db, new JSONObject(pulled));
					broadcast(ctx, "dashboardUpdateNotifications");
				}
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
			}
		}
	}

	/**
	 * One transaction covers every table: either all flags are set or, on a failure, none are.
	 */
	private static void markSent(SQLiteDatabase db, Map<String, List<Long>> sent) {
		db.beginTransaction();
		try {
			for (String[] table : PUSH_TABLES) {
				List<Long> rowids = sent.get(table[0]);
				if (rowids == null) {
					continue;
				}
				for (Long rowid : rowids) {
					db.execSQL("UPDATE " + table[0] + " SET " + table[1] + " = 1 WHERE rowid = ?", new Object[] { rowid });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Upserts the server-made rows of the pull tables and stores the per-user settings that come
	 * with them.
	 */
	private static void mergeUserData(Context ctx, SQLiteDatabase db, JSONObject data) throws JSONException {
		JSONObject tables = data.optJSONObject("tables");
		if (tables != null) {
			db.beginTransaction();
			try {
				for (String[] table : PULL_TABLES) {
					JSONArray rows = tables.optJSONArray(table[0]);
					if (rows == null) {
						continue;
					}
					// Only columns the local table has are copied, so extra server fields are
					// ignored. An unknown table gives an empty set.
					Set<String> columns = tableColumns(db, table[0]);
					for (int i = 0; i < rows.length(); i++) {
						JSONObject row = rows.optJSONObject(i);
						// Each table is matched on the key column that PULL_TABLES lists for it,
						// and rows without that key are skipped.
						String key = row != null ? row.optString(table[1], null) : null;
						if (key == null) {
							continue;
						}
						ContentValues values = contentValuesForJson(row, columns);
						// A server rowid is never written, so local rowids stay the device's own.
						values.remove("rowid");
						// meetings is in both lists. Pulled rows are marked synced unless the
						// server says otherwise, so the push step does not send them back.
						if (columns.contains("synced") && !values.containsKey("synced")) {
							values.put("synced", 1);
						}
						if (db.update(table[0], values, table[1] + " = ?", new String[] { key }) == 0) {
							db.insert(table[0], null, values);
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		SharedPreferences prefs = showPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		// Each setting changes only when its key is present, so a partial answer keeps the other
		// settings.
		if (data.has("targeted_alerts")) {
			editor.putString("targeted_alerts", data.optString("targeted_alerts", ""));
		}
		if (data.has("mds_id")) {
			editor.putString("mds_id", data.optString("mds_id", ""));
		}
		if (data.has("profile_qr_url")) {
			editor.putString("profile_qr_url", data.optString("profile_qr_url", null));
		}
		if (data.has("linkedStaffExhibitorId")) {
			// A null or empty id unlinks the device. unlinked is set only if the device was linked
			// before; that is checked before the editor commits.
			String exhibitorId = data.isNull("linkedStaffExhibitorId") ? "" : data.optString("linkedStaffExhibitorId", "");
			if (exhibitorId.length() == 0) {
				if (isExhibitorDevice(ctx)) {
					editor.putBoolean("unlinked", true);
				}
				editor.remove("linkedStaffExhibitorId");
				editor.remove("linkedStaffId");
			} else {
				editor.putString("linkedStaffExhibitorId", exhibitorId);
				editor.putString("linkedStaffId", data.optString("linkedStaffId", ""));
			}
		}
		editor.commit();
	}

	private static Set<String> tableColumns(SQLiteDatabase db, String table) {
		Set<String> columns = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = c.getColumnIndex("name");
			while (c.moveToNext()) {
				columns.add(c.getString(nameIndex));
			}
		} finally {
			c.close();
		}
		return columns;
	}

	/**
	 * BLOB columns are left out. NULL becomes JSON null, so the key is still present.
	 */
	private static JSONObject rowToJson(Cursor c) throws JSONException {
		JSONObject row = new JSONObject();
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					row.put(c.getColumnName(i), JSONObject.NULL);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					row.put(c.getColumnName(i), c.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row.put(c.getColumnName(i), c.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					row.put(c.getColumnName(i), c.getString(i));
					break;
				default:
					break;
			}
		}
		return row;
	}

	private static JSONArray queryToJson(SQLiteDatabase db, String sql, String[] args) throws JSONException {
		JSONArray rows = new JSONArray();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				rows.put(rowToJson(c));
			}
		} finally {
			c.close();
		}
		return rows;
	}

	private static JSONObject profileToJson(Context ctx) throws JSONException {
		JSONObject profile = new JSONObject();
		// Every FM_Profile entry is sent. A string set becomes an array; other values are sent as
		// stored.
		for (Map.Entry<String, ?> entry : ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getAll().entrySet()) {
			Object value = entry.getValue();
			profile.put(entry.getKey(), value instanceof Set ? new JSONArray((Set<?>) value) : value);
		}
		return profile;
	}

	/**
	 * Called on the UI thread after a local edit of user data. Returns at once; the upload runs on a
	 * background thread (one at a time, edits made meanwhile go with the next one).
	 */
	public static void userInfoUpdated(Context ctx) {
		final Context appCtx = FMApplication.getSafeContext(ctx);
		// Only the first of many quick edits queues a task. The task clears the flag before it
		// sends, so an edit during the upload queues one more run, which waits on the single
		// thread. Three edits during an upload therefore give exactly one further upload.
		if (sUploadPending.compareAndSet(false, true)) {
			// Locks on the class so that two threads cannot each create an executor.
			synchronized (SyncEngine.class) {
				if (sUploadExecutor == null) {
					sUploadExecutor = Executors.newSingleThreadExecutor();
				}
			}
			sUploadExecutor.execute(new Runnable() {
				public void run() {
					sUploadPending.set(false);
					sendUserInformation(appCtx);
				}
			});
		}
	}

	/**
	 * Blocking. Stores the exhibitor's staff and meeting slots, [{attendee_id, meeting_slots}].
	 */
	public static void downloadMeetingJSON(Context ctx, String exhibitorId) {
		String url = showUrl(ctx, "meetings?exhibitor=" + Uri.encode(nonNull(exhibitorId)));
		String text = url != null ? httpGet(url) : null;
		if (text == null) {
			return;
		}
		try {
			// Parsed only to check that it is an array. Invalid text is not saved, and the old
			// file stays.
			new JSONArray(text);
			File dir = ShellUtils.getFilesDir(ctx);
			dir.mkdirs();
			writeFile(meetingFile(ctx, exhibitorId), text);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * The last downloaded meeting JSON of the exhibitor, or null.
	 */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorId) {
		String text = readFile(meetingFile(ctx, exhibitorId));
		if (text == null) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	private static File meetingFile(Context ctx, String exhibitorId) {
		// Characters other than letters, digits, _ and - become _: "A/12 b" gives
		// meetings_A_12_b.json, and null gives meetings_.json.
		return new File(ShellUtils.getFilesDir(ctx), "meetings_" + nonNull(exhibitorId).replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
	}

	/**
	 * Blocking multipart POST of the image (PNG, part "image") and the fields.
	 */
	public static HttpResponse uploadImage(Context ctx, Bitmap image, String url, Map<String, String> fields) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The quality of 100 has no effect for PNG.
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				builder.addTextBody(field.getKey(), nonNull(field.getValue()), ContentType.create("text/plain", "UTF-8"));
			}
		}
		builder.addBinaryBody("image", png.toByteArray(), ContentType.create("image/png"), "image.png");
		HttpEntity entity = builder.build();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The multipart boundary is part of the entity's content type, so the header must come
			// from it.
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = connection.getOutputStream();
			entity.writeTo(out);
			out.close();
			int status = connection.getResponseCode();
			// Error bodies come from the error stream. The whole body is read into memory before
			// disconnect, so the returned response stays readable.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] body = in != null ? readAll(in) : new byte[0];
			// Wrapped in an Apache HttpResponse so callers can check getStatusLine.
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
			response.setEntity(new ByteArrayEntity(body));
			return response;
		} finally {
			connection.disconnect();
		}
	}

	////////////////////////////////////////////////////////////
	// UTILITY
	////////////////////////////////////////////////////////////

	/**
	 * Free bytes on the file system of dirPath.
	 */
	public static long getStorageSpace(String dirPath) {
		return new StatFs(dirPath).getAvailableBytes();
	}

	/**
	 * Sends one of the dashboard's LocalBroadcasts.
	 */
	public static void broadcast(Context ctx, String action) {
		// The broadcast stays inside the app's process.
		LocalBroadcastManager.getInstance(FMApplication.getSafeContext(ctx)).sendBroadcast(new Intent(action));
	}

	private static SharedPreferences appPrefs(Context ctx) {
		// The app-wide file comes straight from the Android context; showPrefs goes through
		// ShellUtils.
		return FMApplication.getSafeContext(ctx).getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	}

	private static SharedPreferences showPrefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	private static boolean same(String a, String b) {
		// Null-safe: two nulls are equal, and null never equals a string.
		return a == null ? b == null : a.equals(b);
	}

	private static String nonNull(String s) {
		return s != null ? s : "";
	}

	static String httpGet(String url) {
		return httpRequest("GET", url, null, null);
	}

	/**
	 * The body of a 2xx answer, or null on any other answer or failure.
	 */
	static String httpRequest(String method, String url, String contentType, byte[] body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// Caching is turned off, so every call reaches the server.
			connection.setUseCaches(false);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			} else if ("POST".equals(method)) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(0);
				connection.getOutputStream().close();
			}
			int status = connection.getResponseCode();
			// Any status outside 200-299, 304 and 404 included, gives null.
			if (status < 200 || status >= 300) {
				return null;
			}
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Saves a 200 answer to dest. False on any other answer or failure.
	 */
	static boolean httpDownload(String url, File dest) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setUseCaches(false);
			// Only status 200 counts; any other status gives false without touching dest.
			if (connection.getResponseCode() != 200) {
				return false;
			}
			InputStream in = connection.getInputStream();
			// dest is overwritten. After a failed read the partial file is left for the caller,
			// and both callers delete it.
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			FMApplication.handleSilentException(e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Always closes the stream, even when a read throws.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The file's text, or null when it does not exist or cannot be read.
	 */
	static String readFile(File file) {
		// A missing file gives null without logging; a read error is logged and also gives null.
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			return new String(readAll(new FileInputStream(file)), "UTF-8");
		} catch (IOException e) {
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	static void writeFile(File file, String text) throws IOException {
		// Writes to "<name>.tmp" and renames it over the target, so a reader never sees a
		// half-written file. A failed rename throws and leaves the .tmp file behind.
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("Cannot write " + file);
		}
	}
}
