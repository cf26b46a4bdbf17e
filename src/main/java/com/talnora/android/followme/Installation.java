package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An id for this installation of the app: a random UUID made on first use and kept in the app's
 * files directory, so it lasts until the app's data is cleared. It is not the device id.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public synchronized static String id(Context ctx) {
		if (sID == null) {
			File installation = new File(ctx.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
