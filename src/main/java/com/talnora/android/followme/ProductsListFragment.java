/*
 * Shows the product list as a searchable, sectioned list, built off the UI thread from the
 * products table and optionally narrowed by up to three category levels, a bookmarks-only filter
 * and a typed search. Each call to filterList starts a RefreshProductsListTask, which runs
 * getProductsCursor, sorts and groups the rows, and installs a SeparatedListAdapter holding one
 * ProductListAdapter per section. The bookmarked list, translated names and the filterFavorites
 * flag are fragment state shared by the refresh task, the row adapters and UpdateProductTask. A
 * local "productUpdated" broadcast reloads only the bookmarks and redraws the visible rows,
 * without querying the products again.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	final static public String TAG = "ProductListFragment";
	String bookmarkIconActivePathList;
	String bookmarkIconPathList;
	ArrayList<String> categories;
	DisplayImageOptions defaultOptions;
	String disclosureIconPath;
	protected android.widget.ImageView filterMenuItem;

	ImageLoader imageLoader;
	int imageSize;
	int listItemMaxTitleLines;
	JSONObject listMetrics;
	DisplayImageOptions productOptions;
	JSONObject rowMetrics;
	RefreshProductsListTask refreshTask;

	JSONObject tableMetrics;

	int bookmarkIconPath = R.drawable.android_star_unfilled_white;
	int bookmarkIconActivePath = R.drawable.android_star_filled_white;

	public ProductsListFragment() {
		this.fragmentTag = TAG;
	}

	/**
	 * Chooses which fragment opens for a product link. Category parameters are read in order, and
	 * category2 or category3 count only when category1 is present. If the categories have
	 * sub-categories a ProductCategoryFragment is returned, otherwise a product list; either one
	 * gets the list as "categories". Without category1, the category fragment opens when
	 * productCategories has rows, then the product list when at least one product exists, and
	 * otherwise null is returned.
	 */
	public static TimedFragment handleProductAction(Context ctx,
			HashMap<String, String> parameters) {
		TimedFragment fragment = null;
		if (parameters.containsKey("category1")) {
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(parameters.get("category1"));

			if (parameters.containsKey("category2")) {
				categories.add(parameters.get("category2"));
			}

			if (parameters.containsKey("category3")) {
				categories.add(parameters.get("category3"));
			}

			List<ProductCategory> c = ProductCategoryFragment
					.getCategories(ctx, categories);
			if (c != null && c.size() > 0) {
				fragment = new ProductCategoryFragment();
			} else {
				fragment = new ProductsListFragment();
			}

			Bundle extras = new Bundle();
			extras.putSerializable("categories", categories);
			fragment.setArguments(extras);
		} else if (FMDatabase.queryHasResults(ctx,
				"SELECT serverId FROM productCategories", null)) {
			fragment = new ProductCategoryFragment();
		} else {
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT serverId FROM products LIMIT 0,1", null);
			if (c.moveToFirst()) {
				fragment = new ProductsListFragment();
			}
		}
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The receiver registered here is unregistered in onDestroy, so it lives as long as the
		// fragment does.
		setTimedAction("Products");
		LocalBroadcastManager.getInstance(this.activity).registerReceiver(
				mMessageReceiver, new IntentFilter("productUpdated"));

		this.searchHelp.setVisibility(View.VISIBLE);
		this.searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});

		// init needs the views and the activity, so it runs only after the superclass has set them
		// up.
		init();
	}

	/**
	 * Reacts to a bookmark change made anywhere in the app: only the bookmarked set is reloaded
	 * and the rows redrawn, so the order and content of the list stay as they are.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("productUpdated")) {
				new UpdateProductTask(context).execute();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(
				mMessageReceiver);
	}

	/**
	 * Position of the first visible row, saved on pause and on item click and restored in
	 * onResume.
	 */
	int index = 0;
	/**
	 * Static, so it is shared by every instance; init sets it, and the refresh task reads it to
	 * choose the translations.
	 */
	static private String language;

	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) this.parentView
				.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Zero is skipped because a list that has just been rebuilt already starts at the top.
		if (index > 0) {
			ListView lv = (ListView) this.parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(index, 0);
		}
		initializationComplete();
	}

	/**
	 * Adds a star button to the action bar that switches between all products and bookmarked
	 * products only. Its first icon follows the current filterFavorites value.
	 */
	protected void populateActionBarMenuItems(List<View> menuItems) {
		this.filterMenuItem = new android.widget.ImageView(this.activity);
		this.filterMenuItem.setClickable(true);

		int filterIcon;

		if (this.filterFavorites) {
			filterIcon = this.bookmarkIconActivePath;
		} else {
			filterIcon = this.bookmarkIconPath;
		}

		this.filterMenuItem.setImageDrawable(this.activity.getResources()
				.getDrawable(filterIcon));

		this.filterMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search text is cleared first, so after the toggle the list shows every
				// product or every bookmark, not the results of a search.
				resetSearchText();
				filterFavorites = !filterFavorites;
				UserDatabase.logAction(
						ProductsListFragment.this.activity,
						"Products Bookmark View Toggle",
						filterFavorites ? "ON" : "OFF");
				filterList();
				toggleBookmark();
			}
		});

		menuItems.add(this.filterMenuItem);
	}

	/**
	 * Opens the detail screen for the product that was tapped, passing its serverId as "id". The
	 * scroll position is saved first so that coming back lands on the same place. The detail
	 * fragment is added only when the host activity implements FragmentLauncher; otherwise the tap
	 * only saves the position.
	 */
	public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long id) {
		ListView lv = (ListView) this.parentView.findViewById(android.R.id.list);
		index = lv.getFirstVisiblePosition();

		TimedFragment f = new ProductDetailFragment();
		Bundle args = new Bundle();
		args.putString("id",
				((Product) parent.getAdapter().getItem(arg2)).serverId);
		f.setArguments(args);

		if ((this.activity != null)
				&& ((this.activity instanceof FragmentLauncher))) {
			((PanesActivity) this.activity).addFragment(this, f);
		}

	}

	/**
	 * Reads the categories and theme settings, styles the list and starts the first load through
	 * filterList. It must run before any refresh, because the row adapters read the icons, image
	 * options, imageSize and title line limit set here.
	 */
	protected void init() {
		language = SyncEngine.getLanguage(this.activity);

		Bundle extras = getArguments();
		if ((extras != null) && (extras.containsKey("categories"))) {
			this.categories = extras.getStringArrayList("categories");
		}

		// The deepest category level is used as the title; for example ["Audio", "Speakers"] gives
		// "Speakers". With no categories the localized "Products" is used.
		if ((this.categories == null) || (this.categories.size() <= 0)) {
			setActionBarTitle(SyncEngine.localizeString(this.activity, "Products"));
		} else {
			setActionBarTitle(this.categories
					.get(-1 + this.categories.size()));
		}

		String title;
		if ((this.categories != null) && (this.categories.size() > 0)) {
			title = this.categories.get(-1 + this.categories.size());
		} else {
			title = SyncEngine.localizeString(this.activity, "Products");
		}
		setActionBarTitle(title);
		setSearchBoxHint(title);

		this.listMetrics = SyncEngine.getListMetrics(this.activity, "default");
		this.tableMetrics = this.listMetrics.optJSONObject("table");
		this.rowMetrics = this.listMetrics.optJSONObject("row");

		initSearchUI(this.listMetrics);

		this.imageLoader = ImageLoader.getInstance();
		this.imageLoader.init(ImageLoaderConfiguration
				.createDefault(this.activity));
		this.bookmarkIconPathList = SyncEngine.getThemeResourceUrl(
				this.activity, "img-list-item-star");
		this.bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(
				this.activity, "img-list-item-selected-star");
		this.disclosureIconPath = SyncEngine.getThemeResourceUrl(
				this.activity, "img-list-item-disclosure");
		// The theme value must be a decimal integer; any other text makes parseInt throw
		// NumberFormatException.
		this.listItemMaxTitleLines = Integer.parseInt(SyncEngine
				.getThemeResourceUrl(this.activity,
						"list-item-max-title-lines-products"));

		this.defaultOptions = ListUtils.getListDisplayImageOptions();
		this.productOptions = ListUtils.getListDisplayImageOptions(
				R.drawable.products, R.drawable.products);
		setEmptyText(SyncEngine.localizeString(this.activity, "emptyProducts",
				"There are no products available at this time."));

		// Both row icons use this size, so 30dp becomes about 90px on a 3x display.
		this.imageSize = Utils.dpToPx(this.activity, 30);

		ListView lv = (ListView) this.parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);

		ImageView disclosure = (ImageView) this.parentView.findViewById(
				R.id.search_layout).findViewById(R.id.arrow);
		this.imageLoader.displayImage(this.disclosureIconPath, disclosure,
				this.defaultOptions);

		// The table's top and bottom padding is applied as margins of the list, and the background
		// colour is parsed only when the theme gives a non-empty value.
		if (this.tableMetrics != null) {
			JSONObject padding = this.tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0,
					padding.optInt("bottom"));
			lv.setLayoutParams(layoutParams);
			if (this.tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(this.tableMetrics
					.optString("background-color")));
		}

		helpManager.trigger("ch_tmpl_products_list");
		filterList();
	}

	/**
	 * Builds and runs the list query. Values are bound in the same order as their placeholders:
	 * the category values, then the bookmarked ids, then one copy of the search terms for each
	 * column searched. For example, two categories, two bookmarks and a one-term search with
	 * handouts enabled bind A, B, f1, f2, q, q, q, seven values in all.
	 */
	private QueryResults getProductsCursor() {
		String constraint = null;
		if (this.etSearchText.getText() != null) {
			constraint = this.etSearchText.getText().toString();
		}

		// A blank or whitespace-only search counts as no search, so no text condition is added.
		if ((constraint != null) && (constraint.trim().length() < 1))
			constraint = null;
		QueryBuilder query = new QueryBuilder(
				"SELECT DISTINCT p.name, p.imageUrl, exhibitorId, p.serverId, p.sortText ");
		query.addFrom("products p");

		List<String> paramList = new ArrayList<String>();

		// Each category level is matched to its own column, from category1 down, so a list of two
		// values never filters on category3.
		if ((this.categories != null) && (!this.categories.isEmpty())) {
			query.addFrom("productCategories pc ");
			query.appendAnd("p.serverId = pc.productId ");
			if (this.categories.size() >= 1) {
				query.appendAnd("pc.category1 = ?");
				paramList.add(this.categories.get(0));
			}

			if (this.categories.size() >= 2) {
				query.appendAnd("pc.category2 = ? ");
				paramList.add(this.categories.get(1));
			}

			if (this.categories.size() >= 3) {
				query.appendAnd("pc.category3 = ?");
				paramList.add(this.categories.get(2));
			}
		}

		Cursor favorites = null;
		// In bookmark mode, every serverId that is not marked deleted in userProductBookmarks
		// becomes one bound value in an IN list sized by the cursor count. If this step fails, the
		// error is reported silently and the cursor is still closed in finally.
		if (this.filterFavorites) {
			try {
				favorites = UserDatabase
						.getDatabase(this.activity)
						.rawQuery(
								"SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1",
								null);

				query.appendAnd("p.serverId IN ("
						+ Utils.createQueryPlaceholders(favorites.getCount())
						+ ")");
				while (favorites.moveToNext()) {
					paramList.add(favorites.getString(0));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (favorites != null)
					favorites.close();
			}
		}

		BooleanSearch searchParser = new BooleanSearch();
		searchParser.setSearchString(constraint);
		String[] queryParams = searchParser.getQueryParams();

		// The parsed search is matched against name and description, and against handout titles
		// when the productsSearchHandouts feature is on (it is on by default). The OR groups are
		// wrapped in one set of brackets so that they combine with the category and bookmark
		// conditions as a single AND term.
		if ((constraint != null) && (constraint.length() > 0)
				&& (queryParams.length > 0)) {
			StringBuilder constraintConditions = new StringBuilder();
			constraintConditions.append("("
					+ searchParser.getQuery("p.name") + ")");
			QueryBuilder.addParams(paramList, queryParams);
			constraintConditions.append(" OR ("
					+ searchParser.getQuery("p.description") + ")");
			QueryBuilder.addParams(paramList, queryParams);

			boolean searchHandouts = SyncEngine.isFeatureEnabled(this.activity,
					"productsSearchHandouts", true);
			if (searchHandouts) {
				// Handouts are joined with LEFT OUTER JOIN so that products without handouts still
				// match by name or description; DISTINCT in the select removes the repeated rows
				// this join can produce.
				query.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = p.serverId ");
				constraintConditions.append(" OR ("
						+ searchParser.getQuery("UPPER(handouts.title)") + ")");
				QueryBuilder.addParams(paramList, queryParams);
			}

			query.appendAnd("(" + constraintConditions.toString() + ")");
		}

		query.addOrder("p.sortText, upper(p.name)");

		return FMDatabase.getDatabase(this.activity).rawQuery(
				query.toString(),
				paramList.toArray(new String[paramList.size()]));
	}

	/**
	 * Starts a new load and drops any earlier one. A task can be executed only once, and a task
	 * that has just been created is PENDING, so both checks end with a new, unstarted task being
	 * executed. A cancelled task does not reach onPostExecute, so an old result cannot overwrite a
	 * newer one.
	 */
	public void filterList() {
		if ((this.refreshTask == null)
				|| (this.refreshTask.getStatus() == AsyncTask.Status.FINISHED)) {
			this.refreshTask = new RefreshProductsListTask();
		}

		if ((this.refreshTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (this.refreshTask.getStatus() == AsyncTask.Status.PENDING)) {
			this.refreshTask.cancel(true);
			this.refreshTask = new RefreshProductsListTask();
		}
		this.refreshTask.execute(new Void[0]);
	}

	/**
	 * Besides the superclass behaviour, stops a load that is still waiting or running. A task that
	 * has finished, or a missing task, is left alone.
	 */
	public void cancelSearch() {
		super.cancelSearch();

		if ((this.refreshTask == null)
				|| ((this.refreshTask.getStatus() != AsyncTask.Status.RUNNING) && (this.refreshTask
						.getStatus() != AsyncTask.Status.PENDING)))
			return;
		this.refreshTask.cancel(true);
	}

	/**
	 * Keeps the action-bar star in step with filterFavorites. It does nothing before
	 * populateActionBarMenuItems has created the button.
	 */
	private void toggleBookmark() {
		if (this.filterMenuItem == null)
			return;

		if (this.filterFavorites)
			this.filterMenuItem.setImageDrawable(this.activity.getResources()
					.getDrawable(this.bookmarkIconActivePath));
		else
			this.filterMenuItem.setImageDrawable(this.activity.getResources()
					.getDrawable(this.bookmarkIconPath));
	}

	boolean filterFavorites = false;

	/**
	 * ServerIds of bookmarked products, read by the row adapters and replaced by both background
	 * tasks.
	 */
	ArrayList<String> bookmarked = new ArrayList<String>();

	/**
	 * Translated names keyed by serverId; when present they replace the name in the database.
	 */
	Map<String, String> productNames = new HashMap<String, String>();
	Map<String, String> exhibitorNames = new HashMap<String, String>();

	//■■■■■■■■■■■ Helper Classes ■■■■■■■■■■■
	private class Product extends SortableListData {

		String exhibitorId;
		String imageUrl;
		String serverId;

		public Product(Context ctx) {
			super(ctx);
		}
	}

	/**
	 * Reloads the bookmarked ids off the UI thread, then redraws the rows already on screen so
	 * their stars match.
	 */
	class UpdateProductTask extends AsyncTask<Void, Void, Void> {
		Context ctx;

		public UpdateProductTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public Void doInBackground(Void... params) {
			ProductsListFragment.this.bookmarked = UserDatabase
					.getBookmarkedProducts(this.ctx);
			return null;
		}

		@Override
		public void onPostExecute(Void param) {
			ProductsListFragment.this.getListView().invalidateViews();

		}
	}

	/**
	 * Row adapter for one section. The item list is shared with the refresh task that built it and
	 * is not changed afterwards. The two cdm fields hold the accessibility description last used
	 * for a bookmark button.
	 */
	private class ProductListAdapter extends BaseAdapter {
		private Context ctx;
		private List<ProductsListFragment.Product> items;
		private ContentDescriptionManager bookmarkButtonCdm;
		private ImageView bookmarkButtonCdmView;

		public ProductListAdapter(Context ctx,
				List<ProductsListFragment.Product> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return this.items.size();
		}

		public Object getItem(int i) {
			return this.items.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Fills a row with a title, an image, an exhibitor caption and a bookmark star. A new view
		 * has its holder, icon sizes and disclosure arrow set up only once; a recycled view takes
		 * its holder from the tag and only the item-specific parts are set again.
		 */
		public View getView(int position, View view, ViewGroup parent) {

			final ListViewHolder holder;
			if (view == null) {
				view = ListUtils
						.getListLayout(ProductsListFragment.this.activity);
				holder = new ListViewHolder();
				holder.listTitle = ((TextView) view
						.findViewById(R.id.list_complex_title));
				holder.listCaption = ((TextView) view
						.findViewById(R.id.list_complex_caption));
				holder.listImage = ((ImageView) view.findViewById(R.id.button2));
				holder.listImage2 = ((ImageView) view.findViewById(com.facebook.android.R.id.button));
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);

				holder.listImage2.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams buttonParams = ((LinearLayout.LayoutParams) holder.listImage
						.getLayoutParams());
				buttonParams.width = ProductsListFragment.this.imageSize;
				buttonParams.height = ProductsListFragment.this.imageSize;
				holder.listImage.setLayoutParams(buttonParams);

				LinearLayout.LayoutParams bookmarkedParams = ((LinearLayout.LayoutParams) holder.listImage2
						.getLayoutParams());
				bookmarkedParams.width = ProductsListFragment.this.imageSize;
				bookmarkedParams.height = ProductsListFragment.this.imageSize;
				holder.listImage2.setLayoutParams(bookmarkedParams);

				ProductsListFragment.this.imageLoader.displayImage(
						ProductsListFragment.this.disclosureIconPath,
						holder.arrow, ProductsListFragment.this.defaultOptions);

				holder.listImage.setVisibility(View.VISIBLE);
				holder.listImage.setImageResource(R.drawable.products);

				view.setTag(holder);

			} else {
				holder = (ListViewHolder) view.getTag();
			}
			final ProductsListFragment.Product item = (ProductsListFragment.Product) this.items
					.get(position);
			ContentDescriptionManager cdm = new ContentDescriptionManager(
					this.ctx, view);
			String title = item.name;

			if (ProductsListFragment.this.productNames
					.containsKey(item.serverId))
				title = ProductsListFragment.this.productNames
						.get(item.serverId);
			ListUtils
					.setMaxLinesParams(view, holder.listTitle,
							ProductsListFragment.this.listItemMaxTitleLines);
			holder.listTitle.setText(title);
			holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
			cdm.add(title);
			cdm.complete();

			// Image order: the local cached copy, then the remote URL, then an empty string, so
			// that the loader still handles a recycled row that has no image.
			Uri url = null;
			if (item.imageUrl != null)
				url = ImageCaching.localURLForURL(
						ProductsListFragment.this.activity, item.imageUrl,
						false);
			if (url != null) {
				ProductsListFragment.this.imageLoader.displayImage(
						url.toString(), holder.listImage,
						ProductsListFragment.this.productOptions);
			} else if (item.imageUrl != null) {
				ProductsListFragment.this.imageLoader.displayImage(
						item.imageUrl, holder.listImage,
						ProductsListFragment.this.productOptions);
			} else {
				ProductsListFragment.this.imageLoader.displayImage("",
						holder.listImage, ProductsListFragment.this.productOptions);
			}

			String subTitleText = null;

			// The caption is the translated name of the exhibitor, and it is hidden when there is
			// no exhibitor id, no translation, or an empty name.
			if ((item.exhibitorId == null)
					|| (!ProductsListFragment.this.exhibitorNames
							.containsKey(item.exhibitorId))) {
			} else {
				subTitleText = ProductsListFragment.this.exhibitorNames
						.get(item.exhibitorId);
			}

			if ((subTitleText == null) || (subTitleText.length() <= 0)) {
				holder.listCaption.setVisibility(View.GONE);
			} else {
				holder.listCaption.setText(subTitleText);
				holder.listCaption.setVisibility(View.VISIBLE);
			}

			final ImageView button = holder.listImage2;
			button.setVisibility(View.VISIBLE);

			if (ProductsListFragment.this.bookmarked.contains(item.serverId)) {
				ProductsListFragment.this.imageLoader.displayImage(
						ProductsListFragment.this.bookmarkIconActivePathList,
						button, ProductsListFragment.this.defaultOptions);
				cdm.addBookmarked();
			} else {
				ProductsListFragment.this.imageLoader.displayImage(
						ProductsListFragment.this.bookmarkIconPathList, button,
						ProductsListFragment.this.defaultOptions);
				cdm.addNotBookmarked();
			}

			// Toggling saves the bookmark, tells the rest of the app about it, flips the local
			// list the same way and redraws only this star. The spoken message is chosen after the
			// flip, so it describes the new state.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UserDatabase.toggleProductBookmark(
							ProductsListFragment.ProductListAdapter.this.ctx,
							item.serverId);
					FMPanesActivity.onProductUpdated(
							ProductsListFragment.this.activity, item.serverId);

					if (ProductsListFragment.this.bookmarked
							.contains(item.serverId))
						ProductsListFragment.this.bookmarked
								.remove(item.serverId);
					else {
						ProductsListFragment.this.bookmarked.add(item.serverId);
					}

					setupButtons(
							ProductsListFragment.ProductListAdapter.this.ctx,
							item, button);
					if (ProductsListFragment.this.bookmarked
							.contains(item.serverId)) {
						TimedFragment
								.speakText("Product Bookmarked");
					} else {
						TimedFragment
								.speakText("Product Unbookmarked");
					}
				}
			});
			return view;
		}

		/**
		 * Updates one star icon and its accessibility description. The description manager is
		 * reused and cleared while the same button is passed in again, and a new one is created
		 * when another button is passed in.
		 */
		public void setupButtons(Context ctx,
				ProductsListFragment.Product item, ImageView button) {
			if (this.bookmarkButtonCdm == null
					|| this.bookmarkButtonCdmView != button) {
				this.bookmarkButtonCdm = new ContentDescriptionManager(ctx,
						button);
				this.bookmarkButtonCdmView = button;
			} else {
				this.bookmarkButtonCdm.clear();
			}
			if (ProductsListFragment.this.bookmarked.contains(item.serverId)) {
				ProductsListFragment.this.imageLoader.displayImage(
						ProductsListFragment.this.bookmarkIconActivePathList,
						button, ProductsListFragment.this.defaultOptions);

				this.bookmarkButtonCdm.addBookmarked();
				this.bookmarkButtonCdm.complete();
				button.invalidate();
			} else {
				ProductsListFragment.this.imageLoader.displayImage(
						ProductsListFragment.this.bookmarkIconPathList, button,
						ProductsListFragment.this.defaultOptions);

				this.bookmarkButtonCdm.addNotBookmarked();
				this.bookmarkButtonCdm.complete();
				button.invalidate();
			}
		}
	}

	/**
	 * Loads, sorts and groups the products into sections off the UI thread. The progress and
	 * cancel controls show while it runs, and search help shows when it is idle.
	 */
	class RefreshProductsListTask extends
			AsyncTask<Void, Void, ListAdapter> {

		public void onPreExecute() {
			ProductsListFragment.this.searchProgress.setVisibility(View.VISIBLE);
			ProductsListFragment.this.searchCancel.setVisibility(View.VISIBLE);
			ProductsListFragment.this.searchHelp.setVisibility(View.GONE);
		}

		public ListAdapter doInBackground(Void... params) {

			SeparatedListAdapter adapter = new SeparatedListAdapter(
					ProductsListFragment.this.activity);
			ArrayList<ProductsListFragment.Product> productsList = new ArrayList<ProductsListFragment.Product>();

			// If the query or a row read fails, the error is reported silently and the rows read
			// so far are still used.
			try {

				QueryResults products = ProductsListFragment.this.getProductsCursor();
				while (products.moveToNext()) {
					ProductsListFragment.Product product = new ProductsListFragment.Product(
							ProductsListFragment.this.activity);
					product.name = products.getString(0);
					product.imageUrl = products.getString(1);
					product.exhibitorId = products.getString(2);
					product.serverId = products.getString(3);
					product.sortText = products.getString(4);
					productsList.add(product);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}

			// With no products, an empty adapter is returned and the bookmarks and translations
			// are not loaded.
			if (!productsList.isEmpty()) {

				Collections.sort(productsList);

				List<ProductsListFragment.Product> tempList = new LinkedList<ProductsListFragment.Product>();
				ProductsListFragment.this.resetPreviousSection();
				// After sorting, items that share a section are next to each other. Whenever the
				// superclass reports a new section, the items collected so far become a section
				// adapter, and the new item starts a fresh list. The last batch is added after the
				// loop.
				for (ProductsListFragment.Product p : productsList) {
					ProductsListFragment.this.currentSection = p.getSection();
					if (ProductsListFragment.this.isListItemInNewSection()) {
						adapter.addSection(
								ProductsListFragment.this.getSectionTitle(),
								new ProductsListFragment.ProductListAdapter(ProductsListFragment.this.activity, tempList));
						tempList = new LinkedList<ProductsListFragment.Product>();
					}
					ProductsListFragment.this.previousSection = ProductsListFragment.this.currentSection;
					tempList.add(p);
				}
				adapter.addSection(ProductsListFragment.this.getSectionTitle(),
						new ProductsListFragment.ProductListAdapter(ProductsListFragment.this.activity, tempList));

				// Bookmarks and translations are loaded here, before onPostExecute attaches the
				// adapter, so the first time the rows are drawn they already show the right star
				// and the translated title.
				ProductsListFragment.this.bookmarked = UserDatabase
						.getBookmarkedProducts(ProductsListFragment.this.activity);

				ProductsListFragment.this.productNames = Utils
						.getAllTranslationsForField(
								ProductsListFragment.this.activity, "name", "product",
								ProductsListFragment.language);
				ProductsListFragment.this.exhibitorNames = Utils
						.getAllTranslationsForField(
								ProductsListFragment.this.activity, "name", "exhibitor",
								ProductsListFragment.language);
			}

			return adapter;
		}

		/**
		 * Runs only for a task that was not cancelled, and swaps in the new adapter as a whole.
		 */
		public void onPostExecute(ListAdapter adapter) {
			ProductsListFragment.this.setListAdapter(adapter);

			ProductsListFragment.this.searchProgress.setVisibility(View.GONE);
			ProductsListFragment.this.searchCancel.setVisibility(View.GONE);
			ProductsListFragment.this.searchHelp.setVisibility(View.VISIBLE);
		}
	}
}
