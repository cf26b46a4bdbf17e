/*
 * Shows the library's books as an alphabetically sectioned, searchable list and opens a
 * BookFragment for the tapped book. onActivityCreated calls init, which loads the list metrics and
 * theme assets, styles the ListView and calls filterList. filterList also runs on every edit of
 * the search box and starts a SearchLibraryTask. The task queries the database in the background
 * and, while holding a lock on the fragment, builds the sectioned adapter and a
 * position-to-server-id map; it then installs both on the UI thread. onItemClick resolves the
 * tapped position through that map, so the map and the adapter must come from the same task run.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.talnora.android.followme.DataClasses.Book;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LibraryFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener{
	private static final String CAPTION_CONTEXT = "Books";

	public static final String TAG = "LibraryFragment";
	
	/**
	 * This is the shared ImageLoader instance, and init configures it with the defaults before the
	 * disclosure icon or any row image is loaded.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;

	/**
	 * This maps list positions to server ids for onItemClick. It is replaced only in
	 * onPostExecute, next to setListAdapter, so it matches the adapter being shown.
	 */
	Map<Integer, String> idMap;
	/**
	 * getLibraryAdapter fills a new map on each call, and the map reaches idMap through
	 * SearchLibraryTask.resultIdMap.
	 */
	Map<Integer, String> builtIdMap;
	
	JSONObject listMetrics;
	JSONObject rowMetrics;
	JSONObject tableMetrics;
	
	String disclosureIconPath;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Library");
		
		init();
	}
	
	private void init() {
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		
		initSearchUI(listMetrics);

		String people = SyncEngine.localizeString(activity, "Library", "Library", CAPTION_CONTEXT);
		setActionBarTitle(people);
		
		String searchText = SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT);
		setSearchBoxHint(searchText + " " + people);
		
		// The first search runs before the isAdded check, so the list is filled even when the UI
		// wiring below is skipped.
		filterList();
		
		if(isAdded()) {
			etSearchText.setHint(searchText);
	        etSearchText.addTextChangedListener(new TextWatcher(){
	        	
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count){}
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	        
	        @Override
	        public void afterTextChanged(Editable e){
	        	// Each edit starts a new background search, and each task replaces the adapter and
	        	// the id map when it finishes.
	        	filterList();
	        }
	    });
		
    		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        	if (tableMetrics != null) {
        		JSONObject padding = tableMetrics.optJSONObject("padding");
        		
        		// Add Padding to View through LayoutParams
        		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        		// optInt gives 0 for a missing key, so a missing top or bottom value leaves no
        		// margin on that side.
        		if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
        		lv.setLayoutParams(layoutParams);
        		// A missing or empty background-color leaves the ListView background unchanged.
        		// Any other value goes to Color.parseColor as it is.
        		if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        	}
        		
    		lv.setOnItemClickListener(this);
    		// This restores the row saved by onPause; a value of 0 shows the top of the list.
    		lv.setSelectionFromTop(scrollPosition, 0);
    		
    		if (rowMetrics.has("separator")) {
    			JSONObject separator = rowMetrics.optJSONObject("separator");
    			ColorDrawable color = new ColorDrawable((Color.parseColor(separator.optString("color"))));
    			lv.setDivider(color);
    			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
    		}
    		
    		// Disclosure icon
    		ImageView disclosure = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
    		imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
    		
    		// It is called last, once the listeners and the styling are in place.
    		initializationComplete();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// save position of the list
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// The index of the first visible row is kept in scrollPosition so that init and onResume
		// can return to it.
		scrollPosition = lv.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// return to previous position of the list
		if (scrollPosition > 0) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        //Grab the book the user selected
    	Bundle args = new Bundle();
    	// The position counts rows as the sectioned adapter lays them out, and getLibraryAdapter
    	// sets the keys of idMap. A position with no key puts a null id into the arguments.
    	args.putString("id", idMap.get(position));
    	
    	// Create a book component to display
    	TimedFragment book = new BookFragment();
    	book.setArguments(args);
		addFragment(book);
	}

	@Override
	public void filterList() {
		// run asynchronous libraryList sort
		setupLibraryList();
	}	
	
	private void setupLibraryList() {
		// Adapter building and the database query run off the UI thread. Only setting the adapter
		// and the id map happens in onPostExecute.
		new SearchLibraryTask().execute();
	}
	
	/**
	 * Builds one LibraryListAdapter section for each run of books that share a section, and
	 * records each book's position in builtIdMap. mapPosition starts at 1 and takes an extra step
	 * whenever isListItemInNewSection reports a change, which leaves a gap in the keys before each
	 * later section. For example, books B1 and B2 in one section and B3 in the next are mapped to
	 * 1, 2 and 4, and 3 is skipped. An empty book list returns an adapter with no sections.
	 */
	private SeparatedListAdapter getLibraryAdapter(List<Book> books)
	{
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		
        List<SortableBook> tempList = new LinkedList<SortableBook>();
        
        //Map is from sequential order to server id
        builtIdMap = new HashMap<Integer, String>();
        int mapPosition = 1;
        
        //sort the books in a new list
    	ArrayList<SortableBook> sortedBooksList = new ArrayList<SortableBook>();
        for(Book book : books){
        	SortableBook b = new SortableBook(activity);
        	b.serverId = book.serverId;
        	b.name = book.name;
        	b.description = book.description;
        	b.imageUrl = book.imageUrl;
        	// The name also serves as sortText, and the order that Collections.sort produces comes
        	// from the comparison in SortableListData.
        	b.sortText = b.name;
        	
        	sortedBooksList.add(b);
        }
        Collections.sort(sortedBooksList);
        
		// parse book list and create section list
        if(!sortedBooksList.isEmpty()) {
        	for(SortableBook b: sortedBooksList) {
    			currentSection = b.getSection();
    			// When the section changes, the books gathered so far are added as a section
    			// titled by getSectionTitle(), and the current book starts a new list.
    			if (isListItemInNewSection()) {
    				// create the sublist based on letter symbols
    				adapter.addSection(getSectionTitle(), new LibraryListAdapter(activity, tempList));
    				tempList = new LinkedList<SortableBook>();
    				mapPosition++;
    			}
    			// previousSection is updated after the check, so the next book is compared with
    			// this book's section.
    			previousSection = currentSection;
    			tempList.add(b);
                
    			// add the book to the map
    			builtIdMap.put(mapPosition, b.serverId);
    			mapPosition++;
    		}
    		// No later section change closes off the last run of books, so that run is added here,
    		// after the loop.
    		adapter.addSection(getSectionTitle(), new LibraryListAdapter(activity, tempList));
    	}
        return adapter;
	}
	
	private List<Book> getBookList()
	{
		String constraint = etSearchText.getText().toString();
		
		List<Book> books = null;
		CoreAppsDatabase db = CoreAppsDatabase.getInstance(activity);

		try {
			// Text in the search box matches anywhere in the name or the description. With no
			// text, every book that is not marked deleted is returned. Both queries order the
			// books by upper-cased name.
			if(constraint != null && constraint.length() > 0)
			{
				// escape quotes so the search text stays a literal
				String escaped = constraint.replace("'", "''");
				// For the input it's, the pattern becomes '%it''s%', so the quote is matched as
				// part of the text.
				books = db.query(Book.class, "(name LIKE '%"+escaped+"%' OR description LIKE '%"+escaped+"%') AND deleted <> 1", null, null, "upper(name)");
			}
			else
			{
				books = db.query(Book.class, "deleted <> 1", null, null, "upper(name)");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
			books = new ArrayList<Book>();
		}
		// Returns an empty list if the query throws. The exception is only logged and reported silently.
		return books;
	}

	/**
	 * This carries a book's id, description and image URL, and takes name and sortText from
	 * SortableListData.
	 */
	private class SortableBook extends SortableListData
	{
		public SortableBook(Context ctx) {
			super(ctx);
		}
		String serverId;
		String description;
		String imageUrl;
	}
	
    /**
     * Adapter for the books of one section. getItem returns the position itself, not the book.
     */
    private class LibraryListAdapter extends BaseAdapter
    {
    	Context ctx;
    	List<SortableBook> items;
    	DisplayImageOptions options;
    	Bitmap placeHolder;
		
    	public LibraryListAdapter(Context ctx, List<SortableBook> items)
    	{
    		this.ctx = ctx;
    		this.items = items;
    		// The placeholder is decoded once for each section adapter and is shown for books that
    		// have no image URL.
    		placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.slibrarygray);
    		options = ListUtils.getListDisplayImageOptions(R.drawable.slibrarygray);
    	}
    	
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			
			// Child views are looked up only when a row is inflated. Recycled rows reuse the
			// holder kept in their tag and keep the disclosure arrow loaded here.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.listImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			SortableBook item = items.get(position);
			holder.listTitle.setText(item.name);
			holder.listCaption.setText(item.description);
			
			// determine the image path to be set
			String path = null;
			// A cached local copy is used when one exists. Otherwise the remote URL is shown and
			// ImageCaching.cacheURL is asked to store the image, so a later bind may find a local
			// path.
			if (item.imageUrl != null && item.imageUrl.length() > 0) {
				Uri localPath = ImageCaching.localURLForURL(activity, item.imageUrl, false);
				if (localPath != null) {
					path = localPath.toString();
				} else {
					path = item.imageUrl;
					ImageCaching.cacheURL(activity, item.imageUrl, null);
				}
			}
			
			if (path != null) // image url parsed from service exist or somewhere on the device
				imageLoader.displayImage(path, holder.listImage, options);
			else // use default placeholder if no image url was parsed
				holder.listImage.setImageBitmap(placeHolder);
			
			// The name and description are joined for screen readers, so "Atlas" and "Maps" become
			// "Atlas. Maps".
			convertView.setContentDescription(item.name + ". " + item.description);
			
			return convertView;
		}
    	
    }
	
	/**
	 * Task to async search the library books
	 */
	private class SearchLibraryTask extends AsyncTask<Void, Void, ListAdapter> {	
		
		/**
		 * This holds the id map built in this run until onPostExecute installs it together with
		 * the adapter.
		 */
		Map<Integer, String> resultIdMap;
		
		@Override
		protected ListAdapter doInBackground(Void... arg0) {
			SeparatedListAdapter adapter;
			// Holding the lock on the fragment stops another task from replacing builtIdMap
			// between building the adapter and copying the map, so resultIdMap pairs with this
			// adapter.
			synchronized (LibraryFragment.this) {
				adapter = getLibraryAdapter(getBookList());
				resultIdMap = builtIdMap;
			}
			return adapter;
		}
		@Override
        public void onPostExecute(ListAdapter adapter) {
	    	// This runs on the UI thread and swaps idMap and the adapter together, so clicks are
	    	// resolved against the new rows.
	    	updateEmptyTextView(adapter);
			idMap = resultIdMap;
			setListAdapter(adapter);
        }
	}
}
