package com.talnora.android.followme;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list of rows: a row's item is the row itself, its id its position. Subclasses
 * make the row views.
 */
abstract class ListRowsAdapter<T> extends BaseAdapter {
	final List<T> rows;

	ListRowsAdapter(List<T> rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
