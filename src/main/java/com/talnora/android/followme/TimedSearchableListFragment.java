package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;

import java.text.Normalizer;

import org.json.JSONObject;

/**
 * Base of the list screens with a search box (R.layout.generic_list_with_search): a debounced
 * search that calls filterList, the "search across all data" row that opens the app-wide search,
 * sectioned lists, pull to refresh and the "invalidateList" broadcast.
 */
public abstract class TimedSearchableListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {

	EditText etSearchText;
	ImageView searchHelp;
	ProgressBar searchProgress;
	TextView searchCancel;
	RelativeLayout searchLayout;
	SwipeRefreshLayout swipeView;

	int scrollPosition = 0;
	String currentSection;
	String previousSection;

	Drawable listPopoutMenuIcon;
	boolean listInvalidated = false;
	boolean shouldNormalize = false;

	private String searchBoxHint;
	private String listType;
	private boolean ignoreTextChange = false;

	/**
	 * Filters the list by getFilterText().
	 */
	public abstract void filterList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
		View v = super.onCreateView(inflater, container, savedInstanceState, layoutRes);

		etSearchText = (EditText) v.findViewById(R.id.searchText);
		searchHelp = (ImageView) v.findViewById(R.id.search_help_button);
		searchProgress = (ProgressBar) v.findViewById(R.id.searchProgress);
		searchCancel = (TextView) v.findViewById(R.id.search_cancel_button);
		searchLayout = (RelativeLayout) v.findViewById(R.id.search_layout);
		swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshView);
		listPopoutMenuIcon = Utils.getActionBarDrawable(activity, R.drawable.funnel_small);

		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		// As in a ListFragment, the empty text shows while the list has no rows.
		((ListView) v.findViewById(android.R.id.list)).setEmptyView(v.findViewById(android.R.id.empty));

		// Pull to refresh is off until a list turns it on.
		swipeView.setOnRefreshListener(this);
		swipeView.setEnabled(false);

		// The Handler is made on the UI thread here, so the delayed search runs on that thread.
		etSearchText.addTextChangedListener(new TextWatcher() {
			Handler handler = new Handler();
			Runnable delayedAction = null;

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable e) {
				if (ignoreTextChange) {
					return;
				}
				// Empty text filters at once-delayed so the full list returns. Text shorter than
				// the auto-start length waits until it is submitted from the keyboard. Each edit
				// drops the pending search, so only the last one within the delay runs.
				int length = e.toString().length();
				if (length == 0 || length >= ListUtils.getSearchAutoStartLength(activity)) {
					if (delayedAction != null) {
						handler.removeCallbacks(delayedAction);
					}
					delayedAction = new Runnable() {
						public void run() {
							updateSearchLayout();
							filterList();
						}
					};
					handler.postDelayed(delayedAction, ListUtils.getSearchAutoStartDelay(activity));
				}
			}
		});
		return v;
	}

	/**
	 * Styles the search bar and the "search across all data" row from the list metrics and sets
	 * their texts and listeners.
	 */
	protected void initSearchUI(JSONObject listMetrics) {
		ListUtils.applySearchBarMetrics(activity, (LinearLayout) findViewById(R.id.search_bar));

		LinearLayout.LayoutParams layoutParams = searchLayout.getLayoutParams() != null ? (LinearLayout.LayoutParams) searchLayout.getLayoutParams() : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		JSONObject tableMetrics = listMetrics != null ? listMetrics.optJSONObject("table") : null;
		JSONObject padding = tableMetrics != null ? tableMetrics.optJSONObject("padding") : null;
		if (padding != null) {
			layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
		}
		ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);

		String title = getTimedAction() != null ? SyncEngine.localizeString(activity, getTimedAction()) : "";
		((TextView) searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + title);
		((TextView) searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));
		etSearchText.setHint(searchBoxHint != null ? searchBoxHint : SyncEngine.localizeString(activity, "Search") + " " + title);

		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filterText = getFilterText();
				if (filterText != null && filterText.length() > 0) {
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText)), TimedSearchableListFragment.this);
				}
			}
		});

		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					updateSearchLayout();
					filterList();
					return true;
				}
				return false;
			}
		});

		searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		searchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSearch();
			}
		});
	}

	/**
	 * The hint of the search box, as given. May be called from a background thread.
	 */
	public void setSearchBoxHint(String hint) {
		searchBoxHint = hint;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (etSearchText != null) {
						etSearchText.setHint(searchBoxHint);
					}
				}
			});
		}
	}

	/**
	 * Empties the search box without starting a search.
	 */
	public void resetSearchText() {
		ignoreTextChange = true;
		etSearchText.setText("");
		ignoreTextChange = false;
		updateSearchLayout();
	}

	public String getFilterText() {
		return etSearchText != null ? etSearchText.getText().toString() : null;
	}

	public void hideSearchUI() {
		findViewById(R.id.search_bar).setVisibility(View.GONE);
		findViewById(R.id.searchbar_separator).setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
	}

	/**
	 * Stops showing a search in progress; subclasses also stop their search task.
	 */
	public void cancelSearch() {
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
	}

	/**
	 * The row that searches all data shows while there is search text, if global search is on.
	 */
	private void updateSearchLayout() {
		String filterText = getFilterText();
		boolean show = filterText != null && filterText.length() > 0 && SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/* List */

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
		updateEmptyTextView(adapter);
	}

	public void setEmptyText(String text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}

	/**
	 * Shows the empty text when the adapter has no rows.
	 */
	public void updateEmptyTextView(ListAdapter adapter) {
		findViewById(android.R.id.empty).setVisibility(adapter == null || adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/* Sections: set currentSection for each row, check isListItemInNewSection, close the section
	 * with getSectionTitle, then set previousSection = currentSection. */

	public void resetPreviousSection() {
		previousSection = null;
		currentSection = null;
	}

	public boolean isListItemInNewSection() {
		return previousSection != null && !previousSection.equals(currentSection);
	}

	/**
	 * The title of the section being closed; with shouldNormalize, accents are dropped and the
	 * letter is upper case (so "é" and "E" share a section title).
	 */
	public String getSectionTitle() {
		if (shouldNormalize && previousSection != null) {
			return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
		}
		return previousSection;
	}

	/**
	 * Marks the list for a rebuild when an "invalidateList" broadcast names this list type.
	 */
	public void setupBroadcastListener(String type) {
		listType = type;
		LocalBroadcastManager.getInstance(activity).registerReceiver(invalidateReceiver, new IntentFilter("invalidateList"));
	}

	private BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listType != null && listType.equals(intent.getStringExtra("list"))) {
				listInvalidated = true;
			}
		}
	};

	@Override
	public void onDestroy() {
		if (listType != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(invalidateReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Pull to refresh; lists that turn it on override this.
	 */
	@Override
	public void onRefresh() {
		swipeView.setRefreshing(false);
	}

	/**
	 * Turns the icon into an overflow button: a tap opens a popup with the items.
	 */
	public ImageView getBaseOverflowMenu(final ImageView icon, String[] items, final AdapterView.OnItemClickListener listener) {
		final ListPopupWindow popup = new ListPopupWindow(activity);
		popup.setAdapter(new ArrayAdapter<String>(activity, R.layout.popout_menu_row, R.id.tvTitle, items));
		popup.setAnchorView(icon);
		popup.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.overflow_width));
		popup.setHeight(ListPopupWindow.WRAP_CONTENT);
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});

		icon.setClickable(true);
		icon.setImageDrawable(listPopoutMenuIcon);
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.show();
			}
		});
		return icon;
	}
}
