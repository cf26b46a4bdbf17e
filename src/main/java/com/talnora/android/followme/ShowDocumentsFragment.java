package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the show's documents and dailies ("documents" table), in sections by their category
 * (documentCategorys.level1). A tap downloads the PDF through DownloadsManager, or opens it once
 * downloaded, with the handout-notes viewer offered next to the plain viewer. Arguments: "type"
 * ("document" or "daily") limits the list; "id" (documents.serverId) lists that document alone
 * and opens it.
 */
public class ShowDocumentsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener {
	public static final String TAG = "ShowDocumentsFragment";

	String documentId;
	String documentType;
	/**
	 * Url of a document the user asked to open while it was still downloading.
	 */
	String pendingUrl;
	SimpleDateFormat dateFormat;

	public ShowDocumentsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.simple_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Documents");
		Bundle args = getArguments();
		if (args != null) {
			documentId = args.getString("id");
			documentType = args.getString("type");
		}
		DownloadsManager.addListener(this);
		new LoadDocumentsTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadsManager.removeListener(this);
	}

	/**
	 * Called from the download thread; the work is posted to the UI thread.
	 */
	@Override
	public void downloadsChanged() {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pendingUrl != null && isAdded() && getDownloadedPath(activity, pendingUrl) != null) {
					String url = pendingUrl;
					pendingUrl = null;
					openPdf(getDownloadedPath(activity, url));
				}
			}
		});
	}

	private class LoadDocumentsTask extends AsyncTask<Void, Void, ListAdapter> {
		List<String[]> documents = new ArrayList<String[]>();

		@Override
		protected ListAdapter doInBackground(Void... params) {
			if ("daily".equals(documentType)) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Dailies"));
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Documents"));
			}
			dateFormat = Utils.getDateFormat(activity);
			dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));

			String sql = "SELECT documents.serverId, documents.name, documents.url, documents.date, documentCategorys.level1 FROM documents " +
					"LEFT OUTER JOIN documentCategorys ON documentCategorys.documentId = documents.serverId";
			String[] args = null;
			if (documentId != null) {
				sql += " WHERE documents.serverId = ?";
				args = new String[] {documentId};
			} else if (documentType != null) {
				sql += " WHERE documents.type = ?";
				args = new String[] {documentType};
			}
			sql += " ORDER BY documentCategorys.level1, documents.sortText, documents.date DESC, upper(documents.name)";

			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			try {
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery(sql, args);
				String section = null;
				List<String[]> sectionRows = new ArrayList<String[]>();
				while (c.moveToNext()) {
					// {serverId, name, url, date (seconds), category}
					String[] row = new String[] {c.getString(0), c.getString(1), c.getString(2), c.isNull(3) ? null : Long.toString(c.getLong(3)), c.isNull(4) ? "" : c.getString(4)};
					if (section != null && !section.equals(row[4])) {
						adapter.addSection(section, new DocumentsAdapter(sectionRows));
						sectionRows = new ArrayList<String[]>();
					}
					section = row[4];
					sectionRows.add(row);
					documents.add(row);
				}
				if (section != null) {
					adapter.addSection(section, new DocumentsAdapter(sectionRows));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			return adapter;
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(ShowDocumentsFragment.this);

			// Opened for one document (from search): open it straight away.
			if (documentId != null && documents.size() > 0) {
				handleDocument(documents.get(0));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		if (item instanceof String[]) {
			handleDocument((String[]) item);
		}
	}

	/**
	 * Local path of a finished download of the url, or null.
	 */
	static String getDownloadedPath(Context ctx, String url) {
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1", new String[] {url});
			if (c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Downloaded: offer the PDF viewer and the handout notes. Downloading: open it when done.
	 * Otherwise queue the download.
	 */
	private void handleDocument(final String[] document) {
		final String serverId = document[0];
		final String url = document[2];
		if (url == null || url.length() == 0) {
			return;
		}

		final String path = getDownloadedPath(activity, url);
		if (path != null) {
			String[] items = new String[] {SyncEngine.localizeString(activity, "Open"), PDFViewer.getHandoutButtonText(activity, serverId, "document")};
			new AlertDialog.Builder(activity)
					.setTitle(document[1])
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								UserDatabase.logAction(activity, "Viewing PDF", url);
								openPdf(path);
							} else {
								PDFViewer.handlePDFAction(activity, serverId, "document");
							}
						}
					})
					.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
					.show();
		} else {
			if (!UserDatabase.queryHasResults(activity, "SELECT rowid FROM userDownloads WHERE url = ?", new String[] {url})) {
				DownloadsManager.addDownload(activity, "document", null, null, serverId, document[1], url);
				UserDatabase.logAction(activity, "Downloading PDF", url);
			}
			pendingUrl = url;
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Downloading... The document opens when the download is complete."), Toast.LENGTH_SHORT).show();
		}
	}

	private void openPdf(String path) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
			startActivity(Intent.createChooser(i, "Open PDF:"));
		} catch (Exception ex) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
		}
	}

	private class DocumentsAdapter extends ListRowsAdapter<String[]> {
		DocumentsAdapter(List<String[]> rows) {
			super(rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = ListUtils.getListRow(activity, convertView);
			ListViewHolder holder = (ListViewHolder) convertView.getTag();
			String[] row = rows.get(position);
			holder.listTitle.setText(row[1]);
			if (row[3] != null) {
				holder.listCaption.setText(dateFormat.format(new Date(Long.parseLong(row[3]) * 1000)));
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
			return convertView;
		}
	}
}
