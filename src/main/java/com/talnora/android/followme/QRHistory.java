/*
 * Activity listing every code stored in the userScannedCodes table, newest first. Each onResume
 * queries the table again and installs a fresh adapter, and the previous cursor is closed only
 * afterwards. Tapping a row opens its stored URI through FMUriLauncher. A long press offers Open
 * and Remove, and Remove asks for confirmation, deletes the row by rowid and rebuilds the list.
 * The history cursor is shared by the click, menu, removal and adapter code, which read it by
 * column index.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
    Context ctx;

    /**
     * Columns by index: 0 _id (rowid), 1 fullUri, 2 date, 3 type; openItem, removeItem and the
     * adapter all rely on this order.
     */
    Cursor history;

    /**
     * Despite the name, this holds a list position, set when the context menu opens and read later
     * by the menu and dialog callbacks.
     */
    int selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_history);
        ctx = this;
        defaultBar.setTitle(SyncEngine.localizeString(ctx, "QR History"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Querying again on every resume picks up codes added while the activity was in the
        // background.
        setupQrHistoryList(); 
    }

    @Override
    protected void onDestroy() {
        if (history != null) {
            history.close();
        }
        super.onDestroy();
    }

    private void setupQrHistoryList() {
        // The old cursor is closed only after the new adapter is set, so the list is never bound
        // to a closed cursor.
        Cursor oldHistory = history;
        // rowid is aliased to _id because CursorAdapter requires a column of that name.
        history = UserDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC", null);

        // getView below does its own binding, so the title can show the type column rather than
        // fullUri.
        QRListAdapter la = new QRListAdapter(this, R.layout.generic_list_row, history, new String[] { "fullUri", "date" }, new int[] { R.id.list_complex_title, R.id.list_complex_caption });

        setListAdapter(la);
        if (oldHistory != null) {
            oldHistory.close();
        }
        getListView().setOnItemClickListener(this);

        registerForContextMenu(getListView());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        openItem(pos);
    }

    private void openItem(int position) {
        history.moveToPosition(position);
        // Column 1 is fullUri, the raw scanned URI handed to the launcher.
        String uri = history.getString(1);
        FMUriLauncher.launchUri(ctx, Uri.parse(uri));
    }

    private void removeItem(int position) {
        history.moveToPosition(position);
        // Column 0 is the rowid, so exactly the selected row is deleted, after which the list is
        // rebuilt from a fresh query.
        UserDatabase.getDatabase(this).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] { history.getString(0) });
        setupQrHistoryList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu callbacks receive no position, so it is kept here until Open or Remove is
        // chosen.
        selectedId = acmi.position;

        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(ctx, "Open"));
        menu.add(SyncEngine.localizeString(ctx, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by their localized titles, so "Open" and "Remove" must localize to
        // different strings.
        if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))) {
            openItem(selectedId);
        } else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

	     	alert.setTitle(SyncEngine.localizeString(ctx, "Remove"));

	     	alert.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));
	     	 
	     	alert.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
	     		public void onClick(DialogInterface dialog, int whichButton) {
	     		  removeItem(selectedId);
	     		}
	     	});

	     	alert.setNegativeButton(SyncEngine.localizeString(ctx,"No"), new DialogInterface.OnClickListener() {
	     		public void onClick(DialogInterface dialog, int whichButton) {
	     		  dialog.dismiss();   
	     		}
	     	});
	     	 
	     	alert.create().show();
        }

        // Returns true for every item, so the selection is treated as handled here.
        return true;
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

                // New rows are built by ListUtils rather than from the layout passed to the
                // constructor.
                view = ListUtils.getListLayout(ctx);

                holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);

                view.setTag(holder);
            } else {
                holder = (ListViewHolder)view.getTag();
            }

            // Then do the binding
            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat sdf = Utils.getDateTimeFormat(ctx);
            // Dates are stored in seconds and scaled to milliseconds, for example 1700000000
            // becomes 1700000000000.
            Date dateScanned = new Date(c.getLong(2)*1000);

            // A non-null type is shown as the title; otherwise the raw URI is shown.
            if(!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3)); 
            }
            else {
                holder.listTitle.setText(c.getString(1)); 
            }
            holder.listCaption.setText(sdf.format(dateScanned));
            holder.listCaption.setVisibility(View.VISIBLE);

            ListUtils.setTitleViewParams(holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);

            return view;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //disable key back..
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Only the first key-down event is consumed; repeated back events fall through to
            // super.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
