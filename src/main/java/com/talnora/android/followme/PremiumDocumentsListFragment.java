/*
 * Shows a searchable list of premium documents from the core apps database, with a first row that
 * switches between all documents and only those whose download has completed in the user database.
 * On activity creation, InitializePremiumDocumentsList loads labels, theme metrics and the
 * unfiltered list off the UI thread. It then wires the click listener and a text watcher that
 * calls filterList on every edit. filterList runs a PremiumDocumentSearch, which queries through
 * getPremiumDocuments in the background and swaps in a new PremiumDocumentsAdapter. Tapping a
 * document row opens a PremiumDocumentFragment for its server id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.PremiumDocument;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PremiumDocumentsListFragment extends TimedSearchableListFragment
		implements AdapterView.OnItemClickListener {

	public static final String TAG = "PremiumDocumentsListFragment";

	String allLocalized;
	String downloadedLocalized;
	/**
	 * True while the list shows only completed downloads; tapping row 0 flips it,
	 * getPremiumDocuments reads it to add the serverId filter, and the adapter reads it to label
	 * row 0.
	 */
	private boolean downloadedFilter;

	// UIL Image Loader settings
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;

	JSONObject listMetrics;
	JSONObject tableMetrics;
	/**
	 * Theme URL of the row arrow image, set in the init task's background step and loaded into
	 * each document row's arrow view.
	 */
	private static String disclosureIconPath;


	ShowDatabase showDb;

	private EditText etSearchText = null;
	/**
	 * The latest search task; filterList replaces it on each call.
	 */
	PremiumDocumentSearch st;

	public PremiumDocumentsListFragment(){
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Premium Documents");
		searchHelp.setVisibility(View.VISIBLE);

		searchHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
				
			}
		});
		
		// Loading starts here, after the fragment's views exist, because the init task looks up
		// the list view when it completes.
		init();
	}

	private void init() {
		new InitializePremiumDocumentsList().execute();
	}

	@Override
	public void filterList() {
		if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new PremiumDocumentSearch();
		}
		
		// Any task that is RUNNING or PENDING, including one just created above, is cancelled and
		// replaced. Each call therefore executes a task that has never run, and an earlier running
		// search is told to stop.
		if(st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING){
			st.cancel(true);
			st = new PremiumDocumentSearch();
		}

		st.execute();
	}
	
	@Override
	public void cancelSearch(){
		super.cancelSearch();
		// Only a started or queued search is cancelled; a cancelled AsyncTask skips onPostExecute,
		// so its adapter is never installed.
		if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
		
	}
	
	protected class PremiumDocumentSearch extends AsyncTask<Void, Void, ListAdapter> {

		String search = null;
		int scrollPosition;

		@Override
		protected void onPreExecute(){
			// Read on the UI thread; whitespace-only text becomes null, so getPremiumDocuments
			// adds no name or description clause.
			search = etSearchText.getText().toString();
			if(search!=null&&search.trim().length()<1){
				search = null;			
			}

			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// Captured before the adapter is replaced so the same first row can be scrolled back
			// into view afterwards.
			scrollPosition = lv.getFirstVisiblePosition();

			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);

		}

		@Override
		protected ListAdapter doInBackground(Void...params) {
			List<PremiumDocument> documents = getPremiumDocuments(search);
			// Built on a worker thread but attached only on the UI thread in onPostExecute.
			return new PremiumDocumentsAdapter(documents);
		}

		@Override
		protected void onPostExecute(ListAdapter result) {
			if (result!=null) {
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(result);
				// setAdapter already shows the top, so restoring is only needed for a later row.
				if(scrollPosition>0)
					lv.setSelectionFromTop(scrollPosition, 0);

			}
			
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is the toggle row supplied by the adapter, not a document.
		if(position==0){
			// The filter flips only when a completed download exists; otherwise a dialog is shown
			// and the list stays as it is.
			if (PremiumDocumentsListFragment.hasDownloadedPremiumDocs(activity)) {
				downloadedFilter = !downloadedFilter;
				filterList();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "No Downloaded Documents"));
				builder.setMessage(SyncEngine.localizeString(activity, "You haven't downloaded any Premium Documents yet. When you do, they will be shown here."));
				builder.setCancelable(true);
				builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}
		} else {
			// getItem subtracts one from the position, so this is the tapped row's document.
			PremiumDocument doc = (PremiumDocument)parent.getAdapter().getItem(position);
			
			PremiumDocumentFragment premiumDocumentFragment = new PremiumDocumentFragment();
			
			Bundle args = new Bundle();
			args.putString("id", doc.serverId);
			premiumDocumentFragment.setArguments(args);
			
			addFragment(premiumDocumentFragment);
			parent.clearFocus();
			
		}

	}
	
	/**
	 * LIMIT 1 stops at the first completed row; moveToFirst is false on an empty result.
	 */
	public static boolean hasDownloadedPremiumDocs(Context ctx) {
		Cursor premiumDocs = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userPremiumDownloads WHERE completed = 1 LIMIT 1", null);
		boolean result = premiumDocs.moveToFirst();
		premiumDocs.close();
		return result;
	}

	/**
	 * Pull PremiumDocument objects from the database
	 * 
	 * @param constraint Search string. Will be parsed and appropriate wildcards will be searched
	 */
	public List<PremiumDocument> getPremiumDocuments(String constraint) {
		// Returned still empty when the query throws.
		List<PremiumDocument> documents = new ArrayList<PremiumDocument>();
		
		QueryBuilder query = new QueryBuilder("SELECT * ");
		query.addFrom("premiumDocuments");
		List<String> paramList = new ArrayList<String>();
		
		if(this.downloadedFilter){
			// do the downloaded filter
			Cursor downloads = null;
			try {
				// Each completed download's serverId becomes one bound parameter, added before any
				// search parameters so their order matches the placeholders in the SQL.
				downloads = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userPremiumDownloads WHERE completed = 1", null);

				while(downloads.moveToNext()) {
					paramList.add(downloads.getString(0));
				}
				// The placeholder count is the cursor's row count, matching the parameters just
				// added.
				query.appendAnd("serverId IN ("+ Utils.createQueryPlaceholders(downloads.getCount()) +")");

			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (downloads != null)downloads.close();
			}
		}

		BooleanSearch searchParser = new BooleanSearch();
		searchParser.setSearchString(constraint);
		String[] queryParams = searchParser.getQueryParams();

		if(constraint != null&&queryParams.length>0){
			String nameOrDescriptionClause = "(" + searchParser.getQuery("name") + ")";
			// The same parameters are added twice, once for the name clause and once for the
			// description clause, because each clause has its own placeholders.
			QueryBuilder.addParams(paramList, queryParams);
			nameOrDescriptionClause += " OR (" + searchParser.getQuery("description") + ")";
			QueryBuilder.addParams(paramList, queryParams);
			query.appendAnd("(" + nameOrDescriptionClause + ")" );
		}

		// Alphabetical by name, ignoring case.
		query.addOrder("upper(name)");		
		
		int paramCount = paramList.size();


		try {
			documents = CoreAppsDatabase.getInstance(activity)
					.rawQuery(PremiumDocument.class, query.getQuery(), paramList.toArray(new String[paramCount]));
		} catch(Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		return documents;
	}

	/**
	 * Custom adapter for the PremiumDocumentsList
	 * Manages objects of type PremiumDocument
	 */
	private class PremiumDocumentsAdapter extends BaseAdapter {

		/**
		 * Document rows start at list position 1; position 0 is the toggle row.
		 */
		List<PremiumDocument> premiumDocuments;
		Context ctx;

		// UIL Bitmap placeholder
		Bitmap placeHolder;
		// UIL Image Loader settings
		ImageLoader imageLoader;
		DisplayImageOptions options;

		public PremiumDocumentsAdapter(List<PremiumDocument> premiumDocuments) {
			this.premiumDocuments = premiumDocuments;
			ctx = activity;
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));

			// Shown when a document has no thumbnail URL.
			placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pdf);
			options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
		}

		public int getCount(){
			// One extra row for the toggle; with 3 documents the list has 4 rows.
			return premiumDocuments.size() + 1;
		}
		
		public Object getItem(int pos) {
			return premiumDocuments.get(pos - 1);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View row;
			// Recycled rows can come from either the toggle row or a document row, so each branch
			// sets the visibility of the icon and caption it uses.
			if (convertView == null) {
				row = ListUtils.getListLayout(ctx);
			}
			else {
				row = convertView;
			}

			ImageView icon = (ImageView) row.findViewById(com.facebook.android.R.id.button);

			if(pos == 0){
				TextView title = (TextView) row.findViewById(R.id.list_complex_title);
				// The label names the view a tap would switch to: "All" while filtered,
				// "Downloaded" otherwise.
				if (downloadedFilter) {
					title.setText(allLocalized);
				} else {
					title.setText(downloadedLocalized);
				}

				icon.setVisibility(View.GONE);
				TextView caption = (TextView) row.findViewById(R.id.list_complex_caption);
				caption.setVisibility(View.GONE);

			} else {
				PremiumDocument premiumDocument = premiumDocuments.get(pos-1);

				TextView price = (TextView) row.findViewById(R.id.list_complex_caption);
				// Formats with the default locale's currency; a null price shows the fixed text
				// "$0.00".
				NumberFormat numFormat = NumberFormat.getCurrencyInstance();
				if(premiumDocument.price == null) {
					price.setText("$0.00");
				} else{
					price.setText(numFormat.format(premiumDocument.price));
				}

				TextView title = (TextView) row.findViewById(R.id.list_complex_title);
				title.setText(premiumDocument.name);

				// By default show item image
				icon.setVisibility(View.VISIBLE);
				// Set image list disclosure
				ImageView arrow = (ImageView) row.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrow, options);

				String imageUrl = premiumDocument.thumbnailUrl;
				// A null or empty URL uses the placeholder bitmap and makes no load request.
				if(imageUrl!=null&&imageUrl.length()>0){
					imageLoader.displayImage(imageUrl, icon, options);
				} else {
					icon.setImageBitmap(placeHolder);
				}

				price.setVisibility(View.VISIBLE);
				ListUtils.enforceTextSizeLimits(ctx, price);
				ListUtils.enforceTextSizeLimits(ctx, title);
			}

			return row;
		}
	}

	/**
	 * Runs once from init: UI-thread setup, then background loading of labels, theme data and the
	 * first unfiltered list, then list and search wiring.
	 */
	private class InitializePremiumDocumentsList extends
			AsyncTask<Void, Void, PremiumDocumentsAdapter> {

		
		@Override
		public void onPreExecute() {
			// Instantiate ImageLoader
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

			// Set options for ImageLoader
			options = ListUtils.getListDisplayImageOptions();
			
			// The "table" section drives the margins and background applied in onPostExecute.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			
			initSearchUI(listMetrics);
		}
		
		@Override
		protected PremiumDocumentsAdapter doInBackground(Void... params) {
			UserDatabase.logAction(activity, "Viewing Premium Documents");
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Premium Documents"));
			showDb = FMDatabase.getDatabase(activity);

			// Set location for list disclosure icon
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			

			// Row 0 reads these labels, so they are set before the adapter is returned.
			allLocalized = SyncEngine.localizeString(activity, "All");
			downloadedLocalized = SyncEngine.localizeString(activity, "Downloaded");
			
			return new PremiumDocumentsAdapter(getPremiumDocuments(null));
		}

		@Override
		public void onPostExecute(PremiumDocumentsAdapter result) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setOnItemClickListener(PremiumDocumentsListFragment.this);
			lv.setAdapter(result);

			
			// etSearchText is assigned only here, and filterList and PremiumDocumentSearch read
			// it.
			etSearchText = (EditText) findViewById(R.id.searchText);
			etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));
			etSearchText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void afterTextChanged(Editable s) {
					filterList();
				}

			});

			// Set some table styling
			if(tableMetrics!=null){

				// table padding
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only top and bottom padding are applied, as margins; a missing key gives
				// optInt's default of 0.
				if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);

				// table background color
				if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}

		}
	}

}
