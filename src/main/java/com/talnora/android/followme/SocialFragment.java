/*
 * Builds a tabbed social screen from the show record's "social_screen_features" array. Each entry
 * names a service (Twitter, RSS, Pictures or URL) and becomes a Page plus a matching Tab under the
 * same key. Pages go into a SocialTabController over the ViewPager, and a PagerTabBar draws the
 * tabs and the more button. As the pages' ParentController, the fragment lets them change the
 * action bar, open fragments, activities and links, and run work on the UI thread. It also handles
 * photo pick, capture and upload results, showing a Crouton, logging the outcome and refreshing
 * pictures after an upload when connected.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.iabevents.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFragment extends TimedFragment implements Page.ParentController {
	public static final String SERVICE_TWITTER = "Twitter";
	public static final String SERVICE_RSS = "RSS";
	public static final String SERVICE_PICTURES = "Pictures";
	public static final String SERVICE_URL = "URL";
	
	private static final int PHOTO_PREVIEW_SIZE = 300;
	private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";
	public static final String TAG = "SocialFragment";
	
	SocialTabController tabController;
	ViewPager pager;
	TabWidget tabWidget;
	PagerTabBar tabBar;
	ImageView moreButton;
	
	
	public SocialFragment(){
		super();
		fragmentTag = TAG;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);
		pager = (ViewPager) parentView.findViewById(R.id.pager);
		// ViewPager treats an offscreen limit below 1 as 1, so neighbouring pages are still
		// created.
		pager.setOffscreenPageLimit(0);
		tabWidget = (TabWidget) parentView.findViewById(R.id.tabbar);
		moreButton = (ImageView) parentView.findViewById(R.id.more_button);
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Names this screen for the timed statistics kept by TimedFragment.
		setTimedAction(STATS_SCREEN_IDENTIFIER);
		setHasOptionsMenu(true);
		// read tab data from the show record
		JSONArray tabsJson = SyncEngine
				.getShowRecord(activity)
				.optJSONArray("social_screen_features");
		// LinkedHashMap keeps the JSON order, so page positions line up with the order of tabList.
		Map<String, Page> pageList = new LinkedHashMap<String, Page>();
		List<Tab> tabList = new ArrayList<Tab>();
		if (tabsJson != null) {
			for (int i = 0; i < tabsJson.length(); i++) {
				JSONObject tabJson = tabsJson.optJSONObject(i);
				String service = tabJson.optString("service");
				String title = tabJson.optString("name");
				String icon = tabJson.optString("icon");
				icon = Utils.resourcePathForImage(activity, icon);
				String target = tabJson.optString("target", null);
				// optString returns a JSON null as the text "null", which is turned back into a
				// real null here.
				target = "null".equals(target) ? null : target;
				// Appending the array position keeps keys distinct when titles repeat, e.g. two
				// "News" entries at positions 0 and 2 give "News_0" and "News_2".
				String name = title + "_" + Integer.toString(i);
				boolean controlVisibility = tabJson.optBoolean("control_visibility", true);
				// An entry with an unrecognised service is skipped entirely: it gets neither a
				// page nor a tab.
				if (SERVICE_TWITTER.equals(service)) {
					Page page = new SocialTwitterFeed(this,
							title);
					pageList.put(name, page);
					tabList.add(new Tab(name, title, icon));
				} else if (SERVICE_RSS.equals(service)) {
					Page page = new SocialRssFeed(this,
							title, target);
					pageList.put(name, page);
					tabList.add(new Tab(name, title, icon));
				} else if (SERVICE_URL.equals(service)) {
					Page page = new UrlPage(this, title, target,
							controlVisibility, false);
					pageList.put(name, page);
					tabList.add(new Tab(name, title, icon));
				} else if (SERVICE_PICTURES.equals(service)) {
					Page page = new SocialPictures(this, title);
					pageList.put(name, page);
					tabList.add(new Tab(name, title, icon));
				}
			}
		}
		tabController = new SocialTabController(activity, pager, pageList);
		tabBar = new PagerTabBar(activity, tabController, tabList);
		tabBar.setTabWidget(tabWidget);
		tabBar.setMoreButton(moreButton);
		// load runs after the tab widget and more button are attached, so the bar has its views in
		// place.
		tabBar.load();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// tabController is still null if the fragment pauses before onActivityCreated has run.
		if(tabController != null)
			tabController.pause();
	}
	
	@Override
	public void updateActionBar(String title) {
		setActionBarTitle(title);
		// Old items are removed and a fresh list is built, so only the current page's items
		// remain.
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}
	
	@Override
	public void launchFragment(Fragment fragment){
		addFragment(fragment);
	}
	
	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void launchActivity(Intent intent) {
		startActivity(intent);
	}
	
	@Override
	public void finishActivity() {
		getActivity().finish();
	}

	@Override
	public void handleUrl(String url) {
		PanesURILauncher.launchUri(activity, Uri.parse(url), this);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// With no current page, the action bar is left without menu items.
		Page current = tabController.getCurrentPage();
		if(current != null){
			current.updateMenuItems(menuItems);
		}
	}

	@Override
	public Context getContext() {
		// Falls back to the stored activity when the fragment is detached and getActivity returns
		// null.
		return getActivity() == null ? activity : getActivity();
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		getActivity().runOnUiThread(runnable);
	}
	
	
	/**
	 * Handle activity results.
	 * 
	 * 1007 - chose from gallery
	 * 1008 - took new photo
	 * 1009 - photo upload result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picking and capturing are handled only on RESULT_OK, and the result's Uri is passed on,
		// or null when the Intent is missing.
		if(resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE) {
			SocialPictures.onChoosePicture(activity, data != null ? data.getData() : null);
		} else if(resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE) {
			SocialPictures.onTakePicture(activity, data != null ? data.getData() : null);
		} else if(requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD) {
			// For uploads, RESULT_OK confirms and RESULT_CANCELED reports an error; any other
			// result code is ignored.
			if(resultCode == Activity.RESULT_OK) {
				
				Crouton.makeText(
						activity, 
						SyncEngine.localizeString(activity, "Your picture has been uploaded."),
						Style.CONFIRM).show();
				
				UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
					@Override
					public void onConnectionDetermined(boolean isConnected, boolean intervening) {
						// Pictures are refreshed only when a connection exists and intervening is
						// false.
						if(isConnected && !intervening) {
							SocialPictures.updatePictures(activity);
						}
					}
				});				
				
			} else if(resultCode == Activity.RESULT_CANCELED) {
				Crouton.makeText(
						activity,
						SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."),
						Style.ALERT).show();
				
				UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
			}
		}
	}
	
	
	private class SocialTabController extends PagerTabController {

		public SocialTabController(Context ctx, ViewPager pager) {
			super(ctx, pager);
		}
		
		public SocialTabController(Context ctx, ViewPager pager, Map<String, Page> pageIndex) {
			super(ctx, pager, pageIndex);
		}
		
		@Override
		public void openPage(String name) {
			// Names not in mPageIndex are ignored, so nothing changes.
			if (mPageIndex.containsKey(name)) {
				// Read before switching, so current is the page being left.
				Page current = getCurrentPage();
				int index = mPageIndex.get(name);
				// Switches without animation.
				mPager.setCurrentItem(index, false);
				Page page = mPageAdapter.getPage(index);
				if(page instanceof UrlPage){
					String target = ((UrlPage)page).getTarget();
					UserDatabase.logAction(SocialFragment.this.getContext(), 
							"Social Screen URL Opened",
							target);
				}
				// The old page is hidden before the new one is shown; reopening the current page
				// calls onHide and then onShow on that same page.
				if (current != null) {
					current.onHide();
				}
				page.onShow();
			}
		}

	}

}
