/*
 * Loads the download list on a background task each time reload runs, turning userDownloads rows
 * into one SeparatedListAdapter with a section per owner. The fragment registers with
 * DownloadsManager before its first load and unregisters in onDestroy. Change reports arrive off
 * the UI thread and are posted back to it. reload lets only one LoadDownloadsTask run at a time: a
 * request made during a load sets reloadAgain, and the finishing task starts one more load.
 * Tapping a row opens a dialog whose choices lead to DownloadsManager or to openDownload.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talnora.android.followme.iabevents.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the userDownloads rows (handouts, videos, abstracts, documents) in sections by the item
 * that owns them, with their progress. A finished download opens in the matching viewer (PDF,
 * VideoPlayer, audio); any download can be deleted, and an unfinished one restarted. Refreshes
 * whenever DownloadsManager reports a change.
 */
public class DownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener {
	public static final String TAG = "DownloadsFragment";

	/**
	 * reload starts a new task only when this is null or has finished.
	 */
	LoadDownloadsTask loadTask;
	/**
	 * A change reported while a load runs; the list is loaded once more when it ends.
	 */
	boolean reloadAgain = false;

	public DownloadsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Downloads");
		// Registered before the first load, so a change reported while that load runs sets
		// reloadAgain instead of being lost.
		DownloadsManager.addListener(this);
		reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the manager would keep calling a destroyed fragment.
		DownloadsManager.removeListener(this);
	}

	/**
	 * Called from the download thread; the reload is posted to the UI thread.
	 */
	@Override
	public void downloadsChanged() {
		// activity is null once detached. The fragment may also detach between posting and
		// running, hence the isAdded check.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					reload();
				}
			}
		});
	}

	private void reload() {
		// For example, two changes reported during one load both only set reloadAgain, so a single
		// extra load follows.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = new LoadDownloadsTask();
			loadTask.execute();
		} else {
			reloadAgain = true;
		}
	}

	/**
	 * One userDownloads row. completed is true only when the column holds 1; the adapter treats
	 * status 2 as waiting to retry.
	 */
	private static class Download {
		long rowid;
		String type;
		String name;
		String url;
		String localPath;
		boolean completed;
		long totalSize;
		long amountCompleted;
		int status;
	}

	private class LoadDownloadsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Downloads"));

			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			Cursor c = null;
			try {
				// Ordering by owner keeps each owner's rows together, which the sectioning below
				// relies on. SQLite sorts null owners first, and ordering by type then keeps those
				// rows grouped by type.
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, type, owningName, name, url, localPath, completed, totalSize, amountCompleted, status FROM userDownloads ORDER BY upper(owningName), type, upper(name)", null);
				String section = null;
				List<Download> rows = new ArrayList<Download>();
				while (c.moveToNext()) {
					Download d = new Download();
					d.rowid = c.getLong(0);
					d.type = c.getString(1);
					d.name = c.getString(3);
					d.url = c.getString(4);
					d.localPath = c.getString(5);
					// A null or any other value means unfinished.
					d.completed = !c.isNull(6) && c.getInt(6) == 1;
					d.totalSize = c.getLong(7);
					d.amountCompleted = c.getLong(8);
					d.status = c.getInt(9);

					// Documents and abstracts have no owner; they are grouped by their type.
					String rowSection = c.isNull(2) ? ("document".equals(d.type) ? SyncEngine.localizeString(activity, "Documents") : d.type) : c.getString(2);
					// The type can be null too; an empty title keeps the equals check below
					// working.
					if (rowSection == null) {
						rowSection = "";
					}
					// A section is closed when the title changes. For owners A, A, B, section A
					// gets two rows when B arrives, and B is added after the loop.
					if (section != null && !section.equals(rowSection)) {
						adapter.addSection(section, new DownloadsAdapter(rows));
						rows = new ArrayList<Download>();
					}
					section = rowSection;
					rows.add(d);
				}
				// section stays null only when there were no rows, and then no section is added.
				if (section != null) {
					adapter.addSection(section, new DownloadsAdapter(rows));
				}
			} catch (Exception ex) {
				// After a failure the sections built so far are still returned.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return adapter;
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// The result is dropped when the fragment has been removed, and a pending reloadAgain
			// is then not acted on.
			if (!isAdded()) {
				return;
			}
			// The follow-up load starts, and this result is still shown until it finishes.
			if (reloadAgain) {
				reloadAgain = false;
				loadTask = new LoadDownloadsTask();
				loadTask.execute();
			}
			ListUtils.setListAdapter(parentView, adapter, DownloadsFragment.this, SyncEngine.localizeString(activity, "You have no downloads."));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		// Rows that are not downloads, such as section headers, are ignored.
		if (!(item instanceof Download)) {
			return;
		}
		final Download d = (Download) item;
		final String openText = SyncEngine.localizeString(activity, "Open");
		final String restartText = SyncEngine.localizeString(activity, "Restart Download");
		final String deleteText = SyncEngine.localizeString(activity, "Delete");
		// A finished download offers Open and Delete; an unfinished one offers Restart and Delete.
		final String[] items = d.completed ? new String[] {openText, deleteText} : new String[] {restartText, deleteText};

		new AlertDialog.Builder(activity)
				.setTitle(d.name)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choices are matched by their localized text. Anything that is neither
						// Delete nor Restart can only be Open.
						if (items[which].equals(deleteText)) {
							DownloadsManager.deleteDownloadedFile(Long.toString(d.rowid), activity);
							reload();
						} else if (items[which].equals(restartText)) {
							DownloadsManager.restartDownload(activity, d.rowid);
						} else {
							openDownload(d);
						}
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
				.show();
	}

	private void openDownload(Download d) {
		Uri file = Uri.fromFile(new File(d.localPath));
		UserDatabase.logAction(activity, "Opening Download", d.url);
		try {
			// Video types go to VideoPlayer, paths ending in ".mp3" in any case go to an audio
			// viewer, and everything else is offered as a PDF through a chooser.
			if ("exhibitorVideo".equals(d.type) || "productVideo".equals(d.type)) {
				Intent intent = new Intent(activity, VideoPlayer.class);
				intent.setData(file);
				startActivity(intent);
			} else if (d.localPath.toLowerCase().endsWith(".mp3")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(file, "audio/mp3");
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(file, "application/pdf");
				startActivity(Intent.createChooser(intent, "Open PDF:"));
			}
		} catch (Exception ex) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
		}
	}

	private class DownloadsAdapter extends ListRowsAdapter<Download> {
		DownloadsAdapter(List<Download> rows) {
			super(rows);
		}

		@Override
		public long getItemId(int position) {
			return rows.get(position).rowid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = ListUtils.getListRow(activity, convertView);
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			Download d = rows.get(position);
			String caption;
			if (d.completed) {
				caption = SyncEngine.localizeString(activity, "Downloaded");
			} else if (d.totalSize > 0) {
				// The size is multiplied before dividing, so integer division does not return 0.
				// For example, 250 of 1000 bytes gives 250 * 100 / 1000 = 25%.
				caption = SyncEngine.localizeString(activity, "Downloading") + " " + (d.amountCompleted * 100 / d.totalSize) + "%";
			} else if (d.status == 2) {
				caption = SyncEngine.localizeString(activity, "Waiting to retry");
			} else {
				caption = SyncEngine.localizeString(activity, "Queued");
			}
			holder.listTitle.setText(d.name);
			holder.listCaption.setText(caption);
			ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
			ListUtils.enforceTextSizeLimits(activity, holder.listCaption);
			return convertView;
		}
	}
}
