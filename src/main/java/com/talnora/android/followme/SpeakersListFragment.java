/*
 * Shows the event's speakers as a sectioned list, optionally limited to one speaker type and
 * filtered by the search box. A static factory first decides whether to open this list or a
 * speaker-category picker. When the activity is created, a background task reads list metrics,
 * resolves the speaker type and caption, queries the speakers table and builds a sectioned
 * adapter. Each later search reruns the same query and adapter build in a second task, which
 * replaces any pending or running one. Tapping a row opens a detail fragment for that speaker, and
 * onPause saves the first visible row so the next initialization can scroll back to it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SpeakersListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Speakers";
	public static final String TAG ="SpeakersListFragment";
	String disclosureIconPath;
	String defaultImagePath;
	DisplayImageOptions options;
	DisplayImageOptions speakerOptions;
	ImageLoader imageLoader;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	SearchTask st;
	String speakerType;
	boolean displaySpeakerPhotos;
	
	/**
	 * An explicit "type" parameter wins and is passed on as the "speakerType" argument. Otherwise,
	 * if any speakerTypes row has a non-null type, the category fragment is returned so the user
	 * picks one first. If neither holds, an unfiltered list is returned.
	 */
	public static TimedFragment handleSpeakersFragmentAction(Context ctx, HashMap<String,String> parameters) {
		TimedFragment fragment;
		
		if(parameters.containsKey("type") ) {
			 //user has picked a specific speaker type
			fragment = new SpeakersListFragment();
			Bundle args = new Bundle();
			args.putString("speakerType", parameters.get("type"));
			fragment.setArguments(args);
		} else if(FMDatabase.queryHasResults(ctx, "SELECT serverId as _id FROM speakerTypes WHERE type IS NOT NULL",null) ) {
		    //event has speaker's type therefore user needs to pick one
			fragment = new SpeakerCategoriesFragment();
		} else { 
			//  default list of all Speakers
			fragment = new SpeakersListFragment();
		}
		
		return fragment;
	}
	
	public SpeakersListFragment() {

		fragmentTag = TAG;
		
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speakers");

		init();
		
	}
	
	private void init() {
		new InitializeSpeakersTask().execute();

	}

	/**
	 * Builds the SQL and a parallel list of bind values whose order must match the "?"
	 * placeholders in the final string. The type placeholder is appended before any search clause,
	 * so its value goes in first. Rows with an empty or NULL name are dropped, because
	 * length(NULL) > 0 is never true in SQLite. Whitespace-only search text is treated as no
	 * search.
	 */
	private List<Speaker> getSpeakersCursor(String searchText) {
		String TITLE_COLUMN = "name";
		
		if ( searchText != null && searchText.toString().trim().length() == 0) {
			searchText = null;
		}
		
		QueryBuilder query;
		query = new QueryBuilder("SELECT speakers.*");
		
		query.addFrom("speakers");
		
		query.appendAnd("length(" + TITLE_COLUMN + ") > 0");
		
		List<String> paramList = new ArrayList<String>();
		if(speakerType != null) {
			query.addJoin("INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.serverId");
			query.appendAnd("speakerTypes.type = ?");
			paramList.add(speakerType);
		}

		BooleanSearch searchParser = new BooleanSearch();
		searchParser.setSearchString(searchText);

		String[] queryParams = searchParser.getQueryParams();

		// Each of the three column clauses gets its own copy of the parser's parameters, added in
		// name, title, bio order to match the SQL. With a type filter and k search parameters,
		// paramList ends up holding 1 + 3k values.
		if (searchText != null && queryParams.length > 0) {
			
			String name = "(" + searchParser.getQuery("name") + ")";
			QueryBuilder.addParams( paramList, queryParams);
			String title = " OR (" + searchParser.getQuery("title") + ")";
			QueryBuilder.addParams( paramList, queryParams);
			
			String bio = " OR (" + searchParser.getQuery("bio") + ")";
			QueryBuilder.addParams( paramList, queryParams);


			query.appendAnd("(" + name + title + bio + ")");
		}
		query.addOrder("upper(sortText)");
		List<Speaker> speakers;
		// If the query fails, the error is logged and reported silently, and an empty list is
		// returned; the adapter then simply has no sections.
		try {
			speakers = CoreAppsDatabase.getInstance(activity).rawQuery(Speaker.class, query.toString(), paramList.toArray(new String[paramList.size()]));
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
			speakers = new ArrayList<Speaker>();
		}

		return speakers;
		
		
	}
	
	/**
	 * Wraps each speaker with an upper-cased sort key and sorts with SortableListData's ordering.
	 * It then walks the sorted list, flushing the rows collected so far into a new section
	 * whenever the section of the next item differs from the previous one. previousSection and
	 * currentSection are fragment fields shared with the base class, so they are reset first;
	 * otherwise a search would inherit the last section of the previous build.
	 */
	private SeparatedListAdapter setupListAdapter(List<Speaker> c ) {
		resetPreviousSection();
		List<SortableSpeaker> speakers = new ArrayList<SortableSpeaker>();
		for(Speaker speaker : c ) {
			SortableSpeaker s = new SortableSpeaker(activity);
			s.speaker = speaker;
			s.name = speaker.name;
			s.sortText = speaker.sortText.toUpperCase(); 
			speakers.add(s);
		}
		
		Collections.sort(speakers);
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Speaker> tempList = new LinkedList<Speaker>();
		
		if (!speakers.isEmpty()) {
			for(SortableSpeaker speaker : speakers) {
				currentSection = speaker.getSection();

				if(isListItemInNewSection()) { //new Section!
					//add the list
					adapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity, tempList));
					tempList = new LinkedList<Speaker>();
				}

				previousSection = currentSection;
				tempList.add(speaker.speaker);
			}

			// The loop only flushes when a section changes, so the rows of the last section are
			// added here. An empty input yields an adapter with no sections.
			adapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity, tempList));

		}
		
		return adapter;
	}
	
	@Override
	public void filterList() {
		// An AsyncTask instance can execute only once. After these two checks, st is therefore
		// always a fresh task, and a pending or running search is cancelled first. A cancelled
		// task does not get onPostExecute, so an older, slower search cannot overwrite the newer
		// result.
		if(st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new SearchTask();
		}

		if(st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() ==AsyncTask.Status.PENDING) {
			st.cancel(true);
			st= new SearchTask();
		}

		st.execute();
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		if( st != null ) {
			if(st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
				st.cancel(true);
			}
		}
	}

	/**
	 * onPreExecute runs on the UI thread and sets the shared image loader, display options and
	 * icon paths that SpeakersListAdapter.getView reads. The list adapter is only set in
	 * onPostExecute, so those fields are ready before any row is drawn.
	 */
	private class InitializeSpeakersTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;
		String title;

		@Override
		public void onPreExecute() {
			listMetrics= SyncEngine.getListMetrics(activity,"default");
			tableMetrics = listMetrics.optJSONObject("table");
			imageLoader = ImageLoader.getInstance();
			
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			options = ListUtils.getListDisplayImageOptions();
			speakerOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
			defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			
			initSearchUI(listMetrics);
			ImageView disclosure = (ImageView) searchLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, options);
			searchText = etSearchText.getText().toString();
			// Blank search text is turned into null here too, so the query adds no search clause.
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			}
			
			searchHelp.setVisibility(View.VISIBLE);
			searchHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helpManager.forceTrigger("ch_tmpl_search_local");
				}
			});
		}

		@Override
		protected ListAdapter doInBackground(Void... arg0) {
			
			// If at least one speaker has an image URL, every row shows the image slot and arrow;
			// otherwise no row does.
			displaySpeakerPhotos = FMDatabase.queryHasResults(activity, "SELECT serverId FROM speakers WHERE imageUrl IS NOT NULL LIMIT 1;", null);
			
			// The type comes straight from the "speakerType" argument, or is looked up from
			// speakerTypes by the "speakerTypeId" argument. If neither is present, or the lookup
			// finds no row, speakerType stays null and the list is unfiltered.
			Bundle extras = getArguments();
			if(extras != null && extras.containsKey("speakerType")) {
				speakerType = extras.getString("speakerType");
			} else if(extras != null && extras.containsKey("speakerTypeId")) {
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE serverId = ? LIMIT 1", new String[] { extras.getString("speakerTypeId")});
				if(c.moveToNext()) {
					speakerType = c.getString(0);
				}
			}
			
			// The caption defaults to "Speakers". "author" maps to "Authors", and any other type
			// gets an "s" appended unless it already ends in one. For example, "Moderator" becomes
			// "Moderators" and "Keynotes" is kept as is. The result is used both as the
			// localization key and as its default.
			title = SyncEngine.localizeString(activity,"Speakers", "Speakers", CAPTION_CONTEXT);
			// Set caption defaults.
			
			if(speakerType != null && speakerType.equals("author")) {
				title = SyncEngine.localizeString(activity,"Authors", "Authors", CAPTION_CONTEXT);
			} else if(speakerType != null) {
				if(speakerType.endsWith("s")) {
					title = SyncEngine.localizeString(activity,speakerType, speakerType, CAPTION_CONTEXT);
				} else {
					title = SyncEngine.localizeString(activity,speakerType+ "s", speakerType + "s", CAPTION_CONTEXT);
				}
			}

			// END Set caption defaults


			return setupListAdapter(getSpeakersCursor(searchText));
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			final ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(SpeakersListFragment.this);
			setActionBarTitle(title);
			setSearchBoxHint(SyncEngine.localizeString(activity,"Search", "Search", CAPTION_CONTEXT) + " " + title);
			TextView searchLayoutTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
			if (searchLayoutTitle != null)
				searchLayoutTitle.setText(SyncEngine.localizeString(activity,"Searching") + " " + title);
			// Restores the position saved in onPause, so coming back to the fragment keeps the
			// scroll place.
			lv.setSelectionFromTop(scrollPosition, 0);
			lv.setScrollingCacheEnabled(false);
			lv.setAnimationCacheEnabled(false);
			// The table padding's top and bottom become the list's vertical margins. optString
			// returns an empty string when the key is absent, so the background is only set when a
			// colour is given.
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				if (padding != null) {
					layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				}
				lv.setLayoutParams(layoutParams);
				String backgroundColor = tableMetrics.optString("background-color");
				if (backgroundColor.length() > 0) {
					lv.setBackgroundColor(Color.parseColor(backgroundColor));
				}
			}
			
			helpManager.trigger("ch_tmpl_speakers_list");
			initializationComplete();
		}
	}
	
	/**
	 * Reads the search text on the UI thread and shows the progress and cancel controls while the
	 * query runs. On completion it swaps in the new adapter and restores the help control; the
	 * item click listener set by the init task stays in place.
	 */
	private class SearchTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;

		@Override
		public void onPreExecute() {
			searchText = etSearchText.getText().toString();
			if (searchText != null && searchText.trim().length() < 1) {
				searchText = null;
			}
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		@Override
		protected ListAdapter doInBackground(Void... arg0) {
			return setupListAdapter(getSpeakersCursor(searchText));
		}

		public void onPostExecute(ListAdapter adapter) {
			final ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
			
		}	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item at this position in the sectioned adapter is cast to Speaker, and its serverId
		// becomes the detail fragment's "id" argument. The fragment is only shown when the
		// activity is a FragmentLauncher.
		Speaker speaker =  (Speaker)parent.getAdapter().getItem(position);

		Fragment f = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", speaker.serverId);
		f.setArguments(args);

		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}

	}
	
	/**
	 * Keeps the original Speaker alongside the sort fields, so the sorted order can be turned back
	 * into Speaker rows for the section adapters.
	 */
	private class SortableSpeaker extends SortableListData {
		
		public SortableSpeaker(Context ctx) {
			super(ctx);
		}

		Speaker speaker;
	}
	
	/**
	 * Adapter for the rows of one section; the item id is simply the row's position within that
	 * section.
	 */
	public class SpeakersListAdapter extends BaseAdapter {
		Context ctx;
		List<Speaker> items;

		public SpeakersListAdapter(Context ctx, List<Speaker> items) {
			super();
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ListViewHolder holder;

			// A new row view gets a holder and has the disclosure arrow image loaded once.
			// Recycled rows reuse the holder stored in the view's tag at the end of this method.
			if(view == null) {
				view = ListUtils.getListLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) view.findViewById(R.id.fixedSizeImage);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
		
			if(displaySpeakerPhotos){
				holder.arrow.setVisibility(View.VISIBLE);
			}
			
			// The placeholder is reset on every bind, because a recycled view may still show the
			// previous speaker's photo.
			holder.listImage.setImageResource(R.drawable.nopicture2);
			holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view );

			Speaker speaker = items.get(position);
			cdm.add(speaker.name);

			cdm.complete();

			holder.listTitle.setText(speaker.name);


			if(displaySpeakerPhotos) {
				ImageView listImage = holder.listImage;
				listImage.setVisibility(View.VISIBLE);

				// Prefers a locally cached copy of the speaker image, then the remote URL. With
				// neither, it loads an empty URI and leaves what is displayed to speakerOptions.
				Uri url = null;
				if (speaker.imageUrl != null) {
					url = ImageCaching.localURLForURL(activity, speaker.imageUrl, false);
				}
				if (url != null) {
					imageLoader.displayImage(url.toString(), holder.listImage, speakerOptions);
				} else if (speaker.imageUrl != null) {
					imageLoader.displayImage(speaker.imageUrl, holder.listImage, speakerOptions);
				} else {
					imageLoader.displayImage("", holder.listImage, speakerOptions);
				}
			}

			view.setTag(holder);

			return view;
		}


	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first visible row for the next onPostExecute of the initialization task.
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
}
