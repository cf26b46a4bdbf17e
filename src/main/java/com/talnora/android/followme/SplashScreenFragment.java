/*
 * Shows a full-screen sponsor image as a no-title dialog, either on return from the background or
 * on direct request, and closes it after a configured delay. Queue stores a background timestamp
 * in the "Prefs" shared preferences. hasQueue later uses that timestamp, a skip flag or the
 * multi-graphic display rules to decide whether handleResume shows the dialog, and it consumes the
 * timestamp or flag as it reads them. initialize loads the bitmap into a static field before show.
 * onActivityCreated binds that bitmap to the image view and schedules the close on a shared
 * single-thread executor, which posts back to the UI thread to dismiss the dialog and recycle the
 * bitmap.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.iabevents.R;

import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SplashScreenFragment extends DialogFragment {
    public static final String TAG = "SplashScreenFragment";
    public static final String SKIP = "skipSplashScreen";
    View mainLayout;

    /**
     * Tracked from onResume and onPause so the close task dismisses only while the fragment is
     * resumed.
     */
    private boolean isResumed = false;

    /**
     * Static so it outlives the fragment instance: initialize writes it, onActivityCreated and the
     * show checks read it, and the close task recycles and nulls it.
     */
    private static Bitmap scaledSponsor;
    /**
     * Set true when initialize starts loading and back to false when the close task runs.
     */
    private static boolean showingGraphic = false;
    /**
     * Created lazily on the first close and reused by later fragments; its single thread runs
     * close tasks one at a time.
     */
    private static ScheduledThreadPoolExecutor closeThread = null;

    public static class Queue {
        private static final int BACKGROUND_ALLOWANCE_SECONDS = 1;

        /**
         * Records when the app went to the background so that hasQueue can measure the absence.
         * Nothing is stored when no app is loaded, when no legacy sponsor launch exists, or when
         * the resume duration is under one second.
         */
        public static void enqueue(Context ctx) {
            // If an app hasn't been loaded yet, don't enqueue anything.
            if (SyncEngine.abbreviation(ctx) == null) return;
            if (!LaunchScreen.hasLegacySponsorLaunch(ctx, false)) return;

            // With the default 1.5 seconds, 1500 ms is not below 1000 ms, so the timestamp is
            // stored; a setting of 0.5 gives 500 ms and nothing is stored.
            if (SplashScreenFragment.getSponsorResumeDuration(ctx) < TimeUnit.SECONDS.toMillis(BACKGROUND_ALLOWANCE_SECONDS)) return;

            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("backgroundTime", new Date().getTime());
            editor.commit();
        }

        /**
         * Clears a queued splash screen.
         * @param ctx the current context
         */
        public static void clear(Context ctx) {
            // If an app hasn't been loaded yet, don't clear anything.
            if (SyncEngine.abbreviation(ctx) == null) return;
            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("backgroundTime");
            editor.commit();
        }

        /**
         * Checks if there is a splash screen queued. Consumes a queued background timestamp
         * or skip flag, so later calls return false for it.
         * @param ctx the current context
         * @return true if there is a splash screen queued
         */
        public static boolean hasQueue(Context ctx) {
            // The checks run in priority order: a skip flag wins, then the multi-graphic rules,
            // then the background timestamp.
            boolean result = false;

            // If an app hasn't been loaded yet, don't return a queue.
            if (SyncEngine.abbreviation(ctx) == null) return result;

            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
            if (prefs.getBoolean(SplashScreenFragment.SKIP, false)) {
                // Resetting the flag makes a skip apply to one resume only.
                prefs.edit().putBoolean(SplashScreenFragment.SKIP, false).commit();
                result = false;
            }
            else if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx)) {
                // When several sponsor graphics exist, the display-frequency rules decide, and any
                // stored timestamp is left in place.
                result = SponsorGraphics.shouldShowGraphic(ctx);
            }
            else if (prefs.contains("backgroundTime")) {
                Date now = new Date();
                Date then = new Date();
                then.setTime(prefs.getLong("backgroundTime", 0));
                long diffInMs = now.getTime() - then.getTime();
                // toSeconds truncates, so a gap of 1999 ms becomes 1 second and fails the strict
                // check below; an absence of at least 2000 ms is needed to show.
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                SharedPreferences.Editor editor = prefs.edit();
                // The entry is removed before the decision, so a short absence still clears it and
                // the next resume starts fresh.
                editor.remove("backgroundTime");
                editor.commit();
                if (diffInSec > BACKGROUND_ALLOWANCE_SECONDS) {
                    result = true;
                }
            }

            return result;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout =  inflater.inflate(R.layout.launch_screen, container, false);
        return mainLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    public static long getSponsorResumeDuration(Context ctx) {
        // Reads a seconds value from app settings, using 1.5 when it is absent, and converts it to
        // milliseconds; 1.5 gives 1500 ms, and the cast drops any fraction of a millisecond.
        return (long)(1000.0f * SyncEngine.positiveFloatNamed(ctx, "sponsor_resume_duration", 1.5f));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a usable bitmap the method returns before scheduling anything, so no close task
        // runs for this fragment.
        if (scaledSponsor == null) return;

        if (scaledSponsor.isRecycled()) return;

        // Set image view
        final ImageView imageView = ((ImageView) mainLayout.findViewById(R.id.image));
        try {
            Activity ctx = getActivity();
            int screenWidth = SyncEngine.getScreenWidth(ctx);
            int screenHeight = SyncEngine.getScreenHeight(ctx);
            int imageWidth = scaledSponsor.getWidth();
            int imageHeight = scaledSponsor.getHeight();
            // Only a square image larger than the screen in either direction is cropped to fill.
            // For example, 2048x2048 on a 1080x1920 screen is cropped, while a 1080x1920 image on
            // that screen is stretched to fit exactly.
            if (((imageWidth > screenWidth) || (imageHeight > screenHeight)) && (imageWidth == imageHeight)) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            imageView.setImageBitmap(scaledSponsor);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (closeThread == null) {
            closeThread = new ScheduledThreadPoolExecutor(1);
        }
        // The delay equals getSponsorResumeDuration, 1500 ms by default. The task runs off the UI
        // thread, so view work is posted back through runOnUiThread.
        closeThread.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = getActivity();

                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        // Skips the dismiss if the fragment was removed, hidden or paused before
                        // the delay ended.
                        if (isAdded() && isVisible() && isResumed) {
                            try {
                                // Detaching the bitmap from the view before recycling it keeps the
                                // view from drawing a recycled bitmap.
                                imageView.setImageBitmap(null);
                                dismiss();
                                if (scaledSponsor != null && !scaledSponsor.isRecycled()) {
                                    scaledSponsor.recycle();
                                    scaledSponsor = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            }
                        }
                        }
                        });
                    }

                    try {
                        // Runs whether or not the UI dismiss ran. The static bitmap is recycled
                        // on the UI thread once it is detached from the view.
                        showingGraphic = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        }, SplashScreenFragment.getSponsorResumeDuration(getActivity()), TimeUnit.MILLISECONDS);
    }

    /**
     * Initialize a splash screen.
     * @param ctx context used to access app state
     * @return true if the splash screen is initialized successfully, false otherwise
     */
    public boolean initialize(Context ctx) {
        // A true result does not guarantee a bitmap, because the loaders can return null without
        // throwing; callers therefore check scaledSponsor again before show.
        boolean result = true;
        // Set before loading, so it is true even when loading fails.
        showingGraphic = true;
        try {
            if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx)) {
                // With several graphics, a weighted random set is chosen and its bitmap is loaded
                // at, or scaled toward, the screen size.
                scaledSponsor = SponsorGraphics.loadNextSponsorBitmap(ctx);
            }
            else {
                // Otherwise the single sponsor image comes from the "graphics" object of the show
                // record.
                JSONObject icons = SyncEngine.getShowRecord(ctx, false, false).optJSONObject("graphics");
                scaledSponsor = SyncEngine.fullScreenImage(ctx, "sponsor", icons, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            result = false;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; a large
            // bitmap decode can raise it.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            result = false;
        }
        return result;
    }

    public static void handleResume(final Activity activity) {
        // hasQueue consumes the queued timestamp or skip flag, so this check passes at most once
        // per stored entry.
        if (SplashScreenFragment.Queue.hasQueue(activity)) {
            SplashScreenFragment fragment = new SplashScreenFragment();
            if (fragment.initialize(activity)) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                // A dialog already shown under the "dialog" tag is removed in the same
                // transaction, so the new splash replaces it rather than stacking on top.
                Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                try {
                    if (!activity.isFinishing() && scaledSponsor != null && !scaledSponsor.isRecycled()) {
                        fragment.show(ft, "dialog");
                    }
                } catch (IllegalStateException ise) {
                    // show commits the transaction, and the commit throws IllegalStateException
                    // once the activity has saved its state; in that case the splash is simply not
                    // shown.
                    ise.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the same flow as handleResume without the queue check, so the splash shows whenever
     * a usable bitmap loads.
     */
    public static void displaySplashScreen(final Activity activity) {
        SplashScreenFragment fragment = new SplashScreenFragment();
        if (fragment.initialize(activity)) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            try {
                if (!activity.isFinishing() && scaledSponsor != null && !scaledSponsor.isRecycled()) {
                    fragment.show(ft, "dialog");
                }
            }
            catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }
}
