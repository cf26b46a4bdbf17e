package com.talnora.android.followme;

import android.os.Bundle;

import java.util.List;

/**
 * Menu of the distinct abstract types, with an "All" row that opens the unfiltered abstracts
 * list. A type whose abstracts have categories opens AbstractCategoriesFragment for that type,
 * any other type the abstracts list filtered by it (the "type" rule of handleAbstractsAction).
 */
public class AbstractTypesFragment extends AbstractCategoriesFragment {
	public static final String TAG = "AbstractTypesFragment";

	public AbstractTypesFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstract Types");
	}

	@Override
	protected List<String> loadRows() {
		return queryValues("SELECT DISTINCT type FROM abstracts WHERE type IS NOT NULL AND length(type) > 0 ORDER BY upper(type)", null);
	}

	@Override
	protected String getMenuTitle() {
		return SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT);
	}

	@Override
	protected String getBrowseText() {
		return SyncEngine.localizeString(activity, "Browse by Type", "Browse by Type", CAPTION_CONTEXT);
	}

	@Override
	protected Bundle getAllArguments() {
		return new Bundle();
	}

	@Override
	protected void openValue(String value) {
		TimedFragment f;
		if (FMDatabase.queryHasResults(activity, "SELECT serverId FROM abstracts WHERE category IS NOT NULL AND length(category) > 0 AND type = ? LIMIT 1", new String[] {value})) {
			f = new AbstractCategoriesFragment();
		} else {
			f = new AbstractsListFragment();
		}
		Bundle args = new Bundle();
		args.putString("type", value);
		f.setArguments(args);
		addFragment(this, f);
	}
}
