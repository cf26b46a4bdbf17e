package com.talnora.android.followme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each under a header row with its title. A section with an
 * empty title, or with no rows, gets no header. Header rows are not clickable, and getItem returns
 * their title, so callers can tell them from the sections' own items.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private Context ctx;
	private List<String> titles = new ArrayList<String>();
	private List<Adapter> sections = new ArrayList<Adapter>();
	private int highlightSection = -1;
	private int highlightColor;
	private ColorStateList headerColors;

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	/**
	 * Draws the header of the section at sectionIndex (in the order added) in color.
	 */
	public void setHighlightSection(int sectionIndex, int color) {
		highlightSection = sectionIndex;
		highlightColor = color;
		notifyDataSetChanged();
	}

	private boolean hasHeader(int section) {
		String title = titles.get(section);
		return title != null && title.length() > 0 && sections.get(section).getCount() > 0;
	}

	/**
	 * Which section holds position, and the row within it: -1 for the section's header. Returns
	 * null past the end.
	 */
	private int[] locate(int position) {
		for (int section = 0; section < sections.size(); section++) {
			if (hasHeader(section)) {
				if (position == 0) {
					return new int[] { section, -1 };
				}
				position--;
			}
			int count = sections.get(section).getCount();
			if (position < count) {
				return new int[] { section, position };
			}
			position -= count;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (int section = 0; section < sections.size(); section++) {
			total += sections.get(section).getCount() + (hasHeader(section) ? 1 : 0);
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		if (at == null) {
			return null;
		}
		return at[1] < 0 ? titles.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		if (at == null || at[1] < 0) {
			return position;
		}
		return sections.get(at[0]).getItemId(at[1]);
	}

	/**
	 * Headers take type 0; each section's own view types follow, offset past those of the
	 * sections before it.
	 */
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at == null || at[1] < 0) {
			return TYPE_HEADER;
		}
		int type = sections.get(at[0]).getItemViewType(at[1]);
		if (type == IGNORE_ITEM_VIEW_TYPE) {
			return type;
		}
		int offset = 1;
		for (int section = 0; section < at[0]; section++) {
			offset += sections.get(section).getViewTypeCount();
		}
		return offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		if (at == null || at[1] < 0) {
			return false;
		}
		Adapter adapter = sections.get(at[0]);
		return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0) {
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}

		TextView header = (TextView) convertView;
		if (header == null) {
			header = new TextView(ctx);
			int padding = Utils.dpToPx(ctx, 4);
			header.setPadding(padding * 3, padding, padding * 3, padding);
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setBackground(ListUtils.getListSeparatorImage(ctx));
			if (headerColors == null) {
				headerColors = header.getTextColors();
			}
		}
		header.setText(titles.get(at[0]));
		if (at[0] == highlightSection) {
			header.setTextColor(highlightColor);
		} else {
			header.setTextColor(headerColors);
		}
		return header;
	}
}
