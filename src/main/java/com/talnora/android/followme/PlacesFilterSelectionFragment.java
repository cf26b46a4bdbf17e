/*
 * Lets the user choose an exhibitor category filter, either among top-level categories or among
 * the children of one parent, and keeps the choice in the "FM_Filters" shared preferences. A
 * background task reads the arguments, list metrics, saved selection and category rows, then the
 * UI thread binds the adapter and click listener. A tap saves the choice, redraws the check marks,
 * may push a nested instance for subcategories, and sends a local UPDATE_EXHIBITOR_FILTER
 * broadcast.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Category;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.iabevents.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlacesFilterSelectionFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "PlacesFilterSelectionFragment";
	public static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
	public static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
	public static final String UPDATE_EXHIBITOR_FILTER = "updateExhibitorFilter";
	/**
	 * Server id given to the synthetic "No Category" row; choosing it stores null as the
	 * selection.
	 */
	public static final String NO_CATEGORY = "NO_CATEGORY_NULL_VALUE";
	List<Category> categoryList;
	/**
	 * Null means this screen lists top-level categories and uses PRIMARY_CATEGORY; otherwise it
	 * lists that parent's children and uses SECONDARY_CATEGORY.
	 */
	String parentId = null;
	/**
	 * Server id of the checked row; null means the "No Category" row is the checked one.
	 */
	String previouslySelectedId = null;
	ListAdapter adapter = null;
	String captionContext;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	public PlacesFilterSelectionFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.filter_selection);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Filters");
		init();
	}

	private void init() {
		new InitializeFilterSelectionTask().execute();
	}
	
	private class InitializeFilterSelectionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
		    // Arguments are optional: without "parentId" the screen stays at the top level.
		    Bundle args = getArguments();
	        if (args != null) {
	            if (args.containsKey("context")) {
	            	captionContext = args.getString("context");
	            }
	            if (args.containsKey("parentId")) {
	                parentId = args.getString("parentId", null);
	            }
	        }
	        setActionBarTitle(SyncEngine.localizeString(activity, "Category Filter", "Category Filter", captionContext));
			
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
			previouslySelectedId = null;
			
			// The saved key is picked by level, so a sub-level screen shows the stored subcategory
			// rather than the primary one.
			if (parentId == null && myPrefs.contains(PRIMARY_CATEGORY)) {
				previouslySelectedId = myPrefs.getString(PRIMARY_CATEGORY, null);
			} else if (parentId != null && myPrefs.contains(SECONDARY_CATEGORY)) {
				previouslySelectedId = myPrefs.getString(SECONDARY_CATEGORY, null);
			}
			
			categoryList = new ArrayList<Category>();
			
			// The "No Category" row is always first, and onItemClick indexes categoryList by the
			// clicked position, so the adapter must keep this order.
			Category none = new Category();
			none.name = SyncEngine.localizeString(activity, "No Category", "No Category", captionContext);
			none.serverId = NO_CATEGORY;
			
			categoryList.add(none);
			
			QueryResults q = null;
	        try {
	        	// Null needs "IS NULL" with no bound arguments, because "= ?" bound to null
	        	// matches no row in SQL.
	        	String cat_qry = "parentId ";
	    		String[] args2 = null;
	    		
	    		if (parentId != null) {
	    			cat_qry += " = ? ";
	    			args2 = new String[1];
	    			args2[0] = parentId;
	    		} else {
	    			cat_qry += " IS NULL ";
	    		}
	    		
	            // Only visible exhibitor categories that hold items are listed, ordered by
	            // sortText then case-insensitive name; if the query throws, the list keeps the
	            // rows read so far.
	            q = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, name FROM categories " +
	            		"WHERE " + cat_qry + " AND itemCount > 0 AND hidden = 0 AND categoryType = 'exhibitor' " +
	            		"ORDER BY sortText, upper(name)", args2);
	            
	            while (q.moveToNext()) {
	            	Category cat = new Category();
	            	cat.serverId = q.getString(0);
	            	cat.name = q.getString(1);
	            	
	                categoryList.add(cat);
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
			adapter = new ExhibitorCategoryAdapter();
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs on the UI thread after the load, so the list is bound only once categoryList
			// and adapter are ready.
			ListView lv = (ListView)parentView.findViewById(R.id.category_list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(PlacesFilterSelectionFragment.this);
			
			helpManager.trigger("ch_tmpl_places_exhibitor_categories");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		Category selectedCategory = categoryList.get(pos);
		// Compared before the field is overwritten. With previouslySelectedId null, tapping "No
		// Category" gives false, since NO_CATEGORY never equals null, so the primary key is
		// rewritten to null.
		boolean reselected = selectedCategory.serverId.equals(previouslySelectedId);
		
		previouslySelectedId = (selectedCategory.serverId.equals(NO_CATEGORY)) ? null : selectedCategory.serverId;
		// Redraws rows now that previouslySelectedId changed, moving the check mark.
		updateList();
		
		// At the top level a new primary choice clears the stored subcategory, which belonged to
		// the old parent; tapping the same row again keeps both values.
		if (parentId == null) {
			if (!reselected) {
				prefsEditor.putString(PRIMARY_CATEGORY, previouslySelectedId);
				prefsEditor.putString(SECONDARY_CATEGORY, null);
			}
			
			if (!selectedCategory.serverId.equals(NO_CATEGORY)) {
				QueryResults q = null;
				boolean areResults = false;
		        try {
		            q = FMDatabase.getDatabase(activity).rawQuery("" +
		            		"SELECT " +
		            				"serverId as _id " +
		            		"FROM " +
		            				"categories " +
		            		"WHERE " +
		            				"parentId = ? " +
		            				"AND itemCount > 0 " +
		            				"AND hidden = 0 " +
		            				"AND categoryType = 'exhibitor' " +
		            		"LIMIT 1",
		            		new String[]{previouslySelectedId});
		            // The query has LIMIT 1, so moveToFirst only tells whether at least one
		            // visible child exists.
		            areResults = q.moveToFirst();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        
				// open a sub-filter when the chosen category has subcategories
				if (areResults) {
					Bundle bundle = new Bundle();
					bundle.putString("parentId", previouslySelectedId);
					bundle.putString("context", captionContext);
					PlacesFilterSelectionFragment pfsf = new PlacesFilterSelectionFragment();
					pfsf.setArguments(bundle);
					addFragment(pfsf);
				}
			}
		} else {
			// At a sub level only the secondary key is written, even when the same row is tapped
			// again.
			prefsEditor.putString(SECONDARY_CATEGORY, previouslySelectedId);
		}
		
		// commit writes synchronously, so receivers of the broadcast that read the preferences see
		// the new values.
		prefsEditor.commit();
		updateExhibitorFilter();
	}
	
	public void updateExhibitorFilter() {
		// The intent carries no extras; receivers must read the selection from "FM_Filters".
		Intent i = new Intent(UPDATE_EXHIBITOR_FILTER);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}
	
	protected void updateList() {
		ListView lv = (ListView)parentView.findViewById(R.id.category_list);
		// invalidateViews makes the list call getView again for visible rows without rebuilding
		// the adapter.
		lv.invalidateViews();
	}
	
	/**
	 * Reads categoryList and previouslySelectedId straight from the fragment; item ids are just
	 * list positions.
	 */
	private class ExhibitorCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			Category category = categoryList.get(position);

			// New row views get a holder stored as the tag, so recycled views skip the
			// findViewById lookups.
			if (convertView == null) {
				holder = new ListViewHolder();

					convertView = ListUtils.getListLayout(activity);

					holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);

				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			holder.listTitle.setText(category.name);
			
			// When nothing is selected, the "No Category" row shows as checked.
			if (category.serverId.equals(previouslySelectedId) || (previouslySelectedId == null && category.serverId.equals(NO_CATEGORY))) {
				holder.arrow.setImageResource(R.drawable.checked);
			} else {
				holder.arrow.setImageResource(R.drawable.unchecked);
			}

			return convertView;
		}
		
	};
	
	/**
	 * Returns true if any visible exhibitor category with items exists at any level, since
	 * parentId is not filtered.
	 */
	public static boolean hasCategories(Context context) {
		return FMDatabase.queryHasResults(context, "" +
        		"SELECT " +
        				"serverId as _id, " +
        				"name " +
        		"FROM " +
        				"categories " +
        		"WHERE " +
        				"itemCount > 0 " +
        				"AND hidden = 0 " +
        				"AND categoryType = 'exhibitor' " +
        		"LIMIT 1", null);
	}
}
