/*
 * Shows one stop of a guided tour as an HTML page in a WebView, with an optional audio player for
 * the stop's first asset. init reads the tour id and stop index from the arguments, loads the tour
 * and its stops, and starts ParseTemplateTask. That task fills the template off the UI thread and
 * then loads the resulting HTML. parseTemplate must run before setupAudioControls because it sets
 * the shared assets field that the audio setup reads. The player is created on the UI thread only
 * after the audio file is in the cache; updateProgressRunnable then keeps polling it until
 * onDestroy. Every link tapped in the page goes through shouldOverrideUrlLoading, and the action
 * bar arrows open the neighbouring stops as new fragments.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.GuidedTour;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TourStopAsset;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The MediaPlayerControl methods call the single mediaPlayer field directly, so start, pause,
 * getDuration, getCurrentPosition and seekTo are meant for use after initMediaPlayer has created
 * the player; only isPlaying checks for null.
 */
public class GuidedTourStopFragment extends TimedFragment implements
        MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
    public final static String TAG = "GuidedTourStopFragment";
    String URL;
    /**
     * Created on the UI thread by initMediaPlayer once the audio file is cached, replaced if
     * initMediaPlayer runs again, and released and nulled in onDestroy.
     */
    MediaPlayer mediaPlayer;
    private WebView webView;
    /**
     * Shown by init before any data loads; dismissed and set to null when the page finishes
     * loading or fails.
     */
    ProgressDialog progressDialog;
    /**
     * Index into stops; stays 0 when the arguments carry no stopNumber.
     */
    int stopNumber;
    GuidedTour tour;
    List<GuidedTourStop> stops;
    GuidedTourStop guidedTourStop;
    /**
     * The stop at stopNumber - 1, or null on the first stop; its booth is the start of any route
     * offered from this stop.
     */
    GuidedTourStop previousGuidedTourStop;
    String placeId;
    Handler handler = new Handler();
    /**
     * First asset of the stop, assigned on the background thread in parseTemplate; null when the
     * stop has no assets.
     */
    TourStopAsset assets;
    ImageView playButton;
    /**
     * Used as both width and height in every Utils.resizeDrawable call for the play, pause, rewind
     * and fast-forward icons.
     */
    int imgSize = 50;
    SeekBar seekBar;
    /**
     * Gates the play, rewind and fast-forward handlers: initMediaPlayerControls sets it false and
     * initMediaPlayer sets it true.
     */
    boolean audioControlsEnabled;
    /**
     * Applied as the vertical scroll after each page load; this class never assigns it, so it
     * keeps its default of 0 unless set from outside.
     */
    protected int scrollPosition;
    protected String src;
    protected Template tpl;
    /**
     * False while the WebView is loading a page, true once it has finished or reported an error.
     */
    protected boolean fullyLoaded = false;

    public GuidedTourStopFragment(){
        fragmentTag = TAG;
    }

    public static final String CAPTION_CONTEXT = "GuidedTours";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tour_stop);

        webView = (WebView) findViewById(R.id.webview);
        // Color 0 is fully transparent, so the layout behind the WebView shows through.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new HTMLViewWebViewClient());
        // JavaScript and file access let the template page run its scripts and load images that
        // parseTemplate points at local cached files.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The annotation sits on a local variable so the deprecation warning is silenced only for
        // this render priority value.
        @SuppressWarnings("deprecation")
        WebSettings.RenderPriority highPriority = WebSettings.RenderPriority.HIGH;
        webView.getSettings().setRenderPriority(highPriority);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs the attached activity for the dialog, the database helpers and the template,
        // so it runs here rather than in onCreateView.
        init();
    }

    @Override
    public void onPause(){
        // pause() calls the player directly; isPlaying returns false while mediaPlayer is null, so
        // the call only happens when a player exists.
        if (assets != null && assets.audioUrl != null && isPlaying()){
            pause();
        }
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // The progress loop and the player end with the screen.
        handler.removeCallbacks(updateProgressRunnable);
        // Released after the progress loop is removed, so the loop cannot touch a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek bar max is the duration in milliseconds, so seek bar progress and player
        // position use the same unit; for example, a 90000 ms clip gives a max of 90000.
        seekBar.setMax(mediaPlayer.getDuration());
        ((TextView) findViewById(R.id.tvRight)).setText(getTimeASReadableString(mediaPlayer.getDuration()));
        // Starts the progress loop. Once started, it reposts itself every 500 ms until onDestroy.
        activity.runOnUiThread(updateProgressRunnable);
    }
    // Shows the playback controls and refreshes the position every 500 ms
    Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // While the player is null, the audio views stay as they are, but the loop still
            // reposts itself.
            if (mediaPlayer != null){
                try{
                    findViewById(R.id.loadingAudioTv).setVisibility(View.GONE);
                    findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
                    findViewById(R.id.seekBar1).setVisibility(View.VISIBLE);
                    // The progress value is in milliseconds, matching the max set in onPrepared.
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    ((TextView) findViewById(R.id.tvLeft)).setText(getTimeASReadableString(mediaPlayer.getCurrentPosition()));
                } catch (NullPointerException e) {
                }
            }
            // This is reposted even when the player is null or paused, until onDestroy removes it.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void start() {
        // Swaps the icon to pause and logs the action against the stop's server id; pause does the
        // reverse.
        mediaPlayer.start();
        playButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.pause, imgSize, imgSize));
        UserDatabase.logAction(activity, "Guided Tour Stop Started Playing", guidedTourStop.tourStop.serverId);
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        playButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.play, imgSize, imgSize));
        UserDatabase.logAction(activity, "Guided Tour Stop Paused Playing", guidedTourStop.tourStop.serverId);
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        // Null-safe, unlike the other player calls here, so onPause can call it before any player
        // exists.
        return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0 buffering; the player reads a local file descriptor.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems){
        // The same 24 by 24 params and the same attributes object, stored as each view's tag, are
        // shared by both arrows.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);

        MenuItemAttributes attributes = new MenuItemAttributes();
        attributes.leftMargin = 0;
        attributes.rightMargin = 10;

        ImageView back = new ImageView(activity);
        back.setClickable(true);
        // With 5 stops, stop 0 gets a hidden, disabled back arrow, and stop 4 gets a hidden
        // forward arrow because 4 < 4 is false.
        if (stopNumber > 0){
            back.setImageResource(R.drawable.back_small_white_2x);
            back.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openTourStop(stopNumber-1);
                }
            });
        } else {
            back.setImageResource(R.drawable.back_small_gray_2x);
            back.setVisibility(View.INVISIBLE);
            back.setEnabled(false);
        }
        back.setLayoutParams(layoutParams);
        back.setTag(attributes);
        menuItems.add(back);

        ImageView forward = new ImageView(activity);
        forward.setClickable(true);
        if (stopNumber < stops.size() - 1){
            forward.setImageResource(R.drawable.forward_small_white_2x);
            forward.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openTourStop(stopNumber+1);
                }
            });
        } else {
            forward.setImageResource(R.drawable.forward_small_gray_2x);
            forward.setVisibility(View.INVISIBLE);
            forward.setEnabled(false);
        }
        forward.setLayoutParams(layoutParams);
        forward.setTag(attributes);
        menuItems.add(forward);
    }

    /**
     * Opens another stop of the same tour as a fresh fragment with the same tourId and a new
     * index; it is added only when the activity is a FragmentLauncher.
     */
    protected void openTourStop(int stop){
        Bundle args = new Bundle();
        args.putString("tourId", tour.serverId);
        args.putInt("stopNumber", stop);

        TimedFragment newFragment = new GuidedTourStopFragment();
        newFragment.setArguments(args);

        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(this, newFragment);
        }
    }

    private class HTMLViewWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The fragment's method returns true on every path, so the WebView never loads a
            // tapped link itself.
            return GuidedTourStopFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the page as loading again when the WebView starts loading a page.
            fullyLoaded = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
            fullyLoaded = true;
            // The audio layout is styled only after the page has finished, and the scroll is
            // restored at the same time.
            view.scrollTo(0, scrollPosition);
            styleAudioLayout();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            // A failed load still counts as loaded and clears the dialog, so the user is not left
            // behind the spinner.
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Nulling the dialog after dismissal makes a second call, such as finish after an error,
         * do nothing; IllegalArgumentException from dismissing a dialog whose window is already
         * gone is only printed.
         */
        public void dismissProgressDialog() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Chooses a target for each tapped URL and always returns true. The placeholder link is
     * ignored, exhibitorSearch opens a route map when a previous booth exists, booth opens the map
     * for this stop's booth, and anything else is handed to PanesURILauncher.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.equals("{EXHIBITORURL}")) {
            // do nothing, just the dummy placeholder
        } else if (url.startsWith(SyncEngine.urlscheme(activity) + "://exhibitorSearch")
                && previousGuidedTourStop != null && previousGuidedTourStop.hasBooth()) {
            // Routes from the previous stop's booth. On the first stop, or after a stop without a
            // booth, the link goes to the URI launcher below instead.
            TimedFragment wrapperFragment = new AcceleratedMapWrapperFragment();
            // The route runs from the previous stop's booth to this stop's booth.
            BoothWrapper startBooth = previousGuidedTourStop.boothWrapper;
            BoothWrapper endBooth = guidedTourStop.boothWrapper;

            HashMap<String, BoothWrapper> boothWrapper = new HashMap<String, BoothWrapper>();
            boothWrapper.put("startBooth", startBooth);
            boothWrapper.put("endBooth", endBooth);

            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();


            // The start booth is committed to the Prefs file as selectedBooth before the map
            // fragment is added.
            e.putString("selectedBooth", startBooth.serverId);
            e.commit();

            Bundle args = new Bundle();
            // The map opened is the one holding the previous stop's booth, keyed by its placeId,
            // with the popup skipped.
            args.putString("id", previousGuidedTourStop.boothWrapper.placeId);
            args.putSerializable("booths", boothWrapper);
            args.putBoolean("skipPopup", true);

            wrapperFragment.setArguments(args);

            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, wrapperFragment);
            }
        } else if (url.startsWith(SyncEngine.urlscheme(activity) + "://booth")
                && guidedTourStop.hasBooth()) {
            // handleMapAction returns a fragment to show, or null; on null the same URL falls
            // through to PanesURILauncher.
            Fragment panesGoingTo = PlacesListFragment.handleMapAction(activity, guidedTourStop.boothWrapper.placeId, guidedTourStop.boothWrapper.serverId);
            if (panesGoingTo != null) {
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(GuidedTourStopFragment.this, panesGoingTo);
                }
                return true;
            }
            PanesURILauncher.launchUri(activity, Uri.parse(url), GuidedTourStopFragment.this);
        } else {
            // Everything else is a button or action handled by the URI launcher
            PanesURILauncher.launchUri(activity, Uri.parse(url), GuidedTourStopFragment.this);
        }
        return true;
    }

    protected void init() {
        // Cancelable, so the user can close the spinner without waiting for the page.
        progressDialog = ProgressDialog.show(activity,
                SyncEngine.localizeString(activity, "Loading..."), null, true);
        progressDialog.setCancelable(true);

        Bundle extras = getArguments();
        // Without a stopNumber argument the fragment shows stop 0; getArguments is used without a
        // null check, so arguments must be set.
        if (extras.containsKey("stopNumber"))
            stopNumber = extras.getInt("stopNumber");

        tour = GuidedToursHelper.getGuidedTour(activity,
                extras.getString("tourId"));
        stops = GuidedToursHelper.getTourStops(activity,
                extras.getString("tourId"));
        // stopNumber must lie in 0 to stops.size() - 1, or get throws; the arrows only ever pass
        // neighbouring indexes.
        guidedTourStop = stops.get(stopNumber);
        setActionBarTitle(guidedTourStop.tourStop.name);

        if (stopNumber > 0)
            previousGuidedTourStop = stops.get(stopNumber - 1);

        setTimedAction("Guided Tour Stop");
        setTimedId(guidedTourStop.tourStop.serverId);

        // The template is looked up for the GuidedTours context with the stop's server id, and
        // DETAILTYPE is set before any block is parsed.
        tpl = FMTemplateTheme.getTemplate(activity, "GuidedTours", null, guidedTourStop.tourStop.serverId);

        tpl.assign("DETAILTYPE", "tour-stop");

        // Template filling, database queries and audio setup all run off the UI thread; only the
        // finished HTML is handed back.
        new ParseTemplateTask().execute();
    }

    protected class ParseTemplateTask extends AsyncTask<Void, Void, String>{
        @Override
        protected String doInBackground(Void... voids) {
            // Must run in this order: parseTemplate sets assets, which setupAudioControls reads to
            // decide whether to show audio.
            parseTemplate();
            setupAudioControls();
            String html = null;
            try{
                // An IllegalStateException from out() leaves html null, and onPostExecute then
                // loads nothing.
                html = tpl.out();
            } catch (IllegalStateException e){
                // a null result is skipped in onPostExecute
            }
            return html;
        }

        @Override
        public void onPostExecute(String html){
            if (html != null){
                // A null base URL is passed together with the HTML.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Runs on the background thread, so each view change is posted with runOnUiThread. The
     * controls are posted first, so they exist and are disabled before the player is created. The
     * player thread starts at once if the audio file is already cached, otherwise from the cache
     * callback.
     */
    private void setupAudioControls() {
        if (assets != null && (assets.audioUrl != null)){
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(333);
                    } catch (InterruptedException e) { }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initMediaPlayer(assets.audioUrl);
                        }
                    });
                }
            };

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initMediaPlayerControls();
                }
            });

            // The thread is started in exactly one of the two branches, so one player is created
            // per call as long as the callback fires once.
            if (ImageCaching.imageDownloaded(activity, assets.audioUrl)){
                thread.start();
            } else {
                ImageCaching.cacheHighPriorityURL(this.activity, assets.audioUrl, new ImageCaching.Delegate() {
                    @Override
                    public void imageCached(String url) {
                        thread.start();
                    }
                });
            }
        } else {
            // Without an audio asset the whole audio layout is hidden.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.audio_layout).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Uses the theme background file named by the themeBackground preference under the app files
     * directory. It falls back to bgcloth when the preference is missing or the file does not
     * exist.
     */
    private void styleAudioLayout(){
        RelativeLayout audioLayout = (RelativeLayout) findViewById(R.id.audio_layout);
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Activity.MODE_PRIVATE);
        if (prefs.contains("themeBackground")){
            String imagePath = ShellUtils.getFilesDir(activity) + "/" + prefs.getString("themeBackground", null);
            File f = new File(imagePath);
            if (f.exists()){
                audioLayout.setBackgroundDrawable(Drawable.createFromPath(imagePath));
            } else {
                audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
            }
        } else {
            audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
        }
    }

    public void initMediaPlayer(String fileLocation){
        Uri audioUrl = Uri.parse(ImageCaching.localPathForURL(activity, fileLocation, true));

        if (mediaPlayer != null)
            mediaPlayer.release();

        try {
            mediaPlayer = new MediaPlayer();

            // Opens the cached local copy and hands the player its descriptor.
            // setDataSource(FileDescriptor) lets the caller close the descriptor once the call
            // returns, so the stream is closed right away.
            FileInputStream fileInputStream = new FileInputStream(ImageCaching.localPathForURL(activity, fileLocation, true));
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();

            mediaPlayer.setOnPreparedListener(this);
            // Preparation runs asynchronously; onPrepared then sets the seek bar range and starts
            // the progress loop.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("debug", "onCompletion");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("debug", "ERROR What: " + what + " Extra: " + extra);
                    // Returning true marks the error as handled, so the completion listener is not
                    // called after an error.
                    return true;
                }
            });
        } catch (IllegalStateException e) {
            // Each of these failures is only logged; the method goes on to wire the seek bar and
            // enable the controls.
            Log.d("debug", "IllegalStateException: " + e.getMessage());
        } catch (IOException e) {
            Log.d("debug", "IOException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d("debug", "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.d("debug", "SecurityException: " + e.getMessage());
        }

        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the progress loop's own setProgress calls
                // arrive with fromUser false and are ignored.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    seekBar.setProgress(progress);
                }
            }
        });
        // Set after the player is created; initMediaPlayerControls, posted earlier, set this
        // false.
        audioControlsEnabled = true;
    }

    public void initMediaPlayerControls() {
        playButton = (ImageView) findViewById(R.id.playButton);
        playButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.play, imgSize, imgSize));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton();
            }
        });

        ImageButton rewindButton = (ImageButton) findViewById(R.id.rewindButton);
        rewindButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.rewind, imgSize, imgSize));
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindButton();
            }
        });
        ImageButton fastForwardButton = (ImageButton) findViewById(R.id.fastForwardButton);
        fastForwardButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.fastforward, imgSize, imgSize));
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardButton();
            }
        });
        // Controls stay inert until initMediaPlayer sets this flag true.
        audioControlsEnabled = false;
    }

    public void playButton() {
        // Toggles between start and pause, each of which also swaps the icon and logs the action.
        if (mediaPlayer != null && audioControlsEnabled) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        }
    }

    public void rewindButton() {
        if (mediaPlayer != null && audioControlsEnabled) {
            // Jumps 15000 ms, that is 15 seconds, back from the current position; forwardButton
            // jumps the same amount ahead.
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 15000);
        }
    }

    public void forwardButton() {
        if (mediaPlayer != null && audioControlsEnabled) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 15000);
        }
    }

    private String getTimeASReadableString(int timeInMillis){
        // Formats milliseconds as total minutes and leftover seconds. For example, 125000 ms gives
        // 2 minutes and 125 - 120 = 5 seconds, shown as "02 : 05"; minutes do not wrap at the
        // hour, so 3700000 ms shows "61 : 40".
        String s = String.format("%02d : %02d",
                TimeUnit.MILLISECONDS.toMinutes(timeInMillis),
                TimeUnit.MILLISECONDS.toSeconds(timeInMillis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis))
        );
        return s;
    }

    /**
     * Runs on the background thread and fills the template with up to two sections: a header
     * section with image, title and booth buttons, and an about section with the description.
     * Inner blocks are parsed before the blocks that contain them, following the dotted names, and
     * each block group reports its exceptions to Rollbar and then moves on.
     */
    private void parseTemplate() {

        if (guidedTourStop.getTourStopAssets(activity) != null && guidedTourStop.getTourStopAssets(activity).size() > 0){
            // Only the first asset of the stop is used.
            this.assets = (TourStopAsset) guidedTourStop.getTourStopAssets(activity).get(0);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView assetTextView = (TextView) findViewById(R.id.assetDescription);
                    // The asset description view is shown only when the text is non-empty, and
                    // hidden otherwise.
                    if (assets.description != null && assets.description.length() > 0) {
                        assetTextView.setText(GuidedTourStopFragment.this.assets.description);
                        assetTextView.setVisibility(View.VISIBLE);
                    } else {
                        assetTextView.setVisibility(View.GONE);
                    }
                }
            });
        }

        tpl.assign("SECTIONCLASS", "header");
        boolean sectionHasItem = false;


        String imgUrl = null;
        if (assets != null)
            imgUrl = assets.imageUrl;
        // A cached image is referenced by its local URL; otherwise caching starts and the remote
        // URL is used for this page.
        if (imgUrl != null) {
            Uri local = ImageCaching.localURLForURL(activity, imgUrl, false);
            if (local != null)
                imgUrl = local.toString();
            else
                ImageCaching.cacheURL(activity, imgUrl, null);
        }

        try {
            // A stop with an exhibitor id gets a header that links to that exhibitor. Otherwise
            // the plain header is built from whichever of image and name exist, and is skipped
            // when neither does.
            if (guidedTourStop.tourStop.exhibitorId != null
                    && guidedTourStop.tourStop.exhibitorId.length() > 0) {
                String tourUrl = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor="
                        + guidedTourStop.tourStop.exhibitorId;
                tpl.assign("TOURURL", tourUrl);

                if (imgUrl != null) {
                    tpl.assign("IMAGEURL", imgUrl);
                    tpl.parse("main.content.section.item.tour_header_link.image");
                }

                tpl.assign("TEXT", guidedTourStop.tourStop.name);
                tpl.parse("main.content.section.item.tour_header_link.title");
                tpl.parse("main.content.section.item.tour_header_link");
                tpl.parse("main.content.section.item");
                sectionHasItem = true;
            } else {
                boolean sectionHasHeader = false;

                if (imgUrl != null) {
                    tpl.assign("IMAGEURL", imgUrl);
                    tpl.parse("main.content.section.item.tour_header.image");
                    sectionHasItem = true;
                    sectionHasHeader = true;
                }

                if (guidedTourStop.tourStop.name != null
                        && guidedTourStop.tourStop.name.length() > 0) {
                    tpl.assign("TEXT", guidedTourStop.tourStop.name);
                    tpl.parse("main.content.section.item.tour_header.title");
                    sectionHasItem = true;
                    sectionHasHeader = true;
                }

                if (sectionHasHeader) {
                    tpl.parse("main.content.section.item.tour_header");
                    tpl.parse("main.content.section.item");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {
            if (guidedTourStop.hasBooth()) {
                // The stop's boothId is looked up to find its map placeId; with no matching booth
                // row, no Locate button is added.
                QueryResults booth = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT placeId FROM booths WHERE serverId = ?",
                                new String[]{guidedTourStop.tourStop.boothId});
                if (booth.moveToFirst()) {
                    String gotoButtonUrl = SyncEngine.urlscheme(activity) + "://map?map="
                            + booth.getString(0) + "&booth="
                            + guidedTourStop.tourStop.boothId;
                    tpl.assign("BTNURL", gotoButtonUrl);
                    tpl.assign("BTNTEXT",
                            SyncEngine.localizeString(activity, "Locate %%Booth%%"));
                    tpl.parse("main.content.section.item.link");
                    tpl.parse("main.content.section.item");
                    sectionHasItem = true;
                }
            }

            // A directions button needs booths on both this stop and the previous one, the
            // mapRouting feature (off by default), and at least one route point.
            if (guidedTourStop.hasBooth()
                    && SyncEngine.isFeatureEnabled(activity, "mapRouting", false)
                    && areRoutesDefined() && previousGuidedTourStop != null
                    && previousGuidedTourStop.hasBooth()) {
                QueryResults booth = FMDatabase
                        .getDatabase(activity)
                        .rawQuery(
                                "SELECT placeId FROM booths WHERE serverId = ?",
                                new String[]{previousGuidedTourStop.tourStop.boothId});
                if (booth.moveToFirst()) {
                    String placeId = booth.getString(0);
                    tpl.assign(
                            "BTNTEXT",
                            SyncEngine.localizeString(activity, "Get Directions From")
                                    + " \""
                                    + previousGuidedTourStop.tourStop.name + "\"");
                    // The route starts at the previous stop's booth and ends at this stop's booth,
                    // on the map holding the previous booth.
                    String routeUrl = SyncEngine.urlscheme(activity) + "://map?map=" + placeId
                            + "&routeStartBoothServerId="
                            + previousGuidedTourStop.tourStop.boothId
                            + "&routeEndBoothServerId="
                            + guidedTourStop.tourStop.boothId;
                    tpl.assign("BTNURL", routeUrl);
                    tpl.parse("main.content.section.item.link");
                    tpl.parse("main.content.section.item");
                    sectionHasItem = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        // The header section is emitted only when at least one item was parsed into it.
        if (sectionHasItem) {
            try {
                tpl.parse("main.content.section");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
        }

        // The flag is reset so the about section is emitted only when it has its own item.
        sectionHasItem = false;
        tpl.assign("SECTIONCLASS", "section-about");

        try {
            if (guidedTourStop.tourStop.description != null
                    && guidedTourStop.tourStop.description.length() > 0) {
                tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, guidedTourStop.tourStop.description, 14));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                sectionHasItem = true;
            }

            if (sectionHasItem)
                tpl.parse("main.content.section");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {
            // The outer blocks are parsed last, so tpl.out() in ParseTemplateTask returns the
            // finished page.
            tpl.parse("main.content");
            tpl.parse("main");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * True when the routePoints table has at least one row.
     */
    private boolean areRoutesDefined() {
        return FMDatabase.queryHasResults(activity,
                "SELECT serverId FROM routePoints LIMIT 1", null);
    }
}
