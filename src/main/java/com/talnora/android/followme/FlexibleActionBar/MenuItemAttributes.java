package com.talnora.android.followme.FlexibleActionBar;

/**
 * Margins (in pixels) for a view added to the action bar menu; set as the view's tag.
 */
public class MenuItemAttributes {

	public int leftMargin;
	public int rightMargin;
}
