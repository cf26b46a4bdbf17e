/*
 * Supplies MenuListFragment with its title, its "All" and browse captions and rows from an SQL
 * query, all localized under the "People" context; onActivityCreated sets the timed action and
 * then calls loadMenu.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * Menu of the distinct people groups with an "All" row above it. The "All" row opens the
 * unfiltered people list, and tapping a group opens the list filtered by its "groupName".
 */
public class PeopleGroupsFragment extends MenuListFragment<String> {
	public static final String TAG = "PeopleGroupsFragment";
	private static final String CAPTION_CONTEXT = "People";

	public PeopleGroupsFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("People Groups");
		loadMenu();
	}

	@Override
	protected String getMenuTitle() {
		return SyncEngine.localizeString(activity, "People", "People", CAPTION_CONTEXT);
	}

	@Override
	protected String getAllText() {
		return SyncEngine.localizeString(activity, "All %%People%%", "All %%People%%", CAPTION_CONTEXT);
	}

	@Override
	protected String getBrowseText() {
		return SyncEngine.localizeString(activity, "Browse by Group", "Browse by Group", CAPTION_CONTEXT);
	}

	@Override
	protected List<String> loadRows() {
		// Returns each non-null, non-empty group name once, skipping deleted rows and sorting
		// case-insensitively: "beta", "Alpha", "beta" gives Alpha, beta. The null second argument
		// means no bind arguments.
		return queryValues("SELECT DISTINCT groupName FROM personGroups WHERE groupName IS NOT NULL AND length(groupName) > 0 AND deleted <> 1 ORDER BY upper(groupName)", null);
	}

	@Override
	protected String getRowTitle(String row) {
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TimedFragment f = new PeopleListFragment();
		Bundle args = new Bundle();
		// The name is read from the adapter at the clicked position, so the cast relies on the
		// adapter's items being group-name strings.
		args.putString("groupName", (String) parent.getAdapter().getItem(position));
		f.setArguments(args);
		addFragment(this, f);
	}

	@Override
	public void onClick(View view) {
		// Passes no arguments, so the list gets no groupName filter.
		addFragment(this, new PeopleListFragment());
	}
}
