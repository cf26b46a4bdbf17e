/*
 * Runs as a started service that downloads queued premium files one at a time, using the
 * userPremiumDownloads table as queue and progress record. addDownload inserts a row and either
 * starts the service or asks the running one to check the queue, and a timer also checks every
 * minute. Each attempt stamps lastAttempt and fetches on a new thread, resuming partial files and
 * recording progress. The attempt then resets currentDownloadRowid to 0 and chains into the next
 * row.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloadManager extends Service {

	/**
	 * Set in onStart and cleared in onDestroy so addDownload can reach the live instance.
	 */
	static PremiumDownloadManager runningService;
	static boolean sRunning;
	
	
	public interface DownloadListener{
		void downloadsChanged();
	}
	
	/**
	 * Static and shared by all callers; notifyListeners calls each listener on the calling thread,
	 * which is the download thread when a file completes.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}
	
	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	
	static void notifyListeners() {
		for (DownloadListener listener : downloadListeners){
			listener.downloadsChanged();
		}
	}
	
	public static boolean isRunning() {
		return sRunning;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
		updateTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				checkForDownloads();
			}
		}, 0, 60000);
		
	}
	
	Timer updateTimer = new Timer();
	
	private void checkForDownloads() {		
		// A rowid of 0 means no download is in progress, so ticks during a download do nothing.
		if (this.currentDownloadRowid == 0) startNextDownload();
	}
	
	private String getFileName(Integer rowid, String url) {
		// The text after the last dot becomes the extension: rowid 7 and ".../guide.pdf" give
		// "7-premium.pdf".
		String[] parts = url.split("\\.");
		return Integer.toString(rowid)+"-premium."+parts[parts.length-1];
	}
	
	private int currentDownloadRowid;
	private void startNextDownload() {
		final SQLiteDatabase db = UserDatabase.getDatabase(this);
		// retry unfinished downloads whose last attempt is older than 30 minutes
		Cursor cursor = db.rawQuery("SELECT rowid, url FROM userPremiumDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?) ORDER BY lastAttempt",
				new String[] {Long.toString(new Date().getTime() - 30*60*1000)});
		// Only the first row is taken. Rows attempted within 30 minutes (1,800,000 ms) are
		// skipped, and SQLite sorts NULL first, so never-tried rows come before retries.
		if (cursor.moveToNext()) {
			currentDownloadRowid = cursor.getInt(0);
			final String url = cursor.getString(1);
			File externalFile = null;
			try {
				// API 8 and later use the WeakExternalStorage directory; earlier versions use a
				// folder named by the app abbreviation under external storage, created if absent.
				if (Build.VERSION.SDK_INT >= 8) {
					externalFile = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, url));
				} else {
					File externalFolder = new File(Environment.getExternalStorageDirectory(), SyncEngine.abbreviation(this));
					if (!externalFolder.exists()) externalFolder.mkdir();
					externalFile = new File(externalFolder, getFileName(currentDownloadRowid, url));
				}
			} catch (Exception ex) {
				
			}
			// If finding external storage threw, the app's private files directory is used.
			if (externalFile == null) {
				externalFile = this.getFileStreamPath(getFileName(currentDownloadRowid, url));
			}
			final File existingFile = externalFile;
			
			// Stamped before starting, so a failed row stays out of the queue for 30 minutes.
			db.execSQL("UPDATE userPremiumDownloads SET lastAttempt = ? WHERE rowid = ?",
					new String[] {Long.toString(new Date().getTime()), 
							Long.toString(currentDownloadRowid)});

			
			Thread thread = new Thread(new Runnable() {
				public void run() {
					FileOutputStream currentDownload = null;
					try {
						URL fileUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
						conn.setRequestMethod("GET");
						// A nonzero length means an earlier attempt left part of this file.
						long size = existingFile.length();
						// resume a partial download
						if (size > 0) {
							conn.addRequestProperty("Range", "bytes=" + Long.toString(size)+"-");
						}
						conn.connect();
						
						// Only 2xx counts as success; other codes leave the row for its next retry
						// window.
						if (conn.getResponseCode() >= 200 && conn.getResponseCode() <= 299) {
							InputStream in = conn.getInputStream();
							String contentRange = conn.getHeaderField("Content-Range");
							String contentSize = conn.getHeaderField("Content-Length");
							
							Boolean append = false;
							// Content-Range means the server honoured the range, so bytes are
							// appended after the existing size. Without it the whole file was
							// sent, so the file is overwritten and counting restarts at 0.
							if (contentRange != null) {
								append = true;
							}
							else {
								size = 0;
							}
							
							currentDownload = new FileOutputStream(existingFile, append);
							byte data[] = new byte[1024];
							int count;
							int progressCtr = 0;
							long lastUpdate = System.currentTimeMillis();
							while ((count = in.read(data)) > 0) {
								// writing data to file
								currentDownload.write(data, 0, count);

								size += count;
								
								// store progress at most every 300 ms
								if (progressCtr++ % 100 == 0) {
									// Checked on every 100th read and written only if over 300 ms
									// have passed, which limits database writes.
									if (lastUpdate + 300 < System.currentTimeMillis()) {
										lastUpdate = System.currentTimeMillis();
										db.execSQL("UPDATE userPremiumDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?",
												new String[] {contentSize, Long.toString(size), Long.toString(currentDownloadRowid)});
									}
								}
							}
							
							currentDownload.close();
							
							// completed = 1 removes the row from the queue query, which wants
							// completed is null.
							db.execSQL("UPDATE userPremiumDownloads SET completed = 1, localPath = ? WHERE rowid = ?",
									new String[] {existingFile.getAbsolutePath().toString(),
									Long.toString(currentDownloadRowid)});
							notifyListeners();
							currentDownloadRowid = 0;
							startNextDownload();
						} else {
							currentDownloadRowid = 0;
							startNextDownload();
						}
					} catch (Exception e) {
						// Any exception ends this attempt; the partial file stays and can be
						// resumed after the retry window.
						currentDownloadRowid = 0;
						if (currentDownload != null) {
							try {
								currentDownload.close();
							} catch (IOException e1) {
							}
						}
						startNextDownload();
					}
				}
			});
			thread.start();
		}
		cursor.close();
	}

	
	
	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}
	
	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("serverId", serverId);
		values.put("url", url);
		values.put("name", name);
		UserDatabase.getDatabase(ctx).insert("userPremiumDownloads", null, values);
		notifyListeners();
		startServiceIfNeeded(ctx);
		// Starts a new row at once rather than at the next tick; right after startService this is
		// still null, and onStart's immediate check picks the row up.
		if (runningService != null) runningService.checkForDownloads();
	}

	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, PremiumDownloadManager.class));
		}
	}

}
