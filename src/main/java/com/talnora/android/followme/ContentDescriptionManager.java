package com.talnora.android.followme;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a view's accessibility description from parts, for example "Acme, Booth: 12, Bookmarked,
 * Has video". Every add updates the view at once, so complete() is only needed after clear().
 */
public class ContentDescriptionManager {
	private Context ctx;
	private View view;
	private List<String> parts = new ArrayList<String>();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	/**
	 * Empty or null text is skipped.
	 */
	public void add(String text) {
		if (text != null && text.trim().length() > 0) {
			parts.add(text);
		}
		complete();
	}

	public void addBookmarked() {
		add(SyncEngine.localizeString(ctx, "Bookmarked"));
	}

	public void addNotBookmarked() {
		add(SyncEngine.localizeString(ctx, "Not Bookmarked"));
	}

	public void addVideoAdornment() {
		add(SyncEngine.localizeString(ctx, "Has video"));
	}

	public void addHandoutAdornment() {
		add(SyncEngine.localizeString(ctx, "Has handouts"));
	}

	public void addEventAdornment() {
		add(SyncEngine.localizeString(ctx, "Has events"));
	}

	public void clear() {
		parts.clear();
		complete();
	}

	/**
	 * Writes the parts gathered so far to the view.
	 */
	public void complete() {
		view.setContentDescription(TextUtils.join(", ", parts));
	}
}
