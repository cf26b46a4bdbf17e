/*
 * Shows one level of a product category tree up to three levels deep, where the path chosen so far
 * arrives in the "categories" argument. InitializeFragmentTask reads that path, the menu metrics
 * and the matching categories off the UI thread, then binds the list, the "All" row and the header
 * on the UI thread. Tapping a row appends its name to the path and opens either a deeper
 * ProductCategoryFragment or a ProductsListFragment; the "All" row opens ProductsListFragment with
 * the current path. The categories field is set in the background task and then read by the
 * adapter and both click handlers.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductCategoryFragment extends TimedFragment implements
	AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "ProductCategoryFragment"; 
	private static final String CAPTION_CONTEXT = "Products"; 
	
	/**
	 * Selected category names from the top level down; its size, 0 to 2, picks which category
	 * column the rows show and which column the next query groups on.
	 */
	private ArrayList<String> categories;
	
	/**
	 * Saved in onPause and applied once in onPostExecute, then reset to 0, so a rebuilt view
	 * returns to the row the user left.
	 */
	int scrollPosition = 0;
	
	/**
	 * Filled in doInBackground; onPostExecute reads menuMetrics and rowMetrics for margins,
	 * separators and the disclosure icon.
	 */
	JSONObject menuMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	
	public ProductCategoryFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState,R.layout.menu_layout);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Categories");
		
		init();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// The view is rebuilt when the fragment returns, so the first visible row is kept here for
		// onPostExecute to restore.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * Runs from onActivityCreated, so the data and layout are reloaded each time the activity is
	 * created.
	 */
	protected void init() {
		new InitializeFragmentTask().execute();	
	}

	@Override
	public void onClick(View v) {
		Fragment f = new ProductsListFragment();
		Bundle args = new Bundle();
		// At the top level the path is empty and no "categories" entry is added, so
		// ProductsListFragment gets an empty bundle.
		if (categories.size() > 0) {
			args.putSerializable("categories", categories);
		}
		f.setArguments(args);
		
		// Only an activity that implements FragmentLauncher gets the new fragment; otherwise the
		// tap does nothing.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}
		
	}
	
	
	/**
	 * Lists the query results, one row per category, using the outer categories field to decide
	 * which column to show.
	 */
	public class ProductCategoryAdapter extends BaseAdapter {
		
		Context context;
		List<ProductCategory> list;
		String disclosureIconPath;
		ImageLoader imageLoader;
		DisplayImageOptions displayImageOptions;
		
		public ProductCategoryAdapter(Context context, List<ProductCategory> list, String disclosureIconPath) {
			super();
			this.context = context;
			this.list = list;
			this.disclosureIconPath = disclosureIconPath;
			imageLoader = ImageLoader.getInstance();
			displayImageOptions = ListUtils.getListDisplayImageOptions();
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view;
			
			// Rows are built and given the disclosure icon only when none is recycled; a recycled
			// row already holds the icon, so only its title is reset.
			if (convertView == null) {
				view = ListUtils.getMenuLayout(context);
								
				if (disclosureIconPath != null) {
					ImageView disclosureIcon = (ImageView) view.findViewById(com.talnora.android.followme.iabevents.R.id.arrow);
					imageLoader.displayImage(disclosureIconPath, disclosureIcon, displayImageOptions);
				}
			}
			else {
				view = convertView;
			}
			
			ProductCategory category = list.get(position);
			
			TextView text = (TextView) view.findViewById(com.talnora.android.followme.iabevents.R.id.list_complex_title);
			// Depth 1 shows category2, depth 2 shows category3, and any other depth (the top
			// level) shows category1.
			text.setText(categories.size() == 1 ? category.category2 : categories.size() == 2 ? category.category3 : category.category1);
			
			return view;
		}

	}
	
	private class InitializeFragmentTask extends AsyncTask<Void, Void, List<ProductCategory>> {
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the title and progress dialog appear
			// while the query runs.
			setActionBarTitle(SyncEngine.localizeString(activity, "Product Categories",
					"Product Categories", CAPTION_CONTEXT));
			showProgressDialog();
		}

		@Override
		protected List<ProductCategory> doInBackground(Void... params) {
			// Restore the category path from the arguments and label the "All" button with it
			categories = new ArrayList<String>();
			
			Bundle extras = getArguments();
			if (extras != null && extras.containsKey("categories")) {
				categories = extras.getStringArrayList("categories");
				
				// For ["Audio", "Speakers"] this builds "Audio, Speakers"; a single name is used
				// alone with no separator.
				String allCats = "";
				
				if (categories.size() == 1) {
					allCats=  categories.get(0);
				}
				else {
					for (int i = 0; i < categories.size(); i++) {
						allCats += categories.get(i);
						if (i < categories.size() - 1) {
							allCats += ", ";
						}
					}
				}
				
				final String allText = allCats;
				
				// Runnable because you can only change UI on the UI thread
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
				    	if (all != null) {
				    		all.setText(SyncEngine.localizeString(activity, "All") + " " + allText);
				    	}
				    }
				});
			}
			
			
			// The "table" and "row" sections come from the "default" menu metrics; rowMetrics also
			// supplies the disclosure icon variable.
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			tableMetrics = menuMetrics.optJSONObject("table");
			rowMetrics = menuMetrics.optJSONObject("row");

			imageLoader = ImageLoader.getInstance();
			// The image loader is set up here, before onPostExecute and the adapter use it to show
			// the disclosure icon.
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
					rowMetrics.optString("disclosure-icon-variable"));
			// The query runs last, after the path has been read, because the path decides the
			// WHERE clause.
			return getCategories(activity, categories);
		}

		@Override
		public void onPostExecute(List<ProductCategory> c) {
			
			// Runs on the UI thread with the query result; the adapter reads the categories field,
			// which doInBackground has already set.
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new ProductCategoryAdapter(activity, c, disclosureIconPath));
			lv.setOnItemClickListener(ProductCategoryFragment.this);
			
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			
			LinearLayout.LayoutParams menuLayoutPrams;
			LinearLayout.LayoutParams layoutParams;
			
			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			// Existing layout params are reused so applyMenuLayout adjusts them; otherwise full
			// width and content height are the default.
			if (all.getLayoutParams() != null) {
				menuLayoutPrams = (LinearLayout.LayoutParams) all.getLayoutParams();
	        }
			else {
				menuLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			ListUtils.applyMenuLayout(activity, all, menuLayoutPrams);
			TextView title = (TextView) all.findViewById(R.id.list_complex_title);
			title.setText(SyncEngine.localizeString(activity, "All %%Products%%", "All %%Products%%", CAPTION_CONTEXT));
			all.setOnClickListener(ProductCategoryFragment.this);
			
			ImageView disclosureIcon = (ImageView) all.findViewById(com.talnora.android.followme.iabevents.R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
			
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			if (groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			}
			else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			// Horizontal margins come from the "item-container" padding; vertical margins come
			// from ListUtils.
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			
			groupsHeader.setLayoutParams(layoutParams);
			
			TextView browse = (TextView) findViewById(R.id.list_header_title);
			browse.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));
			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			
			// The dialog is closed only after the list, "All" row and header are laid out.
			dismissProgressDialog();
			
			helpManager.trigger("ch_tmpl_products_menu");
		}
	}

	/**
	 * Returns the distinct next-level categories under the path, e.g. ["Audio"] gives the WHERE
	 * clause "category1 = 'Audio' AND category2 IS NOT NULL", with "category2" passed as the last
	 * two query arguments.
	 */
	public static List<ProductCategory> getCategories(Context ctx, ArrayList<String> categories) {
		int level = categories.size() + 1;

		List<ProductCategory> categoryList;

		try {
			String query = "category1 ";

			// Quotes are doubled so category names can't break out of the SQL literal
			if (categories.size() > 0) {
				query += "= '" + String.valueOf(categories.get(0)).replace("'", "''") + "' AND category2 ";
			}
			
			if (categories.size() > 1) {
				query += "= '" + String.valueOf(categories.get(1)).replace("'", "''") + "' AND category3 "; 
			}

			query += "IS NOT NULL";
			
			categoryList = CoreAppsDatabase.getInstance(ctx).query(ProductCategory.class, 
					query.toString(), null, 
					"category" + level, "category" + level);
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
			categoryList = new ArrayList<ProductCategory>();
		}

		return categoryList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		
		ProductCategory category = (ProductCategory) parent.getAdapter().getItem(pos);
		// The name is taken from the column for the current depth, matching what the adapter
		// displayed for this row.
		String categoryName = category.category1;
		
		if (categories.size() == 1) {
			categoryName = category.category2;
		}
		else if (categories.size() == 2) {
			categoryName = category.category3;
		}
		
		// A copy, so the path of this fragment is not changed by the new fragment.
		ArrayList<String> newCatList = new ArrayList<String>(categories);
		newCatList.add(categoryName);
		
		String next = null;
		
		// See if a next category exists for this one
		if (categories.size() == 0) {
			next = category.category2;
		}
		else if (categories.size() == 1) {
			next = category.category3;
		}

		
		// At depth two next stays null, so a tap there always opens the products list. At the
		// top level or depth one, a non-null name pushes another category level.
		if (next != null) {
			Fragment f = new ProductCategoryFragment();
			Bundle args = new Bundle();
			args.putSerializable("categories", newCatList);
			f.setArguments(args);
			
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this, f);
			}
		}
		else {
			Fragment f = new ProductsListFragment();
			Bundle args = new Bundle();
			args.putSerializable("categories", newCatList);
			f.setArguments(args);
			
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this, f);
			}
		}
	}
}
