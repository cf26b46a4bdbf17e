package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsSubmitQuestionFragment extends ArsTemplateFragment implements Ars.ArsQuestionListener {

    /** Fragment tag used to identify fragments of this type */
    public static final String TAG = "ArsSubmitQuestionFragment";
    public static final String CAPTION_CONTEXT = "Ars";

    /** question id */
    private String currentQuestionId;

    /** web view client handling the submit link */
    WebViewClient client;

    /** localized message for an empty question */
    private String arsEmptyQuestionError;

    /** space for title */
    protected String title;
    
    public ArsSubmitQuestionFragment() {
        fragmentTag = ArsSubmitQuestionFragment.TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("ARS Question View");
        setTimedId(serverId);
        init();

        Log.d("debug", "ArsSubmitQuestionFragment");
    }

    private void init() {
        new ArsSubmitQuestionInitTask().execute();
    }

    @Override
    public void onPollComplete(String error, JSONObject response) {
        if (response != null) {
        	// The question id is recorded only when a response exists, and becomes null when the
        	// response has no question_id.
        	String questionId = response.optString("question_id", null); {
        		currentQuestionId = questionId;
        	}

            // A null error and a "nonetconnection" error both show Disconnected in red.
            if (error == null || error.equals("nonetconnection")) {
                setConnectivityIndicatiorRed(SyncEngine.localizeString(activity, "Disconnected"));
            }
            else if ("OK".equals(response.optString("status"))) {
                setConnectivityIndicatiorGreen(SyncEngine.localizeString(activity, "Accepting Questions"));
            }
            else {
                String message = response.optString("error");
                // "No open questions" still counts as accepting questions, so it shows green here;
                // any other error text is localized and shown in red.
                if ("No open questions".equals(message)) {
                    setConnectivityIndicatiorGreen(SyncEngine.localizeString(activity, "Accepting Questions"));
                } else {
                    setConnectivityIndicatiorRed(SyncEngine.localizeString(activity, message));
                }
            }
        }
    }
    
    
    /**
     * Shows the given title as is, in green when connected and in red otherwise.
     */
    public void setConnectivityStatus (boolean connected, String title) {
        if (connected) {
            setConnectivityIndicatiorGreen(title);
        } else {
            setConnectivityIndicatiorRed(title);
        }
    }

    /**
     * Uses unlocalized literal labels, unlike the poll handler.
     */
    public void setConnectivityStatus(boolean connected) {
        if (connected) {
            setConnectivityIndicatiorGreen("Online");
        } else {
            setConnectivityIndicatiorRed("Disconnected");
        }
    }

    /**
     * Called back through Ars.ArsQuestionListener after a submitted question is received; it
     * clears the field and then returns to the previous fragment.
     */
    @Override
    public void onQuestionReceived() {
        clearText();
        popLastFragment();
    }

    private void clearText() {
        // Runs a javascript: URL in the page that empties every element with the ars-textarea
        // class.
        webView.loadUrl("javascript:$('.ars-textarea').val('')");
    }

    private void submitQuestion(String question) {
        // An empty question shows the localized toast and reloads the page instead of calling the
        // server.
        if(question.length() == 0) {
            Toast.makeText(activity, arsEmptyQuestionError, Toast.LENGTH_SHORT).show();
            if(webView != null) {
                webView.reload();
            }
        } else {
            Ars.submitQuestion(activity, serverId, question, this);
        }

    }

    private class ArsSubmitQuestionWebViewClient extends HTMLViewWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // The form's text arrives in the link's "question" query parameter.
            if(uri.getScheme().equals("submit")) {
                submitQuestion(uri.getQueryParameter("question"));
            }
            // Every link is consumed, so the WebView never navigates away from the form.
            return true;
        }
        public void onPageFinished(WebView wv, String url) {
            super.onPageFinished(wv, url);
            // Once the web view takes focus, the soft keyboard is shown so that the user can type
            // at once.
            if(webView.requestFocus()) {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                webView.requestFocus();
            }
        }

    }

    protected class ArsSubmitQuestionInitTask extends AsyncTask<Void, Void, String> {
        
        @Override
        public void onPreExecute() {

            // Runs on the UI thread before the page is loaded, so the submit link is intercepted
            // from the first load.
            client = new ArsSubmitQuestionWebViewClient();
            webView.setWebViewClient(client);
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            
        }

        @Override
        public String doInBackground(Void... Void) {

            if (serverId != null && serverId.length() > 0) {  
                try {

                	// Runs only with a non-empty serverId; when no session is found, title stays
                	// null.
                	Event session = Ars.getSession(activity, serverId);

                    if (null != session) {
                        title = (session.title != null ? session.title : null);
                    }

                } catch (Exception ex) { ex.printStackTrace(); }
            }

            // Prepared in the background so that submitQuestion can show it without another
            // lookup.
            arsEmptyQuestionError = SyncEngine.localizeString(activity, "arsEmptyQuestionError", "Please enter a question to ask.");
            
            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_question", null);
            tpl.assign("URLSUBMITQUESTION", "submit://");            

            return finishParsingTemplate(tpl);
        }

        @Override
        public void onPostExecute(String html) {
            // Falls back to the localized "ARS" when there is no session title.
            setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));

            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null); 
            // Moves focus into the page, which lets onPageFinished open the keyboard.
            webView.requestFocus(View.FOCUS_DOWN);
            
            helpManager.trigger("ch_tmpl_ars_question");
        }
    }

}
