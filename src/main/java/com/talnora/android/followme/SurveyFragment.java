/*
 * Builds a survey form inside a WebView from locally stored survey questions, fills in earlier
 * answers, and writes submitted answers to the user database. init reads the arguments, renders
 * every survey id through setupSurvey and setupSurveyQuestion into a TemplateForm, and loads the
 * resulting HTML. Each field is named by getName, and submitting the form navigates to the app's
 * own scheme; shouldOverrideUrlLoading intercepts that URL and passes it to save, which splits the
 * field names back apart. Free-text "other" choices arrive later through the JavaScript bridge, so
 * pendingAnswers and answeredQuestions hold select answers until every callback has arrived. Photo
 * questions go through attachPicture, the parent activity and onImageChosen, and the encoded image
 * is kept in userSelectedPhotos until save reads it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Survey;
import com.talnora.android.followme.DataClasses.SurveyQuestion;
import com.talnora.android.followme.DataClasses.SurveyQuestionChoice;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFragment extends FMTemplateFragment
                              implements TemplateForm.JavascriptCallbacks, ImageChooserListener {

	/**
	 * The constructor also uses this value as the fragment tag.
	 */
	public static final String TAG = "SurveyFragment";
	/**
	 * Action string of the local broadcast sent for quick-capture lead surveys; receivers must
	 * register this exact text, trailing semicolon included.
	 */
	public static final String QUICK_CAPTURE_SURVEY_END = "quickCaptureSurveyComplete;";
	
	/**
	 * The hosting activity implements this so attachPicture can start the camera or the gallery;
	 * the result comes back through this fragment's onImageChosen or onError. When the activity
	 * does not implement it, surveyParentActivity stays null.
	 */
	public static interface SurveyParentActivity {
		public void takePicture( ImageChooserListener listener );
		public void selectPicture( ImageChooserListener listener );
	}

	/**
	 * These strings are compared with SurveyQuestion.answerType when rendering, and they are also
	 * the first underscore-separated part of each field name, which save reads back through
	 * splitParams.
	 */
	private static final String TEXT_ANSWER_TYPE = "text";
	private static final String RATING_ANSWER_TYPE = "rating";
	private static final String RATING_6_ANSWER_TYPE = "rating6";
	private static final String RATING_10_ANSWER_TYPE = "rating10";
	private static final String SINGLESELECT_ANSWER_TYPE = "singleselect";
	public static final String IMAGE_ANSWER_TYPE = "image";
	private static final String INSTRUCTIONSANSWER_TYPE = "instructions";
	private static final String SPEAKERS_ANSWER_TYPE = "speakers";
	private static final String EXTENDED_SPEAKERS_ANSWER_TYPE = "extendedspeakers";
	private static final String SESSION_DESCRIPTION_ANSWER_TYPE = "session_description";
	private static final String MULTISELECT_ANSWER_TYPE = "multiselect";
	public static final String PHOTO_UPLOAD_ANSWER_TYPE = "photoupload";

	private static final String HOST = "submitTemplate";
	/**
	 * Host of the link drawn for each photo-upload question; intercepting it starts picture
	 * selection.
	 */
	private static final String PHOTO_CAPTURE_HOST = "photo";

	private static final String HINT_TEXT = "";
	
	/**
	 * Set to the same object as form once init has finished building, and used for later
	 * JavaScript calls into the loaded page.
	 */
	private TemplateForm templateForm = null;
	/**
	 * Select-type answers keyed by field name. save rebuilds this map each time, and saveAnswers
	 * writes it only once no "other" text is still outstanding.
	 */
	private HashMap<String, QuestionData> answeredQuestions = new HashMap<String, SurveyFragment.QuestionData>();
	/**
	 * Number of Android.receivedOtherAnswer callbacks still expected. The select parsers add one
	 * for each OTHEROPTION value and receivedOtherAnswer subtracts one; the final save happens
	 * when the count reaches zero.
	 */
	private int pendingAnswers = 0;
	/**
	 * Lets the asynchronous onCompleteCheck result act as back navigation only when the check was
	 * started by onBackPressed.
	 */
	private boolean backPressed = false;
	private List<SurveyQuestion> pictureQuestions;
	/**
	 * Stored base64 photo answers per question, created on first need. They are shown only after
	 * the page has finished loading.
	 */
	private HashMap<QuestionData, String> previousPictures;
	/**
	 * Base64 photos chosen in this session, keyed surveyId_questionIndex with _otherId appended
	 * when present. save uses these as the values of photoupload fields and skips photo fields
	 * that have no entry, so earlier stored photos are not overwritten.
	 */
	private HashMap<String, String> userSelectedPhotos;
	
	/**
	 * Value of the "type" argument; "lead" turns on lead-survey behaviour in handleArgs, save,
	 * finish and handleBackButton.
	 */
	String type;
	
	/**
	 * Row id in the leads table. It is used to find the badge, to open the lead detail screen, and
	 * as the broadcast extra.
	 */
	long leadId;
	/**
	 * The first element of surveyIds; it also picks the template and the timed id.
	 */
	String rootSurveyServerId;
	/**
	 * Subject id appended to field names and used to scope stored responses; for lead surveys it
	 * becomes badgeId:linkedStaffId.
	 */
	String rootOtherId;
	ArrayList<String> surveyIds;
	ArrayList<String> huntIds;
	Template tpl;
	TemplateForm form;
	/**
	 * Reset to 0 in init and read only for the fallback action bar title.
	 */
	int currentSurvey;
	/**
	 * Hunt goal values from the arguments; huntSurveyFinish writes them into completedGoals.
	 */
	String surveyHuntId;
	String surveyGoalId;

    String surveyCode;
	private String uploadPhotoText;
	
	public SurveyFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * True only when a surveys row with this serverId has live = 1; a null id returns false
	 * without a query.
	 */
	public static boolean isLiveSurvey(Context ctx, String surveyId) {
		return surveyId != null ? 
			FMDatabase.queryHasResults(ctx, "SELECT serverId FROM surveys WHERE live = 1 AND serverId = ?", new String[] { surveyId }) :
			false;
	}

	/**
	 * Chooses one of three ways to show the surveys: add a fragment to ctx when it is a
	 * PanesActivity, otherwise add it to the current application activity when that one is a
	 * PanesActivity, otherwise start ScreenRendererActivity. For example, a call from a
	 * non-activity context while a PanesActivity is in front takes the second path.
	 */
	public static void openHuntSurveys(Context ctx, ArrayList<String> huntSurveys, ArrayList<String> huntIds, String goalId, String goalCode) {
		Bundle args = new Bundle();
		args.putStringArrayList("surveys", huntSurveys);
		args.putStringArrayList("hunts", huntIds);
		args.putString("goal", goalId);
		args.putString("goalCode", goalCode);
	
		if( ctx instanceof PanesActivity ) {
			TimedFragment f = new SurveyFragment();
			f.setArguments( args );
			((PanesActivity) ctx).addFragment( f );
			
		} else if( FMApplication.getActivity() instanceof PanesActivity ) {
			// Fall back to the current activity when ctx is not a PanesActivity
			
			TimedFragment f = new SurveyFragment();
			f.setArguments( args );
			((PanesActivity) FMApplication.getActivity()).addFragment( f );
			
		} else {
			// Only this path adds the huntSurvey flag. FLAG_ACTIVITY_SINGLE_TOP reuses a
			// ScreenRendererActivity that is already at the top of the stack instead of stacking
			// another one.
			Context launchContext;
			if( ctx instanceof Activity ) {
				launchContext = ctx;
			} else {
				launchContext = FMApplication.getActivity();
			}
			Intent i = new Intent( launchContext, ScreenRendererActivity.class );
			args.putBoolean("huntSurvey", true);	
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtras(args);
			((Activity) launchContext).startActivity(i);	
		}	
	}

	/**
	 * init uses the inherited activity and webView, so it runs after the superclass call.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Survey");
		init();
			
	}

	/**
	 * The order matters. handleArgs must run first because the template and titles depend on
	 * rootSurveyServerId, and pictureQuestions must exist before setupSurvey adds to it. The
	 * submit button is added only after all surveys, so one submission covers every survey shown.
	 */
	private void init() {
		if( activity instanceof SurveyParentActivity ) {
			surveyParentActivity = (SurveyParentActivity) activity;
		}

		handleArgs( getArguments() );

		// Setup our template.
		tpl = FMTemplateTheme.getTemplate( activity, null, "survey", rootSurveyServerId );
		form = new TemplateForm( activity, tpl );
		form.setFormMethod( "get" );
		// The action uses the app's URL scheme plus HOST, so submitting turns into an intercepted
		// navigation. The GET method puts the answers into the query string that getQueryParams
		// parses.
		form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
		uploadPhotoText = SyncEngine.localizeString(activity, "Upload Photo", "Upload Photo");
		// Disable built-in browser form validation.
		tpl.assign("FORMATTR", "novalidate");

		// Set before setupSurvey because the fallback title reads it.
		currentSurvey = 0;

		setTimedId(rootSurveyServerId);

		pictureQuestions = new ArrayList<>();
		
		
		// Both branches render the root survey first and then every further id from index 1, so
		// with surveyIds ["A","B","C"] the form holds A, B and C in that order.
		if ("hunt".equals(type)) {
			setupSurvey(rootSurveyServerId, rootOtherId);
			if( surveyIds.size() > 1 ) {
				for( int i = 1; i < surveyIds.size(); i++ ) {
					setupSurvey( surveyIds.get(i), rootOtherId );
				}
			}
		} else {
			setupSurvey( rootSurveyServerId, rootOtherId);
			if( surveyIds.size() > 1 ) {
				for( int i = 1; i < surveyIds.size(); i++ ) {
					setupSurvey( surveyIds.get(i), rootOtherId );
				}
			}	
			
		}
		
		form.createHR();
		form.createSubmitButton(SyncEngine.localizeString(activity, "SUBMIT"));

		String html = finishParsingTemplate(tpl);

		templateForm = form;
		templateForm.setWebview( webView );
		templateForm.setCallbacks( this );
		
		// Load the final contents into the webview.
    	webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    	templateForm.setTemplateLoaded( activity );
		
    	// Setup Javascript interface
		webView.addJavascriptInterface(new SurveyJavascriptInterface( activity, webView ), "Android");
		// The custom client is installed so that onPageFinished can restore earlier photos.
		webView.setWebViewClient( new SurveyWebViewClient() );
		
	}

	/**
	 * Restores earlier photos only after the page has loaded, because updatePhoto calls the page's
	 * Survey.SetPhoto script, which works on elements that must already exist.
	 */
	private class SurveyWebViewClient extends HTMLViewWebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			handlePreviousPictures();
		}
	}

	/**
	 * Starts the background restore only when at least one earlier photo answer was found while
	 * rendering.
	 */
	private void handlePreviousPictures() {
		if( previousPictures != null && !previousPictures.isEmpty() )
			new HandlePreviousUserPicturesTask().execute();
	}

	/**
	 * The "surveys" list is required, and its first element becomes the root survey. For a lead
	 * survey, otherId is built from the lead's badge and the linked staff id: badge "B12" and
	 * staff "7" give "B12:7".
	 */
	private void handleArgs(Bundle args) {
		surveyIds = args != null
				? args.getStringArrayList("surveys")
				: new ArrayList<>();

		if( args != null && args.containsKey("hunts") ) {
			huntIds = args.getStringArrayList("hunts");
		}

		rootSurveyServerId = surveyIds.get( 0 );

		if (args != null && args.containsKey("otherId")) {
			rootOtherId = args.getString("otherId");
		} else {
			rootOtherId = null;
		}

		type = args != null ? args.getString( "type" ) : null;
		if (type != null && type.equals("lead")) {
			leadId = args.getLong("leadId");
			Cursor lead = UserDatabase.getDatabase( activity ).rawQuery("SELECT badgeId FROM leads WHERE rowId = ?", new String[] { Long.toString( leadId) });
			lead.moveToFirst();
			rootOtherId = lead.getString(0) + ":" + SyncEngine.getLinkedStaffId(activity);
			lead.close();
		}

		// surveyHuntId and surveyCode arrive together; their presence makes isHuntSurvey true and
		// sets the timed sub id.
		if(args.containsKey("surveyHuntId")) {
			surveyHuntId = args.getString("surveyHuntId");
			setTimedSubId(surveyHuntId);

			surveyCode = args.getString("surveyCode");
		}
		if(args.containsKey("surveyGoalId")) {
			surveyGoalId = args.getString("surveyGoalId");
		}
	}

	/**
	 * Renders one survey's intro and its non-deleted questions in questionIndex order. The title
	 * is set only while none exists yet, so the first survey with a name wins; otherwise the
	 * fallback looks like "Survey (1 of 3)". Exceptions are reported silently, so a partly built
	 * form still loads.
	 */
	private void setupSurvey( String surveyServerId, String otherId ) {
		Log.v(TAG, "setupSurvey - surveyServerId(" + surveyServerId + ") otherId("  + otherId + ")" );



		try {
			Survey survey = CoreAppsDatabase.getInstance( activity ).load(Survey.class, "serverId = ?", new String[] { surveyServerId });
			if( getActionBarTitle() == null ) {
				if( survey.name != null && survey.name.length() > 0 ) {
					setActionBarTitle( survey.name );
				} else {
					setActionBarTitle( SyncEngine.localizeString( activity, "Survey" ) + " (" + (currentSurvey + 1) + " " + SyncEngine.localizeString( activity, "of" ) + " " + surveyIds.size() + ")" );
				}
			}

			if( survey.intro != null )
				form.createSurveyTextBox(survey.intro, true);

			List<SurveyQuestion> surveyQuestions = CoreAppsDatabase.getInstance( activity ).query(SurveyQuestion.class, "surveyId = ? AND deleted <> 1", new String[] { surveyServerId }, null, "questionIndex ASC");
			for (SurveyQuestion surveyQuestion : surveyQuestions) {
				setupSurveyQuestion( surveyQuestion, otherId );
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
	}
	/**
	 * Pairs a speaker's display name with its serverId; the serverId becomes part of field names
	 * or is passed on as otherId.
	 */
	private class SpeakerInfo {
		SpeakerInfo(String name, String serverId) {
			this.name = name;
			this.serverId = serverId;
		}
		String name;
		String serverId;
	}
	
	/**
	 * Reads column 0 as the name and column 1 as the serverId from the current position until the
	 * cursor is used up.
	 */
	private ArrayList<SpeakerInfo> addSpeakersToList( QueryResults speakersCursor ) {
		ArrayList<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
		while (speakersCursor.moveToNext()) {
			speakers.add( new SpeakerInfo(speakersCursor.getString(0), speakersCursor.getString(1) ) );
		}
		return speakers;
	}
	
	/**
	 * Matches both the event otherId and every event whose parentId is otherId, so speakers of
	 * subsessions are listed under the parent session. DISTINCT removes a speaker who appears in
	 * several of those events, and the list is ordered by sortText.
	 */
	private ArrayList<SpeakerInfo> getSubsessionSpeakersAtSessionLevel( QuestionData data ) {
		ArrayList<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
		QueryResults speakersCursor = FMDatabase.getDatabase( activity ).rawQuery("SELECT DISTINCT speakers.name, speakers.serverId FROM speakers INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId INNER JOIN events ON events.serverId = eventSpeakers.eventId WHERE events.serverId = ? OR events.parentId = ? ORDER BY speakers.sortText", 
				new String[] { data.otherId, data.otherId });
		speakers.addAll(addSpeakersToList( speakersCursor ));
		return speakers;
	}

	/**
	 * Returns the first stored answer for this survey, subject, speaker and question index, or 0
	 * when there is none or the value is null.
	 */
	private int getSpeakerPreviousRating ( QuestionData data, String speakerId ) {
		Cursor speakerRating = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND speakerId = ? AND questionId = ?",
				new String[]{data.question.surveyId, data.otherId, speakerId, Integer.toString(data.question.questionIndex)});
		int previousRating = 0;
		if (speakerRating.moveToFirst() && ! speakerRating.isNull(0)) {
			previousRating = speakerRating.getInt(0);
		}
		speakerRating.close();
		return previousRating;
	}

	/**
	 * Renders one question according to its answerType, prefilled from the stored answers. Each
	 * input is named by getName so that save can recover the type, question index, survey, speaker
	 * and subject from the submitted key.
	 */
	private void setupSurveyQuestion(SurveyQuestion surveyQuestion, String otherId) {
		QuestionData data = new QuestionData();
		data.question = surveyQuestion ;
		data.otherId = otherId;

		if (surveyQuestion.answerType.equals( TEXT_ANSWER_TYPE )) {
			form.createSurveyHeading( surveyQuestion.question );
			form.createMultiline(getName(surveyQuestion, otherId), "",  data.getPreviousTextAnswer(activity), null, null, false);

		} else if (surveyQuestion.answerType.equals( MULTISELECT_ANSWER_TYPE )) {
			form.createSurveyHeading( surveyQuestion.question );
			// Choices come back ordered by choiceIndex, so positions in jsonOptionsArray match
			// positions in this list.
			List<SurveyQuestionChoice> surveyQuestionChoices = data.getSurveyQuestionChoices( activity );

			JSONArray jsonOptionsArray = new JSONArray();
			for( SurveyQuestionChoice choice : surveyQuestionChoices ) {
				jsonOptionsArray.put(choice.choice);
			}

			//handle previous multiselect responses
			String[] previousChoicesArray ;
			// The stored value is read as comma-separated choice positions, and each position is
			// mapped to its choice text: "0, 2" gives the first and third texts. Any parse or
			// index failure clears every preselection instead of showing only some.
			try {
				List<String> previousChoices = data.getPreviousMultiSelectAnswer(activity);
				previousChoicesArray = new String[previousChoices.size()];
				int i = 0;
				for (String s : previousChoices) {
					SurveyQuestionChoice choice = surveyQuestionChoices.get(Integer.parseInt(s.trim()));
					previousChoicesArray[i] = choice.choice;
					i++;
				}
			} catch (Exception e){
				previousChoicesArray = new String[0];
			}


			try {
				form.createMultiSelect(jsonOptionsArray, getName( surveyQuestion, otherId ), "myMulitSelectCaption", null, null, previousChoicesArray, false, data.getPreviousTextAnswer(activity));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (surveyQuestion.answerType.equals( RATING_ANSWER_TYPE ) || surveyQuestion.answerType.equals( RATING_6_ANSWER_TYPE ) || surveyQuestion.answerType.equals( RATING_10_ANSWER_TYPE )) {
			// Ratings are stored as text and may be decimal; "3.6" rounds to 4. An unparseable
			// value leaves 0.
			String previousChoiceString = data.getPreviousTextAnswer(activity);
			int previousRating = 0;
			if (previousChoiceString != null && previousChoiceString.length() > 0) {
				try {
					previousRating = Math.round(Float.parseFloat(previousChoiceString));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// "rating" uses the legacy control, while rating6 and rating10 use a numbered scale
			// with 6 or 10 points.
			if (surveyQuestion.answerType.equals( RATING_ANSWER_TYPE ) ) {
				form.createLegacySurveyRating( getName( surveyQuestion, otherId ), surveyQuestion.question, previousRating );
			} else if( surveyQuestion.answerType.equals( RATING_6_ANSWER_TYPE ) ) {
				form.createNumberedSurveyRating( getName( surveyQuestion, otherId ), surveyQuestion.question, previousRating, 6);
			} else if( surveyQuestion.answerType.equals( RATING_10_ANSWER_TYPE ) ) {
				form.createNumberedSurveyRating( getName( surveyQuestion, otherId ), surveyQuestion.question, previousRating, 10);
			}

		} else if( surveyQuestion.answerType.equals( SINGLESELECT_ANSWER_TYPE ) ) {
			form.createSurveyHeading( surveyQuestion.question );
			List<SurveyQuestionChoice> surveyQuestionChoices = data.getSurveyQuestionChoices( activity );

			JSONArray jsonOptionsArray = new JSONArray();
			for( SurveyQuestionChoice choice : surveyQuestionChoices ) {
				jsonOptionsArray.put(choice.choice);
			}
			// getPreviousTextAnswer returns "" when nothing is stored, so the length check skips
			// new questions. A stored "1" becomes the second option's text; if parsing fails, the
			// raw string is kept.
			String previousChoiceString = data.getPreviousTextAnswer(activity);
			if(  previousChoiceString.length() > 0 ) {
				try {
					previousChoiceString = jsonOptionsArray.getString( Integer.parseInt(previousChoiceString) );
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			try {
				form.createSingleSelect(jsonOptionsArray, getName(surveyQuestion, otherId), surveyQuestion.question, previousChoiceString, null, null, false);
			} catch (JSONException e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

		} else if( surveyQuestion.answerType.equals( INSTRUCTIONSANSWER_TYPE ) ) {
			form.createSurveyHeading( surveyQuestion.question );
			form.createSurveyTextBox(surveyQuestion.instructionsText, false);

		} else if( surveyQuestion.answerType.equals( SESSION_DESCRIPTION_ANSWER_TYPE ) ) {
			// The description comes from the root subject, not this call's otherId, and the
			// heading is drawn only when the event exists.
			QueryResults sessionDescriptionCursor = FMDatabase.getDatabase( activity ).rawQuery( "SELECT description FROM events WHERE serverId = ?", new String[] { rootOtherId } );
			if( sessionDescriptionCursor.moveToFirst() ) {
				form.createSurveyHeading( surveyQuestion.question );
				form.createSurveyTextBox( Utils.convertPlainTextToHtml(activity, sessionDescriptionCursor.getString( 0 ), 14), false);
			}

		} else if( surveyQuestion.answerType.equals( SPEAKERS_ANSWER_TYPE ) ) {
			// With this flag, every distinct speaker of the session and its subsessions gets a
			// rating. speakerId is set on the question before each getName call, so each speaker's
			// field has its own name.
			if( SyncEngine.isFeatureEnabled( activity, "rateSubsessionSpeakersAtSessionLevel", false) ) {
				ArrayList<SpeakerInfo> speakers = getSubsessionSpeakersAtSessionLevel(data);
				form.createSurveyHeading( surveyQuestion.question );
				for( SpeakerInfo speaker : speakers ) {
					surveyQuestion.speakerId = speaker.serverId;
					form.createLegacySurveyRating( getName(surveyQuestion, otherId), speaker.name, getSpeakerPreviousRating(data, speaker.serverId) );
				}
			} else {
				// Without the flag, only speakers linked directly to event otherId are rated,
				// ordered by role. The heading appears only if at least one speaker exists.
				QueryResults schedulesCursor = FMDatabase.getDatabase( activity ).rawQuery("SELECT serverId FROM events WHERE serverId = ?", new String[] { otherId });
				if(schedulesCursor.moveToFirst()) {
					QueryResults speakersCursor = FMDatabase.getDatabase( activity ).rawQuery("select DISTINCT s.name, s.serverId FROM speakers s, eventSpeakers es WHERE es.eventId = ? AND es.speakerId = s.serverId ORDER BY upper(es.role)", new String[] { schedulesCursor.getString(0) });
					if (speakersCursor.moveToFirst()) {
						form.createSurveyHeading( surveyQuestion.question );
						do {
							surveyQuestion.speakerId = speakersCursor.getString( 1 );
							// Same lookup as getSpeakerPreviousRating, but scoped by this call's
							// otherId and the speaker in the current cursor row.
							Cursor speakerRating = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND speakerId = ? AND questionId = ?",
									new String[]{surveyQuestion.surveyId, otherId, speakersCursor.getString(1), Integer.toString(surveyQuestion.questionIndex)});
							int previousRating = 0;
							if (speakerRating.moveToFirst() && ! speakerRating.isNull(0)) {
								previousRating = speakerRating.getInt(0);
							}
							speakerRating.close();
							form.createLegacySurveyRating(getName(surveyQuestion, otherId), speakersCursor.getString(0), previousRating);
						} while (speakersCursor.moveToNext());
					}
				}
			}

		} else if( surveyQuestion.answerType.equals( EXTENDED_SPEAKERS_ANSWER_TYPE ) ) {
			// Renders the child survey (the first row whose parentId is this survey) once per
			// speaker and passes the speaker's serverId as otherId, so each copy's fields end with
			// that speaker's id. Nothing is drawn when there is no child survey or when otherId is
			// null.
			boolean rateSubsessionSpeakersAtSessionLevel = SyncEngine.isFeatureEnabled( activity, "rateSubsessionSpeakersAtSessionLevel", false);

			QueryResults subSurvey = FMDatabase.getDatabase( activity ).rawQuery("SELECT serverId, intro FROM surveys WHERE parentId = ?", new String[] { surveyQuestion.surveyId } );
			if( subSurvey.moveToFirst()) {
				if( data.otherId != null ) {
					if( rateSubsessionSpeakersAtSessionLevel ) {
						ArrayList<SpeakerInfo> speakers = getSubsessionSpeakersAtSessionLevel(data);
						for( SpeakerInfo speaker : speakers ) {
							form.addSeparatorHeading( speaker.name );
							setupSurvey( subSurvey.getString(0), speaker.serverId );
						}
						
					} else {
						QueryResults speakers = FMDatabase.getDatabase( activity ).rawQuery("SELECT DISTINCT speakers.name, eventSpeakers.role, speakers.serverId  FROM speakers INNER JOIN eventSpeakers on eventSpeakers.speakerId = speakers.serverId WHERE eventSpeakers.eventId = ? ORDER BY upper(eventSpeakers.role), upper(speakers.sortText)",
								new String[] { otherId });

						while( speakers.moveToNext() )
						{
							String role;
							if(speakers.isNull(1) == false && speakers.getString(1).length() > 0) {
								role = speakers.getString(1);
							} else {
								// A missing or empty role falls back to the localized "Speaker",
								// giving headings such as "Speaker: <name>".
								role = SyncEngine.localizeString(activity, "Speaker");
							}
							form.addSeparatorHeading( role + ": " + speakers.getString( 0 ) );
							setupSurvey( subSurvey.getString( 0 ), speakers.getString( 2 ) );
						}
					}
				}
			}
			
		} else if( surveyQuestion.answerType.equals( PHOTO_UPLOAD_ANSWER_TYPE ) ) {
			String photoCaptureURL = SyncEngine.urlscheme(activity) + "://"+PHOTO_CAPTURE_HOST+"?questionid=" + surveyQuestion.questionIndex + "&surveyserverid=" + surveyQuestion.surveyId;
			if(otherId!=null) {
				photoCaptureURL += "&otherid=" + otherId;
			}
			form.createSurveyPicture(photoCaptureURL, surveyQuestion.question,getName(surveyQuestion, otherId), uploadPhotoText);
			pictureQuestions.add(surveyQuestion);

			// An earlier photo is stored as base64 text and is shown once the page has loaded.
			String previous = data.getPreviousTextAnswer( activity );
			if (previous != null && previous.trim().length() > 0) {
				if( previousPictures == null ) previousPictures = new HashMap<QuestionData, String>();
				previousPictures.put(data, previous);
			}

		} else if( surveyQuestion.answerType.equals(IMAGE_ANSWER_TYPE)) {
			// For this type the question text holds an image URL; a cached local copy is used when
			// one has been downloaded.
			try {
				Uri imageUri;
				if( ImageCaching.imageDownloaded(activity, surveyQuestion.question) )
					imageUri = ImageCaching.localURLForURL(activity, surveyQuestion.question, true);
				else
					imageUri = Uri.parse(surveyQuestion.question);

				form.addSurveyImage(imageUri);
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
		} else {
			// Unknown types are reported but render nothing, so the rest of the survey still
			// appears.
			FMApplication.handleSilentException(new UnknownSurveyQuestionType(surveyQuestion.answerType));
		}
	}

	/**
	 * Field name format is type_index_surveyId, then _speakerId and _otherId when set; for example
	 * "rating_2_S1_E9". splitParams splits on underscores, so ids must contain none for the parts
	 * to line up. QuestionData.getName builds the same string.
	 */
	public String getName(SurveyQuestion question, String otherId) {
		String name = question.answerType + "_" + question.questionIndex + "_" + question.surveyId;
		if( question.speakerId != null )
			name += "_" + question.speakerId;
		if( otherId != null )
			name += "_" + otherId;
		return name;
	}

	/**
	 * Called with whether the page reports changes. It acts only after a back press, and clears
	 * the flag in every case so later checks do nothing.
	 */
	public void onCompleteCheck(boolean surveyEdited) {
		if(backPressed) {
			handleBackButton(surveyEdited);
		}
		backPressed = false;
	}

	/**
	 * Returns the single non-deleted question with this index in this survey, or null when none is
	 * found or the query fails.
	 */
	public SurveyQuestion getSurveyQuestion(String surveyServerId , long questionIndex) {
		try {
			List<SurveyQuestion> questions = CoreAppsDatabase.getInstance( activity ).query( SurveyQuestion.class,"questionIndex = ? AND surveyId = ? AND deleted <> 1", new String[] { Long.toString(questionIndex),surveyServerId }, null, "questionIndex ASC" , "1");
			if( questions.size() > 0 ) {
				return questions.get( 0 );
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		return null;
	}

	/**
	 * Returns true for the submit and photo hosts so the WebView does not try to load them; any
	 * other URL returns false and keeps the default handling.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		boolean handled = false;

		if( HOST.equals(uri.getHost()) ) {
			save( uri );
			handled = true;
			
		} else if(PHOTO_CAPTURE_HOST.equals(uri.getHost())){
			HashMap<String, String> params = Utils.getUriParameters(activity, uri);
			int questionId = Integer.parseInt(params.get("questionid"));
			String surveyServerId = params.get("surveyserverid");
			QuestionData data = new QuestionData();
			data.question = getSurveyQuestion(surveyServerId,questionId);
			// otherid is present only when the rendered link included one, which keeps the photo
			// key the same as the one used in save.
			if(params.containsKey("otherid")){
				data.otherId = params.get("otherid");
			}
			attachPicture(data);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		// The survey help prompt is triggered for every survey type except lead surveys.
		if( !isLeadSurvey() ) {
			helpManager.trigger("ch_tmpl_survey");
		}
	}

	private boolean isLeadSurvey() {
		return type != null && type.equals("lead");
	}

	private boolean isHuntSurvey() {
		// A hunt survey is detected either by a single surveyHuntId argument or by a "hunts" list.
		return surveyHuntId != null || huntIds != null;
	}

	/**
	 * Chooses where to go after confirmation: hunt surveys show the goal result, quick-capture
	 * leads broadcast completion, other leads open LeadDetailFragment for leadId, and everything
	 * else pops this fragment.
	 */
	private void finish() {
		if (isHuntSurvey()) {
			huntSurveyFinish();

		} else if (isLeadSurvey()) {
			if(LeadsListFragment.isQuickCaptureEnabled(activity)){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SurveyFragment.this.broadcaseQuickCaptureSurveyComplete();
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bundle args = new Bundle();
						args.putLong("id", leadId);

						LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
						leadDetailFragment.setArguments( args );
						
						((PanesActivity)activity).addFragment(SurveyFragment.this, leadDetailFragment);
					}
				});
			}
		} else {
			popLastFragment();
		}
	}

	/**
	 * Parses the submitted query and saves each key separately, so a failing key is skipped and
	 * the others still save. For example "text_4_S1_E9=Great" splits into type text, index 4,
	 * survey S1, subject E9 and is written straight away. Select types are only collected here and
	 * written later.
	 */
	private void save(Uri uri) {
		try {
			pendingAnswers = 0;
			answeredQuestions = new HashMap<String, SurveyFragment.QuestionData>();

			JSONObject params = getQueryParams(uri.toString());
			Iterator<String> responses = params.keys();
			ArrayList<String> surveysList = new ArrayList<String>();
			while (responses.hasNext()) {
				String key = responses.next();
				String value = params.getString(key);
				try {
					JSONObject splitKey = splitParams(key);
					String answerType = splitKey.getString("type");
					String surveyServerId = splitKey.getString("surveyServerId");

					if(! surveysList.contains( surveyServerId ) ) {
						surveysList.add(surveyServerId);
					}

					long questionId = Long.parseLong(splitKey.getString("questionIndex"));

					// A key without a subject part falls back to rootOtherId for lead surveys,
					// matching how lead answers are scoped.
					String otherId = null;
					if (splitKey.has("otherId")){
						otherId = splitKey.getString("otherId");
					} else if (isLeadSurvey()) {
						otherId = rootOtherId;
					}

					SurveyQuestion question = getSurveyQuestion(surveyServerId,questionId);

					if (answerType.equals(SPEAKERS_ANSWER_TYPE)) {
						saveSpeakerRatings( splitKey, value );

					} else if (answerType.equals(MULTISELECT_ANSWER_TYPE)) {
						parseMultiSelectResponses(splitKey, value);

					} else if (answerType.equals(SINGLESELECT_ANSWER_TYPE)) {
						parseSingleSelectResponse(splitKey, value);

					} else {
						// This key leaves out speakerId, just like the key built in
						// EncodeUserPictureTask. Without a newly chosen photo, continue skips the
						// write.
						if (answerType.equals(PHOTO_UPLOAD_ANSWER_TYPE)) {
							String questionPhotoKey = question.surveyId + "_" + Integer.toString(question.questionIndex);
							if( otherId != null )
								questionPhotoKey += "_" + otherId;

							if (userSelectedPhotos != null && userSelectedPhotos.containsKey(questionPhotoKey)) {
								value = userSelectedPhotos.get(questionPhotoKey);
							} else {
								continue;
							}
						}
						saveResponseAnswer(activity, questionId, value, surveyServerId, otherId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Logs one "Survey Saved" action for each distinct survey id seen in the submission.
			for( String oneSurveyServerId : surveysList ) {
				UserDatabase.logAction(activity, "Survey Saved", oneSurveyServerId);
			}

			// With no "other" texts outstanding, the save finishes now; otherwise the last
			// receivedOtherAnswer call finishes it.
			if (pendingAnswers <= 0) {
				saveAnswers();
				confirmSubmission();
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

	}

	/**
	 * For hunts, each hunt id gets its goal completed before the result dialog. Other surveys show
	 * a dialog that cannot be cancelled, and its OK button calls finish. The user info update runs
	 * in both cases.
	 */
	private void confirmSubmission() {
		if (isHuntSurvey()) {
			Bundle args = getArguments();

			if (args != null && args.containsKey("goal") && huntIds != null) {
				for (String huntId : huntIds) {
					TreasureHuntFragment.completeGoal(activity, args.getString("goal"), huntId, args.getString("goalCode"));
				}
			}

			huntSurveyFinish();
		} else {
			new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Survey Submitted")).setMessage(SyncEngine.localizeString(activity, "surveyConfirmation", "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app.")).setCancelable(false)
					.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).show();
		}
		SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Stores one rating per response row, question index and speaker, reusing the first
	 * survey_responses row for this survey and subject or creating one. A key without otherId
	 * makes getString throw, so that rating is skipped and reported.
	 */
	private void saveSpeakerRatings( JSONObject splitKey, String value ) {
		try {
			String surveyServerId = splitKey.getString("surveyServerId");
			String otherId = splitKey.getString("otherId");
			String speakerServerId = splitKey.getString("speakerServerId");
			int questionIndex = Integer.parseInt(splitKey.getString("questionIndex"));

			long newResponseRowId = 0;

			// Fetch an existing survey response row.
			Cursor prev = UserDatabase.getDatabase( activity ).query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
			
			if (prev.moveToFirst()) {
				// There is an existing survey response.  Check if a rating for the speaker already exists.
				Cursor existingRating = UserDatabase.getDatabase( activity ).rawQuery("SELECT surveyId FROM survey_response_answers WHERE surveyId = ? AND questionId = ? AND speakerId = ?", 
						new String[]{ prev.getString(0), Integer.toString(questionIndex), speakerServerId });
				if(existingRating.moveToFirst()) {
					// Survey response already exists with a speaker rating.  Update it.
					UserDatabase.getDatabase( activity ).execSQL("UPDATE survey_response_answers SET value = ? WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[] { value, prev.getString(0), Integer.toString(questionIndex), speakerServerId });
					existingRating.close();
				} else {
					// Add the dynamic rating to an existing survey response.
					ContentValues values = new ContentValues();
					values.put("surveyId", prev.getString(0));
					values.put("questionId", questionIndex);
					// A new rating is stored as an integer, so a non-numeric value throws here and
					// lands in the catch.
					values.put("value", Integer.parseInt(value));
					values.put("speakerId", speakerServerId);
					UserDatabase.getDatabase( activity ).insert("survey_response_answers", null, values);
					existingRating.close();
				}
			} else {
				// Create a new survey response.
				ContentValues values = new ContentValues();
				values.put("surveyServerId", surveyServerId);
				values.put("otherId", otherId);
				// Stored as whole seconds: milliseconds divided by 1000.
				values.put("date", Long.toString(new Date().getTime() / 1000));
				values.put("synced", 0);

				newResponseRowId = UserDatabase.getDatabase( activity ).insert("survey_responses", null, values);

				// Create a new dynamic rating for the survey response.
				ContentValues answerValues = new ContentValues();
				answerValues.put("surveyId", newResponseRowId);
				answerValues.put("questionId", questionIndex);
				answerValues.put("value", Integer.parseInt(value));
				answerValues.put("speakerId", speakerServerId);

				UserDatabase.getDatabase( activity ).insert("survey_response_answers", null, answerValues);
			}
			
			prev.close();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Repeated keys reach here joined by "&&". Brackets and quotes are stripped, and each matching
	 * choice text adds its choiceIndex with a JSON null to "v". For example
	 * "Red&&Blue&&OTHEROPTION3" gives {"v":{"0":null,"2":null}} plus one request for the text of
	 * input name_3.
	 */
	private void parseMultiSelectResponses ( JSONObject splitKey, String value ) {
		try {
			JSONObject answer = new JSONObject();
			answer.put("v", new JSONObject());

			String[] splitValue = value.replace("[","").replace("]","").replaceAll("\"", "").split("&&");

			long questionId = Long.parseLong(splitKey.getString("questionIndex"));
			String surveyServerId = splitKey.getString("surveyServerId");

			QuestionData data = new QuestionData();
			data.question = getSurveyQuestion( surveyServerId , questionId );
			List<SurveyQuestionChoice> choices = data.getSurveyQuestionChoices( activity );

			if( splitKey.has("otherId") ) {
				data.otherId = splitKey.getString("otherId");
			} else if( isLeadSurvey() ) {
				data.otherId = rootOtherId;
			}

			String name = data.getName();

			for ( int i = 0 ; i < splitValue.length ; i ++ ) {
				if ( splitValue[i].contains("OTHEROPTION") ) {
					String otherIndex = splitValue[i].replace("OTHEROPTION" , "");
					String otherInputID = name + "_" + otherIndex;

					// The page script reads the typed text of the "other" input and calls
					// Android.receivedOtherAnswer, which puts that text under the choice index in
					// "v".
					templateForm.executeJavascript("Android.receivedOtherAnswer(Survey.getAnswer('" + otherInputID + "'), '" + otherIndex + "', '" + name + "');" );
					pendingAnswers++;
				}
				else {
					for ( SurveyQuestionChoice choice : choices ) {
						if ( choice.choice.equals( splitValue[i] ) ) {
							answer.getJSONObject("v").put(String.valueOf(choice.choiceIndex), JSONObject.NULL);
						}
					}
				}
			}

			data.answer = answer;
			answeredQuestions.put( name, data );
		} catch(Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
	}
	
	/**
	 * Works like the multiselect parser, except the key in "v" is the choice's position in the
	 * ordered list. If "Blue" is the second choice, the answer is {"v":{"1":null}}.
	 */
	private void parseSingleSelectResponse( JSONObject splitKey, String value ) {
		try {
			JSONObject answer = new JSONObject();
			answer.put( "v", new JSONObject() );

			long questionId = Long.parseLong( splitKey.getString( "questionIndex" ) );
			String surveyServerId = splitKey.getString( "surveyServerId" );

			QuestionData data = new QuestionData();
			data.question = getSurveyQuestion( surveyServerId, questionId );
			if( splitKey.has("otherId") ) {
				data.otherId = splitKey.getString("otherId");
			} else if( isLeadSurvey() ) {
				data.otherId = rootOtherId;
			}
			String name = data.getName();

			List<SurveyQuestionChoice> surveyQuestionChoices = data.getSurveyQuestionChoices( activity );

			String s = value.trim();
			if(s.contains("OTHEROPTION")) {
				int otherIndex = Integer.parseInt(s.replace("OTHEROPTION",""));
				String otherInputID = name + "_" + otherIndex;

				templateForm.executeJavascript("Android.receivedOtherAnswer(Survey.getAnswer('" + otherInputID + "'), '" + otherIndex + "', '" + name + "');" );
				pendingAnswers++;
			}

			for (int i = 0; i < surveyQuestionChoices.size(); i++ ) {
				SurveyQuestionChoice choice = surveyQuestionChoices.get(i);

				if(choice.choice.equals(s)) {
					answer.getJSONObject("v").put(String.valueOf(i), JSONObject.NULL);
				}
			}

			data.answer = answer;
			answeredQuestions.put( name, data );

		} catch (JSONException e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Splits a field name back into its parts by position: "speakers_2_S1_SP5_E9" gives type
	 * speakers, questionIndex 2, survey S1, speaker SP5 and otherId E9. Only the speakers type
	 * reads a speaker part. A name with fewer than three parts throws out to the caller's per-key
	 * catch.
	 */
	private JSONObject splitParams( String params ) {
		JSONObject split = null ;
		try {
			String[] parts = params.split("_");
			split = new JSONObject();

			String ourType = parts [0];
			split.put("type",parts[ 0 ]);
			split.put("questionIndex", parts[1]);
			split.put("surveyServerId",parts[ 2 ]);

			if ( parts.length > 3 ) {
				if( ourType.equals( SPEAKERS_ANSWER_TYPE ) ) {
					split.put( "speakerServerId", parts[3] );
					try {
						split.put("otherId", parts[4]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						split.put("otherId", parts[3]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			split = null;
		}
		return split;
	}

	/**
	 * Makes sure a survey_responses row exists for the survey and, when given, the subject, and
	 * sets it to synced = 0 with the current time. A null or empty otherId matches any row of the
	 * survey.
	 */
	private void setSurveyUnsynced( Context ctx, String surveyServerId, String otherId ) {
		SQLiteDatabase db = UserDatabase.getDatabase( ctx );
		if (otherId != null && otherId.length() > 0) {
			Cursor prev = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] { Long.toString(new Date().getTime() / 1000), Long.toString( prev.getLong(0) ) } );
				prev.close();
				
			} else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[] { surveyServerId, otherId, Long.toString(new Date().getTime() / 1000) });
			}
			
		} else {
			Cursor prev = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ?", new String[] { surveyServerId }, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] { Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0)) });
				prev.close();
				
			} else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)", new String[] { surveyServerId, Long.toString(new Date().getTime() / 1000) });
			}
		}
	}
	
	/**
	 * setSurveyUnsynced runs first, so the lookup below always finds a row. The answer is then
	 * updated or inserted for that response row and question index.
	 */
	private void saveResponseAnswer( Context ctx, long questionId, String value, String surveyServerId, String otherId ) {
		SQLiteDatabase db = UserDatabase.getDatabase( ctx );

		// Mark survey as unsynced.
		setSurveyUnsynced( ctx, surveyServerId, otherId );

		// Fetch a survey response to use.
		Cursor response;
		if (otherId != null && otherId.length() > 0) {
			response = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
		} else {
			response = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ?", new String[] { surveyServerId }, null, null, null);
		}
		response.moveToFirst();
		long responseId = response.getLong(0);
		response.close();

		// Check if an answer for that survey response/question already exists.
		Cursor prev = db.query("survey_response_answers", new String[] { "rowid" }, "questionId = ? AND surveyId = ?", new String[] { Long.toString(questionId), Long.toString(responseId) }, null, null, null);
		if (prev.moveToNext()) {
			// It does.  Update it.
			db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[] { value, Long.toString(prev.getLong(0)) });
			prev.close();
			
		} else {
			// It doesn't.  Create a new answer row.
			prev.close();
			db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[] { Long.toString(responseId), Long.toString(questionId), value });
		}
	}

	/**
	 * Writes each collected select answer as its JSON text, for example {"v":{"1":null}}.
	 */
	private void saveAnswers() {
		for(Map.Entry<String, SurveyFragment.QuestionData> questionEntry : answeredQuestions.entrySet()) {
			SurveyFragment.QuestionData data = questionEntry.getValue();
			saveResponseAnswer( activity, data.question.questionIndex, data.answer.toString(), data.question.surveyId, data.otherId );
		}
	}

	public void surveyEditedCheck() {
		// The result comes back asynchronously through the bridge's onCompleteCheck.
		templateForm.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
	}

	/**
	 * Lead surveys and unchanged forms close at once; otherwise a confirmation dialog decides, and
	 * "No" keeps the screen open.
	 */
	private void handleBackButton(boolean surveyEdited) {
		if (surveyEdited && !isLeadSurvey()) {
			new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Cancel Survey?")).setMessage(SyncEngine.localizeString(activity, "surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen.")).setCancelable(false).setPositiveButton(
					SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							popLastFragment();
						}
					}).setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

		} else {
			popLastFragment();
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		TextView save = new TextView(activity);
		save.setText(SyncEngine.localizeString( activity, "Submit" ) );
		save.setTextColor(Color.WHITE);
		save.setClickable(true);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (form != null) {
					form.executeJavascript("$('form').submit()");
				}
			}
		});
		menuItems.add(save);
	}

	/**
	 * Carries a question, its subject and the answer being built. It does not override equals or
	 * hashCode, so as a HashMap key each instance is distinct.
	 */
	class QuestionData {
		public SurveyQuestion question;
		public String otherId;
		public JSONObject answer;

		public List<SurveyQuestionChoice> getSurveyQuestionChoices( Context ctx ) {
			List<SurveyQuestionChoice> choices;
			try {
				choices = CoreAppsDatabase.getInstance( ctx ).query(SurveyQuestionChoice.class, "surveyQuestionId = ? AND deleted <> 1", new String[] { question.serverId }, null, "choiceIndex ASC");
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				choices = new ArrayList<>();
			}
			return choices;
		}

		public String getName() {
			String name = question.answerType + "_" + question.questionIndex + "_" + question.surveyId;
			if( question.speakerId != null )
				name += "_" + question.speakerId;
			if( otherId != null )
				name += "_" + otherId;

			return name;
		}

		/**
		 * Returns "" when nothing is stored, using only the first matching row. Stored JSON is
		 * re-serialized; any other text has brackets and quotes removed, so '["a","b"]' becomes
		 * "a,b". Without otherId, any response for the survey matches.
		 */
		public String getPreviousTextAnswer( Context ctx ) {
			String value = "";
			Cursor previousCursor ;
			if (otherId != null) {
				previousCursor = UserDatabase.getDatabase( ctx ).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
						new String[]{question.surveyId, otherId, Integer.toString(question.questionIndex)});
			} else {
				previousCursor = UserDatabase.getDatabase( ctx ).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?",
						new String[]{question.surveyId, Integer.toString(question.questionIndex)});
			}

			if (previousCursor.moveToFirst() && ! previousCursor.isNull(0)) {

				value = previousCursor.getString(0).trim();
				JSONObject previousJson = null ;
				try {
					previousJson = new JSONObject( value ) ;
				} catch ( Exception e ) {

				}
				if ( previousJson != null ){
					value = previousJson.toString();
				} else {
					value = value.replace("[","").replace("]","").replaceAll("\"", "");
				}
			}
			previousCursor.close();
			return value;

		}

		/**
		 * Splits the first stored value on commas with no trimming or stripping; returns an empty
		 * list when nothing is stored.
		 */
		public List<String> getPreviousMultiSelectAnswer(Context ctx) {

			Cursor previousCursor ;
			if (otherId != null && otherId.length() > 0) {
				previousCursor = UserDatabase.getDatabase( ctx ).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
						new String[]{question.surveyId, otherId, Integer.toString(question.questionIndex)});
			} else {
				previousCursor = UserDatabase.getDatabase( ctx ).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?",
						new String[]{question.surveyId, Integer.toString(question.questionIndex)});
			}
			List<String> previouslySelectedItems ;
			if( previousCursor.moveToFirst() ) {

				previouslySelectedItems = Arrays.asList(previousCursor.getString(0).split(","));
			} else {
				previouslySelectedItems = new ArrayList<>();
			}
			previousCursor.close();
			return previouslySelectedItems ;
		}
	}

	/**
	 * Decodes the query into a JSON object, joining repeated keys with "&&": "?q=a&q=b+c" gives
	 * {"q":"a&&b c"}. "+" is turned into a space before decoding, so an encoded %2B stays a
	 * literal plus. Every pair must contain "=".
	 */
	public static JSONObject getQueryParams(String url) throws JSONException {
		JSONObject params = new JSONObject();
		String[] urlParts = url.split("\\?");

		if (urlParts.length > 1) {
			List<String> rawParams = new ArrayList<String>(Arrays.asList(urlParts[1].split("&")));

			for (String s : rawParams) {
				String[] keyValuePair = s.split("=", -1);
				String key = Uri.decode(keyValuePair[0]);
				String value = Uri.decode(keyValuePair[1].replaceAll("\\+", " "));

				if (params.has(key)) {
					String oldValue = params.getString(key);
					value = oldValue + "&&" + value;
					params.put(key, value);
				} else {
					params.put(key, value);
				}
			}
		}

		return params;
	}

	/**
	 * Used only for silent error reporting when a question type is not recognised.
	 */
	public class UnknownSurveyQuestionType extends Exception {
		public UnknownSurveyQuestionType(String answerType) {
			super("Unknown answer type: " + answerType);
		}
	}

	@Override
	public void onBackPressed(boolean hardwarePressed) {
		if( ((PanesActivity) activity).isMenuOpen() ) {
			((PanesActivity) activity).hideMenu();
		} else {
			backPressed = true;
			surveyEditedCheck();
		}
	}

	/**
	 * Sends the quick-capture completion broadcast with the lead row id as the "id" extra.
	 */
	private void broadcaseQuickCaptureSurveyComplete()
	{
		Intent intent = new Intent( QUICK_CAPTURE_SURVEY_END );
		intent.putExtra("id", leadId);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * The question whose photo link was tapped last; onImageChosen attaches the chosen image to
	 * it.
	 */
	private QuestionData surveyPictureQuestion;
	/**
	 * Encodes the chosen thumbnail in the background. The cachedPath flag is the negation of
	 * Utils.apiLevelCheck(JELLY_BEAN): when true, the preview is shown from a re-saved bitmap
	 * after encoding; otherwise the chosen path is shown right away.
	 */
	@Override
	public void onImageChosen(ChosenImage chosenImage) {
		if( userSelectedPhotos == null ) userSelectedPhotos = new HashMap<String, String>();

		String path = chosenImage.getFileThumbnail();

		new EncodeUserPictureTask(surveyPictureQuestion, path, !Utils.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN))
				.execute();
	}

	private void updatePhoto(final QuestionData data, final String imagePath) {
		if(data == null || imagePath == null) return;

		String finalImagePath = imagePath;
		if(finalImagePath.startsWith("/storage") || finalImagePath.startsWith("/data")) {
			finalImagePath = "file://" + finalImagePath;
		} else if(finalImagePath.startsWith("content:/media")){
			finalImagePath.replace("content:/","content:///");
		}

		final Uri imagePathFinal  = Uri.parse(finalImagePath);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		templateForm.executeJavascript("Survey.SetPhoto('" + imagePathFinal + "','" + data.getName() + "')");
		}
		});
	}


	@Override
	public void onError(final String s) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred. Error: " +s), Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Shrinks the chosen image, stores it as base64 for save, and updates the preview either
	 * before or after the work, depending on cachedPath.
	 */
	private class EncodeUserPictureTask extends AsyncTask<Void, Void, Bitmap> {

		private QuestionData data;
		private String imagePath; private boolean cachedPath;

		public EncodeUserPictureTask(QuestionData surveyQuestion, String imagePath, boolean cachedPath) {
			data = surveyQuestion;
			this.imagePath = imagePath;
			this.cachedPath = cachedPath;
		}

		@Override
		public void onPreExecute() {
			if(!cachedPath)
				updatePhoto(surveyPictureQuestion, imagePath);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = getThumbnailBitmap(imagePath, 250);

			// The encoded image is put into userSelectedPhotos on the UI thread, the same thread
			// on which save reads it during URL interception.
			final String imageEncoded = Utils.base64EncodeBitmap(bitmap);

			// Must match the questionPhotoKey built in save, or the chosen photo would never be
			// submitted.
			String questionPhotoKey = data.question.surveyId + "_" + Integer.toString(data.question.questionIndex);
			if( data.otherId != null )
				questionPhotoKey  += "_" + data.otherId;

			final String photoKey = questionPhotoKey;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					userSelectedPhotos.put(photoKey, imageEncoded);
				}
			});
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap bmp) {
			if(bmp != null && cachedPath) {
				Uri newPath = Utils.getImageUri(activity, bmp, "survey");
				updatePhoto(data, newPath.toString());
			}
		}

		/**
		 * The first decode reads only the dimensions. The sample size is the longer side divided
		 * by thumbnailSize using integer division, so a 3000x2000 image with 250 gives 12.
		 */
		private Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);


			if( (bounds.outWidth == -1) || (bounds.outHeight == -1) ) {

			}

			int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
					: bounds.outWidth;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = originalSize / thumbnailSize;
			return BitmapFactory.decodeFile(path, opts);
		}
	}

	/**
	 * Shows earlier stored photos. The Handler is created in onPreExecute so it belongs to the UI
	 * thread. The background pass decodes each base64 value, saves it as an image URI, and posts
	 * updatePhoto one second later.
	 */
	private class HandlePreviousUserPicturesTask  extends AsyncTask<Void, Void, Void>{
		Handler handler;
		@Override
		public void onPreExecute(){
			handler= new Handler();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			Iterator<HashMap.Entry<QuestionData, String>> it = previousPictures.entrySet().iterator();
			while (it.hasNext()) {
				final QuestionData question;
				String previousEncodedImage;
				HashMap.Entry<QuestionData, String> pairs = it.next();
				question = pairs.getKey();
				previousEncodedImage = pairs.getValue();
				try {
					final Bitmap bmp = Utils.base64DecodeBitmap(previousEncodedImage);
					if (bmp != null) {
						final Uri path = Utils.getImageUri(activity, bmp, "survey");
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
						updatePhoto(question, path.toString() );
								}
								});
							}
						},1000);
					}
				} catch (Exception e) {

					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
			return null;
		}
	}

	/**
	 * Records which question is waiting for a picture, then offers two menu choices: index 0 takes
	 * a photo and any other index picks one. Both need the parent activity captured in init.
	 */
	private void attachPicture(final QuestionData surveyQuestion){
		surveyPictureQuestion = surveyQuestion;
		final ArrayList<String> options = new ArrayList<String>(2);
		options.add(SyncEngine.localizeString(activity, "Take Picture"));
		options.add(SyncEngine.localizeString(activity, "Choose Picture"));
		Utils.showMenu(activity, SyncEngine.localizeString(activity, "Picture"), options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int index) {
				if (index == 0){
					surveyParentActivity.takePicture(SurveyFragment.this);
				}
				else {
					surveyParentActivity.selectPicture(SurveyFragment.this);
				}
			}
		});
	}

	private SurveyParentActivity surveyParentActivity ;

	/**
	 * Bridge methods run on a WebView background thread. receivedOtherAnswer moves to the UI
	 * thread so pendingAnswers and answeredQuestions are changed on one thread.
	 */
	public class SurveyJavascriptInterface extends GenericJavascriptInterface {

		public SurveyJavascriptInterface(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@JavascriptInterface
		public void onCompleteCheck( boolean isComplete ) {
			SurveyFragment.this.onCompleteCheck( isComplete );
		}

		@JavascriptInterface
		public void receivedOtherAnswer( final String answer, final String choiceId, final String name ) {
			SurveyFragment.this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SurveyFragment.this.receivedOtherAnswer( answer, choiceId, name );
				}
			});
		}
	}

	/**
	 * Records the goal only when surveyHuntId is set. The dialog's OK button pops this fragment
	 * and opens the hunt at the goal, using a different host when the profile is not filled out.
	 */
	private void huntSurveyFinish() {
		if(surveyHuntId != null) {
			UserDatabase.getDatabase( this.activity ).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", new String[] { surveyHuntId, surveyCode, surveyGoalId, Long.toString( new Date().getTime() / 1000) });
			UserDatabase.logAction(activity, "ValidHuntCodeEntered", surveyCode);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle(SyncEngine.localizeString( activity, "codeSuccess", "Success" ) );
		builder.setMessage(SyncEngine.localizeString( activity, "codeEntrySuccessMessage", "Goal Completed!" ));

		builder.setNeutralButton(SyncEngine.localizeString(activity, "OK"),	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri actionUrl;

				if(MyProfileFragment.profileFilledOut(activity)) {
					actionUrl = Uri.parse(SyncEngine.urlscheme(activity) + "://hunt?hunt=" + surveyHuntId + "&openToGoal=" + surveyGoalId);
				} else {
					actionUrl = Uri.parse(SyncEngine.urlscheme(activity) + "://huntWithNoProfile?hunt=" + surveyHuntId + "&openToGoal=" + surveyGoalId);
				}


				popLastFragment();
				PanesURILauncher.launchUri(activity, actionUrl, getCurrentFragment());
			}
		});

		builder.create().show();
	}

	/**
	 * True between onResume and onPause or onStop.
	 */
	private boolean fragmentRunning;

	@Override
	public void onResume() {
		super.onResume();
		fragmentRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		fragmentRunning = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		fragmentRunning = false;
	}

	/**
	 * Puts the "other" text under its choice id in the pending answer. The counter is decreased
	 * even when that fails, so one bad callback cannot stop the final save. With two "other"
	 * choices, the second callback brings the count from 1 to 0 and triggers saving and
	 * confirmation.
	 */
	private void receivedOtherAnswer( String answer, String choiceId, String name ) {

		try {
			QuestionData answeredQuestion = answeredQuestions.get( name );
			answeredQuestion.answer.getJSONObject( "v" ).put( choiceId, answer );

		} catch( Exception ex) {
			Rollbar.reportException( ex );
		}

		pendingAnswers--;
		if (pendingAnswers == 0) {
			saveAnswers();
			confirmSubmission();
		}
	}
}
