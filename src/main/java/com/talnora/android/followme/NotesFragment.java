package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Editor for one note. Arguments: "type" (event, exhibitor, lead, friend, meeting, general...,
 * or "map"), "linkedId", "linkedName", and the note's rowid as "noteId" (userNotes) or
 * "mapNoteId" (userMapNotes, type "map"). Without a rowid the object's existing note is edited,
 * or a new one is made. Map notes also take "noteX"/"noteY", the spot of a new note. Saving
 * stores the text with the date as a yyMMddHHmm number; saving an empty text deletes the note.
 */
public class NotesFragment extends TimedFragment {
	public static final String TAG = "NotesFragment";
	private static final String CAPTION_CONTEXT = "Notes";

	private String type;
	private String linkedId;
	private String linkedName;
	private long noteId = -1;
	private float noteX;
	private float noteY;
	private EditText noteField;
	/** The map a map note was opened from; it moves the note after "Move Note". */
	private AcceleratedMapWrapperFragment mapWrapper;

	public NotesFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Opens the editor for a map note: an existing one ("mapNoteId") or a new one at "noteX",
	 * "noteY" on the place "placeId" (else "map").
	 */
	public static void handleMapNotesFragment(Activity activity, HashMap<String, String> params, AcceleratedMapWrapperFragment wrapper) {
		NotesFragment f = new NotesFragment();
		Bundle args = new Bundle();
		args.putString("type", "map");
		args.putString("linkedId", params.get("placeId") != null ? params.get("placeId") : params.get("map"));
		args.putString("linkedName", params.get("linkedName"));
		args.putString("mapNoteId", params.get("mapNoteId"));
		args.putString("noteX", params.get("noteX"));
		args.putString("noteY", params.get("noteY"));
		f.setArguments(args);
		f.mapWrapper = wrapper;
		if (activity instanceof FragmentLauncher) {
			((FragmentLauncher) activity).addFragment(wrapper, f);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		type = args.getString("type", "general");
		linkedId = args.getString("linkedId", "");
		linkedName = args.getString("linkedName", "");
		String rowid = "map".equals(type) ? args.getString("mapNoteId") : args.getString("noteId");
		if (rowid != null && rowid.length() > 0) {
			noteId = Long.parseLong(rowid);
		}
		try {
			noteX = Float.parseFloat(args.getString("noteX", "0"));
			noteY = Float.parseFloat(args.getString("noteY", "0"));
		} catch (NumberFormatException e) {
			FMApplication.handleSilentException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_post_activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Notes");
		setTimedId(linkedId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Notes", "Notes", CAPTION_CONTEXT));

		noteField = (EditText) findViewById(R.id.postField);
		TextView caption = (TextView) findViewById(R.id.charCountView);
		caption.setText(linkedName);
		caption.setVisibility(linkedName.length() > 0 ? View.VISIBLE : View.GONE);
		noteField.setText(loadNote());
		noteField.setSelection(noteField.getText().length());

		Button save = (Button) findViewById(R.id.button1);
		save.setText(SyncEngine.localizeString(activity, "Save", "Save", CAPTION_CONTEXT));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote(noteField.getText().toString());
				hideKeyboard();
				popLastFragment();
			}
		});
		Button cancel = (Button) findViewById(R.id.button2);
		cancel.setText(SyncEngine.localizeString(activity, activity.getString(R.string.cancel)));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				popLastFragment();
			}
		});
	}

	/**
	 * An existing map note can be moved: the map takes a new spot for it when it shows again.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		if ("map".equals(type) && noteId >= 0 && mapWrapper != null) {
			TextView move = new TextView(activity);
			move.setClickable(true);
			move.setText(SyncEngine.localizeString(activity, "Move Note", "Move Note"));
			move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapWrapper.setMoveNoteId(noteId);
					hideKeyboard();
					popLastFragment();
				}
			});
			menuItems.add(move);
		}
	}

	/**
	 * The note's text. Without a rowid, a non-map note of a linked object is looked up by the
	 * object, and its rowid is kept for saving.
	 */
	private String loadNote() {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		Cursor c = null;
		try {
			if ("map".equals(type)) {
				if (noteId < 0) {
					return "";
				}
				c = db.rawQuery("SELECT rowid, notes FROM userMapNotes WHERE rowid = ?", new String[] { Long.toString(noteId) });
			} else if (noteId >= 0) {
				c = db.rawQuery("SELECT rowid, notes FROM userNotes WHERE rowid = ?", new String[] { Long.toString(noteId) });
			} else if (linkedId.length() > 0) {
				c = db.rawQuery("SELECT rowid, notes FROM userNotes WHERE linkedId = ? AND noteType = ? ORDER BY rowid DESC LIMIT 1", new String[] { linkedId, type });
			} else {
				return "";
			}
			if (c.moveToFirst()) {
				noteId = c.getLong(0);
				return c.isNull(1) ? "" : c.getString(1);
			}
			noteId = -1;
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return "";
	}

	private void saveNote(String text) {
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		String table = "map".equals(type) ? "userMapNotes" : "userNotes";
		long date = Long.parseLong(new SimpleDateFormat("yyMMddHHmm").format(new Date()));
		boolean empty = text.trim().length() == 0;
		long rowid = noteId;
		try {
			if (noteId >= 0 && empty) {
				db.delete(table, "rowid = ?", new String[] { Long.toString(noteId) });
			} else if (!empty) {
				ContentValues values = new ContentValues();
				values.put("notes", text);
				values.put("date", date);
				if (!"map".equals(type)) {
					values.put("linkedName", linkedName);
					values.put("synced", 0);
				}
				if (noteId >= 0) {
					db.update(table, values, "rowid = ?", new String[] { Long.toString(noteId) });
				} else if ("map".equals(type)) {
					values.put("placeId", linkedId);
					values.put("x", noteX);
					values.put("y", noteY);
					rowid = db.insert(table, null, values);
				} else {
					values.put("linkedId", linkedId);
					values.put("noteType", type);
					rowid = db.insert(table, null, values);
				}
			} else {
				return;
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return;
		}
		UserDatabase.logAction(activity, empty ? "Note deleted" : "Note saved", type, linkedId);
		FMPanesActivity.onNoteUpdated(activity, (int) rowid);
		SyncEngine.userInfoUpdated(activity);
	}
}
