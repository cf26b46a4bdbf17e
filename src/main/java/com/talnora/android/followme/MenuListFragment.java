/*
 * Base class for menu screens: subclasses supply the texts and rows, and this class loads and
 * draws them. Nothing in this class calls loadMenu, so a subclass has to start it.
 * InitializeMenuTask calls the abstract hooks, the menu metrics and the image loader setup on a
 * background thread. Its onPostExecute then binds MenuRowsAdapter, styles the "All" row and the
 * header, and restores the scroll position. imageLoader, imageDisplayOptions, disclosureIconPath,
 * menuMetrics and rowMetrics are set by that task and read by the adapter. scrollPosition is
 * written by onPause and consumed by the next load.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * A menu screen (R.layout.menu_layout): an "All" row and a "Browse by" header above a list of menu
 * rows with disclosure arrows, styled from the menu metrics. loadMenu() loads the texts and the
 * rows in the background and shows them. Subclasses handle the taps: onClick for the "All" row,
 * onItemClick for a row of the list, whose item is the row.
 */
abstract class MenuListFragment<T> extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * These fields stay null until InitializeMenuTask's doInBackground has run, so the adapter
	 * must not be used before then.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	/**
	 * Index of the first visible row, saved on pause and applied once by the next load.
	 */
	int scrollPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Saved here so that a reload after returning to the screen scrolls back to where the user
		// was.
		scrollPosition = lv.getFirstVisiblePosition();
	}

	/**
	 * The action bar title. This and the next three run in doInBackground.
	 */
	protected abstract String getMenuTitle();

	/**
	 * The text of the "All" row.
	 */
	protected abstract String getAllText();

	/**
	 * The text of the header above the list.
	 */
	protected abstract String getBrowseText();

	/**
	 * The rows the list shows. This runs in the background, and an exception from it yields an
	 * empty list instead of failing the load.
	 */
	protected abstract List<T> loadRows();

	/**
	 * The text a row shows.
	 */
	protected abstract String getRowTitle(T row);

	protected void loadMenu() {
		new InitializeMenuTask().execute();
	}

	/**
	 * The first column of each result row.
	 */
	protected List<String> queryValues(String sql, String[] params) {
		// On failure, the values read up to that point are returned, possibly an empty list.
		List<String> values = new ArrayList<String>();
		try {
			QueryResults c = FMDatabase.getDatabase(activity).rawQuery(sql, params);
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		return values;
	}

	private class InitializeMenuTask extends AsyncTask<Void, Void, List<T>> {
		String allString;
		String browseString;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<T> doInBackground(Void... params) {
			setActionBarTitle(getMenuTitle());
			allString = getAllText();
			browseString = getBrowseText();

			// The "default" metrics supply both the row styling used here and the item-container
			// padding applied to the header in onPostExecute.
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			// The loader is configured again on every load, using the default configuration for
			// this activity.
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			// The theme variable named in the row metrics is resolved to the arrow icon's URL.
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

			try {
				return loadRows();
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				return new ArrayList<T>();
			}
		}

		@Override
		public void onPostExecute(List<T> rows) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new MenuRowsAdapter(rows));
			lv.setOnItemClickListener(MenuListFragment.this);
			// Restored only when a position was saved. It is then reset so that a later load with
			// no pause in between starts at the top.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams layoutParams;
			// Keeps the view's existing layout params when it has them. Otherwise it uses full
			// width and wrapped height.
			if (all.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, all, layoutParams);
			((TextView) all.findViewById(R.id.list_complex_title)).setText(allString);
			all.setOnClickListener(MenuListFragment.this);
			imageLoader.displayImage(disclosureIconPath, (ImageView) all.findViewById(R.id.arrow), imageDisplayOptions);

			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			if (groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			JSONObject container = menuMetrics.optJSONObject("item-container");
			JSONObject padding = container != null ? container.optJSONObject("padding") : null;
			if (padding != null) {
				// Horizontal margins come from the item-container padding and vertical ones from
				// the menu margins. Without a padding object, the params keep what
				// applyMenuHeaderLayout gave them.
				layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			}
			groupsHeader.setLayoutParams(layoutParams);
			((TextView) parentView.findViewById(R.id.list_header_title)).setText(browseString);

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			dismissProgressDialog();
		}
	}

	private class MenuRowsAdapter extends ListRowsAdapter<T> {
		MenuRowsAdapter(List<T> rows) {
			super(rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// The arrow image is loaded only for a freshly inflated row, and recycled rows keep
			// theirs. The title is set on every call.
			if (v == null) {
				v = ListUtils.getMenuLayout(activity);
				imageLoader.displayImage(disclosureIconPath, (ImageView) v.findViewById(R.id.arrow), imageDisplayOptions);
			}
			((TextView) v.findViewById(R.id.list_complex_title)).setText(getRowTitle(rows.get(position)));
			return v;
		}
	}
}
