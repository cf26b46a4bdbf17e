package com.talnora.android.followme.FlexibleActionBar;

import android.widget.TextView;

/**
 * One tab of a BaseTabBar. Without an image (imgUrl and imgDrawable null) it is shown as text.
 * imgUrl may be an http URL, a file:/// path or an asset path.
 */
public class Tab {

	public String name;
	public String title;
	public String imgUrl;
	public Integer imgDrawable;
	public int badge;
	public TextView badgeTextView;

	public Tab(String name, String title, String imgUrl) {
		this.name = name;
		this.title = title;
		this.imgUrl = (imgUrl != null && imgUrl.length() > 0) ? imgUrl : null;
	}
}
