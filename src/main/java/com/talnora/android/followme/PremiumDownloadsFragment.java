/*
 * Shows the premium documents in userPremiumDownloads, sorted by name regardless of case, with one
 * caption per row: Downloaded, Downloading with a percentage, or Queued. An AsyncTask reads each
 * database row into a String array and gives the list to an adapter on the UI thread. The fragment
 * registers with PremiumDownloadManager once its activity exists and unregisters on destroy, and
 * each change report reloads the whole list. Tapping a finished row opens its local file as a PDF
 * through a chooser.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the premium documents the user downloaded or is downloading (userPremiumDownloads), with
 * their progress. A finished one opens as a PDF. Refreshes whenever PremiumDownloadManager reports
 * a change.
 */
public class PremiumDownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener, PremiumDownloadManager.DownloadListener {
	public static final String TAG = "PremiumDownloadsFragment";

	public PremiumDownloadsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Premium Downloads");
		// Registered here and removed in onDestroy, so change reports arrive only between the two;
		// the first load starts right after.
		PremiumDownloadManager.addListener(this);
		new LoadPremiumDownloadsTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PremiumDownloadManager.removeListener(this);
	}

	/**
	 * Called on the thread that reports the change; the reload is posted to the UI thread.
	 */
	@Override
	public void downloadsChanged() {
		// A report can come before the fragment is attached or after it is gone, and without an
		// activity there is no UI thread to post to.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread, because the fragment may have been removed
				// between posting and running.
				if (isAdded()) {
					new LoadPremiumDownloadsTask().execute();
				}
			}
		});
	}

	/**
	 * {name, localPath, completed ("1" or null), totalSize, amountCompleted}
	 */
	private class LoadPremiumDownloadsTask extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Downloads"));
			List<String[]> rows = new ArrayList<String[]>();
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, localPath, completed, totalSize, amountCompleted FROM userPremiumDownloads ORDER BY upper(name)", null);
				while (c.moveToNext()) {
					// Both sizes are kept as decimal strings so every column fits one String
					// array, and the adapter parses them back.
					rows.add(new String[] {c.getString(0), c.getString(1), c.isNull(2) ? null : c.getString(2), Long.toString(c.getLong(3)), Long.toString(c.getLong(4))});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// If the query fails partway, the rows read so far are still returned, so the list may
			// show only part of the table.
			return rows;
		}

		@Override
		public void onPostExecute(List<String[]> rows) {
			// The task can finish after the fragment is detached, when its views are gone.
			if (!isAdded()) {
				return;
			}
			ListUtils.setListAdapter(parentView, new PremiumDownloadsAdapter(rows), PremiumDownloadsFragment.this,
					SyncEngine.localizeString(activity, "You haven't downloaded any Premium Documents yet. When you do, they will be shown here."));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] row = (String[]) parent.getAdapter().getItem(position);
		// A row can be opened only when it is marked completed and has a local path; otherwise
		// only a toast is shown.
		if (row[2] == null || row[1] == null) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "This document is still downloading."), Toast.LENGTH_SHORT).show();
			return;
		}
		UserDatabase.logAction(activity, "Opening Premium Document", row[0]);
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(row[1])), "application/pdf");
			startActivity(Intent.createChooser(i, "Open PDF:"));
		} catch (Exception ex) {
			// Any failure to start the viewer ends in this toast instead of being rethrown.
			Toast.makeText(activity, SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
		}
	}

	private class PremiumDownloadsAdapter extends ListRowsAdapter<String[]> {
		PremiumDownloadsAdapter(List<String[]> rows) {
			super(rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = ListUtils.getListRow(activity, convertView);
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			String[] row = rows.get(position);
			long total = Long.parseLong(row[3]);
			String caption;
			// Completion comes before progress, so a completed row says Downloaded whatever its
			// sizes are.
			if (row[2] != null) {
				caption = SyncEngine.localizeString(activity, "Downloaded");
			} else if (total > 0) {
				// An integer percentage, rounded down: amountCompleted 512 of totalSize 2048 gives
				// 51200 / 2048 = 25%.
				caption = SyncEngine.localizeString(activity, "Downloading") + " " + (Long.parseLong(row[4]) * 100 / total) + "%";
			} else {
				// A total of zero or less means no size is known yet, and this branch also keeps
				// the division above from dividing by zero.
				caption = SyncEngine.localizeString(activity, "Queued");
			}
			holder.listTitle.setText(row[0]);
			holder.listCaption.setText(caption);
			ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
			return convertView;
		}
	}
}
