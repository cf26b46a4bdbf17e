/*
 * Loads the user's notes from four user-database tables (general, map, handout and presentation
 * notes) and shows them as one searchable list. The list is split into sections: a "Recent Notes"
 * section first, then one section per note type. Each search runs on a background task that merges
 * the four tables with UNION ALL and fills in display names from the content database. The task
 * then groups rows into sections, keeping only those the filter popup allows. Tapping a row opens
 * the note, and each row's button opens the object the note is attached to.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

/**
 * Keeps its own search task and filter state on top of the timed, searchable list base class, and
 * rebuilds the list whenever the base class calls filterList.
 */
public class GlobalNotesFragment extends TimedSearchableListFragment {
	
	public static final String TAG = "GlobalNotesFragment";
	
	private ListView notesListView;
	/**
	 * Metrics for the "default" list, reloaded from SyncEngine on every populateNoteList call and
	 * handed to initSearchUI.
	 */
	private JSONObject listMetrics;
	/**
	 * Written on the UI thread in onPreExecute and read in doInBackground; null means no search
	 * clauses are added to the queries.
	 */
	private String searchTerm;
	private ImageView overflowMenuIcon;
	private ImageView filterMenuIcon;
	private ListPopupWindow filterPopup;
	/**
	 * Filters the user has ticked; "all" is never kept alongside other entries by the popup click
	 * handler, and an empty list shows no sections at all.
	 */
	private ArrayList<String> selectedFilterTypes;
	/**
	 * Backs both the filter popup's rows and its click positions, so it is replaced together with
	 * the popup adapter in onPostExecute.
	 */
	private String[] availableFilterTypesArray = {"all", "recent"};
	/**
	 * Grows as the search task meets note types it has not seen, starting from "all" and "recent"
	 * in the same order as the array above.
	 */
	private ArrayList<String> availableFilterTypes;
	/**
	 * First visible row, saved in onPause and restored after each reload so returning to the
	 * screen keeps the scroll place.
	 */
	private int previousScrollPosition = 0;

	/**
	 * Reloads the whole list when any part of the app sends a local "noteUpdated" broadcast.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("noteUpdated")) {
				populateNoteList();
			}
		}
	};

	/**
	 * The search in flight; an AsyncTask can only execute once, so filterList swaps in a new
	 * instance before each run.
	 */
	GlobalNotesFragment.NoteSearchTask searchTask;
	
	public GlobalNotesFragment() {
		this.fragmentTag = TAG;
		availableFilterTypes = new ArrayList<String>();
		availableFilterTypes.add("all");
		availableFilterTypes.add("recent");		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets the filter to "all" before any reload can run, so the search task and the filter
		// adapter find a non-null selection.
		resetSelectedFilterTypes();
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("noteUpdated"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTimedAction("Global Notes"); 
		setSearchBoxHint(SyncEngine.localizeString(activity, "Notes", "Notes"));
		setActionBarTitle(SyncEngine.localizeString(activity, "Notes", "Notes"));
		helpManager.trigger("ch_tmpl_note_list");
		// Reloads on every resume, so notes edited in another screen show up on return.
		populateNoteList();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (notesListView != null) {
			// Only saved once the list exists, because notesListView is first set in
			// onPostExecute.
			previousScrollPosition = notesListView.getFirstVisiblePosition();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister the receiver when the fragment is being destroyed
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Refreshes the list metrics and search UI, then starts a new search with the current text and
	 * filters.
	 */
	public void populateNoteList() {
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		this.initSearchUI(listMetrics);
		this.filterList();
	}
	
	@Override
	public void filterList() {
		// A finished task cannot be executed again, so it is replaced by a fresh one.
		if (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
			searchTask = new GlobalNotesFragment.NoteSearchTask();
		}
		// A task still pending or running is cancelled with interrupt and replaced; a cancelled
		// AsyncTask skips onPostExecute, so its results never replace the newer list.
		if (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING) {
			searchTask.cancel(true);
			searchTask = new GlobalNotesFragment.NoteSearchTask();
		}
		searchTask.execute();
	}
	
	@Override
	public void cancelSearch() {
		super.cancelSearch();
	   
		// Only pending or running tasks are cancelled; a finished or absent task needs no action.
		if (searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING ) ) {
			searchTask.cancel(true);
		}
	}
	
	private void resetSelectedFilterTypes() {
		selectedFilterTypes = new ArrayList<String>();
		selectedFilterTypes.add("all");
	}
		
	/**
	 * Turns each row of the merged query into a UniversalNote. Column indexes follow the SELECT
	 * order used by all four union parts: rowid, linkedName, linkedId, date, evernoteRef, notes,
	 * noteType, handoutType, owningId. Map, handout and presentation rows then get their names
	 * looked up in the content database. The cursor is consumed and closed here.
	 */
	private ArrayList<UniversalNote> buildNoteList(Cursor notesCursor) {
		
		QueryResults cursor;
		// Map and general notes store their date as a yyMMddHHmm number in local time, so it is
		// parsed from its decimal string form.
		SimpleDateFormat dfParse = new SimpleDateFormat("yyMMddHHmm");
		dfParse.setTimeZone(TimeZone.getDefault());
		ArrayList<UniversalNote> noteList = new ArrayList<UniversalNote>();
		
		while(notesCursor.moveToNext()) {
			
			UniversalNote newNote = new UniversalNote(activity);
			newNote.id = notesCursor.getInt(0);
			newNote.linkedName = notesCursor.getString(1);
			newNote.linkedId = notesCursor.getString(2);
			Long modifiedDate = notesCursor.getLong(3);
			newNote.evernoteRef = notesCursor.getString(4);
			newNote.noteText = notesCursor.getString(5);
			newNote.noteType = notesCursor.getString(6);
			newNote.handoutType = notesCursor.getString(7);
			// For handouts this is the owningId column and for presentations the slideId; both are
			// replaced below with the resolved serverId when a match is found.
			newNote.linkedHandoutObjectId = notesCursor.getString(8);
			
			// Map rows carry the local place rowid, which is swapped for the place's name and
			// serverId so later URIs use the server id.
			if (newNote.noteType.equals("map")) {
				cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[]{newNote.linkedId});
				if (cursor.moveToNext()) {
					newNote.linkedName = cursor.getString(0);
					newNote.linkedId = cursor.getString(1);
				}
				
				try {
					// A value that does not parse as yyMMddHHmm falls to the catch and becomes the
					// epoch, which sorts after every later date in the recent list.
					newNote.modifiedDate = dfParse.parse(modifiedDate.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
					newNote.modifiedDate = new Date(0);
				}
			} else if (newNote.noteType.equals("handout")) {
				// Handout dates are seconds since the epoch, so they are scaled to milliseconds;
				// for example 90 becomes 90000.
				newNote.linkedName = UserDatabase.getHandoutName(activity, newNote.linkedId, newNote.handoutType, FMDatabase.getDatabase(activity));
				newNote.modifiedDate = new Date(modifiedDate*1000);
				cursor = null;
				// Only product, event and exhibitor handouts have an owning object; any other type
				// leaves cursor null and skips the name lookup below.
				switch (newNote.handoutType) {
					case "product":
						cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM products WHERE serverId = ?", new String[]{newNote.linkedHandoutObjectId});
						break;
					case "event":
						cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title, serverId FROM events WHERE serverId = ?", new String[]{newNote.linkedHandoutObjectId});
						break;
					case "exhibitor":
						cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE serverId = ?", new String[]{newNote.linkedHandoutObjectId});
						break;
				}
	
				if (cursor != null && cursor.moveToNext()) {
					newNote.linkedHandoutObjectName = cursor.getString(0);
					newNote.linkedHandoutObjectId = cursor.getString(1);
				} 
				
			} else if (newNote.noteType.equals("presentation")) {
				// The LEFT JOIN keeps presentations whose event is missing; their event title
				// becomes an empty string and the event serverId may be null.
				cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT p.title, e.title, e.serverId FROM presentations p LEFT JOIN events e ON p.eventId = e.serverId WHERE p.serverId = ?", new String[]{newNote.linkedId});
				if (cursor != null && cursor.moveToNext()) {
					newNote.linkedName = !cursor.isNull(0) ?  cursor.getString(0) : "";
					newNote.linkedHandoutObjectName = !cursor.isNull(1) ?  cursor.getString(1) : "";
					newNote.linkedHandoutObjectId = cursor.getString(2);
				}
				// Presentation dates are also seconds since the epoch, the same scaling as
				// handouts.
				newNote.modifiedDate = new Date(modifiedDate*1000);
			} else {
				try {
					newNote.modifiedDate = dfParse.parse(modifiedDate.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
					newNote.modifiedDate = new Date(0);
				}
			}
			
			
			// Notes with no linked name show their localized type instead, for example the type
			// "event" looked up as a localized string.
			if (newNote.linkedName == null || newNote.linkedName.isEmpty()) {
				newNote.linkedName = SyncEngine.localizeString(activity, newNote.noteType, newNote.noteType);
			}
			
			noteList.add(newNote);
		}
		notesCursor.close();
		return noteList;
	}
	
	private void openNote(AdapterView<?> parentView, final int position) {
		UserDatabase.logAction(activity, "Note opened from Notes List");
		// The adapter returns the UniversalNote at the clicked position, which holds the fields
		// used by each branch below.
		final UniversalNote currentNote = (UniversalNote)parentView.getAdapter().getItem(position);

		// Handout notes open the handout document directly rather than the note editor.
		if (currentNote.noteType.equals("handout")) {
			// The splash screen is only disabled when the host is a ScreenRendererActivity; any
			// other host throws on the cast, and the exception is printed and ignored.
			try {
				((ScreenRendererActivity)activity).disableSplashScreen();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			PDFViewer.handlePDFAction(activity, currentNote.linkedId, currentNote.handoutType);
		} else if (Utils.useEvernote(activity) && currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
			// Notes linked through evernoteRef, when Utils.useEvernote allows it, offer a choice
			// between opening the linked note and unlinking it.
			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setTitle(SyncEngine.localizeString(activity, "Open Evernote?", "Open Evernote?"));
			alertDialog.setMessage(SyncEngine.localizeString(activity, "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)", "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)"));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, SyncEngine.localizeString(activity, "OPEN", "OPEN"), 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							Utils.openEvernote(activity, null, currentNote.noteType, currentNote.linkedId, currentNote.linkedName, String.valueOf(currentNote.id), null, null);
						}
			});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SyncEngine.localizeString(activity, "UNLINK EVERNOTE", "UNLINK EVERNOTE"), 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							// Unlinking deletes the local row by rowid from the table the note
							// came from: map notes live in userMapNotes, all others shown here in
							// userNotes.
							if (currentNote.noteType.equals("map")) {
								UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[]{String.valueOf(currentNote.id)});								
							} else {
								UserDatabase.getDatabase(activity).execSQL("DELETE FROM userNotes WHERE rowid = ?", new String[]{String.valueOf(currentNote.id)});
							}
							dialog.dismiss();
							// The deleted row must disappear from the list, so the whole list is
							// rebuilt.
							populateNoteList();			
						}
			});
			alertDialog.show();
		} else {
			// Any other note opens in NotesFragment, added as a new pane next to this one.
			Fragment fragment = new NotesFragment();
			Bundle args = new Bundle();
			args.putString("linkedId", currentNote.linkedId);
			args.putString("linkedName", currentNote.linkedName);
			args.putString("type", currentNote.noteType);
			// The same id is passed under both keys so the editor can find either a map note or a
			// regular note.
			args.putString("mapNoteId", String.valueOf(currentNote.id));
			args.putString("noteId", String.valueOf(currentNote.id));
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(this, fragment);
			}
		}
	}
	
	/**
	 * Opens the object a note is attached to by building an app URI from SyncEngine.urlscheme plus
	 * a host and id parameter, for example "<scheme>://event?event=<linkedId>". Leads instead open
	 * LeadDetailFragment, and types not listed do nothing.
	 */
	private void openAssociatedObject(UniversalNote noteClicked) {
        switch (noteClicked.noteType) {
        	case "exhibitor":
    			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + noteClicked.linkedId), this);
                break;
        	case "event":
    			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + noteClicked.linkedId), this);
                break;
        	case "map":
    			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://map?map=" + noteClicked.linkedId), this);
                break;
            case "friend":
    			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://friend?id=" + noteClicked.linkedId), this);
                break;
            case "lead":
            	// Lead notes store the badge id in linkedId.
            	Bundle args = new Bundle();
            	args.putString("badgeId", noteClicked.linkedId);
            	LeadDetailFragment fragment = new LeadDetailFragment();
            	fragment.setArguments(args);
            	addFragment(fragment);
                break;
            case "meeting":
    			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://meetingNote?meetingid=" + noteClicked.linkedId), this);
                break;
            case "ar_meeting":
            	PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://arMeeting?meetingId=" + noteClicked.linkedId), this);
                break;
            case "handout":
            	// Document handouts open the document itself; other handout types open their
            	// owning object.
            	if (noteClicked.handoutType.equals("document")) {
            		PDFViewer.handlePDFAction(activity, noteClicked.linkedId, noteClicked.handoutType);
            	} else {
            		// These use linkedHandoutObjectId, which buildNoteList replaced with the
            		// owning object's serverId when the lookup succeeded.
            		switch (noteClicked.handoutType) {
                		case "product":
                			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://product?product=" + noteClicked.linkedHandoutObjectId), this);
                			break;
                		case "event":
                			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + noteClicked.linkedHandoutObjectId), this);
                			break;
                		case "exhibitor":
                			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + noteClicked.linkedHandoutObjectId), this);
                			break;
                   }
            	}
                break;
            // A presentation opens its event, whose serverId buildNoteList stored in
            // linkedHandoutObjectId.
            case "presentation":
            	PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + noteClicked.linkedHandoutObjectId), this);
                break;
            default:
            	break;
        }
    }
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(getNotesOverflowMenu());
		menuItems.add(getFilterOverflowPopupMenu(availableFilterTypesArray));		
	}
	
	/**
	 * The icon is created once and reused, so repeated action bar rebuilds configure the same
	 * view.
	 */
	private ImageView getNotesOverflowMenu() {
		if (overflowMenuIcon == null) {
			overflowMenuIcon = new ImageView(activity);
		}
		ImageView overflowIcon = getBaseOverflowMenu(overflowMenuIcon, new String[]{SyncEngine.localizeString(activity, "Email My Show Summary", "Email My Show Summary"), SyncEngine.localizeString(activity, "Add Note", "Add Note")}, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the summary email item and any other position is "Add Note",
				// matching the order of the two labels above.
				if (position == 0) {
					Utils.emailShowSummary(activity);
				} else {
					// A new general note gets empty link and note ids, which the editor receives
					// as a blank note.
					Fragment fragment = new NotesFragment();
					Bundle args = new Bundle();
					args.putString("linkedId", "");
					args.putString("linkedName", "");
					args.putString("noteId", "");
					args.putString("type", "general");
					fragment.setArguments(args);
					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity)activity).addFragment(GlobalNotesFragment.this, fragment);
					}
				}
			}
		});
		overflowIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.share));
		return overflowIcon;
	}

	/**
	 * The icon is reused, but a new popup is built on each call and stored in filterPopup, which
	 * onPostExecute later updates.
	 */
	private ImageView getFilterOverflowPopupMenu(String[] filterMenuItems) {
		
		if (filterMenuIcon == null) {
			filterMenuIcon = new ImageView(activity);
		}
		// LinearLayout.LayoutParams takes raw pixels, so the icon is 24 by 24 pixels whatever the
		// screen density.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
		filterMenuIcon.setLayoutParams(layoutParams);
		
        // The popup is modal, so taps outside it close it rather than reaching the list.
        filterPopup = new ListPopupWindow(activity);
		filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity,  R.layout.popout_menu_row, filterMenuItems));
        filterMenuIcon.setTag("FilterOverflow");
        filterMenuIcon.setImageDrawable(listPopoutMenuIcon);
        
        filterPopup.setAnchorView(filterMenuIcon);
        int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        filterPopup.setWidth(width);
        filterPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
        filterPopup.setModal(true);
        filterPopup.setVerticalOffset(20);
        
        filterMenuIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterPopup.show();
            }
        });
 
        // Applies a filter tap, logs the new selection, redraws the checkmarks and reruns the
        // search so sections match the filter.
        filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking "all" clears any other selection. Picking another type removes "all" and
				// toggles that type. For example, [all] then "recent" gives [recent], and "recent"
				// again gives [], which shows no sections.
				if (availableFilterTypesArray[position].equals("all")) {
					selectedFilterTypes = new ArrayList<String>();
					selectedFilterTypes.add("all");
				} else {
					selectedFilterTypes.remove("all");
					
					if (selectedFilterTypes.contains(availableFilterTypesArray[position])) {
						selectedFilterTypes.remove(availableFilterTypesArray[position]);
					} else {
						selectedFilterTypes.add(availableFilterTypesArray[position]);
					}
				}
				
				// Joins the selection with commas for the action log; for example [recent, map]
				// becomes "recent,map".
				String filterTypesCSV = "";
				for (int i = 0; i < selectedFilterTypes.size(); i++) {
					filterTypesCSV += selectedFilterTypes.get(i);
					if (i != selectedFilterTypes.size() - 1) {
						filterTypesCSV += ",";
					}
				}
				UserDatabase.logAction(activity, "Notes List Filters Applied", filterTypesCSV);
				// Rows show checkmarks from selectedFilterTypes, so they must be redrawn after it
				// changes.
				filterPopup.getListView().invalidateViews();
				filterList();			
			}
		});
		
		return filterMenuIcon;
	}
	
	/**
	 * Row adapter for the filter popup that draws a localized title and a checked or unchecked
	 * image for each filter type.
	 */
	private class NoteFilterOverflowAdapter extends ArrayAdapter<String> {
		private String[] objects;
		private Context ctx;
		private int resource;

		public NoteFilterOverflowAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			ctx = context;
			resource = textViewResourceId;
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ListViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(resource, parent, false);

				holder = new ListViewHolder();
				holder.listTitle = (TextView)row.findViewById(R.id.tvTitle);
				holder.listImage = (ImageView)row.findViewById(com.evernote.androidsdk.R.id.checkbox);
				row.setTag(holder);
			} else {
				holder = (ListViewHolder)row.getTag();
			}
			
			String title;
			// "all", "recent" and "general" look up a key wrapped in %%; "ar_meeting" is shown as
			// meeting; other types use a plural key.
			switch (objects[position].toLowerCase()) {
				case "general":
				case "all":
				case "recent":
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "%%", objects[position])); 
					break;
				case "ar_meeting": 
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "meeting", "meeting"));
					break;
				default: 
					// For example "map" looks up "%%maps%%", falls back to "maps", and
					// capitalizeFully turns the result into "Maps".
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "s%%", objects[position] + "s"));
					break;
			}			
			holder.listTitle.setText(title);			
			// While "all" is selected only its own row is checked, since the other types are all
			// included anyway.
			if (selectedFilterTypes.contains("all")) {
				if (objects[position].equals("all")) {
					holder.listImage.setImageResource(R.drawable.checked);
				} else {
					holder.listImage.setImageResource(R.drawable.unchecked);
				}
			} else {
				if (selectedFilterTypes.contains(objects[position])) {
					holder.listImage.setImageResource(R.drawable.checked);
				} else {
					holder.listImage.setImageResource(R.drawable.unchecked);
				}
			}
			return row;
		}
	}
	
	/**
	 * Runs one search: onPreExecute reads the search box, doInBackground builds the sectioned
	 * adapter off the UI thread, and onPostExecute installs it and updates the filter popup.
	 */
	protected class NoteSearchTask extends AsyncTask<Void, Integer, ListAdapter>{
		@Override
		protected void onPreExecute() {
			// An empty search box becomes null, so doInBackground adds no search clauses and lists
			// every note.
			searchTerm = etSearchText.getText().toString();
			if (searchTerm != null && searchTerm.isEmpty())
				searchTerm = null;
			
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		/**
		 * Builds and runs one UNION ALL query over the four note tables, then arranges the notes
		 * into a recent section plus one section per type.
		 */
		protected ListAdapter doInBackground(Void... v) {
			SeparatedListAdapter adapter = null;
			SQLiteDatabase db = UserDatabase.getDatabase(activity);
			List<UniversalNote> noteList = null;
			Cursor notesCursor = null;
			
	    	// Get notes list
			QueryBuilder notesQuery = new QueryBuilder("SELECT rowid, linkedName, linkedId, date, evernoteRef, notes, noteType, '' AS handoutType, '' AS owningId, " +
										       		   " CASE noteType WHEN 'exhibitor' THEN 0 WHEN 'event' THEN 1 WHEN 'map' THEN 2 WHEN 'handout' THEN 3 WHEN 'general' THEN 4 WHEN 'lead' THEN 5 WHEN 'meeting' THEN 6 WHEN 'ar_meeting' THEN 7 WHEN 'friend' THEN 8 END AS typeOrder ");
			// typeOrder fixes the order of the type sections. A noteType missing from the CASE
			// gets NULL, which SQLite sorts before every number.
			notesQuery.addFrom("userNotes");
            
            // Map notes have no stored name, so linkedName is empty and buildNoteList fills it
            // from the places table.
            QueryBuilder mapNotesQuery = new QueryBuilder("SELECT rowid, '' AS linkedName, placeId AS linkedId, date, evernoteRef, notes, 'map' AS noteType, '' AS handoutType, '' AS owningId, 2 AS typeOrder ");
            mapNotesQuery.addFrom("userMapNotes");
            
            // Handout rows supply their handout type and owning object id in the two columns the
            // other parts fill with empty strings.
            QueryBuilder handoutQuery = new QueryBuilder("SELECT rowid, '' AS linkedName, handoutId AS linkedId, date, NULL AS evernoteRef, notes, 'handout' AS noteType, type AS handoutType, owningId, 3 as typeOrder ");
            handoutQuery.addFrom("userHandoutNotes");
            
            // Only slides with notes are included; typeOrder 9 puts presentation notes after every
            // type listed in the CASE above.
            QueryBuilder presentationQuery = new QueryBuilder("SELECT rowid, '' AS linkedName, presentationId AS linkedId, date, NULL AS evernoteRef, notes, 'presentation' AS noteType, '' AS handoutType, slideId AS owningId, 9 as typeOrder ");
            presentationQuery.addFrom("userSlideData");
            presentationQuery.appendAnd("notes IS NOT NULL");
            
            BooleanSearch searchParser = new BooleanSearch();
			searchParser.setSearchString(searchTerm);

			// Parameters are collected in the same order as the placeholders appear in the final
			// UNION: notes, handouts, presentations, then map notes.
			List<String> paramList = new ArrayList<String>();
			String[] queryParams = searchParser.getQueryParams();
            
			// Each call to getQuery yields a clause whose placeholders consume one copy of
			// queryParams, so addParams follows every clause.
			if (searchTerm != null && queryParams.length > 0) {
				notesQuery.append("(" + searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);
				notesQuery.append("(" + searchParser.getQuery("UPPER(linkedName)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				handoutQuery.append("(" + searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);
				
				presentationQuery.append("(" + searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);
				
				mapNotesQuery.append("(" + searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);
				mapNotesQuery.append("(" + searchParser.getQuery("UPPER(linkedName)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				// Map notes also match when their place's name matches the search; the matching
				// place ids are added as one IN clause with a placeholder per id.
				List<String> mapIds = UniversalSearchFragment.searchMapNames(activity, searchParser);
				int count = mapIds.size();
				if (count > 0) {
					mapNotesQuery.append(" linkedId IN (" + Utils.createQueryPlaceholders(count) + ") ");
					QueryBuilder.addParams(paramList, mapIds.toArray(new String[count]));
				}

			}
            
			try {
				StringBuilder query = new StringBuilder();
				query.append(notesQuery.getQuery());
				query.append(" UNION ALL ");
				query.append(handoutQuery.getQuery());
				query.append(" UNION ALL ");
				query.append(presentationQuery.getQuery());
				query.append(" UNION ALL ");
				query.append(mapNotesQuery.getQuery());
				// ORDER BY applies to the whole union and groups rows by type, which the section
				// loop below needs to start a new section only when the type changes.
				query.append(" ORDER BY typeOrder");
			
				String[] arguments = paramList.toArray(new String[paramList.size()]);
		        
				notesCursor = db.rawQuery(query.toString(), arguments);
		        noteList = buildNoteList(notesCursor);
	        } finally {
	            if(notesCursor != null){
	            	notesCursor.close();
	            }
	        } 	
	        
	        List<UniversalNote> sectionList;
	        String noteTypeName = "";
	        String sectionTitle = "";
	        // Sections are added in order: recent first, then each type in typeOrder order.
	        adapter = new SeparatedListAdapter(activity);
	        resetPreviousSection();
        	noteTypeName = "recent";
        	sectionTitle = SyncEngine.localizeString(activity, "Recent Notes", "Recent Notes");
			// The recent section copies every note, sorts newest first with
			// UniversalNote.compareTo and keeps at most the first 10.
			List<UniversalNote> recentNotes = new ArrayList<UniversalNote>(noteList);
			Collections.sort(recentNotes);
			if (recentNotes.size() > 10) {
				recentNotes = new ArrayList<UniversalNote>(recentNotes.subList(0, 10));
			}
			// The recent section shows under "all" or "recent" and is skipped when empty.
			if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(noteTypeName)) {
				if (recentNotes.size() > 0) {
					adapter.addSection(sectionTitle, new NoteListAdapter(activity, recentNotes));
				}
			}
	        	
	        sectionList = new ArrayList<UniversalNote>();
	        // Walks the type-ordered notes and starts a new section whenever the type changes.
	        // noteTypeName starts as "recent", so the first note opens a section. For example,
	        // types [exhibitor, exhibitor, map] with the filter [map]: the exhibitor section is
	        // discarded when map begins, and the map section is added after the loop.
	        for (UniversalNote currentNote : noteList) {
	        	if (!currentNote.noteType.equalsIgnoreCase(noteTypeName)) {
        			if (!availableFilterTypes.contains(currentNote.noteType)) {
        				// New types become filter choices; onPostExecute notices the larger list
        				// and rebuilds the popup.
        				availableFilterTypes.add(currentNote.noteType);
        			}	        			
        			
        			// The finished section is added only if its type passes the filter, then a
        			// fresh list begins.
        			if (!sectionList.isEmpty()) {
        				if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(noteTypeName)) {
        					adapter.addSection(sectionTitle, new NoteListAdapter(activity, sectionList));
        				}
        				sectionList = new ArrayList<UniversalNote>();	
        			}
            		noteTypeName = currentNote.noteType;
            		String dataType = currentNote.noteType;
            		if (currentNote.noteType.equals("ar_meeting")) {
            			dataType = "meeting";
            		}
            		// The title key wraps the type in %%, for example "%%meeting%% Notes" for both
            		// meeting and ar_meeting notes.
            		sectionTitle = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + dataType + "%% Notes", dataType + " Notes"));
	        	}
        		sectionList.add(currentNote);
	        }
	        
	        // The last section has no following type change to flush it, so it is added here under
	        // the same filter rule.
	        if (!sectionList.isEmpty() && (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(noteTypeName))) {
        		adapter.addSection(sectionTitle, new NoteListAdapter(activity, sectionList));
        	}
			return adapter;
		}
		
		@Override
		protected void onPostExecute(ListAdapter result) {
			// Installs the new adapter; row taps resolve through the adapter to a UniversalNote in
			// openNote.
			notesListView = (ListView)parentView.findViewById(android.R.id.list);
			notesListView.setAdapter(result);
			
			notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openNote(parent, position);
				}
			});
			
			// A length change means new note types were found, so the array and the popup adapter
			// are rebuilt together to keep click positions matching rows.
			if (availableFilterTypesArray.length != availableFilterTypes.size()) {
				availableFilterTypesArray = new String[availableFilterTypes.size()];
				for (int i = 0; i < availableFilterTypes.size(); i++) {
					availableFilterTypesArray[i] = availableFilterTypes.get(i);
				}

				filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity,  R.layout.popout_menu_row, availableFilterTypesArray));
			}
			// Restores the scroll place saved in onPause, then swaps the progress and cancel
			// controls back for the help control.
			notesListView.setSelection(previousScrollPosition);
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Draws one section's notes, reusing rows through a ListViewHolder stored in each row's tag.
	 */
	public class NoteListAdapter extends BaseAdapter {
		Context ctx;
		List<UniversalNote> notes;
		LinearLayout.LayoutParams params;
		ContentDescriptionManager cdm;	
		
		public NoteListAdapter(Context ctx, List<UniversalNote> notes) {
			this.ctx = ctx;
			this.notes = notes;
		}
		
		@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			final UniversalNote currentNote = (UniversalNote)getItem(position);
			View row = convertView;
			ListViewHolder holder = null;

			if (row == null) {
				row = ListUtils.getListLayout(ctx);

				holder = new ListViewHolder();
				holder.listTitle = (TextView)row.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)row.findViewById(R.id.list_complex_caption);
				holder.listDate = (TextView)row.findViewById(R.id.list_timestamp);
				holder.adornmentTimestamp = (ImageView)row.findViewById(R.id.adornmentTimestamp);
				holder.associatedObjectButton = (LinearLayout)row.findViewById(R.id.associated_object_button);
				holder.associatedObjectButtonTitle = (TextView)row.findViewById(R.id.associated_object_button_title);
				LinearLayout contentLayout = (LinearLayout)row.findViewById(R.id.content_cell);
				contentLayout.setPadding(contentLayout.getPaddingLeft(), 0, contentLayout.getPaddingRight(), 0);  
				row.setTag(holder);

			} else {
				holder = (ListViewHolder)row.getTag();
			}
	        
			// General notes have no linked object, so they get a fixed localized title.
			if (currentNote.noteType.equals("general")) {
				holder.listTitle.setText(SyncEngine.localizeString(activity, "General Note", "General Note"));
			} else {
				holder.listTitle.setText(currentNote.linkedName);
			}
			holder.listDate.setVisibility(View.VISIBLE);
			DateFormat dfDisplay = new SimpleDateFormat("EEEE, MMM d hh:mm aaa");
			// The date shows as weekday, month, day and 12-hour time with AM/PM.
			holder.listDate.setText("Modified:  " + dfDisplay.format(currentNote.modifiedDate));			
			if (currentNote.noteType.equals("presentation")) {
				if (currentNote.linkedHandoutObjectName != null) {
					holder.listCaption.setText(currentNote.linkedHandoutObjectName);
					holder.listCaption.setVisibility(View.VISIBLE);
				}
			} else if (currentNote.evernoteRef == null && currentNote.noteText != null && !currentNote.noteText.isEmpty()) {
				// The caption is the first non-empty line, with "..." when more lines follow. For
				// example "\nHello\nWorld" splits to ["", "Hello", "World"] and gives "Hello...".
				// "Hello\n" gives just "Hello", because split drops trailing empty strings.
				String caption = "";
				String captionPiece[] = currentNote.noteText.split("\\n");
				for (int i = 0; i < captionPiece.length; i++) {
					if (captionPiece[i].isEmpty()) {
						continue;
					}
					caption = captionPiece[i];
					if (i < captionPiece.length - 1) {
						caption+= "...";
					}
					break;
				}
				holder.listCaption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setVisibility(View.GONE);
			} else if (currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
				// Notes with an evernoteRef have their text stored outside the app, so a fixed
				// caption and an adornment icon are shown.
				holder.listCaption.setText(SyncEngine.localizeString(activity, "Contents in Evernote", "Contents in Evernote"));
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setImageResource(R.drawable.evernote_adornment_icon);				
			} else {
				holder.listCaption.setVisibility(View.GONE);
				holder.adornmentTimestamp.setVisibility(View.GONE);
			}

			// Resolves to the handout type itself in both branches; it is only used in the button
			// title below.
			String handoutType = currentNote.handoutType.equals("event") ? "event" : currentNote.handoutType;
			// Non-document handouts replace any caption with "Type: object name" and label the
			// button with their handout type.
			if (currentNote.noteType.equals("handout") && !currentNote.handoutType.equals("document")) {
				holder.listCaption.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + currentNote.handoutType + "%%", currentNote.handoutType) + ": ") + currentNote.linkedHandoutObjectName);								
	        	holder.associatedObjectButtonTitle.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "Open", "Open") + "\n" + SyncEngine.localizeString(activity, "%%" + handoutType + "%%", handoutType)));
			} else {
				// The button names the object that openAssociatedObject opens: ar_meeting notes
				// open a meeting and presentations open their event.
				String noteTypeName = currentNote.noteType;
				if (currentNote.noteType.equals("ar_meeting")) {
					noteTypeName = "meeting";
				} else if (currentNote.noteType.equals("presentation")) {
					noteTypeName = "event";
				}
				holder.associatedObjectButtonTitle.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "Open", "Open") + "\n" + SyncEngine.localizeString(activity, noteTypeName, noteTypeName)));
			}
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			
			// The listener is set again on each bind, because recycled rows would otherwise open
			// the note that first used the row.
			holder.associatedObjectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openAssociatedObject(currentNote);
				}
			});
			
			// General notes have no associated object, so their button is hidden.
			if (currentNote.noteType.equals("general")) {
				holder.associatedObjectButton.setVisibility(View.GONE);
			} else {
				holder.associatedObjectButton.setVisibility(View.VISIBLE);
			}
			
			return row;
		}
	}

	/**
	 * One row of the merged notes query, plus the names and ids resolved in buildNoteList.
	 */
	private class UniversalNote extends SortableListData {
		public int id;
		public String linkedName;
		public String linkedId;
		public Date modifiedDate;
		public String evernoteRef;
		public String noteText;
		public String noteType;
		public String handoutType;
		public String linkedHandoutObjectId;
		public String linkedHandoutObjectName;
		
		public UniversalNote(Context ctx) {
			super(ctx);
		}

		/**
		 * Sorts newest first by comparing the other note's date with this one. For example, if
		 * this note is later, the result is negative and this note comes first. Comparisons with
		 * other SortableListData fall back to the base class.
		 */
		@Override
		public int compareTo(SortableListData other) {
			if (other instanceof UniversalNote) {
				return ((UniversalNote)other).modifiedDate.compareTo(this.modifiedDate);
			}
			return super.compareTo(other);
		}		
			
	}
}
