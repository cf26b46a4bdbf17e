/*
 * Collects a rating for one session and stores it. onActivityCreated builds six label-and-star
 * pairs in code, one for the overall rating and five for the questions, then starts
 * LoadRatingTask. LoadRatingTask reads the session title and any earlier rating in the background
 * and fills the bars and comments. save() reads the bars in the same order as the labels and
 * rejects a missing overall rating. Then it stores the values, logs the action, requests a user
 * sync and closes.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.iabevents.R;

/**
 * The built-in session rating ("id" = events.serverId): an overall rating, five rated questions
 * and comments, stored with UserDatabase.rateSession (one rating per session, uploaded by the next
 * user sync). A rating given before is shown again. Saving closes the screen.
 */
public class EventRatingFragment extends TimedFragment {
	public static final String TAG = "EventRatingFragment";
	private static final String CAPTION_CONTEXT = "Events";

	String eventId;
	/**
	 * Overall rating first, then questions 1 to 5.
	 */
	RatingBar[] ratingBars = new RatingBar[6];
	EditText comments;

	public EventRatingFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.event_rating);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Rate Session");
		setUseActiveFragmentMenuOnly(true);
		// Needs arguments that carry "id"; the same id is used for timing, the title lookup and
		// the stored rating.
		eventId = getArguments().getString("id");
		setTimedId(eventId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Rate Session", "Rate Session", CAPTION_CONTEXT));

		String[] labels = new String[] {
				SyncEngine.localizeString(activity, "ratingOverall", "Overall rating", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "ratingQuestion1", "Content", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "ratingQuestion2", "Speaker", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "ratingQuestion3", "Relevance", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "ratingQuestion4", "Presentation materials", CAPTION_CONTEXT),
				SyncEngine.localizeString(activity, "ratingQuestion5", "Organization", CAPTION_CONTEXT)};
		LinearLayout questions = (LinearLayout) findViewById(R.id.ratingQuestions);
		// Label i pairs with ratingBars[i], so the label order fixes which value goes to which
		// question on save.
		for (int i = 0; i < labels.length; i++) {
			TextView label = new TextView(activity);
			label.setText(labels[i]);
			questions.addView(label);
			ratingBars[i] = new RatingBar(activity);
			ratingBars[i].setNumStars(5);
			// A step of 1 allows whole stars only, so the int cast in save() loses nothing.
			ratingBars[i].setStepSize(1);
			questions.addView(ratingBars[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		((TextView) findViewById(R.id.commentsLabel)).setText(SyncEngine.localizeString(activity, "Comments", "Comments", CAPTION_CONTEXT));
		comments = (EditText) findViewById(R.id.comments);

		Button save = (Button) findViewById(R.id.button1);
		save.setText(SyncEngine.localizeString(activity, "Submit"));
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		Button cancel = (Button) findViewById(R.id.button2);
		cancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popLastFragment();
			}
		});

		new LoadRatingTask().execute();
	}

	private void save() {
		int[] values = new int[6];
		for (int i = 0; i < values.length; i++) {
			// A bar left untouched reads 0, and 3.0 stars becomes 3.
			values[i] = (int) ratingBars[i].getRating();
		}
		// Only the overall rating is required; questions left at 0 are stored as 0.
		if (values[0] == 0) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Please give an overall rating.", "Please give an overall rating.", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
			return;
		}
		UserDatabase.rateSession(activity, eventId, values[0], values[1], values[2], values[3], values[4], values[5], comments.getText().toString());
		UserDatabase.logAction(activity, "Rated Session", eventId);
		SyncEngine.userInfoUpdated(activity);
		hideKeyboard();
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Thank you for your rating.", "Thank you for your rating.", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		popLastFragment();
	}

	/**
	 * Loads the session title and any earlier rating. Result: {title, rating, q1..q5, comments}.
	 */
	private class LoadRatingTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// Slot 0 holds the title, slots 1–6 the overall and question ratings, and slot 7 the
			// comments.
			String[] result = new String[8];
			try {
				// Kept in its own try, so a failed title lookup still lets the earlier rating
				// load.
				Event event = CoreAppsDatabase.getInstance(activity).load(Event.class, "serverId = ?", new String[] {eventId});
				if (event != null) {
					result[0] = event.title;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}

			// The cursor is closed in finally even if reading the row fails.
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ? LIMIT 1", new String[] {eventId});
				if (c.moveToFirst()) {
					// Columns 0–6 fill slots 1–7.
					for (int i = 0; i < 7; i++) {
						result[i + 1] = c.getString(i);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(String[] result) {
			if (!isAdded()) {
				return;
			}
			((TextView) findViewById(R.id.title)).setText(result[0] != null ? result[0] : "");
			// A null value leaves the bar at 0 stars; a stored "4" shows as 4 stars.
			for (int i = 0; i < 6; i++) {
				if (result[i + 1] != null) {
					ratingBars[i].setRating(Float.parseFloat(result[i + 1]));
				}
			}
			if (result[7] != null) {
				comments.setText(result[7]);
			}
		}
	}
}
