/*
 * Builds the HTML detail page for one speaker from the local database and shows it in the
 * fragment's web view. The static factory stores the speaker id under "id" in the arguments;
 * onActivityCreated calls init, which starts an AsyncTask whose background step loads the speaker
 * and fills a Template section by section (header, contact table, bio, disclosures, related
 * sessions, related abstracts). onPostExecute then loads the returned HTML. The speaker, language,
 * sidebar and survey id fields are set in the background step and read afterwards, so
 * getTranslation only works once doInBackground has loaded speaker.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerDetailFragment extends FMTemplateFragment
        implements TranslationInterface {

    public static final String TAG = "SpeakerDetailFragment";
    public static final String CAPTION_CONTEXT = "Speakers";

    private Speaker speaker;
    private TemplateSidebar sidebar;
    private String language;
    /**
     * Empty means no survey for this speaker; doInBackground sets it from the speaker's own
     * "survey_id" attribute or else from the show-wide default, and a non-empty value turns on the
     * rate link and the plain body class.
     */
    private String speakerSurveyId = "";

    /**
     * Only the "speaker" entry of parameters is read; it is stored under "id", the key
     * doInBackground reads back through getArguments.
     */
    public static SpeakerDetailFragment handleSpeakerAction(Activity activity, Map<String, String> parameters, Fragment previousFragment) {
        SpeakerDetailFragment speakerDetailFragment = new SpeakerDetailFragment();

        Bundle args = new Bundle();
        args.putString("id", parameters.get("speaker"));
        speakerDetailFragment.setArguments(args);

        return speakerDetailFragment;
    }

    /**
     * Sets the inherited tag and marks this fragment as not a left-pane one.
     */
    public SpeakerDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The timed action is named here; its id is set later in the background step, once the
        // speaker's serverId is known.
        setTimedAction("Speaker Detail");

        init();
    }

	@Override
	public void onLoadFinished(WebView wv, String url) {
		// Runs after the web view finishes loading the generated page.
		helpManager.trigger("ch_tmpl_speaker");
	}

    private void init() {
        new InitializeSpeakerDetailTask().execute();
    }

    @Override
    public String getTranslation(String key, String possibleValue)   {
        // Reads speaker.serverId, so it must not run before doInBackground has loaded speaker; key
        // names the translated field and possibleValue is passed on as the untranslated value.
        return Utils.getTranslation(activity, key, possibleValue, language, speaker.serverId);
    }

    private void parseContactField(Template tpl, String url, String name, String value) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        tpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
        tpl.assign("BTNURL", url);
        tpl.assign("VALUE", getTranslation(value, url));
        tpl.parse("main.content.section.item.table.link_table_row");
    }

    private class InitializeSpeakerDetailTask extends AsyncTask<Void, Void, String> {
        /**
         * Links abstracts to the speaker through abstractAuthors and sorts by upper-cased
         * sortText, falling back to the name when sortText is null; columns are 0 name, 1
         * embargoDate, 2 serverId, and only 0 and 2 are read below.
         */
        private static final String ABSTRACT_QUERY = "SELECT a.name, a.embargoDate, a.serverId FROM abstracts a, abstractAuthors aa WHERE a.serverId = aa.abstractId AND aa.speakerId = ? ORDER BY coalesce(upper(sortText),upper(name))";

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            Bundle args = getArguments();

            // Kept in a field because getTranslation, also used outside this task, needs the same
            // language.
            language = SyncEngine.getLanguage(activity);

            try {
                // Load errors are only logged and reported, so a failure leaves speaker null and
                // takes the early return below.
                speaker = CoreAppsDatabase.getInstance(activity).load(Speaker.class,
                        "speakers.serverId = ?",
                        new String[] { args.getString("id") });
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }
            if (speaker == null) {
                // A null result tells onPostExecute to only dismiss the progress dialog.
                return null;
            }

            setTimedId(speaker.serverId);

            // check if there is a speaker survey
            QueryResults surveyAttribs = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND value IS NOT NULL AND objectType = 'speaker'", new String[] {speaker.serverId, "survey_id"});
            // The speaker's own survey attribute takes priority; without one the show record's
            // "speaker_survey_id" is used, with an empty string when that key is absent.
            if (surveyAttribs.moveToFirst()) {
                speakerSurveyId = surveyAttribs.getString(0);
            } else {
                speakerSurveyId = SyncEngine.getShowRecord(activity).optString("speaker_survey_id", "");
            }
            String title = null;

            QueryResults type = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[] { speaker.serverId });
            // With exactly one type row the value's first letter is upper-cased before localizing,
            // so "keynote" becomes "Keynote"; a null or empty type leaves title null.
            if (type.getCount() == 1) {
                type.moveToFirst();
                if (!type.isNull(0) && type.getString(0).length() > 0) {
                    String uppertitle = type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1);
                    title = SyncEngine.localizeString(activity, uppertitle, uppertitle, "Speakers");
                }
            } else if (type.getCount() > 1) {
                String typeString = "";
                // The cursor starts before the first row, so moveToNext visits every row; null or
                // empty types are skipped and add no separator.
                while (type.moveToNext()) {
                    if (!type.isNull(0) && type.getString(0).length() > 0) {
                        // The separator is added between the types that are shown, so the types
                        // "keynote" and "panelist" give "Keynote & Panelist".
                        if (typeString.length() > 0) {
                            typeString += " & ";
                        }
                        typeString += SyncEngine.localizeString(activity, type.getString(0).substring(0,1).toUpperCase()+type.getString(0).substring(1), type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1), "Speakers");
                    }
                }
                if (typeString.length() > 0) {
                    title = typeString;
                }
            }

            // If no usable type was found, the generic localized "Speaker" caption is used.
            if (title == null) {
                setActionBarTitle(SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers"));
            } else {
                setActionBarTitle(title);
            }

            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, speaker.serverId);
            // The survey id decides both the body class here and whether the sidebar shows the
            // rate link below.
            if (speakerSurveyId != null && !speakerSurveyId.isEmpty()) {
                tpl.assign("TMPLBODYCLASS", "no_bg");
            } else {
                tpl.assign("TMPLBODYCLASS", "no_bg simple");
            }

            tpl.assign("SECTIONHEADERCLASS", "header");
            tpl.assign("DETAILTYPE", "speaker");

            try {
                // Sidebar errors are reported but do not stop the page from being built.
                sidebar = new TemplateSidebar(activity, tpl, "speaker", webView);

                sidebar.setUrlVariable("SERVERID", speaker.serverId);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

                if (speakerSurveyId != null && !speakerSurveyId.isEmpty()) {
                    sidebar.setUrlVariable("SURVEYID", speakerSurveyId);
                    sidebar.setUrlVariable("OTHERID", speaker.serverId);

                    sidebar.setUrlOverride("rate_speaker", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
                } else {
                    sidebar.setVisible("rate_speaker", false);
                }

                sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            try {
                // Blank or whitespace-only image URLs add no image item.
                if (speaker.imageUrl != null && speaker.imageUrl.trim().length() > 0) {
                    Uri localPath = ImageCaching.localURLForURL(activity, speaker.imageUrl, false);

                    // A cached local copy is preferred; otherwise caching is started and the
                    // remote URL is used for this render, so a later visit can use the local file.
                    if (localPath != null) {
                        tpl.assign("IMAGEURL", localPath.toString());
                        // Each inner block is parsed before its enclosing item block, so the item
                        // takes in what was just assigned; the same order is used in every section
                        // below.
                        tpl.parse("main.content.section.item.image");
                        tpl.parse("main.content.section.item");
                    } else {
                        ImageCaching.cacheURL(activity, speaker.imageUrl, null);
                        tpl.assign("IMAGEURL", speaker.imageUrl);

                        tpl.parse("main.content.section.item.image");
                        tpl.parse("main.content.section.item");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                tpl.assign("TEXT", speaker.name);
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                String speakerTitle = null;
                // A blank title becomes null before translation, so a translation can still supply
                // the heading; the heading is added only when the result is not null.
                if (speaker.title != null && speaker.title.trim().length() > 0) {
                    speakerTitle = speaker.title;
                }

                speakerTitle = getTranslation("title", speakerTitle);

                if (speakerTitle != null) {
                    tpl.assign("TEXT", speakerTitle);
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Company
            try {
                String company = null;

                // Same pattern as the title: blank becomes null, translation may fill it, and a
                // null result adds no heading.
                if (speaker.company != null && speaker.company.trim().length() > 0) {
                    company = speaker.company;
                }

                company = getTranslation("company", company);

                if (company != null) {
                    tpl.assign("TEXT", company);
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Closes the header section, which holds the image, name, title and company items
            // parsed so far.
            tpl.assign("SECTIONCLASS", "section-header");
            tpl.assign("SECTIONHEADERCLASS", "header");
            tpl.parse("main.content.section");

            // parseTable records that at least one table row exists; parseSection also covers the
            // bio, and together they decide whether the table item and the about section are
            // emitted.
            boolean parseTable = false, parseSection = false;

            // Contact info
            try {
                if (speaker.twitter != null && speaker.twitter.trim().length() > 0) {
                    if (!speaker.twitter.contains("twitter.com/")) {
                        speaker.twitter = "https://twitter.com/" + speaker.twitter;
                    } else if (!speaker.twitter.contains("://")){
                        speaker.twitter = "https://"+speaker.twitter;
                    }
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Twitter", "Twitter", CAPTION_CONTEXT));
                    tpl.assign("BTNURL", speaker.twitter);
                    tpl.assign("VALUE", getTranslation("twitter", speaker.twitter));

                    tpl.parse("main.content.section.item.table.link_table_row");
                    parseSection = true;
                    parseTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                if (speaker.linkedIn != null && speaker.linkedIn.trim().length() > 0) {
                    parseContactField(tpl, speaker.linkedIn, "LinkedIn", "linkedin");
                    parseSection = true;
                    parseTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                if (speaker.facebook != null && speaker.facebook.trim().length() > 0) {
                    parseContactField(tpl, speaker.facebook, "Facebook", "facebook");
                    parseSection = true;
                    parseTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                if (speaker.website != null && speaker.website.trim().length() > 0) {
                    parseContactField(tpl, speaker.website, "Website", "website");
                    parseSection = true;
                    parseTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                if (speaker.email != null && speaker.email.trim().length() > 0) {
                    String emailUrl = "mailto:" + speaker.email;
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Email", "Email", CAPTION_CONTEXT));
                    tpl.assign("BTNURL", emailUrl);
                    tpl.assign("VALUE", speaker.email);
                    tpl.parse("main.content.section.item.table.link_table_row");

                    parseSection = true;
                    parseTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                if (speaker.phone != null && speaker.phone.trim().length() > 0) {
                    String phoneUrl = "tel://" + speaker.phone;
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
                    tpl.assign("BTNURL", phoneUrl);
                    tpl.assign("VALUE", speaker.phone);
                    tpl.parse("main.content.section.item.table.link_table_row");

                    parseSection = true;
                    parseTable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                // Extra speaker attributes go into plain table rows with no link; attributes whose
                // value is null or blank are skipped.
                List<ObjectAttribute> attributes = Utils.getAttributes(activity, "speaker", speaker.serverId);

                if (attributes.size() > 0) {
                    for (ObjectAttribute attribute : attributes) {
                        if (attribute.value != null && attribute.value.trim().length() > 0) {
                            tpl.assign("NAME", SyncEngine.localizeString(activity, attribute.name, attribute.name, CAPTION_CONTEXT));
                            tpl.assign("VALUE", attribute.value);
                            tpl.parse("main.content.section.item.table.table_row");
                            parseSection = true;
                            parseTable = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // The table is wrapped into an item only when at least one contact row or attribute
            // row was added, so no empty table is rendered.
            if (parseTable) {
                try {
                    tpl.parse("main.content.section.item.table");
                    tpl.parse("main.content.section.item");
                } catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
            }

            // Bio
            try {
                // The bio is translated before the blank check, so a translation can supply a bio
                // the record lacks; the text is then converted from plain text to HTML.
                speaker.bio = getTranslation("bio", speaker.bio);
                if (speaker.bio != null && speaker.bio.trim().length() > 0) {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "About", "About", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, speaker.bio, 14));
                    tpl.parse("main.content.section.item.paragraph");

                    tpl.parse("main.content.section.item");
                    parseSection = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Closes one about section holding the contact table and the bio; when neither was
            // added, no section is emitted.
            if (parseSection) {
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.assign("SECTIONHEADERCLASS", "");
                tpl.parse("main.content.section");
            }
            // Disclosures
            try {
                // Disclosures form their own about section, separate from the bio section.
                speaker.disclosures = getTranslation("disclosures", speaker.disclosures);
                if (speaker.disclosures != null && speaker.disclosures.trim().length() > 0) {
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Disclosures", "Disclosures", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

	                tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, speaker.disclosures, 14));
	                tpl.parse("main.content.section.item.paragraph");
	                tpl.parse("main.content.section.item");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Related sessions/events
            try {
                // Rows come ordered by event date; column 2 holds seconds, which is why it is
                // multiplied by 1000 for Date, so 60 becomes 60000 milliseconds.
                QueryResults speakerSchedules = FMDatabase.getDatabase(activity).rawQuery("SELECT events.serverId, events.title, events.date, eventSpeakers.role FROM events INNER JOIN eventSpeakers ON events.serverId = eventSpeakers.eventId WHERE eventSpeakers.speakerId = ? ORDER BY events.date", new String[] { speaker.serverId });
                SimpleDateFormat format = Utils.getDateTimeFormat(activity);
                // Times are formatted in the time zone from FMDatabase, not necessarily the
                // device's.
                format.setTimeZone(FMDatabase.getTimeZone(activity));

                if (speakerSchedules.getCount() > 0) {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Sessions", "Related Sessions", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    // The heading is closed as its own item before the list items are added.
                    tpl.parse("main.content.section.item");

                    while (speakerSchedules.moveToNext()) {
                        // Each session's title is translated under that event's serverId, then
                        // joined with its formatted start time by " @ ".
                        tpl.assign("LINEONE", Utils.getTranslation(activity, "title", speakerSchedules.getString(1), language, speakerSchedules.getString(0)) + " @ " + format.format(new Date(speakerSchedules.getLong(2) * 1000)));
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        // A missing or empty role falls back to the localized "Speaker" label.
                        if (!speakerSchedules.isNull(3) && speakerSchedules.getString(3).length() > 0) {
                            tpl.assign("LINETWO", speakerSchedules.getString(3));
                        } else {
                            tpl.assign("LINETWO", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
                        }
                        tpl.parse("main.content.section.item.list.list_item.linetwo");

                        // Tapping an entry opens the event through the app's own URL scheme with
                        // the event's serverId.
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://event?event="+ speakerSchedules.getString(0));
                        tpl.parse("main.content.section.item.list.list_item");
                    }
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

            // Related abstracts
            try {
                QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(ABSTRACT_QUERY, new String[] { speaker.serverId });
                if (cursor.getCount() > 0) {
                    // Unlike related sessions, the heading and the list are parsed into one item
                    // here.
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Abstracts", "Related Abstracts", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    while (cursor.moveToNext()) {
                        tpl.assign("ITEMURL", "abstract://" + cursor.getString(2));
                        tpl.assign("LINEONE", cursor.getString(0));
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-abstracts");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // All sections are closed into the content block, then the theme block is added and
            // finishParsingTemplate turns the template into the returned HTML.
            tpl.parse("main.content");

            return finishParsingTemplate(parseTheme(tpl));
        }

        /**
         * Adds the show's theme block content to the page. A show record without "features" makes
         * getJSONObject throw JSONException, which is caught and logged, so the template is
         * returned unchanged.
         */
        private Template parseTheme(Template tpl) {
            JSONObject themeProps = null;
            try {
                JSONObject features = SyncEngine.getShowRecord(activity).getJSONObject("features");

                if (features.has("themeSettings")) {
                    themeProps = features.getJSONObject("themeSettings");
                }

                // The theme block is only shown when theme settings are present
                if (features.has("themeBlock") && themeProps != null && themeProps.length() > 0) {
                    JSONObject theme = features.getJSONObject("themeBlock");

                    if (theme.has("content")) {
                        // Only the block's "content" string is assigned; a themeBlock without it
                        // adds nothing.
                        tpl.assign("SHOWTHEMEBLOCK", theme.getString("content"));
                        tpl.parse("main.showthemeblock");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return tpl;
        }

        @Override
        public void onPostExecute(String html) {
            // A null html means the speaker was not found, so only the progress dialog is
            // dismissed.
            if (webView != null && html != null) {
                try {
                    // A null base URL is passed, so relative URLs in the page have no base to
                    // resolve against.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    // The interface is exposed to the page's scripts under the name "Android".
                    webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

                    // Called after the HTML is handed to the web view; any exception here is
                    // caught and reported.
                    sidebar.setTemplateLoaded(activity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            } else {
                dismissProgressDialog();
            }
        }
    }
}
