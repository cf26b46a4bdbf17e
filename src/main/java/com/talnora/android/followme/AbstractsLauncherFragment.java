/*
 * Shows a three-row menu from a background task. While a progress dialog is up, the task prepares
 * the strings, the disclosure icon path and the image loader, and the rows are wired up once it
 * finishes. The rows of the reused layout are found by id, and a tap on any of them pushes a new
 * fragment through addFragment. By those ids, allCategoriesButton leads to types,
 * allLocationsButton to categories and the remaining row to the full list.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

/**
 * Abstracts entry menu with three rows: all abstracts, browse by type and browse by category.
 * handleAbstractsAction chooses it when abstracts have both types and categories.
 */
public class AbstractsLauncherFragment extends TimedFragment {
	public static final String TAG = "AbstractsLauncherFragment";
	public static final String CAPTION_CONTEXT = "Abstracts";
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;

	/**
	 * Localized row titles are filled in doInBackground and read in onPostExecute, so setupRow
	 * only has them after the task has run.
	 */
	private String allAbstractsString;
	private String allTypesString;
	private String allCategoriesString;

	public AbstractsLauncherFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The exhibitor launcher layout holds the same three menu rows.
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_launcher);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstracts Menu");
		// Rows get their titles, icons and click handlers only when this task completes.
		new InitializeLauncherTask().execute();
	}

	private class InitializeLauncherTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));

			// The "row" object of the default menu metrics names the theme variable that holds the
			// disclosure icon.
			JSONObject rowMetrics = SyncEngine.getMenuMetrics(activity, "default").optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			// Sets up the shared ImageLoader with the default configuration before setupRow calls
			// displayImage.
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

			allAbstractsString = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT);
			allTypesString = SyncEngine.localizeString(activity, "Browse by Type", "Browse by Type", CAPTION_CONTEXT);
			allCategoriesString = SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", CAPTION_CONTEXT);
			return null;
		}

		@Override
		public void onPostExecute(Void nothing) {
			// setupRow picks each row's target fragment from the same id it is given here.
			setupRow(R.id.allExhibitorsButton, allAbstractsString);
			setupRow(R.id.allCategoriesButton, allTypesString);
			setupRow(R.id.allLocationsButton, allCategoriesString);

			dismissProgressDialog();
		}
	}

	/**
	 * Styles one menu row and sets its title and disclosure icon. A tap opens a new instance of the
	 * row's screen.
	 */
	private void setupRow(final int rowId, String text) {
		LinearLayout row = (LinearLayout) parentView.findViewById(rowId);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new fragment without arguments is made for each tap, so types and categories
				// open at their first level and the list is unfiltered.
				TimedFragment fragment;
				if (rowId == R.id.allCategoriesButton) {
					fragment = new AbstractTypesFragment();
				} else if (rowId == R.id.allLocationsButton) {
					fragment = new AbstractCategoriesFragment();
				} else {
					fragment = new AbstractsListFragment();
				}
				addFragment(AbstractsLauncherFragment.this, fragment);
			}
		});

		// Keeps the layout params the inflated row already has; otherwise it uses full width and
		// wrapped height. applyMenuLayout then styles the row with them.
		LinearLayout.LayoutParams params;
		if (row.getLayoutParams() != null) {
			params = (LinearLayout.LayoutParams) row.getLayoutParams();
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		ListUtils.applyMenuLayout(activity, row, params);

		((TextView) row.findViewById(R.id.list_complex_title)).setText(text);
		imageLoader.displayImage(disclosureIconPath, (ImageView) row.findViewById(R.id.arrow), imageDisplayOptions);
	}
}
