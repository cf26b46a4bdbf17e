/*
 * Shows the places that hold exhibitor booths in a list. onActivityCreated starts
 * InitializeLocationsTask. Its background step sets the title, loads the "default" menu metrics
 * and the image loader, then queries the places. Its UI step binds LocationsAdapter, styles the
 * list and sets up the "All Exhibitors" row and header. The fields menuMetrics, rowMetrics,
 * imageLoader, imageDisplayOptions and disclosureIconPath are filled by the task and read by the
 * adapter, so the adapter must only be built after doInBackground has run.
 */
package com.talnora.android.followme;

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

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the places that hold at least one exhibitor booth. Tapping a place opens
 * ExhibitorsListFragment filtered by that place. Opened from ExhibitorLauncherFragment
 * ("launcher" argument), it is titled "Locations" and hides its own "All Exhibitors" row.
 */
public class ExhibitorLocationsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ExhibitorLocationsFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	String disclosureIconPath;

	/**
	 * First visible row saved in onPause and restored when the task binds the list again; 0 means
	 * the top, where no restore is needed.
	 */
	int scrollPosition = 0;

	public ExhibitorLocationsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must hold android.R.id.list, allExhibitorsButton and groupsHeader, because
		// onPostExecute casts and uses all three without null checks.
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_categories);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Locations");
		// The list stays empty until onPostExecute binds the loaded places.
		new InitializeLocationsTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Only the row index is kept; setSelectionFromTop later puts that row at offset 0, so a
		// part-scrolled row ends up flush with the top.
		scrollPosition = lv.getFirstVisiblePosition();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is the {serverId, name} array from LocationsAdapter, so place[0] is the place's
		// server id.
		String[] place = (String[]) parent.getAdapter().getItem(position);

		Fragment f = new ExhibitorsListFragment();
		Bundle args = new Bundle();
		args.putString("locationId", place[0]);
		f.setArguments(args);
		addFragment(this, f);
	}

	private class InitializeLocationsTask extends AsyncTask<Void, Void, List<String[]>> {
		String allExhibitorsText;
		String browseByText;
		boolean launcherSelection = false;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			Bundle args = getArguments();
			// Only the presence of the key matters; its value is ignored.
			launcherSelection = args != null && args.containsKey("launcher");

			if (launcherSelection) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Locations", "Locations", CAPTION_CONTEXT));
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
			}

			// These metrics supply the "row" settings (separator, disclosure icon variable), the
			// "table" settings and the "item-container" padding used in onPostExecute.
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

			allExhibitorsText = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
			browseByText = SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", CAPTION_CONTEXT);

			// Each entry is {places.serverId, places.name}.
			List<String[]> places = new ArrayList<String[]>();
			try {
				// DISTINCT lists a place only once, even when several exhibitor assignments point
				// at its booths. For example, two booths in one hall each assigned to an exhibitor
				// still give one row for that hall. Booths without an exhibitor assignment add
				// nothing, and rows are sorted by sortText, then by name without regard to case.
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT places.serverId, places.name FROM booths " +
						"INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId " +
						"INNER JOIN places ON places.serverId = booths.placeId " +
						"WHERE boothAssignments.assignedId IS NOT NULL AND boothAssignments.assignedType = 'exhibitor' " +
						"ORDER BY places.sortText, upper(places.name)", null);
				while (c.moveToNext()) {
					places.add(new String[] {c.getString(0), c.getString(1)});
				}
			} catch (Exception ex) {
				// On failure the rows read so far are still returned, which may be none; the
				// header rows still work in that case.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return places;
		}

		@Override
		public void onPostExecute(List<String[]> places) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new LocationsAdapter(places));
			lv.setOnItemClickListener(ExhibitorLocationsFragment.this);
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
			}

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));

			LinearLayout allExhibitors = (LinearLayout) findViewById(R.id.allExhibitorsButton);
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);

			// The launcher already has an "All Exhibitors" row.
			if (launcherSelection) {
				// In the launcher case the "Browse by Location" header is hidden too, so only the
				// place rows are left.
				allExhibitors.setVisibility(View.GONE);
				groupsHeader.setVisibility(View.GONE);
			} else {
				allExhibitors.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the exhibitor list with no locationId argument, unlike a place
						// row.
						addFragment(ExhibitorLocationsFragment.this, new ExhibitorsListFragment());
					}
				});

				LinearLayout.LayoutParams layoutParams;
				// The existing params are cast to LinearLayout.LayoutParams, so these rows must
				// sit in a LinearLayout. Without params, the row is given full width and wrapped
				// height.
				if (allExhibitors.getLayoutParams() != null) {
					layoutParams = (LinearLayout.LayoutParams) allExhibitors.getLayoutParams();
				} else {
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				ListUtils.applyMenuLayout(activity, allExhibitors, layoutParams);
				((TextView) allExhibitors.findViewById(R.id.list_complex_title)).setText(allExhibitorsText);
				imageLoader.displayImage(disclosureIconPath, (ImageView) allExhibitors.findViewById(R.id.arrow), imageDisplayOptions);

				if (groupsHeader.getLayoutParams() != null) {
					layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
				} else {
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
				((TextView) groupsHeader.findViewById(R.id.list_header_title)).setText(browseByText);

				int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
				JSONObject container = menuMetrics.optJSONObject("item-container");
				JSONObject padding = container != null ? container.optJSONObject("padding") : null;
				if (padding != null) {
					// Missing left or right values count as 0. For example, padding {left:12,
					// right:12} with a vertical margin of 8 gives margins of 12, 8, 12, 8. Without
					// a padding object, the params keep their existing margins.
					layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
				}
				groupsHeader.setLayoutParams(layoutParams);
			}

			// Closes the dialog opened in onPreExecute once the list and the header rows are set
			// up.
			dismissProgressDialog();
			helpManager.trigger("ch_tmpl_exhibitors_menu");
		}
	}

	/**
	 * Keeps the task's list by reference; each row's id is simply its position.
	 */
	private class LocationsAdapter extends BaseAdapter {
		List<String[]> places;

		public LocationsAdapter(List<String[]> places) {
			this.places = places;
		}

		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Object getItem(int position) {
			return places.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			if (view == null) {
				view = ListUtils.getMenuLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				// The disclosure icon is the same for every row, so it is only loaded when a row
				// view is first created; recycled rows keep it.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			// Index 1 is the place name; only the title changes when a row is reused.
			holder.listTitle.setText(places.get(position)[1]);
			return view;
		}
	}
}
