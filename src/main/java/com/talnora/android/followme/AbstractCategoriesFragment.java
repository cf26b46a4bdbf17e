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
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Menu of the distinct abstract categories, optionally scoped to one abstract "type", with an
 * "All" row above it. With a "category" argument it lists that category's subcategories instead.
 * A category with subcategories opens a second level of this fragment; any other row opens
 * AbstractsListFragment with "type", "category" and "subcategory".
 */
public class AbstractCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "AbstractCategoriesFragment";
	static final String CAPTION_CONTEXT = "Abstracts";

	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	JSONObject menuMetrics;
	JSONObject rowMetrics;

	String type;
	String category;
	int scrollPosition = 0;

	public AbstractCategoriesFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Abstract Categories");
		Bundle args = getArguments();
		if (args != null) {
			type = args.getString("type");
			category = args.getString("category");
		}

		new InitializeMenuTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	/**
	 * Runs in doInBackground. Categories at the first level, subcategories of "category" at the
	 * second, both restricted to "type" when one is given.
	 */
	protected List<String> loadValues() {
		String column = (category == null) ? "category" : "subCategory";
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("SELECT DISTINCT " + column + " FROM abstracts WHERE " + column + " IS NOT NULL AND length(" + column + ") > 0");
		if (category != null) {
			sql.append(" AND category = ?");
			params.add(category);
		}
		if (type != null) {
			sql.append(" AND type = ?");
			params.add(type);
		}
		sql.append(" ORDER BY upper(" + column + ")");
		return queryValues(sql.toString(), params.toArray(new String[params.size()]));
	}

	protected List<String> queryValues(String sql, String[] params) {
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

	protected String getTitle() {
		if (category != null) {
			return category;
		}
		if (type != null) {
			return type;
		}
		return SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT);
	}

	protected String getBrowseText() {
		if (category != null) {
			return SyncEngine.localizeString(activity, "Browse by Subcategory", "Browse by Subcategory", CAPTION_CONTEXT);
		}
		return SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", CAPTION_CONTEXT);
	}

	/**
	 * Arguments of the list opened by the "All" row: everything at this level.
	 */
	protected Bundle getAllArguments() {
		Bundle args = new Bundle();
		if (type != null) {
			args.putString("type", type);
		}
		if (category != null) {
			args.putString("category", category);
		}
		return args;
	}

	protected void openValue(String value) {
		TimedFragment f;
		Bundle args = getAllArguments();
		if (category != null) {
			args.putString("subcategory", value);
			f = new AbstractsListFragment();
		} else {
			args.putString("category", value);
			List<String> params = new ArrayList<String>();
			params.add(value);
			String sql = "SELECT serverId FROM abstracts WHERE category = ? AND subCategory IS NOT NULL AND length(subCategory) > 0";
			if (type != null) {
				sql += " AND type = ?";
				params.add(type);
			}
			if (FMDatabase.queryHasResults(activity, sql + " LIMIT 1", params.toArray(new String[params.size()]))) {
				f = new AbstractCategoriesFragment();
			} else {
				f = new AbstractsListFragment();
			}
		}
		f.setArguments(args);
		addFragment(this, f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openValue((String) parent.getAdapter().getItem(position));
	}

	@Override
	public void onClick(View view) {
		TimedFragment f = new AbstractsListFragment();
		f.setArguments(getAllArguments());
		addFragment(this, f);
	}

	private class InitializeMenuTask extends AsyncTask<Void, Void, List<String>> {
		String title;
		String allString;
		String browseString;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			title = getTitle();
			setActionBarTitle(title);
			allString = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT);
			browseString = getBrowseText();

			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

			return loadValues();
		}

		@Override
		public void onPostExecute(List<String> values) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new ValuesAdapter(values));
			lv.setOnItemClickListener(AbstractCategoriesFragment.this);
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams layoutParams;
			if (all.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, all, layoutParams);
			((TextView) all.findViewById(R.id.list_complex_title)).setText(allString);
			all.setOnClickListener(AbstractCategoriesFragment.this);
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
				layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			}
			groupsHeader.setLayoutParams(layoutParams);
			((TextView) parentView.findViewById(R.id.list_header_title)).setText(browseString);

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			dismissProgressDialog();
		}
	}

	private class ValuesAdapter extends BaseAdapter {
		List<String> values;

		public ValuesAdapter(List<String> values) {
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Object getItem(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = ListUtils.getMenuLayout(activity);
				imageLoader.displayImage(disclosureIconPath, (ImageView) v.findViewById(R.id.arrow), imageDisplayOptions);
			}
			((TextView) v.findViewById(R.id.list_complex_title)).setText(values.get(position));
			return v;
		}
	}
}
