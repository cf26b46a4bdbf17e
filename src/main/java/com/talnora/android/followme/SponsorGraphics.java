package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.SponsorGraphicSet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Static cache of sponsor graphic sets and the sum of their bias weights, used for a weighted
 * random pick.
 */
public class SponsorGraphics {
    public static List<SponsorGraphicSet> sponsorGraphics;
    private static int totalBias;
    private static Random sponsorGenerator;
    private static ImageLoader imageLoader;
    private static ReloadTask reloadTask;
    private static DisplayImageOptions displayImageOptions;

    /**
     * Reloads the sponsor graphics from the database
     */
    private static void loadSponsorGraphics(final Context ctx, boolean cacheGraphics) {
        // Start empty before querying, so a failed query publishes an empty list with totalBias 0,
        // and getNextSponsorGraphic then returns null.
        int newTotalBias = 0;
        List<SponsorGraphicSet> newSponsorGraphics = new ArrayList<SponsorGraphicSet>();

        try {
            final CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);

            String WHERE = "deleted <> 1";
            List<SponsorGraphicSet> sponsorGraphicSets = db.query(SponsorGraphicSet.class, WHERE, null, null, null);
            for (SponsorGraphicSet set : sponsorGraphicSets) {
                String url = SponsorGraphics.getGraphicUrl(ctx, set.serverId);
                // A set with no URL for any tried resolution gets no share of the bias and can
                // never be picked.
                if (url != null) {
                    newSponsorGraphics.add(set);
                    newTotalBias += set.bias;
                    if (cacheGraphics) {
                        // A blocking download that fills the disk cache. getBitmap only reads that
                        // cache.
                        imageLoader.loadImageSync(url, getDisplayImageOptions());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        synchronized (SponsorGraphics.class) {
            sponsorGraphics = newSponsorGraphics;
            totalBias = newTotalBias;
        }
    }

    /**
     * Gets a random sponsor graphic. Normally called when we've decided to display the next
     * graphic. Caller will be responsible for actually getting the graphic and displaying that.
     *
     * @param ctx The context to use
     * @return the chosen graphic set, or null if there is none
     */
    public static synchronized SponsorGraphicSet getNextSponsorGraphic(final Context ctx) {
        SponsorGraphicSet set = null;
        if (sponsorGraphics == null) {
            SponsorGraphics.reload(ctx, false, null);
        }
        // nextInt needs a positive bound, so a zero total returns early.
        if (totalBias == 0 || sponsorGraphics.size() == 0) {
            return set;
        }
        if (sponsorGenerator == null) {
            sponsorGenerator = new Random();
        }
        // Example: biases 2, 3 and 5 give a total of 10. A draw of 4 goes 4-2=2, then 2-3=-1,
        // which picks the second set. Each set wins with probability bias/total.
        int bias = sponsorGenerator.nextInt(totalBias);
        /* each set has a bias
         * we generate a random number between 0 and the sum of all bias values
         * loop through, subtracting each bias value from this number until it is < 0
         */
        for (int i = 0; i < sponsorGraphics.size(); i++) {
            set = sponsorGraphics.get(i);

            bias -= set.bias;
            if (bias < 0) {
                return set;
            }
        }

        // if we get here, there's an error, just show the last one
        set = sponsorGraphics.get(sponsorGraphics.size() - 1);
        return set;
    }

    public static Bitmap loadNextSponsorBitmap(Context ctx) {
        // init image loader
        initImageLoaderIfRequired(ctx);

        SponsorGraphicSet graphic = getNextSponsorGraphic(ctx);
        Bitmap bmp = null;

        int screenWidth = SyncEngine.getScreenWidth(ctx);
        int screenHeight = SyncEngine.getScreenHeight(ctx);

        String url;
        if (graphic == null) {
            return null;
        }
        else {
            // First tries the image named for the exact screen size.
            bmp = getBitmap(getGraphicUrl(ctx, graphic.serverId, screenWidth, screenHeight));
            if (bmp != null) {
                // graphic = correct resolution
                SponsorGraphics.logGraphicDisplay(ctx, graphic);
                bmp = Utils.scaleImage(bmp, 1280f);
            }
            else {
                // try the higher resolution with the same aspect ratio
                if ((screenWidth == 720 && screenHeight == 1280)
                    || (screenWidth == 1280 && screenHeight == 720)) {

                    int tmpScreenWidth;
                    if (screenWidth == 720) {
                        tmpScreenWidth = 1080;
                    }
                    else {
                        tmpScreenWidth = 1920;
                    }

                    int tmpScreenHeight;
                    if (screenHeight == 720) {
                        tmpScreenHeight = 1080;
                    }
                    else {
                        tmpScreenHeight = 1920;
                    }
                    bmp = getBitmap(getGraphicUrl(ctx, graphic.serverId, tmpScreenWidth, tmpScreenHeight));

                    if (bmp != null) {
                        // graphic = correct resolution
                        SponsorGraphics.logGraphicDisplay(ctx, graphic);
                        return bmp;
                    }
                }
                // graphic wrong resolution, load, scale and crop
                final float dipTodpi = Math.max(Math.min(screenWidth, screenHeight) / 1152f, Math.max(screenWidth, screenHeight) / 2048f);
                int desiredWidth = 2048;
                int desiredHeight = 2048;

                url = getGraphicUrl(ctx, graphic.serverId, desiredWidth, desiredHeight);

                bmp = getBitmap(url);

                if (bmp != null) {
                    bmp = Utils.scaleImage(bmp, desiredWidth * dipTodpi);
                }
                if (bmp != null) {
                    bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - screenWidth) / 2, (bmp.getHeight() - screenHeight) / 2, screenWidth, screenHeight);
                }

                if (bmp != null) {
                    SponsorGraphics.logGraphicDisplay(ctx, graphic);
                }
            }
        }
        return bmp;
    }

    private static Bitmap getBitmap(String url) {
        if (url == null) {
            return null;
        }

        // Reads only the disk cache. An uncached URL yields null.
        final File f = DiscCacheUtil.findInCache(url, imageLoader.getDiscCache());
        Bitmap bmp = null;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            try {
                bmp = (f == null) ? null : BitmapFactory.decodeFile(f.getPath(), options);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (bmp != null) {
                return bmp;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the calling thread. Stored options are replaced only when a non-null value is given.
     */
    public static void reload(Context ctx, boolean cacheGraphics, DisplayImageOptions options) {
        if (options != null) {
            displayImageOptions = options;
        }
        initImageLoaderIfRequired(ctx);

        loadSponsorGraphics(ctx, cacheGraphics);
    }

    /**
     * Loads on an AsyncTask and returns before it finishes. Every path above leaves a fresh task,
     * since an AsyncTask can be executed only once.
     */
    public static void reloadSync(Context ctx, boolean cacheGraphics, DisplayImageOptions options) {
        if (reloadTask == null || reloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            reloadTask = new ReloadTask(ctx, cacheGraphics, options);
        }
        if (reloadTask.getStatus() == AsyncTask.Status.RUNNING || reloadTask.getStatus() == AsyncTask.Status.PENDING) {
            reloadTask.cancel(true);
            reloadTask = new ReloadTask(ctx, cacheGraphics, options);
        }
        initImageLoaderIfRequired(ctx);

        reloadTask.execute();
    }

    private static class ReloadTask extends AsyncTask<Void, Void, Void> {

        private boolean cache;
        private Context context;

        public ReloadTask(Context context, boolean cacheGraphics, DisplayImageOptions options) {
            this.context = context;
            this.cache = cacheGraphics;

            // Updates the shared static options, not a per-task copy.
            if (options != null) {
                displayImageOptions = options;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            SponsorGraphics.loadSponsorGraphics(context, cache);
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
        }
    }

    /**
     * Checks whether the app has multiple sponsor graphics to choose from on the launch screen.
     *
     * @param ctx the current context
     * @return true if more than one sponsor launch graphic exists
     */
    public static boolean hasMultipleSponsorLaunchGraphics(Context ctx) {
        boolean result = false;
        if (FMDatabase.isValidDatabase(ctx)) {
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            if (db != null) {
                // Counts joined graphic rows, not distinct sets, so one set with two non-watermark
                // sizes already gives 2.
                QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sponsorGraphicSets.serverId FROM sponsorGraphicSets INNER JOIN sponsorGraphics ON sponsorGraphicSets.serverId = sponsorGraphics.sponsorGraphicsSetId WHERE sponsorGraphics.name <> 'sponsor_watermark'", null);
                if (c == null || c.getCount() <= 1) return false;
                return true;
            }
        }
        return false;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return displayImageOptions;
    }

    public static boolean shouldShowGraphic(Context ctx) {
        return shouldShowGraphic(ctx, true);
    }

    /**
     * Checks whether a sponsor graphics should be displayed this time according to the sponsor
     * launch settings.
     *
     * @param ctx the current context
     * @param displayDefault result when no hours or opens setting is present
     * @return true if the graphic should be shown
     */
    public static boolean shouldShowGraphic(Context ctx, boolean displayDefault) {

        boolean show = false;
        String numOfOpensString = SyncEngine.getSponsorLaunchNumberOfOpens(ctx);
        String numOfHoursString = SyncEngine.getSponsorLaunchNumberOfHours(ctx);
        // The text "null" counts as an absent setting.
        if (numOfOpensString != null && numOfOpensString.equals("null")) {
            numOfOpensString = null;
        }
        if (numOfHoursString != null && numOfHoursString.equals("null")) {
            numOfHoursString = null;
        }

        // The hours setting takes precedence over the opens setting. A non-numeric value throws
        // NumberFormatException to the caller.
        if (numOfHoursString != null) {
            double numHours = Double.parseDouble(numOfHoursString);
            double hoursSinceLastGraphic = SponsorGraphics.getHoursSinceLastGraphicDisplayed(ctx);

            // -1 means never shown, so show. Example: a 2-hour limit with the last display 2.5
            // hours ago shows the graphic.
            if (hoursSinceLastGraphic == -1 || hoursSinceLastGraphic > numHours) {
                show = true;
            }
        }
        else if (numOfOpensString != null) {
            int numOfOpens = Integer.parseInt(numOfOpensString);
            int opensSinceLastGraphic = ShellUtils.getSharedPreferences(ctx, "Prefs", ctx.MODE_PRIVATE).getInt("sponsorLaunchesSinceGraphic", 0);
            // Example with 3 opens: after a reset the count is -1. The next logAppOpen only clears
            // the ignore flag. Later opens give 0, 1, 2, 3, and at 3 the graphic shows.
            if (opensSinceLastGraphic >= numOfOpens) {
                // resets app open count
                resetAppOpenCount(ctx);
                show = true;
            }
        }
        else {
            show = displayDefault;
        }
        return show;
    }

    /**
     * Returns hours since last time the sponsor graphic was displayed. If graphic was never
     * displayed, returns -1.
     *
     * @param ctx the current context
     * @return hours since the last display, or -1
     */
    public static double getHoursSinceLastGraphicDisplayed(Context ctx) {
        long last = ShellUtils.getSharedPreferences(ctx, "Prefs", ctx.MODE_PRIVATE).getLong("sponsorGraphicDisplayedTimestamp", -1);
        if (last == -1) {
            return -1;
        }

        Date lastGraphicDate = new Date(last);
        Date now = new Date();
        // 3,600,000 ms per hour, so 90 minutes gives 1.5.
        return ((double) (now.getTime() - lastGraphicDate.getTime()) / (double) (3600000));
    }

    private static void initImageLoaderIfRequired(Context ctx) {
        // ImageLoader is a process-wide singleton, so init runs only while it is uninitialised.
        if (imageLoader == null || !imageLoader.isInited()) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(SyncEngine.getImageLoaderConfig(ctx));
        }
    }

    private static void logGraphicDisplay(Context ctx, SponsorGraphicSet sponsorGraphic) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sponsorGraphicDisplayedTimestamp", new Date().getTime());

        // A successful display resets both counters that shouldShowGraphic reads.
        editor.putInt("sponsorLaunchesSinceGraphic", 0);

        editor.commit();

        UserDatabase.logAction(ctx, "Showing Sponsor Graphic", sponsorGraphic.serverId);
    }

    /**
     * Logs application open for sponsor graphic. Keeps a count for number of opens since last sponsor
     * graphic display.
     *
     * @param ctx the current context
     */
    public static void logAppOpen(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        boolean ignoreLogOpen = prefs.getBoolean("ignoreLogOpen", false);
        if (ignoreLogOpen) {
            editor.putBoolean("ignoreLogOpen", false);
        }
        else {
            // The default of -1 makes the first recorded open 0.
            editor.putInt("sponsorLaunchesSinceGraphic", prefs.getInt("sponsorLaunchesSinceGraphic", -1) + 1);
        }

        editor.commit();
    }

    /**
     * Resets the sponsor graphics app open count and sets it to ignore when logging next app
     * open.
     *
     * @param ctx the current context
     */
    public static void resetAppOpenCount(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Because of the ignore flag, the next logAppOpen only clears the flag and leaves -1.
        editor.putInt("sponsorLaunchesSinceGraphic", -1);
        editor.putBoolean("ignoreLogOpen", true);

        editor.commit();
    }

    /**
     * Gets the graphic for the current device resolution (or pseudo-resolution).
     *
     * @param ctx the current context
     * @param setId the sponsor graphic set id
     * @return the graphic url, or null if none matches
     */
    public static String getGraphicUrl(Context ctx, String setId) {
        int screenWidth = SyncEngine.getScreenWidth(ctx);
        int screenHeight = SyncEngine.getScreenHeight(ctx);
        String url = SponsorGraphics.getGraphicUrl(ctx, setId, screenWidth, screenHeight);
        if (url == null) {
            if ((screenWidth == 720 && screenHeight == 1280)
                || (screenWidth == 1280 && screenHeight == 720)) {
                int tmpScreenWidth;
                if (screenWidth == 720) {
                    tmpScreenWidth = 1080;
                }
                else {
                    tmpScreenWidth = 1920;
                }

                int tmpScreenHeight;
                if (screenHeight == 720) {
                    tmpScreenHeight = 1080;
                }
                else {
                    tmpScreenHeight = 1920;
                }

                url = SponsorGraphics.getGraphicUrl(ctx, setId, tmpScreenWidth, tmpScreenHeight);
                if (url != null) {
                    return url;
                }
            }
            url = SponsorGraphics.getGraphicUrl(ctx, setId, 2048, 2048);
        }

        return url;
    }

    private static String getGraphicUrl(Context ctx, String setId, int screenWidth, int screenHeight) {
        // Names follow "sponsor_WIDTHxHEIGHT", for example sponsor_1080x1920. Only the first
        // matching row is used.
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT url FROM sponsorGraphics WHERE name = ? AND sponsorGraphicsSetId = ? AND deleted <> 1",
                new String[]{"sponsor_" + Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight), setId});
        String url = null;
        if (c.moveToFirst()) {
            url = c.getString(0);
        }

        return url;
    }

}
