/*
 * Shows the people from the local event database as a searchable list split into sections, with
 * bookmark stars, a friend mark and an optional bookmark-only filter. Three AsyncTasks build the
 * list: InitializePeopleListTask loads theme metrics, icon URLs and friend ids and installs the
 * first adapter; SearchPeopleTask rebuilds it from the current search text; SyncPeopleTask runs a
 * persons entity sync first. All three go through setupPeopleList, then getPeopleCursor, then
 * setupListAdapter. They share fragment fields such as bookmarkedIds, friendServerIds,
 * filterFavorites and scrollPosition, which PeopleAdapter reads while drawing rows. The local
 * broadcasts "personUpdated" and "friendUpdated" cause a row redraw or a full sync.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

	/**
	 * The constructor also copies this into fragmentTag.
	 */
	public static final String TAG = "PeopleListFragment";

	private static final String CAPTION_CONTEXT = "People";

	/**
	 * Holds the latest search task from filterList, so that a newer keystroke or cancelSearch can
	 * cancel it.
	 */
	SearchPeopleTask st;
	/**
	 * Filled from the "default" list metrics in InitializePeopleListTask; the "table" and "row"
	 * parts style the ListView once the first adapter is set.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * Created only in populateActionBarMenuItems; toggleBookmarkFilter changes its image, so the
	 * menu items must exist before the filter is toggled.
	 */
	ImageView bookmarkFilter = null;
	/**
	 * Holds serverId values from the friends table, which are compared against person.attendeeId.
	 * PeopleAdapter and onItemClick read it, and it is first filled in the initialization task's
	 * background step.
	 */
	List<String> friendServerIds;
	/**
	 * Holds person serverIds from userPersonTags. It is reloaded by setupPeopleList and updateUI,
	 * and bookmark clicks change it in place.
	 */
	List<String> bookmarkedIds;
	/**
	 * Attendee ids parsed from the "customAttendeeList" argument. It is replaced only when a
	 * non-empty value parses, so a bad value keeps the previous list.
	 */
	List<String> customAttendeeList;

	/**
	 * When true, getPeopleCursor limits the query to bookmarkedIds.
	 */
	boolean filterFavorites = false;
	String groupName = null;
	
	DisplayImageOptions options;
	ImageLoader imageLoader;
	/**
	 * Used for the disclosure, friend and star icons; attendeeOptions is used for person photos,
	 * with the nopicture2 drawable.
	 */
	DisplayImageOptions imageDisplayOptions;
	DisplayImageOptions attendeeOptions;
	
	String defaultImagePath;
	String disclosureIconPath;
	String friendAdornmentPath;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	
	/**
	 * Set once per initialization: true when any person has a non-null pictureUrl. It decides
	 * photo visibility for every row.
	 */
	boolean displayPeoplePhotos;
	/**
	 * Set to 30dp for the star button and 16dp for the friend mark, converted to pixels in
	 * InitializePeopleListTask.
	 */
	int buttonSize;
	int adornmentSize;
	
	//indicates that people have been added/removed/updated
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "personUpdated" only redraws rows with freshly read bookmarks, while "friendUpdated"
			// runs a full sync, which also reloads friend ids.
			if(intent.getAction().equals("personUpdated"))
				updateUI();
			else if(intent.getAction().equals("friendUpdated"))
				syncPeople();
		}
	};

	
	public PeopleListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction(CAPTION_CONTEXT); //For timing analytics
		
		//Register to receive local notifications that people info has been updated.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("personUpdated"));
		// The same receiver is registered for a second action; the single unregisterReceiver call
		// in onDestroy removes both.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("friendUpdated"));
		
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		
		// Runs after the receivers and search help are set up, so the first list load happens with
		// the search UI in place.
		init();
	}
	
	private void init() {
		new InitializePeopleListTask().execute();
	}
	
	@Override
	public void onRefresh() {
		syncPeople();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Saves the scroll position; onResume restores it only when it is past the first row.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(scrollPosition > 0) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Reloads the bookmarked ids and redraws the visible list rows.
	 */
	public void updateUI() {
		// Only bookmarkedIds is reloaded here. invalidateViews rebinds the existing rows, so stars
		// change but the set of people stays as it is until a search or sync runs.
		bookmarkedIds = getBookmarkedPersonIds();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		if(scrollPosition > 0) {
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}

	public void updateList(){
		// This task is not stored in st, so filterList and cancelSearch cannot cancel it.
		new SearchPeopleTask().execute();
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		 //Bookmark
        bookmarkFilter = new ImageView(activity);
        bookmarkFilter.setClickable(true);
        bookmarkFilter.setImageResource(R.drawable.android_star_unfilled_white);
        bookmarkFilter.setMaxHeight(Utils.dpToPx(activity, 40));
        bookmarkFilter.setMaxWidth(Utils.dpToPx(activity, 40));
        bookmarkFilter.setScaleType(ImageView.ScaleType.FIT_XY);
        bookmarkFilter.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	toggleBookmarkFilter();		    	
		    }
        });
        menuItems.add(bookmarkFilter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The cast assumes the clicked position maps to a PersonWrapper in the sectioned adapter.
		PersonWrapper wrapper = (PersonWrapper) adapter.getAdapter().getItem(position);
		
		/*
		 * If this person is also a registered and accepted friend, go to friend details.
		 * Otherwise go to the typical person detail view
		 */
		Bundle extras = new Bundle();
		// A friend opens FriendDetailFragment keyed by attendeeId; anyone else opens
		// PersonDetailFragment keyed by serverId.
		if (friendServerIds.contains(wrapper.person.attendeeId)) {
			extras.putString("id", wrapper.person.attendeeId);
			FriendDetailFragment friendDetailFragment = new FriendDetailFragment();
			friendDetailFragment.setArguments(extras);
			addFragment(friendDetailFragment);
		} else {
			extras.putString("id", wrapper.person.serverId);
			PersonDetailFragment personDetailFragment = new PersonDetailFragment();
			personDetailFragment.setArguments(extras);
			addFragment(personDetailFragment);
		}
	}
	
	public void syncPeople() {
		// The sync runs only when a connection exists and is not a captive portal; otherwise
		// nothing is started.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isCaptivePortal) {
				if(isConnected && !isCaptivePortal) {
					new SyncPeopleTask().execute();
				}
			}
		});
	}
	
	public void toggleBookmarkFilter() {
		// Flips the filter, swaps the star image and re-runs the search with whatever text is in
		// the box.
		filterFavorites = !filterFavorites;
	    
		if (filterFavorites)
			bookmarkFilter.setImageResource(R.drawable.android_star_filled_white);
		else 
			bookmarkFilter.setImageResource(R.drawable.android_star_unfilled_white);
		
		updateList();
	}
	
	/**
	 * Private method to setup the list of Persons.
	 * 
	 * @param constraint	The search constraint
	 * @return The sectioned list adapter
	 */
	private ListAdapter setupPeopleList(String constraint) {
		resetPreviousSection();

		//Check if we've been passed a group name so we don't display people outside the group
		Bundle extras = getArguments();
		// Reloaded before the query, because the bookmark filter in getPeopleCursor reads it.
		bookmarkedIds = getBookmarkedPersonIds();

		// With no arguments at all, groupName keeps its previous value; with arguments but no
		// "groupName", it is reset to null.
		if(extras != null) {
			if(extras.containsKey("groupName")) {
				groupName = extras.getString("groupName");
				setTimedId(groupName); //For timing analytics
			} else {
				groupName = null;
			}
			
			try {
				//Silently ignore the customAttendeeList argument if it's not present or invalid.
				String json = extras.getString("customAttendeeList");
				
				if(json != null && !json.isEmpty()) {
					List<String> parsedList = new ArrayList<String>();
					// Each element is stored via toString, so ["12", 34] becomes "12" and "34";
					// any parse error is swallowed and the previous list is kept.
					JSONArray list = new JSONArray(json);
					for(int i=0; i<list.length(); i++) {
						parsedList.add(list.get(i).toString());
					}
					customAttendeeList = parsedList;
				}
			} catch (Exception e) {

			}
		}
		
		//Grab the cursor from the DB
		List<Person> persons = getPeopleCursor(constraint);
		
		//Set up the list adapter
		return setupListAdapter(persons);
	}

	/**
	 * Builds one SQL query over persons, always excluding hidden rows. Each optional clause adds
	 * its values to paramList in the order its placeholders are added: bookmarks, then custom
	 * attendees, then group name, then search terms.
	 */
	private List<Person> getPeopleCursor(String constraint) {
		List<String> paramList = new ArrayList<String>();
		QueryBuilder query = new QueryBuilder(
			"SELECT persons.*");
		query.addFrom("persons");
		query.appendAnd("isHidden = 0");
		
		if(filterFavorites){
			query.appendAnd("persons.serverId IN ("+Utils.createQueryPlaceholders(bookmarkedIds.size())+")");
			paramList.addAll(bookmarkedIds);
		}
		
		if(customAttendeeList != null) {
			query.appendAnd("persons.attendeeId IN ("+Utils.createQueryPlaceholders(customAttendeeList.size())+")");
			paramList.addAll(customAttendeeList);
		}
		
		if(groupName != null){
			// The join limits rows to members of the group, matching personGroups.personId against
			// persons.serverId.
			query.addJoin("INNER JOIN personGroups ON persons.serverId = personGroups.personId ");			
			query.appendAnd("personGroups.groupName = ?");
			paramList.add(groupName);
		}
		
		BooleanSearch bs = new BooleanSearch();
		bs.setSearchString(constraint);
		String[] queryParams = bs.getQueryParams();
		
		// A null constraint or one that BooleanSearch turns into no terms adds no search clause.
		if((constraint != null && queryParams.length > 0)){
			// The same terms are matched against name, title, company and bio, ORed together. Each
			// field needs its own copy of queryParams, so 2 terms add 8 parameters.
			String query_str = "(" + bs.getQuery("persons.name") + ")";

			QueryBuilder.addParams(paramList, queryParams);

			query_str += " OR ("+bs.getQuery("persons.title") + ")";
			QueryBuilder.addParams(paramList, queryParams);

			query_str += " OR ("+bs.getQuery("persons.companyName")+")";
			QueryBuilder.addParams(paramList, queryParams);

			query_str += " OR ("+bs.getQuery("persons.bio")+")";
			QueryBuilder.addParams(paramList, queryParams);

			query.appendAnd("(" + query_str + ")");
		}

		int paramsLength = paramList.size();
		List<Person> persons;
		try{
			persons = CoreAppsDatabase.getInstance(activity).rawQuery(Person.class, query.getQuery(), paramList.toArray(new String[paramsLength]));
		}
		catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			persons = new ArrayList<Person>();
		}
		  
		return persons;
	}

	/**
	 * Wraps each Person with its sortText and sorts by the wrappers' natural order. It then cuts
	 * the sorted list into runs: whenever isListItemInNewSection reports a change, the run
	 * collected so far becomes one PeopleAdapter section. For example, if Adams, Baker and Brown
	 * report a change only at Baker, the result is two sections holding 1 and 2 people.
	 */
	private SeparatedListAdapter setupListAdapter(List<Person> people) {
		resetPreviousSection();
		
		List<PersonWrapper> personsList = new ArrayList<PersonWrapper>();
		for (Person p : people) {
			PersonWrapper i = new PersonWrapper(activity);
			i.person = p;
			i.sortText = p.sortText;
			personsList.add(i);
		}
		
		Collections.sort(personsList);
		
		SeparatedListAdapter sectionedAdapter = new SeparatedListAdapter(activity);
		
		List<PersonWrapper> tempList = new ArrayList<PersonWrapper>();
		
		// An empty result returns an adapter with no sections.
		if(!personsList.isEmpty()){
			for (PersonWrapper i : personsList) {
				
				currentSection = i.getSection();
								
				if (isListItemInNewSection()) {
					sectionedAdapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
					tempList = new ArrayList<PersonWrapper>();
				}

				previousSection = currentSection;

				tempList.add(i);
			}


			// Flushes the last run, which the loop never adds itself.
			sectionedAdapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
		}

		return sectionedAdapter;
	}

	/**
	 * Reads every friend serverId. On error it returns whatever was read so far, and the cursor is
	 * closed in either case.
	 */
	protected List<String> getFriendIdMap() {
		List<String> friendIds = new ArrayList<String>();
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT serverId FROM friends", 
					null
			);
			
			while (c.moveToNext()) {
				friendIds.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		
		return friendIds;
	}
	
	private class InitializePeopleListTask extends AsyncTask<Void, Void, ListAdapter> {
		/**
		 * The title text: the group name when one is passed, otherwise the localized "Persons"
		 * string.
		 */
		String people = null;
		String searchText;
		TextView searchLayoutTitle;
		
		@Override
		public void onPreExecute() {
			// Runs on the UI thread and fills the shared theme, icon and size fields that
			// PeopleAdapter reads when rows are drawn.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
	    	tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			friendAdornmentPath = SyncEngine.getThemeResourceUrl(activity, "ff-privacy-friends-image");
			bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
			bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
			
			options = ListUtils.getListDisplayImageOptions();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			attendeeOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
			
			buttonSize = Utils.dpToPx(activity, 30);
			adornmentSize = Utils.dpToPx(activity, 16);
			
			//Initialize the search view
			initSearchUI(listMetrics);
			swipeView.setEnabled(true);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// A single LIMIT 1 query decides whether any photos exist at all.
			displayPeoplePhotos = FMDatabase.queryHasResults(activity,"SELECT serverId FROM persons WHERE pictureUrl IS NOT NULL LIMIT 1", null);
			
			Bundle extras = getArguments();
			if(extras !=null ){
				if(extras.containsKey("groupName"))
					people = extras.getString("groupName"); //Use the group name as the title
				else
					people = null;
			}		
			
			if(people == null){
				people = SyncEngine.localizeString(activity, "Persons", "Persons", "People");
			}
			
			searchText = SyncEngine.localizeString(activity, "Search", "Search", "People") + " " + people;
			
			setActionBarTitle(people);
			setSearchBoxHint(searchText);
			
			//get the friend-people map to adorn their list rows
			friendServerIds = getFriendIdMap();
			
			// The first load uses no search constraint.
			return setupPeopleList(null);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			
			//Set the search layout title
			TextView searchLayoutTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
			if (searchLayoutTitle != null) {
				searchLayoutTitle.setText(SyncEngine.localizeString(activity, "Searching") + " " + people);
			}

			//Covers case where user clicks away from the list before it finishes loading.
			//Fragment/Activity is detached so we don't run the rest of the code.
			if(isAdded() && !(adapter == null)){
				
				etSearchText.setHint(searchText);
				
				// Each edit calls filterList, which cancels a search still pending or running and
				// starts a new one.
				etSearchText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					
					@Override
					public void afterTextChanged(Editable s) {
						filterList();
					}
				});
				
				//Get the list view
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);

				//If there was a table metrics section, format the list view
				if (tableMetrics != null) {
					JSONObject padding = tableMetrics.optJSONObject("padding");
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The top and bottom padding values are applied as raw margins, without dp
					// conversion.
					if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
					lv.setLayoutParams(layoutParams);

					// A background colour is applied only when the string is non-empty.
					if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}
				
				//Set the list adapter
				lv.setAdapter(adapter);
				
				//Handle clicks
				lv.setOnItemClickListener(PeopleListFragment.this);

				//Restore the scroll position
				lv.setSelectionFromTop(scrollPosition, 0);
				
				//Set the styles for list rows, if available
				if (rowMetrics.has("separator")) {
					JSONObject separator = rowMetrics.optJSONObject("separator");
					ColorDrawable cd = new ColorDrawable(Color.parseColor(separator.optString("color")));
					lv.setDivider(cd);
					// The separator thickness is read in dp and converted to pixels.
					lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
				}
				
				ImageView disclosure = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
				
				// Picks which help page to trigger based on the "friendsAllowPublish" feature
				// flag, which defaults to false.
				if(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)){
					helpManager.trigger("ch_tmpl_people_list");
				}
				else{
					helpManager.trigger("ch_tmpl_people_list_no_publish");
				}
				
				// Not reached when the fragment is detached or the adapter is null.
				initializationComplete();
			}
		}
	}

	private class SearchPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;
		
		@Override
		public void onPreExecute() {
			searchText = etSearchText.getText().toString();
			// Whitespace-only text such as "  " becomes null, so no search clause is added.
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			}
			
			//Save the position
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// Saved here and restored after the new adapter is set, so a search keeps roughly the
			// same scroll position.
			scrollPosition = lv.getFirstVisiblePosition();
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			return setupPeopleList(searchText);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			
			//Get the list view
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);

			//Set the list adapter
			lv.setAdapter(adapter);
			
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}

	/**
	 * Shows the refresh spinner and search progress, syncs persons, then rebuilds the list with
	 * the current search text.
	 */
	private class SyncPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText = null;

		@Override
		public void onPreExecute() {
			if (swipeView != null) {
				swipeView.setRefreshing(true);
			}
			
			searchText = etSearchText.getText().toString();
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			}
			
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			//Sync persons from the latest known manifest version, capped at the current show version
			QueryResults version = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT currentVersion FROM manifests WHERE tableName = 'persons' ORDER BY currentVersion DESC LIMIT 1",
				null
			);
			// Uses the highest persons manifest version, or the current show version when there is
			// no manifest row, and never goes above the show version. For example, manifest 7 with
			// show 5 syncs to 5; manifest 3 with show 5 syncs to 3.
			int currentVersion = version.moveToFirst() ? version.getInt(0) : SyncEngine.getCurrentShowVersion(activity);
			SyncEngine.entitySync(activity, "persons", Math.min(currentVersion, SyncEngine.getCurrentShowVersion(activity)));
			
			// Friend ids are reloaded here because a "friendUpdated" broadcast leads to this task.
			friendServerIds = getFriendIdMap();
			
			return setupPeopleList(searchText);
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Unlike SearchPeopleTask, this task does not restore the scroll position after
			// swapping the adapter.
			if (parentView != null) {
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
			}
			
			if (swipeView != null) {
				swipeView.setRefreshing(false);
			}
			
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class PersonHolder {
		public TextView listTitle;
		public ImageView bookmark;
		public ImageView listImage;
		public ImageView adornment;
	}

	@SuppressWarnings("unused")
	private class PersonWrapper extends SortableListData {
		Person person;
		
		public PersonWrapper(Context ctx) {
			super(ctx);
		}
	}

	/**
	 * One instance per section, holding only that section's people.
	 */
	public class PeopleAdapter extends BaseAdapter {
		
		Context ctx;
		List<PersonWrapper> items;

		public PeopleAdapter(Context ctx, List<PersonWrapper> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position within this section only.
			return position;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			PersonHolder holder;
			
			// New rows are sized and given their static icons once. Recycled rows keep these and
			// only rebind the per-person state below.
			if(v == null){
				v = ListUtils.getListLayout(ctx);

				holder = new PersonHolder();
				
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.bookmark = (ImageView) v.findViewById(R.id.button);
				holder.listImage = (ImageView) v.findViewById(R.id.fixedSizeImage);
				holder.adornment = (ImageView) v.findViewById(R.id.adornmentNotes);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bookmark.getLayoutParams();
				params.width = buttonSize;
				params.height = buttonSize;
				holder.bookmark.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) holder.adornment.getLayoutParams();
				params.width = adornmentSize;
				params.height = adornmentSize;
				holder.adornment.setLayoutParams(params);
				
				if (displayPeoplePhotos) {
					holder.listImage.setImageResource(R.drawable.nopicture2);
					holder.listImage.setVisibility(View.VISIBLE);
					holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else
					holder.listImage.setVisibility(View.GONE);
				
				holder.bookmark.setVisibility(View.VISIBLE);
				
				ImageView disclosure = (ImageView) v.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
				imageLoader.displayImage(friendAdornmentPath, holder.adornment, imageDisplayOptions);

				v.setTag(holder);
			} else{
				holder = (PersonHolder) v.getTag();
			}

			// Everything from here on is set on both branches, because a recycled row still shows
			// the previous person's state.
			final PersonWrapper pi = items.get(pos);

			holder.listTitle.setText(pi.person.name);
			
			if(bookmarkedIds.contains(pi.person.serverId))
				imageLoader.displayImage(bookmarkIconActivePath, holder.bookmark, imageDisplayOptions);
			else
				imageLoader.displayImage(bookmarkIconPath, holder.bookmark, imageDisplayOptions);

			holder.bookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The item is looked up at click time by the position captured when the row
					// was bound.
					PersonWrapper localWrapper = items.get(pos);
					
					// The bookmark is changed in the database, then in the in-memory list. The
					// icon choice reads bookmarkedIds before it is updated, so the icon flips to
					// the new state.
					UserDatabase.togglePersonBookmark(activity, localWrapper.person.serverId);
					
					//Flip the image since we've toggled the favorite flag
					if(bookmarkedIds.contains(localWrapper.person.serverId)){
						imageLoader.displayImage(bookmarkIconPath, (ImageView) v, imageDisplayOptions);
						speakText("Person Unbookmarked");
						bookmarkedIds.remove(localWrapper.person.serverId);
					}
					else{
						imageLoader.displayImage(bookmarkIconActivePath, (ImageView) v, imageDisplayOptions);
						speakText("Person Bookmarked");
						bookmarkedIds.add(localWrapper.person.serverId);
					}
					
					// Informs the activity of the change, using the row's serverId.
					FMPanesActivity.onPersonBookmarkToggled(ctx,localWrapper.person.serverId);
				}
			});
			
			if (displayPeoplePhotos) {
				if (pi.person.pictureUrl != null && pi.person.pictureUrl.length() > 0) {
					imageLoader.displayImage(pi.person.pictureUrl, holder.listImage, attendeeOptions);
				} else {
					// The empty URI still goes through the loader with attendeeOptions, so a
					// recycled row doesn't keep the previous person's photo.
					imageLoader.displayImage("", holder.listImage, attendeeOptions);
				}
			}
			
			// Visibility is set both ways because rows are recycled.
			if (friendServerIds.contains(pi.person.attendeeId)) {
				holder.adornment.setVisibility(View.VISIBLE);
			} else {
				holder.adornment.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
	
	@Override
	public void filterList(){
		// A task made here is PENDING, so the next check cancels it and replaces it too; execute
		// always runs a fresh task. A cancelled AsyncTask skips onPostExecute, so a stale search
		// never replaces the adapter.
		if(st == null || st.getStatus() == AsyncTask.Status.FINISHED)
			st = new SearchPeopleTask();
		
		if(st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING){
			st.cancel(true);
			st = new SearchPeopleTask();
		}
		
		st.execute();
	}
	
	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// Only a search task that has not finished needs cancelling.
		if(st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)){
			st.cancel(true);
		}
	}

	/**
	 * Picks the groups screen when personGroups has any row, and the plain list otherwise or when
	 * the check throws.
	 */
	public static TimedFragment handlePeopleFragmentAction(Context pContext){	
		TimedFragment fragment;
		
		try{
			if(FMDatabase.queryHasResults(pContext, "SELECT serverId FROM personGroups", null))
				fragment = new PeopleGroupsFragment();
			else 
				fragment = new PeopleListFragment();
		} catch (Exception e) {
			fragment = new PeopleListFragment();
		}
		
		return fragment;
	}

	/**
	 * Returns a list of Person ids that have been bookmarked by the user
	 * 
	 * @return List of Person server ids
	 */
	protected List<String> getBookmarkedPersonIds(){
		// Only tags whose isDeleted is NULL or 0 count. On error the ids read so far are returned,
		// and the cursor is always closed.
		List<String> personServerIds = new ArrayList<String>();
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT personServerId FROM userPersonTags WHERE isDeleted IS NULL OR isDeleted = 0", 
				null
			);
			
			while (c.moveToNext()) {
				personServerIds.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		
		return personServerIds;
	}
}
