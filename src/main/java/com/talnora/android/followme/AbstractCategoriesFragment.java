package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of the distinct abstract categories, optionally scoped to one abstract "type", with an
 * "All" row above it. With a "category" argument it lists that category's subcategories instead.
 * A category with subcategories opens a second level of this fragment; any other row opens
 * AbstractsListFragment with "type", "category" and "subcategory".
 */
public class AbstractCategoriesFragment extends MenuListFragment<String> {
	public static final String TAG = "AbstractCategoriesFragment";
	static final String CAPTION_CONTEXT = "Abstracts";

	String type;
	String category;

	public AbstractCategoriesFragment() {
		super();
		fragmentTag = TAG;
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

		loadMenu();
	}

	/**
	 * Categories at the first level, subcategories of "category" at the second, both restricted to
	 * "type" when one is given.
	 */
	@Override
	protected List<String> loadRows() {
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

	@Override
	protected String getRowTitle(String row) {
		return row;
	}

	@Override
	protected String getMenuTitle() {
		if (category != null) {
			return category;
		}
		if (type != null) {
			return type;
		}
		return SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT);
	}

	@Override
	protected String getAllText() {
		return SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT);
	}

	@Override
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
}
