/*
 * Renders one named app screen as HTML inside a WebView, and for the screen named "dashboard" also
 * keeps badges, ads, sync state and prompts current. init starts a ScreenFetchTask, which finds
 * the screen JSON in the screens table, the show record or a bundled raw file; its onPostExecute
 * starts a RenderHtmlTask that fills a template off the UI thread and loads the result with an
 * asset base URL. When the page finishes, the WebView client pushes alert, message, schedule and
 * friend-request data into the page through DashboardInterface and shows any pending prompt.
 * Counts computed by updateAlertsMessagesAndFriends are shared fields read by the rendering and
 * icon methods. Link taps are routed through shouldOverrideUrlLoading to detail fragments, PDF
 * handling or PanesURILauncher.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.Template.DashboardInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the GCMIntentService delegate between onResume and onPause, and as a
 * DownloadsManager listener once a PDF link is tapped. Only instances whose screen name is
 * "dashboard" register broadcast receivers, run the ad banner loop and fill the dashboard
 * template; other names render the first html block of their screen JSON.
 */
public class ScreenRendererFragment extends TimedFragment implements GCMIntentService.Delegate, DownloadsManager.DownloadListener {

    /**
     * Suffixed with the screen name by updateTag, giving for example
     * "ScreenRendererFragment_dashboard"; that full string is what the icon and action bar checks
     * compare against the fragment on top of the navigation stack.
     */
    public static final String BASE_TAG = "ScreenRendererFragment";
    /**
     * Picked by triggerDashboardContextualHelp: the "_opl" variant when the onlineProfile feature
     * is on, this plain one otherwise.
     */
    private static final String DEFAULT_HELP_TRIGGER = "ch_tmpl_dashboard";
    private static final String OPL_HELP_TRIGGER = "ch_tmpl_dashboard_opl";

    @Override
    public void pushMsgReceived() {
        new Update().execute(activity);
    }

    /**
     * Runs SyncEngine.sendUserInformation off the UI thread with the context passed to execute,
     * then calls updateContent back on the UI thread once the send returns.
     */
    private class Update extends AsyncTask<Context, Void, Void> {
        protected Void doInBackground(Context... params) {
            Context ctx = params[0];
            SyncEngine.sendUserInformation(ctx);
            return null;
        }

        protected void onPostExecute(Void v) {
            updateContent();
        }

    }

    public interface ScreenRendererInterface {
        void registerForGCM();
    }

    private WebView webView;

    /**
     * Comes from the "name" argument and defaults to "dashboard"; it selects the JSON row, the
     * render path, the fragment tag, the secondary id and the timed-action label.
     */
    private String screenName;
    /**
     * Current screen JSON, null until the first ScreenFetchTask finishes; replaced only when a
     * fetch is forced or the "version" field differs, and read by the menu builder, CSS parsing
     * and content renderers.
     */
    private JSONObject screen;
    /**
     * Shared by the screen load and PDF downloads: created in init or handleDocument, dismissed
     * when a page finishes or when a downloaded document is opened.
     */
    private ProgressDialog loadingDialog;
    /**
     * URL of a PDF tapped before its download finished; downloadsChanged retries it and
     * handleDocument clears it once that same document opens.
     */
    private String pendingDocumentUrl;
    /**
     * Static and only read in this class: while it is false, every dashboard page finish triggers
     * the contextual help check.
     */
    private static boolean initialTargetShown = false;
    /**
     * Bridge to the loaded page, created in init before the first reload; notification, ad and
     * sync banner updates all go through it.
     */
    private DashboardInterface dashboardInterface;
    /**
     * First Alert in the list from AlertConveniences, or null when the list holds none; it and the
     * counts below are rebuilt from zero on each updateAlertsMessagesAndFriends call.
     */
    private Alert mostRecentAlert;
    private int alertsCount;
    private int unreadAlertsCount;
    private int messagesCount;
    private int unreadMessagesCount;
    private int friendRequestCount;
    private int visibleActivityCount;
    private int visibleScheduleCount;
    private long lastScheduleId;
    /**
     * Date-time format in the show's time zone, created in init before any rendering; all "Sent
     * at" and schedule times are formatted through it.
     */
    SimpleDateFormat format;
    private static String language;
    /**
     * Built lazily on the first isDevDevice call and kept for the life of the process, since the
     * field is static.
     */
    private static ArrayList<String> devDeviceIds;
    /**
     * Static repeat period for the forced-show check, in milliseconds; 0 disables the check, and a
     * value set by one instance stays in place for later instances.
     */
    private static long millisTillRepeat = 0;
    /**
     * Text and tap target for the dashboard sync banner, built once in init; the target is the app
     * scheme followed by "://sync".
     */
    private String dashboardSyncMessage;
    private String dashboardSyncCallback;

    /**
     * URLs of PDFs queued for download; replaced by an empty list on each updateNotifications call
     * and created on demand by handleDocument.
     */
    private ArrayList<String> requestedDocuments;
    private JSONObject syncAvailableBlock;
    /**
     * Hands RenderHtmlTask's updateActionBar value to onPageFinished, which passes it to
     * updateNotifications and then sets it back to true for the next load.
     */
    private static boolean shouldUpdateActionBar = true;

    /**
     * Non-null while the banner refresh loop is scheduled; onStart only creates a new loop when it
     * is null, and cancelBannerRefreshTimer nulls it.
     */
    private Handler adRefreshHandler;
    private int htmlChunkCtr;
    private HashMap<String, String> localizedHtmlChunks;

    /**
     * Last answer from SyncEngine.serverHasUpdates, written by updateDashboardSyncBanner and read
     * by updateSyncIcon to choose the red sync image.
     */
    public static boolean serverHasUpdates;

    /**
     * Repeating forced-show check; created at most once per instance in
     * RenderHtmlTask.onPostExecute and set to null in onDestroy, which stops it at its next run.
     */
    private Runnable forcedShowCheck = null;

    boolean loadBadges = true;

    public interface RefreshDashboardListener {
        public void refreshDashboard(TimedFragment fragment);
        public boolean serverHasUpdates();
    }

    public ScreenRendererFragment() {
        // The tag starts as the bare BASE_TAG and only gains the screen suffix in init. The list
        // is synchronized because renderHtmlBlock adds to it from the render task's background
        // thread while the caching callback removes entries from it.
        super();
        fragmentTag = BASE_TAG;
        cachingResources = Collections.synchronizedList(new ArrayList<String>());
    }

    private List<String> cachingResources;

    /**
     * Each uncached resource URL that renderHtmlBlock requested is removed here once cached; when
     * the last one is gone and the loading dialog is still showing, the WebView reloads its page.
     * URLs not in the list are ignored.
     */
    private ImageCaching.Delegate cachingCallback = new ImageCaching.Delegate() {
        @Override
        public void imageCached(String url) {
            if (cachingResources != null && cachingResources.contains(url)) {
                cachingResources.remove(url);
                if (loadingDialog != null && loadingDialog.isShowing() && webView != null && cachingResources.isEmpty()) {
                    webView.reload();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);

        webView = (WebView) parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new ScreenRendererWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Utils.enableWebviewDebugging(activity, webView);

        // get arguments here
        if (getArguments().containsKey("name")) {
            // getArguments() must return a Bundle here, so the fragment has to be created with
            // arguments. The two-argument getString also falls back to "dashboard" when the key
            // maps to null.
            screenName = getArguments().getString("name", "dashboard");
        } else {
            screenName = "dashboard";
        }
        // Below API 19 the root view is drawn in a software layer; onPageFinished repeats this
        // after each load.
        if(Build.VERSION.SDK_INT < 19) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        // Makes the next page finish update the message-center icon, since onPageFinished passes
        // this flag to updateNotifications.
        shouldUpdateActionBar = true;

        webView.setBackgroundColor(Color.TRANSPARENT);
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init uses the WebView set up in onCreateView, so it runs after it, once the activity
        // exists.
        init();
    }

    @Override
    public void onDestroy() {
        // Nulling the runnable ends the forced-show loop at its next run, since it only reposts
        // itself while forcedShowCheck is non-null. The sync manager started in init is stopped
        // here for every screen name.
        forcedShowCheck = null;
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        ClientSyncManager.stopSyncManager();
        super.onDestroy();
    }

    private void init() {

        // Order matters below: format and language must be set before reload, because the
        // background render formats dates and translates titles, and dashboardInterface must exist
        // before reload because renderAdBanner calls it during the render.
        if (!ClientSyncManager.isSyncManagerRunning()) {
            ClientSyncManager.startSyncManager();
        }

        // Only the first init creates the dialog; it is cancelable so a slow load can be dismissed
        // by the user.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            loadingDialog.setCancelable(true);
        }

        format = Utils.getDateTimeFormat(activity);
        format.setTimeZone(FMDatabase.getTimeZone(activity));
        language = SyncEngine.getLanguage(activity);

        dashboardSyncMessage = SyncEngine.localizeString(activity, "New information is available, tap here to sync \u2191");
        dashboardSyncCallback = SyncEngine.urlscheme(activity) + "://sync";

        // From here on both the fragment tag and the secondary id carry the screen name.
        updateTag();
        setSecondaryId(screenName);

        setTimedAction("Screen: " + screenName);

        Log.d("Launch", "Opening screen renderer: screen: " + screenName);

        dashboardInterface = new DashboardInterface(activity, webView);
        reload(false);

        try {
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Scales page text only upward: with a text zoom of 100 and a system font scale of 1.3 the
        // zoom becomes 130, while scales of 1 or less leave it unchanged. setTextZoom needs API
        // 14, hence the level check.
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true) && Utils.apiLevelCheck(14)) {
            Configuration c = getResources().getConfiguration();
            float scale = c.fontScale;
            if (scale > 1) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));

            }
        }

        // Only the dashboard listens for these local broadcasts; mMessageReceiver maps each action
        // to a reload, a notification update or a sync banner check, and onDestroy unregisters it.
        if (screenName.equals("dashboard")) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardRefresh"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardUpdateNotifications"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("clientSyncComplete"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("sync_complete"));
        }
    }

    private void updateTag()
    {
        fragmentTag = BASE_TAG + "_" + screenName;
    }

    /**
     * handleDocument opens the file when its userDownloads row is now completed; while the row
     * exists but is incomplete it does nothing, so each change notification is another attempt.
     */
    @Override
    public void downloadsChanged() {
        // DownloadsManager calls this from its download thread too; the document is handled on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pendingDocumentUrl != null) {
                    handleDocument(null, pendingDocumentUrl);
                }
            }
        });
    }

    private void triggerDashboardContextualHelp() {
        // When help for the chosen trigger completes, the callback runs handleProfileStuff, so the
        // profile reminder only comes after the dashboard help for that trigger has finished.
        String helpTrigger;
        if(SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
            helpTrigger = OPL_HELP_TRIGGER;
        } else {
            helpTrigger = DEFAULT_HELP_TRIGGER;
        }
        helpManager.trigger(helpTrigger, new HelpManager.ContextualHelpCallback() {
            @Override
            public void onContextualHelpComplete(String trigger) {
                if(helpTrigger.equals(trigger)) {
                    handleProfileStuff();
                }
            }
        });
    }

    private void updateAlertsMessagesAndFriends(boolean updateIcon) {
        // Convenience overload that refreshes the whole message center instead of a single alert.
        updateAlertsMessagesAndFriends(updateIcon, null, null);
    }

    private void updateAlertsMessagesAndFriends(boolean updateIcon, String alertServerId, String alertType) {
        // dashboard alerts and messages
        ArrayList<FMUserData> alertsAndMessages = AlertConveniences.getAllAlertsAndMessages(activity, true, SyncEngine.isFeatureEnabled(activity, "dashboardShowReadMessages", true));
        // Alerts are counted whether read or not, messages only when not deleted, and unread
        // messages only when neither deleted nor read. For alerts [read, unread] and messages
        // [unread, deleted-unread] the result is alertsCount 2, unreadAlertsCount 1, messagesCount
        // 1, unreadMessagesCount 1. Whether read messages are in the list depends on the
        // dashboardShowReadMessages feature.
        messagesCount = 0;
        unreadMessagesCount = 0;
        unreadAlertsCount = 0;
        alertsCount = 0;
        friendRequestCount = 0;
        mostRecentAlert = null;
        for (FMUserData data : alertsAndMessages) {
            if(data instanceof Alert) {
                alertsCount++;
                Alert alert = (Alert) data;
                if (!alert.read) {
                    unreadAlertsCount++;
                }
                if (mostRecentAlert == null) {
                    mostRecentAlert = alert;
                }
            } else if(data instanceof UserMessage) {
                UserMessage msg = (UserMessage) data;
                if (!msg.deleted){
                    messagesCount++;
                }
                if (!msg.deleted && !msg.read) {
                    unreadMessagesCount++;
                }
            }
        }

        // message center and dashboard friend requests
        Cursor requestsCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT count(rowid) FROM friendRequests WHERE ignored != 1", null);
        // Counts friend requests whose ignored column is not 1; in SQL a NULL ignored value fails
        // this comparison, so such rows are not counted. The count stays 0 if the cursor has no
        // row.
        if (requestsCursor.moveToFirst()) {
            friendRequestCount = requestsCursor.getInt(0);
        }
        requestsCursor.close();
        // message center alerts
        MessageCenterFragment mc = MessageCenterFragment.getInstance((PanesActivity) activity);
        // With an alert id, the message center updates just that alert; otherwise it refetches all
        // its data and sets its update flag.
        if(mc != null) {
            if(alertServerId != null) {
                mc.updateAlertData(alertServerId, alertType);
            } else {
                mc.fetchMessageCenterData(activity);
                mc.updateMessageCenterData();
                mc.update = true;
            }
        }

         PanesActivity pa = (PanesActivity)activity;
         // Only update the icon while the dashboard is the fragment being shown.
         Fragment topFragment = pa.getActiveNavTopFragment();
         // The icon changes only when requested and when this fragment is active or the navigation
         // stack's top fragment carries the dashboard tag.
         if(updateIcon && (isActiveFragment() || (topFragment != null && topFragment instanceof TimedFragment && ((TimedFragment)topFragment).fragmentTag.equals(BASE_TAG + "_dashboard")))) {
             updateMessageCenterIcon();
         }

    }

    public void updateMessageCenterIcon() {
        // The red icon shows when any friend request, unread alert or unread message exists; read
        // alerts and read messages alone leave the normal icon.
        if (defaultBar != null) {
            if((friendRequestCount > 0) || (unreadAlertsCount > 0) || (unreadMessagesCount > 0)) {
                defaultBar.setIcon(R.drawable.menu_icon_red, true);
                defaultBar.invalidateMenu();
            } else {
                defaultBar.setIcon(R.drawable.menu_icon, false);
                defaultBar.invalidateMenu();
            }
        }
    }

    private void updateNotifications(boolean updateIcon) {
        updateNotifications(updateIcon, null, null);
    }

    private void updateNotifications(boolean updateIcon, String alertServerId, String alertType) {
        // Pushes the freshly recounted data into the loaded page through DashboardInterface;
        // nothing is pushed while the interface is null.
        loadBadges = false;
        requestedDocuments = new ArrayList<String>();
        updateAlertsMessagesAndFriends(updateIcon, alertServerId, alertType);

        if(dashboardInterface != null) {
            // mostRecentAlert is non-null whenever alertsCount is above zero, since the counting
            // loop stores the first Alert it meets. The alert panel appears for any alert, read or
            // not, while its badge shows only the unread count.
            if (alertsCount > 0) {
                dashboardInterface.showAlertsNotifications(true);
                dashboardInterface.setBadgeCount("alerts", unreadAlertsCount);
                dashboardInterface.setCurrentAlert(getAlertUrl(mostRecentAlert), formatTitle(mostRecentAlert.title), SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date), unreadAlertsCount);
            } else {
                dashboardInterface.showAlertsNotifications(false);
            }

            // Messages are shown only when at least one is unread; a mailbox holding only read
            // messages hides the panel.
            if (unreadMessagesCount > 0) {
                dashboardInterface.showMessageNotifications(true);
                dashboardInterface.setBadgeCount("messages", unreadMessagesCount);
                dashboardInterface.setMessageCount(getMessageCenterUrl(), unreadMessagesCount);
            } else {
                dashboardInterface.showMessageNotifications(false);
            }

            // next.date is in epoch seconds, so it is multiplied by 1000 for Date: 3600 becomes
            // 3600000 ms.
            ScheduleItem next = nextScheduledItem();
            if (next != null) {
                dashboardInterface.showScheduleNotifications(true);
                dashboardInterface.setUpcomingSchedule(getUpcomingScheduleUrl(next), (next.title != null ? next.title : ""), SyncEngine.localizeString(activity, "Upcoming from schedule at ") + format.format(new Date(next.date * 1000)));
            } else {
                dashboardInterface.showScheduleNotifications(false);
            }

            // The friend-request panel is hidden at zero, but the count and link are set either
            // way.
            dashboardInterface.showFriendRequests((friendRequestCount > 0));
            dashboardInterface.setFriendRequestCount(getFriendRequestUrl(), friendRequestCount);
        }
    }

    private void toggleSyncMessage(boolean isVisible) {
        activity.toggleScreenStatus(isVisible);
    }

    private String formatTitle(String title) {
        return title;
    }

    /**
     * Beacon alerts with a real action URL link to the ibeaconalert handler with that URL and the
     * alert's server id; every other alert links to the alert screen with the lower-cased type.
     * For serverId 42 and type "Conference" the result is the scheme plus
     * "://alert?alert=42&type=conference". The text "null" is treated like a missing actionUrl.
     */
    private String getAlertUrl(Alert alert) {
        String url = SyncEngine.urlscheme(activity);
        String type = AlertConveniences.getAlertType(alert);
        if(type.equals("beaconAlert") && (((IBeaconAlert)alert).actionUrl != null) && (!((IBeaconAlert)alert).actionUrl.equals("null"))) {
            url = url + "://ibeaconalert?ibeaconalerturl="+((IBeaconAlert)alert).actionUrl+"&ibeaconalertid="+((IBeaconAlert)alert).serverId;
        } else {
            url = url + "://alert?alert=" + alert.serverId+"&type="+type.toLowerCase();
        }
        return url;
    }

    private String getMessageCenterUrl() {
        return SyncEngine.urlscheme(activity) + "://messages";
    }

    private String getFriendRequestUrl() {
        return SyncEngine.urlscheme(activity) + "://friendrequests";
    }

    /**
     * Items with a server id link to an event for types 1 and 2 or to a meeting for type 5; any
     * other type with a server id gets the bare scheme. Items without a server id but with a rowid
     * and type 0 or 1 link to their user schedule row. Everything else gets "#".
     */
    private String getUpcomingScheduleUrl(ScheduleItem item) {
        String url = SyncEngine.urlscheme(activity);
        if (item.serverId != null && item.serverId.length() > 0) {
            if (item.type == 2 || item.type == 1) {
                url = url + "://event?event=" + item.serverId;
            } else if (item.type == 5) {
                url = url + "://arMeeting?meetingId=" + item.serverId;
            }
        } else if (item.rowid != null && (item.type == 1 || item.type == 0)) {
            url = url + "://scheduleItem?scheduleItem=" + item.rowid;
        } else {
            url = "#";
        }
        return url;
    }

    private ScheduleItem nextScheduledItem() {
        // Picks the earliest upcoming entry among three sources: the next event tied to a
        // bookmarked abstract, the next undeleted user schedule row, and the next meeting from
        // MeetingManager. Dates are compared in epoch seconds. Any exception gives null, and the
        // cursor is closed in finally.
        Cursor c = null;
        ScheduleItem item = null;
        try {
            List<String> abstractBookmarks = UserDatabase.getBookmarkedAbstractIds(activity);
            final int abstractCount = abstractBookmarks.size();
            long nowEpoch = new Date().getTime()/1000;
            // The abstract ids are bound through placeholders while the current time is inlined as
            // a number; the query only runs when at least one abstract is bookmarked.
            String dbQuery = "SELECT events.* FROM events " +
                    "INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId " +
                    "WHERE eventAbstracts.abstractId IN (" + Utils.createQueryPlaceholders(abstractCount) + ") " +
                    "AND events.date > " + nowEpoch +
                    " ORDER BY events.date LIMIT 1";

            Event event = null;
            if(abstractBookmarks.size() > 0) {
                List<Event> events = CoreAppsDatabase.getInstance(activity).rawQuery(Event.class,
                        dbQuery,
                        abstractBookmarks.toArray(new String[abstractCount]));
                if(events.size() > 0) {
                    event = events.get(0);
                }
            }
            // Rows with isDeleted 0 or NULL count as live; only the earliest row after now is
            // read, with columns server id, rowid, name and date in that order.
            c = UserDatabase.getDatabase(activity).rawQuery("SELECT scheduleServerId, rowid, name, date FROM userScheduleItems WHERE (isDeleted = 0 OR isDeleted IS NULL) AND date > ? ORDER BY date LIMIT 1",
                    new String[] {Long.toString(new Date().getTime() / 1000)});

            MeetingObject nextMeeting = MeetingManager.getNextScheduledMeeting(activity);

            // Example: a schedule row at 1000 and an event at 900 give 1000 > 900, so the event is
            // used; a row at 900 and an event at 1000 keep the row; equal times also keep the row.
            boolean mbEvent = false;
            // The bookmarked event wins when there is no user schedule row, or when that row's
            // date value is greater than event.date.getTime() / 1000. Otherwise the schedule row is
            // preferred.
            if(event != null && c.moveToFirst()) {
                if(c.getLong(3) > event.date.getTime() / 1000) {
                    mbEvent = true;
                }
            } else if(event != null) {
                mbEvent = true;
            }

            // A non-null nextMeeting guarantees meetingDate is set before the unboxing comparisons
            // below.
            Long meetingDate = null;
            if(nextMeeting != null) {
                meetingDate = nextMeeting.start.getTime() / 1000;
            }

            // item type
            // -1 - none
            //  0 - schedule item without a server id
            //  1 - schedule item with a server id
            //  2 - event/abstract
            //  5 - meeting
            int itemType = -1;
            // A meeting beats the chosen row or event when it starts at the same time or earlier:
            // a meeting at 800 and a row at 1000 give type 5. A row with a server id becomes type
            // 1, one without becomes type 0. With neither row nor event any next meeting is used;
            // with nothing at all the type stays -1 and null is returned.
            if(c.moveToFirst() && !mbEvent) {
                if(nextMeeting != null && meetingDate <= c.getLong(3)) {
                    itemType = 5;
                } else if(!c.isNull(0)) {
                    itemType = 1;
                } else {
                    itemType = 0;
                }
            } else if(mbEvent) {
                if(nextMeeting != null && meetingDate <= event.date.getTime() / 1000) {
                    itemType = 5;
                } else {
                    itemType = 2;
                }
            } else if(nextMeeting != null) {
                itemType = 5;
            }

            // The cursor is still on its first row here, because types 0 and 1 are only chosen
            // after moveToFirst succeeded.
            if(itemType == 1 || itemType == 0) {
                item = new ScheduleItem();
                item.rowid = c.getLong(1);
                if(itemType == 1) {
                    item.serverId = c.getString(0);
                    item.type = 1;
                } else {
                    item.type = 0;
                }
                item.title = c.getString(2);
                item.date = c.getLong(3);
            } else if(itemType == 2) {
                item = new ScheduleItem();
                item.serverId = event.serverId;
                item.title = Utils.getTranslation(activity, "title", event.title, language, event.serverId);
                item.date = event.date.getTime() / 1000;
                item.type = 2;
            } else if(itemType == 5) {
                item = new ScheduleItem();
                item.serverId = nextMeeting.getMeetingId();
                item.title = nextMeeting.subject;
                item.date = meetingDate;
                item.type = 5;

            }
        } catch (Exception e) {
            // Errors go to the silent exception handler, so the dashboard just shows no schedule
            // entry.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            item = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    public void reload(boolean onlyIfNeeded) {
        // Convenience overload that also refreshes the action bar.
        reload(onlyIfNeeded, true);
    }

    public void reload(boolean onlyIfNeeded, boolean updateActionBar) {
        // Clearing dashboardRefresh here keeps onResume from reloading again for a refresh already
        // under way; queueDashboardRefresh sets it. The fetch task then decides whether anything
        // is re-rendered.
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dashboardRefresh", false);
        editor.commit();

        new ScreenFetchTask(onlyIfNeeded, updateActionBar).execute();
    }

    /**
     * Builds the page HTML off the UI thread and loads it on the UI thread. Its boolean argument
     * says whether the action bar should be refreshed after the page finishes.
     */
    private class RenderHtmlTask extends AsyncTask<Boolean, Void, Void> {
        private String html = "";
        private boolean updateActionBar;

        @Override
        protected Void doInBackground(Boolean... args) {
            updateActionBar = args[0].booleanValue();

            htmlChunkCtr = 0;
            localizedHtmlChunks = new HashMap<String, String>();

            // Nested template blocks are parsed before the blocks that contain them: the section
            // renderers parse their sub-blocks, then main.content, then main. An exception in one
            // section renderer skips the ones after it, but main is still parsed, so a page is
            // produced.
            if (screenName.equals("dashboard")) {
                Template tpl = FMTemplateTheme.getTemplate(activity, screenName, "dashboard", null);

                try {
                    renderAdBanner(tpl);
                    renderNotifications(tpl, updateActionBar);
                    renderContent(tpl);
                    renderAboutButtons(tpl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    tpl.parse("main.content");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }

                tpl.assign("TMPLHTMLCLASS", "no_bg");
                tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                tpl.assign("TMPLBODYCLASS", "no_bg");

                // html stays empty if the final parse fails, and that empty page is then loaded.
                try {
                    tpl.parse("main");
                    html = tpl.out();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            } else {
                // Other screens: the empty template is filled with the screen CSS, with resource
                // placeholders resolved, and with the first html content block.
                Template tpl = FMTemplateTheme.getTemplateFromString(activity, screenName, getEmptyTemplateSrc(), parseScreenCSS(), true, false);

                renderHtmlBlock(tpl);
                try {
                    tpl.assign("TMPLHTMLCLASS", "no_bg");
                    tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                    tpl.assign("TMPLBODYCLASS", "no_bg");
                    tpl.parse("main");
                    html = tpl.out();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            }

            return null;
        }

        protected void onPostExecute(Void v) {
            shouldUpdateActionBar = updateActionBar;
            resetInitialization();
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            // Counts are refreshed here; the page itself receives them later, when onPageFinished
            // calls updateNotifications.
            updateAlertsMessagesAndFriends(updateActionBar);
            initializationComplete();
            // Prevent duplicate runnable
            if(forcedShowCheck == null) {
                try {
                    // With no shell data the method returns before anything is created or
                    // scheduled.
                    final JSONObject shellData = ShellUtils.getShellData(activity);
                    if(shellData == null) { return; }
                    final JSONObject settings = shellData.getJSONObject("settings");
                    final SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", 0);

                    // the repeat period is given in minutes; convert it to millis
                    if (settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0) {
                        // A forcedRepeatPeriod of 15 gives 15 × 60 × 1000 = 900000 ms. Without a
                        // forcedShowCode the static period keeps its previous value.
                        final long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");
                        millisTillRepeat = forcedRepeatPeriod * 60 * 1000;
                    }
                    // if the user had selected a show, we reset the preference forcing the show
                    if(slugPrefs.getBoolean("userSelectedShow", false)) {
                        // The reset happens each time this setup runs, so the runnable's check
                        // only honours a show selection made after it.
                        slugPrefs.edit().putBoolean("userSelectedShow", false).apply();
                    }
                    // the runnable repeats every repeat period and checks that the
                    // repeat time has passed and that the screen is initialized.
                    forcedShowCheck = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(webView == null) { return; }

                                // The loop reposts itself only while the period is positive and
                                // forcedShowCheck is still set; when the screen is not initialized
                                // a run does nothing but still reposts.
                                if(millisTillRepeat > 0 && forcedShowCheck != null) {
                                    // Check the app is loaded
                                    if(!isInitializationComplete()) { /* do nothing */ }
                                    else {
                                        FMShow forcedShow = null;

                                        // If no forced code exists this won't be done
                                        if (settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0 && !slugPrefs.getBoolean("userSelectedShow", false)) {
                                            forcedShow = ShellUtils.getShow(activity, settings.optString("forcedShowCode", ""));
                                        }

                                        if (forcedShow != null) {

                                            // lastForcedToShow defaults to 0, so with no stored
                                            // value the elapsed-time test passes.
                                            final long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
                                            long now = new Date().getTime();
                                            if ((now - lastForcedToShow) >= millisTillRepeat) {
                                                // Check they are not on the correct show
                                                if (!forcedShow.abbreviation.replace("_", "-").equals(SyncEngine.abbreviation(activity))) {
                                                    // Abbreviations are compared after turning
                                                    // underscores into dashes, so a show "abc_1" matches
                                                    // a current abbreviation "abc-1"; a mismatch opens
                                                    // the sync target.
                                                    openTarget("sync");
                                                }
                                            }
                                        }
                                    }

                                    // An exception before this repost ends the loop, since the
                                    // catch does not reschedule.
                                    webView.postDelayed(this, millisTillRepeat);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Rollbar.reportException(e);
                            }
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }

                // The first run comes one full period after rendering; nothing is posted while the
                // period is 0.
                if(millisTillRepeat > 0 && forcedShowCheck != null) {
                    webView.postDelayed(forcedShowCheck, millisTillRepeat);
                }
            }

        }
    }

    /**
     * Finds the screen JSON on a background thread, then decides in onPostExecute whether to
     * replace the current screen and render it.
     */
    private class ScreenFetchTask extends AsyncTask<Void, Void, Void> {
        JSONObject show;
        JSONArray screens;
        JSONObject newScreen = null;
        boolean onlyIfNeeded;
        boolean updateActionBar;

        public ScreenFetchTask(boolean onlyIfNeeded, boolean updateActionBar) {
            this.onlyIfNeeded = onlyIfNeeded;
            this.updateActionBar = updateActionBar;
        }

        @Override
        protected Void doInBackground(Void... args) {
            QueryResults c;

            Log.d("Launch", "fetching show record");
            show = SyncEngine.getShowRecord(activity);
            Log.d("Launch", "fetching screens list from show record");
            screens = show.optJSONArray("screens");

            Log.d("Launch", "fetching screen: " + screenName);
            // First choice is the screens table row with this name, translated for the current
            // language; a JSON parse error leaves newScreen null so the show record is tried next.
            c = FMDatabase.getDatabase(activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { screenName });
            if (c.moveToFirst()) {
                try {
                    newScreen = new JSONObject(Utils.getScreenTranslation(activity, screenName, c.getString(0), language));
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            // If the screens table has no such screen, look for it in the show record's screens list.
            if(screens != null && newScreen == null) {
                // The loop does not stop at a match, so with duplicate names the last matching
                // entry wins. A translation looked up without source JSON replaces the entry when
                // it parses; otherwise the raw entry is used.
                for (int i = 0; i < screens.length(); i++) {
                    JSONObject screen = screens.optJSONObject(i);

                    if (screen.optString("name").equals(screenName)) {
                        String translatedScreen = Utils.getScreenTranslation(activity, screenName, null, language);
                        if (translatedScreen == null) {
                            newScreen = screen;
                        } else {
                            try {
                                newScreen = new JSONObject(translatedScreen);
                            } catch (Exception e) {
                                e.printStackTrace();
                                newScreen = screen;
                            }
                        }
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void params) {
            try {
                // If the dashboard still wasn't found, fall back to the bundled raw resource.
                if(newScreen == null && "dashboard".equals(screenName)) {
                    try {
                        newScreen = new JSONObject(Utils.readRawTextFile(activity, R.raw.dashboard));
                    } catch (JSONException exc) {}
                }

                // A screen that cannot be found anywhere closes this fragment.
                if (newScreen == null) {
                    popLastFragment();
                } else {
                    // With onlyIfNeeded an existing screen is replaced only when its "version"
                    // differs, a missing version counting as 0: current 3 and new 3 skip
                    // rendering, new 4 renders. Without onlyIfNeeded, or before any screen is
                    // loaded, the new JSON is always rendered.
                    if (!onlyIfNeeded || newScreen == null || screen == null || newScreen.optInt("version", 0) != screen.optInt("version", 0)) {
                        screen = newScreen;
                        // The title is localized with the raw title as fallback, and menu items
                        // are attached only when this fragment is active or the dashboard is on
                        // top.
                        if(updateActionBar) {
                            setActionBarTitle(SyncEngine.localizeString(activity, screen.optString("title"), screen.optString("title")));
                            PanesActivity pa = (PanesActivity)activity;
                            // Only attach the action bar while the dashboard is the fragment being shown.
                            Fragment topFragment = pa.getActiveNavTopFragment();
                            if(isActiveFragment() || (topFragment != null && topFragment instanceof TimedFragment && ((TimedFragment) topFragment).fragmentTag.equals(BASE_TAG + "_" + "dashboard"))) {
                                onActionBarAttach();
                            }
                            updateActionBarTitle();
                        }

                        Log.d("Launch", "Screen json found, rendering.");
                        new RenderHtmlTask().execute(updateActionBar);

                    }
                }
            } catch(Exception e) {
                // Errors here are only printed, so a failed step leaves the previous page in
                // place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the action bar icons from the screen's leftButton and rightButton entries, left
     * before right; only "sync.png" and "settings_small.png" produce an icon. With no screen
     * loaded yet the menu items are cleared. The 24 by 24 size is in pixels, and the margin
     * attributes are attached only to settings icons.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        if (screen == null) {
            actionbarMenuItems = null;
            return;
        }

        MenuItemAttributes attributes = new MenuItemAttributes();

        attributes.leftMargin = 0;
        attributes.rightMargin = 15;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24,24);
        View.OnClickListener clickListener;

        ImageView actionBarIcon;
        if (screen.has("leftButton")) {
            JSONObject button = screen.optJSONObject("leftButton");
            if (button.has("image")) {
                String image = button.optString("image");
                // A left sync icon keeps the plain image; only the right one goes through
                // updateSyncIcon and can turn red. If both sides are sync, the sync field ends up
                // pointing to the right one.
                if ("sync.png".equals(image)) {
                    sync = new ImageView(activity);
                    sync.setClickable(true);
                    sync.setImageResource(R.drawable.sync_ab);
                    sync.setLayoutParams(layoutParams);
                    sync.setScaleType(ImageView.ScaleType.FIT_XY);

                    clickListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            openTarget("sync");
                        }
                    };

                    sync.setOnClickListener(clickListener);
                    menuItems.add(sync);
                } else if ("settings_small.png".equals(image)) {
                    actionBarIcon = new ImageView(activity);
                    actionBarIcon.setClickable(true);
                    actionBarIcon.setImageResource(R.drawable.settings_small);
                    actionBarIcon.setLayoutParams(layoutParams);
                    actionBarIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    actionBarIcon.setTag(attributes);

                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openTarget("settings");
                        }
                    };

                    actionBarIcon.setOnClickListener(clickListener);
                    menuItems.add(actionBarIcon);
                }
            }
        }

        if (screen.has("rightButton")) {
            JSONObject button = screen.optJSONObject("rightButton");
            if (button.has("image")) {
                String image = button.optString("image");
                if ("sync.png".equals(image)) {
                    sync = new ImageView(activity);
                    sync.setClickable(true);
                    sync.setScaleType(ImageView.ScaleType.FIT_XY);
                    // sync must be assigned before updateSyncIcon, which changes its image and
                    // invalidates the menu.
                    updateSyncIcon();
                    sync.setLayoutParams(layoutParams);

                    clickListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            openTarget("sync");
                        }
                    };

                    sync.setOnClickListener(clickListener);
                    menuItems.add(sync);
                } else if ("settings_small.png".equals(image)) {
                    actionBarIcon = new ImageView(activity);
                    actionBarIcon.setClickable(true);
                    actionBarIcon.setImageResource(R.drawable.settings_small);
                    actionBarIcon.setLayoutParams(layoutParams);
                    actionBarIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openTarget("settings");
                        }
                    };

                    actionBarIcon.setOnClickListener(clickListener);
                    actionBarIcon.setTag(attributes);
                    menuItems.add(actionBarIcon);
                }
            }
        }
    }

    boolean bannerRefreshRunning = false;
    boolean syncCheckRunning = false;
    ScheduledThreadPoolExecutor syncCheckExecutor;
    /**
     * The sync icon currently in the action bar, or null; updateSyncIcon does nothing while it is
     * null.
     */
    ImageView sync;

    /**
     * Called from onStop and from the ad loop when the show abbreviation is empty.
     */
    protected void cancelTimers() {
        cancelBannerRefreshTimer();
        cancelSyncCheckTimer();
    }

    private void cancelSyncCheckTimer() {
        if (syncCheckExecutor != null) {
            syncCheckRunning = false;
            syncCheckExecutor.shutdownNow();
            syncCheckExecutor = null;
        }
    }

    private void cancelBannerRefreshTimer() {
        // Removing all callbacks drops any posted banner run; clearing the flag also stops a run
        // already in progress at its finally check, and nulling the handler lets the next onStart
        // begin a fresh loop.
        if (adRefreshHandler != null) {
            adRefreshHandler.removeCallbacksAndMessages(null);
            adRefreshHandler = null;
        }
        bannerRefreshRunning = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        UserDatabase.timeAction(activity, "Screen: " + screenName);
        // Dashboard only: ad rotation loop and the unlinked-account notice.
        if ("dashboard".equals(screenName)) {
            // Each run shows the next ad, then reschedules itself from finally with the current
            // bannerRefreshPeriod in seconds, so a change takes effect on the next cycle: 30
            // becomes 30 × 1000L = 30000 ms. The long multiplier keeps large periods from
            // overflowing int.
            final Runnable refreshTask = new Runnable() {
                public void run() {
                    try {
                        // A cancelled timer ends the loop here. Runs already posted are removed
                        // when the timer is cancelled.
                        if (!bannerRefreshRunning) {
                            return;
                        }
                        if (activity == null) {
                            return;
                        }

                        String abbrev = SyncEngine.abbreviation(activity);
                        // An empty show abbreviation stops both timers on the UI thread and ends
                        // the loop.
                        if (abbrev == null || abbrev.length() < 1) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    cancelTimers();
                                }
                            });
                            return;
                        }

                        if (dashboardInterface != null) {
                            final AdEngine.Ad ad = AdEngine.getNextAd(activity);
                            if(ad == null || !isInitializationComplete()) {
                                // do nothing
                            }
                            else {
                                dashboardInterface.showAds(true);
                                Uri uri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                                if (uri == null) {
                                    ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                                }
                                UserDatabase.logAction(activity, "Ad View", ad.serverId);
                                String bannerImageURL = uri != null ? uri.toString() : ad.bannerImageURL;
                                if (!bannerImageURL.startsWith("file://") && !bannerImageURL.startsWith("http://") && !bannerImageURL.startsWith("https://")) {
                                    bannerImageURL = "file://" + bannerImageURL;
                                }
                                String adLink = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);
                                dashboardInterface.changeAd(bannerImageURL, adLink);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Rollbar.reportException(e);
                    }
                    finally {
                        if (adRefreshHandler != null && bannerRefreshRunning) {
                            adRefreshHandler.postDelayed(this, SyncEngine.bannerRefreshPeriod(activity) * 1000L);
                        }
                    }
                }
            };

            // The Handler is created in onStart on the main thread, so runs happen there; a second
            // onStart without an onStop finds the handler set and schedules nothing new. The first
            // ad change comes one period after start.
            if (adRefreshHandler == null) {
                adRefreshHandler = new Handler();
                bannerRefreshRunning = true;
                adRefreshHandler.postDelayed(refreshTask, SyncEngine.bannerRefreshPeriod(activity) * 1000L);
            }

            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
            // The flag is cleared before the dialog shows, so the unlinked notice appears once per
            // time the flag is set.
            if (prefs.getBoolean("unlinked", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("unlinked", false);
                editor.commit();

                new AlertDialog.Builder(activity)
                        .setMessage(SyncEngine.localizeString(activity,"The existing exhibitor staff account has been unlinked from this device"))
                        .setTitle(SyncEngine.localizeString(activity, "Unlinked"))
                        .setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean connectivityCheck() {
        ConnectivityManager conMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();

        return (i != null && i.isConnected() && i.isAvailable());
    }

    protected void renderAdBanner(Template tpl) {
        try {
            AdEngine.Ad ad = AdEngine.getNextAd(activity);

            if (ad == null) {
                dashboardInterface.showAds(false);
                tpl.assign("ADLINKURL", "");
                tpl.assign("ADIMGSRC", "");
                tpl.parse("main.banner.ad");
                // main.banner is parsed after its ad child in both branches.
                tpl.parse("main.banner");
            } else {
                dashboardInterface.showAds(true);

                Uri uri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                if (uri == null) {
                    ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                }

                UserDatabase.logAction(activity, "Ad View", ad.serverId);

                String bannerImageURL = uri != null ? uri.toString() : ad.bannerImageURL;
                if (!bannerImageURL.startsWith("file://") && !bannerImageURL.startsWith("http://") && !bannerImageURL.startsWith("https://")) {
                    bannerImageURL = "file://" + bannerImageURL;
                }

                String adLink = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);
                tpl.assign("ADLINKURL", adLink);
                tpl.assign("ADIMGSRC", bannerImageURL);
                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Fills the notifications section from the current count fields. During a first render they
     * still hold their initial values, since the recount happens in RenderHtmlTask.onPostExecute
     * and the page is brought up to date by updateNotifications after it loads. Three separate try
     * blocks keep a failure in one part from skipping the others.
     */
    protected void renderNotifications(Template tpl, boolean updateActionBar) {
        try {
            String alertTitle = (mostRecentAlert != null && mostRecentAlert.title != null ? mostRecentAlert.title : "");
            // Title and info fall back to empty strings when there is no alert, title or date.
            String alertInfo = (mostRecentAlert != null && mostRecentAlert.date != null ? SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date) : "");
            tpl.parse("main.notifications.msgs_and_alerts.requests");
            tpl.assign("MSGCOUNT", Integer.toString(unreadMessagesCount));
            tpl.parse("main.notifications.msgs_and_alerts.messages");
            tpl.assign("MSGCNTRALERTSURL", SyncEngine.urlscheme(activity) + "://alerts");
            tpl.assign("ALERTCOUNT", Integer.toString(unreadAlertsCount));
            tpl.assign("ALERTTITLE", formatTitle(alertTitle));
            tpl.assign("ALERTINFO", alertInfo);
            tpl.parse("main.notifications.msgs_and_alerts.alerts");
            tpl.parse("main.notifications.msgs_and_alerts");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {
          // Schedule values fall back to "#" and empty text when nothing is upcoming, and the
          // block is parsed either way.
          ScheduleItem next = nextScheduledItem();
          if (next != null) {
              tpl.assign("SCHEDULEURL", getUpcomingScheduleUrl(next));
              tpl.assign("SCHEDULEINFO", SyncEngine.localizeString(activity, "Upcoming from schedule at ") + format.format(new Date(next.date * 1000)));
              tpl.assign("SCHEDULETITLE", (next.title != null ? next.title : ""));
          } else {
              tpl.assign("SCHEDULEURL", "#");
              tpl.assign("SCHEDULEINFO", "");
              tpl.assign("SCHEDULETITLE", "");
          }
          tpl.parse("main.notifications.schedule");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        try {
            tpl.parse("main.notifications");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Renders only the first buttonGrid block; later ones are ignored. A missing content array
     * throws here, and RenderHtmlTask's catch then skips the remaining dashboard sections.
     */
    protected void renderContent(Template tpl) {
        JSONArray blocks = screen.optJSONArray("content");
        for (int blockCtr = 0; blockCtr < blocks.length(); blockCtr++) {
            JSONObject block = blocks.optJSONObject(blockCtr);
            String type = block.optString("type");
            if ("buttonGrid".equals(type)) {
                renderButtonGrid(tpl, block);
                break;
            }
        }
    }

    /**
     * Orders the grid buttons, drops those whose feature or data is absent, and parses one button
     * block per remaining entry.
     */
    protected void renderButtonGrid(Template tpl, JSONObject block) {
        
        ArrayList<JSONObject> buttonBlocks;
        try {
            JSONArray buttonArray = block.optJSONArray("content");
            ArrayList<JSONObject> all_buttons = new ArrayList<JSONObject>(buttonArray.length());
            HashMap<String, JSONObject> toplace_buttons = new HashMap<String, JSONObject>();
            for (int i = 0; i < buttonArray.length(); i++) {
                JSONObject buttonBlock = buttonArray.optJSONObject(i);
                all_buttons.add(buttonBlock);
                // The lookup by target keeps the last block for a duplicate target. Removal from
                // all_buttons matches by identity, as JSONObject does not override equals, so an
                // earlier duplicate stays among the leftovers.
                toplace_buttons.put(buttonBlock.optString("target"), buttonBlock);
            }
            buttonBlocks = new ArrayList<JSONObject>(all_buttons.size());
            // Buttons named in the configured button order come first, in that order.
            String[] forceOrder = SyncEngine.buttonOrder(activity);
            // Targets [news, events, maps] with a button order of [events, news] give [events,
            // news, maps]; order entries without a matching button are skipped.
            for(String target : forceOrder) {
                JSONObject buttonBlock = toplace_buttons.get(target);
                if(buttonBlock != null) {
                    all_buttons.remove(buttonBlock);
                    buttonBlocks.add(buttonBlock);
                }
            }
            // Any additional buttons we haven't accounted for should be put at the end.
            buttonBlocks.addAll(all_buttons);
        } catch(Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
            return;
        }


        try {
            boolean regTarget = false;

            for (JSONObject buttonBlock : buttonBlocks) {
                String target = buttonBlock.optString("target");

                // Drops a button when its target has no data or its feature is off. The hidden
                // flag alone does not drop a button; the target's feature must also be locked.
                // Downloads go only when both handouts and exhibitor videos are missing, places
                // need places plus booths or static places, entertainment needs EventFiltering on
                // and an Entertainment event, and alerts count only ones dated before now.
                if ((buttonBlock.optBoolean("hidden") && SyncEngine.isFeatureLocked(activity, target, false))
                        || ("offers".equals(target) && !AdEngine.queryHasResults(activity, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null))
                        || ("news".equals(target) && !SyncEngine.isFeatureEnabled(activity, "news", false))
                        || ("exhibitors".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM exhibitors LIMIT 1", null))
                        || ("exhibitorSearch".equals(target) && !SyncEngine.isFeatureEnabled(activity, "exhibitorSearch", false))
                        || ("speakers".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM speakers LIMIT 1", null))
                        || ("events".equals(target) && (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false) ?
                            !FMDatabase.queryHasResults(activity, "SELECT serverId FROM events WHERE type IS NULL LIMIT 1", null) :
                            !FMDatabase.queryHasResults(activity, "SELECT serverId FROM events LIMIT 1", null)))
                        || ("entertainment".equals(target) && (!SyncEngine.isFeatureEnabled(activity, "EventFiltering", false) || !FMDatabase.queryHasResults(activity, "SELECT serverId FROM events WHERE type == 'Entertainment' LIMIT 1", null)))
                        || ("localPlaces".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM localPlaces LIMIT 1", null))
                        || ("places".equals(target) && (!FMDatabase.queryHasResults(activity, "SELECT serverId FROM places LIMIT 1", null) || (!FMDatabase.queryHasResults(activity, "SELECT serverId FROM booths LIMIT 1", null) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM places WHERE type = 'static' LIMIT 1", null))))
                        || ("twitter".equals(target) && SyncEngine.getShowRecord(activity).optString("twitter_hash_tag").length() == 0)
                        || ("alerts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM conferenceAlerts WHERE date < ? LIMIT 1", new String[] { Long.toString(new Date().getTime() / 1000) }))
                        || ("messages".equals(target) && !UserDatabase.queryHasResults(activity, "SELECT rowid FROM userMessages LIMIT 1", null))
                        || ("downloads".equals(target) && (
                        !FMDatabase.queryHasResults(activity, "SELECT serverId FROM handouts WHERE (handouts.assignedType = 'exhibitor' OR handouts.assignedType = 'event') AND deleted <> 1  LIMIT 1", null)
                                && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM videos WHERE videos.assignedType = 'exhibitor' LIMIT 1", null)
                        ))
                        || ("documents".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId from documents WHERE type = 'document' LIMIT 1", null))
                        || ("dailies".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId from documents WHERE type = 'daily' LIMIT 1", null))
                        || ("photos".equals(target) && !SyncEngine.isFeatureEnabled(activity, "photos", false))
                        || ("videos".equals(target) && !SyncEngine.isFeatureEnabled(activity, "videos", false))
                        || ("library".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM books LIMIT 1", null))
                        || ("pressCenter".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM pressItems LIMIT 1", null))
                        || ("abstracts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM abstracts LIMIT 1", null))
                        || ("barcodeScanner".equals(target) && !SyncEngine.isFeatureEnabled(activity, "barcodeScanner", false))
                        || ("products".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM products LIMIT 1", null))
                        || ("registration".equals(target) && !SyncEngine.isFeatureEnabled(activity, "registration", false))
                        || ("premiumDocuments".equals(target) && !SyncEngine.isFeatureEnabled(activity, "premiumDocuments", false))
                   ) {
                    continue;
                }
                // A registration button that survives the filter is rendered like any other and
                // suppresses the extra one added after the loop.
                if("registration".equals(target)) {
                    regTarget = true;
                }
                else if ("people".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM persons LIMIT 1", null)

                        || ("leads".equals(target) && !SyncEngine.isExhibitorDevice(activity))

                        || ("leadCapture".equals(target) && !SyncEngine.isExhibitorDevice(activity))

                        || ("speakers?type=author".equals(target)
                        && !FMDatabase.queryHasResults(activity, "SELECT speakers.serverId FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.serverId WHERE speakerTypes.type = ? LIMIT 1", new String[] { "author" }))

                        || ("posters".equals(target)
                        && !FMDatabase.queryHasResults(activity, "SELECT serverId FROM abstracts WHERE abstractType = ? LIMIT 1", new String[] { "poster" }))
                        || ("whatsNow".equals(target) && !SyncEngine.isFeatureEnabled(activity, "whatsNow", true))

                        || ("friends".equals(target)
                        && !SyncEngine.isFeatureEnabled(activity, "dashboardShowFriendsButtonWithMessageCenter", false))
                        || ("globalNotes".equals(target) && !SyncEngine.isFeatureEnabled(activity, "globalNotes", true))) {
                    // Second filter: people, author speakers and posters need matching rows, lead
                    // buttons need an exhibitor device, and whatsNow, friends and globalNotes
                    // follow their features, with whatsNow and globalNotes on by default.
                    continue;
                }
                // Targets without a scheme get the app scheme, so "events" becomes the scheme plus
                // "://events", while "mailto:" targets and full URLs are kept as they are.
                String url = target;
                if (!url.contains("://") && !url.startsWith("mailto:")) {
                    url = SyncEngine.urlscheme(activity) + "://" + target;
                }

                tpl.assign("BTNCLASS", target);
                tpl.assign("BTNURL", url);
                // Button images resolve through localUrlForImageName and captions through
                // localization.
                tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity, buttonBlock.optString("image")));
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, buttonBlock.optString("caption")));
                tpl.parse("main.content.buttons.button");
            }
            // When the registration feature is on but the grid has no surviving registration
            // button, one is appended last with a fixed badge image and caption.
            if(!regTarget && SyncEngine.isFeatureEnabled(activity, "registration", false)) {
                String url = SyncEngine.urlscheme(activity) + "://registration";

                tpl.assign("BTNCLASS", "registration");
                tpl.assign("BTNURL", url);
                tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity,"badge_white.png"));
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Registration"));
                tpl.parse("main.content.buttons.button");
            }
            tpl.parse("main.content.buttons");
        } catch(Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Parses the same about.button block twice with different values, giving two rows: one for the
     * show and one for the app.
     */
    protected void renderAboutButtons(Template tpl) {
        try {
            String urlBase = SyncEngine.urlscheme(activity) + "://";

            tpl.assign("BTNURL", urlBase + "aboutShow");
            tpl.assign("BTNTEXT", SyncEngine.getAboutShowString(activity));
            tpl.parse("main.content.about.button");

            tpl.assign("BTNURL", urlBase + "aboutApp");
            tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "About This App", "About this App"));
            tpl.parse("main.content.about.button");

            tpl.parse("main.content.about");
        } catch(Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Returns the screen CSS with resources filled in. A missing css key yields "", and the
     * literal text "null" yields null. Each "[[key]]" placeholder is replaced by the cached local
     * URL for that resource or, when uncached, by the remote URL while caching starts without a
     * callback. Text containing "%%" is passed through localization.
     */
    protected String parseScreenCSS() {
        String css = screen.optString("css");
        if (css.equalsIgnoreCase("null"))
            css = null;

        if (css != null && css.length() > 0 && screen.has("resources")) {
            JSONObject resourceLookup = screen.optJSONObject("resources");
            if (resourceLookup != null && resourceLookup.names() != null) {
                JSONArray keys = resourceLookup.names();
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.optString(i);
                    String value = resourceLookup.optString(key);
                    Uri uri = ImageCaching.localURLForURL(activity, value, false);
                    if (uri == null) {
                        ImageCaching.cacheURL(activity, value, null);
                        uri = Uri.parse(value);
                    }
                    css = css.replace("[[" + key + "]]", uri.toString());
                }
            }
        }
        if (css != null && css.contains("%%")) {
            css = SyncEngine.localizeString(activity, css);
        }
        return css;
    }

    /**
     * Puts the first html content block into CONTENT with the same placeholder and "%%" handling
     * as parseScreenCSS. Uncached resources here are tracked in cachingResources with
     * cachingCallback, so the page reloads once they arrive. A screen without an html block gets
     * empty content.
     */
    protected void renderHtmlBlock(Template tpl) {
        JSONArray blocks = screen.optJSONArray("content");
        JSONObject htmlBlock = null;
        for (int blockCtr = 0; blockCtr < blocks.length(); blockCtr++) {
            JSONObject block = blocks.optJSONObject(blockCtr);
            String type = block.optString("type");
            if ("html".equals(type)) {
                htmlBlock = block;
                break;
            }
        }

        String content = "";
        if (htmlBlock != null) {
            content = htmlBlock.optString("content");
            if (content != null && content.length() > 0 && screen.has("resources")) {
                JSONObject resourceLookup = screen.optJSONObject("resources");
                if (resourceLookup != null && resourceLookup.names() != null) {
                    JSONArray keys = resourceLookup.names();
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.optString(i);
                        String value = resourceLookup.optString(key);
                        Uri uri = ImageCaching.localURLForURL(activity, value, false);
                        if (uri == null) {
                            ImageCaching.cacheURL(activity, value, cachingCallback);
                            cachingResources.add(value);
                            uri = Uri.parse(value);
                        }
                        content = content.replace("[[" + key + "]]", uri.toString());
                    }
                }
            }
            if (content.contains("%%")) {
                content = SyncEngine.localizeString(activity, content);
            }
        }

        tpl.assign("CONTENT", content);
    }

    /**
     * Minimal page used for non-dashboard screens: a single main block with CSS, CONTENT and three
     * class placeholders, which RenderHtmlTask sets to "no_bg".
     */
    protected String getEmptyTemplateSrc() {
        return "<!-- BEGIN: main -->" +
               "<!DOCTYPE html> " +
               "<html class=\"{TMPLHTMLCLASS}\">" +
               "<head>" +
               "   <meta charset=\"utf-8\">" +
               "   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
               "   <title>{TITLE}</title>" +
               "   <style type=\"text/css\">{CSS}</style>" +
               "   <script src=\"[[jquery]]\"></script>" +
               "</head>" +
               "<body class=\"{TMPLHTMLBODYCLASS}\">" +
               "   <div class=\"template_body {TMPLBODYCLASS}\">" +
               "       {CONTENT}" +
               "   </div>" +
               "</body>" +
               "</html>" +
               "<!-- END: main -->";
    }

    /**
     * Shows a profile reminder at most once per interval when the profile is not filled out. The
     * interval in hours is leadsNagTime (minutes, default 360) divided by 60 with integer
     * division, so 360 gives 6 and 90 gives 1; without a features object it is 12. The
     * filled-profile and dev-device exits return before any timestamp is written.
     */
    public void handleProfileStuff() {

        JSONObject show = SyncEngine.getShowRecord(activity);

        JSONObject features = show.optJSONObject("features");
        int nagTime;
        if (features != null) {
            nagTime = (int)(features.optLong("leadsNagTime", 360) / 60);
        } else {
            nagTime = 12;
        }

        long diff = -1;

        SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Profile", Context.MODE_PRIVATE);
        String lastNagString = settings.getString("lastnag", null);
        Long lastProfileNag = settings.getLong("lastProfileNag", 0);

        // The last reminder time comes from the string form when it parses, otherwise from the
        // millisecond value; diff stays -1 when neither is stored, which counts as due.
        if (lastNagString != null || lastProfileNag != 0) {
            Date lastNag;
            try {
                lastNag = new Date(lastNagString);
            } catch (IllegalArgumentException e) {
                lastNag = new Date(lastProfileNag);
            }
            Date now = new Date();

            diff = now.getTime() - lastNag.getTime();
        }

        // Due when never shown or when more than nagTime hours have passed: with nagTime 6 the
        // threshold is 21600000 ms.
        if (diff == -1 || diff > 1000 * 60 * 60 * nagTime) {
            if (MyProfileFragment.profileFilledOut(activity)) {
                return;
            } else {
                if(isDevDevice(activity)) {
                    return;
                }
            }

            // Both timestamps are written before any dialog, so the interval restarts even when
            // neither leads feature is on and no dialog appears.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastnag", new Date().toString());
            editor.putLong("lastProfileNag", new Date().getTime());
            editor.commit();

            // With leadsRequireProfile the dialog offers only My Profile; with just leads it also
            // offers Not Now. Both are non-cancelable and re-check the activity on the UI thread
            // before showing.
            if (SyncEngine.isFeatureEnabled(activity, "leadsRequireProfile", false)) {
                if(activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(activity != null && !activity.isFinishing()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                                    .setMessage(SyncEngine.localizeString(activity, "profileRequiredNagMessage", "It looks like you haven't filled in your profile yet. You must do so in order to use this application."))
                                    .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            addFragment(new MyProfileFragment());
                                        }
                                    })
                                    .setCancelable(false)
                                    .create().show();
                        }
                    }
                });
                }
            } else if (SyncEngine.isFeatureEnabled(activity, "leads", false)) {
                if(activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(activity != null && !activity.isFinishing()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                                    .setMessage(SyncEngine.localizeString(activity, "profileNagMessage", "It looks like you haven't filled in your profile yet.\n\nFilling in your profile enables the ability to exchange virtual business cards and use the Friends feature."))
                                    .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            addFragment(new MyProfileFragment());
                                        }
                                    })
                                    .setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .create().show();
                        }
                    }
                });
                }
            }
        }
    }

    /**
     * True for the emulator product or a device id in the fixed list; any exception gives false.
     */
    public static boolean isDevDevice(Context ctx) {

        boolean result = false;
        try {
            if(Build.PRODUCT.equals("google_sdk")) {
                result = true;
            } else {
                if (devDeviceIds == null) {
                    devDeviceIds = new ArrayList<String>();
                    devDeviceIds.add("fb086bdaf926f22f");
                    devDeviceIds.add("11709ea9787a380d");
                    devDeviceIds.add("8b9c667fdf6ba838");
                }

                // A device id that is not in the list, including null, gives false.
                String test = SyncEngine.getDeviceId(ctx);
                result = devDeviceIds.contains(test);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Registers for pushes and handles one that arrived while paused, then either reloads when a
     * refresh was queued or, on an initialized dashboard, runs the contextual help. The dashboard
     * also clears notifications and the selected booth, and updates the icon 100 ms later.
     */
    @Override
    public void onResume() {
        super.onResume();

        GCMIntentService.setDelegate(this);
        // The flag is cleared after starting the task, so the same pending update is handled once.
        if (GCMIntentService.updateAvailable) {
            new Update().execute(activity);
            GCMIntentService.updateAvailable = false;
        }

        if (SyncEngine.isFeatureEnabled(activity, "screenReaderOrientationLock", false)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        // A queued refresh takes precedence; the help check runs only when no reload is queued.
        if(prefs.getBoolean("dashboardRefresh", false)) {
            reload(false);
        }
        else if(screenName.equals("dashboard") && isInitializationComplete())
        {
            triggerDashboardContextualHelp();
        }

        // With a quick access bar present, the next page finish also updates the icon.
        if(quickAccessBar != null) {
            shouldUpdateActionBar = true;
        }
        if(screenName.equals("dashboard")) {
            Utils.clearNotifications(activity);

            prefs.edit().remove("selectedBooth").commit();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateIcon();
                }
            }, 100);
        }

        updateActionBarTitle();
    }

    /**
     * Sets the flag onResume checks and reload clears; static so any context can queue a dashboard
     * refresh.
     */
    public static void queueDashboardRefresh(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dashboardRefresh", true);
        editor.commit();
    }

    /**
     * dashboardRefresh re-fetches and re-renders without touching the action bar;
     * dashboardUpdateNotifications recounts and updates the icon, for one alert when an "alert"
     * extra is present; abstract and event updates recount without touching the icon; sync
     * completion re-checks the sync banner.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(screenName.equals("dashboard"))
            {
                if(intent.getAction().equals("dashboardRefresh")) {
                    reload(false, false);
                } else if(intent.getAction().equals("dashboardUpdateNotifications")) {
                    if(intent.hasExtra("alert")) {
                        updateNotifications(true, intent.getStringExtra("alert"), intent.getStringExtra("alertType"));
                    } else {
                        updateNotifications(true);
                    }
                } else if(intent.getAction().equals("abstractUpdated") || intent.getAction().equals("eventUpdated")) {
                    updateNotifications(false);
                } else if(intent.getAction().equals("clientSyncComplete") || intent.getAction().equals("sync_complete")) {
                    updateDashboardSyncBanner();
                }
            }
        }
    };

    /**
     * Re-renders only if the stored screen version changed.
     */
    void updateContent() {
        reload(true);
    }

    /**
     * Prompts about new shows: more than one upcoming show offers to exit to the shows list,
     * exactly one offers to open it, and none shows nothing.
     */
    private void msaUpdateNotification() {
        if(activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final List<JSONObject> upcommingShows = ShellUtils.getUpcommingShows(activity, false);
            if (upcommingShows.size() > 1) {

                builder.setTitle(SyncEngine.localizeString(activity, "New %%Shows%% are available", "New Shows are available"));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Exit to Shows List"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        cancelBannerRefreshTimer();
                        activity.finish();
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        checkBluetooth();
                    }
                });
            } else if (upcommingShows.size() == 1) {

                JSONObject showObject = upcommingShows.get(0);
                String showName = showObject.optString("name", "New Show");
                final FMShow showData = ShellUtils.getShow(activity, showObject.optString("abbreviation"));

                builder.setTitle(SyncEngine.localizeString(activity, "{App Name} is available to install", "{App Name} is available to install").replace("{App Name}", showName));

                builder.setPositiveButton(SyncEngine.localizeString(activity, "Open"), new DialogInterface.OnClickListener() {
                    // Opening switches the stored show: the current activity finishes, the show is
                    // deactivated, the new abbreviation is saved with underscores turned into
                    // dashes, and LaunchScreen starts in a new cleared task with shellRefresh set.
                    // Shared profile data is copied into a fresh files directory when the show is
                    // not installed yet.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        cancelBannerRefreshTimer();
                        activity.finish();

                        Utils.deactivateShow(activity);

                        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
                        prefsEditor.putString("fm_abbreviation", showData.abbreviation.replace("_", "-"));
                        prefsEditor.putBoolean("locked", showData.locked);
                        prefsEditor.commit();
                        FMApplication.updateRollbarCustomData(activity);

                        if (!ShellUtils.isShowInstalled(activity, showData.abbreviation)) {
                            File f = ShellUtils.getFilesDir(activity);
                            f.mkdirs();
                            ShellUtils.copySharedProfileData(activity);
                            ShellStats.logAction(activity, "Show Opened", showData.abbreviation);
                        } else {
                            ShellStats.logAction(activity, "Show Installed", showData.abbreviation);
                        }
                        Intent i = new Intent(activity, LaunchScreen.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("shellRefresh", true);
                        activity.startActivity(i);
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            } else {
                return;
            }

            if(activity != null && !activity.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Turns a bare target into an app URL, so "sync" becomes the scheme plus "://sync", and hands
     * it to PanesURILauncher with this screen's name.
     */
    public void openTarget(String target) {
        String url = target;
        if (!url.contains("://")) {
            url = SyncEngine.urlscheme(activity) + "://" + target;
        }
        PanesURILauncher.launchUri(activity, Uri.parse(url), screenName, this);
    }

    /**
     * Decides how a tapped link is handled; true means it was consumed here. PDF links start the
     * document flow, scheduleItem links for meetings open the meeting view, trackAdClick links are
     * resolved to the ad's target, and everything else goes to htmlViewShouldOverrideUrlLoading.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Path methods won't work with this because it has a position appended to it
        url = removePosition(url);
        Uri uri = Uri.parse(url);
        // Opening an offer stops the ad rotation.
        if(uri.getHost() != null && uri.getHost().equals("offer")) {
            cancelBannerRefreshTimer();
        }
        String lastPath = uri.getLastPathSegment();
        if (lastPath != null) {
            // The text after the last dot is the suffix, compared case-insensitively, and the part
            // before it is passed as the title: "guide.pdf" gives "guide", "a.b.pdf" gives "b",
            // and a segment of just "pdf" gives a null title. The listener lets downloadsChanged
            // retry the document.
            String[] components = lastPath.split("\\.");
                String suffix = components[components.length - 1];
            if (suffix.toLowerCase().equals("pdf")) {
                DownloadsManager.addListener(this);
                pendingDocumentUrl = url;
                handleDocument(components.length > 1 ? components[components.length - 2] : null, url);
                return true;
            }

        } else if(uri.getScheme().equals(SyncEngine.urlscheme(activity)) && uri.getHost().equals("scheduleItem")) {
            String[] pparts;
            String rowId;
            // The row id is the text after the last "=", so "scheduleItem?scheduleItem=7" gives
            // "7".
            pparts = uri.toString().split("=");
            rowId = pparts[pparts.length-1];
            Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverID from userScheduleItems WHERE rowId = ?", new String[] {rowId});
            // A row, a non-null server id and a meeting with that server id are all required to
            // open the meeting response view; otherwise the link falls through. The cursor is
            // closed on both paths.
            if (c.moveToFirst() && !c.isNull(0) && UserDatabase.queryHasResults(activity, "SELECT rowId FROM meetings WHERE serverId = ?", new String[] { c.getString(0) })) {
                MeetingResponseDetailFragment meetingResponseDetailFragment = new MeetingResponseDetailFragment();
                Bundle b = new Bundle();
                b.putString("meetingid", c.getString(0));
                meetingResponseDetailFragment.setArguments(b);
                openInMenu(activity, meetingResponseDetailFragment);
                c.close();
                return true;
            }
            c.close();
        } else if(uri.getScheme().equals(SyncEngine.urlscheme(activity)) && uri.getHost().equals("trackAdClick")) {
            String target = null;
            // The ad parameter must be a number for Long.valueOf; a missing ad row consumes the
            // link with no navigation.
            AdEngine.Ad ad = AdEngine.load(activity, Long.valueOf(uri.getQueryParameter("ad")));
            if (ad == null) {
                return true;
            }
            long creativesCount = AdEngine.creativesCount(activity, ad);
            // Target priority: an offer page when the ad has a landing page or creatives, then its
            // action, then its exhibitor; an ad with none of these is consumed with no navigation.
            // An action URL for an installed show with a "url" parameter is handled by recursing
            // on that parameter instead.
            if (ad.landingPageURL != null && ad.landingPageURL.length() > 0 || creativesCount > 0) {
                target = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
            } else if(ad.action != null && ad.action.length() > 0) {
                if (ad.action.contains("://")) {
                    Uri adUri = Uri.parse(ad.action);
                    if (ShellUtils.isShowInstalled(activity, adUri.getHost())) {
                        String fallbackUrl = adUri.getQueryParameter("url");
                        if(fallbackUrl != null) {
                            return shouldOverrideUrlLoading(view, fallbackUrl);
                        }
                    }
                    target = ad.action;
                } else {
                    target = SyncEngine.urlscheme(activity) + "://" + ad.action;
                }
            } else if(ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
                target = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId ;
            } else {
                return true;
            }
            url = removePosition(target);
        }
        return htmlViewShouldOverrideUrlLoading(view, url);
    }

    protected boolean htmlViewShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equals("schedule")) {
            EventDetailFragment eventDetailFragment = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", url.substring(11));
            eventDetailFragment.setArguments(args);
            addFragment(eventDetailFragment);
            return true;
        } else if (uri.getScheme().equals("speaker")) {
            SpeakerDetailFragment speakerDetailFragment = new SpeakerDetailFragment();
            Bundle args = new Bundle();
            args.putString("id", url.substring(10));
            speakerDetailFragment.setArguments(args);
            addFragment(speakerDetailFragment);
            return true;
        } else if(url.startsWith(SyncEngine.urlscheme(activity))) {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
            return true;
        } else if(url.startsWith("file:")) {
            return false;
        } else {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
            return true;
        }
    }

    private String removePosition(String url) {
        if (url.endsWith("?position=right")) {
            url = url.replace("?position=right", "");
        }
        if (url.endsWith("?position=left")) {
            url = url.replace("?position=left", "");
        }
        return url;
    }

    /**
     * True when at least one installed activity can handle ACTION_VIEW for this file as
     * application/pdf.
     */
    private boolean canDisplayPdf(Context context,Uri file) {
        PackageManager packageManager = context.getPackageManager();

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(file, "application/pdf");

        return packageManager.queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Explains how the people list is filled; OK opens the people list and My Profile opens the
     * profile editor. The dialog cannot be cancelled.
     */
    private void showAttendeeDialog(final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(SyncEngine.localizeString(ctx, "About %%People%%", "About %%People%%", "People"))
                .setMessage(SyncEngine.localizeString(ctx, "About People Text", "The %%People%% List is populated by people who have chosen to make their profile public. To make your profile public, tap on %%My Profile%% and turn ON Publish my %%Profile%% to %%People%% list.", "People"))
                .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK", "People"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(ctx) + "://people"), ScreenRendererFragment.this);
                    }
                }).setPositiveButton(SyncEngine.localizeString(ctx, "My Profile", "My Profile", "People"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addFragment(new MyProfileFragment());
            }
        })
                .setCancelable(false)
                .create().show();
    }

    /**
     * Opens a downloaded PDF or queues its download. A row with a non-null completed value opens
     * the file through a chooser, or shows a toast when no viewer exists. A row that exists but is
     * not completed does nothing and waits for downloadsChanged. With no row, the loading dialog
     * shows and DownloadsManager.addDownload starts the download.
     */
    private void handleDocument(String title, String url) {
        boolean exists = false;
        Cursor dl = null;

        try {
            // Only the first matching row is read; completed, rowid and localPath are columns 0 to
            // 2, and completed and localPath are the ones used.
            dl = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});
            if (dl.moveToFirst()) {
                if (!dl.isNull(0)) {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    // Clears the pending URL only when this call is for that URL, ignoring case.
                    if (url.equalsIgnoreCase(pendingDocumentUrl)) {
                        pendingDocumentUrl = null;
                    }
                    try {
                        File file = new File(dl.getString(2));
                        if (canDisplayPdf(activity, Uri.fromFile(file))) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.fromFile(file), "application/pdf");
                            UserDatabase.logAction(activity, "Viewing PDF", url);
                            startActivity(Intent.createChooser(i, "Open PDF:"));
                        } else {
                            //INFO TOAST FOR PDF
                            Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        //INFO TOAST FOR PDF
                        Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                    }
                }
                exists = true;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (dl != null) {
                dl.close();
            }
        }
        if (!exists) {
            //if download not ready then start download in background
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            } else if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            // The URL is remembered in requestedDocuments and the download logged; completion is
            // reported through downloadsChanged.
            DownloadsManager.addDownload(activity, "document", null, null, null, title, url);
            if (requestedDocuments == null) {
                requestedDocuments = new ArrayList<String>();
            }
            requestedDocuments.add(url);
            UserDatabase.logAction(activity, "Downloading PDF", url);
        }
    }

    /**
     * Stops the screen timer and drops the push delegate; onResume checks
     * GCMIntentService.updateAvailable for updates that came in meanwhile.
     */
    @Override
    public void onPause() {
        super.onPause();
        UserDatabase.stopTimingAction(activity, "Screen: "+ screenName);
        GCMIntentService.removeDelegate();
    }

    /**
     * Stopping the timers here pairs with onStart, which restarts the dashboard ad loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelTimers();
    }

    /**
     * Post-load work for every rendered page, plus link routing through the fragment.
     */
    public class ScreenRendererWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(Build.VERSION.SDK_INT < 19) {
                parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            }
            if (isCustomBackgroundEnabled()) {
                Utils.makeWebviewTransparent(activity, parentView, webView);
            }

            webView.setBackgroundColor(Color.TRANSPARENT);
            SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);

            // One prompt runs per page finish, in this order: the new-shows prompt, then the
            // forced-show notice, then the Bluetooth check. Each flag is removed before its dialog
            // so it is shown once.
            if (slugPrefs.getBoolean("gentleNudge", false)) {
                slugPrefs.edit().remove("gentleNudge").commit();
                msaUpdateNotification();
            } else if (slugPrefs.getBoolean("forcedToShow", false)) {
                slugPrefs.edit().remove("forcedToShow").commit();
                FMShow show = ShellUtils.getShow(activity, SyncEngine.abbreviation(activity));
                String msaShowTitle = show.name;
                if (!showForcedDialogDisplayed(activity)) {
                    displayShowForcedDialog(msaShowTitle);
                }
            } else {
                checkBluetooth();
            }

            // The dashboard gets its live data after the HTML has loaded, then resets the action
            // bar flag for the next load.
            if(screenName.equals("dashboard")) {
                updateNotifications(shouldUpdateActionBar);
                shouldUpdateActionBar = true;

                if (!initialTargetShown) { triggerDashboardContextualHelp(); }
                // setTemplateLoaded is called after the notifications have been pushed to the
                // page.
                dashboardInterface.setTemplateLoaded(activity);
                Utils.applyBackgroundWebView(activity, parentView);
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // The argument is removed before syncing so later page finishes, such as after a
            // reload, do not start another background sync.
            if (getArguments().containsKey("startBgSync")) {
                getArguments().remove("startBgSync");
                SyncConveniences.performBackgroundSync(activity, new SyncEngine.Delegate() {
                    public void syncDone() {
                        SyncConveniences.handleSyncComplete(activity);
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Returns true when the fragment consumed the URL; otherwise defers to the default
         * WebViewClient behaviour.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (ScreenRendererFragment.this.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public String getScreenName() {
        return screenName;
    }

    /**
     * Red when the server has updates, leads are unsynced or the profile is marked dirty; the
     * theme_override_key tag records which state is shown. Changes go through runOnUiThread, which
     * runs at once when already on that thread.
     */
    private void updateSyncIcon() {
        if (sync != null) {
            if (serverHasUpdates || LeadsListFragment.hasUnsyncedLeads(activity) || ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sync.setTag(R.id.theme_override_key, true);
                        sync.setImageResource(R.drawable.sync_red);
                        defaultBar.invalidateMenu();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sync.setTag(R.id.theme_override_key, false);
                        sync.setImageResource(R.drawable.sync_ab);
                        defaultBar.invalidateMenu();

                    }
                });
            }
        }
    }

    /**
     * Asks the server about updates off the UI thread, stores the answer in serverHasUpdates, and
     * shows the sync banner when there are server updates, unsynced leads or a dirty profile. The
     * banner taps through to the "://sync" callback built in init.
     */
    private void updateDashboardSyncBanner() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... args) {
                return SyncEngine.serverHasUpdates(activity);
            }

            @Override
            public void onPostExecute(Boolean hasUpdates) {
                serverHasUpdates = hasUpdates;
                boolean hasUnsync = serverHasUpdates || LeadsListFragment.hasUnsyncedLeads(activity);
                boolean dirty = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false);
                boolean show = false;
                if(serverHasUpdates || hasUnsync || dirty) {
                    show = true;
                }

                if(dashboardInterface != null) {
                    dashboardInterface.showSyncBanner(show, dashboardSyncMessage, dashboardSyncCallback);
                    updateSyncIcon();
                }

            }
        }.execute();
    }

    /**
     * Non-cancelable notice that a show was opened automatically; OK leads to the Bluetooth check.
     * The localized text falls back to a message with the show title. The flag written here is the
     * one showForcedDialogDisplayed reads before onPageFinished calls this method.
     */
    public void displayShowForcedDialog(final String msaShowTitle) {
        if(activity != null && !activity.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(SyncEngine.localizeString(activity, "msaShowForcedTitle", "Show Switched"));
            builder.setMessage(SyncEngine.localizeString(activity, "msaShowForcedDescription", msaShowTitle + " has been opened automatically."));
            builder.setCancelable(false);
            builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    checkBluetooth();
                }
            });
            SharedPreferences.Editor slugPrefsEditor = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit();
            slugPrefsEditor.putBoolean("forcedDialogDisplayed", false);
            slugPrefsEditor.commit();
            if(activity != null && !activity.isFinishing()) {
                builder.show();
            }
        }
    }

    // Whether the forced show dialog has already been displayed
    public static boolean showForcedDialogDisplayed(Context ctx) {
        // Defaults to false when the key was never written.
        return ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).getBoolean("forcedDialogDisplayed", false);
    }

    @Override
    public void onBackPressed(boolean hardwarePressed) {
        // If we press the back button on the dashboard, we want to back out.
        if(screenName.equals("dashboard")) {
            Utils.backgroundApp(activity);
        }
        else {
            // Any other screen removes itself from the pane stack.
            popLastFragment();
        }
    }

    @Override
    public void updateIcon() {
        // If we get a notification or are otherwise updating the icon, we need to make sure we
        // are actually looking at the dashboard or this may put up the wrong icon.
        try {
            // If the activity is not a PanesActivity the cast throws and the silent exception
            // handler takes it, leaving the icon unchanged. When another fragment is on top the
            // default icon is restored.
            PanesActivity pa = (PanesActivity) activity;
            Fragment topFragment = pa.getActiveNavTopFragment();
            if (topFragment != null && topFragment instanceof TimedFragment && ((TimedFragment) topFragment).fragmentTag.equals(BASE_TAG + "_" + "dashboard")) {
                updateMessageCenterIcon();
            } else {
                if (defaultBar != null) {
                    defaultBar.resetIcon();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Nags about Bluetooth only while the show runs (start and end dates inclusive), the show has
     * beacons, Bluetooth LE is present and compatible but turned off, and the nag period has
     * passed. timeToBeaconNag is in minutes, default 1, and times are stored in seconds: last nag
     * 1000, now 1030 and period 60 give 30 < 60, so no dialog. The timestamp is saved before
     * showing.
     */
    protected void checkBluetooth() {
        if(IBeaconManger.hasBeacons(activity)) {
            Date now = new Date();
            if(!SyncEngine.getShowEndDate(activity).before(now) && !SyncEngine.getShowStartDate(activity).after(now)) {
                if(!IBeaconManger.isBluetoothEnabled() && IBeaconManger.hasBluetoothLE(activity) && (IBeaconManger.getIncompatibilityReason(activity) == null)) {
                    SharedPreferences prefs = activity.getSharedPreferences("last_occurance", Context.MODE_PRIVATE);
                    Date lastNag = new Date(prefs.getLong("beacon_nag", 0) * 1000);
                    long nagPeriod = SyncEngine.getShowRecord(activity).optLong("timeToBeaconNag", 1) * 60;
                    long diff = now.getTime()/1000 - prefs.getLong("beacon_nag", 0);
                    if(diff >= nagPeriod) {
                        if (activity != null && !activity.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(SyncEngine.localizeString(activity, "bluetoothNagTitle", "Bluetooth Disabled"));
                            builder.setMessage(SyncEngine.localizeString(activity, "bluetoothNagMessage", "Please enable Bluetooth in device settings to receive location based alerts."));
                            builder.setCancelable(false);
                            builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
                            prefs.edit().putLong("beacon_nag", now.getTime()/1000).commit();
                            if (activity != null && !activity.isFinishing()) {
                                builder.show();
                                UserDatabase.logAction(activity, "Bluetooth Nag Shown");
                            }
                        }
                    }
                }
            }
        }
    }
}
