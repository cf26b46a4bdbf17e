package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talnora.android.followme.Template.Template;

/**
 * Builds a detail screen's page from its template in the background, with the loading dialog
 * meanwhile, and shows it in the screen's web view. doInBackground fills tpl, with the parts below
 * where they fit: their labels and link texts are localized in the screen's caption context, their
 * values HTML-escaped.
 */
abstract class DetailPageTask extends AsyncTask<Void, Void, String> {
	final FMTemplateFragment fragment;
	final String captionContext;
	Template tpl;

	DetailPageTask(FMTemplateFragment fragment, String captionContext) {
		this.fragment = fragment;
		this.captionContext = captionContext;
	}

	static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	static String htmlText(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	String localize(String text) {
		return SyncEngine.localizeString(fragment.activity, text, text, captionContext);
	}

	/**
	 * A row of the item's table; with a url, a link row.
	 */
	void parseRow(String label, String value, String url) {
		tpl.assign("NAME", localize(label));
		tpl.assign("VALUE", htmlText(value));
		if (url != null) {
			tpl.assign("BTNURL", htmlText(url));
			tpl.parse("main.content.section.item.table.link_table_row");
		} else {
			tpl.parse("main.content.section.item.table.table_row");
		}
	}

	/**
	 * A link button, as an item of its own.
	 */
	void parseLink(String text, String url) {
		tpl.assign("BTNTEXT", localize(text));
		tpl.assign("BTNURL", url);
		tpl.assign("BTNCLASS", "");
		tpl.parse("main.content.section.item.link");
		tpl.parse("main.content.section.item");
	}

	/**
	 * The title, as an item of its own.
	 */
	void parseTitle(String text) {
		tpl.assign("TEXT", htmlText(text));
		tpl.parse("main.content.section.item.title");
		tpl.parse("main.content.section.item");
	}

	/**
	 * The picture, as an item of its own: its cached copy, or else its address, which is then
	 * cached.
	 */
	void parseImage(String url) {
		Uri local = ImageCaching.localURLForURL(fragment.activity, url, false);
		if (local != null) {
			tpl.assign("IMAGEURL", local.toString());
		} else {
			tpl.assign("IMAGEURL", htmlText(url));
			ImageCaching.cacheURL(fragment.activity, url, null);
		}
		tpl.parse("main.content.section.item.image");
		tpl.parse("main.content.section.item");
	}

	/**
	 * The page of an item that is gone: the text alone.
	 */
	String notAvailablePage(String text) {
		tpl.assign("TEXT", text);
		tpl.parse("main.content.section.item.paragraph");
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.parse("main.content");
		return fragment.finishParsingTemplate(tpl);
	}

	@Override
	protected void onPreExecute() {
		fragment.showLoadingDialog();
	}

	@Override
	public void onPostExecute(String html) {
		if (fragment.webView != null) {
			fragment.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
	}
}
