package com.talnora.android.followme;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;

/**
 * Stand-in: shell statistics (analytics) are only appended to a local log, shell_stats.log in the
 * app's files dir, one JSON object a line. Nothing uploads them.
 */
public class ShellStats {

	public static synchronized void logAction(Context ctx, String action, String id) {
		FileWriter writer = null;
		try {
			JSONObject entry = new JSONObject();
			entry.put("date", System.currentTimeMillis() / 1000);
			entry.put("action", action);
			entry.put("id", id);
			writer = new FileWriter(new File(ctx.getFilesDir(), "shell_stats.log"), true);
			writer.write(entry.toString() + "\n");
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		}
	}
}
