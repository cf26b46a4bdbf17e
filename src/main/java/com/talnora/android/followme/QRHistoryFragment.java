/*
 * Fragment version of the scan history that leaves out rows whose type is "CaptureLead". init
 * starts an AsyncTask: onPreExecute reads list metrics, hides search and sets up the image loader;
 * doInBackground runs the query; onPostExecute swaps the new cursor into a fresh adapter, closes
 * the old one and styles the list from the metrics. Removing an item deletes its row and calls
 * init again to query the table anew. filterList is empty, so search input has no effect on the
 * list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class QRHistoryFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Assigned to fragmentTag in the constructor.
	 */
	public static final String TAG = "TimedSearchableListFragment";

    Cursor history;
    int selectedId;
    /**
     * Static, so it is shared by every instance; it is set in doInBackground and used by getView
     * for each row's arrow icon.
     */
    private static String disclosureIconPath;
    ImageLoader imageLoader;
    /**
     * imageLoader and options are set in onPreExecute, before any adapter exists, so getView can
     * rely on them.
     */
    DisplayImageOptions options;
    
	public QRHistoryFragment() {
		super();

		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("QR History");
		init();
	}

	private void init() {
		// A fresh task is created on each call because an AsyncTask instance can be executed only
		// once.
		InitializePremiumDocumentsList initList = new InitializePremiumDocumentsList();
		initList.execute();
	}
    @Override
    public void filterList() {}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        openItem(pos);
    }

    private void openItem(int position) {
        history.moveToPosition(position);
        String uri = history.getString(1);
        // This fragment is passed to the launcher as the previous fragment.
        PanesURILauncher.launchUri(activity, Uri.parse(uri), this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        selectedId = acmi.position;

        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(activity, "Open"));
        menu.add(SyncEngine.localizeString(activity, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals(SyncEngine.localizeString(activity, "Open"))) {
            openItem(selectedId);
        } else if (item.getTitle().equals(SyncEngine.localizeString(activity, "Remove"))) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

	     	alert.setTitle(SyncEngine.localizeString(activity, "Remove"));

	     	alert.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to remove this item?"));
	     	 
	     	alert.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
	     		public void onClick(DialogInterface dialog, int whichButton) {
	     		  removeItem(selectedId);
	     		}
	     	});

	     	alert.setNegativeButton(SyncEngine.localizeString(activity,"No"), new DialogInterface.OnClickListener() {
	     		public void onClick(DialogInterface dialog, int whichButton) {
	     		  dialog.dismiss();   
	     		}
	     	});
	     	 
	     	alert.create().show();
            
        }

        return true;
    }
    
    private void removeItem(int position) {
        history.moveToPosition(position);
        // Deletes by rowid (column 0); init then starts a new background query and swaps in the
        // result.
        UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] { history.getString(0) });
        init();
    }

    private class QRListAdapter extends SimpleCursorAdapter {

        private Context context;
        
    	public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);

    		this.context = context;
    	}
        
    	public View getView(int position, View view, ViewGroup parent) {
    		ListViewHolder holder = null;
    		if (view == null) {
    			holder = new ListViewHolder();
    			
    			view = ListUtils.getListLayout(activity);
    			
    			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
    			holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
    			
    			view.setTag(holder);
    		} else {
    			holder = (ListViewHolder) view.getTag();
    		}
    		
    		// The arrow view is looked up on every bind rather than kept in the holder, and the
    		// disclosure icon is requested each time.
    		ImageView mImageView = (ImageView) view.findViewById(R.id.arrow);
    		imageLoader.displayImage(disclosureIconPath, mImageView, options);
    		
            // Then do the binding
            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);
            Date dateScanned = new Date(c.getLong(2)*1000);

            if(!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3)); 
            }
            else {
                holder.listTitle.setText(c.getString(1)); 
            }
            holder.listCaption.setText(sdf.format(dateScanned));
            holder.listCaption.setVisibility(View.VISIBLE);
            
			ListUtils.enforceTextSizeLimits(context, holder.listTitle);
			ListUtils.enforceTextSizeLimits(context, holder.listCaption);

    		return view;
    	}
	}

	public static boolean hasQRHistory(Context ctx) {
        // In SQL, "type != ?" is never true for a NULL type, so "OR type IS NULL" keeps untyped
        // rows; "limit 1" stops at the first match.
        return UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userScannedCodes WHERE type != ? OR type IS NULL limit 1", new String[] { "CaptureLead" });
    }

	private class InitializePremiumDocumentsList extends AsyncTask<Void, Void, Cursor> {
		JSONObject listMetrics;
		JSONObject tableMetrics;

		@Override
		public void onPreExecute() {

			listMetrics = SyncEngine.getListMetrics(activity, "default");
			// May be null; onPostExecute checks it before applying any styling.
			tableMetrics = listMetrics.optJSONObject("table");
			hideSearchUI();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	 		options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
			
		}
		@Override
		protected Cursor doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "QR History"));
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            // Uses the same CaptureLead filter as hasQRHistory, so the list and that check agree.
            return UserDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, fullUri, date, type FROM userScannedCodes WHERE type != ? OR type IS NULL ORDER BY date DESC", new String[] { "CaptureLead" });
        }

		@Override
		public void onPostExecute(Cursor c) {
			Cursor previous = history;
			history = c;
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(new QRListAdapter(activity, R.layout.generic_list_row, history, new String[] { "fullUri", "date" }, new int[] { R.id.list_complex_title, R.id.list_complex_caption }));
            // The identity check keeps the cursor just installed from being closed.
            if (previous != null && previous != c) {
                previous.close();
            }

            lv.setOnItemClickListener(QRHistoryFragment.this);
            registerForContextMenu(getListView());
	        if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// optInt yields 0 for a missing key, so a side that is absent gets no margin.
				if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);
				// optString yields an empty string for a missing key, which skips the colour; a
				// value such as "#RRGGBB" is parsed by Color.parseColor, which throws
				// IllegalArgumentException for text it cannot read.
				if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}

 		}
	}
}
