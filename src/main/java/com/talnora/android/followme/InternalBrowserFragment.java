/*
 * Shows one UrlPage as an in-app browser and acts as that page's parent controller. The page
 * routes fragment launches, activity starts, URL handling and UI-thread work back through this
 * fragment to the hosting activity. Lifecycle callbacks pass pause and resume to the page's web
 * view. While the browser is visible the quick access bar is hidden, and a flag records that this
 * fragment did so, so that only a bar it hid is shown again on destroy or back. The action bar
 * gets back, reload and forward icons and a Done text button.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.iabevents.R;

import java.util.List;

public class InternalBrowserFragment extends TimedFragment implements Page.ParentController {
	UrlPage urlPage;
	TextView doneButton;
	public static final String TAG="InternalBrowserFragment";
	
	/**
	 * True only while this fragment holds the quick access bar hidden; every restore path checks
	 * it, so a bar that was already hidden when the browser opened stays hidden.
	 */
	boolean hidQuickAccessBar = false;

	public InternalBrowserFragment() {
		super();
		fragmentTag = TAG;
		// The page exists from construction with an empty URL, so initView can run in
		// onCreateView; the real address is loaded later from the arguments in onActivityCreated.
		urlPage = new UrlPage(this, "", null, false, false);
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = urlPage.initView(activity);
		return parentView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = this.getArguments();
		// Without a "url" argument nothing is loaded and the page keeps the title setting it was
		// built with.
		if (args != null && args.containsKey("url")) {
			urlPage.setUsePageTitle(true);
	    	urlPage.loadUrl(args.getString("url"));
		}
		if (quickAccessBarVisible) {
			hideQuickAccessBar();
			hidQuickAccessBar = true;
		}
    }
	
	@Override
    public void onPause() {
		// A failure while pausing the web view is printed and swallowed so that super.onPause
		// still runs.
		try {
			if (urlPage != null) {
				urlPage.webview.onPause();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	super.onPause();
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	if (quickAccessBarVisible) {
			hideQuickAccessBar();
			hidQuickAccessBar = true;
		}
    	// Runs on every resume; setDoneButton reuses and re-attaches the same button rather than
    	// adding a new one each time.
    	setDoneButton();
    	try {
			if (urlPage != null) {
				urlPage.webview.onResume();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
    @Override
	public void onDestroy() {
		// Same restore as in onBackPressed; clearing the flag keeps the bar from being shown
		// twice.
		if (hidQuickAccessBar) {
			showQuickAccessBar();
			hidQuickAccessBar = false;
		}
		super.onDestroy();
	}
    
    @Override
    public void onBackPressed(boolean hardwarePressed) {
    	if (hidQuickAccessBar) {
			showQuickAccessBar();
			hidQuickAccessBar = false;
		}
    	super.onBackPressed(hardwarePressed);
    }
    
    /* Implements Page.ParentController methods */
	@Override
	public void updateActionBar(String title) {
	}

	@Override
	public void launchFragment(Fragment fragment) {
		this.addFragment(fragment);
	}


	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		this.startActivityForResult(intent, requestCode);
	}


	@Override
	public void launchActivity(Intent intent) {
		this.startActivity(intent);
	}


	@Override
	public void finishActivity() {
		this.getActivity().finish();
	}

	@Override
	public void handleUrl(String url) {
		PanesURILauncher.launchUri(activity, Uri.parse(url), this);
	}
	
    @Override
    public Context getContext() {
    	// Falls back to the stored activity field when the fragment is not attached and
    	// getActivity returns null.
    	return getActivity() != null ? getActivity() : activity;
    }

	@Override
	public void runOnUiThread(Runnable runnable) {
		this.getActivity().runOnUiThread(runnable);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// One params object of 24 by 24 pixels is shared by all three icons.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24,24);

		//back button
		ImageView backButton = new ImageView(activity);
		backButton.setClickable(true);
		backButton.setImageResource(R.drawable.back_small_white_2x);
		backButton.setLayoutParams(layoutParams);
		backButton.setScaleType(ImageView.ScaleType.FIT_XY);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				urlPage.goBack();
			}
			
		});
		menuItems.add(backButton);
		
		//refresh button
		ImageView reloadButton = new ImageView(activity);
		reloadButton.setClickable(true);
		reloadButton.setImageResource(R.drawable.sync_ab);
		reloadButton.setLayoutParams(layoutParams);
		reloadButton.setScaleType(ImageView.ScaleType.FIT_XY);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				urlPage.reload();
			}
			
		});
		menuItems.add(reloadButton);
		
		//forward button
		ImageView forwardButton = new ImageView(activity);
		forwardButton.setClickable(true);
		forwardButton.setImageResource(R.drawable.forward_small_white_2x);
		forwardButton.setLayoutParams(layoutParams);
		forwardButton.setScaleType(ImageView.ScaleType.FIT_XY);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				urlPage.goForward();
			}
			
		});
		menuItems.add(forwardButton);
	}

	private void setDoneButton() {
		// Created lazily once and then kept across resumes.
		if (doneButton == null) {
			doneButton = new TextView(activity);
			doneButton.setText(SyncEngine.localizeString(activity,"Done"));
			doneButton.setTextColor(0xffffffff);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Done behaves like a software back press, so the quick access bar restore in
					// onBackPressed runs.
					InternalBrowserFragment.this.onBackPressed(false);
				}
			});
		}
		// A view may have only one parent, so the button is detached before the bar adds it again
		// on a later resume.
		if (doneButton.getParent() != null) {
			((ViewGroup) doneButton.getParent()).removeView(doneButton);
		}
		defaultBar.setIconEnabled(false);
		defaultBar.addViewToRight(doneButton);
	}

		
}
