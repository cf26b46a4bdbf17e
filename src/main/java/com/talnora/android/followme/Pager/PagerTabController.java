/*
 * Builds a PageAdapter from the pages map and records each name's position in mPageIndex, then
 * registers itself for page changes. A page switch arrives either through openPage, which sets the
 * item and calls onHide/onShow itself, or through a swipe reported to onPageSelected. mOpening
 * keeps onPageSelected from repeating those callbacks while openPage is running. mSelected holds
 * the last selected position, so the swipe path knows which page to hide.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts named Pages into a ViewPager, in the order of the map. openPage switches to a page by
 * name; a swipe does the same. The page left gets onHide, the page shown gets onShow.
 */
public class PagerTabController implements ViewPager.OnPageChangeListener {

	protected ViewPager mPager;
	protected Map<String, Integer> mPageIndex = new LinkedHashMap<String, Integer>();
	protected PageAdapter mPageAdapter;

	private int mSelected;
	private boolean mOpening = false;

	public PagerTabController(Context ctx, ViewPager pager) {
		// With an empty map there are no pages: getCurrentPage returns null and openPage ignores
		// every name.
		this(ctx, pager, new LinkedHashMap<String, Page>());
	}

	public PagerTabController(Context ctx, ViewPager pager, Map<String, Page> pages) {
		mPager = pager;
		List<Page> pageList = new ArrayList<Page>();
		for (Map.Entry<String, Page> entry : pages.entrySet()) {
			// The index is the list size before the add, so pages get 0, 1, 2… in the map's
			// iteration order; that order is fixed for a LinkedHashMap but not for a plain
			// HashMap.
			mPageIndex.put(entry.getKey(), pageList.size());
			pageList.add(entry.getValue());
		}
		mPageAdapter = new PageAdapter(pageList);
		mPager.setAdapter(mPageAdapter);
		mPager.addOnPageChangeListener(this);
		// Seeds mSelected with the pager's current item, so the first swipe hides the right page.
		mSelected = mPager.getCurrentItem();
	}

	public void openPage(String name) {
		// An unknown name is ignored.
		if (!mPageIndex.containsKey(name)) {
			return;
		}
		Page current = getCurrentPage();
		int index = mPageIndex.get(name);
		// setCurrentItem can report onPageSelected synchronously; with mOpening set, that call
		// only records the position, and the callbacks below are delivered once.
		mOpening = true;
		mPager.setCurrentItem(index, false);
		mOpening = false;
		Page page = mPageAdapter.getPage(index);
		// Reopening the page already shown skips onHide but still calls onShow.
		if (current != null && current != page) {
			current.onHide();
		}
		page.onShow();
	}

	public Page getCurrentPage() {
		// With no pages this returns null instead of indexing an empty list.
		if (mPageAdapter.getCount() == 0) {
			return null;
		}
		return mPageAdapter.getPage(mPager.getCurrentItem());
	}

	/**
	 * Hides the page on screen, e.g. when the host pauses.
	 */
	public void pause() {
		Page current = getCurrentPage();
		if (current != null) {
			current.onHide();
		}
	}

	@Override
	public void onPageSelected(int position) {
		int previous = mSelected;
		// mSelected is updated before the early return, so it stays correct even when openPage
		// suppresses the callbacks.
		mSelected = position;
		if (mOpening || previous == position) {
			return;
		}
		// Checks that the previous index is still within the adapter's range before hiding that
		// page.
		if (previous >= 0 && previous < mPageAdapter.getCount()) {
			mPageAdapter.getPage(previous).onHide();
		}
		mPageAdapter.getPage(position).onShow();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Uses each page's View as the key object, which is why isViewFromObject compares by identity.
	 */
	public static class PageAdapter extends PagerAdapter {

		private final List<Page> mPages;

		public PageAdapter(List<Page> pages) {
			mPages = pages;
		}

		public Page getPage(int position) {
			return mPages.get(position);
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// getView builds the view once and caches it, so the same instance comes back each
			// time; it is detached from any old parent first because adding a view that already
			// has a parent throws IllegalStateException.
			View view = getPage(position).getView(container.getContext());
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only removes the view; the page keeps its cached view for the next instantiateItem.
			container.removeView((View) object);
		}
	}
}
