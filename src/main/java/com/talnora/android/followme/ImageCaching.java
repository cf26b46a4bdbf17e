/*
 * Downloads images over HTTP and stores them in the app's files directory under names derived from
 * an MD5 hex of the URL. It keeps a URL-to-file-name table that is saved to disk with Java
 * serialization. Callers queue URLs, and high-priority URLs go to the front of the queue. A single
 * background thread drains the queue and calls any registered Delegate once each file is written.
 * Lookups check bundled assets under "cache/" first, then the table, and then either queue the URL
 * or, when forceDownload is set, download it on the calling thread. initialize lazily creates the
 * shared static tables, and most entry points call it first.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {

    /**
     * URL to the delegates waiting for that download. It is created only together with
     * downloadsPath, and a URL's entry is dropped after its callbacks run or after its download
     * fails.
     */
    private static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
    /**
     * Pending downloads, where index 0 is taken next. It is also the monitor the worker waits on
     * and enqueuers notify.
     */
    private static ArrayList<String> urlsToCache;
    /**
     * Optional per-URL string that fileNameFromURL hashes in place of the URL itself. It is held
     * only in memory and is not saved with the cache table.
     */
    private static Hashtable<String, String> fileNames;
    /**
     * URL to file name inside downloadsPath. It is loaded from persistentCacheFile in initialize
     * and rewritten by writeToDisk after each successful download.
     */
    private static Hashtable<String, String> downloadedUrls;

    private static File downloadsPath;
    private static File persistentCacheFile;
    private static Thread backgroundThread;

    public static synchronized void cacheURL(Context context, String urlString, Delegate delegate) {
        cacheURL(context, urlString, delegate, false);
    }

    /**
     * Inserting at index 0 makes this URL the next one dequeued, ahead of normal-priority URLs.
     */
    public static synchronized void cacheHighPriorityURL(Context context, String urlString, Delegate delegate) {
        cacheURL(context, urlString, delegate, true);
    }

    private static synchronized void cacheURL(Context context, String urlString, Delegate delegate, boolean highPriority) {
        if (urlString == null)
            return;

        initialize(context);

        try {
	        // open throws when nothing is bundled under this name, so control reaches the catch. A
	        // bundled copy returns before the delegate is registered, and that delegate is
	        // therefore never called.
	        InputStream stream = context.getAssets().open("cache/" + fileNameFromURL(urlString));
	        if (stream != null) {
		        IoUtils.closeSilently(stream);
		        return;
	        }
	    } catch (Exception e) {
        	// Not bundled in the assets, continue the process of caching
        }

        // If we're already downloading/downloaded it, don't queue it again
        if (downloadedUrls == null || !downloadedUrls.containsKey(urlString)) {
            // A URL that is already queued is not added twice, so a high-priority request does not
            // move an existing entry forward.
            if (!urlsToCache.contains(urlString)) {
                if (highPriority) {
                	urlsToCache.add(0, urlString);
                } else {
                	urlsToCache.add(urlString);
                }

                try {
                    // notify needs the queue's own monitor, separate from the class lock already
                    // held. It wakes the worker blocked in wait.
                    synchronized (urlsToCache) {
                        urlsToCache.notify();
                    }
                } catch (Exception e) {
                }
            }
        }

        // Add our delegate for calling back when the URL is finished being
        // downloaded
        if (delegate != null) {
            ArrayList<Delegate> delegates = downloadingDelegates.get(urlString);
            // Keeping a list per URL lets several callers wait on one download.
            if (delegates == null) {
                delegates = new ArrayList<Delegate>();
                downloadingDelegates.put(urlString, delegates);
            }

            delegates.add(delegate);
        }


        // Starts the worker on the first request; later calls find it running and do nothing.
        fireBackgroundThread();
    }

    public static synchronized void cacheURL(Context context, String urlString, String filename, Delegate delegate) {
        initialize(context);
        // The override is stored before queueing, so the name computed for both the asset lookup
        // and the saved file comes from filename rather than from the URL.
        fileNames.put(urlString, filename);
        cacheURL(context, urlString, delegate);
    }

    public static synchronized void cacheURL(Context context, String urlString, String filename, Delegate delegate, boolean highPriority) {
        initialize(context);
        fileNames.put(urlString, filename);
        cacheURL(context, urlString, delegate, highPriority);
    }

    public static synchronized void cancelCache(String url) {
        // Only a URL still waiting in the queue can be cancelled. A download already taken by the
        // worker continues, and its delegates stay registered.
        if (urlsToCache.remove(url))
            removeDelegatesOfURL(url);
    }

    synchronized static void fireBackgroundThread() {
        // A single worker is created. It drains the queue, then waits under the queue monitor
        // until the queue is non-empty. Because the emptiness check runs under that monitor, a URL
        // added just after draining is still seen.
        if (backgroundThread == null) {
            backgroundThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                downloadQueuedImages();
                                synchronized (urlsToCache) {
                                    while (urlsToCache.isEmpty()) {
                                        try {
                                            urlsToCache.wait();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    });
			backgroundThread.start();
        }
    }

    /**
     * Synchronized on the class, like the enqueue paths, so taking the head cannot interleave with
     * an add. It returns null on an empty queue, which ends the drain loop.
     */
    private synchronized static String dequeueURL() {
        String downloadingURL = null;
        if (urlsToCache.size() > 0) {
            downloadingURL = urlsToCache.get(0);
            urlsToCache.remove(0);
        }
        return downloadingURL;
    }

    /**
     * Builds a lowercase two-digit hex pair for each digest byte, giving 32 characters for MD5.
     * For example, byte -1 becomes 255 and then "ff", and byte 10 becomes "a", which is padded to
     * "0a". It returns null if hashing throws.
     */
    private static String computeMD5(String stringToHash) {
        String md5Path = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(stringToHash.getBytes());

            byte[] result = md.digest();

            StringBuffer hexString = new StringBuffer(md.getDigestLength() * 2);
            for (int i = 0; i < md.getDigestLength(); i++) {
                String hex = Integer.toHexString(result[i] < 0 ? result[i] + 256 : result[i]);
                if (hex.length() == 1)
                    hexString.append('0');

                hexString.append(hex);
            }

            md5Path = hexString.toString();
        } catch (Exception e) {
        }
        return md5Path;
    }

    private static void downloadQueuedImages() {
        String urlToDownload = null;

		while ((urlToDownload = dequeueURL()) != null) {
			downloadImage(urlToDownload);
       }
    }

    public static String fileNameFromURL(String urlString) {
        if (fileNames.containsKey(urlString))
            urlString = fileNames.get(urlString);
        String ext = urlString.substring(urlString.lastIndexOf(".") + 1).replaceAll("\\?", "");
        return computeMD5(urlString) + "." + ext;
    }

    /**
     * Runs on the worker thread, or on the caller's thread for forced downloads. The file is fully
     * written before the table records it, so a name found by fileFromCache already has its bytes
     * on disk. It returns the file name, or null when the download or the write fails.
     */
    private static String downloadImage(String urlToDownload) {
        try {
            byte[] data = downloadURL(urlToDownload);
			if (data != null) {
				File imageFile = new File(downloadsPath, fileNameFromURL(urlToDownload));
				// createNewFile leaves an existing file in place, and the FileOutputStream then
				// overwrites its contents.
				imageFile.createNewFile();

				OutputStream output = new FileOutputStream(imageFile);
				try {
					output.write(data);
				} finally {
					output.close();
				}

				addFileToCache(urlToDownload, imageFile.getName());

				// Delegates are called before the table is saved, on the downloading thread.
				notifyDelegatesOfURL(urlToDownload);

				writeToDisk();

				return imageFile.getName();
			} else {
				// A failed download drops its delegates without calling them, and the URL is not
				// queued again.
				removeDelegatesOfURL(urlToDownload);
			}
        } catch (Exception e) {
			e.printStackTrace();
        }
        return null;
    }

    private synchronized static void addFileToCache(String url, String fileName) {
        downloadedUrls.put(url, fileName);
    }

    /**
     * Callbacks run while the class lock is held. The list is removed afterwards, so each delegate
     * is called at most once per download.
     */
    private synchronized static void notifyDelegatesOfURL(String urlString) {
        ArrayList<Delegate> delegates = downloadingDelegates.get(urlString);
        if (delegates != null) {
            for (Delegate d : delegates) {
                d.imageCached(urlString);
            }
            downloadingDelegates.remove(urlString);
        }
    }

    private synchronized static void removeDelegatesOfURL(String urlString) {
        downloadingDelegates.remove(urlString);
    }

    /**
     * Removes the delegate from every URL's list. Lists that become empty stay in the table.
     */
    synchronized static void removeDelegate(Delegate delegate) {
        Collection<ArrayList<Delegate>> delegatesSets = downloadingDelegates.values();
        Iterator<ArrayList<Delegate>> delegateSetIterator = delegatesSets.iterator();
        while (delegateSetIterator.hasNext()) {
            ArrayList<Delegate> delegateSet = delegateSetIterator.next();
            delegateSet.remove(delegate);
        }
    }

    /**
     * Returns null for a null URL, for a table not yet loaded, or for a URL that was never
     * downloaded. Bundled assets are not considered here.
     */
    public synchronized static String fileFromCache(String url) {
        if (downloadedUrls != null && url != null)
            return downloadedUrls.get(url);
        return null;
    }

    /**
     * inJustDecodeBounds makes each decode read only the width and height. A null or empty URL
     * returns null, as does a URL that is not yet cached when forceDownload is false.
     */
    public static Point imageDimensionsForURL(Context context, String urlString, boolean forceDownload, boolean highPriority) {
    	Point dimensions = null;
    	if ((urlString != null) && (urlString.length() != 0)) {
            initialize(context);

            InputStream stream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inJustDecodeBounds = true;
            dimensions = new Point();
            try {
    	        // The return inside try still runs the finally block, which closes the asset
    	        // stream.
    	        stream = context.getAssets().open("cache/" + fileNameFromURL(urlString));
				BitmapFactory.decodeStream(stream, null, options);
				dimensions.set(options.outWidth, options.outHeight);
    	        return dimensions;
    	    } catch (Exception e) {
    	        e.fillInStackTrace();
	        } finally {
		        if (stream != null) {
			        IoUtils.closeSilently(stream);
		        }
	        }

            String filename = fileFromCache(urlString);

            if (filename == null) {
                if (!forceDownload) {
                    // The non-forced path only queues the URL, so callers get null and must ask
                    // again after it is cached.
                    ImageCaching.cacheURL(context, urlString, null, highPriority);
                    return null;
                }
                filename = downloadImage(urlString);
                if (filename == null)
                    return null;
            }
			BitmapFactory.decodeFile(new File(downloadsPath, filename).getAbsolutePath(), options);
            dimensions.set(options.outWidth, options.outHeight);
        }
        return dimensions;
    }

    public static Bitmap imageForURL(Context context, String url, boolean forceDownload) {		
		return imageForURL(context, url, forceDownload, false);
	}
	
	public static Bitmap imageForURL(Context context, String urlString, boolean forceDownload, boolean highPriority) {
        return imageForURL(context, urlString, forceDownload, highPriority, false);
	}

    /**
     * Uses the same lookup order as imageDimensionsForURL but decodes full pixels. disableGC skips
     * the explicit System.gc before decoding from disk.
     */
    public static Bitmap imageForURL(Context context, String urlString, boolean forceDownload, boolean highPriority, boolean disableGC) {
        Bitmap image = null;

        if ((urlString != null) && (urlString.length() != 0)) {
            initialize(context);

            InputStream stream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            try {
    	        stream = context.getAssets().open("cache/" + fileNameFromURL(urlString));
                image = BitmapFactory.decodeStream(stream, null, options);
    	        return image;
    	    } catch (Exception e) {
    	        e.fillInStackTrace();
            } finally {
            	if (stream != null) {
		            IoUtils.closeSilently(stream);
	            }
            }

            String filename = fileFromCache(urlString);

            if (filename == null) {
                if (!forceDownload) {
                    ImageCaching.cacheURL(context, urlString, null, highPriority);
                    return image;
                }
                filename = downloadImage(urlString);
                if (filename == null)
                    return image;
            }
            try {
            	if (!disableGC)
            		System.gc();
				image = BitmapFactory.decodeFile(new File(downloadsPath, filename).getAbsolutePath(), options);
			} catch (OutOfMemoryError e) {
				// Retry with a cheaper pixel format
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				try {
					image = BitmapFactory.decodeFile(new File(downloadsPath, filename).getAbsolutePath(), options);
				} catch (OutOfMemoryError oome) {
					// If the cheaper format also runs out of memory, the error is reported and the
					// method returns null.
					oome.printStackTrace();
					Rollbar.reportException(oome);
				}
			}
        }

        return image;
    }

	public static Uri localURLForName(Context context, String imageName, boolean forceDownload) {
		Uri localURI = null;
		String urlString = imageName;
		if (!imageName.contains("://")) {
			localURI = ImageCaching.screenImageUri(context, imageName);
			if (localURI == null && !imageName.contains("://")) {
				if (imageName.startsWith("static.vendor.example"))
					imageName = "http://" + imageName;
				else
					imageName = "http://static.vendor.example/screens/" + imageName;
			}
		}
		if (localURI == null) {
			localURI = ImageCaching.localURLForURL(context, imageName, forceDownload);
			if (localURI == null) {
				localURI = Uri.parse(imageName);
			}
		}
		urlString = localURI.toString();
		urlString = urlString.replaceFirst(".*android_asset/", "assets://");
		if (!urlString.contains("://")) urlString = "file://" + urlString;
		return Uri.parse(urlString);
	}

	public static Uri localURLForURL(Context context, String urlString, boolean forceDownload) {
		if (context == null) {
			return null;
		}
		Uri localURL = null;
        if ((urlString != null) && (urlString.length() != 0)) {
            initialize(context);

			try {
    	        String fileName = fileNameFromURL(urlString);
    	        InputStream stream = context.getAssets().open("cache/" + fileName);
    	        if (stream != null) {
	    	        stream.close();
	    	        localURL = Uri.parse("file:///android_asset/cache/" + fileName);
	    	        return localURL;
    	        }
    	    } catch (Exception e) {
    	        e.fillInStackTrace();
            }

            String path = ImageCaching.localPathForURL(context, urlString, forceDownload);
            if (path != null) {
            	localURL = Uri.fromFile(new File(path));
            }
        }

        return localURL;
	}
	
	/**
	 * Opening the stream only tests that the asset exists. A missing asset throws, and the method
	 * returns null.
	 */
	public static Uri screenImageUri(Context context, String imageName) {
        try {
	        InputStream stream = context.getAssets().open("screens/" + imageName);
	        if (stream != null) {
		        stream.close();
		        return Uri.parse("file:///android_asset/screens/" + imageName);
	        }
	    } catch (Exception e) {
        }
		return null;
	}

    /**
     * When the URL is not cached and forceDownload is false, it is queued at normal priority and
     * null is returned. When forceDownload is set, the image is downloaded synchronously on the
     * calling thread.
     */
    static String localPathForURL(Context context, String urlString, boolean forceDownload) {
        String path = null;

        initialize(context);

        String filename = fileFromCache(urlString);

        if (filename == null) {
            if (!forceDownload) {
                ImageCaching.cacheURL(context, urlString, null);
                return path;
            }
            filename = downloadImage(urlString);
        }

        if (filename != null) {
            path = new File(downloadsPath, filename).getAbsolutePath();
        }
        return path;
    }
    
    /**
     * Returns a File built from the table entry without checking that it exists on disk, and
     * ignores bundled assets.
     */
    public static File fileForUrl(Context context, String urlString) {
    	File cachedFile = null;
    	
        initialize(context);
        
        String cachedName = fileFromCache(urlString);
        if (cachedName == null) {
        	return null;
        }
        
        cachedFile = new File(downloadsPath, cachedName);
        
        return cachedFile;
    }

    /**
     * Only a 200 response yields bytes. Any exception, including one thrown by getInputStream for
     * an error status, or an OutOfMemoryError, gives null.
     */
    private static byte[] downloadURL(String urlToDownload) {
    	byte[] data = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlToDownload);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == 200) {
                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = inputStream.read(buffer)) > 0) {
                    for (int i = 0; i < len1; i++) {
                        // The char cast keeps each byte intact: byte -1 becomes char 0xFFFF, which
                        // is passed as int 65535, and append(int) stores its low byte 0xFF.
                        baf.append((char) buffer[i]);
                    }
                }
                data = baf.toByteArray();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError oome) {
		} finally {
            if (inputStream != null) {
                IoUtils.closeSilently(inputStream);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    private static synchronized void initialize(Context context) {
		// The first call fixes the files directory and the cache file from this context. Later
		// contexts are ignored because each table is created only while it is null.
		if (downloadsPath == null) {
			downloadsPath = context.getFilesDir();
			persistentCacheFile = context.getFileStreamPath("ImageCache.obj");
			downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
		}
		if (urlsToCache == null) {
			urlsToCache = new ArrayList<String>();
		}
		if (fileNames == null) {
			fileNames = new Hashtable<String, String>();
		}
		// A missing or unreadable cache file, or content that is not a Hashtable, starts an empty
		// table. The cast assumes String keys and values.
		if (downloadedUrls == null) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(persistentCacheFile);
				ois = new ObjectInputStream(fis);
				Object obj = ois.readObject();
				if (obj instanceof Hashtable<?, ?>) {
					downloadedUrls = (Hashtable<String, String>) obj;
				} else {
					downloadedUrls = new Hashtable<String, String>();
				}
			} catch (Exception e) {
				downloadedUrls = new Hashtable<String, String>();
			} finally {
				if (ois != null) {
					IoUtils.closeSilently(ois);
				}
				if (fis != null) {
					IoUtils.closeSilently(fis);
				}
			}
		}
    }

    /**
     * Rewrites the whole table each time. Errors are swallowed, so the in-memory table stays
     * authoritative until the next successful save.
     */
    private synchronized static void writeToDisk() {
        OutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            fileOut = new FileOutputStream(persistentCacheFile);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(downloadedUrls);

            out.close();
            fileOut.close();
        } catch (Exception e) {
        } finally {
            if (out != null) {
                IoUtils.closeSilently(out);
            }
            if (fileOut != null) {
                IoUtils.closeSilently(fileOut);
            }
        }
    }

    /**
     * Returns true for a bundled copy or a table entry, without checking that the downloaded file
     * still exists.
     */
    public static boolean imageDownloaded(Context context, String url) {
        initialize(context);
    	InputStream stream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        try {
	        stream = context.getAssets().open("cache/" + fileNameFromURL(url));
	        return true;
	    } catch (Exception e) {
        } finally {
            if (stream != null) {
                IoUtils.closeSilently(stream);
            }
        }
    	String filename = fileFromCache(url);
    	return (filename != null);
    }

    public static void deleteImage(Context context, String url) {
        String localUrl = fileFromCache(url);
        // The removal is not saved until the next writeToDisk. deleteFile works on a name inside
        // the app's files directory, which is the same directory that downloadsPath points to.
        downloadedUrls.remove(url);
        try {
        	context.deleteFile(localUrl);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Registers a callback without queueing the URL, so it fires only when the URL is later
     * downloaded, either through the queue or by a forced download.
     */
    public static void addDelegate(Delegate delegate, String urlString) {
        ArrayList<Delegate> delegates = downloadingDelegates.get(urlString);
        if (delegates == null) {
            delegates = new ArrayList<Delegate>();
            downloadingDelegates.put(urlString, delegates);
        }

        delegates.add(delegate);
    }

    /**
     * Unlike localURLForName, every bare name is prefixed with the screens path. Any URL with no
     * local copy is also queued, and the remote URI string is returned meanwhile.
     */
    public static String localUrlForImageName(Context context, String name) {
	    Uri localURI = null;
	    String urlString = name;
	    if (!name.contains("://")) {
	        localURI = ImageCaching.screenImageUri(context, name);
	        if (localURI == null) {
	            urlString = "http://static.vendor.example/screens/" + name;
	        }
	    }
	    if (localURI == null) {
	        localURI = ImageCaching.localURLForURL(context, urlString, false);
	        if (localURI == null) {
	            localURI = Uri.parse(urlString);
	            ImageCaching.cacheURL(context, urlString, null);
	        }
	    }
		if (localURI != null) {
			urlString = localURI.toString();
		} else {
			urlString = Uri.parse(urlString).toString();
		}
	    return urlString;
	}

    /**
     * Called on the downloading thread while the class lock is held, with the URL string as it was
     * queued.
     */
    public interface Delegate {
        void imageCached(String url);
    }
}
