package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.iabevents.R;

import org.json.JSONObject;

import java.text.Collator;

/**
 * Inflates list rows, menu rows and search result rows, and styles them and the search bar, the
 * date picker and menus from the theme's metrics (SyncEngine.getListMetrics and getMenuMetrics,
 * "default"): table{background-color, padding, disclosure-icon-size}, row{background-color,
 * height, padding, separator{color, thickness}}, cell{primary-font, secondary-font} with fonts as
 * {size in points, color}, section-header{background-color, font}, item-container{padding} for
 * menus, and search{auto-start-length, auto-start-delay}. Padding values are used as pixels, as
 * the screens use them; separator thickness and icon sizes are dp.
 */
public class ListUtils {

	private static final String METRICS = "default";

	// Rows stay legible at small font scales and don't overflow at large ones.
	private static final float MIN_TEXT_SIZE_DP = 10;
	private static final float MAX_TEXT_SIZE_DP = 24;

	private static final int DEFAULT_SEARCH_AUTO_START_LENGTH = 3;
	private static final int DEFAULT_SEARCH_AUTO_START_DELAY = 500;

	private static final int[] TITLE_IDS = { R.id.list_complex_title, R.id.title, R.id.search_layout_title };
	private static final int[] CAPTION_IDS = { R.id.list_complex_caption, R.id.list_complex_location, R.id.list_timestamp,
			R.id.associated_object_button_title, R.id.caption, R.id.type, R.id.search_layout_caption };

	////////////////////////////////////////////////////////////
	// INFLATERS
	////////////////////////////////////////////////////////////

	/**
	 * The standard list row (R.layout.generic_list_row), styled from the list metrics.
	 */
	public static View getListLayout(Context ctx) {
		return getListLayout(ctx, R.layout.generic_list_row);
	}

	/**
	 * A list row of the given layout, styled from the list metrics.
	 */
	public static View getListLayout(Context ctx, int layoutRes) {
		View row = LayoutInflater.from(ctx).inflate(layoutRes, null);
		setListRowParams(ctx, row, SyncEngine.getListMetrics(ctx, METRICS));
		return row;
	}

	/**
	 * A menu row (title and disclosure arrow), styled from the menu metrics.
	 */
	public static View getMenuLayout(Context ctx) {
		JSONObject menuMetrics = SyncEngine.getMenuMetrics(ctx, METRICS);
		View row = LayoutInflater.from(ctx).inflate(R.layout.simplified_list_row, null);
		setListRowParams(ctx, row, menuMetrics);
		JSONObject padding = sub(sub(menuMetrics, "item-container"), "padding");
		if (padding != null) {
			row.setPadding(padding.optInt("left"), row.getPaddingTop(), padding.optInt("right"), row.getPaddingBottom());
		}
		return row;
	}

	/**
	 * convertView, or else a new standard list row with its button hidden, its caption shown and
	 * a ListViewHolder (title, caption, arrow) as its tag.
	 */
	static View getListRow(Context ctx, View convertView) {
		if (convertView != null) {
			return convertView;
		}
		View row = getListLayout(ctx);
		ListViewHolder holder = new ListViewHolder();
		holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
		holder.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);
		holder.listCaption.setVisibility(View.VISIBLE);
		holder.arrow = (ImageView) row.findViewById(R.id.arrow);
		row.findViewById(R.id.button).setVisibility(View.GONE);
		row.setTag(holder);
		return row;
	}

	/**
	 * Puts a new adapter in parentView's list (android.R.id.list), keeping its scroll position, and
	 * emptyText in its empty view when the layout has one.
	 */
	static void setListAdapter(View parentView, ListAdapter adapter, AdapterView.OnItemClickListener listener, String emptyText) {
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		int position = lv.getFirstVisiblePosition();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(listener);
		lv.setSelectionFromTop(position, 0);

		TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
		if (empty != null) {
			empty.setText(emptyText);
			lv.setEmptyView(empty);
		}
	}

	/**
	 * A search result row (type, title, caption, arrow), styled from the list metrics.
	 */
	public static View getSearchResultLayout(Context ctx) {
		return getListLayout(ctx, R.layout.search_result_row);
	}

	private static void setListRowParams(Context ctx, View row, JSONObject metrics) {
		JSONObject rowMetrics = sub(metrics, "row");
		int height = (rowMetrics != null) ? rowMetrics.optInt("height", 0) : 0;
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				height > 0 ? Utils.dpToPx(ctx, height) : ViewGroup.LayoutParams.WRAP_CONTENT));
		styleRow(ctx, row, metrics);
	}

	/**
	 * Row background and padding, title and caption fonts, and the disclosure arrow size.
	 */
	private static void styleRow(Context ctx, View row, JSONObject metrics) {
		JSONObject rowMetrics = sub(metrics, "row");
		JSONObject cell = sub(metrics, "cell");
		JSONObject table = sub(metrics, "table");

		setBackground(row, rowMetrics);
		JSONObject padding = sub(rowMetrics, "padding");
		if (padding != null) {
			row.setPadding(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}

		for (int id : TITLE_IDS) {
			View v = row.findViewById(id);
			if (v instanceof TextView) {
				applyFont(ctx, (TextView) v, sub(cell, "primary-font"));
				((TextView) v).setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		for (int id : CAPTION_IDS) {
			View v = row.findViewById(id);
			if (v instanceof TextView) {
				applyFont(ctx, (TextView) v, sub(cell, "secondary-font"));
			}
		}

		View arrow = row.findViewById(R.id.arrow);
		if (arrow != null && arrow.getLayoutParams() != null) {
			int size = Utils.dpToPx(ctx, (table != null) ? table.optInt("disclosure-icon-size", 16) : 16);
			ViewGroup.LayoutParams params = arrow.getLayoutParams();
			params.width = size;
			params.height = size;
			arrow.setLayoutParams(params);
		}
	}

	////////////////////////////////////////////////////////////
	// IMAGE OPTIONS
	////////////////////////////////////////////////////////////

	public static DisplayImageOptions getListDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	/**
	 * resId stands in while loading, for a missing address and when loading fails.
	 */
	public static DisplayImageOptions getListDisplayImageOptions(int resId) {
		return getListDisplayImageOptions(resId, resId);
	}

	/**
	 * stubRes stands in while loading; failRes for a missing address and when loading fails.
	 */
	public static DisplayImageOptions getListDisplayImageOptions(int stubRes, int failRes) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(stubRes)
				.showImageForEmptyUri(failRes)
				.showImageOnFail(failRes)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	////////////////////////////////////////////////////////////
	// STYLING
	////////////////////////////////////////////////////////////

	/**
	 * Keeps the text size between MIN_TEXT_SIZE_DP and MAX_TEXT_SIZE_DP.
	 */
	public static void enforceTextSizeLimits(Context ctx, TextView textView) {
		if (textView == null) {
			return;
		}
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_TEXT_SIZE_DP, ctx.getResources().getDisplayMetrics());
		float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_TEXT_SIZE_DP, ctx.getResources().getDisplayMetrics());
		float size = textView.getTextSize();
		if (size < min) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
		} else if (size > max) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
		}
	}

	/**
	 * Shows the title on at most lines lines, ending in an ellipsis. A title of several lines lets
	 * the row grow to fit it.
	 */
	public static void setMaxLinesParams(View row, TextView textView, int lines) {
		if (lines <= 1) {
			textView.setSingleLine(true);
		} else {
			textView.setSingleLine(false);
			textView.setMaxLines(lines);
			ViewGroup.LayoutParams params = (row != null) ? row.getLayoutParams() : null;
			if (params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				row.setLayoutParams(params);
			}
		}
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * A row title in the list's primary font, on one line ending in an ellipsis.
	 */
	public static void setTitleViewParams(TextView title) {
		Context ctx = title.getContext();
		applyFont(ctx, title, sub(sub(SyncEngine.getListMetrics(ctx, METRICS), "cell"), "primary-font"));
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * A menu button row (such as "All Exhibitors") styled as a menu row, with the item-container's
	 * side padding and the menu's vertical margin around it.
	 */
	public static void applyMenuLayout(Context ctx, View menuItem, LinearLayout.LayoutParams params) {
		JSONObject menuMetrics = SyncEngine.getMenuMetrics(ctx, METRICS);
		styleRow(ctx, menuItem, menuMetrics);
		JSONObject padding = sub(sub(menuMetrics, "item-container"), "padding");
		int vertical = getVerticalMenuMargins(ctx);
		params.setMargins(padding != null ? padding.optInt("left") : 0, vertical, padding != null ? padding.optInt("right") : 0, vertical);
		menuItem.setLayoutParams(params);
	}

	/**
	 * The "Browse by" header of a menu, in the menu's section-header style. The caller sets the
	 * margins afterwards.
	 */
	public static void applyMenuHeaderLayout(Context ctx, RelativeLayout header, LinearLayout.LayoutParams params) {
		JSONObject sectionHeader = sub(SyncEngine.getMenuMetrics(ctx, METRICS), "section-header");
		setBackground(header, sectionHeader);
		View title = header.findViewById(R.id.list_header_title);
		if (title instanceof TextView) {
			applyFont(ctx, (TextView) title, sub(sectionHeader, "font"));
		}
		header.setLayoutParams(params);
	}

	/**
	 * The menu list's background and padding from its table metrics.
	 */
	public static void applyMenuMetrics(Context ctx, ListView listView, JSONObject tableMetrics) {
		if (tableMetrics == null) {
			return;
		}
		setBackground(listView, tableMetrics);
		JSONObject padding = tableMetrics.optJSONObject("padding");
		if (padding != null) {
			listView.setPadding(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}
	}

	/**
	 * The divider between menu rows: the row separator's colour, its thickness in dp.
	 */
	public static void setMenuRowSeparator(Context ctx, ListView listView, JSONObject rowMetrics) {
		JSONObject separator = sub(rowMetrics, "separator");
		if (separator == null) {
			return;
		}
		Integer color = getColorFromHex(separator.optString("color"));
		if (color != null) {
			listView.setDivider(new ColorDrawable(color));
			listView.setDividerHeight(Utils.dpToPx(ctx, separator.optInt("thickness")));
		}
	}

	/**
	 * The search bar in the list table's background, with its padding.
	 */
	public static void applySearchBarMetrics(Context ctx, LinearLayout searchBar) {
		if (searchBar == null) {
			return;
		}
		JSONObject table = sub(SyncEngine.getListMetrics(ctx, METRICS), "table");
		setBackground(searchBar, table);
		JSONObject padding = sub(table, "padding");
		if (padding != null) {
			searchBar.setPadding(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}
	}

	/**
	 * The "search everything" row above a list, styled as a list row.
	 */
	public static void applySearchLayoutMetrics(Context ctx, RelativeLayout searchLayout, LinearLayout.LayoutParams params) {
		styleRow(ctx, searchLayout, SyncEngine.getListMetrics(ctx, METRICS));
		searchLayout.setLayoutParams(params);
	}

	/**
	 * The day picker bar (arrows and date) in the list's section-header style, inset like the
	 * list.
	 */
	public static void applyDatePickerMetrics(Context ctx, RelativeLayout dateLayout, LinearLayout.LayoutParams params) {
		JSONObject listMetrics = SyncEngine.getListMetrics(ctx, METRICS);
		JSONObject sectionHeader = sub(listMetrics, "section-header");
		setBackground(dateLayout, sectionHeader);
		View dateText = dateLayout.findViewById(R.id.dateText);
		if (dateText instanceof TextView) {
			applyFont(ctx, (TextView) dateText, sub(sectionHeader, "font"));
		}
		JSONObject padding = sub(sub(listMetrics, "table"), "padding");
		if (padding != null) {
			params.setMargins(padding.optInt("left"), params.topMargin, padding.optInt("right"), params.bottomMargin);
		}
		dateLayout.setLayoutParams(params);
	}

	////////////////////////////////////////////////////////////
	// VALUES
	////////////////////////////////////////////////////////////

	/**
	 * The top padding of the menu table, used above and below menu buttons and headers.
	 */
	public static int getVerticalMenuMargins(Context ctx) {
		JSONObject padding = sub(sub(SyncEngine.getMenuMetrics(ctx, METRICS), "table"), "padding");
		return (padding != null) ? padding.optInt("top") : 0;
	}

	/**
	 * How many characters start a search while typing.
	 */
	public static int getSearchAutoStartLength(Context ctx) {
		JSONObject search = sub(SyncEngine.getListMetrics(ctx, METRICS), "search");
		return (search != null) ? search.optInt("auto-start-length", DEFAULT_SEARCH_AUTO_START_LENGTH) : DEFAULT_SEARCH_AUTO_START_LENGTH;
	}

	/**
	 * Milliseconds of quiet typing before a search starts.
	 */
	public static int getSearchAutoStartDelay(Context ctx) {
		JSONObject search = sub(SyncEngine.getListMetrics(ctx, METRICS), "search");
		return (search != null) ? search.optInt("auto-start-delay", DEFAULT_SEARCH_AUTO_START_DELAY) : DEFAULT_SEARCH_AUTO_START_DELAY;
	}

	/**
	 * The list row separator as a drawable, or null when the theme has none.
	 */
	public static Drawable getListSeparatorImage(Context ctx) {
		JSONObject separator = sub(sub(SyncEngine.getListMetrics(ctx, METRICS), "row"), "separator");
		Integer color = (separator != null) ? getColorFromHex(separator.optString("color")) : null;
		return (color != null) ? new ColorDrawable(color) : null;
	}

	/**
	 * "#RRGGBB", "#AARRGGBB" (also without "#") or a colour name, as a colour; null when it is not
	 * one.
	 */
	public static Integer getColorFromHex(String hex) {
		if (hex == null) {
			return null;
		}
		hex = hex.trim();
		if (hex.length() == 0) {
			return null;
		}
		if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
			hex = "#" + hex;
		}
		try {
			return Color.parseColor(hex);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Orders sort texts by the rules of the device language.
	 */
	public static Collator getCollator() {
		return Collator.getInstance();
	}

	////////////////////////////////////////////////////////////
	// HELPERS
	////////////////////////////////////////////////////////////

	private static JSONObject sub(JSONObject metrics, String key) {
		return (metrics != null) ? metrics.optJSONObject(key) : null;
	}

	private static void setBackground(View view, JSONObject metrics) {
		Integer color = (metrics != null) ? getColorFromHex(metrics.optString("background-color")) : null;
		if (color != null) {
			view.setBackgroundColor(color);
		}
	}

	private static void applyFont(Context ctx, TextView textView, JSONObject font) {
		if (font == null) {
			return;
		}
		if (font.optInt("size") > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, font.optInt("size")));
		}
		Integer color = getColorFromHex(font.optString("color"));
		if (color != null) {
			textView.setTextColor(color);
		}
	}
}
