package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsMultipleChoiceFragment extends ArsTemplateFragment implements FMTemplateFragment.URLListener {

    /** Fragment tag used to identify fragments of this type */
    public static final String TAG = "ArsMultipleChoiceFragment";
    public static final String CAPTION_CONTEXT = "Ars";

    /** URL scheme of the answer links */
    private static final String MULTIPLE_CHOICE_URLSCHEME = "arsmulti";

    /** question id */
    private String currentQuestionId;
    /**
     * Set to true only when a poll returns status OK, and set to false on every other poll
     * outcome; overrideUrl reads it to decide whether an answer may be sent.
     */
    boolean isLive;

    /** title */
    protected String title;

    /** last connectivity status shown to the user */
    protected String statusMessage;

    public ArsMultipleChoiceFragment() {
        fragmentTag = ArsMultipleChoiceFragment.TAG;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("ARS Clicker View");
        setTimedId(serverId);
        // Routes WebView link taps to overrideUrl below.
        setURLListener(this);
        init();
    }

    private void init() {
        // The template is built and the database is read off the UI thread; the page appears only
        // when the task's onPostExecute runs.
        new InitializeArsMultipleChoiceTask().execute();
    }

    @Override
    public boolean overrideUrl(WebView view, String url) {

        Uri uri = Uri.parse(url);

        if( uri.getScheme().equals(MULTIPLE_CHOICE_URLSCHEME)) {

            // When the arsProfileRequired feature is on, this branch is taken instead of the
            // isLive check, so an unfilled profile shows the profile dialog and stops the answer.
            if (SyncEngine.isFeatureEnabled(activity, "arsProfileRequired", false)) {

                if (!MyProfileFragment.profileFilledOut(activity)) {
                    displayMyProfileRequiredDialog();
                    return true;
                }
            }
            else if (!isLive) {

                // Reuses the last message set by onPollComplete. Before any poll has stored one,
                // it falls back to the localized connection error.
                String description = statusMessage;
                if (description == null || description.length() < 1) {
                    description = SyncEngine.localizeString(activity, "arsConnectionError", "Error connecting to server.  Please check your internet connection.");
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Error"))
                    .setMessage(description)
                    .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .create();

                dialog.show();
                return true;
            }

            String response = uri.getHost();
            submitResponse(response);
        } else if(uri.getScheme().equals("askquestion")) {
            ArsSubmitQuestionFragment fragment = new ArsSubmitQuestionFragment();

            // Passes this fragment's arguments on so the question page works on the same session.
            fragment.setArguments(getArguments());

            addFragment(fragment);
        }

        // Returning true for every URL, including schemes other than these two, keeps the WebView
        // from navigating away from the generated page.
        return true;  //Cancel any further link processing
    }

    @Override
    public void onPollComplete (String error, JSONObject response) {
        
        try {
            // A null response or a missing question_id leaves questionId null, which clears
            // currentQuestionId so that later answers are dropped by submitResponse.
            String questionId = null;
            if (response != null) {
            	questionId = response.optString("question_id", null);
            }
            currentQuestionId = questionId;
            
	        // A null error and a "nonetconnection" error are both shown as Disconnected with a red
	        // indicator.
	        if (error == null || error.equals("nonetconnection")) {
	        	// indicate that our last connection failed...with a red dot
	            statusMessage = SyncEngine.localizeString(activity, "Disconnected");
	            setConnectivityIndicatiorRed(statusMessage);
	            isLive = false;
	        } 
	        else if (response != null && "OK".equals(response.optString("status"))) {
	        	// connection successfully established, show a green dot
	            statusMessage = SyncEngine.localizeString(activity, "Question Available");
	            setConnectivityIndicatiorGreen(statusMessage);
                isLive = true;
        	} 
	        else { 
	            // With a null response the message defaults to "No open questions", so a failed
	            // poll with no body shows the yellow waiting state instead of red.
	            String ars_message;
	            if ( response != null ){
	                ars_message = response.optString("error");
	            } else {
	                ars_message = "No open questions";
	            }
	            //This is the only particular case that we don't want to show an error
	            if(ars_message.equals("No open questions")) {

	                statusMessage = SyncEngine.localizeString(activity, "Waiting for question");
	                setConnectivityIndicatiorYellow(statusMessage);
	                isLive = false;
	            } else {
	                // Any other server error text is passed to localizeString as the key and shown
	                // in red.
	                statusMessage = SyncEngine.localizeString(activity, ars_message);
	                setConnectivityIndicatiorRed(statusMessage);
	                isLive = false;
	            }
        	}
        } catch (Exception ex) { 
        	ex.printStackTrace(); 
        }
    }

    /**
     * Sets only the indicator, using unlocalized literal labels; it changes neither isLive nor
     * statusMessage.
     */
    public void setConnectivityStatus(boolean connected, boolean hasQuestion) {
        if (connected) {
            if(hasQuestion) {
                setConnectivityIndicatiorGreen("Question Available");
            } else {
                setConnectivityIndicatiorYellow("Waiting for question");
            }
        } else {
            setConnectivityIndicatiorRed("Disconnected");
        }
    }

    /**
     * Send the user's response to the server
     *
     */
    private void submitResponse(String response) {
        // Answers are sent only while a non-empty question id is known; otherwise the tap does
        // nothing further.
        if (currentQuestionId != null && currentQuestionId.length() > 0) { 
            Ars.submitResponse(activity, currentQuestionId, response);
        }
    }

    private class InitializeArsMultipleChoiceTask extends AsyncTask<Void, Void, String> {
        /**
         * Becomes true when the session enables audience questions, not when a question is open;
         * onPostExecute uses it to pick the help topic.
         */
        private boolean hasQuestion = false;
    	
        @Override
        protected String doInBackground(Void... Void) {

            String s = null;
            Template tpl = null;
            try {
            	
            	// Loads the non-deleted event whose serverId matches this fragment. When none is
            	// found, tpl stays null and is still passed to finishParsingTemplate.
            	Event session = CoreAppsDatabase.getInstance(activity).load(Event.class, "serverId = ? AND deleted <> 1", new String[]{serverId});

                if (session != null) {

                    title = session.title;

                    tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT,
                            "ars_multichoice", null);
                    
                    // Each letter gets a link and a plain label. overrideUrl reads the letter back
                    // from the link's host.
                    tpl.assign("URLA", MULTIPLE_CHOICE_URLSCHEME + "://A");
                    tpl.assign("LABELA", "A");  // note, not captioning these
                    tpl.assign("URLB", MULTIPLE_CHOICE_URLSCHEME + "://B");
                    tpl.assign("LABELB", "B");
                    tpl.assign("URLC", MULTIPLE_CHOICE_URLSCHEME + "://C");
                    tpl.assign("LABELC", "C");
                    tpl.assign("URLD", MULTIPLE_CHOICE_URLSCHEME + "://D");
                    tpl.assign("LABELD", "D");
                    tpl.assign("URLE", MULTIPLE_CHOICE_URLSCHEME + "://E");
                    tpl.assign("LABELE", "E");
                    tpl.assign("URLF", MULTIPLE_CHOICE_URLSCHEME + "://F");
                    tpl.assign("LABELF", "F");

                    if (session.questionsEnabled != 0) {
                        tpl.assign("ASKQUESTIONURL", "askquestion://");
                        // The main.askbutton block is parsed only when questionsEnabled is
                        // non-zero, so sessions without questions show no ask button.
                        tpl.parse("main.askbutton");
                        hasQuestion = true;
                    }
                }

                s = finishParsingTemplate(tpl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return s;

        }

        @Override
        public void onPostExecute(String html) {
            // Falls back to the localized "ARS" when the session had no title or was not found.
            setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));

            // The web view may be gone by the time the task finishes. A null html leaves the
            // current page unchanged.
            if (webView != null) {
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
                if (html != null) {
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            }
            if (hasQuestion) {
                helpManager.trigger("ch_tmpl_ars_mult_question");
            } else {
                helpManager.trigger("ch_tmpl_ars_mult");
            }
        }
    }
}
