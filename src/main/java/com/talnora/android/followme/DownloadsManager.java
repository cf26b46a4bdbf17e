/*
 * Runs a background service that downloads queued handout files one at a time and records progress
 * and results in the userDownloads table of the user database. A timer calls checkForDownloads
 * once a minute. That method starts the next eligible row through startNextDownload when no
 * download is active, and it deletes rows whose handouts the show database no longer lists.
 * startNextDownload claims a row by storing its rowid in the shared static currentDownloadRowid.
 * It then streams the file on a new thread, resumes partial files with an HTTP Range header, and
 * chains to the next row when it ends. Static helpers let other code enqueue, restart or delete
 * downloads, start or stop the service, and register listeners that hear of changes.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadsManager extends Service {
    /**
     * Rowid of the download being fetched, or 0 when none is active. The worker thread polls it
     * after each buffer, so setting it to 0 from another thread cancels the transfer; volatile
     * makes that write visible across threads.
     */
    private static volatile int currentDownloadRowid;
    /**
     * Listeners that notifyListeners calls after a download is enqueued, restarted or finished.
     */
    static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
    /**
     * Drives the once-a-minute checks started in onStart; onDestroy cancels it.
     */
    Timer updateTimer = new Timer();
	/**
	 * Set in onStart and cleared in onDestroy and stopService. It gates both the timer task and
	 * startServiceIfNeeded.
	 */
	static boolean sRunning;
	/**
	 * The live instance, which addDownload and restartDownload use to check for work at once
	 * instead of waiting for the timer.
	 */
	static DownloadsManager runningService;

	// adds an observer of the complete data set
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}

	// removes an observer of the complete data set
	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	/**
	 * Runs on the caller's thread, which can be a download worker thread, so listeners must not
	 * assume the UI thread.
	 */
	static void notifyListeners() {
        for (final DownloadListener listener : downloadListeners) {
        	  listener.downloadsChanged();
        }
        
	}
	
    public static boolean isRunning() {
    	return sRunning;
    }
	
	public interface DownloadListener {
		public void downloadsChanged();
	}	

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped with intents.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        
        sRunning = true;
        runningService = this;
        
        // First run after a delay of 0, then every 60 000 ms.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// Skips the check when stopService has already cleared the flag but the timer has
            	// not yet been cancelled.
            	if( DownloadsManager.isRunning() ) {
            		checkForDownloads();
            	}
            }
        }, 0, 60 * 1000);
    	
    }
    
    /**
     * Deletes one download's row and its local file. If the row is the active download, clearing
     * currentDownloadRowid makes the worker loop break after its next buffer. rowId must parse as
     * an integer; otherwise NumberFormatException is thrown before anything changes.
     */
    public static void deleteDownloadedFile(String rowId, Context ctx) {
    	int rowidInt = Integer.parseInt(rowId);
    	if( currentDownloadRowid  == rowidInt ) {
    		currentDownloadRowid = 0;
    	}

		Cursor c = null;
		String path = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[]{rowId});
			if( c.moveToFirst() ) {
				path = c.getString(0);
			}
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}

		// In this class localPath is written only when a download completes, so rows that never
		// finished have no stored file path to delete.
		if( path != null && path.length() > 0) {
			File f = new File(path);
			if( f != null && f.exists() ) {
				f.delete();
			}
		}
		
		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{rowId});    	
    }

    /**
     * Housekeeping pass run by the timer and by addDownload and restartDownload. Errors are
     * printed and the cursor is closed on every path.
     */
    private void checkForDownloads() {
		Cursor c = null;
		try {

			// A new download starts only when none is active; startNextDownload checks this again
			// under a lock.
			if( currentDownloadRowid == 0 ) {
				startNextDownload();
			}
			
			c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout' OR type = 'exhibitorHandout'", null);
			while( c.moveToNext() ) {
				// Rows without an owning server id are left alone.
				if( c.isNull(2) ) {
					continue;
				}
				
				// The handout is still valid when the show database has a row with assignedId
				// equal to owningServerId and serverId equal to id, and removeAfter is null or
				// later than now in seconds. For example, removeAfter 1000 with now at 999 keeps
				// the row, while now at 1000 drops it.
				QueryResults hand = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM handouts WHERE assignedId = ? AND serverId = ? AND (removeAfter IS NULL OR removeAfter > ?)", new String[]{c.getString(2), c.getString(1),  Long.toString(new Date().getTime() / 1000)});
				if( !hand.moveToFirst() ) {
					// handout is no longer associated. cleanup
					try {
						// Failures are swallowed so that the row is still deleted; a null
						// localPath makes the File constructor throw NullPointerException.
						File f = new File(c.getString(3));
						f.delete();
					}catch(Exception e){}
					
					UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{c.getString(0)});
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
    }
    
	/**
	 * Joins the object name with spaces turned into underscores, the rowid, and the text after the
	 * last dot of the URL. For example, "Keynote Slides", 42 and ".../deck.pdf" give
	 * "Keynote_Slides_42.pdf". A URL with no dot makes the whole URL the extension.
	 */
	private String getFileName(long objectRowId, String objectName, String url) {
		String[] parts = url.split("\\.");
		String endPart = parts[parts.length - 1];
		return objectName.replaceAll(" ", "_") + "_" + Long.toString(objectRowId) + "." + endPart;
	}
    
	private void startNextDownload() {
		Cursor c = null;
		try {
			// A row is eligible when it is not completed and it was never attempted, was last
			// attempted more than 30 minutes ago (lastAttempt is in milliseconds), or has status
			// 0, which marks a fresh or restarted row. In SQLite ascending order NULL sorts first,
			// so never-attempted rows come first, then the oldest attempts.
			c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, url, lastAttempt, name FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL OR lastAttempt < ? OR status = 0) ORDER BY lastAttempt",
					new String[]{Long.toString(new Date().getTime() - (30 * 60 * 1000))});// retries after 30 min
			
			if( c.moveToNext() ) {
				// Claims the row atomically against the timer thread, addDownload callers and
				// chaining worker threads. A caller that finds a download already active returns
				// without starting another.
				synchronized (DownloadsManager.class) {
					if( currentDownloadRowid != 0 ) {
						return;
					}
					currentDownloadRowid = c.getInt(0);
				}
				final String url = c.getString(1);
				String name = c.getString(3);
				
				File externalFile = null;
				try {
					// External storage is preferred; if resolving it throws, the file falls back
					// to the app's private files directory.
					externalFile = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, name, url));
				}catch(Exception e){e.printStackTrace();}
				
				if( externalFile == null ) {
					try {
						externalFile = this.getFileStreamPath(getFileName(currentDownloadRowid, name, url));
					}catch(Exception e){e.printStackTrace();}
				}
				
				final File existingFile = externalFile;
				
				// Stamps the attempt time in milliseconds, the same unit the eligibility cutoff
				// uses.
				UserDatabase.getDatabase(DownloadsManager.this).execSQL("UPDATE userDownloads SET lastAttempt = ?, completed = null WHERE rowid = ?",
						new Object[]{ new Long( new Date().getTime() ),  
								currentDownloadRowid});		

				// Network I/O runs off the timer thread. The success, error and out-of-space paths
				// each reset currentDownloadRowid to 0 so another row can be claimed.
				Thread th = new Thread(new Runnable(){

					@Override
					public void run() {
						UserDatabase.logAction(DownloadsManager.this, "Download Started", url);

                        FileOutputStream currentDownload = null;
                        // Stays 0 when the response has no Content-Length.
                        Long totalSize = 0L;
                        HttpClient client = new DefaultHttpClient();
						try {
							long size = 0;
							Boolean append = false;

	                        HttpGet get = new HttpGet(url);
	                        
	                        // Bytes left from an earlier partial attempt; this is 0 when the file
	                        // does not exist yet.
	                        size = existingFile.length();
	                        // resume a partial download
	                        if( size > 0 ) {
	                            // For example, 5000 bytes already on disk produce "bytes=5000-".
	                            get.setHeader("Range", "bytes=" + Long.toString(size) + "-");
	                        }

	                        HttpResponse resp = client.execute(get); 
	                        // Any 2xx status is accepted, including 206 Partial Content.
	                        if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() <= 299 ) {
	                            HttpEntity entity = resp.getEntity();
	                            InputStream in = entity.getContent();
	                            Header contentRange = resp.getFirstHeader("Content-Range");

	                            Header contentSizeHeader = resp.getFirstHeader("Content-Length");
                                if( contentSizeHeader != null ) {
                                   // For a ranged response this is the length of the remaining
                                   // part, not of the whole file.
                                   totalSize = Long.parseLong(contentSizeHeader.getValue()); 
                                }

	                            long available = SyncEngine.getStorageSpace(existingFile.getParent());
	                            if( available >= totalSize ) {
		                            // A Content-Range header means the server honoured the range,
		                            // so the stream appends. Otherwise the body is the full file,
		                            // so the file is overwritten and counting restarts at 0.
		                            if( contentRange != null ) {
		                            	append = true;
		                            }
		                            else {
		                                size = 0;
		                            }
	

	                                currentDownload = new FileOutputStream(existingFile, append);                                
	                                byte[] buffer = new byte[1024];
	                                // Remembers the bytes already on disk, so the completion test
	                                // counts only the bytes received in this attempt.
	                                long startSize = size;
	                                int len=0;
	                                int progressCtr = 0;
	                                long lastUpdate = System.currentTimeMillis();
	                                while (( len = in.read(buffer)) > 0) {
	                                    currentDownload.write(buffer, 0, len);
	                                    size += len;
	                                    
	                                    // a current row id of 0 means the download was cancelled
	                                    if( currentDownloadRowid == 0 ) {
	                                    	break;
	                                    }
	                                    
	                                    // Progress is written at most on every 100th 1024-byte
	                                    // buffer, and only after more than 300 ms since the last
	                                    // write. This keeps database writes rare on fast links.
	                                    if( progressCtr++ % 100 == 0 && (1000 * .3) + lastUpdate < System.currentTimeMillis() ) {
	                                        lastUpdate = System.currentTimeMillis();
	                                        UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?",
	                                                new Object[]{totalSize, size, currentDownloadRowid});
	                                    }
	                                }  
	                                
	                                
                                    // A cancelled download skips all status updates, because its
                                    // row may already be deleted.
                                    if( currentDownloadRowid != 0 ) {
		                                // if we got here and did not finish the download
		                                // queue it up for retry later
		                                if( size - startSize < totalSize ) {
		                                	UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", 
		                                			new Object[]{currentDownloadRowid});		                                
		                                }
		                                else {
			                                // The stream is closed before the row is marked
			                                // complete, so the file's data is written out first.
			                                currentDownload.close();
		
			                                UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET completed = 1, status = 1, localPath = ? WHERE rowid = ?", 
			                                		new Object[]{
			                                	existingFile.getAbsolutePath(), currentDownloadRowid});
			                                UserDatabase.logAction(DownloadsManager.this, "Download Completed", url);
		                                }
                                    }
                                    
	                                // After notifying listeners, the worker releases its claim and
	                                // chains into the next queued download on this same thread.
	                                notifyListeners();	                                
	                                currentDownloadRowid = 0;
	                                startNextDownload();
	                                return;
	                                
	                            } else {
	                            	// Not enough free space: this row and the other stale pending
	                            	// rows are dropped, and the user is told.
	                            	notifyOutOfSpaceError();
	                                UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[]{currentDownloadRowid});		                                
	                                currentDownloadRowid = 0;	
	                                removePendingDownloads();
	                            }
	                        } else {
	                            // A non-2xx response marks the row with status 2; the eligibility
	                            // query picks it up again 30 minutes after lastAttempt.
	                            UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[]{currentDownloadRowid});
	                            currentDownloadRowid = 0;
	                            startNextDownload();
	                        }
	                    } 
	                    catch (IOException ioe) {
	                        ioe.printStackTrace();
	                        // this might mean we ran out of space. check to make sure
                            long available = SyncEngine.getStorageSpace(existingFile.getParent());
                            if( available < totalSize ) {
                            	notifyOutOfSpaceError();
                                UserDatabase.getDatabase(getApplicationContext()).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[]{currentDownloadRowid});		                                
                                if( existingFile != null ) {
                                	existingFile.delete();
                                }		                                
                                currentDownloadRowid = 0;	
                                
                                if( currentDownload != null ) {
                                	try{
                                		currentDownload.close();
                                	} catch(IOException e){}
                                }
                                
                                removePendingDownloads();
                            }
                            else {
                                FMApplication.handleSilentException(ioe);	                        	
                                UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[]{currentDownloadRowid});		                                
                                currentDownloadRowid = 0;	
                                
                                if( currentDownload != null ) {
                                	try{
                                		currentDownload.close();
                                	} catch(IOException e){}
                                }
                                
                                startNextDownload();
                            }
	                    }
	                    catch (Exception e) {
	                        e.printStackTrace();
	                        FMApplication.handleSilentException(e);
	                        // Any other failure is reported, the row is marked status 2 for retry,
	                        // and the next download starts.
	                        UserDatabase.getDatabase(getApplicationContext()).execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[]{currentDownloadRowid});		                                
	                        currentDownloadRowid = 0;	
                            if( currentDownload != null ) {
                            	try{
                            		currentDownload.close();
                            	} catch(IOException f){}
                            }
                            
                            startNextDownload();
	                    }
	                    finally {
	                        if( currentDownload != null ) {
	                            try{
	                                currentDownload.close();
	                            } catch(IOException f){}
	                        }
	                        // Releases the HTTP client's connections whichever way the transfer
	                        // ended.
	                        client.getConnectionManager().shutdown();
	                    }
					}//end of run
				});
				th.start();
			}
		}catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}finally {
			if( c != null ) {
				c.close();
			}
		}
	}

	
	@Override
    public void onDestroy() {
		// Clearing these first makes any timer task still in flight skip its check.
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		
		super.onDestroy();
    }

	
	protected void notifyOutOfSpaceError() {
    	FMPanesActivity.onOutOfSpace(this);
	}
	
	
	/**
	 * Deletes incomplete rows that were never attempted or were last attempted more than 30
	 * minutes ago. Rows attempted within the last 30 minutes are kept.
	 */
	protected void removePendingDownloads() {
		Cursor c = null;
		try {
			UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?)",
					new Object[]{ new Long(new Date().getTime() - (30 * 60 * 1000)) });
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if( c != null ) {
				c.close();
			}
		}
	}
	
    /**
     * Inserts the row with status 0, which makes it eligible at once, then notifies listeners and
     * makes sure the service runs.
     */
    public static void addDownload ( Context ctx, String type, String owningId, String owningName, String id, String name, String url ) {
    	UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url, status) values (?, ?, ?, ?, ?, ?, 0)", 
    			new String[]{type, owningId, owningName, id, name, url});
    	
    	// notify listeners and check downloads if necessary
    	DownloadsManager.notifyListeners();
    	DownloadsManager.startServiceIfNeeded(ctx);
    	// An immediate check happens only when a service instance already exists and
    	// SyncEngine.abbreviation is non-empty. startService is asynchronous, so on the first call
    	// the timer usually does the work instead.
    	if( DownloadsManager.runningService != null && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0 ) {
    		DownloadsManager.runningService.checkForDownloads();
    	}
    }
    
    public static void restartDownload ( Context ctx, Long rowid ) {
    	// Status 0 makes the row eligible again whatever its lastAttempt is.
    	UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET status = 0 WHERE rowid = ?", 
    			new String[]{Long.toString(rowid)});
    	
    	DownloadsManager.notifyListeners();
    	DownloadsManager.startServiceIfNeeded(ctx);
    	if( DownloadsManager.runningService != null && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0 ) {
    		DownloadsManager.runningService.checkForDownloads();
    	}
    }

    public static void stopService(Context ctx) {
    	if( isRunning() ) {
    		// Clearing the flags before stopping lets pending timer runs skip their checks
    		// straight away.
    		sRunning = false;
    		runningService = null;
    		
            ctx.stopService(new Intent(ctx, DownloadsManager.class));
    	}
    }
	
	public static void startServiceIfNeeded(Context ctx) {
		if( !isRunning() ) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}
	
	public static boolean hasActiveDownload(Context ctx) {
		// True while any row is not completed, including failed rows that are waiting for a retry.
		return UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userDownloads WHERE completed IS NULL LIMIT 1", null);
	}
}
