package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for the multi-show shell. Storage is scoped to the current show (SyncEngine.abbreviation):
 * preferences are named "<abbr>_<name>", databases live in "databases/<abbr>/" and files in
 * "files/<abbr>/". Without a current show the plain app-wide locations are used. The show list
 * comes from the server's /shell.json and is cached as files/shell.json.
 */
public class ShellUtils {

	private static final String SHELL_FILE = "shell.json";
	private static JSONObject sShellData;

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		ctx = FMApplication.getSafeContext(ctx);
		String abbr = SyncEngine.abbreviation(ctx);
		if (abbr == null || abbr.length() == 0) {
			return ctx.getSharedPreferences(name, mode);
		}
		return ctx.getSharedPreferences(abbr + "_" + name, mode);
	}

	/**
	 * App-wide preferences, shared by every show.
	 */
	public static SharedPreferences getAppPreferences(Context ctx, String name, int mode) {
		return FMApplication.getSafeContext(ctx).getSharedPreferences(name, mode);
	}

	public static File getDatabasePath(Context ctx, String fileName) {
		return getDatabasePath(ctx, fileName, SyncEngine.abbreviation(ctx));
	}

	public static File getDatabasePath(Context ctx, String fileName, String abbreviation) {
		if (abbreviation == null || abbreviation.length() == 0) {
			return ctx.getDatabasePath(fileName);
		}
		File databases = ctx.getDatabasePath(fileName).getParentFile();
		return new File(new File(databases, normalize(abbreviation)), fileName);
	}

	/**
	 * The current show's files dir. It is not created here.
	 */
	public static File getFilesDir(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		if (abbr == null || abbr.length() == 0) {
			return ctx.getFilesDir();
		}
		return new File(ctx.getFilesDir(), abbr);
	}

	public static String localizeString(Context ctx, String key) {
		return SyncEngine.localizeString(ctx, key);
	}

	/**
	 * The cached shell data, or null when it has never been downloaded.
	 */
	public static synchronized JSONObject getShellData(Context ctx) {
		if (sShellData == null) {
			File f = new File(FMApplication.getSafeContext(ctx).getFilesDir(), SHELL_FILE);
			String text = SyncEngine.readFile(f);
			if (text != null) {
				try {
					sShellData = new JSONObject(text);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		}
		return sShellData;
	}

	/**
	 * Downloads /shell.json and caches it. Blocking, off the UI thread. Returns the new data, or the
	 * cached copy when the server can't be reached.
	 */
	static JSONObject refreshShellData(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String base = SyncEngine.getServerUrl(ctx);
		if (base != null) {
			String text = SyncEngine.httpGet(base + "/" + SHELL_FILE);
			if (text != null) {
				try {
					JSONObject data = new JSONObject(text);
					SyncEngine.writeFile(new File(ctx.getFilesDir(), SHELL_FILE), text);
					synchronized (ShellUtils.class) {
						sShellData = data;
					}
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		}
		return getShellData(ctx);
	}

	/**
	 * The show with this abbreviation ("_" and "-" count as the same), or null.
	 */
	public static FMShow getShow(Context ctx, String abbreviation) {
		JSONObject data = getShellData(ctx);
		if (data == null || abbreviation == null) {
			return null;
		}
		JSONArray shows = data.optJSONArray("shows");
		if (shows == null) {
			return null;
		}
		for (int i = 0; i < shows.length(); i++) {
			JSONObject show = shows.optJSONObject(i);
			if (show != null && normalize(abbreviation).equals(normalize(show.optString("abbreviation")))) {
				return new FMShow(show);
			}
		}
		return null;
	}

	/**
	 * The shows of the shell other than the current one; installed shows only when includeInstalled
	 * is set. Each entry is the show's JSON (name, abbreviation, ...).
	 */
	public static List<JSONObject> getUpcommingShows(Context ctx, boolean includeInstalled) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject data = getShellData(ctx);
		JSONArray shows = data != null ? data.optJSONArray("shows") : null;
		if (shows == null) {
			return result;
		}
		String current = SyncEngine.abbreviation(ctx);
		for (int i = 0; i < shows.length(); i++) {
			JSONObject show = shows.optJSONObject(i);
			if (show == null) {
				continue;
			}
			String abbr = normalize(show.optString("abbreviation"));
			if (abbr.length() == 0 || abbr.equals(normalize(current))) {
				continue;
			}
			if (includeInstalled || !isShowInstalled(ctx, abbr)) {
				result.add(show);
			}
		}
		return result;
	}

	public static boolean isShowInstalled(Context ctx, String abbreviation) {
		if (abbreviation == null || abbreviation.length() == 0) {
			return false;
		}
		String abbr = normalize(abbreviation);
		return getDatabasePath(ctx, abbr + "_db.sqlite3", abbr).exists();
	}

	/**
	 * Copies the app-wide profile ("FM_Profile") into the current show's profile, leaving values
	 * the show already has.
	 */
	@SuppressWarnings("unchecked")
	public static void copySharedProfileData(Context ctx) {
		SharedPreferences shared = getAppPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		SharedPreferences show = getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = show.edit();
		for (Map.Entry<String, ?> entry : shared.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (show.contains(key)) {
				continue;
			}
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof Set) {
				editor.putStringSet(key, (Set<String>) value);
			}
		}
		editor.commit();
	}

	/**
	 * The app was a single-show app before: its user database sits at the platform default path.
	 */
	public static boolean isMSAUpgrade(Context ctx) {
		return ctx.getDatabasePath("user.sqlite3").exists();
	}

	/**
	 * The single-show user database has not been moved to this show's own location yet.
	 */
	public static boolean isAbbrMSAUpgrade(Context ctx, String abbreviation) {
		return isMSAUpgrade(ctx) && !getDatabasePath(ctx, "user.sqlite3", abbreviation).exists();
	}

	static String normalize(String abbreviation) {
		return abbreviation == null ? "" : abbreviation.replace("_", "-");
	}
}
