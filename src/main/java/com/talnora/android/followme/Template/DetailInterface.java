package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Page calls for the detail screens: button states (Template.setButtonLoading, run by the callers
 * through executeUiJavascript) and the notes badge on list items.
 */
public class DetailInterface extends TemplateInterface {

	public DetailInterface(Activity activity, WebView webView) {
		this.activity = activity;
		setWebview(webView);
	}

	/**
	 * Shows the notes badge (block list_item.adornments.notes) on the list item with this id.
	 */
	public void addHandoutNotesAdornment(String itemId) {
		executeUiJavascript(activity, "Template.addNotesAdornment(" + escapeParameter(itemId) + ")");
	}
}
