package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The show's folder in the app's external files directory. Callers fall back to private storage
 * when this throws.
 */
public class WeakExternalStorage {

	/**
	 * For show "abc" this is <external files dir>/abc, created when missing. Throws when no
	 * external storage is mounted.
	 */
	public static File getExternalStorage(Context ctx) throws IOException {
		File base = ctx.getExternalFilesDir(null);
		if (base == null) {
			throw new IOException("External storage is not available");
		}
		File folder = new File(base, SyncEngine.abbreviation(ctx));
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		return folder;
	}
}
