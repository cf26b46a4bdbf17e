/*
 * Shows a searchable list of exhibitors from the show database, narrowed by a category or place
 * passed in the arguments, by bookmarked, visited or unvisited status, and by typed search text.
 * Start-up runs InitializeFragmentTask, which reads arguments and theme metrics on the UI thread,
 * loads language, icons and extra booth attributes in the background, then styles the list and
 * starts LoadExhibitorsListTask. That task builds one SQL query from the current filters and turns
 * the rows into Exhibitor objects. It sorts them and groups them into sections of a
 * SeparatedListAdapter, either by initial letter or by booth-number range. ExhibitorListAdapter
 * and ExhibitorCategoriesAdapter draw the rows, and tapping a row opens an exhibitor detail or a
 * nested list for a sub-category. Bookmark changes made in rows, or announced by the
 * "exhibitorUpdated" local broadcast, refresh the stars without rebuilding the list.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own item click listener; InitializeFragmentTask.onPostExecute wires the list to it.
 */
public class ExhibitorsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "ExhibitorsListFragment";
	
	/**
	 * Server ids of bookmarked exhibitors, reloaded from UserDatabase by setupListAdapter and
	 * updateUI; ExhibitorListAdapter reads it to choose each row's star icon.
	 */
	private ArrayList<String> bookmarked = new ArrayList<String>();
	/**
	 * Category server id from the "categoryId" argument, set in updateTitleBar; when non-null the
	 * query joins categories and sub-categories can be listed above the exhibitors.
	 */
	private String categoryFilter = null;
	/**
	 * Place server id from the "locationId" argument, set in InitializeFragmentTask.onPreExecute;
	 * its place join and condition are used only when no category filter is set.
	 */
	private String locationFilter = null;
	/**
	 * Static, so the alpha/booth sort mode is shared by every instance of this fragment;
	 * InitializeFragmentTask resets it to false, and Exhibitor.compareTo reads it while sorting.
	 */
	private static boolean boothSort = false;
	/**
	 * Keys of the String maps that createItem builds and the row adapters read; the flag keys are
	 * only ever put with the value "true", and are absent otherwise.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_COUNT = "count";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_ROWCOLOR = "rowColor";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_SERVERID = "serverId";
	public static final String ITEM_HANDOUTS = "handouts";
	public static final String ITEM_VIDEOS = "videos";
	public static final String ITEM_NOTES = "notes";
	public static final String ITEM_EVENTS = "events";
	public static final String ITEM_EVERNOTE_LINKED = "evernote_linked";
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String disclosureIconPath;
	int listItemMaxTitleLines;
	String categoryDisclosureIconPath;
	private LoadExhibitorsListTask loadExhibitorsListTask;
	private ImageView overflowMenuIcon;
	TextView alphaTxt;
	TextView numericText;
	Drawable black;
	Drawable white;
	int adornmentSize;
	int buttonSize;
	int disclosureSize;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * Translated exhibitor names keyed by server id, loaded just before exhibitor rows are built;
	 * createItem prefers these over the database name.
	 */
	private Map<String, String> exhibitorNameTranslations;
	/**
	 * Static language code shared by all instances, read in the background at start-up and passed
	 * to the translation lookups.
	 */
	static String language;
	/**
	 * True when the chosen category has child exhibitor categories with items; it blocks booth
	 * sorting and makes the booth-sorted build add the sub-category section.
	 */
	boolean showingCatsList;
	/**
	 * Extra booth numbers stored as exhibitor attributes named by the localized "Booth" string,
	 * keyed by exhibitor server id, with several values joined by ", ".
	 */
	Map<String, String> exhibitorAttriBooths;
	private static final String CAPTION_CONTEXT = "Exhibitors";
	/**
	 * Sentinel group for exhibitors whose booth number has no digits; Exhibitor.compareTo moves
	 * these to the end of the booth-sorted list.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";
	/**
	 * Redraws rows on an "exhibitorUpdated" local broadcast; registered in onActivityCreated and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, final Intent intent) {
			  if(intent.getAction().equals("exhibitorUpdated")) {
				  updateUI();
			  }
		  }
	};
	/**
	 * Filters set from the arguments or toggled from the overflow menu; the menu handler keeps
	 * visited and unvisited from both being set.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	boolean filterUnvisited = false;
	/**
	 * Number of sub-category rows added by setupCategories on the last list build.
	 */
	int numberOfCategoriesDisplayed = 0;

	public ExhibitorsListFragment() {
		super();
		// The tag identifies this fragment to the base class.
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction(CAPTION_CONTEXT);
		setupBroadcastListener("exhibitor");
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));
		// Starts the first load; first=true lets updateTitleBar set the action bar title.
		init(true);
	}
	
	/**
	 * Runs InitializeFragmentTask, which ends by loading the list; the first flag decides whether
	 * the action bar title is rewritten.
	 */
	private void init(boolean first) {
		InitializeFragmentTask initTask = new InitializeFragmentTask(first);
		initTask.execute();
	}
	
	/**
	 * Called on the background thread of InitializeFragmentTask, and relies on tableMetrics
	 * already set by that task's onPreExecute.
	 */
	protected void initResources() {
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
		imageOptionsBuilder.cacheInMemory(true);
		this.imageDisplayOptions = imageOptionsBuilder.build();

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        // The theme value is parsed as an int, so a non-numeric value throws here.
        listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeResourceUrl(activity, "list-item-max-title-lines-exhibitors"));
        
        // If the menu metrics or the disclosure key are missing, category rows fall back to the
        // normal disclosure icon.
        try {
	        JSONObject menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
	        JSONObject menuRow = menuMetrics.optJSONObject("row");
	        categoryDisclosureIconPath = SyncEngine.getThemeResourceUrl(activity, menuRow.optString("disclosure-icon-variable"));
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        	categoryDisclosureIconPath = disclosureIconPath;
        }

        // Sizes are converted from dp to pixels once and reused by every row the adapters create.
        buttonSize = Utils.dpToPx(activity, 30); //Book mark button
        adornmentSize = Utils.dpToPx(activity, 16);
        disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
	}
	
	/**
	 * Refreshes only the bookmark list and redraws visible rows with the existing adapter, so no
	 * query is rerun; the first visible row is kept in place.
	 */
	public void updateUI() {
		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
		
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		this.scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		if(this.scrollPosition > 0)
			lv.setSelectionFromTop(this.scrollPosition, 0);
	}
	
	/**
	 * Replaces any unfinished load with a fresh task, because an AsyncTask can be executed only
	 * once, and a cancelled task does not deliver its result through onPostExecute.
	 */
	private void setupExhibitorsList(int scrollPosition) {
		if(loadExhibitorsListTask != null && loadExhibitorsListTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Every unfinished status is RUNNING or PENDING, so this branch always cancels the old
			// task and makes a new one.
			if(loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING || loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING) {
				loadExhibitorsListTask.cancel(true);
				loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
			}
		}
		else {
			loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
		}
		// The task's scrollPosition is applied once its adapter is set.
		loadExhibitorsListTask.execute();
	}
	
	@Override
	public void cancelSearch() {
		// Also stops a list load still in progress; the task checks isCancelled before its query
		// and before its adapter build.
		super.cancelSearch();
		if(loadExhibitorsListTask != null && (loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING || loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING)) {
			loadExhibitorsListTask.cancel(true);
		}
	}
	
	/**
	 * Works out the list title from the arguments and filters, and sets the search hint to the
	 * unfiltered title; the action bar title is set only when first is true.
	 */
	public void updateTitleBar(boolean first) {
		
		String categoryName = null;
		String title = null;
		String filterType = "";
		Bundle extras = getArguments();
		if(extras != null) {
			// A category argument sets categoryFilter and decides showingCatsList, which
			// InitializeFragmentTask reads later when deciding on booth sorting.
			if(extras.containsKey("categoryId")) {
				this.categoryFilter = extras.getString("categoryId");
				if(this.categoryFilter != null && FMDatabase.queryHasResults(activity, "SELECT serverId FROM categories " +
						"WHERE parentId = ? AND itemCount > 0 AND categoryType = 'exhibitor'", 
						new String[] {this.categoryFilter}))
					this.showingCatsList = true;
				else
					this.showingCatsList = false;
				categoryName = getCategoryName(categoryFilter);
			}
		}
		// Title source order: category name, then place name, then the localized "Exhibitors"
		// string.
		if(categoryName != null) {
			title = categoryName;
			UserDatabase.logAction(activity, "Exhibitor Category", categoryFilter);
		}
		else if(this.locationFilter != null) {
			try {
				ShowDatabase db = FMDatabase.getDatabase(activity);
				QueryResults locationCursor = db.rawQuery("SELECT places.name FROM places WHERE serverId = ?", new String[] {locationFilter});
				if(locationCursor.moveToFirst()) {
					title = locationCursor.getString(0);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
		}
		if(title == null)
			title = SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT);
		String filteredTitle = title;
		
		// Example: with only favorites set and no category, the title is "Exhibitor Bookmarks";
		// with a category named Food it is "Food Bookmarks".
		if(this.filterFavorites) {
			if(categoryName == null)
				filteredTitle = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT);
			else
				filteredTitle = title;
			filteredTitle += " " + SyncEngine.localizeString(activity, "Bookmarks", "Bookmarks", CAPTION_CONTEXT);
			filterType = SyncEngine.localizeString(activity, "Bookmarked", "Bookmarked", CAPTION_CONTEXT);
		}
		// Visited and unvisited rebuild the title from filterType, replacing the bookmark form;
		// with favorites and visited both set and no category the result is "Visited and
		// Bookmarked Exhibitors".
		if(this.filterVisited) {
			if(filterType.isEmpty())
				filterType = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT)+ " ";
			else 
				filterType = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT) + " and " + filterType + " ";
			filteredTitle = filterType + title;		
		}
		if(this.filterUnvisited) {
			if(filterType.isEmpty())
				filterType = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT)+ " ";
			else 
				filterType = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT) + " and " + filterType + " ";
			filteredTitle = filterType + title;		
		}
		if(first)
			setActionBarTitle(filteredTitle);
		// The hint uses the plain title, without filter words.
		setSearchBoxHint(title);
	}
	
	@Override
	public void filterList() {
		// Rebuilds the list from its first row with the current search text and filters.
		setupExhibitorsList(0);
	}
	
	/**
	 * Returns the translated category name, or null when the id is unknown or its name is NULL.
	 */
	private String getCategoryName(String categoryId) {
		ShowDatabase db = FMDatabase.getDatabase(activity);
		QueryResults cursor = db.rawQuery("SELECT name FROM categories WHERE serverId = ?", new String[] {categoryId});
		if(cursor.moveToFirst()) {
			if(!cursor.isNull(0)) {
				return Utils.getTranslation(activity, "name", cursor.getString(0), language, categoryId);
			}
		}
		return null;
	}
	
	/**
	 * Shows the active sort mode by inverting colors: the selected button gets the black
	 * background with white text. The drawables are loaded once and cached in fields.
	 */
	private void updateBoothSortButtons() {
		TextView alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
		TextView numericText =  (TextView) parentView.findViewById(R.id.numericTxt);
		if(this.black == null) {
			this.black = getResources().getDrawable(R.drawable.black);
		}
		if(this.white == null){
			this.white = getResources().getDrawable(R.drawable.white);
		}
		if(boothSort) {
			numericText.setBackgroundDrawable(black);
			alphaTxt.setBackgroundDrawable(white);
			numericText.setTextColor(Color.WHITE);
			alphaTxt.setTextColor(Color.BLACK);
		}
		else {
			numericText.setBackgroundDrawable(white);
			alphaTxt.setBackgroundDrawable(black);
			numericText.setTextColor(Color.BLACK);
			alphaTxt.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Items are maps from createItem; the type decides between the detail screen and a new
	 * instance of this fragment listing a sub-category.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>)parent.getAdapter().getItem(position);
		
		Fragment f = null;
		Bundle args = new Bundle();
		
		if(item.get(ITEM_TYPE).equals("exhibitor")) {
			f = new ExhibitorDetailFragment();
			String serverId = item.get(ITEM_SERVERID);
			args.putString("id", serverId);
		}
		else {
			f = new ExhibitorsListFragment();
			String categoryId = item.get(ITEM_SERVERID);
			args.putString("categoryId", categoryId);
		}
		
		f.setArguments(args);
		// The new fragment is shown only when the activity can launch fragments; it is then cast
		// to PanesActivity to add it beside this one.
		if(activity != null && activity instanceof FragmentLauncher)
			((PanesActivity)activity).addFragment(this, f);
		
    	parent.clearFocus();
	}
	
	/**
	 * Runs on the list-loading background thread, so the booth-sort toggle is hidden through
	 * runOnUiThread. Adds a "Sub-Categories" section of visible child categories that have items,
	 * and adds no section when there are none.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.GONE);
			}
			
		});
		ShowDatabase db = FMDatabase.getDatabase(activity);
		QueryResults cat = db.rawQuery(
				"SELECT serverId as _id, name, itemCount FROM categories " +
						"WHERE parentId = ? AND itemCount > 0 AND hidden = 0 ORDER BY sortText, upper(name)",
						new String[] {categoryFilter});
		
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		String section = SyncEngine.localizeString(activity, "Sub-Categories", "Sub-Categories", CAPTION_CONTEXT);
		while(cat.moveToNext()) {
			// Category rows pass type "category", so createItem does not consult the translation
			// map for them.
			tempList.add(createItem(cat.getString(0), cat.getString(1), null, null, "category", cat.getString(2), false, false,
					false, false, false, false));
		}
		numberOfCategoriesDisplayed = cat.getCount();
		if(numberOfCategoriesDisplayed > 0)
			adapter.addSection(section, new ExhibitorCategoriesAdapter(activity, tempList));
		return adapter;
	}
	
	/**
	 * Builds the String map that both row adapters read. The type test comes first so category
	 * rows work before exhibitorNameTranslations is loaded; exhibitor rows need that map to be
	 * non-null.
	 */
	public Map<String, String> createItem(String serverId, String title, String boothNumbers, String rowColor, String type, String count, boolean bookmarked,
			boolean videos, boolean handouts, boolean notes, boolean events, boolean evernote_linked) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_SERVERID, serverId);
        item.put(ITEM_TITLE, type.equals("exhibitor") && exhibitorNameTranslations.containsKey(serverId) ? exhibitorNameTranslations.get(serverId) : title);
        item.put(ITEM_BOOTHS, boothNumbers);
        item.put(ITEM_ROWCOLOR, rowColor);
        item.put(ITEM_TYPE, type);
        item.put(ITEM_COUNT, count);
        // Flags are stored only when true, so adapters test them with containsKey.
        if(bookmarked)
        	item.put(ITEM_BOOKMARKED, "true");
        if(videos)
        	item.put(ITEM_VIDEOS, "true");
        if(handouts)
        	item.put(ITEM_HANDOUTS, "true");
        if(notes)
        	item.put(ITEM_NOTES, "true");
        if(events)
        	item.put(ITEM_EVENTS, "true");
        if(evernote_linked)
        	item.put(ITEM_EVERNOTE_LINKED, "true");
        return item;
    }
	
	/**
	 * Turns the alphabetical query rows into sections: an optional sub-category section, a
	 * featured section, then one section per first letter of the sort text. Bookmarks, notes and
	 * linked notes are read from UserDatabase once per build rather than per row.
	 */
	private SeparatedListAdapter setupListAdapter(QueryResults exhibitors) {
		ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		int alphaSortIndex = exhibitors.getColumnIndex("alphasort");
		int videoCountIndex = exhibitors.getColumnIndex("videoCount");
		int handoutCountIndex = exhibitors.getColumnIndex("handoutCount");
		int serverIdIndex = exhibitors.getColumnIndex("_id");
		int nameIndex = exhibitors.getColumnIndex("name");
		int colorIndex = exhibitors.getColumnIndex("rowColor");
		int boothNumbersIndex = exhibitors.getColumnIndex("boothNumbers");
		int scheduleCountIndex = exhibitors.getColumnIndex("scheduleCount");
		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
		ArrayList<String> annotated = UserDatabase.getExhibitorsWithNotes(activity, false);
		ArrayList<String> linkedEvernotes = UserDatabase.getExhibitorsWithNotes(activity, true);
		String constraint = getFilterText();
		List<String> featuredExhibitors = null;
		// Featured exhibitors are looked up only inside a category and only while no search text
		// is entered.
		if(categoryFilter != null && (constraint == null || constraint.length() == 0))
			featuredExhibitors = getFeaturedExhibitorsByCategory(activity, categoryFilter);
		List<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();
		while(exhibitors.moveToNext()) {
			Exhibitor exhibitor = new Exhibitor(activity);
			exhibitor.serverId = exhibitors.getString(serverIdIndex);
			exhibitor.name = exhibitors.getString(nameIndex);
			exhibitor.boothNumbers = exhibitors.getString(boothNumbersIndex);
			//Booths stored as exhibitor attributes are appended to the regular booth numbers
			if(exhibitorAttriBooths.containsKey(exhibitor.serverId)) {
				// Example: boothNumbers "100" with attribute booths "A1, B2" becomes "100, A1,
				// B2"; an empty or null boothNumbers takes the attribute value alone.
				if(exhibitor.boothNumbers != null && exhibitor.boothNumbers.length() > 0)
					exhibitor.boothNumbers = exhibitor.boothNumbers + ", " + exhibitorAttriBooths.get(exhibitor.serverId);
				else
					exhibitor.boothNumbers = exhibitorAttriBooths.get(exhibitor.serverId);
			}
			exhibitor.rowColor = exhibitors.getString(colorIndex);
			exhibitor.type = "exhibitor";
			exhibitor.count = null;
			exhibitor.sortText = exhibitors.getString(alphaSortIndex);
			exhibitor.bookmarked = bookmarked.contains(exhibitors.getString(serverIdIndex));
			// The counts come from outer joins grouped per exhibitor, so only whether each is
			// above zero is used.
			exhibitor.hasVideos = exhibitors.getInt(videoCountIndex) > 0;
			exhibitor.hasHandouts = exhibitors.getInt(handoutCountIndex) > 0;
			exhibitor.hasNotes = annotated.contains(exhibitors.getString(serverIdIndex));
			exhibitor.hasEvernote = linkedEvernotes.contains(exhibitors.getString(serverIdIndex));
			exhibitor.hasEvents = exhibitors.getInt(scheduleCountIndex) > 0;
			exhibitorsList.add(exhibitor);
			// A featured exhibitor appears both in the featured section and in its letter section.
			if(featuredExhibitors != null && featuredExhibitors.contains(exhibitor.serverId)) {
				featuredExhibitorsList.add(exhibitor);
			}
		}
		// Sorted with Exhibitor.compareTo, which in alpha mode defers to SortableListData.
		Collections.sort(exhibitorsList);
		if(!featuredExhibitorsList.isEmpty())
			Collections.sort(featuredExhibitorsList);
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		// Section tracking fields come from the base class and are reset before each build so the
		// first letter opens a new section.
		resetPreviousSection();
		shouldNormalize = true;
		// Sub-categories are added before any exhibitor section so they sit at the top.
		if(categoryFilter != null && FMDatabase.queryHasResults(activity, "SELECT serverId FROM categories WHERE parentId = ?",
				new String[] {categoryFilter}))
			adapter = setupCategories(adapter);
		if(!exhibitorsList.isEmpty()) {
			exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
			if(!featuredExhibitorsList.isEmpty()) {
				for(Exhibitor e: featuredExhibitorsList) {
					tempList.add(createItem(e.serverId, e.name, e.boothNumbers, e.rowColor, "exhibitor", null, e.bookmarked,
							e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
				}
				adapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, tempList));
				tempList = new LinkedList<Map<String, String>>();
			}
			for(Exhibitor e: exhibitorsList) {
				// Exhibitors with blank sort text are left out of the lettered sections.
				if(e.sortText != null && e.sortText.trim().length() > 0) {
					// Example: sort texts "Acme", "Apex", "Bolt" give a section for A holding two
					// rows, then one for B; isListItemInNewSection compares currentSection with
					// previousSection.
					currentSection = getCurrentSection(e.sortText);
					if(isListItemInNewSection()) {
						adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, tempList));
						tempList = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;
					tempList.add(createItem(e.serverId, e.name, e.boothNumbers, e.rowColor, e.type, e.count, e.bookmarked,
							e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
				}
			}
			// Adds the last open section, which the loop does not close itself.
			adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, tempList));
		}
		return adapter;
	}
	
	/**
	 * Maps sort text to a section key: "zeta" gives "Z", and "3M" or "&Co" gives "#". Callers must
	 * pass non-empty text, since substring(0, 1) throws on an empty string.
	 */
	private String getCurrentSection(String sortText) {
		String firstChar = sortText.toUpperCase().substring(0, 1);
		//Digits and symbols share a single section
		if(firstChar.matches("[0-9!@#$%^&*\\-+=]"))
			firstChar = "#";
		return firstChar;
	}
	
	/**
	 * Loads the list off the UI thread: onPreExecute shows the search spinner, doInBackground
	 * queries and builds the adapter, and onPostExecute installs it. A cancelled or failing run
	 * yields no new adapter, so the old one stays.
	 */
	private class LoadExhibitorsListTask extends AsyncTask<Void, Void, ListAdapter> {

		/**
		 * Row to scroll to after the adapter is set; 0 leaves the list at the top.
		 */
		int scrollPosition;
		Context ctx;
		String constraint;
		
		public LoadExhibitorsListTask(Context ctx, int scrollPosition) {
			this.ctx = ctx;
			this.scrollPosition = scrollPosition;
		}
		
		@Override
		protected void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}
		@Override
		protected ListAdapter doInBackground(Void... params) {
			QueryResults c = null;
			try {
				// Cancellation is checked before the query and again before the adapter build so a
				// replaced task stops early.
				if(!isCancelled())
					c = getExhibitorCursor();
				if(!isCancelled() && c != null)
					return boothSort ? setupBoothSortAdapter(c) : setupListAdapter(c);
				
			}
			catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(ListAdapter result) {
	    	// A null result keeps the current adapter; the search controls are reset either way.
	    	if(result != null) {
		        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		        lv.setAdapter(result);
		        if(scrollPosition > 0)
		        	lv.setSelectionFromTop(scrollPosition, 0);
		        lv.invalidate();
	    	}
	    	searchProgress.setVisibility(View.GONE);
	    	searchCancel.setVisibility(View.GONE);
	    	searchHelp.setVisibility(View.VISIBLE);
	    }
		
		/**
		 * Builds one SQL query from the search text and every active filter. Placeholders appear
		 * in the same order as paramList, so each condition and its params must be appended
		 * together.
		 */
		private QueryResults getExhibitorCursor() {
			String constraint = etSearchText.getText().toString();
			// Empty text is turned into null so the search and ordering tests below treat it as no
			// search.
			if(constraint != null && constraint.length() == 0)
				constraint = null;
			
			BooleanSearch searchParser = new BooleanSearch();
			searchParser.setSearchString(constraint);
	        
	        String select = "SELECT exhibitors.serverId as _id, exhibitors.name as name, " +
	        		"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
	        		"count(handouts.serverId) AS handoutCount, count(videos.serverId) AS videoCount, " +
	        		"count(events.serverId) AS scheduleCount, ";
	        // Booth mode selects each booth number, giving one row per exhibitor booth; alpha mode
	        // selects the stored booth list and sort text.
	        if(boothSort)
	        	select += "booths.number ";
	        else
	        	select += "exhibitors.boothNumbers, exhibitors.sortText as alphasort ";
	        
	        QueryBuilder query = new QueryBuilder(select);
	        List<String> paramList = new ArrayList<String>();

            // With no filter in booth mode the three tables are listed in FROM and linked by WHERE
            // conditions further down.
            if(categoryFilter == null && locationFilter == null && boothSort)
                query.addFrom("booths, exhibitors, boothAssignments ");
            else
                query.addFrom("exhibitors ");

            // Parsed as (category and booth mode) or location: a place filter needs booths in
            // order to reach places.
            if(categoryFilter != null && boothSort || locationFilter != null) {
				query.addJoin("INNER JOIN boothAssignments ON exhibitors.serverId = boothAssignments.assignedId ");
				query.addJoin("INNER JOIN booths ON boothAssignments.boothId = booths.serverId ");
			}
			if(categoryFilter != null) {
				query.addJoin("INNER JOIN categoryAssignments ON categoryAssignments.assignedId = exhibitors.serverId ");
				query.addJoin("INNER JOIN categories ON categories.serverId = categoryAssignments.categoryId ");
			}
			else if(locationFilter != null) {
				query.addJoin("INNER JOIN places ON booths.placeId = places.serverId ");
			}
			// Outer joins keep exhibitors with no handouts, videos or events; they also repeat
			// rows, which the GROUP BY below collapses.
			query.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = exhibitors.serverId ");
			query.addJoin("LEFT OUTER JOIN videos ON videos.assignedId = exhibitors.serverId ");
			query.addJoin("LEFT OUTER JOIN events ON events.exhibitorId = exhibitors.serverId ");
			
			ShowDatabase db = FMDatabase.getDatabase(activity);
			// Bookmarked filter: one placeholder per bookmark row that is not deleted, filled with
			// those exhibitor ids.
			if(filterFavorites) {
				
				Cursor cursor = null;
				try {
				cursor = UserDatabase.getDatabase(activity).rawQuery(
						"SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);				
					query.appendAnd("exhibitors.serverId IN (" + Utils.createQueryPlaceholders(cursor.getCount()) + ")");
					while(cursor.moveToNext()) {
						paramList.add(cursor.getString(0));
					}
				}
				finally {
					if(cursor != null)
						cursor.close();
				}
			}
			
			// Visited ids are read once; unvisited uses NOT IN over the same list, and if both
			// flags are set, NOT IN is used.
			if(filterVisited || filterUnvisited) {
				int cursorCount = -1;
				Cursor visited = null;
				try {
					visited = UserDatabase.getDatabase(activity).rawQuery(
							"SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);				
					cursorCount = visited.getCount();
					String condition = filterUnvisited ? "exhibitors.serverId NOT IN (" : "exhibitors.serverId IN (";
					query.appendAnd(condition + Utils.createQueryPlaceholders(cursorCount) + ")");
					
					while(visited.moveToNext()) {
						paramList.add(visited.getString(0));
					}
				} 
				finally {
					if(visited != null)
						visited.close();
				}
			}
			
			// Keeps exhibitors assigned to any category whose lower/upper test pair lies within
			// the chosen category's pair; if the category row is missing, no range is added.
			if(categoryFilter != null) {
				QueryResults cat = db.query("categories", new String[] {"lowerHierarchyTest", "upperHierarchyTest"}, 
						"serverId = ?", new String[] {categoryFilter}, null, null, null);
				if(cat.moveToFirst()) {
					query.appendAnd("categories.lowerHierarchyTest >= ?");
			        query.appendAnd("categories.upperHierarchyTest <= ?");
			        paramList.add(Long.toString(cat.getLong(0)));
			        paramList.add(Long.toString(cat.getLong(1)));
				}
			} else if (locationFilter != null) {
				query.appendAnd("places.serverId = ?");
				paramList.add(locationFilter);
			}
			else if(boothSort) 
			{
				// These conditions link the three FROM tables when no JOIN clause did.
				query.appendAnd("booths.serverId = boothAssignments.boothId ");
				query.appendAnd("exhibitors.serverId = boothAssignments.assignedId ");
			}

			String[] queryParams = searchParser.getQueryParams();
			// Each searched column gets its own copy of the parsed search params, added right
			// after its fragment so the placeholders line up.
			if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
				StringBuilder constraintConditions = new StringBuilder();
				constraintConditions.append("(" + searchParser.getQuery("UPPER(exhibitors.name)") + ") ");
				QueryBuilder.addParams(paramList, queryParams);
				
				constraintConditions.append("OR (" + searchParser.getQuery("UPPER(exhibitors.boothNumbers)") + ") ");
				QueryBuilder.addParams(paramList, queryParams);
			
				constraintConditions.append("OR (" + searchParser.getQuery("UPPER(exhibitors.description)") + ") ");
				QueryBuilder.addParams(paramList, queryParams);
				
				// Handout titles are searched only when the feature is on, and only for handouts
				// already released and not yet removed at this moment.
				if(SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true)) {
					constraintConditions.append(" OR (");
					constraintConditions.append("(" + searchParser.getQuery("UPPER(handouts.title)") + ") ");
					QueryBuilder.addParams(paramList, queryParams);
					constraintConditions.append("AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) ");
					constraintConditions.append("AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?) ");
					constraintConditions.append(")");
					
					// Seconds since the epoch, used for both the holdUntil and removeAfter
					// placeholders.
					long now = new Date().getTime() / 1000;
					paramList.add(Long.toString(now));
					paramList.add(Long.toString(now));
				}
				
				query.appendAnd("(" + constraintConditions.toString() + ")");
			}
	              
			//Needed for count to work properly!
			if(boothSort)
			{
				// Grouping includes booths.number so an exhibitor with two booths yields two rows,
				// ordered by booth number.
				query.addGroup("exhibitors.serverId, exhibitors.name, exhibitors.rowColor, booths.number ");
				query.addOrder("booths.number");
			}
			else {
				query.addGroup("exhibitors.serverId, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers");
				String order = null;
				// Order choice: search text, or no place filter, sorts by alpha plus sortText;
				// with a place filter, user filters sort by sortText and otherwise sortText falls
				// back to the name.
				if(locationFilter == null || constraint != null)
					order = "upper(exhibitors.alpha || exhibitors.sortText)";
				else if(filterVisited || filterUnvisited || filterFavorites)
					order = "upper(exhibitors.sortText) ";
				else
					order = "coalesce(upper(exhibitors.sortText),upper(exhibitors.name)) ";
	            query.addOrder(order);
			}
			
			// Final params in placeholder order: bookmarks, visits, category range or place, then
			// search params and handout times.
			int paramCount = paramList.size();
	        String[] params = paramList.toArray(new String[paramCount]);
	        return db.rawQuery(query.toString(), params);
		}
		
		/**
		 * Builds the booth-ordered list: each row is one exhibitor booth, given a range group by
		 * calculateExhibitorGroup and sectioned under that group's display name, with optional
		 * sub-category and featured sections first.
		 */
		private SeparatedListAdapter setupBoothSortAdapter(QueryResults c)  {
			ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
			int idIndex = c.getColumnIndex("_id");
			int nameIndex = c.getColumnIndex("name");
			int alphaIndex = c.getColumnIndex("alpha");
			int colorIndex = c.getColumnIndex("rowColor");
			int numberIndex = c.getColumnIndex("number");
			int videoCountIndex = c.getColumnIndex("videoCount");
			int handoutCountIndex = c.getColumnIndex("handoutCount");
			int scheduleCountIndex = c.getColumnIndex("scheduleCount");
			List<String> bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
			List<String> annotated = UserDatabase.getExhibitorsWithNotes(activity, false);
			List<String> linkedEvernotes = UserDatabase.getExhibitorsWithNotes(activity, true);
			List<String> featuredExhibitors = null;
			String constraint = getFilterText();
			if(categoryFilter != null && (constraint == null || constraint.length() == 0))
				featuredExhibitors = getFeaturedExhibitorsByCategory(activity, categoryFilter);
			List<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();
			while (c.moveToNext()) {
				Exhibitor e = new Exhibitor(activity);
				e.serverId = c.getString(idIndex);
				e.name = c.getString(nameIndex);
				e.alpha = c.getString(alphaIndex);
				e.rowColor = c.getString(colorIndex);
				e.number = c.getString(numberIndex);
				calculateExhibitorGroup(e);
				e.bookmarked = bookmarked.contains(c.getString(idIndex));
				e.hasVideos = c.getInt(videoCountIndex) > 0;
				e.hasHandouts = c.getInt(handoutCountIndex) > 0;
				e.hasNotes = annotated.contains(c.getString(idIndex));
				e.hasEvernote = linkedEvernotes.contains(c.getString(idIndex));
				e.hasEvents = c.getInt(scheduleCountIndex) > 0;
				exhibitorsList.add(e);
				if(featuredExhibitors != null && featuredExhibitors.contains(e.serverId)) {
					featuredExhibitorsList.add(e);
				}
			}
			Collections.sort(exhibitorsList);
			if(!featuredExhibitorsList.isEmpty())
				Collections.sort(featuredExhibitorsList);
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			resetPreviousSection();
			shouldNormalize = false;
			// Here sub-categories depend on showingCatsList, which counts only child exhibitor
			// categories with items, while the alpha build checks for any child category.
			if(showingCatsList)
				adapter = setupCategories(adapter);
			if (!exhibitorsList.isEmpty()) {
				exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
				if(!featuredExhibitorsList.isEmpty()) {
					for(Exhibitor e: featuredExhibitorsList) {
						// This row's single booth number is passed as the booth caption, so each
						// row shows one booth.
						tempList.add(createItem(e.serverId, e.name, e.number, e.rowColor, "exhibitor", null, e.bookmarked,
								e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
					}
					adapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, tempList));
					tempList = new LinkedList<Map<String, String>>();
				}
				for (Exhibitor e: exhibitorsList) {
					currentSection = e.groupDisplayName;
					// When the group changes, the finished rows are added under the previous
					// group's display name.
					if (isListItemInNewSection()) {
						adapter.addSection(previousSection, new ExhibitorListAdapter(activity, tempList));
						tempList = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;
					tempList.add(createItem(e.serverId, e.name, e.number, e.rowColor, "exhibitor", null, e.bookmarked,
						e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
				}
				// Adds the last group; exhibitors without booth digits sort last and form a final
				// section with an empty title.
				adapter.addSection(previousSection, new ExhibitorListAdapter(activity, tempList));
			}
	        return adapter;
		}
		
		/**
		 * Sets group, groupNumber and groupDisplayName from the last run of digits in the booth
		 * number. Example: "A1234" has digits 1234 at indexes 1 to 4, 1234 / 100 is 12 in integer
		 * division, so the group is "A1200" and the display name "A1200 - A1299".
		 */
		private void calculateExhibitorGroup(Exhibitor e) {
			String boothNumber = e.number;
			// Empty or null booth numbers go to the sentinel group.
			if(boothNumber == null || boothNumber.length() == 0) {
				e.group = EMPTY_GROUP;
				e.groupDisplayName = "";
				return;
			}
			
			//Locate the run of digits closest to the end of the booth number
			int finalDigitsStart = -1;
			int finalDigitsEnd = -1;
			// Scans from the end: the first digit met sets the end, further digits move the start
			// back, and the first non-digit after that stops the scan, so "12B34" gives the run
			// "34".
			for(int i = boothNumber.length() - 1; i >= 0; i--) {
				char c = boothNumber.charAt(i);
				if(Character.isDigit(c)) {
					if(finalDigitsEnd == -1)
						finalDigitsEnd = i;
					finalDigitsStart = i;
				}
				else if(finalDigitsEnd != -1) {
					break;
				}
			}
			// No digit at all, as in "Hall", also gives the sentinel group.
			if(finalDigitsStart == -1 && finalDigitsEnd == -1) {
				e.group = EMPTY_GROUP;
				e.groupDisplayName = "";
				return;
			}
			
			//Booths are grouped in ranges of one hundred
			long groupNumber;
			if(finalDigitsStart == finalDigitsEnd) {
				char c = boothNumber.charAt(finalDigitsStart);
				groupNumber = Math.round(Math.floor(c / 100) * 100.0);
			}
			else {
				int tempNum = Integer.parseInt(boothNumber.substring(finalDigitsStart, finalDigitsEnd + 1));
				groupNumber = Math.round(Math.floor(tempNum / 100) * 100.0);
			}
			e.groupNumber = groupNumber;
			
			String groupText = null;
			// Only the text before the digit run is kept as prefix: "12B34" gives "12B", and
			// "A100b" gives "A" with its trailing letter ignored.
			if(finalDigitsStart > 0)
				groupText = boothNumber.substring(0, finalDigitsStart);
			StringBuilder group = new StringBuilder();
			if(groupText != null)
				group.append(groupText);
			group.append(Long.toString(groupNumber));
			
			String groupDisplayText = group.toString() + " - ";
			if(groupText != null)
				groupDisplayText += groupText;
			groupDisplayText += (99L + groupNumber);
			
			e.group = group.toString().trim();
			e.groupDisplayName = groupDisplayText.trim();
		}
	}
	
	/**
	 * Row data for both builds; the alpha build fills boothNumbers and sortText, the booth build
	 * fills number, alpha and the group fields.
	 */
	private class Exhibitor extends SortableListData {
		
		String name;
		String number;
		String boothNumbers;
		String group;
		String groupDisplayName;
		String rowColor;
		long rowId;
		String type;
		String count;
		long groupNumber;
		String alpha;
		String serverId;
		boolean bookmarked;
		boolean hasHandouts;
		boolean hasVideos;
		boolean hasNotes;
		boolean hasEvents;
		boolean hasEvernote;
		
		public Exhibitor(Context ctx) {
			super(ctx);
		}
        @Override
        public int compareTo(SortableListData o) {
        	if(boothSort) {
        		if(group.equals(EMPTY_GROUP) || ((Exhibitor) o).group.equals(EMPTY_GROUP)) {
        			if(group.equals(EMPTY_GROUP) && ((Exhibitor) o).group.equals(EMPTY_GROUP))
                		return 0;
                	else if(group.equals(EMPTY_GROUP))
                		return 1;
                	else 
                		return -1;
        		}
        		else
        		{
        			// Rows in the same range, such as "A1234" and "A1250", fall through to a
        			// comparison of their full booth numbers.
        			if((group + groupNumber).equalsIgnoreCase(((Exhibitor) o).group + ((Exhibitor) o).groupNumber)){
        				return HumanComparer.compareStringTo(this.number, ((Exhibitor) o).number);
        			}
        			else 
        			{
        				return HumanComparer.compareStringTo(group, ((Exhibitor) o).group);
        			}
        		}
        	}
            else
            	return super.compareTo(o);
        }
    }
	
	/**
	 * Initializes in three phases: onPreExecute on the UI thread reads arguments and metrics and
	 * sets the title; doInBackground loads language, theme resources and attribute booths and
	 * decides on booth sorting; onPostExecute styles the list and starts the first list load.
	 */
	private class InitializeFragmentTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set in the background when booth sorting can be offered, and read in onPostExecute to
		 * show the toggle.
		 */
		private boolean initBoothSortUI = false;
		private boolean first;
		
		public InitializeFragmentTask(boolean first) {
			super();
			this.first = first;
		}
		
		public void onPreExecute() {
			try {
				listMetrics = SyncEngine.getListMetrics(activity, "default");
				tableMetrics = listMetrics.optJSONObject("table");
				rowMetrics = listMetrics.optJSONObject("row");
				
				// Filters are read from the arguments before updateTitleBar, which needs them for
				// the title.
				Bundle extras = getArguments();
				if(extras != null) {
					if(extras.containsKey("locationId"))
						locationFilter = extras.getString("locationId");
					if (extras.containsKey("filterFavorites"))
						filterFavorites = extras.getBoolean("filterFavorites");
					if (extras.containsKey("filterVisited"))
						filterVisited = extras.getBoolean("filterVisited");
					if (extras.containsKey("filterUnvisited"))
						filterUnvisited = extras.getBoolean("filterUnvisited");
				}
				// updateTitleBar also sets categoryFilter and showingCatsList, which
				// doInBackground and the list load read later.
				updateTitleBar(first);
				initSearchUI(listMetrics);
				searchHelp.setVisibility(View.VISIBLE);
				searchHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						helpManager.forceTrigger("ch_tmpl_search_local");
					}
				});
			}		
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The language is read here, before the list build uses it for exhibitor name
			// translations.
			language = SyncEngine.getLanguage(activity);
			initResources();
			// Each start resets the shared sort mode to alphabetical.
			boothSort = false;
			// A fresh map is built on every init so entries from an earlier init are not kept.
			exhibitorAttriBooths = new HashMap<String, String>();
			try 
			{				
				ShowDatabase db = FMDatabase.getDatabase(activity);

				QueryResults exhibitorAttriBoothCursor = db.rawQuery(
						"SELECT objectId, value FROM objectAttributes WHERE name = ? AND objectType = 'exhibitor'",
						new String[] {
							SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT)
						});
				
				// Example: rows ("7", "A1") and ("7", "B2") give the entry 7 mapped to "A1, B2".
				while(exhibitorAttriBoothCursor.moveToNext())
				{
					String exhibitorId = exhibitorAttriBoothCursor.getString(0);
					String value = exhibitorAttriBoothCursor.getString(1);

					if(exhibitorAttriBooths.containsKey(exhibitorId))
					{
						String current = exhibitorAttriBooths.get(exhibitorId);
						exhibitorAttriBooths.put(exhibitorId, current+", "+value);
					}
					else
					{
						exhibitorAttriBooths.put(exhibitorId, value);
					}
				}
				//Verifies that there are booths with edges to exhibitors, otherwise there is no data
				boolean hasBoothNumbers = FMDatabase.queryHasResults(activity, "SELECT ba.serverId FROM boothAssignments ba " +
						"INNER JOIN exhibitors e ON e.serverId = ba.assignedId INNER JOIN booths b ON b.serverId = ba.boothId LIMIT 1", null);
				
				// Booth sorting is offered only when the feature flag is on, no sub-category list
				// is shown and at least one booth assignment links an existing booth and
				// exhibitor.
				if(SyncEngine.isFeatureEnabled(activity, "exhibitorsSortByBooth", false) && !showingCatsList && hasBoothNumbers) {
					initBoothSortUI = true;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			
			return null;
		}
		public void onPostExecute(Void v) {
				ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			
				// Table padding becomes top and bottom margins of the list; the table background
				// color is applied only when given.
				if(tableMetrics != null) {
					JSONObject padding = tableMetrics.optJSONObject("padding");
					LinearLayout.LayoutParams layoutParams 
					= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
					lv.setLayoutParams(layoutParams);
					if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}
				
				// The separator thickness is given in dp and converted to pixels.
				if(rowMetrics.has("separator")) {
					JSONObject separator = rowMetrics.optJSONObject("separator");
					ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
					lv.setDivider(color);
					lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
				}
				lv.setOnItemClickListener(ExhibitorsListFragment.this);
		        lv.setTextFilterEnabled(true);
		        // Each toggle button sets the shared sort mode, restyles both buttons and reloads
		        // the list from the top.
		        if(initBoothSortUI) {
		        	parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
			        alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
			        numericText =  (TextView) parentView.findViewById(R.id.numericTxt);
			        alphaTxt.setText(SyncEngine.localizeString(activity, "Alpha", "Alpha", CAPTION_CONTEXT));
			        numericText.setText(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT));
		        
			        alphaTxt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boothSort = false;
							updateBoothSortButtons();
							setupExhibitorsList(0);
						}
			        });
			         
			        numericText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boothSort = true;
					        updateBoothSortButtons();
					        setupExhibitorsList(0);
						}
			        });
			        updateBoothSortButtons();
		        }
		        TextView empty = (TextView)parentView.findViewById(android.R.id.empty);
		        empty.setText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));
				// The first list load starts only here, after resources and attribute booths are
				// loaded.
				setupExhibitorsList(scrollPosition);
				rebuildActionBarMenuItems();
		        helpManager.trigger("ch_tmpl_exhibitors_list");
		        initializationComplete();
		}
	}
	
	/**
	 * The unvisited entry is last, so menu positions 0, 1 and 2 in getExhibitorsOverflowMenu keep
	 * their meaning whether it is shown or not.
	 */
	private String[] getOverflowMenuItems() {
		String bookmarkFilterString = SyncEngine.localizeString(activity, "Filter by Bookmarks", "Filter by Bookmarks", CAPTION_CONTEXT);
		String visitedFilterString = SyncEngine.localizeString(activity, "Filter by Visited", "Filter by Visited", CAPTION_CONTEXT);
		String unvisitedFilterString = SyncEngine.localizeString(activity, "Filter by Unvisited", "Filter by Unvisited", CAPTION_CONTEXT);
		
		
		boolean showUnvisitedFeature = SyncEngine.isFeatureEnabled(activity, "exhibitorUnvisitedFilterEnabled", true);
		
		return showUnvisitedFeature ? new String[] {bookmarkFilterString, visitedFilterString, unvisitedFilterString}:
				new String[] {bookmarkFilterString, visitedFilterString};
	}

	/**
	 * Creates the overflow icon once and binds its menu handler; each choice toggles a filter,
	 * logs the new state, clears search text, updates the title and reloads from the top.
	 */
	private ImageView getExhibitorsOverflowMenu() {
		if(overflowMenuIcon == null)
			overflowMenuIcon = new ImageView(activity);
		ImageView v = getBaseOverflowMenu( overflowMenuIcon, getOverflowMenuItems(), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position) {
					case 0: 
						filterFavorites = !filterFavorites;
						break;
					case 1: 
						// Turning visited on clears unvisited, and case 2 does the reverse, so the
						// menu never leaves both set.
						filterVisited =	!filterVisited;
						filterUnvisited = filterVisited ? false :filterUnvisited;
						break;
					case 2: 
						filterUnvisited = !filterUnvisited;
						filterVisited = filterUnvisited ? false :filterVisited;
						break;
					default: 
						break;
				}
				// Only the combined state is logged, so turning off the last active filter logs
				// nothing.
				if(filterFavorites && filterVisited)
					UserDatabase.logAction(activity, "Visited and Bookmarked Exhibitors", "Exhibitor Filter");
				else if(filterFavorites && filterUnvisited)
					UserDatabase.logAction(activity, "Unvisited and Bookmarked Exhibitors", "Exhibitor Filter");
				else if(filterFavorites)
					UserDatabase.logAction(activity, "Bookmarked Exhibitors", "Exhibitor Filter");
				else if(filterVisited)
					UserDatabase.logAction(activity, "Visited Exhibitors", "Exhibitor Filter");
				else if(filterUnvisited)
					UserDatabase.logAction(activity, "Unvisited Exhibitors", "Exhibitor Filter");
				resetSearchText();
				updateTitleBar(true);
				setupExhibitorsList(0);
			}
		});
		return v;
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(getExhibitorsOverflowMenu());
	}
	@Override
	public void onPause() {
        super.onPause();
        // Remembers the first visible row so a later list load can restore it.
        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		this.scrollPosition = lv.getFirstVisiblePosition();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onActivityCreated.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When the base class marks the list stale, initialization reruns with first=false so the
		// action bar title is left alone; the first visible row is read before and reapplied.
		if(listInvalidated) {
			int index = getListView().getFirstVisiblePosition();
			init(false);
			listInvalidated = false;
			if(index > 0) {
				getListView().setSelectionFromTop(index, 0);
			}
		}
	}
	
	/**
	 * Returns ids of exhibitors featured in the category, in query order, and an empty list when
	 * none.
	 */
	public ArrayList<String> getFeaturedExhibitorsByCategory(Context ctx, String categoryId) {
		ArrayList<String> featured = new ArrayList<String>();
		ShowDatabase db = FMDatabase.getDatabase(ctx);
		QueryResults exhibitors = db.rawQuery("SELECT assignedId FROM categoryFeaturedAssignments WHERE categoryId = ? AND assignedType = 'exhibitor'", new String[] {categoryId});
		while(exhibitors.moveToNext()) {
			featured.add(exhibitors.getString(0));
		}
		return featured;
	}

	
	/**
	 * Draws sub-category rows as "Name (count)" with the category disclosure icon; the icon is
	 * loaded only when a row view is first created.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		
		public ExhibitorCategoriesAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
		public int getCount() {
			return items.size();
		}
		public Object getItem(int i) {
			return items.get(i);
		}
		public long getItemId(int i) {
			return i;
		}
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder vh;
			if (view == null) {
				view = ListUtils.getMenuLayout(ctx);
				vh = new ListViewHolder();
				vh.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				vh.arrow = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(categoryDisclosureIconPath, vh.arrow, imageDisplayOptions);
				view.setTag(vh);
			}
			else {
				vh = (ListViewHolder)view.getTag();
			}
			
			Map<String, String> item = items.get(position);
			
			ListUtils.setMaxLinesParams(view, vh.listTitle, listItemMaxTitleLines);
            vh.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) +  ")");
			vh.listTitle.setEllipsize(TextUtils.TruncateAt.END);
			ListUtils.enforceTextSizeLimits(ctx, vh.listTitle);
			
			return view;
		}
	}
	
	/**
	 * Draws exhibitor rows: star button, title, booth caption and small icons for videos,
	 * handouts, notes and events. Child views are sized and fixed icons loaded once per new view,
	 * then reused through ListViewHolder.
	 */
	public class ExhibitorListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		/**
		 * Labels chosen by whether the booth list contains a comma.
		 */
		String boothsLabel, boothLabel;
		/**
		 * Title layout params taken from the first row drawn and reused for all later rows.
		 */
		LinearLayout.LayoutParams params;
		String eventAdornmentIcon = "";
		ContentDescriptionManager cdm;
		
		public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			eventAdornmentIcon = SyncEngine.getThemeResourceUrl(activity, "calendar_adornment_icon");
			boothsLabel = SyncEngine.localizeString(ctx, "Booths", "Booths", CAPTION_CONTEXT);
			boothLabel = SyncEngine.localizeString(ctx, "Booth", "Booth", CAPTION_CONTEXT);
		}
		
		/**
		 * Description helper kept for the last star button passed to setupButtons; it is rebuilt
		 * when a different button comes in and cleared when the same one is reused.
		 */
		private ContentDescriptionManager bookmarkButtonCdm;
		private ImageView bookmarkButtonCdmView;
		
		/**
		 * Reads the bookmark state from UserDatabase, shows the matching star and description, and
		 * returns true when the exhibitor is bookmarked.
		 */
		public boolean setupButtons(Context ctx, String exhibitorId, ImageView bookmarkButton) {
			if(bookmarkButtonCdm == null || bookmarkButtonCdmView != bookmarkButton) {
				bookmarkButtonCdm = new ContentDescriptionManager(ctx, bookmarkButton);
				bookmarkButtonCdmView = bookmarkButton;
			} else {
				bookmarkButtonCdm.clear();
			}
			
			if(UserDatabase.isExhibitorBookmarked(ctx, exhibitorId)) {
				imageLoader.displayImage(bookmarkIconActivePath, bookmarkButton, imageDisplayOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				bookmarkButton.invalidate();
				return true;
			}
			else {
				imageLoader.displayImage(bookmarkIconPath, bookmarkButton, imageDisplayOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				bookmarkButton.invalidate();
				return false;
			}
		}
		
		public int getCount() {
			return items.size();
		}
		public Object getItem(int i) {
			return items.get(i);
		}
		public long getItemId(int i) {
			return i;
		}
		public View getView(int position, View view, ViewGroup container) {
			ListViewHolder vh;
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				vh = new ListViewHolder();
				vh.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				vh.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				vh.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
				vh.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
				vh.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
				vh.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
				vh.adornmentEvent = (ImageView) view.findViewById(R.id.adornmentEvent);
				vh.arrow = (ImageView) view.findViewById(R.id.arrow);
				
				//For accessibility and usablity
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.listImage.getLayoutParams();
				params.width = buttonSize;
				params.height = buttonSize;
				vh.listImage.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) vh.adornmentVideo.getLayoutParams();
				params.width = adornmentSize;
				params.height = adornmentSize;
				vh.adornmentVideo.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) vh.adornmentPdf.getLayoutParams();
				params.width = adornmentSize;
				params.height = adornmentSize;
				vh.adornmentPdf.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) vh.adornmentNotes.getLayoutParams();
				params.width = adornmentSize;
				params.height = adornmentSize;
				vh.adornmentNotes.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) vh.adornmentEvent.getLayoutParams();
				params.width = adornmentSize;
				params.height = adornmentSize;
				vh.adornmentEvent.setLayoutParams(params);
				imageLoader.displayImage(eventAdornmentIcon, vh.adornmentEvent, imageDisplayOptions);
				
				params = (LinearLayout.LayoutParams) vh.arrow.getLayoutParams();
				params.width = disclosureSize;
				params.height = disclosureSize;
				vh.arrow.setLayoutParams(params);
				imageLoader.displayImage(disclosureIconPath, vh.arrow, imageDisplayOptions);
				view.setTag(vh);
			}
			else {
				vh = (ListViewHolder)view.getTag();
			}
			
			// A new description helper per bind, so a recycled view does not keep the previous
			// row's text.
			cdm = new ContentDescriptionManager(ctx, view);
			
			final Map<String, String> item = items.get(position);
			
			final ImageView bookmarkButton = vh.listImage;
	        // The hit rect is read in a posted runnable so the button has been laid out first; the
	        // touch area then grows 7 pixels to the left and right.
	        final View parent = (View) bookmarkButton.getParent();
	        if (parent != null) {
	             parent.post(new Runnable() {
	                 public void run() {
	                      Rect r = new Rect();
	                      bookmarkButton.getHitRect(r);
	                      //Makes the button easier to press for accessibility and usability
	                      r.right += 7;
	                      r.left -= 7;
	                      
	                      parent.setTouchDelegate(new TouchDelegate(r, bookmarkButton));
	                 }
	             });
	        }
			
			String rowColor = item.get(ITEM_ROWCOLOR);
		    // rowColor holds a decimal color; OR with 0xFF000000 forces full opacity, so
		    // "16711680" (0xFF0000) becomes opaque red. Empty, null or "-1" uses the theme row
		    // background.
		    if(rowColor != null && rowColor.length() > 0 && !rowColor.equals("-1")) {
		    	int color = Integer.parseInt(rowColor);
		    	view.setBackgroundColor(0xFF000000 | color);
			} else {
            	view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
            }
			final String exhibitorId = item.get(ITEM_SERVERID);
			bookmarkButton.setVisibility(View.VISIBLE);
			// The star comes from the fragment's bookmarked list, which updateUI refreshes when an
			// "exhibitorUpdated" broadcast arrives.
			if(bookmarked.contains(item.get(ITEM_SERVERID))) {
				imageLoader.displayImage(bookmarkIconActivePath, bookmarkButton, imageDisplayOptions);
				cdm.addBookmarked();
			}
			else {
				imageLoader.displayImage(bookmarkIconPath, bookmarkButton, imageDisplayOptions);
				cdm.addNotBookmarked();
			}

			// The position is captured so the click can update this row's map.
			final int pos = position;
			
			bookmarkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Toggles the bookmark in the database, then shows the state read back,
					// updates the row's flag and notifies FMPanesActivity.
					UserDatabase.toggleExhibitorBookmark(ctx, exhibitorId);
					boolean bookmarked = setupButtons(ctx, exhibitorId, bookmarkButton);
					Map<String, String> itemMap = items.get(pos);
					
					if(bookmarked) {
						TimedFragment.speakText("Exhibitor Bookmarked");
						itemMap.put(ITEM_BOOKMARKED, "true");
					}
					else {
						TimedFragment.speakText("Exhibitor Unbookmarked");
						itemMap.remove(ITEM_BOOKMARKED);
					}
					items.set(pos, itemMap);
					FMPanesActivity.onExhibitorUpdatedUpdated(activity);
					
				}
			});
			boolean hasVideos = item.containsKey(ITEM_VIDEOS);
			boolean hasHandouts = item.containsKey(ITEM_HANDOUTS);
			boolean hasNotes = item.containsKey(ITEM_NOTES);
			boolean hasEvernote = item.containsKey(ITEM_EVERNOTE_LINKED);
			boolean hasEvents = item.containsKey(ITEM_EVENTS);
			
			if(params == null)
			    params = (LinearLayout.LayoutParams)vh.listTitle.getLayoutParams();
			
			// Rows with booth numbers show a caption, such as "Booth: 100" or, when a comma is
			// present, "Booths: 100, A1".
			if(item.get("boothNumbers")  != null) {
				vh.listTitle.setLayoutParams(params);
				String booths = item.get(ITEM_BOOTHS);
				String s = booths.contains(",") ? boothsLabel : boothLabel;
				vh.listCaption.setText(s + ": " + booths);
				cdm.add(vh.listCaption.getText().toString());
				vh.listCaption.setVisibility(View.VISIBLE);
			} 
			else if (!hasHandouts && !(hasVideos | hasNotes)) {
				vh.listTitle.setLayoutParams(params);
				vh.listCaption.setVisibility(View.GONE);
			}
			else {
				vh.listTitle.setLayoutParams(params);
				vh.listCaption.setVisibility(View.GONE);
			}
			
			ListUtils.setMaxLinesParams(view, vh.listTitle, listItemMaxTitleLines);
			
			vh.listTitle.setText(item.get(ITEM_TITLE));
			vh.listTitle.setEllipsize(TextUtils.TruncateAt.END);
					
			cdm.add(item.get(ITEM_TITLE));
			
			// Each adornment is shown or hidden on every bind, since recycled views keep the last
			// row's visibility.
			if(hasVideos) {
				vh.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
				vh.adornmentVideo.setVisibility(View.VISIBLE);
				cdm.addVideoAdornment();
			}
			else {
				vh.adornmentVideo.setVisibility(View.GONE);
			}
			
			if(hasHandouts) {
				vh.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
				vh.adornmentPdf.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			}
			else {
				vh.adornmentPdf.setVisibility(View.GONE);
			}
			
			// Notes take the notes icon; otherwise a linked note shows the evernote_adornment_icon
			// drawable, but only when Utils.useEvernote allows it.
			if(hasNotes) {
				vh.adornmentNotes.setBackgroundResource(R.drawable.icon_notes);
				vh.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			} else if (hasEvernote && Utils.useEvernote(activity)) {
				vh.adornmentNotes.setBackgroundResource(R.drawable.evernote_adornment_icon);
				vh.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			}
			else {
				vh.adornmentNotes.setVisibility(View.GONE);
			}
			
			if(hasEvents) {
				vh.adornmentEvent.setVisibility(View.VISIBLE);
				cdm.addEventAdornment();
			}
			else {
				vh.adornmentEvent.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
}
