package com.talnora.android.followme;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The small bar on top of a detail screen opened from the message center: a Back control that
 * closes the screen (unless it is the first one of the message center) and the screen's title.
 */
public class MessageCenterNav {

	private final TimedFragment owner;

	public MessageCenterNav(TimedFragment owner, View navbar, String title, boolean isFirstScreen) {
		this.owner = owner;
		LinearLayout bar = (LinearLayout) navbar;
		bar.removeAllViews();
		bar.setVisibility(View.VISIBLE);
		int padding = Utils.dpToPx(owner.activity, 8);

		if (!isFirstScreen) {
			TextView back = new TextView(owner.activity);
			back.setText(SyncEngine.localizeString(owner.activity, "Back"));
			back.setPadding(padding, padding, padding, padding);
			back.setClickable(true);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageCenterNav.this.owner.popLastFragment();
				}
			});
			bar.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		TextView titleView = new TextView(owner.activity);
		titleView.setText(title);
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(padding, padding, padding, padding);
		bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}
}
