/*
 * Lists the distinct local-place categories from the database under a "Browse by Category" header
 * and adds an All Listings row. onActivityCreated starts InitializeCategoriesTask. Its background
 * step sets the title, loads theme resources through initResources and queries the categories.
 * onPostExecute then binds the result to the ListView and styles the All row and the header, which
 * depends on initResources having filled the metrics and the icon path first. Tapping a category
 * opens LocalPlacesListFragment with the row's text as its "type" argument, and tapping All opens
 * that fragment without any argument.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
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

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class LocalPlaceCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public final static String TAG = "LocalPlaceCategoriesFragment";
	public final static String CAPTION_CONTEXT = "LocalPlaces";
	
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	Map<String, ThemeVariable> variables;
	
	String disclosureIconPath;
	private DisplayImageOptions imageDisplayOptions;
	
	private ImageLoader imageLoader;
	/**
	 * onPause saves the first visible row here, and onPostExecute restores it once the category
	 * adapter is set; 0 is not restored.
	 */
	int scrollPosition = 0;
	public LocalPlaceCategoriesFragment() {
		// Required by the Android framework
		
		fragmentTag = TAG;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Local Places Categories");
		
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// save position of the list
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * The background task calls this method. It fills the theme variables, the menu and row
	 * metrics, and the disclosure icon path that onPostExecute and every row bind read later.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		// The icon path is resolved from the theme variable that the row metrics name, not from a
		// fixed key.
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
	}
	
	private void init() {
		InitializeCategoriesTask task = new InitializeCategoriesTask();
		task.execute();
	}
	
	/**
	 * The All Listings row opens the places list without a "type" argument.
	 */
	public void onClick(View view) {
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, new LocalPlacesListFragment());
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// read the category from the clicked row's title
		TextView text = (TextView) view.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		
		TimedFragment fragment = new LocalPlacesListFragment();
		
		Bundle args = new Bundle();
		args.putString("type", clickedType);
		fragment.setArguments(args);
		
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, fragment);
		}
	}
	
	/**
	 * Wraps the category query result, and each row reads column 0 after the result is moved to
	 * that row's position.
	 */
	private class LocalPlaceAdapter extends BaseAdapter {
		
		QueryResults cursor;
		
		public LocalPlaceAdapter(QueryResults cursor) {
			this.cursor = cursor;
		}
		
		public int getCount() {
			return cursor.getCount();
		}

		public Object getItem(int position) {
			cursor.moveToPosition(position);
			return cursor.getString(0);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup container) {
			View view = convertView;
			ListViewHolder holder;
			
			if (convertView == null) {
				view = ListUtils.getMenuLayout(activity);
				holder = new ListViewHolder();
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				// The disclosure icon is loaded only when a row is inflated, and recycled rows
				// keep it.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				view.setTag(holder);
				
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			// The result has a single shared position, so it is moved before every read; getItem
			// does the same.
			cursor.moveToPosition(position);
			
			String title = cursor.getString(0);
			holder.listTitle.setText(title);
			
			return view;
		}
	}
	
	private class InitializeCategoriesTask extends AsyncTask<Void, Void, QueryResults> {

		@Override
		protected QueryResults doInBackground(Void... arg0) {
			String localplaceactivitytitle = SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT);
			setActionBarTitle(localplaceactivitytitle);
			
			initResources();
			
			com.talnora.android.followme.DataClasses.ShowDatabase db = FMDatabase.getDatabase(activity);
			// Returns each non-null, non-empty type once, in ascending order, and type is the only
			// column, which the adapter reads as column 0.
			QueryResults categoriesCursor = db.rawQuery("SELECT DISTINCT type FROM localPlaces WHERE type IS NOT NULL AND type <> '' ORDER BY type", null);
			return categoriesCursor;
		}
		
		@Override
		public void onPostExecute(QueryResults categoriesCursor) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new LocalPlaceAdapter(categoriesCursor));
			lv.setOnItemClickListener(LocalPlaceCategoriesFragment.this);
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
			}
			
			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams menuLayoutPrams;
			
			// Existing layout params are reused when present. Otherwise full-width, wrap-height
			// params are created, and ListUtils.applyMenuLayout receives them.
			if (all.getLayoutParams() != null)
				menuLayoutPrams = (LinearLayout.LayoutParams) all.getLayoutParams();
    		else
    			menuLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ListUtils.applyMenuLayout(activity, all, menuLayoutPrams);
			
    		TextView title = (TextView) all.findViewById(R.id.list_complex_title);
			// The All row gets its localized title here, and onClick handles its taps.
			title.setText(SyncEngine.localizeString(activity, "All Listings", "All Listings", CAPTION_CONTEXT));
			all.setOnClickListener(LocalPlaceCategoriesFragment.this);
			
			// Disclosure icon
    		ImageView disclosure = (ImageView) all.findViewById(R.id.arrow);
    		imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
    		
			// Row header
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams layoutParams;
			if (groupsHeader.getLayoutParams() != null)
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
    		else
    			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			
			// Top and bottom configured value will be the container value
			// Left and right padding will be set from the item-container value
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			
			// For example, item-container padding of 10 on the left and right, with a vertical
			// margin of 6, gives margins of 10, 6, 10, 6.
			layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);
			
			TextView browse = (TextView) findViewById(R.id.list_header_title);
			browse.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));
			
			// The separator style comes from the row metrics that initResources loaded.
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			
			// trigger the help tip for this menu
			helpManager.trigger("ch_tmpl_local_places_menu");
		}
	}
}
