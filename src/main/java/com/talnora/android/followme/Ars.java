/*
 * Coordinates the audience response feature: it finds which locally stored events are live
 * sessions with questions or answers enabled, chooses which screen to open for one, and asks the
 * server to poll for open questions, take answers and take audience questions. Live sessions are
 * read from the local events table against a shared reference time that updateAvailableSessions
 * sets, and the open-window check triggers that method itself if it has not run yet. Network calls
 * run as AsyncTasks that read the whole reply as one JSON object off the main thread. They report
 * back on the main thread through ArsPollListener, ArsQuestionListener, a toast or a connectivity
 * dialog. A single static progress dialog and a static list of schedules with open questions are
 * shared across calls.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Every member is static, so the fields below hold state for the whole process rather than per
 * instance.
 */
public class Ars {
    /**
     * Status handed to a poll listener when the server host could not be resolved and the caller
     * asked not to show the connectivity dialog.
     */
    public static final String NO_NETWORK_CONNECTION = "nonetconnection";
    /**
     * Status handed over for every poll that did not fail host lookup, even when the request or
     * parse failed and the JSON is null.
     */
    public static final String POLLING_STATUS_OK = "OK";
    /**
     * Reference time for deciding which sessions are live; only updateAvailableSessions sets it,
     * so it stays fixed between refreshes instead of following the clock.
     */
    private static Date currentTime;
    /**
     * One dialog shared by showProgressDialog and dismissProgressDialog; a non-null value stops a
     * second dialog from being created.
     */
    protected static ProgressDialog progressDialog;
    /**
     * Poll callbacks add to whichever list this field holds when they return, so its content keeps
     * growing after refreshOpenQuestions returns.
     */
    private static ArrayList<String> schedulesWithOpenQuestions = new ArrayList<>();
    /**
     * When true, getOpenScheduleIds drops the start-time and enabled-feature filters and reads at
     * most DEFAULT_POLLING_TIMER events.
     */
    private static boolean arsDebuggingEnabled = false;
    /**
     * Within this class it serves only as the row limit of the debugging query.
     */
    public static final int DEFAULT_POLLING_TIMER = 5;

    /**
     * After a connectivity check, refreshes sessions. It then shows a no-sessions alert, opens the
     * session named by serverId, or lists all live sessions when no serverId is given; a captive
     * portal or no connection gets a matching error dialog instead.
     */
    public static void handleArsFragmentAction(final Activity activity, final Fragment previousFragment, final String serverId) {
        final Context context = activity;
        ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            public void onConnectionDetermined(boolean hasConnection, boolean hasCaptivePortal) {
                if (hasConnection && !hasCaptivePortal) {
                    // Resets the reference time and starts polls before the list is read; the
                    // polls finish later, so only the new reference time affects openSessions
                    // here.
                    updateAvailableSessions(context);
                    List<Event> openSessions;
                    openSessions = getOngoingSessionsCursor(context);
                    // A null list means either no live schedules or a failed query; both get the
                    // same alert.
                    if (openSessions == null || openSessions.size() == 0) {
                        AlertDialog.Builder noSessions = new AlertDialog.Builder(context);
                        noSessions.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
                        noSessions.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage"))
                               .setCancelable(true)
                               .setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
                                // Empty handler: the button only closes the alert.
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                        AlertDialog alert = noSessions.create();
                        alert.show();
                    } else if (serverId != null && !serverId.isEmpty()) {
                        Event session = null;
                        // Matching is case-insensitive; a serverId not among the live sessions
                        // leaves session null and gets the no-sessions alert.
                        for (Event event : openSessions) {
                            if (event.serverId.equalsIgnoreCase(serverId)) {
                                session = event;
                                break;
                            }
                        }

                        if (session == null) {
                            AlertDialog.Builder noSessions = new AlertDialog.Builder(context);
                            noSessions.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
                            noSessions.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage"))
                                    .setCancelable(true)
                                    .setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            AlertDialog alert = noSessions.create();
                            alert.show();
                            return;
                        }
                        // The flags are stored as integers, and only the value 1 counts as
                        // enabled.
                        boolean questionSubmittal = (session.questionsEnabled == 1);
                        boolean responseEnabled = (session.audienceResponseEnabled == 1);
                        openArsFragment(activity, previousFragment, session.serverId, questionSubmittal, responseEnabled);
                    } else {
                        // Without a serverId the user picks from a list; nothing happens when the
                        // activity is null or is not a FragmentLauncher.
                        if (activity != null && activity instanceof FragmentLauncher) {
                            ((PanesActivity) activity).addFragment(previousFragment, new ArsSessionListFragment());
                        }
                    }
                } else if (hasCaptivePortal){
                    Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
                } else {
                    Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
                }
            }
        });
    }

    /**
     * Sets currentTime before polling because refreshOpenQuestions calls getOpenScheduleIds, which
     * would call back here if currentTime were still null.
     */
    public static void updateAvailableSessions(Context ctx){
        currentTime = new Date();
        refreshOpenQuestions(ctx);
    }

    /**
     * Starts one poll per live schedule and returns at once; each result arrives later on the main
     * thread.
     */
    public static void refreshOpenQuestions(Context ctx){
        ArrayList<String> preloadSchedule = getOpenScheduleIds(ctx);
        // Replaced before the polls start, so schedules from an earlier refresh no longer appear
        // in the returned list.
        schedulesWithOpenQuestions = new ArrayList<String>();
        for (String schedule : preloadSchedule){
            // Passing true means an unresolved host shows the connectivity dialog once per
            // schedule polled, and that schedule is not added.
            Ars.pollServer(ctx, new Ars.ArsPollListener(){
                public void onPollComplete(String pollStatus, JSONObject scheduleInfo){
                    // A question is open when the poll answers with the status "OK", as the
                    // multiple choice screen reads it; a null status is a failed poll.
                    if (POLLING_STATUS_OK.equals(pollStatus) && scheduleInfo != null && "OK".equals(scheduleInfo.optString("status"))){
                        schedulesWithOpenQuestions.add(schedule);
                    }
                }
            }, schedule, true);
        }
    }

    /**
     * Returns the shared list itself; it may still grow while polls from the last refresh are
     * outstanding.
     */
    public static ArrayList<String> getSchedulesWithOpenQuestions(){
        return schedulesWithOpenQuestions;
    }

    /**
     * Resets the reference time so sessions that ended since the last refresh drop out; the events
     * table is queried twice, once inside the refresh and once here.
     */
    public static ArrayList<String> getOpenScheduleIdsAfterRefresh(Context ctx){
        updateAvailableSessions(ctx);
        return getOpenScheduleIds(ctx);
    }

    /**
     * Chooses between the question form and the multiple-choice screen for one schedule and
     * launches it after prev.
     */
    public static void openArsFragment(final Activity activity, final Fragment prev, final String scheduleId, final boolean questionSubmittal, final boolean responseEnabled){
        final Bundle args = new Bundle();
        args.putString("serverId", scheduleId);
        // don't show progress dialog if the session was unambiguous
        if (!responseEnabled && questionSubmittal) {
            Fragment fragment = new ArsSubmitQuestionFragment();
            fragment.setArguments(args);
            PanesURILauncher.launchFragment(activity, fragment, prev);
            return;
        } else if (responseEnabled && !questionSubmittal){
            Fragment fragment = new ArsMultipleChoiceFragment();
            fragment.setArguments(args);
            PanesURILauncher.launchFragment(activity, fragment, prev);
            return;
        }

        // Reached when both flags are true or both are false; the poll result then decides.
        showProgressDialog(activity);
        Ars.pollServer(activity, new Ars.ArsPollListener(){
            public void onPollComplete(String pollStatus, JSONObject scheduleInfo){
                // A null JSON, from a failed request or parse, counts as having no error text.
                String errorMessage = scheduleInfo != null ? scheduleInfo.optString("error") : "";
                // Because && binds tighter than ||, this reads as (poll OK, no "No open questions"
                // error and responses enabled) or questions disabled. Example: both flags false
                // gives the multiple-choice screen whatever the poll returns; both true with the
                // error "No open questions" gives the question form.
                if (POLLING_STATUS_OK.equals(pollStatus) && !errorMessage.equals("No open questions") && responseEnabled || !questionSubmittal) {
                    Fragment fragment = new ArsMultipleChoiceFragment();
                    fragment.setArguments(args);
                    PanesURILauncher.launchFragment(activity, fragment, prev);
                } else {
                    Fragment fragment = new ArsSubmitQuestionFragment();
                    fragment.setArguments(args);
                    PanesURILauncher.launchFragment(activity, fragment, prev);
                }
                // Runs only when the listener is called; with true passed below, an unresolved
                // host shows the connectivity dialog instead and this line is not reached.
                Ars.dismissProgressDialog(activity);
            }
        }, scheduleId, true);
    }


    /**
     * Does nothing unless the shared dialog is showing; the field is cleared so the next
     * showProgressDialog creates a fresh dialog.
     */
    public static void dismissProgressDialog(Activity activity){
        try {
            if(progressDialog != null && progressDialog.isShowing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                progressDialog = null;
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shared indeterminate, cancelable dialog on the UI thread, unless one already
     * exists or activity is null.
     */
    public static void showProgressDialog(Activity activity) {
        if(progressDialog == null) {
            try {
                if (progressDialog == null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Checking For Open Questions"), null, true);
                            progressDialog.setCancelable(true);
                        }
                    });
                }
            } catch (android.view.WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the serverIds of sessions that have started by currentTime and have not yet ended,
     * newest start first.
     */
    public static ArrayList<String> getOpenScheduleIds(Context ctx){
        // Guards the first call; updateAvailableSessions sets currentTime before it re-enters
        // here, so the recursion stops after one level.
        if (currentTime == null){
            updateAvailableSessions(ctx);
        }
        Calendar c = Calendar.getInstance();
        QueryResults schedules;

        ArrayList<String> openScheduleIds = new ArrayList<String>();

        // Stored dates are in seconds, so currentTime in milliseconds is divided by 1000 for the
        // comparison; only non-deleted events with questions or responses enabled qualify.
        if (!arsDebuggingEnabled) {
            //0=date, 1=duration, 2=serverId
            schedules = FMDatabase.getDatabase(ctx).query("events", new String[]{"date", "duration", "serverId"}, "date < ? AND (questionsEnabled <> 0 OR audienceResponseEnabled <> 0) AND deleted <> 1",
                    new String[]{Long.toString(currentTime.getTime() / 1000)}, null, null, "date desc");

        } else {
            // Lists any non-deleted event regardless of start time or features, at most five rows,
            // newest first; the end-time check below still applies.
            schedules = FMDatabase.getDatabase(ctx).query("events", new String[]{"date", "duration", "serverId"}, "deleted <> 1", null, null, null, "date desc", DEFAULT_POLLING_TIMER+"");
        }

        while (schedules.moveToNext()) {
            // The date is read as a double of seconds and scaled to milliseconds, then the
            // duration is added as whole minutes.
            c.setTime(new Date((long) (schedules.getDouble(0) * 1000.0)));
            c.add(Calendar.MINUTE, schedules.getInt(1));
            // Example: date 3600 s is 3,600,000 ms, and duration 90 moves it to 9,000,000 ms; a
            // currentTime of 7,200,000 ms keeps the id, while 9,000,000 ms or more drops it, since
            // the test is strict.
            if (c.getTimeInMillis() > currentTime.getTime()) {
                openScheduleIds.add(schedules.getString(2));
            }
        }
        return openScheduleIds;
    }

    /**
     * Loads the Event rows for every live schedule id, ordered by start date then title, or
     * returns null when there are none or the query fails.
     */
    public static List<Event> getOngoingSessionsCursor(Context ctx) {
        List<Event> sessions;
        ArrayList<String> arsScheduleIds = getOpenScheduleIds(ctx);

        if (arsScheduleIds.size() == 0){
            sessions = null;
        } else {
            // Builds one OR clause per id, doubling single quotes; ids a1 and b'2 give (serverId =
            // 'a1'  OR serverId = 'b''2' ) AND deleted <> 1, and a null id becomes the text
            // 'null'.
            StringBuilder query = new StringBuilder("(");
            for (int i = 0; i < arsScheduleIds.size(); i++) {
                String id = arsScheduleIds.get(i);
                query.append("serverId = '" + (id != null ? id.replace("'", "''") : null) + "' ");
                if (i != arsScheduleIds.size() - 1) {
                    query.append(" OR ");
                }
            }
            query.append(") AND deleted <> 1");
            // Exceptions are reported silently and become null, which callers treat the same as no
            // sessions.
            try {
                sessions = CoreAppsDatabase.getInstance(ctx).query(Event.class, query.toString(), null, null, "date asc, title");
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
                sessions = null;
            }
        }
        return  sessions;
    }

    /**
     * Loads one non-deleted Event by serverId; a failure is reported silently and yields null.
     */
    public static Event getSession(Context ctx, String sessionId){
        Event table;

        try {
            table = CoreAppsDatabase.getInstance(ctx).load(Event.class, "serverId = ? AND deleted <> 1", new String[] {sessionId });
        } catch(Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            table = null;
        }
        return table;
    }


    /**
     * Called on the main thread when a poll finishes; pollStatus is POLLING_STATUS_OK,
     * NO_NETWORK_CONNECTION or null.
     */
    public interface ArsPollListener {
        public void onPollComplete(String pollStatus, JSONObject scheduleInfo);
    }

    /**
     * Shows the connectivity dialog on host failure, the same as passing true to the four-argument
     * form.
     */
    public static void pollServer(Context ctx, Ars.ArsPollListener listener, String scheduleId){
        pollServer(ctx, listener, scheduleId, true);
    }

    /**
     * Each call starts a new AsyncTask, so execute must happen on the main thread; nothing limits
     * how many polls run at once.
     */
    public static void pollServer(Context ctx, Ars.ArsPollListener listener, String scheduleId, boolean showConnectivityDialogOnFailure){
        PollArs poller = new PollArs(ctx, listener, scheduleId, showConnectivityDialogOnFailure);
        poller.execute();
    }

    /**
     * Polls one schedule on a background thread and hands the parsed reply to the listener on the
     * main thread.
     */
    private static class PollArs extends AsyncTask<Void, Void, JSONObject> {
        private Context ctx;
        private ArsPollListener listener;
        /**
         * Set only for an unresolved host, the one failure onPostExecute tells apart; other
         * failures just leave the result null.
         */
        private UnknownHostException connectionError;
        private String fmid;
        private String scheduleId;
        private boolean showConnectionError;

        public PollArs(Context ctx, ArsPollListener listener, String scheduleId, boolean showConnectivityDialogOnFailure){
            super();
            this.ctx = ctx;
            this.listener = listener;
            this.scheduleId = scheduleId;
            // The id is read on the caller's thread when the task is created, not in the
            // background.
            fmid = SyncEngine.getFmid(ctx);
            showConnectionError = showConnectivityDialogOnFailure;
        }

        protected JSONObject doInBackground(Void... arg0) {
            JSONObject result = null;
            try{
                // fmid and scheduleId are appended as they are, without URL encoding.
                String url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ars_poll?fmid=" + fmid + "&schedule_id=" + scheduleId;
                URL u = new URL(url);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Waits up to 10 s to connect and 60 s for data; a timeout is caught below like
                // any other failure and yields null.
                c.setConnectTimeout(10*1000);
                c.setReadTimeout(60*1000);
                c.setRequestMethod("GET");
                c.connect();
                StringBuilder sb = new StringBuilder();
                InputStream in = c.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                String value;
                // Lines are joined without separators; JSON treats line breaks between tokens as
                // whitespace, so the parse is unaffected.
                while( ( value = br.readLine() ) != null )
                {
                    sb.append(value);
                }

                value = sb.toString();

                // A body that is not a JSON object throws here and leaves result null.
                result = new JSONObject(value);

            } catch (UnknownHostException e){
                connectionError = e;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * With showConnectionError set, an unresolved host shows the dialog and the listener is
         * never called, so anything waiting on it, such as a progress dialog, stays as it is.
         */
        protected void onPostExecute(JSONObject result) {
            try {
                if (connectionError != null) {
                    if (showConnectionError) {
                        showArsConnectionError(ctx);
                    } else {
                        listener.onPollComplete(NO_NETWORK_CONNECTION, null);
                    }
                } else {
                    // Non-host failures also land here, so the status is OK while result may be
                    // null.
                    listener.onPollComplete(POLLING_STATUS_OK, result);
                }
            } catch (Exception e){
                // Reached if anything above throws, the listener's own code included; the listener
                // then receives a null status and null info.
                listener.onPollComplete(null, null);
            }
        }

    }

    /**
     * Sends the answer and reports the outcome with a toast or the connectivity dialog; there is
     * no callback.
     */
    public static void submitResponse(Context ctx, String questionId, String response) {
        SubmitArsResponse submitArsResponse = new SubmitArsResponse(ctx, questionId, response);
        submitArsResponse.execute();
    }

    /**
     * The progress dialog is not cancelable, so it stays up until onPostExecute dismisses it.
     */
    public static class SubmitArsResponse extends AsyncTask<Void, Void, JSONObject> {
        private UnknownHostException connectionError;
        private String fmid;
        private Context ctx;
        private String response;
        private String questionId;
        ProgressDialog pd;

        /**
         * Runs on the main thread before doInBackground, so ctx must be able to host a dialog.
         */
        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ctx, (SyncEngine.localizeString(ctx, "Submitting Answer")), (SyncEngine.localizeString(ctx, "Please wait...")), false);
        }

        public SubmitArsResponse(Context ctx, String questionId, String response){
            super();
            this.ctx = ctx;
            this.response = response;
            this.questionId = questionId;
            this.fmid = SyncEngine.getFmid(ctx);
        }

        protected JSONObject doInBackground(Void... arg0) {
            JSONObject result = null;
            try{
                // submit answerId response for question questionId
                String url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ars_submit?fmid=" + fmid + "&id=" + questionId + "&response=" + response;
                // questionId and response travel in the query string without encoding; the POST
                // sends no body.
                URL u = new URL(url);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10*1000);
                c.setReadTimeout(60*1000);
                c.setRequestMethod("POST");
                c.connect();

                StringBuilder sb = new StringBuilder();

                InputStream in = c.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                String value;
                while( ( value = br.readLine() ) != null )
                {
                    sb.append(value);
                }
                value = sb.toString();
                result = new JSONObject(value);

            } catch (UnknownHostException e){
                connectionError = e;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Closes the dialog first, then treats a missing or false success flag the same as a
         * network failure and shows the connectivity dialog.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            try{
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                if (connectionError != null || result == null || !result.optBoolean("success", false)){
                    showArsConnectionError(ctx);
                } else {
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedAnswerConfirmation", "Your answer has been received. You may change your answer while the question remains open."), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }
        }
    }

    /**
     * All three network tasks route their failures to this one dialog, whatever the cause.
     */
    private static void showArsConnectionError(Context ctx){
        ConnectivityCheck.showConnectivityRequiredDialog(ctx);
    }


    // notified once the server confirms that a submitted question was received
    public interface ArsQuestionListener {
        public void onQuestionReceived();
    }


    /**
     * Posts the question and calls listener only after the server reports success.
     */
    public static void submitQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener) {
        SubmitArsQuestion submitQuestion = new SubmitArsQuestion(ctx, scheduleId, question, listener);
        submitQuestion.execute();
    }

    /**
     * Follows the same flow as SubmitArsResponse and also notifies an optional listener on
     * success.
     */
    public static class SubmitArsQuestion extends AsyncTask<Void, Void, JSONObject> {
        private UnknownHostException connectionError;
        private Ars.ArsQuestionListener listener;
        private String fmid;
        private Context ctx;
        private String question;
        private String scheduleId;
        ProgressDialog pd;

        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ctx, (SyncEngine.localizeString(ctx, "Submitting Question")), (SyncEngine.localizeString(ctx, "Please wait...")), false);
        }

        public SubmitArsQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener){
            super();
            this.ctx = ctx;
            this.question = question;
            this.scheduleId = scheduleId;
            this.fmid = SyncEngine.getFmid(ctx);
            this.listener = listener;
        }

        protected JSONObject doInBackground(Void... arg0) {
            JSONObject result = null;
            try{
                // The question is percent-encoded, then each encoded plus (%2B) is rewritten to
                // %20, so a plus sign in the text reaches the server as a space.
                String url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ars_ask_question?fmid=" + fmid + "&schedule_id=" + scheduleId + "&question=" + Uri.encode(question, "utf-8").replace("%2B", "%20");
                URL u = new URL(url);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10*1000);
                c.setReadTimeout(60*1000);
                c.setRequestMethod("POST");
                c.connect();

                StringBuilder sb = new StringBuilder();

                InputStream in = c.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                String value;
                while( ( value = br.readLine() ) != null )
                {
                    sb.append(value);
                }
                value = sb.toString();
                result = new JSONObject(value);

            } catch (UnknownHostException e){
                connectionError = e;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Unlike the poll and answer tasks, this one also reports non-host failures
                // silently.
                FMApplication.handleSilentException(ex);
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try{
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // Uses the same success rule as answers: only an explicit true success flag
                // counts.
                if (connectionError != null || result == null || !result.optBoolean("success", false)){
                    showArsConnectionError(ctx);
                } else {
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedQuestionConfirmation", "Your question has been received."), Toast.LENGTH_SHORT).show();
                    // listener may be null; the toast is shown either way.
                    if (listener != null){
                        listener.onQuestionReceived();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }
        }
    }

}
