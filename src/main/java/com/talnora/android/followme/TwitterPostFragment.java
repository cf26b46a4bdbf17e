/*
 * Compose screen for a tweet: prefills the show's hashtag, keeps the text at no more than 140
 * characters with a live remaining-count label, and on Post hands the text to
 * TwitterListFragment.postUpdate before closing itself, while Cancel just closes it.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;

import java.io.IOException;

public class TwitterPostFragment extends TimedFragment{
	public static final String TAG = "TwitterPostFragment";
	/**
	 * Limit enforced by the text watcher; the label shows maxChars minus the current length.
	 */
	private int maxChars = 140;
	protected EditText postField;
	protected TextView charUpateField;

	public TwitterPostFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.disableCustomBackground();
		
		return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_post_activity);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTimedAction("Twitter");
		this.setUseActiveFragmentMenuOnly(true);
		init();
	}

	private void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter Post"));
		this.postField = (EditText) this.findViewById(R.id.postField);
		this.charUpateField = (TextView) this.findViewById(R.id.charCountView);
		// Falls back to an empty string when the show record has no twitter_hash_tag, leaving the
		// field blank.
		String hashtag = SyncEngine.getShowRecord(activity).optString("twitter_hash_tag", "");
		postField.setText(hashtag);
		// Places the cursor after the prefilled hashtag so typing continues from there.
		postField.setSelection(postField.getText().toString().length());
		charUpateField.setText(Integer.toString((maxChars - postField.getText()
				.toString().length()))
				+ " " + SyncEngine.localizeString(activity, "characters left"));
		postField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Text over the limit, such as a 150-character paste, is cut to its first 140
				// characters, and the cursor is clamped to at most 140 so setSelection stays in
				// range. setText fires this watcher again, but that pass finds the length within
				// the limit and only refreshes the label.
				if (postField.getText().toString().length() > maxChars) {
					int cursor = Math.min(postField.getSelectionEnd(), maxChars);
					postField.setText(postField.getText().toString()
							.substring(0, maxChars));
					postField.setSelection(cursor);
				}
				charUpateField.setText(Integer
						.toString((maxChars - postField.getText().toString()
								.length()))
						+ " "
						+ SyncEngine.localizeString(activity,
								"characters left"));
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		Button b = (Button) this.findViewById(R.id.button1);
		b.setText(SyncEngine.localizeString(activity,
				activity.getString(R.string.post)));
		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// Only IOException is caught here; the screen closes after either outcome.
					TwitterListFragment.postUpdate(activity, postField.getText().toString());
				} catch (IOException e) {
					e.printStackTrace();

					Toast.makeText(
							activity,
							SyncEngine.localizeString(activity, "An Error has occurred"),
							Toast.LENGTH_SHORT).show();
				}
				popLastFragment();
			}
		});
		b = (Button) this.findViewById(R.id.button2);
		b.setText(SyncEngine.localizeString(activity,
				activity.getString(R.string.cancel)));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popLastFragment();
			}
		});
	}
}
