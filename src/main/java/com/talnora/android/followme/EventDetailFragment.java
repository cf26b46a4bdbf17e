/*
 * Builds the detail page for one schedule event as HTML and shows it in a WebView. A background
 * task loads the event and its related data from the databases: presentations, booth, child
 * sessions, speakers, abstracts, tracks, exhibitor and handouts. It fills a Template block by
 * block, then loads the page on the main thread. Link taps in the page come back through
 * overrideUrl, which dispatches on the URL host or prefix to bookmarking, handouts, rating, maps,
 * check-in, notes and other detail fragments. After load, a local broadcast receiver and the
 * download listener keep stars, adornments and download buttons current by running JavaScript in
 * the page. The static eventId set during loading is also read by the static handout handler.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.BoothAssignment;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own URL listener, download listener and translation source. init() can run several
 * times over the fragment's life: on activity creation, on a flagged resume, and when another
 * fragment changes an abstract bookmark. Each run rebuilds the page and the fields below from the
 * databases rather than patching the old page.
 */
public class EventDetailFragment extends FMTemplateFragment
    implements TranslationInterface, DownloadsManager.DownloadListener, FMTemplateFragment.URLListener {

    public static final String TAG = "EventDetailFragment";

    private String eventTitle;
    /**
     * Labels for the sidebar schedule button. The background task replaces both with localized
     * text. updateBookmarkUI then shows bookmarkedString while the event is bookmarked and
     * notBookmarkedString otherwise.
     */
    private String bookmarkedString = "Add to schedule";
    private String notBookmarkedString = "Remove from schedule";
    /**
     * When true, the next onResume clears the flag and rebuilds the page once; clearing it first
     * keeps later resumes from rebuilding again.
     */
    private boolean reload = false;
    /**
     * True when the event has audience response or questions turned on. It keeps the sidebar
     * audience-response item visible and puts an audience-response button first in the custom
     * button list.
     */
    private boolean enableARS = false;

    boolean showBookmarkToast;
    private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
    /**
     * Set from event.allowAddToSchedule (any non-zero value allows it). When false, the sidebar
     * schedule item is hidden and the toggleBookmark/addToSchedule URLs are swallowed without
     * changing anything.
     */
    boolean allowBookmark;

    /**
     * Appended to every custom button target so overrideUrl can tell those taps apart. For
     * example, a stored target "maps" becomes "<abbreviation>://maps/arbitrarybutton". On tap the
     * suffix is stripped, the click is logged, and the plain URL is dispatched as usual.
     */
    private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
    /**
     * Set afresh at the start of each overrideUrl call; true only while handling a URL that
     * carried the custom-button suffix.
     */
    boolean isArbitraryButtonUrl;

    /**
     * Server id of the event most recently loaded by any instance. It is static so the static
     * handleHandoutAction can build session lock keys and track queries from it. With several
     * detail fragments alive it holds whichever init ran last.
     */
    public static String eventId;
    public static final String CAPTION_CONTEXT = "Events";

    private TemplateSidebar sidebar;
    private TemplateForm templateForm;
    private DetailInterface detailInterface;

    public static final String HANDOUT_NOTES_UPDATED = "sessionHandoutNotesUpdated";

    /**
     * True only when one of the event's or its child sessions' presentations is inside its live
     * window at load time. It then gets a content button instead of a sidebar item.
     */
    boolean presentationLive = false;

    /**
     * Location caption shown in the details table. It comes from the translated location
     * description, or the booth caption when there is no description text.
     */
    String location;
    /**
     * Map link for the booth, built as "<scheme>://map?map=<placeId>&booth=<boothId>". It stays
     * null when no booth was found.
     */
    String locationUrl;
    /**
     * Deep link to the chosen conference-notes presentation,
     * "<scheme>://presentation?presentation=<id>". The sidebar or a content button uses it
     * depending on presentationLive.
     */
    String presentationUrl;
    /**
     * Place and booth of the event's booth, handed to the map action when a map link is tapped.
     */
    private String placeId;
    private String boothId;

    /**
     * Ids that user notes are linked to, refreshed on every init.
     */
    ArrayList<String> noteLinkedIds;

    /**
     * SharedPreferences file holding the "showbookmarktoast" flag read during init.
     */
    public static final String PREFS_NAME = "bookmarkToast";

    /**
     * Id of the first device calendar, stored by isCalendarValid as a side effect.
     * copyEventToCalendar writes the new calendar entry into it. It stays 0 until a valid calendar
     * has been found.
     */
    private int calendarId;

    /**
     * Field formatter set up in the background task with the show's time zone. The rendering code
     * later in the task declares a local formatter of the same name and uses that one.
     */
    private SimpleDateFormat timeFormatter;

    private MessageCenterNav messageCenterNav;
    Event event;
    private String language;
    /**
     * Per-session survey id read from a hidden "survey_id" attribute of surveyEventId. rateSession
     * prefers it when that survey is live.
     */
    private String surveyId;
    /**
     * Event whose survey is used for rating. This is normally this event, but the parent session
     * when subsession speakers are rated at session level.
     */
    private String surveyEventId;

    /**
     * Server ids of event handouts that carry user notes, reloaded on every init.
     */
    List<String> handoutsWithNotes;

    /**
     * Bound to the Looper of the thread that created the fragment. handleHandouts posts its
     * WebView calls here instead of running them inline.
     */
    Handler handler = new Handler();

    /**
     * Base address and field ids for the legacy external survey. The qids entries are used in
     * order, one per speaker. The speaker query is limited to seven rows, which matches the seven
     * entries, so the index stays in range.
     */
    final String LIMESURVEY_BASEURL = "http://forms.events-app.example/index.php?sid=24333&newtest=Y&lang=en";
    final int[] qids = { 42, 43, 44, 45, 50, 51, 52 };
    final String LIMESURVEY_KEY = "LimeSurvey";

    /**
     * One receiver registered under four actions and dispatched by action name. Each branch
     * touches only the page or the navigation, never the databases directly, except through init.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // A handout's notes changed elsewhere, so the page adds the notes adornment to that
        // handout's button without a full rebuild.
        if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
          String itemId = extras.getString("id");
          detailInterface.addHandoutNotesAdornment(itemId);
        } else if (intent.getAction().equals("cn_presentation_closed")) {
          openSurvey(intent.getExtras());
        } else if (intent.getAction().equals("eventUpdated")) {
          // Only refresh the schedule button when the broadcast names the event currently held in
          // eventId. Broadcasts without an "eventId" extra are ignored.
          if (extras.containsKey("eventId") &&
              eventId.equals(extras.getString("eventId"))) {
            updateBookmarkUI();
          }
        } else if (intent.getAction().equals("abstractUpdated")) {
          // The star is updated in every case. The full rebuild runs only when the "fragment"
          // extra is missing or names another fragment, so a toggle made on this page does not
          // rebuild it. The rebuild suppresses the progress dialog; onLoadFinished turns the flag
          // back on afterwards.
          toggleAbstractBookmarkStar(extras.getString("abstractId"));
          String fragment = extras.getString("fragment", null);
          if (!"EventDetailFragment".equals(fragment)) {
            // another fragment updated the abstract bookmark
            showProgressDialog = false;
            init();
          }
        }
      }
    };

    /**
     * Exhibitor of the last loaded event, passed to the map action as "selectedExhibitorId" so the
     * map can highlight it.
     */
    static String exhibitorServerId = "";

    /**
     * Marks the fragment as a right-pane (detail) fragment and tags it with TAG for the panes
     * layout.
     */
    public EventDetailFragment() {
        this.fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the message-center detail layout, which supplies the WebView and the optional
        // navbar used in onPreExecute.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reload) {
            reload = false;
            init();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // A single unregister removes the receiver from all four actions it was registered for in
        // onActivityCreated.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setURLListener(this) routes every link tap in the page to overrideUrl below. It must be
        // set before init loads HTML, or early taps would bypass this fragment.
        setTimedAction("Event Detail");
        setUseActiveFragmentMenuOnly(true);
        setURLListener(this);

        // "inSidebar" decides in onPreExecute whether a navbar with a "Schedule Item" title is
        // built or the navbar view is hidden.
        inSidebar = getArguments().getBoolean("inSidebar", false);

        // register for handout notes, event, abstract and presentation broadcasts
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
        // Each IntentFilter holds one action, so the same receiver is registered once per action.
        // All four registrations happen before init so updates arriving during the first load are
        // not missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("cn_presentation_closed"));

        // First build of the page; it runs after the receivers are registered and the URL listener
        // is set.
        init();
    }

    /**
     * Page scripts run after the HTML loads, so bookmark and download states are applied one
     * second later through JavaScript. The page stays invisible from onPreExecute until those
     * calls are made, so the default button states never show. The null check covers a WebView
     * cleared during the delay.
     */
    @Override
    public void onLoadFinished(WebView view, String url) {
        // wait a second after loading before updating the page
        webView.postDelayed(new Runnable() {
            public void run() {
                if (webView != null) {
                    updateBookmarkUI();
                    handleHandouts();

                    // Show the WebView.
                    webView.setVisibility(View.VISIBLE);
                    // The loading dialog shown in onPreExecute is dismissed only here, once the
                    // page is populated and visible.
                    dismissProgressDialog();

                    helpManager.trigger("ch_tmpl_session");
                }
            }
        }, 1000);

        // Re-enables the progress dialog after a silent rebuild triggered by the abstractUpdated
        // broadcast, so later loads show it again.
        if (!showProgressDialog) {
            showProgressDialog = true;
        }
    }

    /**
     * Each call starts a new background task. AsyncTask.execute runs tasks one after another, so
     * overlapping rebuilds queue rather than interleave, each replacing the shared fields in turn.
     */
    private void init() {
        new InitializeEventDetailTask().execute();
    }

    /**
     * Loads everything the page shows on a worker thread and returns the finished HTML.
     * onPostExecute loads it into the WebView on the main thread. The sidebar, template form and
     * detail interface it creates are kept in fields and used by later link and broadcast
     * handling.
     */
    private class InitializeEventDetailTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            // Runs on the main thread before loading. It builds or hides the navbar, shows the
            // loading dialog and hides the WebView until onLoadFinished reveals it.
            if (inSidebar) {
                messageCenterNav = new MessageCenterNav(EventDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
            } else {
                findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
            }
            showLoadingDialog();
            if (webView != null) {
                webView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... nothing) {
            // A new JavaScript bridge for this load; the receiver uses it to add handout note
            // adornments.
            detailInterface = new DetailInterface(activity, webView);

            // The event id comes from the fragment's "id" argument. Storing it in the static field
            // makes it visible to handleHandoutAction and the receiver.
            eventId = getArguments().getString("id");
            CoreAppsDatabase coreAppsDatabase = CoreAppsDatabase.getInstance(activity);
            handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "event");

            // Per-user settings, language and a time formatter in the show's time zone, read once
            // per load.
            SharedPreferences settings = ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
            showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
            language = SyncEngine.getLanguage(activity);
            timeFormatter = Utils.getTimeFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity);

            try {
                // Looks the event up by server id. A failure is reported without stopping the
                // task.
                event = coreAppsDatabase.load(Event.class, "serverId = ?", new String[]{eventId});
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }

            setTimedAction("Event Detail");
            setTimedId(event.serverId);

            // Localized schedule button labels, looked up under the "Events" context.
            notBookmarkedString = SyncEngine.localizeString(activity, "Add to schedule", "Add to schedule", "Events");
            bookmarkedString = SyncEngine.localizeString(activity, "Remove from schedule", "Remove from schedule", "Events");

            // Child session ids that have current handouts or linked notes. The subsession list
            // uses them to add PDF and notes adornments.
            List<String> handoutSubsessions = subsessionsWithHandouts(activity, event.serverId);
            List<String> noteSubsessions = subsessionsWithNotes(activity, event.serverId);

            Presentation conferenceNotesPresentation = null;
            presentationLive = false;

            // Candidate presentations, in order: the event's own presentation first (if any), then
            // the child sessions' presentations in child order (date, sort text, title).
            List<Presentation> presentations = new ArrayList<>();
            if (SyncEngine.isFeatureEnabled(activity, "conferenceNotesEnabled", true)) {
                try {
                    Presentation p = coreAppsDatabase.load(Presentation.class, "eventId = ?", new String[]{event.serverId});
                    if (p != null) {
                        presentations.add(p);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                try {
                    List<Presentation> p = coreAppsDatabase.rawQuery(Presentation.class,
                        "SELECT p.* FROM presentations p LEFT JOIN events e ON p.eventId = e.serverId " +
                            "WHERE e.parentId = ? ORDER By e.date, e.sortText, upper(e.title) ASC",
                        new String[]{event.serverId});
                    presentations.addAll(p);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                // find presentation that is live
                if (presentations.size() > 0) {
                    // A presentation is live from a lead time before its event starts until the
                    // event ends. With the default lead of 600 seconds (600,000 ms), an event at
                    // 10:00 lasting 45 minutes is live from 9:50 to 10:45. The loop does not stop
                    // at a match, so the last live presentation in list order wins.
                    Date now = new Date();

                    for (Presentation p : presentations) {
                        try {
                            Event pEvent = CoreAppsDatabase.getInstance(activity).
                                load(Event.class, "serverId = ?", new String[]{p.eventId});
                            if (pEvent != null) {
                                // defaults to 10 minutes before the event starts
                                float liveStartInterval =
                                    SyncEngine.positiveFloatNamed(activity, "presentationPreStartSeconds", 10.0f * 60.0f) * 1000.0f;
                                long duration = pEvent.duration * 60 * 1000; // convert minutes to millis
                                if ((pEvent.date.getTime() - liveStartInterval) <= now.getTime() &&
                                        (pEvent.date.getTime() + duration) >= now.getTime()) {
                                    conferenceNotesPresentation = p;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }
                    // With no live presentation, the first candidate is still kept for the sidebar
                    // link but presentationLive stays false. With a live one, it is shown as a
                    // content button instead.
                    if (conferenceNotesPresentation == null && presentations.size() > 0) {
                        conferenceNotesPresentation = presentations.get(0);
                    } else if (conferenceNotesPresentation != null) {
                        presentationLive = true;
                    }
                }
            }

            // Action bar title is the localized word "Event", not the event's own title.
            setActionBarTitle(SyncEngine.localizeString(activity, "Event", "Event", "Events"));

            // A missing booth id becomes "0" so the booth lookup below always has a bound
            // argument. That lookup then falls back to booth assignments when no booth has this
            // id.
            if (event.locationBoothId == null) {
                event.locationBoothId = "0";
            }
            System.out.println("Found boothId for this event: " + event.locationBoothId);

            exhibitorServerId = event.exhibitorId;

            allowBookmark = event.allowAddToSchedule != 0;

            // Either audience response or questions enables the audience-response button and
            // sidebar item; both flags are compared against 1.
            enableARS = event.audienceResponseEnabled == 1 || event.questionsEnabled == 1;

            boolean hasLinkableLocation = false;

            // Template chosen for the "Events" caption context and this event. DETAILTYPE
            // "session" is assigned before any block is parsed.
            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, event.serverId);
            tpl.assign("DETAILTYPE", "session");

            templateForm = new TemplateForm(activity, tpl);

            // WebView methods must be called on the main thread, so attaching the form to the
            // WebView is posted there from this worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && templateForm != null) {
                        templateForm.setWebview(webView);
                    }
                }
            });

            Date now = new Date();

            // sidebar
            try {
                // Sidebar setup. Every visibility and URL override must be set before
                // sidebar.parse at the end of this block. An exception anywhere here skips the
                // rest of the setup and the parse.
                sidebar = new TemplateSidebar(activity, tpl, "session", webView);
                sidebar.setUrlVariable("SERVERID", event.serverId);
                // A bookmarked event starts with the toggled title and "toggled" class, so the
                // schedule button shows its remove state on first render.
                if (UserDatabase.isEventBookmarked(activity, event.serverId)) {
                    sidebar.addTitleOverride("add_schedule_session", sidebar.getButtonTitle("add_schedule_session", true, CAPTION_CONTEXT));
                    sidebar.addClassOverride("add_schedule_session", "toggled");
                }
                // isCalendarValid is called first on every load because it also stores calendarId.
                // The calendar item shows only when a calendar exists and the copyToPhoneCalendar
                // feature is on (off by default).
                if (!isCalendarValid() || !SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) {
                    sidebar.setVisible("session_add_calendar", false);
                }
                if (conferenceNotesPresentation != null) {
                    presentationUrl = SyncEngine.urlscheme(activity) +
                            "://presentation?presentation=" + conferenceNotesPresentation.serverId;
                }
                // The sidebar presentation item links to a presentation that is not live. A live
                // one is rendered as a content button further down, so the sidebar item is hidden
                // in that case.
                if (conferenceNotesPresentation != null && !presentationLive &&
                    SyncEngine.isFeatureEnabled(activity, "conferenceNotesEnabled", true)) {
                    sidebar.setUrlOverride("cn_presentation", presentationUrl);
                } else {
                    sidebar.setVisible("cn_presentation", false);
                }

                // The rate button starts visible when the sessionRating feature is on (default
                // on). An objectAttributes row named "ratable" (case-insensitive) with value
                // "false" turns it off. The subsession and parent-session switches below can also
                // turn it off.
                boolean shouldShowRateSession = false;
                try {
                    if (SyncEngine.isFeatureEnabled(activity, "sessionRating", true)) {
                        shouldShowRateSession = true;
                        QueryResults ratingEnabled = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ?",
                                new String[]{event.serverId});
                        if (ratingEnabled.moveToFirst()) {
                            String ratable = ratingEnabled.getString(0);
                            if (ratable.equalsIgnoreCase("false")) {
                                // not ratable
                                shouldShowRateSession = false;
                            }
                        }
                    }

                    boolean disableRatingOnSubsession = false;
                    boolean disableRatingOnParentSession = false;

                    // A subsession has a non-empty parentId; a parent session has at least one
                    // event whose parentId is this event's id.
                    boolean isSubsession = (null != event.parentId) && (!event.parentId.isEmpty());
                    boolean hasChildSessions = FMDatabase.queryHasResults(activity,
                        "SELECT events.serverId FROM events WHERE events.parentId = ?",
                        new String[]{event.serverId});

                    // By default, the rate session button will return the surveyId for this eventDetail.
                    // If rateSubsessionSpeakersAtSessionLevel is enabled, it will return the surveyId for the subsession's/sessions parent session.
                    surveyEventId = event.serverId;
                    // With rateSubsessionSpeakersAtSessionLevel on, a subsession's rate button and
                    // survey point at its parent session, and the two disable switches below are
                    // not consulted. Otherwise the event rates itself, subject to those switches.
                    if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
                        if (isSubsession) {
                            surveyEventId = event.parentId;
                            sidebar.setUrlOverride("rate_session", SyncEngine.urlscheme(activity) +
                                "://rateSession?session=" + surveyEventId);
                        }
                    } else {
                        if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false)) {
                            if (isSubsession) {
                                disableRatingOnSubsession = true;
                            }
                        }
                        if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false)) {
                            if (hasChildSessions) {
                                disableRatingOnParentSession = true;
                            }
                        }
                    }

                    // For example, with disableRatingsOnParentSessions on, a session that has
                    // child sessions hides its rate button even though it is ratable.
                    if (shouldShowRateSession) {
                        if (disableRatingOnSubsession || disableRatingOnParentSession) {
                            shouldShowRateSession = false;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }

                if (!shouldShowRateSession) {
                    sidebar.setVisible("rate_session", false);
                }

                hasLinkableLocation = false;
                // Location text comes from this fragment's translation first, then from
                // Utils.getTranslation when blank. Both use the event's server id as the
                // translation key.
                location = getTranslation("location_description", event.locationDescription);
                if (location == null || location.trim().length() == 0) {
                    location = Utils.getTranslation(activity, "location_description", event.locationDescription, language, event.serverId);
                }
                // The booth is found by the event's booth id, else through the first booth
                // assignment for this event (query limit "1").
                Booth booth = coreAppsDatabase.load(Booth.class, "serverId = ?", new String[]{event.locationBoothId});
                if (booth == null) {
                    List<BoothAssignment> boothAssignments = coreAppsDatabase.query(BoothAssignment.class, "assignedId = ?", new String[]{event.serverId}, null, null, "1");
                    if (boothAssignments.size() > 0) {
                        booth = coreAppsDatabase.load(Booth.class, "serverId = ?", new String[]{boothAssignments.get(0).boothId});
                    }
                }
                // A found booth always makes the location linkable with a map URL. Its caption is
                // used only when no location text was found.
                if (booth != null) {
                    placeId = booth.placeId;
                    boothId = booth.serverId;

                    hasLinkableLocation = true;
                    if (location == null || location.trim().length() == 0) {
                        location = booth.requiredCaption;
                        locationUrl = SyncEngine.urlscheme(activity) +
                                "://map?map=" + booth.placeId + "&booth=" + booth.serverId;
                    } else {
                        locationUrl = SyncEngine.urlscheme(activity) +
                                "://map?map=" + booth.placeId + "&booth=" + booth.serverId;
                    }
                }
                if (!hasLinkableLocation) {
                    sidebar.setVisible("see_booth", false);
                } else {
                    sidebar.setUrlOverride("see_booth", locationUrl);
                }

                if (!allowBookmark) {
                    sidebar.setVisible("add_schedule_session", false);
                }

                // The check-in block is parsed and the sidebar item kept only when the
                // sessionVerification feature is on (default off) and the event has check-in
                // enabled (value 1).
                boolean shouldShowCheckin = false;
                try {
                    if (SyncEngine.isFeatureEnabled(activity, "sessionVerification", false)) {
                        if (event.checkInEnabled == 1) {
                            tpl.assign("CHECKINURL", "sessioncheckin");
                            tpl.parse("main.actions.checkin");
                            shouldShowCheckin = true;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
                if (!shouldShowCheckin) {
                    sidebar.setVisible("session_checkin", false);
                }

                if (!enableARS) {
                    sidebar.setVisible("session_ars", false);
                }

                // Renders the sidebar with captions from the "Events" context after all visibility
                // and URL overrides are in place.
                sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // event image and link
            try {
                // Sponsor image section, emitted only for a non-blank image URL. The link is
                // optional.
                if (event.sponsorImageUrl != null &&
                        event.sponsorImageUrl.trim().length() > 0) {
                    tpl.assign("IMAGEURL", event.sponsorImageUrl);
                    if (event.sponsorLinkUrl != null) {
                        tpl.assign("BTNURL", event.sponsorLinkUrl);
                    }
                    tpl.parse("main.content.section.item.image_link");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // title
            try {
                // Blocks are emitted by assigning variables, then parsing the innermost block and
                // each enclosing block outward. SECTIONHEADERCLASS is reset after each section so
                // the next section does not inherit the "header" class.
                eventTitle = getTranslation("title", event.title);
                if (eventTitle != null && eventTitle.trim().length() > 0) {
                    tpl.assign("TEXT", eventTitle);
                    tpl.parse("main.content.section.item.title");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONHEADERCLASS", "header");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONHEADERCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Local formatters shadow the field of the same name; both are set to the show's time
            // zone before use.
            SimpleDateFormat timeFormatter = Utils.getTimeFormat(activity);
            SimpleDateFormat dateFormatter = Utils.getDateFormat(activity);

            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            // details
            //name:value for parent session
            Date eventStartDate = event.date;
            // For a subsession, the first table row links to the parent session with
            // "position=right". It is emitted only when the parent row exists.
            try {
                if (event.parentId != null) {
                    QueryResults parentEvent = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM events WHERE serverId = ?",
                            new String[]{event.parentId});
                    if (parentEvent.moveToFirst()) {
                        String parentUrl = SyncEngine.urlscheme(activity) + "://event?event=" + event.parentId + "&position=right";
                        tpl.assign("NAME", SyncEngine.localizeString(activity, "Session", "Session", CAPTION_CONTEXT) + ": ");
                        tpl.assign("VALUE", Utils.formatHyperlink(parentUrl, parentEvent.getString(0)));
                        tpl.parse("main.content.section.item.table.table_row");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // name:value for location
            try {
                // The location row is a hyperlink when a booth map URL exists, plain text
                // otherwise, and is skipped when the text is blank.
                if (location != null && location.trim().length() > 0) {
                    if (hasLinkableLocation && locationUrl != null) {
                        tpl.assign("NAME", SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT) + ": ");
                        tpl.assign("VALUE", Utils.formatHyperlink(locationUrl, location));
                        tpl.parse("main.content.section.item.table.table_row");
                    } else {
                        tpl.assign("NAME", SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT) + ":");
                        tpl.assign("VALUE", location);
                        tpl.parse("main.content.section.item.table.table_row");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // name:value for date
            StringBuilder dateDescription = new StringBuilder(dateFormatter.format(eventStartDate));
            // Date row value is the formatted date, a space, then the formatted time, both in the
            // show's time zone.
            dateDescription.append(" " + timeFormatter.format(eventStartDate));
            try {
                tpl.assign("NAME", SyncEngine.localizeString(activity, "Date", "Date", CAPTION_CONTEXT) + ":");
                tpl.assign("VALUE", dateDescription.toString());
                tpl.parse("main.content.section.item.table.table_row");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // name:value for duration
            try {
                // Duration row only for a positive duration (in minutes, as used elsewhere in this
                // file).
                if (event.duration > 0) {
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Duration", "Duration", CAPTION_CONTEXT) + ":");
                    tpl.assign("VALUE", Utils.getDurationAsString(activity, event.duration));
                    tpl.parse("main.content.section.item.table.table_row");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // customizable attributes
            for (ObjectAttribute attribute : Utils.getAttributes(activity, "event", event.serverId)) {
                String attribName = attribute.name;
                String attribValue = attribute.value;

                if (attribName != null && attribValue != null &&
                        attribName.trim().length() > 0 &&
                        attribValue.trim().length() > 0) {
                    if (attribName.toLowerCase().equals("exhibitor_id")) {
                        try {
                            QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM exhibitors WHERE serverId = ?",
                                    new String[]{attribValue});
                            if (!exhibitor.moveToFirst()) {
                                continue;
                            }

                            tpl.assign("NAME", SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
                            tpl.assign("BTNURL", exhibitor.getString(0));
                            tpl.assign("VALUE", exhibitor.getString(1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (attribName.toLowerCase().equals("abstract_id")) {
                        try {
                            QueryResults eventAbstract = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name, embargoDate, embargoType FROM abstracts WHERE serverId = ?",
                                    new String[]{attribValue});
                            if (!eventAbstract.moveToFirst()) {
                                continue;
                            }
                            tpl.assign("NAME", SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
                            tpl.assign("BTNURL", eventAbstract.getString(0));
                            tpl.assign("VALUE", eventAbstract.getString(1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
                        tpl.assign("NAME", attribName);
                        tpl.assign("BTNURL", attribValue);
                        tpl.assign("VALUE", attribValue);
                    } else if (attribValue.toLowerCase().startsWith("mailto:")) {
                        tpl.assign("NAME", attribName);
                        tpl.assign("BTNURL", attribValue);
                        // The "mailto:" prefix is seven characters, so a value "mailto:x" is shown
                        // as "x" while the link keeps the full value.
                        tpl.assign("VALUE", attribValue.substring(7));
                    } else {
                        tpl.assign("NAME", attribName);
                        tpl.assign("VALUE", attribValue);
                        tpl.parse("main.content.section.item.table.table_row");
                        continue;
                    }
                    tpl.parse("main.content.section.item.table.link_table_row");
                }
            }

            // Closes the details table and its item once every row above has been emitted.
            tpl.parse("main.content.section.item.table");
            tpl.parse("main.content.section.item");


            // Generate any custom link buttons (if any)
            ArrayList<ArbitraryButton> arbitraryButtons = getArbitraryButtons();
            // The button item is closed only when there is at least one custom button or a live
            // presentation button.
            boolean shouldAddButtons = false;
            if (!arbitraryButtons.isEmpty() || presentationLive) {
                shouldAddButtons = true;
            }


            // Add on the live presentation button
            if (presentationLive && SyncEngine.isFeatureEnabled(activity, "conferenceNotesEnabled", true)) {
                // The live presentation button reuses presentationUrl and gets class "cn-pres-btn"
                // for styling.
                tpl.assign("BTNURL", presentationUrl);
                tpl.assign("BTNCLASS", "cn-pres-btn");
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Live Presentation", "Live Presentation", "Events"));
                tpl.parse("main.content.section.item.link");
                tpl.parse("main.content.section.item");
            }

            // Button class joins css_class and icon with a single space: css_class "primary" and
            // icon "star" give "primary star". If only one is non-empty, no space is added.
            for (ArbitraryButton arbitraryButton : arbitraryButtons) {
                StringBuilder btnClass = new StringBuilder("");
                if (arbitraryButton.css_class != null) {
                    btnClass.append(arbitraryButton.css_class);
                }
                if (arbitraryButton.icon != null) {
                    if (btnClass.length() > 0) {
                        btnClass.append(" ");
                    }
                    btnClass.append(arbitraryButton.icon);
                }

                // The target is passed through localizeString with itself as the default, so a
                // localized override for that exact URL replaces it.
                tpl.assign("BTNURL", SyncEngine.localizeString(activity, arbitraryButton.target, arbitraryButton.target, "Events"));
                tpl.assign("BTNCLASS", btnClass.toString());
                tpl.assign("BTNTEXT", arbitraryButton.label);
                tpl.parse("main.content.section.item.link");
                tpl.parse("main.content.section.item");
            }

            // BTNCLASS is cleared so a later block does not inherit the last button's class.
            tpl.assign("BTNCLASS", "");
            if (shouldAddButtons) {
                tpl.parse("main.content.section.item");
            }

            tpl.parse("main.content.section");
            tpl.assign("SECTIONHEADERCLASS", "");

            // description
            try {
                // The description is translated, then converted from plain text to HTML (the 14 is
                // passed through to the converter). The "section-about" section is emitted only
                // for non-blank text.
                event.description = getTranslation("description", event.description);
                if (event.description != null && event.description.trim().length() > 0) {
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, event.description, 14));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONHEADERCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // subsessions
            try {
                // Child sessions in date, sort text, then title order. The "Topics" heading and
                // timeline classes are set only when at least one exists.
                List<Event> subsessions = coreAppsDatabase.query(Event.class,
                        "parentId = ?",
                        new String[]{event.serverId},
                        null,
                        "date, events.sortText, upper(title) ASC");
                boolean hasTopics = false;
                if (subsessions.size() > 0) {
                    hasTopics = true;
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Topics", "Topics", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-timeline");
                    tpl.assign("LISTCLASS", "btn_list-timeline");
                }
                // Each child session shows its start time, its translated title, PDF and notes
                // adornments, and a future/present/past class relative to the task's start time.
                // Its first speaker is shown when the ShowSubSessionSpeakerInfo feature is on
                // (default on).
                for (Event subsession : subsessions) {
                    Calendar subSessionStart = Calendar.getInstance();
                    subSessionStart.setTimeInMillis(subsession.date.getTime());

                    String speakerId = null;
                    String speakerName = null;
                    String speakerRole = null;

                    boolean shouldAddSubSessionSpeakerInfo = SyncEngine.isFeatureEnabled(activity, "ShowSubSessionSpeakerInfo", true);

                    if (shouldAddSubSessionSpeakerInfo) {
                        try {
                            QueryResults speakerCursor = FMDatabase.getDatabase(activity)
                                .rawQuery("SELECT s.serverId, s.name, es.role FROM speakers s " +
                                        "INNER JOIN eventSpeakers es ON s.serverId = es.speakerId " +
                                        "WHERE es.eventId = ? LIMIT 1",
                                    new String[]{subsession.serverId});
                            // Show the first speaker's data in the schedule item
                            if (speakerCursor.getCount() == 1) {
                                speakerCursor.moveToFirst();
                                speakerId = speakerCursor.getString(0);
                                speakerName = speakerCursor.getString(1);
                                if (!speakerCursor.isNull(2)) {
                                    speakerRole = speakerCursor.getString(2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    tpl.assign("LABEL", timeFormatter.format(subSessionStart.getTime()));

                    tpl.assign("LINEONE", Utils.getTranslation(activity, "title", subsession.title, language, subsession.serverId));

                    boolean hasAdornments = false;
                    if (handoutSubsessions.contains(subsession.serverId)) {
                        tpl.parse("main.content.section.item.list.list_item" + ".adornments.pdf");
                        hasAdornments = true;
                    }
                    if (noteSubsessions.contains(subsession.serverId)) {
                        tpl.parse("main.content.section.item.list.list_item" + ".adornments.notes");
                        hasAdornments = true;
                    }
                    if (hasAdornments) {
                        tpl.parse("main.content.section.item.list.list_item" + ".adornments");
                    }

                    // Starts after now: "future". Otherwise the same Calendar is advanced by the
                    // duration, since the start value is not needed again. For example, a 10:00
                    // start lasting 30 minutes checked at 10:15 ends at 10:30, which is after now,
                    // so the class is "present".
                    if (subSessionStart.getTimeInMillis() > now.getTime()) {
                        tpl.assign("ITEMCLASS", "future");
                    } else {
                        Calendar subSessionEnd = subSessionStart;
                        subSessionEnd.add(Calendar.MINUTE, subsession.duration);
                        if (subSessionEnd.getTimeInMillis() > now.getTime()) {
                            tpl.assign("ITEMCLASS", "present");
                        } else {
                            tpl.assign("ITEMCLASS", "past");
                        }
                    }

                    tpl.assign("ITEMURL", "event://" + subsession.serverId);

                    tpl.parse("main.content.section.item.list.list_item" + ".lineone.label");
                    tpl.parse("main.content.section.item.list.list_item" + ".lineone");

                    // Speaker line only when a first speaker was found. The role line also needs a
                    // non-null role and is translated under the speaker's id.
                    if (speakerId != null) {
                        tpl.assign("LINETWO", speakerName);
                        tpl.parse("main.content.section.item.list.list_item" + ".linetwo");

                        if (speakerRole != null) {
                            tpl.assign("LINETHREE",
                                Utils.getTranslation(activity, "title", speakerRole, language, speakerId)
                            );
                            tpl.parse("main.content.section.item.list.list_item" + ".linethree");
                        }
                    }


                    tpl.parse("main.content.section.item.list.list_item");
                }
                if (hasTopics) {
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONCLASS", "");
                    tpl.assign("LISTCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // speakers
            try {
                boolean hasSpeakers = false;
                String defaultRole = SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT);
                // An empty or missing role falls back to the localized "Speaker" through
                // COALESCE(NULLIF(...)). Speakers are ordered by role, then sort text. The heading
                // is plural when more than one row is returned.
                QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT speakers.name as name, COALESCE(NULLIF(eventSpeakers.role,''), ?) AS speakerRole, speakers.serverId as _id, speakers.company, speakers.imageUrl FROM speakers INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId WHERE eventSpeakers.eventId = ? AND eventSpeakers.deleted <> 1 ORDER BY upper(speakerRole), upper(speakers.sortText)",
                        new String[]{defaultRole, event.serverId});
                if (speakers.getCount() > 0) {
                    hasSpeakers = true;
                    if (speakers.getCount() > 1) {
                        tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));
                    } else {
                        tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
                    }
                    tpl.parse("main.content.section.item.heading");
                }
                while (speakers.moveToNext()) {
                    try {
                        String speakerName = speakers.getString(0); // name
                        String speakerRole = speakers.getString(1); // speakerRole
                        String speakerServerId = speakers.getString(2); // _id
                        String speakerCompany = speakers.getString(3); // company
                        String speakerPicture = speakers.getString(4); // imageUrl
                        // Uses the cached local image when present. Otherwise it starts caching
                        // the remote image for later loads and shows the remote URL this time.
                        Uri localPath = null;
                        if (speakerPicture != null) {
                            localPath = ImageCaching.localURLForURL(activity, speakerPicture, false);
                            // if not cached, go ahead and download it for future use
                            if (localPath == null) {
                                ImageCaching.cacheURL(activity, speakerPicture, null);
                                localPath = Uri.parse(speakerPicture);
                            }
                        }
                        if (localPath != null) {
                            tpl.assign("THUMBURL", localPath.toString());
                            tpl.parse("main.content.section.item.list.list_item.thumbnail");
                        }
                        tpl.assign("LINEONE", speakerRole);
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.assign("LINETWO", speakerName);
                        tpl.parse("main.content.section.item.list.list_item.linetwo");
                        if (speakerCompany != null && speakerCompany.length() > 0) {
                            tpl.assign("LINETHREE", speakerCompany);
                            tpl.parse("main.content.section.item.list.list_item.linethree");
                        }
                        tpl.assign("ITEMURL", "speaker://" + speakerServerId);
                        tpl.parse("main.content.section.item.list.list_item");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Rollbar.reportException(e);
                    }
                }
                if (hasSpeakers) {
                    tpl.assign("LISTCLASS", "btn_list-accordion");
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();

            try {
                // Abstracts linked to this event and not deleted. The display text gets a number
                // prefix when one is set, for example number "3" and name "Intro" give "3. Intro".
                // embargoDate is stored in seconds and converted to a Date in milliseconds.
                QueryResults sessionPapers = FMDatabase.getDatabase(activity).rawQuery("SELECT abstracts.serverId, abstracts.name, eventAbstracts.number, embargoDate, abstracts.sortText, embargoType FROM abstracts INNER JOIN eventAbstracts ON abstractId = abstracts.serverId WHERE eventId = ? AND eventAbstracts.deleted <> 1 ORDER BY coalesce(upper(eventAbstracts.number), upper(abstracts.sortText),upper(name))",
                        new String[]{event.serverId});

                List<String> bookmarkedAbstracts = UserDatabase.getBookmarkedAbstractIds(activity);

                while (sessionPapers.moveToNext()) {
                    SessionAbstract abs = new SessionAbstract();
                    abs.serverId = sessionPapers.getString(0);  // serverId
                    if (!sessionPapers.isNull(3)) {  // embargoDate
                        try {
                            abs.embargoDate = new Date(sessionPapers.getLong(3) * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    abs.embargoType = sessionPapers.getString(5); // embargoType
                    if (!sessionPapers.isNull(2) && sessionPapers.getString(2).trim().length() > 0) {  // number
                        abs.displayText = (sessionPapers.getString(2) + ". " + sessionPapers.getString(1));  // name
                    }
                    else {
                        abs.displayText = sessionPapers.getString(1);  // name
                    }
                    abs.sortText = sessionPapers.getString(4);  // sortText

                    abs.bookmarked = bookmarkedAbstracts.contains(abs.serverId);

                    abstracts.add(abs);
                }

                if (abstracts.size() > 0) {
                    // Order is set by AbstractComparator: with the feature on, bookmarked
                    // abstracts come first, and display text decides within each group.
                    Collections.sort(abstracts, new AbstractComparator(activity));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            boolean hasSessionPapers = false;

            try {
                boolean showBookmark = true;
                if (!abstracts.isEmpty()) {
                    showBookmark = AbstractDetailFragment.showBookmarkAbstractsButton(activity);
                    hasSessionPapers = true;
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                }

                for (SessionAbstract abs : abstracts) {
                    if (showBookmark) {
                        tpl.assign("OBJECTID", abs.serverId);
                        tpl.assign("FAVSELECTED", (abs.bookmarked ? "selected" : ""));
                        tpl.assign("OBJECTFAVURL", BOOKMARK_ABSTRACT + "://" + abs.serverId);
                        tpl.parse("main.content.section.item.fav_link.favorite");
                    }
                    tpl.assign("BTNCLASS", "disclosed");
                    tpl.assign("BTNURL", "abstract://" + abs.serverId);
                    tpl.assign("BTNTEXT", abs.displayText);
                    tpl.parse("main.content.section.item.fav_link");
                    tpl.parse("main.content.section.item");
                }

                if (hasSessionPapers) {
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONHEADERCLASS", "");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // tracks
            QueryResults tracks = FMDatabase.getDatabase(activity).rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.trackType FROM tracks INNER JOIN eventTracks on eventTracks.trackId = tracks.serverId WHERE eventTracks.eventId = ? AND eventTracks.deleted <> 1 ORDER BY upper(tracks.trackType), tracks.sortText, upper(tracks.title)",
                    new String[]{event.serverId});
            // Tracks arrive sorted by type. A blank or "track" type counts as a plain track. A new
            // section opens when the plain/other kind changes or when one non-track type gives way
            // to another. For example, types null, "Track", "Topic" put the first two under
            // "Tracks" and open a "Topics" section for the third. The heading is the translated
            // type plus "s".
            boolean headingSet = false;
            String currentType = null;
            if (tracks.getCount() > 0) {
                while (tracks.moveToNext()) {
                    boolean currentTypeIsTrack = ((currentType==null) ? false : currentType.equalsIgnoreCase("track"));
                    boolean isTrack =
                            ((tracks.isNull(2) || tracks.getString(2).length()==0) // trackType
                                    || tracks.getString(2).equalsIgnoreCase("track")) ;
                    if (currentType == null ||
                            ((currentTypeIsTrack != isTrack) ||  // need a new section because of the trackType type
                                    (!isTrack && !currentType.equals(tracks.getString(2))) ) ) {  // need a new section because of the trackType
                        if (currentType!=null) {
                            // start a new section
                            headingSet = false;
                            tpl.assign("SECTIONCLASS", "section-about");
                            tpl.assign("SECTIONHEADERCLASS", "");
                            tpl.parse("main.content.section");
                        }
                        currentType = tracks.getString(2); // trackType
                        if (currentType == null || currentType.length()==0) {
                            currentType = "Track";
                        }
                        String trackTypePlural = Utils.getTrackTypeTranslation(activity, currentType) + "s";
                        if (!headingSet) {
                            tpl.assign("TEXT", SyncEngine.localizeString(activity, trackTypePlural, trackTypePlural, CAPTION_CONTEXT));
                            tpl.parse("main.content.section.item.heading");
                            tpl.parse("main.content.section.item");
                        }
                    }
                    tpl.assign("BTNCLASS", "");
                    tpl.assign("BTNTEXT", Utils.getTranslation(activity, "title", tracks.getString(0), language, tracks.getString(1)));
                    // Each track links to the events list filtered by track id. A non-blank type
                    // is added URL-encoded as "&trackType=".
                    String trackURL = SyncEngine.urlscheme(activity) + "://events?track=" + tracks.getString(1);
                    // The track's type is added as trackType ("type" is the session type), URL-encoded, only when it is non-blank.
                    if (tracks.getString(2) != null && tracks.getString(2).trim().length() > 0) {
                        trackURL = trackURL + "&trackType=" + Uri.encode(tracks.getString(2));
                    }
                    tpl.assign("BTNURL", trackURL);
                    tpl.parse("main.content.section.item.link");
                    tpl.parse("main.content.section.item");
                }
                // Closes the last open track section; this runs only when at least one track
                // exists.
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.parse("main.content.section");
                tpl.assign("SECTIONHEADERCLASS", "");
            }

            // exhibitor
            try {
                // Exhibitor section with a single link, emitted only when the exhibitor row
                // exists.
                if (event.exhibitorId != null) {
                    Exhibitor exhibitor = coreAppsDatabase.load(Exhibitor.class, "serverId = ?", new String[]{event.exhibitorId});
                    if (exhibitor != null) {
                        tpl.assign("TEXT", SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
                        tpl.parse("main.content.section.item.heading");
                        tpl.assign("BTNCLASS", "disclosed");
                        tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitors?exhibitor=" + exhibitor.serverId);
                        tpl.assign("BTNTEXT", Utils.getTranslation(activity, "name", exhibitor.name, language, exhibitor.serverId));
                        tpl.parse("main.content.section.item.link");
                        tpl.parse("main.content.section.item");
                        tpl.parse("main.content.section");
                        tpl.assign("SECTIONHEADERCLASS", "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // handouts
            try {
                // Only handouts that are currently published: holdUntil and removeAfter are epoch
                // seconds compared with now. For example, with now at 1,000 s, a handout held
                // until 1,200 or removed after 900 is left out.
                List<Handout> eventHandouts = coreAppsDatabase.query(Handout.class,
                        "assignedId = ? AND assignedType = 'event' AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) AND deleted <> 1",
                        new String[]{event.serverId, Long.toString((new Date().getTime()) / 1000), Long.toString((new Date().getTime()) / 1000)}, null, "sortText, title COLLATE NOCASE");

                boolean hasHandouts = false;
                if (eventHandouts.size() > 0) {
                    tpl.assign("BTNCLASS", "");
                    hasHandouts = true;
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    String handoutsTitle = "Handouts";
                    if (eventHandouts.size() == 1) {
                        handoutsTitle = "Handout";
                    }
                    // Accordion title with a count: three handouts give "Handouts (3)", one gives
                    // "Handout (1)".
                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, handoutsTitle, handoutsTitle, CAPTION_CONTEXT) + " (" + eventHandouts.size() + ")");
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.assign("LISTCLASS", "btn_list-accordion");

                    for (Handout handout : eventHandouts) {
                        tpl.assign("IID", "handouts");
                        tpl.assign("LINEONE", handout.title);

                        // Any download row for this event and handout, finished or not, marks the
                        // button "disclosed". Without a row it is "download". handleHandouts later
                        // refines the state through JavaScript.
                        Cursor handoutDownloaded = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                                new String[]{event.serverId, handout.serverId});
                        if (handoutDownloaded.moveToFirst()) {
                            tpl.assign("BTNCLASS", "disclosed");
                        } else {
                            tpl.assign("BTNCLASS", "download");
                        }
                        handoutDownloaded.close();
                        tpl.assign("ITEMID", handout.serverId);
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://handout?type=event&id=" + handout.serverId);

                        if (handoutsWithNotes.contains(handout.serverId)) {
                            tpl.parse("main.content.section.item.list.list_item.adornments.notes");
                            tpl.parse("main.content.section.item.list.list_item.adornments");
                        }
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }

                if (hasHandouts) {
                    tpl.assign("SECTIONID", "resources");
                    tpl.assign("SECTIONCLASS", "section-resources");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.assign("SECTIONID", "");
                }


                // Reads the hidden survey id of surveyEventId, which is the parent session when
                // rating happens at session level. rateSession uses it later.
                QueryResults attribs = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE visible = 0 AND name = 'survey_id' AND objectId = ? AND objectType = 'event'",
                        new String[]{surveyEventId});
                if (attribs.moveToFirst()) {
                    surveyId = attribs.getString(0);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            tpl.parse("main.content");

            // render html
            String html = finishParsingTemplate(parseTheme(tpl));
            // The theme block is added before the template is finished into HTML.
            return html;
        }

        @Override
        public void onPostExecute(String html) {
            if (webView != null) {
                try {
                    setHasOptionsMenu(true);

                    // add javascript interface for Android
                    webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView),"Android");

                    // load html template
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                    sidebar.setTemplateLoaded(activity);
                    templateForm.setTemplateLoaded(activity);
                    detailInterface.setTemplateLoaded(activity);

                    rebuildActionBarMenuItems();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            }
        }

        /**
         * Holds one abstract row for rendering. Its compareTo puts bookmarked items first when the
         * abstractsSortBookmarksFirst feature is on and orders ties by display text. With the
         * feature off it compares only the bookmark flag. The list itself is sorted with
         * AbstractComparator.
         */
        class SessionAbstract implements Comparable {
            String serverId;
            String displayText;
            Date embargoDate;
            String embargoType;
            String sortText;
            boolean bookmarked;

            public int compareTo(Object o) {
                SessionAbstract other = (SessionAbstract)o;
                int result;

                if (SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true) && bookmarked == other.bookmarked) {
                    result = HumanComparer.compareStringTo(displayText, other.displayText);
                }
                else {
                    result = (other.bookmarked == bookmarked) ? 0 : ((other.bookmarked) ? 1 : -1);
                }
                return result;
            }

        }

        // get the id of the first calendar on the phone
        // TODO: add some kind of UI where user can choose which calendar to update
        private int getCalendarId()
        {
            // Returns the _id of the first row from the calendar provider, or 0 when the query
            // returns no cursor, no rows or throws.
            String[] projection = { "_id", "name" };

            Uri calendars = Uri.parse("content://com.android.calendar/calendars");

            Cursor managedCursor = activity.managedQuery(calendars, projection, null, null, null);
            if (managedCursor != null)
            {
                try {
                    if (managedCursor.moveToFirst())
                    {
                        return managedCursor.getInt(managedCursor.getColumnIndex( "_id"));
                    }
                }
                catch (Exception e) {
                    System.out.println("ERROR: " + e.toString());
                    return 0;
                }
            }

            return 0;
        }

        // check whether the calendar provider is installed and has a calendar
        private boolean isCalendarValid()
        {
            // Valid means the calendar provider package is installed and has a calendar with a
            // positive id; that id is stored in calendarId.
            if (isCalendarInstalled())
            {
                int id = getCalendarId();
                if (id > 0)
                {
                    calendarId = id;
                    return true;
                }
            }

            return false;
        }

        public boolean isCalendarInstalled() {
            // Checks for the calendar provider package by name; NameNotFoundException means it is
            // not installed.
            PackageManager pm = activity.getPackageManager();
            boolean app_installed;
            String calendarPackage = "com.android.providers.calendar";

            try {
                pm.getPackageInfo(calendarPackage, PackageManager.GET_ACTIVITIES);
                app_installed = true;
            }
            catch (PackageManager.NameNotFoundException e) {
                app_installed = false;
            }
            return app_installed;
        }

        private ArrayList<ArbitraryButton> getArbitraryButtons() {
            // Builds the custom button list. The audience-response button comes first when
            // enabled, followed by buttons from the event's hidden "buttons" attribute, a JSON
            // array of objects with label, icon, css_class and target. A parse error keeps
            // whatever buttons were added before it.
            QueryResults scheduleArbitraryButtons = FMDatabase.getDatabase(activity).rawQuery(
                    "SELECT value FROM objectAttributes WHERE objectId = ? AND name = 'buttons' AND visible = 0",
                    new String[]{event.serverId});

            ArrayList<ArbitraryButton> arbitraryButtons = new ArrayList<ArbitraryButton>();

            if (enableARS) {
                ArbitraryButton arsButton = new ArbitraryButton();

                arsButton.label = SyncEngine.localizeString(activity, "Audience Response System", "Audience Response System", "Events");
                arsButton.css_class = "ars-btn";
                arsButton.target = SyncEngine.urlscheme(activity) + "://ars?session=" + event.serverId;
                arbitraryButtons.add(arsButton);
            }

            if (scheduleArbitraryButtons.moveToFirst()) {
                try {
                    JSONArray arbitraryButtonsJson = new JSONArray(scheduleArbitraryButtons.getString(0));

                    for (int i = 0; i < arbitraryButtonsJson.length(); i++) {
                        JSONObject arbitraryButtonJson = arbitraryButtonsJson.getJSONObject(i);

                        if (arbitraryButtonJson != null) {
                            ArbitraryButton arbitraryButton = new ArbitraryButton();
                            arbitraryButton.label = arbitraryButtonJson.optString("label");

                            arbitraryButton.icon = arbitraryButtonJson.optString("icon");
                            arbitraryButton.css_class = arbitraryButtonJson.optString("css_class");

                            String target = arbitraryButtonJson.optString("target");
                            if (target != null) {
                                // The target URL *should* be a complete URL for the target activity e.g. myconf://maps
                                // But there may be some legacy data that just has myconf
                                // So let's check for that to make sure that it works
                                if (!target.contains("://") && !target.startsWith("mailto:")) {
                                    // A target without "://" that is not a mailto link is prefixed
                                    // with the show abbreviation, so "maps" becomes
                                    // "<abbreviation>://maps". Every target then gets the
                                    // custom-button suffix.
                                    target = SyncEngine.abbreviation(activity) + "://" + target;
                                }

                                arbitraryButton.target = (target + ARBITRARY_BUTTON_APPEND);
                            }

                            if (arbitraryButton.target == null) {
                                arbitraryButton.target = "#";
                            }

                            arbitraryButtons.add(arbitraryButton);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return arbitraryButtons;
        }

        /**
         * Plain holder for one custom button; target is the full URL including the suffix.
         */
        private class ArbitraryButton {
            public String label;

            public String icon;
            public String css_class;
            public String target;
        }
    }

    /**
     * Bookmarks the event first when needed, so the calendar copy always matches a schedule item.
     * The saved schedule row id travels with the calendar entry. The end time adds the duration in
     * minutes as milliseconds: a 90-minute event ends 5,400,000 ms after its start.
     */
    private void copyEventToCalendar() {
        if (!UserDatabase.isEventBookmarked(activity, event.serverId)) {
            // bookmark the event first
            toggleBookmark();
        }

        Cursor existingRowidCursor;

        EventInfo evt = new EventInfo();

        // get any saved rowid for this schedule item
        existingRowidCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String[] { event.serverId });
        if (existingRowidCursor.moveToFirst()) {
            evt.rowid = existingRowidCursor.getLong(0);
        }
        existingRowidCursor.close();

        CalendarAbstractor abstractor = CalendarAbstractor.getInstance();

        evt.calendarId = calendarId;
        evt.title = eventTitle;
        evt.dtstart = event.date.getTime();
        evt.dtend = event.date.getTime() + event.duration * 60 * 1000L; // duration is in minutes

        if (location!=null) {
            evt.location = location;
        }

        String alertMessage = eventTitle + " " + SyncEngine.localizeString(activity,
                                                                           "has been added to your calendar",
                                                                           "has been added to your calendar",
                                                                           CAPTION_CONTEXT);

        abstractor.saveEvent( activity, evt );

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(alertMessage)
               .setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public String getTranslation(String fieldName, String defaultValue) {
        // Translates a field of the loaded event into the current language. It depends on event
        // and language set by the background task.
        return Utils.getTranslation(activity, fieldName, defaultValue, language, event.serverId);
    }

    public void downloadsChanged() {
        // Called when downloads change, so the handout buttons are refreshed on the main thread.
        handleHandouts();
    }

    public void onStop() {
        // The download listener is removed here and added in onStart, so updates arrive only while
        // the fragment is started.
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    private void toggleBookmark() {
        // The conflict check runs before the toggle because it only checks when the event is not
        // yet bookmarked, that is, when it is being added. After toggling, slides are cached only
        // if the event ended up bookmarked.
        eventScheduleCheck();
        FMPanesActivity.onEventBookmarkToggled(activity, event.serverId);
        UserDatabase.toggleEventBookmark(activity, event.serverId);
        updateBookmarkUI();

        if (UserDatabase.isEventBookmarked(activity, event.serverId)) {
            PresentationViewer.cachePresentationSlidesForEvent(activity, event.serverId);
        }
    }

    public void updateBookmarkUI() {
        try {
            boolean bookmarked = UserDatabase.isEventBookmarked(activity, event.serverId);
            String text = (bookmarked ? bookmarkedString : notBookmarkedString);
            // Calls the page script with the bookmarked flag and the matching label, for example
            // ("add_schedule_session", true, <remove label>).
            webView.loadUrl("javascript:Template.toggleSidebarItem(\"add_schedule_session\", " +  bookmarked + ", \"" + text +"\")");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Looks up the event's start (epoch seconds) and duration (minutes) and checks the span for
     * schedule conflicts. A start of 1,000,000 s with 30 minutes ends at 1,001,800 s; both are
     * converted to milliseconds for the Dates.
     */
    public void eventScheduleCheck() {
        // only do the schedule conflict check if they are bookmarking the event
        if (!UserDatabase.isEventBookmarked(activity, event.serverId)) {
            // look up the new schedule item's start time and duration
            QueryResults newEventCheckCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT date, duration FROM events WHERE serverId = ? AND deleted <> 1",
                    new String[]{ event.serverId });
            if (newEventCheckCursor.moveToFirst()) {
                long newEventStartTime = newEventCheckCursor.getLong(0);
                long newEventEndTime = newEventStartTime + (newEventCheckCursor.getLong(1) * 60); // convert minutes to seconds
                final Date newStartDate = new Date(newEventStartTime * 1000);
                final Date newEndDate = new Date(newEventEndTime * 1000);

                Utils.scheduleConflictCheck(newStartDate, newEndDate, null, activity);
            }
        }
    }

    private void handleHandouts() {
        final Context ctx = activity;
        // Runs on the handler's thread and sets each current handout's button through JavaScript.
        // A completed download (completed = 1) gives (false, true). A download row that is not
        // completed gives (true, false), showing it as loading. No row gives (false, false).
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) {
                        QueryResults eventHandouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, title, serverId as id FROM handouts WHERE assignedId = ? AND assignedType = 'event' AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sortText, title COLLATE NOCASE",
                                new String[]{event.serverId, Long.toString((new Date().getTime()) / 1000), Long.toString((new Date().getTime()) / 1000)});

                        while (eventHandouts.moveToNext()) {
                            String id = eventHandouts.getString(2);
                            Cursor downloads = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                                    new String[]{event.serverId, id});
                            if (downloads.moveToFirst()) {
                                if (downloads.getInt(0) == 1) {
                                    webView.loadUrl("javascript:Template.setButtonLoading(\"" + id + "\", false, true)");
                                } else {
                                    webView.loadUrl("javascript:Template.setButtonLoading(\"" + id + "\", true, false)");
                                }
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"" + id + "\", false, false)");
                            }
                            downloads.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            }
        });
    }

    @Override
    public boolean overrideUrl(WebView view, String url) {
        // Strips the custom-button suffix before parsing, so the rest of this method sees the
        // plain target. For example, "<abbr>://maps/arbitrarybutton" becomes "<abbr>://maps".
        isArbitraryButtonUrl = false;
        if (url.endsWith(ARBITRARY_BUTTON_APPEND)) {
            url = url.substring(0, url.length() - ARBITRARY_BUTTON_APPEND.length());
            isArbitraryButtonUrl = true;
        }

        Uri u = null;
        try {
            u = Uri.parse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> parameters = Utils.getUriParameters(activity, u);

        // For custom button taps the URL is decoded from UTF-8, and the decoded form is logged and
        // used by every check below.
        if (isArbitraryButtonUrl && u != null && u.getHost() != null) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            UserDatabase.logAction(activity, "Arbitrary Button Clicked", event.serverId, url);
        }

        // URLs that do not parse or have no host go straight to the base class. Branches below
        // compare the host first and fall back to URL prefixes.
        if (u == null || u.getHost() == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Both host names toggle the schedule bookmark when bookmarking is allowed. They are
        // consumed either way so the WebView does not navigate.
        if (u.getHost().equals("toggleBookmark") || u.getHost().equals("addToSchedule")) {
            if (allowBookmark) {
                toggleBookmark();
            }
            return true;
        } else if (u.getHost().equals("handout")) {
            handleHandoutAction(activity, parameters, this);
            return true;
        } else if (u.getHost().equals("rateSession")) {
            // if the event has not already occurred then show alert where user cannot rate yet
            QueryResults evt = FMDatabase.getDatabase(activity).rawQuery("SELECT date, serverId FROM events WHERE serverId = ? AND deleted <> 1",
                    new String[] { event.serverId });
            // Reloads the event's start (epoch seconds). Rating is allowed only after the start
            // time; otherwise an alert is shown.
            evt.moveToFirst();

            // Event has occurred
            if ((new Date().getTime()) > (evt.getLong(0) * 1000)) {
                // Legacy Lime Survey
                QueryResults lime = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM objectAttributes WHERE name = ? AND objectId = ? AND objectType = 'event'",
                        new String[]{LIMESURVEY_KEY, evt.getString(1)});
                // When the event has the legacy survey attribute, an external survey URL is built
                // from the translated title, the date as yyyy-MM-dd and up to seven speaker names,
                // each encoded, then opened with ACTION_VIEW.
                if (lime.moveToNext()) {
                    QueryResults name = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM events WHERE serverId = ?", new String[]{Integer.toString(evt.getInt(1))});
                    name.moveToNext();
                    String final_url = LIMESURVEY_BASEURL + "&24333X7X28=" + Uri.encode(getTranslation("title", name.getString(0)));
                    Date occuringDate = new Date(evt.getLong(0) * 1000);
                    SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
                    final_url += "&24333X7X29=" + dateformatYYYYMMDD.format(occuringDate);
                    int index = 0;
                    QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM speakers INNER JOIN eventSpeakers ON speakerId = speakers.serverId WHERE eventId = ? LIMIT 0,7", new String[]{event.serverId});
                    while (speakers.moveToNext()) {
                        final_url += "&24333X14X" + Integer.toString(qids[index++]) + "=" + Uri.encode(speakers.getString(0));
                    }
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(final_url);
                    i.setData(uri);
                    startActivity(i);
                } else {
                    // Survey choice, in order: the session's own survey if live, then the
                    // show-wide "session_survey_id" if live, else the built-in rating fragment for
                    // this event.
                    String globalSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);

                    Fragment f;
                    Bundle args = new Bundle();

                    if (surveyId != null && SurveyFragment.isLiveSurvey(activity, surveyId)) {
                        // Use per-session survey for this session
                        f = new SurveyFragment();
                        ArrayList<String> surveys = new ArrayList<String>();
                        surveys.add(surveyId);
                        args.putSerializable("surveys", surveys);
                        args.putString("otherId", event.serverId);

                    } else if (globalSurveyId != null && globalSurveyId.length() > 0 && SurveyFragment.isLiveSurvey(activity, globalSurveyId)) {
                        // Use global survey
                        f = new SurveyFragment();
                        ArrayList<String> surveys = new ArrayList<String>();
                        surveys.add(globalSurveyId);
                        args.putSerializable("surveys", surveys);
                        args.putString("otherId", event.serverId);

                    } else {
                        // The server version of the survey
                        f = new EventRatingFragment();
                        args.putString("id", event.serverId);
                        args.putBoolean("eventRating", true);
                    }

                    f.setArguments(args);
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity)activity).addFragment(getCurrentFragment(), f);
                    }
                }
            } else { // Event has not occurred yet, do not allow rating
                // Before the start time, a dialog explains that rating is not yet possible; its
                // only button is the localized Cancel.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(SyncEngine.localizeString(activity, "noRateMessage", getString(R.string.rate_session_not_yet), "Events"))
                        .setNeutralButton(SyncEngine.localizeString(activity, getString(android.R.string.cancel), getString(android.R.string.cancel), "Events"),
                                new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                        }).show();
            }
            return true;
        } else if (url.startsWith("schedule://")) {
            String id = url.substring("schedule://".length());
            Fragment fragment = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", id);
            fragment.setArguments(args);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
            }
            return true;
        } else if (u.getHost().equals("notes")) {
            // Opens notes for the "session" parameter, either in the external notes integration
            // when Utils chooses it or in NotesFragment, linked by id and translated title.
            String id = parameters.get("session");
            if (Utils.useEvernote(activity, id)) {
                Utils.openEvernote(activity, this, "event", id, getTranslation("name", eventTitle), null, null, null);
            } else {
                Fragment fragment = new NotesFragment();
                Bundle args = new Bundle();
                args.putString("linkedId", id);
                args.putString("linkedName", getTranslation("name", eventTitle));
                args.putString("type", "event");
                fragment.setArguments(args);
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
                }
            }

            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(activity) + "://map")) {
            // show map
            Bundle args = new Bundle();
            // Map links open the booth's place and booth, passing the exhibitor to select, and log
            // the action.
            args.putString("selectedExhibitorId", exhibitorServerId);
            PlacesListFragment.handleMapAction((PanesActivity)activity, placeId, boothId, this, args);
            UserDatabase.logAction(activity, "Locate Event on Map", event.serverId);
            return true;
        } else if (url.startsWith("abstract://")) {
            // Abstract links open the detail only when abstracts are unlocked; otherwise the
            // unlock dialog is shown.
            if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
                String id = url.substring("abstract://".length());
                Bundle args = new Bundle();
                args.putString("id", id);

                Fragment fragment = new AbstractDetailFragment();
                fragment.setArguments(args);
                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
                }
            }
            else {
                AbstractsListFragment.showUnlockDialog(activity);
            }

            return true;
        } else if (u.getHost().equals("sessionAddCalendar")) {
            copyEventToCalendar();
            return true;
        } else if (url.startsWith("exhibitor://")) {
            String id = url.substring("exhibitor://".length());
            Fragment fragment = new ExhibitorDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", id);
            fragment.setArguments(args);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
            }
            return true;
        } else if (u.getHost().equals("sessionCheckin") ||
                (u.getHost().equals(SyncEngine.abbreviation(activity)) && u.getPath().contains("sessionCheckin"))) {
            // Check-in is allowed only after the event's start time. It then needs a connection
            // that is not behind a captive portal. The check-in page URL is built from the server
            // URL, show abbreviation, the stored "FMID" preference and the event id.
            if ((new Date().getTime()) > event.date.getTime()) {
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                    @Override
                    public void onConnectionDetermined(final boolean connected, final boolean captured) {
                        if (connected && !captured) {
                            String url = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/attendees/" + ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("FMID", "") + "/schedules/" + event.serverId + "/checkin";
                            HTMLViewFragment fragment = new HTMLViewFragment();

                            Bundle args = new Bundle();
                            args.putString("url", url);
                            args.putString("title", SyncEngine.localizeString(activity, "Check in to", "Check in to", "Events") + " '" + eventTitle + "'");
                            args.putBoolean("sessionVerification", true);
                            args.putString("eventId", event.serverId);

                            fragment.setArguments(args);

                            addFragment(getCurrentFragment(), fragment);

                            UserDatabase.logAction(activity, "Session Check-in Web View", event.serverId);
                        }
                        else if (captured) {
                            Utils.showConnectionError(activity,
                                SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
                                SyncEngine.localizeString(activity,"onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                                false,
                                false
                            );
                        }
                        else {
                            Utils.showConnectionError(activity,
                                SyncEngine.localizeString(activity,"noConnectionTitle", "Unable to connect to the internet"),
                                SyncEngine.localizeString(activity,"noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                                false,
                                false
                            );
                        }
                    }
                });
            } else {
                // Early attempts are logged and answered with a localized "Checkin Unavailable"
                // dialog.
                UserDatabase.logAction(activity, "Early Checking Attempted", event.serverId);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SyncEngine.localizeString(activity, "Checkin Unavailable", "Checkin Unavailable", "Events"));
                builder.setMessage(SyncEngine.localizeString(activity, "session checkin early", "Session verification is available once a session has started. Please try again once the session is underway.", "Events")).setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", "Events"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(activity) + "://events?track") ||
                url.startsWith("speaker") ||
                url.startsWith("event") ||
                url.startsWith("attendee") ||
                url.startsWith("exhibitor") ||
                url.startsWith("exhibitor")) {
            // Track, speaker, event, attendee and exhibitor links are handled by the base class.
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            if (u != null) {
                // Star links use the abstract bookmark scheme, with the abstract id as the host.
                if (u.getScheme().equals(BOOKMARK_ABSTRACT)) {
                    toggleAbstractBookmark(u.getHost());
                    return true;
                }
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    protected void toggleAbstractBookmark(String serverId) {
        // Toggles the stored bookmark and notifies the panes activity with TAG as the source, then
        // updates the star directly. The receiver skips the full rebuild when the abstractUpdated
        // broadcast names this fragment.
        UserDatabase.toggleAbstractBookmark(activity, serverId);
        FMPanesActivity.onAbstractBookmarkToggled(activity, serverId, TAG);
        toggleAbstractBookmarkStar(serverId);
    }

    protected void toggleAbstractBookmarkStar(String serverId) {
        if (UserDatabase.isAbstractBookmarked(activity, serverId)) {
            // Sets the star from the stored state rather than flipping it, so repeated calls stay
            // consistent with the database.
            templateForm.executeJavascript("Template.setButtonStarred('" + serverId + "', true)");
        } else {
            templateForm.executeJavascript("Template.setButtonStarred('" + serverId + "', false)");
        }
    }

    private List<String> subsessionsWithHandouts(Context ctx, String serverId) {
        // Child events that have at least one handout within its hold/remove window. An event id
        // appears once per matching handout, which callers only test with contains.
        List<String> handoutSessions = new ArrayList<String>();

        try {
            QueryResults subsessions = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT events.serverId FROM events INNER JOIN handouts ON events.serverId = handouts.assignedId WHERE events.parentId = ? AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)",
                    new String[]{serverId, Long.toString((new Date().getTime()) / 1000), Long.toString((new Date().getTime()) / 1000)});
            while (subsessions.moveToNext()) {
                handoutSessions.add(subsessions.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return handoutSessions;
    }

    private List<String> subsessionsWithNotes(Context ctx, String serverId) {
        // Child events that some note is linked to, in the same order as the subsession list.
        List<String> noteSessions = new ArrayList<String>();

        try {
            List<String> noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx, false);
            QueryResults subsessions = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE parentId = ? ORDER BY date, sortText, upper(title) ASC", new String[]{serverId});
            while (subsessions.moveToNext()) {
                if (noteLinkedIds.contains(subsessions.getString(0))) {
                    noteSessions.add(subsessions.getString(0));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return noteSessions;
    }

    private Template parseTheme(Template tpl) {
        // The show's theme block is added only when features has a non-empty themeSettings object
        // and a themeBlock with "content". JSON errors leave the template unchanged.
        FMDatabase.getDatabase(activity);
        JSONObject showThemeSettings = null;
        try {
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
            if (showFeatures.has("themeSettings")) {
                showThemeSettings = showFeatures.getJSONObject("themeSettings");
            }
            if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
                JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
                if (showThemeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tpl;
    }

    /**
     * Shows the action menu for one handout, identified by parameters "id". Locks are checked in
     * order: all event handouts, then this session (from the static eventId), then the first
     * locked track of that session. A locked case starts the unlock flow and returns. Its callback
     * calls this method again once the matching feature is reported unlocked.
     */
    public static void handleHandoutAction(final Activity mActivity, final HashMap<String, String> parameters, final Fragment mCurrentFragment) {
        final Context ctx = mActivity;
        String trackServerId = "";
        boolean isTrackLocked = false;
        boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx, "session::" + eventId + "::eventHandouts", false);
        boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);

        QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT handouts.serverId, events.serverId, handouts.title, events.title, handouts.url, handouts.type, handouts.removeAfter FROM handouts " +
                        "INNER JOIN events ON handouts.assignedId = events.serverId WHERE handouts.serverId = ? ",
                new String[]{parameters.get("id")});

        if (handout.moveToFirst()) {
            final String permalink = handout.getString(4);
            String url = permalink;

            QueryResults track = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks " +
                    "INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId WHERE eventTracks.eventId = ?", new String[]{eventId});
            while (track.moveToNext()) {
                trackServerId = track.getString(0);
                isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::" + trackServerId + "::eventHandouts", false);
                if (isTrackLocked) {
                    break;
                }
            }

            // The global unlock callback re-enters when "eventHandouts" is listed among the new
            // features; the session and track callbacks also require success.
            if (areAllHandoutsLocked) {
                // all handouts are locked
                SyncEngine.handleUnlock(ctx, "eventHandouts",  new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
                        if (newFeatures != null) {
                            for (String feature : newFeatures) {
                                if ("eventHandouts".equals(feature)) {
                                    handleHandoutAction(mActivity, parameters, mCurrentFragment);
                                }
                            }
                        }
                    }
                });
                return;
            } else if (isSessionLocked) {
                final String feature = "session::" + eventId + "::eventHandouts";
                SyncEngine.handleUnlock(ctx, feature,  new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
                        if (success && newFeatures != null) {
                            for (String unlockedFeature : newFeatures) {
                                if (feature.equals(unlockedFeature)) {
                                    handleHandoutAction(mActivity, parameters, mCurrentFragment);
                                    break;
                                }
                            }
                        }
                    }
                });
                return;
            } else if (isTrackLocked) {
                final String feature = "track::" + trackServerId + "::eventHandouts";
                SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
                        if (success && newFeatures != null) {
                            for (String unlockedFeature : newFeatures) {
                                if (feature.equals(unlockedFeature)) {
                                    handleHandoutAction(mActivity, parameters, mCurrentFragment);
                                    break;
                                }
                            }
                        }
                    }
                });
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?", "What would you like to do with this handout?", "Events"));

            ArrayList<String> menuItems = new ArrayList<String>();
            ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
            final String handoutId = handout.getString(0);
            final String sessionServerId = handout.getString(1);
            final String handoutName = handout.getString(2);
            final String exhibitorName = handout.getString(3);
            final String handoutType = handout.getString(5);
            final boolean removeAfter = handout.isNull(6);
            // The file name is the text after the last "/" of the handout URL:
            // ".../docs/guide.pdf" gives "guide.pdf". A download row matches on either the URL or
            // that name.
            final String cachedFilename = url.substring(url.lastIndexOf("/") + 1);

            final Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, cachedFilename});
            if (dl.moveToFirst()) {
                // An existing row with a non-null completed value offers "Open". PDF, or no type,
                // opens through a chooser with an error dialog when nothing handles it. mp3 opens
                // as audio. Other types do nothing.
                if (!dl.isNull(0)) {
                    dl.getString(1);
                    final String path = dl.getString(2);
                    // Opening a downloaded file
                    menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", "Events"));
                    listeners.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
                            ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                            if (handoutType != null && !handoutType.equalsIgnoreCase("pdf")) {
                                if (handoutType.equalsIgnoreCase("mp3")) {
                                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                                    File file = new File(path);
                                    i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                                    ctx.startActivity(i);
                                }
                            } else {
                                try {
                                    Intent i = new Intent( android.content.Intent.ACTION_VIEW);
                                    File file = new File(path);
                                    i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                    ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                                } catch (Exception e) {
                                    AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
                                    ab.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", "Events"));
                                    ab.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type.", "Events"))
                                            .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "Events"), null).create().show();
                                }
                            }
                        }
                    });
                }
            } else {
                // Downloading item
                menuItems.add(SyncEngine.localizeString(ctx, "Download Handout", "Download Handout", "Events"));
                // Without a download row the menu offers "Download Handout". The download is added
                // only once a connection is confirmed, and is logged against the session and
                // handout ids.
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable downloader = new Runnable() {
                            public void run() {
                                ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                    @Override
                                    public void onConnectionEstablished() {
                                        UserDatabase.logAction(ctx, "Downloading Session Handout", sessionServerId, handoutId);
                                        DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, exhibitorName, handoutId, handoutName, url);
                                    }
                                });
                            }
                        };

                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                downloader.run();
                            }
                        });
                    }
                });

                // mp3 handouts can also be streamed from their remote URL once connected.
                if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                    menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", "Events"));
                    listeners.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    try {
                                        ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
                                        UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
                                        Intent i = new Intent();
                                        i.setAction(android.content.Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.parse(permalink), "audio/*");
                                        ctx.startActivity(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }
            dl.close();

            // The email option, on by default, builds a mailto URI whose subject and body are
            // URI-encoded, with the literal "%20from%20" between the handout and event names.
            if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)) {
                menuItems.add(SyncEngine.localizeString(ctx, "Email Handout", "Email Handout", "Events"));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Emailing Session Handout", sessionServerId, handoutId);
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        // spaces replaced with %20 so they display properly on user's phone
                        i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
                        ctx.startActivity(i);
                    }
                });
            }

            // && binds tighter than ||, so the notes entry appears when the type is null, or when
            // it is PDF, the handoutsTakeNotes feature is on and removeAfter is null (the
            // removeAfter flag is true when that column is null).
            if (handoutType == null || handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && removeAfter) {
                menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "event", "Events"));
                listeners.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ((ScreenRendererActivity) ctx).disableSplashScreen();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        PDFViewer.handlePDFAction(ctx, handoutId, "event");
                    }
                });
            }

            // Items and listeners were added pairwise, so index i of menuItems matches index i of
            // listeners.
            Utils.showHandoutMenu(ctx, menuItems, listeners);
        }
    }

    @Override
    public void onStart() {
        // Registers for download changes while started, paired with the removal in onStop.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    /**
     * Collects the rowids of handouts that have notes into a comma list, for example "4,9". It
     * then maps them to server ids in a second query. An empty list of notes returns an empty list
     * without the second query.
     */
    public static List<String> getHandoutIdsWithNotes(Context ctx, String type) {
        String linkedIds = "";
        Cursor notes = null;
        try {
            notes = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL", null);
            while (notes.moveToNext()) {
                if (linkedIds.length() > 0) {
                    linkedIds += ",";
                }
                linkedIds += Long.toString(notes.getLong(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (notes != null) {
                notes.close();
            }
        }
        List<String> handoutIds = new ArrayList<String>();
        if (linkedIds.length() > 0) {
            try {
                QueryResults handouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM sessionHandouts WHERE rowid IN (" + linkedIds + ")", null);
                while (handouts.moveToNext()) {
                    handoutIds.add(handouts.getString(0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return handoutIds;
    }

    /**
     * Chooses the survey for a closed presentation: its custom survey if live, otherwise the
     * built-in rating for the event id from the broadcast.
     */
    private void openSurvey(Bundle extras) {
        Fragment f;
        Bundle args = new Bundle();

        String eventId = extras.getString("eventId");
        String customSurveyId = extras.getString("customSurveyId");

        if (customSurveyId != null && SurveyFragment.isLiveSurvey(activity, customSurveyId)) {
            // Use per-presentation survey for this presentation
            f = new SurveyFragment();
            ArrayList<String> surveys = new ArrayList<String>();
            surveys.add(customSurveyId);
            args.putSerializable("surveys", surveys);
            args.putString("otherId", eventId);

        } else {
            // The server version of the survey
            f = new EventRatingFragment();
            args.putString("id", eventId);
            args.putBoolean("eventRating", true);
        }

        f.setArguments(args);
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(getCurrentFragment(), f);
        }
    }

    /**
     * Reads bookmarked ids and the abstractsSortBookmarksFirst setting once, when constructed, so
     * one sort sees a single snapshot. With the setting on, a bookmarked abstract sorts before an
     * unbookmarked one. Otherwise, or when both share the same state, display text decides; for
     * example "2. B" and "10. A" are compared by HumanComparer.
     */
    private class AbstractComparator implements Comparator<InitializeEventDetailTask.SessionAbstract> {
        boolean sortBookmarksFirst;
        List<String> bookmarkedAbs;

        public AbstractComparator(Context ctx) {
            bookmarkedAbs = UserDatabase.getBookmarkedAbstractIds(ctx);
            sortBookmarksFirst = SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true);
        }
        public int compare(InitializeEventDetailTask.SessionAbstract abs1, InitializeEventDetailTask.SessionAbstract abs2) {
            if (sortBookmarksFirst) {
                boolean abs1Bookmarked = bookmarkedAbs.contains(abs1.serverId);
                boolean abs2Bookmarked = bookmarkedAbs.contains(abs2.serverId);

                if (abs1Bookmarked && !abs2Bookmarked) {
                    return -1;
                } else if (abs2Bookmarked && !abs1Bookmarked) {
                    return 1;
                }
            }

            return HumanComparer.compareStringTo(abs1.displayText, abs2.displayText);
        }
    }
}
