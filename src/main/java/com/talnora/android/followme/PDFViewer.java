/*
 * On creation, loadHandout() reads the handout's url and owner and any downloaded copy, then the
 * pager, bookmark box and note field are built and the current page is shown. page is the only
 * navigation state. showPage() saves the notes of the page being left before switching, and
 * onPause() saves them as well. pageShown keeps saveNotes() idle until the first page has been
 * shown. Bookmarks and notes are read and written through UserDatabase, keyed by handout id, page
 * and type, with url and owner stored alongside.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in: PDF renderer. Pages are not drawn here: the handout opens in the device's PDF viewer
 * through ACTION_VIEW (the downloaded file when there is one), and this screen keeps the user's
 * notes and bookmarks page by page in UserDatabase.
 */
public class PDFViewer extends Activity {
	/**
	 * Default caption context, also used by the three-argument getHandoutButtonText().
	 */
	private static final String CAPTION_CONTEXT = "Handouts";

	/**
	 * Identity of the open handout: id and type come from the intent, owningId from loadHandout().
	 */
	public static class HandoutWrapper {
		public String handoutId;
		public String type;
		public String owningId;
		public ArrayList<HandoutPage> handoutPages;

		public HandoutWrapper() {
		}
	}

	public static class HandoutPage {
		public int pageNumber;
		public boolean bookmarked;
		public String url;
		public String noteText;

		public HandoutPage() {
		}
	}

	private HandoutWrapper handout;
	private String url;
	private String localPath;
	/**
	 * One-based; the previous button keeps it at 1 or more, while the next button increments it
	 * with no limit.
	 */
	private int page = 1;
	/**
	 * Until the first showPage(), the note field is still empty; without this flag, that first
	 * call would save the empty text over page 1's stored notes.
	 */
	private boolean pageShown = false;

	private TextView pageLabel;
	private CheckBox bookmark;
	private EditText notes;

	/**
	 * Opens the handout of the given type: "event", "exhibitor", "product" or "document".
	 */
	public static void handlePDFAction(Context ctx, String handoutId, String type) {
		Intent i = new Intent(ctx, PDFViewer.class);
		i.putExtra("handoutId", handoutId);
		i.putExtra("type", type);
		// Android requires NEW_TASK when an activity is started from a context that is not an
		// activity.
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(i);
	}

	public static String getHandoutButtonText(Context ctx, String handoutId, String type) {
		return getHandoutButtonText(ctx, handoutId, type, CAPTION_CONTEXT);
	}

	public static String getHandoutButtonText(Context ctx, String handoutId, String type, String captionContext) {
		// The label depends only on whether the handout already has notes.
		if (UserDatabase.handoutHasNotes(ctx, handoutId, type)) {
			return SyncEngine.localizeString(ctx, "View Notes", "View Notes", captionContext);
		}
		return SyncEngine.localizeString(ctx, "Take Notes", "Take Notes", captionContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handout = new HandoutWrapper();
		handout.handoutId = getIntent().getStringExtra("handoutId");
		handout.type = getIntent().getStringExtra("type");
		loadHandout();
		// Restored after loadHandout(); a non-null state also means the screen was recreated, so
		// the document is not opened again further down.
		if (savedInstanceState != null) {
			page = savedInstanceState.getInt("page", 1);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setText(UserDatabase.getHandoutName(this, handout.handoutId, handout.type));
		layout.addView(title);

		LinearLayout pager = new LinearLayout(this);
		Button previous = new Button(this);
		previous.setText("<");
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (page > 1) {
					showPage(page - 1);
				}
			}
		});
		pageLabel = new TextView(this);
		pageLabel.setGravity(Gravity.CENTER);
		Button next = new Button(this);
		next.setText(">");
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(page + 1);
			}
		});
		pager.addView(previous);
		pager.addView(pageLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		pager.addView(next);
		layout.addView(pager);

		bookmark = new CheckBox(this);
		bookmark.setText(SyncEngine.localizeString(this, "Bookmark Page", "Bookmark Page", CAPTION_CONTEXT));
		bookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checkbox is reset from the database after the toggle, so it shows the stored
				// state rather than its own click toggle.
				UserDatabase.toggleHandoutPageBookmark(PDFViewer.this, handout.handoutId, page, handout.type, url, handout.owningId);
				bookmark.setChecked(UserDatabase.isHandoutPageBookmarked(PDFViewer.this, handout.handoutId, page, handout.type));
			}
		});
		layout.addView(bookmark);

		notes = new EditText(this);
		notes.setGravity(Gravity.TOP);
		notes.setHint(SyncEngine.localizeString(this, "Take Notes", "Take Notes", CAPTION_CONTEXT));
		layout.addView(notes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button open = new Button(this);
		open.setText(SyncEngine.localizeString(this, "Open", "Open", CAPTION_CONTEXT));
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDocument();
			}
		});
		layout.addView(open);

		setContentView(layout);
		// This first call also sets pageShown, so later page changes and onPause() save notes.
		showPage(page);

		// Opens the external viewer only on first creation, not after a recreation such as a
		// rotation.
		if (savedInstanceState == null) {
			openDocument();
		}
	}

	/**
	 * Reads the handout's url and owner (from documents for type "document", otherwise from
	 * handouts) and the local path of its finished download.
	 */
	private void loadHandout() {
		QueryResults row;
		if ("document".equals(handout.type)) {
			row = FMDatabase.getDatabase(this).rawQuery("SELECT url, serverId FROM documents WHERE serverId = ?", new String[] { handout.handoutId });
		} else {
			row = FMDatabase.getDatabase(this).rawQuery("SELECT url, assignedId FROM handouts WHERE serverId = ?", new String[] { handout.handoutId });
		}
		// With no matching row, url and owner stay null and are turned into "" just below.
		if (row.moveToFirst()) {
			url = row.getString(0);
			handout.owningId = row.getString(1);
		}
		// Notes are matched on url and owner, which must not be null.
		if (url == null) {
			url = "";
		}
		if (handout.owningId == null) {
			handout.owningId = "";
		}

		// A finished download matches by full url or by the file name after the last slash; for
		// example a url ending in "docs/guide.pdf" also matches a download named "guide.pdf".
		Cursor dl = UserDatabase.getDatabase(this).rawQuery("SELECT localPath FROM userDownloads WHERE (url = ? OR name = ?) AND completed IS NOT NULL AND localPath IS NOT NULL",
				new String[] { url, url.substring(url.lastIndexOf("/") + 1) });
		if (dl.moveToFirst()) {
			localPath = dl.getString(0);
		}
		dl.close();
	}

	private void showPage(int newPage) {
		// Must run before page changes, since saveNotes() writes under the current page.
		saveNotes();
		page = newPage;
		pageLabel.setText(SyncEngine.localizeString(this, "Page", "Page", CAPTION_CONTEXT) + " " + page);
		bookmark.setChecked(UserDatabase.isHandoutPageBookmarked(this, handout.handoutId, page, handout.type));
		String text = UserDatabase.getHandoutNoteText(this, handout.handoutId, page, handout.type);
		notes.setText(text != null ? text : "");
		pageShown = true;
	}

	/**
	 * Saves the shown page's notes when they changed and tells the detail screens.
	 */
	private void saveNotes() {
		if (!pageShown) {
			return;
		}
		String text = notes.getText().toString();
		String saved = UserDatabase.getHandoutNoteText(this, handout.handoutId, page, handout.type);
		// A null stored note counts as "", so leaving an untouched blank page writes nothing.
		if (text.equals(saved != null ? saved : "")) {
			return;
		}

		UserDatabase.saveHandoutNotes(this, handout.handoutId, page, handout.type, text, url, handout.owningId);

		// Only event, exhibitor and product handouts have a broadcast; other types are saved
		// without one.
		String action = null;
		if ("event".equals(handout.type)) {
			action = EventDetailFragment.HANDOUT_NOTES_UPDATED;
		} else if ("exhibitor".equals(handout.type)) {
			action = ExhibitorDetailFragment.HANDOUT_NOTES_UPDATED;
		} else if ("product".equals(handout.type)) {
			action = ProductDetailFragment.HANDOUT_NOTES_UPDATED;
		}
		if (action != null) {
			Intent intent = new Intent(action);
			intent.putExtra("id", handout.handoutId);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void openDocument() {
		try {
			// Prefers the downloaded file and otherwise hands the remote url to the viewer.
			Uri uri = localPath != null ? Uri.fromFile(new File(localPath)) : Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(uri, "application/pdf");
			startActivity(Intent.createChooser(i, SyncEngine.localizeString(this, "Open PDF:", "Open PDF:", CAPTION_CONTEXT)));
		} catch (Exception e) {
			new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
					.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type.", CAPTION_CONTEXT))
					.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), null)
					.show();
		}
	}

	@Override
	protected void onPause() {
		// Also saves when the external viewer opened by openDocument() takes over the screen.
		saveNotes();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the page number is kept; its notes and bookmark are reloaded from the database by
		// showPage().
		outState.putInt("page", page);
	}
}
