/*
 * Shows one presentation's slides in a swipeable pager. Before the event ends it runs in live mode
 * and follows slide changes pushed over a WebSocket; after the end time it runs in review mode,
 * where audio can play and keyframes move the pager. InitPresentation loads the presentation,
 * event, slides, keyframes, notes, favorites and stored strokes off the UI thread, then fills the
 * SlidePagerAdapter. Notes, favorites and drawings are kept in slideUserData and in the adapter
 * until saveSlideData passes them to SaveAllDataTask, which writes the user database and uploads
 * rendered images. The mode flags (notesOpen, annotateOpen, plabackOpen, allowLiveUpdate) and the
 * two indices currentSlideIndex (the live or playing slide) and visibleSlideIndex (the slide on
 * screen) are shared by the listeners, tasks and update methods, and updateUi reads them all.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.PresentationKeyframe;
import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Implements FlexibleActionBar.Listener so that actionBar.attach and detach, called from onResume
 * and onPause, call back into onActionBarAttach and onActionBarDetach to add and remove this
 * screen's menu items and Exit/Save button.
 */
public class PresentationViewer extends Activity implements FlexibleActionBar.Listener {

    /**
     * Local broadcast action sent when a presentation is closed and a survey should be shown
     */
    public static final String PRESENTATION_CLOSED = "cn_presentation_closed";

    /**
     * Task currently loading a presentation, if any
     */
    private static AsyncTask presentationLoadTask = null;

    private static final String CAPTION_CONTEXT = "Presentation";

    /**
     * Milliseconds of idle time after the last keystroke before the notes text is copied into
     * slideUserData; each edit cancels the pending copy and starts this delay again.
     */
    private static final long EDIT_TIMER_DELAY = 1000;
    /**
     * Height and width handed to Utils.getActionBarDrawable when the favorite and unfavorite icons
     * are built in onCreate.
     */
    private static final int MENU_ICON_HEIGHT = 20;
    private static final int MENU_ICON_WIDTH = 15;
    /**
     * Milliseconds between KeyframeUpdateTask polls of the player position, so a slide change can
     * trail its keyframe time by up to this much.
     */
    private static final long KEYFRAME_UPDATE_INTERVAL = 100;
    /**
     * Period in milliseconds of the timer in startReconnectTimer that checks whether the WebSocket
     * is still open.
     */
    private static final long WEBSOCKET_CHECK_INTERVAL = 5000;

    /**
     * Stroke widths in dp, turned into pixels by Utils.dpToPx in setupAnnotationToolbar; the
     * highlighter uses the wider one.
     */
    public static final float YELLOW_PEN_WIDTH = 8;
    public static final float PEN_WIDTH = 1;
    /**
     * Compared with WebSocketCallback.attempts after that counter is incremented; with a value of
     * 1 the first failed connect already gives 1 < 1 as false, so the error is reported rather
     * than retried.
     */
    public static final float MAX_ATTEMPTS = 1;

    /**
     * The three ink colors double as tool-type keys: loading maps tool types 0, 1 and 2 to red,
     * blue and yellow, and serializeSlideAnnotations maps a stroke back by exact int equality, so
     * a changed value changes how saved strokes round-trip.
     */
    private static final int YELLOW = Color.parseColor("#64FFFF00");
    private static final int BLUE = Color.parseColor("#FF3DA49F");
    private static final int RED = Color.parseColor("#FFFF0000");

    /**
     * Created once in setupActionbar; when init runs again after a configuration change it is
     * pointed at the newly inflated container instead of being rebuilt.
     */
    protected FlexibleActionBar actionBar;
    protected RelativeLayout actionBarContentView;

    /**
     * Created once and added to actionBar; it carries the "n/total" title and the menu items built
     * in populateActionBarMenuItems.
     */
    protected DefaultModule defaultBar;
    private String actionBarTitle;
    /**
     * Built lazily on the first onActionBarAttach and reused on every later attach.
     */
    protected List<View> actionbarMenuItems;
    /**
     * Created lazily in onActionBarAttach; its text switches between Exit and Save with the mode,
     * and onBackPressed hides it before finishing.
     */
    TextView cancelButton;

    /* Page view */
    protected SlidePager slidePager;
    /**
     * Created in onCreate rather than in init, so the slides and drawings it holds survive the
     * layout being rebuilt in onConfigurationChanged.
     */
    protected SlidePagerAdapter slideAdapter;
    /**
     * Zero-based index of the live slide, set from WebSocket messages or keyframes, and equal to
     * the visible slide in review mode; -1 until the first of these is known.
     */
    int currentSlideIndex = -1;
    /**
     * Zero-based index of the slide the pager is showing, refreshed in SlideChangeListener;
     * getVisibleSlide returns null while it is out of range.
     */
    int visibleSlideIndex = -1;
    /**
     * Set by InitPresentation once the event's end time has passed; it switches off live following
     * and enables the playback toolbar.
     */
    boolean isReviewMode = false;
    /**
     * Whether viewCurrentSlide may move the pager to the live slide; in live mode it is cleared
     * when the user pages away or opens notes or drawing, and set again when they return.
     */
    boolean allowLiveUpdate = true;

    /**
     * Used only for presentations without preview: the first handled cn-live message loads every
     * slide up to the live one, later messages load just the live slide.
     */
    boolean firstLoad = true;
    Integer startSlideIndex;

    /* Resource map */
    List<PresentationSlide> slides;
    /**
     * Ordered by time and only queried when the presentation has an audio link, so it stays null
     * otherwise.
     */
    List<PresentationKeyframe> keyframes;
    /**
     * Synchronized map from slide server id to the user's notes, favorite flag and upload url; the
     * notes timer thread, the UI thread and SaveAllDataTask all touch it.
     */
    Map<String, SlideUserData> slideUserData;
    /**
     * Slide server id to position in slides, which is ordered by slideNumber, so the position is
     * also the pager index.
     */
    Map<String, Integer> slideIndex;

    /**
     * Replaced on every notes edit, which throws away the previous pending copy.
     */
    Timer onEditTimer;
    /**
     * Pending copy of the notes text; exitNotesMode runs it at once if it can still be cancelled,
     * so the last keystrokes reach slideUserData before the save.
     */
    TimerTask onEditTask;

    /* Note taking view */
    EditText slideNotes;
    ImageView mail;
    /**
     * True while the notes editor is shown; back press and the Save label depend on it.
     */
    boolean notesOpen = false;

    /* Annotation view */
    View annotationToolbar;
    ImageView hideAnnotations;
    ImageView highlighter;
    ImageView redPen;
    ImageView bluePen;
    ImageView undo;
    ImageView clear;
    /**
     * Pixel widths derived in setupAnnotationToolbar and used when stored strokes are rebuilt in
     * InitPresentation, so they must be set before that task runs.
     */
    float penWidth;
    float highlightWidth;
    boolean annotateOpen = false;
    /**
     * Stored strokes from the user database keyed by slide server id; each slide's list is handed
     * to the adapter when that slide is added.
     */
    Map<String, List<AnnotatedImageView.Annotation>> existingAnnotations;

    /* Audio playback view */
    View playbackToolbar;
    /**
     * Stays null until loadPresentation loads the audio; many checks treat null as "no audio
     * loaded".
     */
    MediaPlayer mediaPlayer;
    ImageView previous;
    ImageView pause;
    ImageView play;
    ImageView next;
    /**
     * Index of the last keyframe reached, -1 before the first; previous and next move it by one
     * and playback completion resets it.
     */
    int currentKeyframe = -1;
    /**
     * Created once in playAudio and reposted through handler; pauseAudio removes its pending
     * posts.
     */
    Runnable keyframeUpdater;
    Handler handler;
    TextView playtime;
    boolean plabackOpen = false;
    /**
     * Set in onPause when audio was playing so that onResume starts it again.
     */
    boolean resumePlayback = false;
    ProgressBar loadingProgress;

    /* Overlay Menu Items */
    View overlayToolbar;
    ImageView editAnnotations;
    ImageView editNotes;
    ImageView favorite;
    TextView goLiveButton;

    /* Layout items */
    View layoutSpacer;
    TextView startingSoonLabel;

    /* Theme */
    Map<String, ThemeVariable> themeVariables;

    /* Auxiliary data */
    String presentationId;
    Presentation presentation;
    Event parentEvent;
    /**
     * Event start plus duration, set by InitPresentation; review mode and the reconnect window are
     * measured from it.
     */
    Date endTime;

    /* Internally used for logging time */
    private String timedAction;
    private String timedId;
    /**
     * Guards against starting or stopping the same timed action twice across pause and resume.
     */
    private boolean isTiming = false;
    Drawable unfavoriteIcon;
    Drawable favoriteIcon;

    /* Whether layout attached */
    boolean openActivity = false;

    /* WebSocket data */
    WebSocketCallback webSocketCallback;
    HelpManager helpManager;
    /**
     * Periodic open-check for the socket, started once a connection succeeds and cancelled in
     * onDestroy.
     */
    Timer websocketReconnect;
    WebSocket websocket;

    /**
     * Joins the server url, the abbreviation and the upload path with slashes; a server S and
     * abbreviation A give "S/A/annotations/upload".
     */
    public static String getAnnotationUploadUrl(Context ctx) {
        return SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/annotations/upload";
    }

    /**
     * Opens the presentation if it is about to start or allows a preview of
     * visible slides, otherwise tells the user it is not yet available.
     *
     * @param activity The activity to launch the viewer from
     * @param params   The Map of serialized PDS parameters
     */
    public static void handlePresentationAction(final Activity activity, final Map<String, String> params) {
        // Only one load runs at a time: a second call while a task is stored in the static field
        // does nothing, and the finally in onPostExecute clears it.
        if (presentationLoadTask == null) {
            presentationLoadTask = new AsyncTask<Void, Void, Boolean>() {
                ProgressDialog progressDialog;

                // Runs on the UI thread before the lookup; the dialog may be cancelled by the user
                // but the task still runs to the end.
                public void onPreExecute() {
                    progressDialog = ProgressDialog.show(
                            activity, SyncEngine.localizeString(activity, "Loading..."),
                            null, true);
                    progressDialog.setCancelable(true);
                }

                @Override
                public Boolean doInBackground(Void... args) {
                    try {
                        // The "presentation" parameter holds the presentation's server id, which
                        // is also what gets passed to the viewer as "id".
                        Presentation presentation = CoreAppsDatabase.getInstance(activity).load(Presentation.class,
                                "serverId = ?", new String[]{params.get("presentation")});

                        // An unknown presentation returns false, which shows the "not available
                        // until its start time" dialog.
                        if (presentation == null) {
                            return false;
                        }

                        Event event = CoreAppsDatabase.getInstance(activity).load(Event.class,
                                "serverId = ?", new String[]{presentation.eventId});

                        // The pre-start window is read in seconds (600 when unset) and turned into
                        // milliseconds; an event starting at 10:00 with 600 seconds counts as
                        // started from 9:50 onward.
                        float liveStartInterval = SyncEngine.positiveFloatNamed(activity, "presentationPreStartSeconds", 600);
                        liveStartInterval = liveStartInterval * 1000;

                        Date now = new Date();

                        /* presentation has not started yet */
                        if ((event.date.getTime() - liveStartInterval) > now.getTime()) {

                            /* watch for pre-embargoed presentations */
                            boolean hasVisibleSlides = CoreAppsDatabase.getInstance(activity).hasResults(
                                    "SELECT serverId FROM presentationSlides WHERE isEmbargoed <> 1 AND presentationId = ?",
                                    new String[]{presentation.serverId});
                            // Before that window the viewer still opens when at least one slide is
                            // not embargoed and allowPreView is 1; otherwise it returns false.
                            if (!hasVisibleSlides || presentation.allowPreView != 1) {
                                return false;
                            }
                        }
                    } catch (Exception ex) {
                        // A thrown exception is reported and then falls through to the final
                        // return true, so a failed lookup opens the viewer rather than showing the
                        // dialog.
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    }

                    return true;
                }

                public void onPostExecute(Boolean openPresentation) {
                    try {
                        // The dialog is dismissed before the choice of outcome so it never stays
                        // on screen over the viewer or the alert.
                        progressDialog.dismiss();

                        if (openPresentation) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The host's splash screen is turned off before starting the
                                    // viewer, for the two host activity types that have one.
                                    if (activity instanceof PanesActivity) {
                                        ((PanesActivity) activity).disableSplashScreen();
                                    } else if (activity instanceof TimedDualPaneActivity) {
                                        ((TimedDualPaneActivity) activity).disableSplashScreen();
                                    }

                                    // Only the server id is sent; onCreate reads it back under
                                    // "id" and InitPresentation loads everything else.
                                    Intent i = new Intent(activity, PresentationViewer.class);
                                    i.putExtra("id", params.get("presentation"));
                                    activity.startActivity(i);
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(SyncEngine.localizeString(activity, "This presentation will not be available until its start time."))
                                            .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }).create().show();
                                }
                            });
                        }
                    } finally {
                        // Done in finally so the static slot is freed even when dismissing or
                        // starting the activity throws, letting later taps start a new load.
                        presentationLoadTask = null;
                    }
                }
            }.execute();
        }
    }

    /**
     * Downloads the slide images of every presentation in an event in the background, when the
     * feature flag is on (its default is on).
     */
    public static void cachePresentationSlidesForEvent(final Context ctx, final String eventId) {
        if (SyncEngine.isFeatureEnabled(ctx, "conferenceNotesCacheOnBookmark", true)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    List<Presentation> presentations = null;
                    try {
                        // If this query fails, presentations stays null and nothing is cached.
                        presentations = CoreAppsDatabase.getInstance(ctx).query(Presentation.class,
                                "eventId = ?", new String[]{eventId}, null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    }

                    if (presentations != null) {
                        for (Presentation presentation : presentations) {
                            // Each presentation has its own try, so one failing query or image
                            // does not stop the others.
                            try {
                                List<PresentationSlide> slides = CoreAppsDatabase.getInstance(ctx).query(PresentationSlide.class,
                                        "presentationId = ?", new String[]{presentation.serverId}, null, null);
                                for (PresentationSlide slide : slides) {
                                    // Passes a null callback, so nothing is notified when a
                                    // download ends.
                                    ImageCaching.cacheURL(ctx, slide.image, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Converts a stored slide annotation into a drawable annotation.
     *
     * @param annotation The stored annotation
     * @param penWidth   The stroke width to use
     * @return The drawable annotation, or null for an unsupported tool type
     */
    public static AnnotatedImageView.Annotation convertAnnotation(SlideAnnotation annotation, float penWidth) {
        // Tool type 0 gives red, 1 blue and 2 yellow; unlike the loader in InitPresentation, every
        // type here gets the same width, so the caller chooses it.
        switch (annotation.toolType) {
            case 0:
                return new AnnotatedImageView.Annotation(annotation.rowid, RED, penWidth, annotation.getPointList());
            case 1:
                return new AnnotatedImageView.Annotation(annotation.rowid, BLUE, penWidth, annotation.getPointList());
            case 2:
                return new AnnotatedImageView.Annotation(annotation.rowid, YELLOW, penWidth, annotation.getPointList());
            default:
                Log.d("PresentationViewer", "Unsupported tool type: " + annotation.toolType);
        }
        // Reached only for unsupported tool types, so callers must cope with a null result.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen window flag, set before any layout is inflated in init.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle params = getIntent().getExtras();
        // Without an "id" extra none of the fields below are set up and no layout is inflated.
        if (params != null && params.containsKey("id")) {

            presentationId = params.getString("id");
            // The adapter, theme, icons, handler and help manager are made once here, while init
            // can run again.
            slideAdapter = new SlidePagerAdapter(this);
            themeVariables = SyncEngine.getThemeVariables(this);

            favoriteIcon = Utils.getActionBarDrawable(this, R.drawable.favorite_actionbar, MENU_ICON_WIDTH, MENU_ICON_HEIGHT);
            unfavoriteIcon = Utils.getActionBarDrawable(this, R.drawable.unfavorite_actionbar, MENU_ICON_WIDTH, MENU_ICON_HEIGHT);

            // Built on the main thread, so runnables posted through it, such as
            // KeyframeUpdateTask, run on the UI thread.
            handler = new Handler();
            helpManager = HelpManager.getInstance(this);

            init();
        }
    }

    /**
     * Phones rebuild the whole layout through init, which re-picks the portrait or landscape file;
     * tablets keep the current one.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!Utils.isTablet(this)) {
            // Old slide views are removed before re-inflation; the adapter keeps their data, and
            // the new InitPresentation takes its reload path because presentation is already set.
            slidePager.removeAllViews();
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only has an effect after InitPresentation has set the timed action and id, so the first
        // resume before loading ends starts nothing.
        startTiming();
        actionBar.attach(this);

        // Restarts audio only if onPause stopped it, then clears the flag so a later resume does
        // not restart audio the user paused.
        if (mediaPlayer != null && resumePlayback) {
            playAudio();
            resumePlayback = false;
        }

        slidePager.setKeepScreenOn(true);
        // The open-check timer is restarted only when a socket was connected before.
        if (websocketReconnect != null && websocket != null) {
            startReconnectTimer();
        }
    }

    @Override
    public void onPause() {
        stopTiming();
        actionBar.detach(this);

        // Playback is paused and remembered, so the audio does not keep playing while the screen
        // is hidden.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            resumePlayback = true;
            pauseAudio();
        }

        // Undoes the keep-screen-on request made in onResume.
        slidePager.setKeepScreenOn(false);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is stopped and released before the final save.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        // Saves notes, favorites and drawings one last time; serialization is posted to the UI
        // thread and the writes run in a background task.
        saveSlideData();
        // Stops the periodic reconnect checks for this screen.
        if (websocketReconnect != null) {
            websocketReconnect.cancel();
        }

        // Cleared before closing the socket so the closed callback sees it and does not reconnect.
        openActivity = false;

        if (websocket != null) {
            websocket.close();
        }
    }

    @Override
    public void onActionBarAttach() {

        // Menu views are built on the first attach and reused after.
        if (actionbarMenuItems == null) {
            actionbarMenuItems = new ArrayList<View>();
            populateActionBarMenuItems(actionbarMenuItems);
        }

        if (defaultBar != null) {

            // Everything is removed before adding the views again so repeated attaches do not
            // duplicate them.
            defaultBar.removeAllViews();

            if ((actionbarMenuItems != null) && (actionbarMenuItems.size() > 0)) {
                defaultBar.addViews(actionbarMenuItems);
            }

            // Lazily created and kept, so its listener and theme are applied once.
            if (cancelButton == null) {
                cancelButton = new TextView(this);
                Utils.applyNavBarTheme(this, cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            // The label follows the mode: Save while notes or drawing are open (back press then
            // leaves that mode and saves), Exit otherwise.
            if (notesOpen || slidePager.isAnnotateEnabled()) {
                cancelButton.setText(SyncEngine.localizeString(this, "Save"));
            } else {
                cancelButton.setText(SyncEngine.localizeString(this, "Exit"));
            }

            defaultBar.setIconEnabled(false);
            defaultBar.addViewToRight(cancelButton);
            // Reapplies the last stored title, since the default bar is rebuilt on each attach.
            updateActionBarTitle();
        }
    }

    @Override
    public void onActionBarDetach() {
        if (defaultBar != null) {
            // Removes what onActionBarAttach added and turns the icon back on for whichever screen
            // attaches next.
            defaultBar.removeViews(actionbarMenuItems);
            defaultBar.removeViewFromRight(cancelButton);
            defaultBar.setIconEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back press first leaves drawing mode, then notes mode, and only closes the screen when
        // neither is open; each exit saves the data.
        if (slidePager.isAnnotateEnabled()) {
            exitAnnotationMode();
        } else if (notesOpen) {
            exitNotesMode();
        } else {
            cancelButton.setVisibility(View.GONE);
            // The screen is finished first; openSurvey then checks in the background whether to
            // broadcast that a survey should be shown.
            finish();

            /* display the surveys to the user if they exist */
            openSurvey();
        }
    }

    /**
     * The id must be a key of slideIndex, since the looked-up Integer is unboxed into
     * currentSlideIndex.
     */
    public void viewSlideById(String slideId) {
        currentSlideIndex = slideIndex.get(slideId);

        // Posted to the UI thread because callers include the keyframe updater and button
        // handlers.
        runOnUiThread(new Runnable() {
            public void run() {
                slidePager.viewSlide(currentSlideIndex);
            }
        });
    }

    protected void init() {
        // Marks the screen as live for the reconnect checks until onDestroy.
        openActivity = true;

        // The tablet layout is used for pane tablets and for any device in landscape.
        if (Utils.isPanesTablet(this) || Utils.isLandscape(this)) {
            super.setContentView(R.layout.presentation_viewer_tablet);
        } else {
            super.setContentView(R.layout.presentation_viewer);
        }

        // The action bar must exist before the toolbars are set up, since onActionBarAttach reads
        // slidePager and cancelButton later.
        setupActionbar(themeVariables);

        layoutSpacer = findViewById(R.id.layout_spacer);

        slideNotes = (EditText) findViewById(R.id.slide_notes);
        // Debounces typing: each change restarts a one-second timer, and only the last scheduled
        // copy reaches slideUserData.
        slideNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "abc" quickly schedules three copies, but each new one cancels the timer
                // of the previous, so only the last runs, one second after the final key.
                if (onEditTimer != null) {
                    onEditTimer.cancel();
                }

                onEditTimer = new Timer();
                onEditTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread, not the UI thread; it reads the slide through
                        // getVisibleSlide and the text from the EditText at that moment.
                        PresentationSlide slide = getVisibleSlide();

                        if (slide != null) {
                            SlideUserData userData = slideUserData.get(slide.serverId);
                            // A new entry is made only for non-empty text, so opening notes
                            // without typing creates nothing.
                            if (userData == null) {
                                String notes = slideNotes.getText().toString();
                                if (notes != null && notes.length() > 0) {
                                    // create a new userData object
                                    userData = new SlideUserData();
                                    userData.slideId = slide.serverId;
                                    userData.presentationId = presentationId;
                                    userData.date = new Date();
                                    userData.notes = slideNotes.getText().toString();
                                    slideUserData.put(slide.serverId, userData);
                                }
                            } else {
                                // An existing entry is updated even to an empty string;
                                // persistUserSlideData later stores empty notes as NULL.
                                userData.notes = slideNotes.getText().toString();
                                userData.date = new Date();
                            }

                            // Logged only when a slide is visible, because logPresentationStat
                            // skips the call otherwise.
                            logPresentationStat("Conference Notes: Took Notes On Slide");
                            Log.d("Presentation", "Notes Edited");
                        }
                    }
                };
                // One-shot run after EDIT_TIMER_DELAY milliseconds.
                onEditTimer.schedule(onEditTask, EDIT_TIMER_DELAY);
            }
        });

        // The pager gets the long-lived adapter, so the slides already loaded reappear after a
        // re-init.
        slidePager = (SlidePager) findViewById(R.id.slide_pager);
        slidePager.setAdapter(slideAdapter);
        slidePager.addOnPageChangeListener(new SlideChangeListener());

        startingSoonLabel = (TextView) findViewById(R.id.starting_soon_label);

        // Toolbars are set up after the pager is found, because setupAnnotationToolbar sets the
        // pen on slidePager.
        setupOverlay(themeVariables);
        setupPlaybackToolbar(themeVariables);
        setupAnnotationToolbar(themeVariables);

        // Loads the data in the background; on a re-init the task sees presentation already set
        // and only reattaches the views.
        new InitPresentation().execute();
    }

    /**
     * Reuses the existing action bar and default module across re-inits and only swaps in the new
     * container view.
     */
    protected void setupActionbar(Map<String, ThemeVariable> themeVariables) {
        actionBarContentView = (RelativeLayout) findViewById(R.id.action_bar_content);

        if (actionBar == null) {
            actionBar = new FlexibleActionBar(this, actionBarContentView);
        } else {
            actionBar.setActionBarContainer(actionBarContentView);
        }

        // The secondary theme color, when present, also tints the playback and annotation toolbars
        // and the overlay buttons.
        if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
            actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
        }

        if (defaultBar == null) {
            defaultBar = new DefaultModule(this);
            defaultBar.styleDefaultBar(themeVariables);
            actionBar.addModule(defaultBar);
        }
    }

    /**
     * Buttons are only wired when a theme map exists; with a null map the button fields stay null.
     */
    protected void setupPlaybackToolbar(Map<String, ThemeVariable> themeVariables) {
        playbackToolbar = findViewById(R.id.playback_toolbar);
        if (themeVariables != null) {
            if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
                playbackToolbar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
            }

            previous = (ImageView) playbackToolbar.findViewById(R.id.previous_slide);
            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseAudio();
                    logPresentationStat("Conference Notes: Playback Previous Slide");

                    // Steps back one keyframe; the button is disabled at keyframe 0 or below by
                    // updatePlaybackToolbar, which keeps the index from going negative.
                    currentKeyframe--;
                    PresentationKeyframe keyframe = keyframes.get(currentKeyframe);
                    // Keyframe times are seconds and the player works in milliseconds: a time of
                    // 12.5 seeks to 12500.
                    mediaPlayer.seekTo((int) (keyframe.time * 1000.0));
                    viewSlideById(keyframe.slideId);
                    // Restarting through playAudio also restarts the keyframe poller that
                    // pauseAudio stopped.
                    playAudio();

                    updatePlaybackToolbar();
                }
            });
            Utils.applyNavBarTheme(themeVariables, previous);

            pause = (ImageView) playbackToolbar.findViewById(R.id.pause);
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseAudio();
                    logPresentationStat("Conference Notes: Paused Playback");
                }
            });
            Utils.applyNavBarTheme(themeVariables, pause);

            play = (ImageView) playbackToolbar.findViewById(R.id.play);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a player the first tap loads the audio (from cache or by download)
                    // and starts it; later taps just resume.
                    if (mediaPlayer == null) {
                        loadPresentation();
                    } else {
                        playAudio();
                        updatePlaybackToolbar();
                        logPresentationStat("Conference Notes: Restarted Playback");
                    }
                }
            });
            Utils.applyNavBarTheme(themeVariables, play);

            next = (ImageView) playbackToolbar.findViewById(R.id.next_slide);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseAudio();
                    logPresentationStat("Conference Notes: Playback Next Slide");

                    // Steps forward one keyframe; the button is disabled at the last keyframe,
                    // keeping the index within the list.
                    currentKeyframe++;
                    PresentationKeyframe keyframe = keyframes.get(currentKeyframe);
                    mediaPlayer.seekTo((int) (keyframe.time * 1000.0));
                    viewSlideById(keyframe.slideId);
                    playAudio();

                    updatePlaybackToolbar();
                }
            });
            Utils.applyNavBarTheme(themeVariables, next);

            playtime = (TextView) playbackToolbar.findViewById(R.id.playtime);
            Utils.applyNavBarTheme(themeVariables, playtime);

            loadingProgress = (ProgressBar) playbackToolbar.findViewById(R.id.loading_progress);
        }
    }

    /**
     * Same null-theme guard as the playback toolbar: without a map the pens, widths and buttons
     * are left unset.
     */
    protected void setupAnnotationToolbar(Map<String, ThemeVariable> themeVariables) {
        annotationToolbar = findViewById(R.id.annotation_toolbar);
        if (themeVariables != null) {
            if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
                annotationToolbar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
            }

            // Pixel widths are kept in fields because stored strokes loaded later reuse them.
            penWidth = Utils.dpToPx(this, PEN_WIDTH);
            highlightWidth = Utils.dpToPx(this, YELLOW_PEN_WIDTH);

            // Red is the default pen until another tool is picked.
            slidePager.setPenParameters(RED, penWidth);

            clear = (ImageView) annotationToolbar.findViewById(R.id.clear_all);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation cannot be dismissed by tapping outside, so the user must
                    // choose Delete or Cancel.
                    new AlertDialog.Builder(PresentationViewer.this)
                            .setMessage(SyncEngine.localizeString(PresentationViewer.this, "Are you sure you want to delete the drawing on this slide?"))
                            .setPositiveButton(SyncEngine.localizeString(PresentationViewer.this, "Delete"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Clears through the pager; the change reaches the database at
                                    // the next save.
                                    slidePager.clear();
                                    logPresentationStat("Conference Notes: Cleared Annotations");
                                }
                            })
                            .setNegativeButton(SyncEngine.localizeString(PresentationViewer.this, "Cancel"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                }
            });
            Utils.applyNavBarTheme(themeVariables, clear);

            undo = (ImageView) annotationToolbar.findViewById(R.id.undo);
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidePager.undo();
                    logPresentationStat("Conference Notes: Undo Annotations");
                }
            });
            Utils.applyNavBarTheme(themeVariables, undo);

            highlighter = (ImageView) annotationToolbar.findViewById(R.id.highlight);
            highlighter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a tool also turns drawing on; the picked tool is dimmed and made
                    // unclickable, and the other two are enabled.
                    slidePager.setPenParameters(YELLOW, highlightWidth);
                    slidePager.setAnnotateEnabled(true);
                    toggleDisabled(highlighter, true);
                    toggleDisabled(redPen, false);
                    toggleDisabled(bluePen, false);
                    logPresentationStat("Conference Notes: Selected Yellow Pen");
                }
            });
            Utils.applyNavBarTheme(themeVariables, highlighter);
            // Each tool icon is tinted with its own ink color.
            highlighter.setColorFilter(YELLOW);

            redPen = (ImageView) annotationToolbar.findViewById(R.id.red_pen);
            redPen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidePager.setPenParameters(RED, penWidth);
                    slidePager.setAnnotateEnabled(true);
                    toggleDisabled(highlighter, false);
                    toggleDisabled(redPen, true);
                    toggleDisabled(bluePen, false);
                    logPresentationStat("Conference Notes: Selected Red Pen");
                }
            });
            Utils.applyNavBarTheme(themeVariables, redPen);
            redPen.setColorFilter(RED);

            bluePen = (ImageView) annotationToolbar.findViewById(R.id.blue_pen);
            bluePen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidePager.setPenParameters(BLUE, penWidth);
                    slidePager.setAnnotateEnabled(true);
                    toggleDisabled(highlighter, false);
                    toggleDisabled(redPen, false);
                    toggleDisabled(bluePen, true);
                    logPresentationStat("Conference Notes: Selected Blue Pen");
                }
            });
            Utils.applyNavBarTheme(themeVariables, bluePen);
            bluePen.setColorFilter(BLUE);
        }
    }

    protected void setupOverlay(Map<String, ThemeVariable> themeVariables) {
        overlayToolbar = findViewById(R.id.overlay_toolbar);

        // Plain blue is used when the theme has no secondary color.
        int color = Color.BLUE;
        if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
            color = Color.parseColor(themeVariables.get("secondary-theme-color").value);
        }

        editNotes = (ImageView) overlayToolbar.findViewById(R.id.edit_notes);
        editNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotesMode();
            }
        });
        // Tints the button background by multiplying it with the theme color; the layout must give
        // the button a background.
        editNotes.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Utils.applyNavBarTheme(themeVariables, editNotes);

        editAnnotations = (ImageView) overlayToolbar.findViewById(R.id.edit_annotations);
        editAnnotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAnnotationMode();
            }
        });
        editAnnotations.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Utils.applyNavBarTheme(themeVariables, editAnnotations);

        // The drawing button is hidden when the PDF annotation feature is off, the same flag that
        // controls the visibility toggle in the action bar.
        if (SyncEngine.isFeatureEnabled(this, "conferenceNotesEnablePdfAnnotation", true)) {
            editAnnotations.setVisibility(View.VISIBLE);
        } else {
            editAnnotations.setVisibility(View.GONE);
        }

        favorite = (ImageView) overlayToolbar.findViewById(R.id.favorite);
        // Starts unfavorited; updateFavoriteIndicator sets the real state once a slide is visible.
        favorite.setImageDrawable(unfavoriteIcon);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing to the data when no slide is visible, but the indicator is
                // still refreshed.
                PresentationSlide slide = getVisibleSlide();

                if (slide != null) {
                    SlideUserData userData = slideUserData.get(slide.serverId);
                    // The first tap on a slide creates its entry with favorite already true.
                    if (userData == null) {
                        userData = new SlideUserData();
                        userData.slideId = slide.serverId;
                        userData.presentationId = presentationId;
                        userData.date = new Date();
                        userData.favorite = true;
                        slideUserData.put(userData.slideId, userData);
                    } else {
                        // A null flag counts as "not favorite", so the first toggle sets true and
                        // later ones flip it.
                        userData.favorite = ((userData.favorite != null) ? !userData.favorite : true);
                        userData.date = new Date();
                    }

                    if (userData.favorite) {
                        logPresentationStat("Conference Notes: Favorited Slide");
                    } else {
                        logPresentationStat("Conference Notes: UnFavorited Slide");
                    }
                }

                updateFavoriteIndicator();
            }
        });

        goLiveButton = (TextView) overlayToolbar.findViewById(R.id.current_slide);
        // The Go Live button is only shown while the user is away from the live slide.
        goLiveButton.setText(SyncEngine.localizeString(this, "Go Live"));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.ios_light_gray));
        drawable.setCornerRadius(Utils.dpToPx(this, 10));
        Utils.setBackgroundDrawable(goLiveButton, drawable);

        goLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns live following back on, jumps to the live index, and updateUi hides this
                // button again through updateCurrentIcon.
                allowLiveUpdate = true;
                slidePager.viewSlide(currentSlideIndex);
                logPresentationStat("Conference Notes: Returned To Live Slide");
                updateUi();
            }
        });

        // When init re-runs while the user was off the live slide, the button is shown again.
        if (!allowLiveUpdate) {
            goLiveButton.setVisibility(View.VISIBLE);
        }
    }

    protected void populateActionBarMenuItems(List<View> menuItems) {

        // LayoutParams take raw pixels, so these icons are 24 by 24 pixels whatever the screen
        // density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
        // Sets the Go Live button's visibility before the menu items are built.
        updateCurrentIcon();

        if (SyncEngine.isFeatureEnabled(this, "conferenceNotesEnablePdfAnnotation", true)) {
            hideAnnotations = new ImageView(this);
            hideAnnotations.setClickable(true);
            hideAnnotations.setImageResource(R.drawable.button_icon_visibility);
            hideAnnotations.setLayoutParams(params);
            hideAnnotations.setScaleType(ImageView.ScaleType.FIT_XY);
            Utils.applyNavBarTheme(this, hideAnnotations);
            hideAnnotations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips stroke visibility in the pager, then logs based on the resulting
                    // state.
                    slidePager.toggleAnnotationsVisible();
                    if (slidePager.annotationsVisible) {
                        logPresentationStat("Conference Notes: Toggled Annotations On");
                    } else {
                        logPresentationStat("Conference Notes: Toggled Annotations Off");
                    }
                }
            });
            menuItems.add(hideAnnotations);
        }

        // The email button is shown only when emailing notes is enabled.
        if (SyncEngine.isFeatureEnabled(this, "conferenceNotesAllowEmailNotes", true)) {
            mail = new ImageView(this);
            mail.setClickable(true);
            mail.setLayoutParams(params);
            mail.setImageResource(R.drawable.android_email_notes);
            mail.setScaleType(ImageView.ScaleType.FIT_XY);
            Utils.applyNavBarTheme(this, mail);
            mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailSlides();
                }
            });
            menuItems.add(mail);
        }
    }

    /**
     * Builds an email with an HTML summary of notes and favorites and JPEG attachments of slides
     * that are annotated, favorited or noted.
     */
    protected void emailSlides() {
        new AsyncTask<Void, Void, String>() {

            List<File> attachments;
            List<String> annotatedIds;

            // Runs on the UI thread and reads the strokes from the adapter by slide position,
            // which matches the order of slides.
            public void onPreExecute() {
                attachments = new ArrayList<File>();
                annotatedIds = new ArrayList<String>();

                for (int i = 0; i < slides.size(); i++) {
                    PresentationSlide slide = slides.get(i);
                    SlideUserData userData = slideUserData.get(slide.serverId);
                    List<AnnotatedImageView.Annotation> annotations = slidePager.getAnnotationsByIndex(i);

                    // Annotated slides are rendered with their strokes; slides without strokes get
                    // a plain image only when favorited or noted.
                    if (annotations != null && annotations.size() > 0) {
                        annotatedIds.add(slide.serverId);

                        // Passes true as the flag to imageForURL, where serializeSlideAnnotations
                        // passes false.
                        Bitmap src = ImageCaching.imageForURL(
                                PresentationViewer.this, slide.image, true);

                        if (src != null) {
                            Bitmap dest = null;

                            // Both bitmaps are recycled in finally once the JPEG is written, even
                            // if rendering or saving throws.
                            try {
                                dest = AnnotatedImageView.renderAnnotations(src, annotations);
                                // File named presentationId_slideId.jpeg, the same pattern
                                // serializeSlideAnnotations uses for uploads.
                                File attachment = Utils.saveBitmapAsJpeg(dest, presentation.serverId + "_" + slide.serverId + ".jpeg");
                                attachments.add(attachment);
                            } finally {
                                if (src != null) {
                                    src.recycle();
                                }

                                if (dest != null) {
                                    dest.recycle();
                                }
                            }
                        }
                    } else if (userData != null) {
                        // A null favorite flag counts as not favorited.
                        boolean isFavorite = (userData.favorite != null) && (userData.favorite);
                        boolean hasNotes = (userData.notes != null) && (userData.notes.length() > 0);

                        if (isFavorite || hasNotes) {
                            Bitmap src = ImageCaching.imageForURL(PresentationViewer.this, slide.image, true);

                            if (src != null) {
                                File attachment = Utils.saveBitmapAsJpeg(src, presentation.serverId + "_" + slide.serverId + ".jpeg");
                                attachments.add(attachment);
                                src.recycle();
                            }
                        }
                    }
                }
            }

            // Builds the HTML body from the "group_notes_email" template, parsing each inner block
            // before the block that contains it.
            public String doInBackground(Void... params) {
                String htmlBody = null;
                try {
                    Template tpl = FMTemplateTheme.getTemplate(PresentationViewer.this,
                            "Presentation", "group_notes_email",
                            null);

                    // A missing title or parent event gives an empty header or subtitle.
                    if (presentation.title != null) {
                        tpl.assign("SECTIONHEADER", presentation.title);
                    } else {
                        tpl.assign("SECTIONHEADER", "");
                    }

                    tpl.parse("main.group.note.note_section.header");

                    if (parentEvent != null) {
                        tpl.assign("SECTIONSUBTITLE", parentEvent.title);
                    } else {
                        tpl.assign("SECTIONSUBTITLE", "");
                    }

                    tpl.parse("main.group.note.note_section.subtitle");

                    // A notes section is written only for favorited or noted slides; slides with
                    // strokes alone appear only as attachments.
                    for (PresentationSlide slide : slides) {
                        SlideUserData userData = slideUserData.get(slide.serverId);
                        boolean hasAnnotation = annotatedIds.contains(slide.serverId);
                        boolean isFavorite = (userData != null) && (userData.favorite != null) && (userData.favorite == true);

                        if (userData != null && (isFavorite || (userData.notes != null && userData.notes.length() >= 1))) {
                            // Heading such as "Slide 3", using the slide's own slideNumber rather
                            // than its position.
                            tpl.assign("NOTETITLE", SyncEngine.localizeString(PresentationViewer.this, "Slide") + " " + slide.slideNumber);
                            tpl.parse("main.group.note.note_regular.header");

                            if (userData != null && userData.notes != null) {
                                // Newlines become HTML line breaks so the notes keep their lines
                                // in the message body.
                                tpl.assign("TEXT", userData.notes.replaceAll("\\n", "<br>"));
                            } else {
                                tpl.assign("TEXT", "");
                            }

                            // Each page block is parsed inside the loop so every qualifying slide
                            // adds its own section.
                            tpl.parse("main.group.note.note_section.pages.note_page");
                            tpl.parse("main.group.note.note_section.pages");
                        }
                    }

                    // The enclosing blocks are parsed from innermost to outermost, and the full
                    // text is read after "main".
                    tpl.parse("main.group.note.note_section");
                    tpl.parse("main.group.note");
                    tpl.parse("main.group");
                    tpl.parse("main");
                    htmlBody = tpl.out();
                } catch (Exception ex) {
                    // On any template error the body stays null, and onPostExecute then sends
                    // nothing.
                    ex.printStackTrace();
                }

                return htmlBody;
            }

            public void onPostExecute(String htmlBody) {
                if (htmlBody != null) {
                    try {
                        // When no app can send the email, a toast says so and no action is logged.
                        Utils.startEmailIntentWithAttachments(PresentationViewer.this, presentation.title, htmlBody, attachments);
                        UserDatabase.logAction(PresentationViewer.this, "Conference Notes: Opened Presentation Email", presentation.serverId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(PresentationViewer.this, SyncEngine.localizeString(PresentationViewer.this,
                                "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Form fields for the annotation upload; secure_id is sent only when a non-empty value exists.
     */
    protected Map<String, String> getImageUploadParams(String slideId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("slide_id", slideId);
        params.put("fmid", SyncEngine.getFmid(this));

        String secureId = SyncEngine.getSecureId(this);
        if (secureId != null && secureId.length() > 0) {
            params.put("secure_id", secureId);
        }

        return params;
    }

    /**
     * Enters drawing mode and closes notes and playback first.
     */
    protected void openAnnotationMode() {
        annotationToolbar.setVisibility(View.VISIBLE);
        annotateOpen = true;

        // The exit calls show the overlay, reopen playback and may turn live following back on, so
        // the steps below must come after them to win.
        exitNotesMode();
        exitPlaybackMode();

        // In live mode drawing pins the pager to the current slide; review mode does not follow
        // anything live.
        if (!isReviewMode) {
            allowLiveUpdate = false;
        }

        slidePager.setAnnotateEnabled(true);

        // Hidden after the exits because exitNotesMode shows the overlay again.
        hideOverlayMenuItems();

        cancelButton.setText(SyncEngine.localizeString(this, "Save"));

        logPresentationStat("Conference Notes: Opened Annotation Mode");
    }

    /**
     * Only the drawing state is skipped when not open; the label reset, overlay, playback, refresh
     * and save always run, including when openNotesMode calls this.
     */
    protected void exitAnnotationMode() {
        if (annotateOpen) {
            annotateOpen = false;
            slidePager.setAnnotateEnabled(false);
            annotationToolbar.setVisibility(View.GONE);
        }

        cancelButton.setText(SyncEngine.localizeString(this, "Exit"));

        showOverlayMenuItems();

        // Live following resumes only if the user is still on the live slide.
        if (!isReviewMode && visibleSlideIndex == currentSlideIndex) {
            allowLiveUpdate = true;
        }

        // In review mode with audio the playback toolbar comes back after drawing.
        openPlaybackMode();

        updateUi();

        // Each exit from drawing writes the current strokes and user data.
        saveSlideData();
    }

    /**
     * Enters notes mode: shows the editor and spacer, then closes drawing and playback.
     */
    protected void openNotesMode() {
        slideNotes.setVisibility(View.VISIBLE);
        layoutSpacer.setVisibility(View.VISIBLE);
        notesOpen = true;

        // exitAnnotationMode shows the overlay and sets the Exit label, so the hide and Save label
        // below must follow it.
        exitAnnotationMode();
        exitPlaybackMode();

        // In live mode, taking notes stops the pager from following the live slide.
        if (!isReviewMode) {
            allowLiveUpdate = false;
        }

        hideOverlayMenuItems();

        cancelButton.setText(SyncEngine.localizeString(this, "Save"));

        //we need to re-request focus, just incase it was lost.
        if (slideNotes.requestFocus()) {
            //we show a keyboard so the user knows to write.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard only when focus was granted.
            imm.showSoftInput(slideNotes, InputMethodManager.SHOW_IMPLICIT);
        }
        logPresentationStat("Conference Notes: Opened Note Taking Mode");
    }

    protected void exitNotesMode() {
        if (notesOpen) {
            notesOpen = false;

            // TimerTask.cancel returns true only if the copy had not run yet; it is then run here
            // on the UI thread so the latest text is in slideUserData before saveSlideData.
            if (onEditTask != null && onEditTask.cancel()) {
                onEditTask.run();
            }

            //We attempt to hide the keyboard so the user isn't stuck with a view everywhere.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the editor is hidden.
            imm.hideSoftInputFromWindow(slideNotes.getWindowToken(), 0);
            slideNotes.setVisibility(View.GONE);
            layoutSpacer.setVisibility(View.GONE);
        }

        cancelButton.setText(SyncEngine.localizeString(this, "Exit"));

        showOverlayMenuItems();

        // Same rule as for drawing: following resumes only while the visible slide is the live
        // one.
        if (!isReviewMode && visibleSlideIndex == currentSlideIndex) {
            allowLiveUpdate = true;
        }

        openPlaybackMode();

        updateUi();

        // Writes notes and favorites after every exit from notes mode.
        saveSlideData();
    }

    protected void showOverlayMenuItems() {
        overlayToolbar.setVisibility(View.VISIBLE);
    }

    protected void hideOverlayMenuItems() {
        overlayToolbar.setVisibility(View.GONE);
    }

    /**
     * The playback toolbar appears only in review mode for a presentation with audio and at least
     * one keyframe; the audio check comes first, so the null keyframes list is not read when there
     * is no audio.
     */
    protected void openPlaybackMode() {
        if (isReviewMode && presentation.audioLink != null && keyframes.size() > 0) {
            playbackToolbar.setVisibility(View.VISIBLE);
            plabackOpen = true;

            logPresentationStat("Conference Notes: Opened Playback Mode");
        }
    }

    /**
     * Same condition as openPlaybackMode; hiding the toolbar also pauses audio.
     */
    protected void exitPlaybackMode() {
        if (isReviewMode && presentation.audioLink != null && keyframes.size() > 0) {
            playbackToolbar.setVisibility(View.GONE);
            plabackOpen = false;

            pauseAudio();
        }
    }

    protected void setTimedAction(String timedAction) {
        this.timedAction = timedAction;
    }

    protected void setTimedId(String timedId) {
        this.timedId = timedId;
    }

    /**
     * Needs both the action and the id, and skips when already timing, so pause and resume pairs
     * stay balanced.
     */
    protected void startTiming() {
        if (timedAction != null && timedId != null && !isTiming) {
            UserDatabase.timeAction(this, timedAction, timedId, null);
            isTiming = true;
        }
    }

    protected void stopTiming() {
        if (timedAction != null && isTiming) {
            UserDatabase.stopTimingAction(this, timedAction, timedId, null);
            isTiming = false;
        }
    }

    /**
     * Null before the slides load, when the list is empty, or while the visible index is -1 or
     * past the end.
     */
    protected PresentationSlide getVisibleSlide() {
        return ((slides != null) && (slides.size() >= 1) && (visibleSlideIndex >= 0) && (visibleSlideIndex < slides.size())) ? slides.get(visibleSlideIndex) : null;
    }

    /**
     * Internal Classes
     */
    class SlideChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Reads the index from the pager instead of using position, and updates the live flags
         * from it.
         */
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            visibleSlideIndex = slidePager.getCurrentIndex();

            // Review mode makes the live index follow the user; in live mode, leaving the live
            // slide stops following and returning to it resumes, unless notes or drawing are open.
            if (isReviewMode) {
                currentSlideIndex = visibleSlideIndex;
            } else if (currentSlideIndex != visibleSlideIndex) {
                allowLiveUpdate = false;
            } else if (!notesOpen && !annotateOpen && (currentSlideIndex == visibleSlideIndex)) {
                allowLiveUpdate = true;
            }

            // Refreshes the title, favorite, notes, Go Live button and playback buttons for the
            // newly visible slide.
            updateUi();
            logPresentationStat("Conference Notes: Moved To Slide");
        }
    }

    /**
     * Polls the player and moves at most one keyframe per tick; with keyframes at 0, 30 and 75
     * seconds and position 30000 ms, keyframe 0 advances to 1 and its slide is shown.
     */
    class KeyframeUpdateTask implements Runnable {
        public void run() {
            if (mediaPlayer != null) {
                int nextKeyFrame = currentKeyframe + 1;

                if (nextKeyFrame < keyframes.size()) {
                    PresentationKeyframe nextKeyframe = keyframes.get(nextKeyFrame);

                    // Keyframe seconds are scaled to milliseconds to compare with the player
                    // position.
                    if (mediaPlayer.getCurrentPosition() >= (nextKeyframe.time * 1000.0)) {
                        if (nextKeyFrame < keyframes.size()) {
                            currentKeyframe = nextKeyFrame;
                        }

                        viewSlideById(nextKeyframe.slideId);
                    }
                }
            }

            // Reposts itself every KEYFRAME_UPDATE_INTERVAL; pauseAudio removes these posts to
            // stop the loop.
            handler.postDelayed(keyframeUpdater, KEYFRAME_UPDATE_INTERVAL);

            // The playtime label follows the player position on each tick.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePlaytime(mediaPlayer.getCurrentPosition());
                }
            });
        }
    }

    /**
     * The pager moves to the live slide only while following is on, the auto-move feature is
     * enabled (its default is on), and the adapter already holds that slide.
     */
    protected void viewCurrentSlide() {
        if (allowLiveUpdate && SyncEngine.isFeatureEnabled(this, "conferenceNotesAutoMoveToLiveSlide", true)) {
            if (slideAdapter.hasIndex(currentSlideIndex)) {
                slidePager.viewSlide(currentSlideIndex);
            }
        }
    }

    /**
     * Non-embargoed slides are added right away; embargoed ones go through DecryptSlideTask with
     * the key found in the message's keys.slides object under the slide id.
     */
    protected void loadLiveSlide(JSONObject data, PresentationSlide slide, int index) {
        if (slide.isEmbargoed != 1) {
            slideAdapter.addSlide(index, slide, existingAnnotations.get(slide.serverId));

            // The "starting soon" label goes away as soon as any slide is shown.
            if (startingSoonLabel.getVisibility() == View.VISIBLE) {
                startingSoonLabel.setVisibility(View.GONE);
            }
            viewCurrentSlide();
        } else { // load decrypted url...
            JSONObject keys = (data != null) ? data.optJSONObject("keys") : null;
            JSONObject slideKeys = (keys != null) ? keys.optJSONObject("slides") : null;
            String key = (slideKeys != null) ? slideKeys.optString(slide.serverId) : "";
            new DecryptSlideTask(slide, key, index).execute();
        }
    }

    /**
     * Decrypts an embargoed slide in the background and, on success, adds it to the adapter at its
     * index.
     */
    class DecryptSlideTask extends AsyncTask<Void, Void, Boolean> {

        PresentationSlide slide;
        String decryptionKey;
        int slideIndex;

        public DecryptSlideTask(PresentationSlide slide, String key, int currentSlideIndex) {
            this.slide = slide;
            this.decryptionKey = key;
            this.slideIndex = currentSlideIndex;
        }

        /**
         * A key stored in the "decrypted_slides" preferences means the slide was already
         * decrypted, so it returns true at once; the lookup uses a local that shadows the field,
         * while the decryption below uses the field through this.
         */
        public Boolean doInBackground(Void... args) {
            if (slide != null && slide.image != null) {
                SharedPreferences prefs = getSharedPreferences("decrypted_slides", 0);
                String decryptionKey = prefs.getString(slide.serverId, null);
                if (decryptionKey != null) {
                    return true;
                } else {
                    // The decrypted copy is named after the image url without its ".enc" ending.
                    String decryptedFileName = ImageCaching.fileNameFromURL(
                            getDecryptedUrl(slide.image));
                    // The encrypted download is kept in the cache directory with an "embargoed_"
                    // prefix.
                    File embargoedFile = new File(getCacheDir(), "embargoed_"
                            + ImageCaching.fileNameFromURL(slide.image));

                    // Downloads only when the encrypted copy is missing, for example when
                    // precaching did not fetch it.
                    if (embargoedFile == null || !embargoedFile.exists()) {
                        downloadEmbargoedFile(slide.image);
                    }

                    FileOutputStream fileWriter = null;
                    RandomAccessFile f = null;
                    try {
                        // The whole encrypted file is read into memory, with its length cast to an
                        // int.
                        f = new RandomAccessFile(embargoedFile, "r");
                        byte[] b = new byte[(int) f.length()];
                        f.readFully(b);

                        // The key is Base64 text; the decoded bytes and the file contents go to
                        // SecurityUtils.paddedDecrypt.
                        byte[] key = Base64.decode(this.decryptionKey.getBytes());
                        byte[] decrypted = SecurityUtils.paddedDecrypt(key, b);

                        // The plain image goes to the files directory, unlike the encrypted copy
                        // in the cache.
                        File decryptedFile = new File(getFilesDir(), decryptedFileName);
                        decryptedFile.createNewFile();
                        fileWriter = new FileOutputStream(decryptedFile);
                        fileWriter.write(decrypted, 0, decrypted.length);
                        fileWriter.close();
                        // The encrypted copy is deleted once the plain one has been written.
                        embargoedFile.delete();

                        if (decryptedFile.exists()) {
                            // Storing the key marks the slide as decrypted, so later runs skip the
                            // work.
                            prefs.edit().putString(slide.serverId, this.decryptionKey).commit();
                            return true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    } finally {
                        // Both streams are closed in finally, whatever happened above.
                        if (fileWriter != null) {
                            IoUtils.closeSilently(fileWriter);
                        }
                        if (f != null) {
                            IoUtils.closeSilently(f);
                        }
                    }
                }
            }

            // False leaves the slide out of the pager.
            return false;
        }

        /**
         * Adds the slide, hides the "starting soon" label and moves to the live slide, like the
         * non-embargoed path of loadLiveSlide.
         */
        public void onPostExecute(Boolean decrypted) {
            if (decrypted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slideAdapter.addSlide(slideIndex, slide, existingAnnotations.get(slide.serverId));

                        if (startingSoonLabel.getVisibility() == View.VISIBLE) {
                            startingSoonLabel.setVisibility(View.GONE);
                        }
                        viewCurrentSlide();
                    }
                });
            }
        }
    }

    /**
     * Loads all data for the screen in the background on first open; on re-init it only reattaches
     * the already loaded state to the new views.
     */
    protected class InitPresentation extends AsyncTask<Void, Void, Void> {
        boolean isReload = false;

        public Void doInBackground(Void... params) {
            // A presentation already in memory means init ran again, so the database work is
            // skipped.
            if (presentation != null) {
                isReload = true;
            } else {
                CoreAppsDatabase db = CoreAppsDatabase.getInstance(PresentationViewer.this);

                /* load presentation information */
                try {
                    // Each load has its own try; after a failure the later steps can still use
                    // whatever was loaded.
                    presentation = db.load(Presentation.class, "serverId = ?", new String[]{presentationId});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                /* load presentation event (for timing) */
                try {
                    parentEvent = db.load(Event.class, "serverId = ?", new String[]{presentation.eventId});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                /* load slide information */
                try {
                    // Slides ordered by slideNumber, so list positions match pager indices and
                    // slideIndex.
                    slides = db.query(PresentationSlide.class, "presentationId = ?", new String[]{presentationId}, null, "slideNumber");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                /* load keyframes (if necessary) */
                if (presentation.audioLink != null) {
                    try {
                        // Keyframes ordered by time so the updater can step through them in order.
                        keyframes = db.query(PresentationKeyframe.class, "presentationId = ?", new String[]{presentationId}, null, "time");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    }
                }

                /* create parameters for queries on the slide ids */
                slideIndex = new HashMap<String, Integer>();

                // One placeholder per slide id, used by both user-data queries below.
                int length = slides.size();
                String placeholders = Utils.createQueryPlaceholders(length);
                String[] parameters = new String[length];

                for (int i = 0; i < length; i++) {
                    PresentationSlide slide = slides.get(i);
                    parameters[i] = slide.serverId;
                    slideIndex.put(slide.serverId, i);
                }

                /* load the user's notes and favorites for these slides */
                slideUserData = Collections.synchronizedMap(new HashMap<String, SlideUserData>());

                Cursor c = null;
                try {
                    // Reads notes, favorites and upload urls for this presentation's slides.
                    c = UserDatabase.getDatabase(PresentationViewer.this).query("userSlideData",
                            new String[]{"rowid", "slideId", "presentationId", "notes", "date", "favorite", "serverUrl"},
                            "slideId IN (" + placeholders + ")",
                            parameters, null, null, null, null);

                    while (c.moveToNext()) {
                        SlideUserData userData = new SlideUserData();

                        userData.rowid = c.getLong(0);
                        userData.slideId = c.getString(1);
                        userData.presentationId = c.getString(2);

                        if (!c.isNull(3)) {
                            userData.notes = c.getString(3);
                        }

                        if (!c.isNull(4)) {
                            // Dates are stored as fractional seconds; 1.5 becomes 1500 ms.
                            userData.date = new Date((long) (c.getDouble(4) * 1000));
                        }

                        if (!c.isNull(5)) {
                            // Favorite is stored as 1 or 0; a NULL column leaves the flag null.
                            userData.favorite = (c.getInt(5) == 1) ? true : false;
                        }

                        if (!c.isNull(6)) {
                            userData.serverUrl = c.getString(6);
                        }

                        slideUserData.put(userData.slideId, userData);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                /* build annotation view data */
                existingAnnotations = new HashMap<String, List<AnnotatedImageView.Annotation>>();

                // Ordering by slideId and then sortOrder keeps each slide's strokes together and
                // in drawing order for the grouping loop below.
                Cursor cursor = null;
                try {
                    cursor = UserDatabase.getDatabase(PresentationViewer.this).query(
                            "userSlideAnnotations",
                            new String[]{"rowid", "slideId", "toolType", "pathData", "sortOrder"},
                            "slideId IN (" + placeholders + ")",
                            parameters, null, null, "slideId, sortOrder", null);

                    String lastId = null;
                    List<AnnotatedImageView.Annotation> annotations = null;

                    while (cursor.moveToNext()) {
                        String slideId = cursor.getString(1);

                        // A new group starts when the slide id changes; the finished group is
                        // stored only if it holds at least one stroke.
                        if (!slideId.equals(lastId) || lastId == null) {
                            if (lastId != null) {
                                if (annotations != null && annotations.size() > 0) {
                                    existingAnnotations.put(lastId, annotations);
                                }
                            }

                            lastId = slideId;
                            annotations = new ArrayList<AnnotatedImageView.Annotation>();
                        }

                        // The row is parsed into a SlideAnnotation to get its tool type and
                        // points.
                        SlideAnnotation annotation = new SlideAnnotation(cursor);
                        switch (annotation.toolType) {
                            case 0:
                                // The database rowid becomes the stroke id, so later saves update
                                // the same row instead of inserting a copy.
                                annotations.add(
                                        new AnnotatedImageView.Annotation(cursor.getLong(0), RED, penWidth, annotation.getPointList()));
                                break;

                            case 1:
                                annotations.add(
                                        new AnnotatedImageView.Annotation(cursor.getLong(0), BLUE, penWidth, annotation.getPointList()));
                                break;

                            case 2:
                                // Highlighter strokes get the wider width here, unlike
                                // convertAnnotation.
                                annotations.add(
                                        new AnnotatedImageView.Annotation(cursor.getLong(0), YELLOW, highlightWidth, annotation.getPointList()));
                                break;

                            default:
                                Log.d("PresentationViewer", "Unsupported tool type: " + annotation.toolType);
                        }
                    }

                    // The last group is stored after the loop, since no id change follows it.
                    if (annotations != null && annotations.size() > 0) {
                        existingAnnotations.put(lastId, annotations);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Date now = new Date();
                // Duration is in minutes: an event with 60 minutes ends 3,600,000 ms after its
                // start.
                endTime = new Date(parentEvent.date.getTime() + (parentEvent.duration * 60 * 1000));
                // Review mode starts at or after the end time.
                isReviewMode = (endTime.getTime() <= now.getTime());
            }

            return null;
        }

        public void onPostExecute(Void param) {
            // On a re-init the open mode is reapplied and the adapter is attached to the new pager
            // at the slide that was visible.
            if (isReload) { // reattaching data...
                if (annotateOpen) {
                    openAnnotationMode();
                } else if (notesOpen) {
                    openNotesMode();
                } else if (plabackOpen) {
                    openPlaybackMode();
                }

                slidePager.setAdapter(slideAdapter);
                slidePager.viewSlide(visibleSlideIndex);
                // Notifying the adapter rebuilds the pages in the new pager.
                slideAdapter.notifyDataSetChanged();
                slidePager.invalidate();

                // make sure that the current UI is properly set....
                updateUi();

                // Shows the current position, or the total length when the player sits at the
                // start.
                if (mediaPlayer != null) {
                    if (mediaPlayer.getCurrentPosition() > 0) {
                        updatePlaytime(mediaPlayer.getCurrentPosition());
                    } else {
                        updatePlaytime(mediaPlayer.getDuration());
                    }
                }
            } else {
                // clear cached slide images of other presentations that have already started
                clearPresentationCache();

                // setup logging information
                setTimedAction("Conference Notes: Presentation View");
                setTimedId(presentation.serverId);
                startTiming();

                // downloading all slides...
                if (presentation.precacheSlides == 1) {
                    for (PresentationSlide slide : slides) {

                        if (slide.isEmbargoed != 1) {
                            if (ImageCaching.localURLForURL(PresentationViewer.this, slide.image, false) == null) {
                                ImageCaching.cacheURL(PresentationViewer.this, slide.image, null);
                            }
                        } else {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                public Void doInBackground(Void... args) {
                                    downloadEmbargoedFile(slide.image);
                                    return null;
                                }
                            }.execute();
                        }
                    }
                }

                // Live mode: show the "starting soon" text and connect the WebSocket.
                if (!isReviewMode) {
                    Log.d("PresentationViewer", "Opening in live mode: " + presentation.title);

                    startingSoonLabel.setText(
                            SyncEngine.localizeString(PresentationViewer.this, "Presentation will be starting soon.")
                    );

                    // With preview allowed every slide is loaded at once; embargoed slides are
                    // passed without message data, so no key from a live message is supplied.
                    if (presentation.allowPreView != null && presentation.allowPreView == 1) {
                        currentSlideIndex = 0;
                        visibleSlideIndex = 0;
                        startSlideIndex = 0;

                        // load up the presentation for viewing
                        int i = 0;
                        for (PresentationSlide slide : slides) {
                            loadLiveSlide(null, slide, i);
                            i++;
                        }
                    } else {
                        // Without preview the pager stays empty behind the label until the first
                        // live message.
                        startingSoonLabel.setVisibility(View.VISIBLE);
                    }

                    // setup the websocket for live update
                    connectToLivePresentation();
                } else {
                    Log.d("PresentationViewer", "Opening in review mode: " + presentation.title);

                    // Review mode adds every slide at its sorted index with its stored strokes.
                    if (slides.size() > 0) {
                        currentSlideIndex = 0;
                        visibleSlideIndex = 0;
                        startSlideIndex = 0;

                        for (PresentationSlide slide : slides) {
                            slideAdapter.addSlide(slideIndex.get(slide.serverId), slide, existingAnnotations.get(slide.serverId));
                        }
                    }

                    // In review mode with audio, the playback toolbar is shown at once.
                    openPlaybackMode();
                }

                // make sure that the current UI is properly set....
                updateUi();

                // trigger the contextual help for the presentation screen
                helpManager.trigger("ch_tmpl_conferencenotes");
            }
        }
    }

    /**
     * Opens a WebSocket to the event's live channel; WebSocketCallback handles the result.
     */
    protected void connectToLivePresentation() {
        if (webSocketCallback == null) {
            webSocketCallback = new WebSocketCallback();
        }

        // Uses the library's default client; the callback runs off the UI thread.
        AsyncHttpClient.getDefaultInstance().websocket(getPresentationUrl(), null, webSocketCallback);
    }

    /**
     * Dashes in the abbreviation become underscores, so "my-show" gives
     * ".../sub/my_show/<eventId>"; the channel is per event, not per presentation.
     */
    protected String getPresentationUrl() {
        return SyncEngine.getConferenceNotesAPIUrl(this)
                + "/sub/" + SyncEngine.abbreviation(this).replace("-", "_")
                + "/" + presentation.eventId;
    }

    /**
     * Class that handles LIVE presentation
     */
    protected class PresentationWsHandler implements WebSocket.StringCallback {
        /**
         * Runs on the socket's thread; anything not starting with "{" is logged and ignored.
         */
        @Override
        public void onStringAvailable(final String s) {
            if (!s.startsWith("{")) {
                Log.d("PresentationViewer", "Non-JSON message: " + s);
            } else {
                try {
                    JSONObject message = new JSONObject(s);

                    // Handles messages shaped like {"message": "cn-live", "data": {"slide": n}};
                    // any other type is logged.
                    if (!message.has("message")) {
                        Log.d("PresentationViewer", "Unsupported message: " + s);
                    } else {
                        Log.d("PresentationViewer", "Parsing message: " + message.optString("message"));

                        String messageType = message.optString("message");

                        if ("cn-live".equals(messageType)) {
                            if (message.has("data")) {
                                final JSONObject data = message.getJSONObject("data");

                                if (data.has("slide")) {
                                    // Slide numbers in messages are 1-based: slide 4 means index
                                    // 3.
                                    int slide = data.getInt("slide");

                                    // A repeat message for the slide already live does nothing.
                                    if (currentSlideIndex != slide - 1) {
                                        Log.d("PresentationViewer", "Display Slide: " + data.optString("slide"));
                                        // Set on the socket thread before the UI work is posted,
                                        // so viewCurrentSlide reads the new index.
                                        currentSlideIndex = slide - 1;

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // Without preview the slides are loaded lazily: the
                                                    // first message loads every earlier slide and then
                                                    // the live one, so with slide 4 first, indices 0 to
                                                    // 2 and then 3 are added.
                                                    if (presentation.allowPreView == null || presentation.allowPreView == 0) {
                                                        if (firstLoad) {
                                                            visibleSlideIndex = currentSlideIndex;

                                                            if (currentSlideIndex > 0) {
                                                                for (int i = 0; i < currentSlideIndex; i++) {
                                                                    if (!slideAdapter.hasIndex(i)) {
                                                                        PresentationSlide nextSlide = slides.get(i);
                                                                        loadLiveSlide(data, nextSlide, i);
                                                                    }
                                                                }

                                                                if (!slideAdapter.hasIndex(currentSlideIndex)) {
                                                                    PresentationSlide currentSlide = slides.get(currentSlideIndex);
                                                                    loadLiveSlide(data, currentSlide, currentSlideIndex);
                                                                } else {
                                                                    viewCurrentSlide();
                                                                }
                                                            } else {
                                                                if (!slideAdapter.hasIndex(currentSlideIndex)) {
                                                                    PresentationSlide currentSlide = slides.get(currentSlideIndex);
                                                                    loadLiveSlide(data, currentSlide, currentSlideIndex);
                                                                } else {
                                                                    viewCurrentSlide();
                                                                }
                                                            }

                                                            firstLoad = false;
                                                        } else {
                                                            // Later messages add the live slide when precaching
                                                            // is off and it is not loaded yet; otherwise they
                                                            // only move the pager.
                                                            if (presentation.precacheSlides != 1) {
                                                                if (!slideAdapter.hasIndex(currentSlideIndex)) {
                                                                    PresentationSlide currentSlide = slides.get(currentSlideIndex);
                                                                    loadLiveSlide(data, currentSlide, currentSlideIndex);
                                                                } else {
                                                                    viewCurrentSlide();
                                                                }
                                                            } else {
                                                                viewCurrentSlide();
                                                            }
                                                        }
                                                    } else {
                                                        // With preview every slide was added on open, so the
                                                        // pager is just moved.
                                                        viewCurrentSlide();
                                                    }

                                                    updateUi();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    FMApplication.handleSilentException(ex);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            Log.d("PresentationViewer", "Unsupported message type: " + message.optString("message"));
                        }
                    }
                } catch (Exception ex) {
                    // Parse errors are logged and reported without closing the socket.
                    Log.d("PresentationViewer", "Error parsing message");
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
            }
        }
    }

    /**
     * Handles each connect result; on success it installs the message handler, the close handler
     * and the open-check timer.
     */
    protected class WebSocketCallback implements AsyncHttpClient.WebSocketConnectCallback {

        int attempts = 0;

        @Override
        public void onCompleted(Exception ex, WebSocket webSocket) {
            // Counts every result, success or failure, on this shared callback.
            attempts++;

            if (ex != null) {
                Log.d("PresentationViewer", "Unable to open WebSocket: " + getPresentationUrl());
                if (attempts < MAX_ATTEMPTS) {
                    connectToLivePresentation();
                } else {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
            } else {
                // Kept so onDestroy can close it and the timer can check isOpen.
                websocket = webSocket;
                webSocket.setStringCallback(new PresentationWsHandler());
                // On close it reconnects only while the screen is open and now is within endTime +
                // endOffset + duration; with a start of 10:00, 60 minutes and the default offset,
                // that runs until 13:00 because endTime already includes the duration.
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        Log.d("PresentationViewer", "WebSocket closed: " + getPresentationUrl());

                        Date now = new Date();
                        // Minutes past the end (60 when unset) turned into milliseconds.
                        int endOffset = (int) (1000.0 * 60 * SyncEngine.positiveFloatNamed(PresentationViewer.this, "conferenceNotesLiveMinutesPastEnd", 60));
                        long duration = parentEvent.duration * 60 * 1000;

                        if (((endTime.getTime() + endOffset + duration) >= now.getTime()) && !isFinishing() && openActivity) {
                            Log.d("PresentationViewer", "Attempting to reconnect WebSocket: " + getPresentationUrl());
                            connectToLivePresentation();
                        }
                    }
                });

                // Replaces any earlier timer, then checks the socket every five seconds.
                startReconnectTimer();

                Log.d("PresentationViewer", "WebSocket opened: " + getPresentationUrl());
            }
        }
    }

    /**
     * Stores the title so updateActionBarTitle can reapply it after the bar is rebuilt on attach.
     */
    protected void setActionBarTitle(String title) {
        if (actionBar != null && title != null && defaultBar != null) {
            actionBarTitle = title;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    defaultBar.setTitle(actionBarTitle);
                }
            });
        }
    }

    protected void updateActionBarTitle() {
        if (actionBar != null && actionBarTitle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    defaultBar.setTitle(actionBarTitle);
                }
            });
        }
    }

    /**
     * Reuses the cached audio only when the stored file name matches this presentation's audio and
     * the file exists; otherwise the old audio file is deleted and the new one downloaded.
     */
    protected void loadPresentation() {
        String fileUrl = ImageCaching.fileNameFromURL(presentation.audioLink);
        File audioFile = new File(getCacheDir(), fileUrl);

        SharedPreferences prefs = getSharedPreferences("PresentationPrefs", 0);
        if (fileUrl.equals(prefs.getString("last_presentation_audio", null)) && audioFile.exists()) {

            loadAudio(Uri.fromFile(audioFile));
            playAudio();
            updatePlaybackToolbar();
            logPresentationStat("Started Playback");
        } else {
            // Only one audio file is kept, the one named in "last_presentation_audio".
            if (prefs.getString("last_presentation_audio", null) != null) {
                File oldFile = new File(getCacheDir(), prefs.getString("last_presentation_audio", null));
                if (oldFile.exists()) {
                    oldFile.delete();
                }

                prefs.edit().remove("last_presentation_audio").commit();
            }

            // Downloads only when connected and no alert was shown; otherwise the offline dialog
            // explains why.
            ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                public void onConnectionDetermined(boolean connected, boolean displayedAlert) {
                    if (connected && !displayedAlert) {
                        new AsyncTask<Void, Void, File>() {
                            public void onPreExecute() {
                                showLoadingProgress();
                            }

                            public File doInBackground(Void... params) {
                                // downloadFile returns the cached file if present, or null after a
                                // failure.
                                return downloadFile(presentation.audioLink);
                            }

                            public void onPostExecute(File audioFile) {
                                // The file name is recorded so later opens reuse it without
                                // downloading.
                                if (audioFile != null && audioFile.exists()) {
                                    String fileUrl = ImageCaching.fileNameFromURL(
                                            presentation.audioLink);
                                    SharedPreferences prefs =
                                            getSharedPreferences("PresentationPrefs", 0);
                                    prefs.edit().putString(
                                            "last_presentation_audio", fileUrl).commit();

                                    loadAudio(Uri.fromFile(audioFile));
                                    playAudio();
                                    updatePlaybackToolbar();
                                    logPresentationStat("Started Playback");
                                }

                                // The spinner is hidden whether or not the download worked.
                                hideLoadingProgress();
                            }
                        }.execute();
                    } else {
                        new AlertDialog.Builder(PresentationViewer.this)
                                .setMessage(
                                        SyncEngine.localizeString(PresentationViewer.this,
                                                "You must have an internet connection to download presentation audio.")
                                )
                                .setPositiveButton(
                                        SyncEngine.localizeString(PresentationViewer.this, "OK"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).setCancelable(false).create().show();
                    }
                }
            });
        }
    }

    /**
     * Disables all four buttons during the download; updatePlaybackToolbar enables them again once
     * audio is loaded.
     */
    protected void showLoadingProgress() {
        loadingProgress.setVisibility(View.VISIBLE);
        playtime.setVisibility(View.GONE);

        toggleDisabled(previous, true);
        toggleDisabled(pause, true);
        toggleDisabled(play, true);
        toggleDisabled(next, true);
    }

    protected void hideLoadingProgress() {
        loadingProgress.setVisibility(View.GONE);
        playtime.setVisibility(View.VISIBLE);
    }

    protected void displayAudioError(String msg) {
        new AlertDialog.Builder(this)
                .setTitle(
                        SyncEngine.localizeString(this, "Presentation Audio Error")
                )
                .setMessage(msg)
                .setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Creates a new player and prepares it synchronously; an error is reported and shown in a
     * dialog.
     */
    protected void loadAudio(Uri fileUri) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(this, fileUri);
            // At the end of playback the player rewinds, the label shows the total length and the
            // keyframe index resets, so the next play starts from the first keyframe.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    pauseAudio();
                    mediaPlayer.seekTo(0);
                    updatePlaytime(mediaPlayer.getDuration());
                    currentKeyframe = -1;

                    logPresentationStat("Finished Playback");
                }
            });
            mediaPlayer.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
            displayAudioError(ex.getLocalizedMessage());
        }

        // Shows the total length before playback starts.
        updatePlaytime(mediaPlayer.getDuration());
    }

    /**
     * Runs the updater once, which also schedules its next tick, then starts the player; the
     * button states change even when no player exists.
     */
    protected void playAudio() {
        if (mediaPlayer != null) {
            if (keyframeUpdater == null) {
                keyframeUpdater = new KeyframeUpdateTask();
            }

            keyframeUpdater.run();
            mediaPlayer.start();
        }

        toggleDisabled(pause, false);
        toggleDisabled(play, true);
    }

    /**
     * Removing the pending updater stops slide moves while paused.
     */
    protected void pauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            handler.removeCallbacks(keyframeUpdater);
        }

        toggleDisabled(pause, true);
        toggleDisabled(play, false);
    }

    /**
     * Refreshes every indicator that depends on the visible slide, the live index or the player.
     */
    protected void updateUi() {
        updateSlideIndicator();
        updateFavoriteIndicator();
        updateNotes();
        updateCurrentIcon();
        updatePlaybackToolbar();
    }

    /**
     * The adapter's strokes and bitmaps are serialized on the UI thread; the database writes and
     * uploads run in SaveAllDataTask.
     */
    protected void saveSlideData() {
        runOnUiThread(new Runnable() {

            public void run() {
                List<SlideAnnotation> annotationSlides = new ArrayList<SlideAnnotation>();
                List<String> updatedSlides = new ArrayList<String>();
                List<String> updatedAnnotations = new ArrayList<String>();
                Map<String, File> uploadImages = new HashMap<String, File>();

                serializeSlideAnnotations(annotationSlides, updatedSlides, updatedAnnotations, uploadImages);
                new SaveAllDataTask(annotationSlides, updatedSlides, updatedAnnotations, uploadImages).execute();
            }
        });
    }

    /**
     * setText fires the notes TextWatcher, so changing slides also schedules the delayed copy for
     * the newly visible slide.
     */
    public void updateNotes() {
        PresentationSlide slide = getVisibleSlide();
        if (slide == null) {
            slideNotes.setText(null);
        } else {
            SlideUserData userData = slideUserData.get(slide.serverId);
            if (userData != null && userData.notes != null) {
                slideNotes.setText(userData.notes);
            } else {
                slideNotes.setText(null);
            }
        }
    }

    /**
     * The title shows the 1-based position: visible index 2 of 10 slides gives "3/10".
     */
    public void updateSlideIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int pageNumber = (visibleSlideIndex + 1);
                setActionBarTitle(pageNumber + "/" + slides.size());
            }
        });
    }

    /**
     * Shows the filled icon only when the visible slide's flag is true; null or false shows the
     * empty one.
     */
    public void updateFavoriteIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PresentationSlide slide = getVisibleSlide();
                if (slide == null) {
                    favorite.setImageDrawable(unfavoriteIcon);
                } else {
                    String slideId = slide.serverId;
                    SlideUserData userData = slideUserData.get(slideId);

                    if (userData != null && userData.favorite != null && userData.favorite) {
                        favorite.setImageDrawable(favoriteIcon);
                    } else {
                        favorite.setImageDrawable(unfavoriteIcon);
                    }
                }
            }
        });
    }

    /**
     * Hidden in review mode and while the visible slide is the live one; INVISIBLE keeps its space
     * in the layout.
     */
    public void updateCurrentIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReviewMode || (currentSlideIndex == visibleSlideIndex)) {
                    goLiveButton.setVisibility(View.INVISIBLE);
                } else {
                    goLiveButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Without audio only play is enabled; with audio, previous is off at keyframe 0 or below and
     * next at the last keyframe, so with 5 keyframes and the index at 4, next is disabled.
     */
    public void updatePlaybackToolbar() {
        if (mediaPlayer == null) {
            toggleDisabled(previous, true);
            toggleDisabled(next, true);
            toggleDisabled(pause, true);
            toggleDisabled(play, false);
        } else {
            toggleDisabled(previous, currentKeyframe <= 0);
            toggleDisabled(next, currentKeyframe >= (keyframes.size() - 1));

            if (mediaPlayer.isPlaying()) {
                toggleDisabled(pause, false);
                toggleDisabled(play, true);
            } else {
                toggleDisabled(pause, true);
                toggleDisabled(play, false);
            }
        }
    }

    /**
     * Turns milliseconds into mm:ss: 125400 gives "02:05"; minutes are not capped, so 3700000
     * gives "61:40".
     */
    public void updatePlaytime(int elapsedTime) {
        int minutes = (elapsedTime / 1000) / 60;
        int seconds = (elapsedTime / 1000) % 60;

        playtime.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
    }

    /**
     * A disabled view is half transparent and ignores taps.
     */
    protected void toggleDisabled(View v, boolean disabled) {
        if (disabled) {
            v.setAlpha(0.5f);
            v.setClickable(false);
        } else {
            v.setAlpha(1.0f);
            v.setClickable(true);
        }
    }

    /**
     * Considers a survey only in live mode and at most once per presentation, tracked in the
     * "viewed_surveys" preferences.
     */
    protected void openSurvey() {
        /* display the surveys to the user if they exist */
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "viewed_surveys", 0);
        if (!isReviewMode && !prefs.getBoolean(presentationId, false)) {
            new AsyncTask<Void, Void, Boolean>() {

                String customSurveyId = null;

                public Boolean doInBackground(Void... params) {
                    CoreAppsDatabase db = CoreAppsDatabase.getInstance(getApplicationContext());
                    // True when the presentation's event has child events.
                    boolean isEventParent = db.hasResults(
                            "SELECT serverId FROM events WHERE parentId = ? ORDER BY date ASC, coalesce(events.sortText, lower(events.title)) ASC",
                            new String[]{presentation.eventId}
                    );

                    // True when the event has a non-empty parentId.
                    boolean isSubsession = parentEvent != null && parentEvent.parentId != null && !parentEvent.parentId.isEmpty();

                    // An objectAttributes row with ratable = false turns the survey off for this
                    // event.
                    boolean isNotRatable = db.hasResults(
                            "SELECT serverId FROM objectAttributes WHERE name = 'ratable' AND value = 'false' AND objectId = ?",
                            new String[]{presentation.eventId}
                    );

                    Date now = new Date();

                    // All must hold: the event is ratable, session rating is on, the subsession
                    // and parent-session rules allow it, automatic survey loading is on, and the
                    // event has started.
                    if (!isNotRatable && SyncEngine.isFeatureEnabled(getApplicationContext(), "sessionRating", true)
                            && (!SyncEngine.isFeatureEnabled(getApplicationContext(), "disableRatingsOnSubsessions", false) || !isSubsession)
                            && (!SyncEngine.isFeatureEnabled(getApplicationContext(), "disableRatingsOnParentSessions", false) || !isEventParent) &&
                            SyncEngine.isFeatureEnabled(getApplicationContext(), "conferenceNotesAutoLoadSurvey", true)
                            && (parentEvent.date.getTime() <= now.getTime())) {
                        UserDatabase.logAction(getApplicationContext(),
                                "Conference Notes: Showed Survey Automatically From Presentation",
                                presentation.serverId);

                        try {
                            // When several survey_id attributes exist, the last one returned wins.
                            List<ObjectAttribute> attributes = db.query(ObjectAttribute.class,
                                    "name = 'survey_id' AND objectId = ?",
                                    new String[]{presentation.eventId}, null, null);
                            for (ObjectAttribute attribute : attributes) {
                                customSurveyId = attribute.value;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }

                        // Falls back to the show-wide session survey id when the event has none of
                        // its own.
                        JSONObject showRecord = SyncEngine.getShowRecord(getApplicationContext());
                        String globalSessionId = showRecord.optString("session_survey_id", null);

                        if (customSurveyId == null && globalSessionId != null) {
                            customSurveyId = globalSessionId;
                        }

                        return true;
                    } else {
                        return false;
                    }
                }

                // Broadcasts PRESENTATION_CLOSED with the event id and any survey id to local
                // receivers, then marks the presentation so it is not shown again.
                public void onPostExecute(Boolean isViewed) {
                    if (isViewed) {
                        Intent intent = new Intent(PRESENTATION_CLOSED);
                        if (customSurveyId != null) {
                            intent.putExtra("customSurveyId", customSurveyId);
                        }
                        intent.putExtra("eventId", presentation.eventId);

                        LocalBroadcastManager.getInstance(
                                getApplicationContext()).sendBroadcast(intent);

                        SharedPreferences prefs = ShellUtils.getSharedPreferences(
                                PresentationViewer.this, "viewed_surveys", 0);
                        prefs.edit().putBoolean(presentationId, true).commit();
                    }
                }
            }.execute();
        }
    }

    /**
     * Deletes cached slide images of other presentations whose events
     * have already started.
     */
    protected void clearPresentationCache() {
        // Now as Unix seconds, the unit the query compares with e.date.
        Date today = new Date();
        String date = Long.toString(today.getTime() / 1000);
        // Finds slide images of other presentations whose events started before now.
        QueryResults results = FMDatabase.getDatabase(this).rawQuery(
                "SELECT DISTINCT ps.image FROM presentationSlides ps" +
                        " LEFT JOIN presentations p ON p.serverId = ps.presentationId" +
                        " LEFT JOIN events e ON e.serverId = p.eventId" +
                        " WHERE ps.image IS NOT NULL AND ps.presentationId <> ? AND e.date < ?",
                new String[]{presentationId, date});

        /* execute a bulk delete */
        if (results.getCount() >= 1) {
            List<String> filesToDelete = new ArrayList<String>();
            while (results.moveToNext()) {
                String url = ImageCaching.fileNameFromURL(results.getString(0));
                filesToDelete.add(url);
            }

            // Only png, jpeg and jpg files in the files directory are checked, matched by the name
            // fileNameFromURL gives each url.
            File[] files = getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return (filename.toLowerCase().endsWith(".png") ||
                            filename.toLowerCase().endsWith(".jpeg") ||
                            filename.toLowerCase().endsWith(".jpg"));
                }
            });

            if (files.length >= 1) {
                for (File file : files) {
                    if (filesToDelete.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Logs against the presentation and the visible slide; nothing is logged while no slide is
     * visible.
     */
    protected void logPresentationStat(String stat) {
        PresentationSlide slide = getVisibleSlide();
        if (slide != null) {
            UserDatabase.logAction(this, stat, presentation.serverId, slide.serverId);
        }
    }

    /**
     * Replaces any earlier timer; it checks at once and then every WEBSOCKET_CHECK_INTERVAL on the
     * timer thread, reconnecting within the same window as the closed callback.
     */
    protected void startReconnectTimer() {
        if (websocketReconnect != null) {
            websocketReconnect.cancel();
        }
        websocketReconnect = new Timer();
        websocketReconnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!websocket.isOpen()) {
                    Date now = new Date();
                    int endOffset = (int) (1000.0 * 60 *
                            SyncEngine.positiveFloatNamed(PresentationViewer.this,
                                    "conferenceNotesLiveMinutesPastEnd", 60));
                    long duration = parentEvent.duration * 60 * 1000;

                    if ((endTime.getTime() + endOffset + duration) >= now.getTime()
                            && !isFinishing() && openActivity) {
                        Log.d("PresentationViewer",
                                "Attempting to reconnect WebSocket: " + getPresentationUrl());
                        connectToLivePresentation();
                    }
                }
            }
        }, 0, WEBSOCKET_CHECK_INTERVAL);
    }

    /****************
     * Save Methods *
     ****************/

    /**
     * Saves notes, favorites and annotations and uploads the annotated images.
     */
    protected class SaveAllDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the UI thread by serializeSlideAnnotations and only read in the background
         * afterwards.
         */
        List<SlideAnnotation> slideAnnotations;
        List<String> updatedSlides;
        List<String> updatedAnnotations;
        Map<String, File> annotatedImages;

        public SaveAllDataTask(List<SlideAnnotation> slideAnnotations, List<String> updatedSlides, List<String> updatedAnnotations, Map<String, File> annotatedImages) {
            this.slideAnnotations = slideAnnotations;
            this.updatedSlides = updatedSlides;
            this.updatedAnnotations = updatedAnnotations;
            this.annotatedImages = annotatedImages;
        }

        @Override
        public Void doInBackground(Void... args) {
            // User data is written before the uploads, so the rows that uploadAnnotatedImages
            // updates with a server url already exist.
            persistUserSlideData(slideUserData);
            persistAnnotationData(slideAnnotations, updatedSlides, updatedAnnotations);
            uploadAnnotatedImages(annotatedImages);

            return null;
        }
    }

    /**
     * Saves or updates the notes and favorite information of the slides.
     *
     * @param results The user data by slide id
     */
    protected void persistUserSlideData(Map<String, SlideUserData> results) {
        // Collects the slide ids that already have a row for this presentation to choose between
        // update and insert.
        SQLiteDatabase db = UserDatabase.getDatabase(this);
        List<String> existingNotes = new ArrayList<String>();

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT slideId from userSlideData WHERE presentationId = ?",
                    new String[]{presentationId});

            while (c.moveToNext()) {
                existingNotes.add(c.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // All rows are written in one transaction; any exception leaves it unmarked, so
        // endTransaction rolls it back.
        db.beginTransaction();
        try {
            // Copies the values so other threads can keep writing the synchronized map during the
            // loop.
            Collection<SlideUserData> values = new ArrayList<SlideUserData>(results.values());
            for (SlideUserData u : values) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("presentationId", u.presentationId);

                // Empty notes are stored as NULL.
                if (u.notes != null && u.notes.length() > 0) {
                    insertValues.put("notes", u.notes);
                } else {
                    insertValues.putNull("notes");
                }

                if (u.favorite != null) {
                    // A Boolean flag is stored as 1 or 0, and null as NULL.
                    insertValues.put("favorite", u.favorite == true ? 1 : 0);
                } else {
                    insertValues.putNull("favorite");
                }

                // A missing date is set to now in the in-memory entry too.
                if (u.date == null) {
                    u.date = new Date();
                }

                // Stored as fractional seconds: 1500 ms is written as 1.5.
                insertValues.put("date", Double.valueOf(u.date.getTime() / 1000.0));

                if (u.serverUrl != null) {
                    insertValues.put("serverUrl", u.serverUrl);
                } else {
                    insertValues.putNull("serverUrl");
                }

                // Existing rows are updated even when everything was cleared; a new row is
                // inserted only when there is a favorite flag, notes or a url.
                if (existingNotes.contains(u.slideId)) {
                    db.update("userSlideData", insertValues, "slideId = ? AND presentationId = ?",
                            new String[]{u.slideId, presentationId});
                } else {
                    if (u.favorite != null || (u.notes != null && u.notes.length() > 0)
                            || u.serverUrl != null) {
                        insertValues.put("slideId", u.slideId);
                        db.insert("userSlideData", null, insertValues);
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Stores the annotations of the given slides, deleting the ones that were removed.
     *
     * @param annotations        The annotations to insert or update
     * @param updatedSlides      The ids of the slides being saved
     * @param updatedAnnotations The row ids of the annotations to keep
     */
    protected void persistAnnotationData(List<SlideAnnotation> annotations, List<String> updatedSlides, List<String> updatedAnnotations) {
        // Deletes strokes removed from the saved slides, then inserts new strokes and updates kept
        // ones, all in one transaction.
        SQLiteDatabase db = UserDatabase.getDatabase(this);
        db.beginTransaction();

        try {
            /* delete removed slide annotations */
            if (updatedSlides.size() > 0) {
                String updateQuery = Utils.createQueryPlaceholders(updatedSlides.size());
                // Sized for both lists, filled with slide ids first and rowids after.
                String[] q = new String[updatedSlides.size() + updatedAnnotations.size()];
                int i = 0;
                for (String s : updatedSlides) {
                    q[i] = s;
                    i++;
                }

                updateQuery = "DELETE FROM userSlideAnnotations WHERE slideId IN (" + updateQuery + ")";

                if (updatedAnnotations.size() > 0) {
                    String updatedAnnotationsQuery = Utils.createQueryPlaceholders(updatedAnnotations.size());
                    updateQuery += " AND rowid NOT IN (" + updatedAnnotationsQuery + ")";
                    for (String s : updatedAnnotations) {
                        q[i] = s;
                        i++;
                    }
                }

                db.execSQL(updateQuery, q);
            }

            /* insert or update annotations for each slide that has annotations */
            for (SlideAnnotation s : annotations) {
                // Strokes without a rowid are inserted; strokes loaded from the database are
                // updated by rowid.
                ContentValues slideAnnotationData = new ContentValues();
                slideAnnotationData.put("slideId", s.slideId);
                slideAnnotationData.put("sortOrder", s.sortOrder);
                slideAnnotationData.put("pathData", s.pathData);
                slideAnnotationData.put("toolType", s.toolType);

                if (s.rowid == null) {
                    db.insert("userSlideAnnotations", null, slideAnnotationData);
                } else {
                    db.update("userSlideAnnotations", slideAnnotationData,
                            "rowid = ?", new String[]{Long.toString(s.rowid)});
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uploads the rendered slide images and stores the returned server urls.
     *
     * @param annotatedImages The rendered image files by slide id
     */
    protected void uploadAnnotatedImages(Map<String, File> annotatedImages) {
        // Decodes each saved JPEG, uploads it, and on status 200 reads "url" from the JSON reply.
        for (String slideId : annotatedImages.keySet()) {
            File slideFile = annotatedImages.get(slideId);

            if (slideFile != null) {
                Bitmap rendered = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    rendered = BitmapFactory.decodeFile(slideFile.getAbsolutePath(), options);
                    SQLiteDatabase db = UserDatabase.getDatabase(this);
                    HttpResponse response = SyncEngine.uploadImage(
                            this, rendered, getAnnotationUploadUrl(this),
                            getImageUploadParams(slideId));

                    // Any other status leaves the stored url unchanged.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }

                        JSONObject responseJson = new JSONObject(sb.toString());
                        String url = responseJson.optString("url");

                        ContentValues values = new ContentValues();
                        values.put("serverUrl", url);

                        // A slide with an entry gets its row and memory updated; otherwise only a
                        // new in-memory entry is made, which reaches the database at the next
                        // save.
                        if (slideUserData != null) {
                            if (slideUserData.containsKey(slideId)) {
                                db.update("userSlideData", values,
                                        "slideId = ?",
                                        new String[]{slideId});
                                slideUserData.get(slideId).serverUrl = url;
                            } else {
                                SlideUserData userData = new SlideUserData();
                                userData.slideId = slideId;
                                userData.presentationId = presentationId;
                                userData.date = new Date();
                                userData.serverUrl = url;
                                slideUserData.put(slideId, userData);
                            }
                        } else {
                            db.update("userSlideData", values, "slideId = ?", new String[]{slideId});
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    // The decoded bitmap is recycled whether or not the upload worked.
                    if (rendered != null) {
                        rendered.recycle();
                    }
                }
            }
        }
    }

    /**
     * Collects the annotations of all loaded slides for saving and renders
     * the images of annotated, favorited or noted slides for upload.
     *
     * @param slideAnnotations   Receives the annotations to store
     * @param updatedSlides      Receives the ids of the loaded slides
     * @param updatedAnnotations Receives the row ids of existing annotations
     * @param annotatedImages    Receives the rendered image files by slide id
     */
    protected void serializeSlideAnnotations(
            List<SlideAnnotation> slideAnnotations,
            List<String> updatedSlides,
            List<String> updatedAnnotations,
            Map<String, File> annotatedImages
    ) {
        // Walks only the slides loaded into the adapter, so stored strokes of slides never loaded
        // are not in updatedSlides and are left as they are.
        for (SlidePagerAdapter.SlideData s : slideAdapter.getData()) {
            List<AnnotatedImageView.Annotation> annotations = s.annotations;
            String slideId = s.slide.serverId;
            SlideUserData userData = slideUserData.get(slideId);

            updatedSlides.add(slideId);

            // Passes false as the flag to imageForURL; without a bitmap no image is prepared for
            // upload, but the strokes are still serialized below.
            Bitmap src = ImageCaching.imageForURL(PresentationViewer.this, s.slide.image, false);

            if (src != null) {
                // Annotated slides are rendered with strokes; others are saved plain only when
                // favorited or noted.
                if (annotations != null && annotations.size() > 0) {
                    Bitmap dest = null;

                    try {
                        dest = AnnotatedImageView.renderAnnotations(src, annotations);
                        File attachment = Utils.saveBitmapAsJpeg(dest, presentation.serverId + "_" + slideId + ".jpeg");
                        annotatedImages.put(slideId, attachment);
                    } finally {
                        if (src != null) {
                            src.recycle();
                        }

                        if (dest != null) {
                            dest.recycle();
                        }
                    }
                } else if (userData != null) {
                    boolean isFavorite = (userData.favorite != null) && (userData.favorite);
                    boolean hasNotes = (userData.notes != null) && (userData.notes.length() > 0);

                    if (isFavorite || hasNotes) {
                        if (src != null) {
                            File attachment = Utils.saveBitmapAsJpeg(src, presentation.serverId + "_" + slideId + ".jpeg");
                            annotatedImages.put(slideId, attachment);
                            src.recycle();
                        }
                    }
                }
            }

            // Sort order restarts at 0 for each slide and counts only the strokes kept.
            int index = 0;

            if (annotations != null) {
                for (AnnotatedImageView.Annotation annotation : annotations) {
                    SlideAnnotation slideAnnotation = new SlideAnnotation();

                    if (annotation.id != null) {
                        slideAnnotation.rowid = annotation.id;
                    }

                    slideAnnotation.slideId = slideId;

                    // Reverses the color mapping used when loading: red 0, blue 1, yellow 2.
                    if (annotation.color == RED) {
                        slideAnnotation.toolType = 0;
                    } else if (annotation.color == BLUE) {
                        slideAnnotation.toolType = 1;
                    } else if (annotation.color == YELLOW) {
                        slideAnnotation.toolType = 2;
                    } else {
                        // Strokes in other colors are logged and skipped, without a sort order or
                        // a saved row.
                        Log.d("PresentationViewer", "Unsupported slide color: " + String.format("#%06X", (0xFFFFFF & annotation.color)));
                        continue;
                    }

                    slideAnnotation.sortOrder = index;
                    index++;
                    slideAnnotation.setPathData(annotation.points);
                    slideAnnotations.add(slideAnnotation);

                    // Kept rowids are collected as strings once each, for the NOT IN clause in
                    // persistAnnotationData.
                    if (slideAnnotation.rowid != null && !updatedAnnotations.contains(Long.toString(slideAnnotation.rowid))) {
                        updatedAnnotations.add(Long.toString(slideAnnotation.rowid));
                    }
                }
            }
        }
    }

    public static String getDecryptedUrl(String fileName) {
        // Strips a final ".enc" suffix from the last part of the path. For example
        // "slides/s1.png.enc" becomes "slides/s1.png". The result names the decrypted copy of an
        // embargoed slide in the files directory.
        return fileName.replaceAll("\\.enc[^/.]*$", "");
    }

    /**
     * Downloads into the cache directory under the url's file name; an existing file is returned
     * without a request.
     */
    private File downloadFile(String address) {
        String fileUrl = ImageCaching.fileNameFromURL(address);
        File outputFile = new File(getCacheDir(), fileUrl);

        if (!outputFile.exists()) {
            OutputStream outputStream = null;
            try {
                URL url = new URL(address);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                // For a non-OK status nothing is written and the returned file does not exist, so
                // callers check exists().
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    outputStream = new FileOutputStream(outputFile);
                    InputStream input = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int read;

                    while ((read = input.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
                // On an exception the partial file is deleted and null returned.
                outputFile.delete();
                outputFile = null;
            } finally {
                if (outputStream != null) {
                    IoUtils.closeSilently(outputStream);
                }
            }
        }

        return outputFile;
    }

    /**
     * Same as downloadFile, but with an "embargoed_" prefix and the empty file created before the
     * request.
     */
    private File downloadEmbargoedFile(String address) {
        String fileUrl = ImageCaching.fileNameFromURL(address);
        File outputFile = new File(getCacheDir(), "embargoed_" + fileUrl);

        if (!outputFile.exists()) {
            OutputStream outputStream = null;
            try {
                outputFile.createNewFile();
                URL url = new URL(address);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    outputStream = new FileOutputStream(outputFile);
                    InputStream input = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int read;

                    while ((read = input.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } else {
                    // Deleted on a non-OK status so a later call tries the download again.
                    outputFile.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
                outputFile.delete();
                outputFile = null;
            } finally {
                if (outputStream != null) {
                    IoUtils.closeSilently(outputStream);
                }
            }
        }

        return outputFile;
    }

    /* Auxiliary Classes */
    public static class SlideUserData {
        /**
         * Database rowid, null for entries made in memory; saves match rows by slide id and
         * presentation id instead.
         */
        public Long rowid;
        public String slideId;
        public String presentationId;
        public String notes;
        /**
         * Last change time, stored as fractional seconds.
         */
        public Date date;
        /**
         * Null means never set and is stored as NULL; true or false is stored as 1 or 0.
         */
        public Boolean favorite;
        /**
         * Url returned by the annotation upload for this slide.
         */
        public String serverUrl;
    }
}
