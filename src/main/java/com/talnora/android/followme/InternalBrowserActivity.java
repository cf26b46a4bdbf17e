/*
 * Shows a single UrlPage inside a modal activity. init builds the page view into the content area
 * and loads the "url" intent extra, with the page title passed to the action bar through
 * updateActionBar. Back, reload and forward icons forward their taps to the page, and
 * finishActivity closes this activity. The fragment, URL-handling and activity-launch callbacks
 * are empty here.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.iabevents.R;

import java.util.List;

public class InternalBrowserActivity extends ModalActivity implements Page.ParentController {
	
	UrlPage urlPage;

	@Override
	public void init() {
		// The page is created and its view attached before the extras are read, so a missing "url"
		// extra leaves an empty page on screen.
		urlPage = new UrlPage(this, "", null, false, false);
		activityContentView.addView(urlPage.initView(this));
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("url")) {
    		urlPage.setUsePageTitle(true);
			urlPage.loadUrl(extras.getString("url"));
		}
	}

	@Override
	protected View createDoneButton() {
		TextView doneButton = new TextView(this);
		doneButton.setText(SyncEngine.localizeString(this, "Done"));
		return doneButton;
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> actionBarMenuItems) {
		// Each icon is fixed at 24 by 24 pixels, and FIT_XY stretches the drawable to that box.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
		ImageView back = new ImageView(this);
		back.setClickable(true);
		back.setImageResource(R.drawable.back_small_white_2x);
		back.setLayoutParams(layoutParams);
		back.setScaleType(ImageView.ScaleType.FIT_XY);
		back.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					urlPage.goBack();
				}
			}
		);
		actionBarMenuItems.add(back);
		ImageView reload = new ImageView(this);
		reload.setClickable(true);
		reload.setImageResource(R.drawable.sync_ab);
		reload.setLayoutParams(layoutParams);
		reload.setScaleType(ImageView.ScaleType.FIT_XY);
		reload.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					urlPage.reload();
				}
			}
		);
		actionBarMenuItems.add(reload);
		ImageView forward = new ImageView(this);
		forward.setClickable(true);
		forward.setImageResource(R.drawable.forward_small_white_2x);
		forward.setLayoutParams(layoutParams);
		forward.setScaleType(ImageView.ScaleType.FIT_XY);
		forward.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					urlPage.goForward();
				}
			}
		);
		actionBarMenuItems.add(forward);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * The callbacks with empty bodies are ignored.
	 */
	@Override
	public void launchFragment(Fragment fragment) {
	}

	@Override
	public void updateActionBar(String title) {
		setActionBarTitle(title);
	}

	@Override
	public void handleUrl(String url) {
	}

	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
	}

	@Override
	public void launchActivity(Intent intent) {
	}

	@Override
	public void finishActivity() {
		finish();
	}

}
