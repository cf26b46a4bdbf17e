/*
 * Loads a book and its links in an AsyncTask, fills the Books template block by block and gives
 * the HTML to the WebView in onPostExecute. Values are assigned before each parse, and blocks are
 * parsed from the inside out: row, table, item, section, content.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.DataClasses.Book;
import com.talnora.android.followme.DataClasses.BookLink;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.Template.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Template detail of one library book ("id" = books.serverId): cover image, title and type, one
 * link button per purchase link (bookLinks) and the description. A null id, which the library
 * passes for its header rows, gives an empty page.
 */
public class BookFragment extends FMTemplateFragment {
	public static final String TAG = "BookFragment";
	private static final String CAPTION_CONTEXT = "Books";

	public BookFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The timed action is named here; its id is set only after the book has loaded.
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Book");
		new InitializeBookTask().execute();
	}

	private class InitializeBookTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Book", "Book", CAPTION_CONTEXT));
			// The id is the book's serverId and keys both queries.
			String bookId = getArguments() != null ? getArguments().getString("id") : null;

			Book book = null;
			List<BookLink> links = new ArrayList<BookLink>();
			if (bookId != null) {
				try {
					CoreAppsDatabase db = CoreAppsDatabase.getInstance(activity);
					book = db.load(Book.class, "serverId = ?", new String[] {bookId});
					// Sorting on upper(name) ignores case, so "atlas" comes before "Zebra".
					links = db.query(BookLink.class, "bookId = ?", new String[] {bookId}, null, "upper(name)");
				} catch (Exception ex) {
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				}
			}

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, bookId);
			tpl.assign("DETAILTYPE", "book");
			// The content block is still parsed for a missing book, so the page keeps its frame.
			if (book == null) {
				tpl.parse("main.content");
				return finishParsingTemplate(tpl);
			}
			setTimedId(book.serverId);

			if (book.imageUrl != null && book.imageUrl.length() > 0) {
				Uri cachedUrl = ImageCaching.localURLForURL(activity, book.imageUrl, false);
				// When the image is not cached yet, the page uses the remote URL as IMGSRC and
				// cacheURL stores it for later. A cached copy goes in as IMAGEURL.
				if (cachedUrl == null) {
					tpl.assign("IMGSRC", book.imageUrl);
					ImageCaching.cacheURL(activity, book.imageUrl, null);
				} else {
					tpl.assign("IMAGEURL", cachedUrl.toString());
				}
				tpl.parse("main.content.section.item.image");
				tpl.parse("main.content.section.item");
			}

			tpl.assign("NAME", SyncEngine.localizeString(activity, "Title", "Title", CAPTION_CONTEXT));
			tpl.assign("VALUE", book.name);
			// The Title row is always added; the Type row only when a type is set.
			tpl.parse("main.content.section.item.table.table_row");
			if (book.type != null && book.type.length() > 0) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Type", "Type", CAPTION_CONTEXT));
				tpl.assign("VALUE", book.type);
				tpl.parse("main.content.section.item.table.table_row");
			}
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			for (BookLink link : links) {
				if (link.url == null || link.url.length() == 0) {
					continue;
				}
				// The button text falls back to the URL, and a price is added after it: name
				// "Store" with price "12.00" gives "Store (12.00)".
				String text = link.name != null ? link.name : link.url;
				if (link.price != null && link.price.length() > 0) {
					text += " (" + link.price + ")";
				}
				tpl.assign("BTNURL", link.url);
				tpl.assign("BTNCLASS", "purchase");
				tpl.assign("BTNTEXT", text);
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
			}
			// The image, details and link items close into one section; the description gets a
			// section of its own.
			tpl.parse("main.content.section");

			if (book.description != null && book.description.length() > 0) {
				// Clears BTNCLASS, which the last link set to "purchase", before the about section
				// is parsed.
				tpl.assign("BTNCLASS", "");
				tpl.assign("SECTIONCLASS", "section-about");
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, book.description, 2));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// If the view was destroyed while the task ran, the HTML is dropped.
			if (webView != null) {
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
