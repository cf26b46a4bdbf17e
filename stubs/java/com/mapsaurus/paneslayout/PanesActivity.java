/*
 * Replacement for the outside library com.mapsaurus.paneslayout (no registry serves it), written
 * from its callers in the app. It keeps a menu fragment and a stack of content fragments. On phones
 * both share one container and only the top one is shown; on panes tablets the menu has its own
 * pane on the left and the stack is shown on the right.
 */
package com.mapsaurus.paneslayout;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SplashScreenFragment;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils;

import java.util.ArrayList;

public class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher {

	public interface PopFragmentListener {
		void popFragmentComplete();
	}

	/**
	 * The menu fragment, the stack of content fragments above it and the containers they live in.
	 */
	public static class PaneDelegate {
		private Fragment menuFragment;
		private final ArrayList<Fragment> stack = new ArrayList<Fragment>();
		private int menuPaneId;
		private int contentPaneId;

		public Fragment getMenuFragment() {
			return menuFragment;
		}
	}

	protected PaneDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The stack lives in memory only, so fragments saved by an earlier instance are not
		// restored; the subclass sets its menu fragment again.
		super.onCreate(null);
		mDelegate = new PaneDelegate();

		LinearLayout panes = new LinearLayout(this);
		panes.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout menuPane = new FrameLayout(this);
		menuPane.setId(View.generateViewId());
		mDelegate.menuPaneId = menuPane.getId();
		if (Utils.isPanesTablet(this)) {
			FrameLayout contentPane = new FrameLayout(this);
			contentPane.setId(View.generateViewId());
			mDelegate.contentPaneId = contentPane.getId();
			panes.addView(menuPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			panes.addView(contentPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
		} else {
			mDelegate.contentPaneId = mDelegate.menuPaneId;
			panes.addView(menuPane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setContentView(panes);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SplashScreenFragment.handleResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the app queues the sponsor splash for the next resume.
		if (FMApplication.isInBackground()) {
			SplashScreenFragment.Queue.enqueue(this);
		}
	}

	/**
	 * Puts the menu fragment at the root, below every content fragment.
	 */
	public void setMenuFragment(Fragment fragment, String tag) {
		mDelegate.menuFragment = fragment;
		getSupportFragmentManager().beginTransaction().add(mDelegate.menuPaneId, fragment, tag).commitAllowingStateLoss();
	}

	public Fragment getMenuFragment() {
		return mDelegate.getMenuFragment();
	}

	/**
	 * Pops everything above prevFragment and pushes newFragment. The menu fragment as prevFragment
	 * clears the stack; a fragment that is not in the stack (or null) leaves it as it is.
	 */
	@Override
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		ArrayList<Fragment> stack = mDelegate.stack;
		int keep = stack.size();
		if (prevFragment != null && prevFragment == mDelegate.menuFragment) {
			keep = 0;
		} else if (prevFragment != null && stack.contains(prevFragment)) {
			keep = stack.indexOf(prevFragment) + 1;
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		while (stack.size() > keep) {
			ft.remove(stack.remove(stack.size() - 1));
		}
		Fragment below = stack.isEmpty() ? (sharesPane() ? mDelegate.menuFragment : null) : stack.get(stack.size() - 1);
		if (below != null) {
			ft.hide(below);
		}
		stack.add(newFragment);
		ft.add(mDelegate.contentPaneId, newFragment, tagFor(newFragment));
		ft.commitAllowingStateLoss();
	}

	/**
	 * Pushes the fragment on top of the active one.
	 */
	public void addFragment(Fragment fragment) {
		addFragment(null, fragment);
	}

	/**
	 * Removes the fragment and everything above it, and shows the one below again. The menu
	 * fragment is never popped.
	 */
	public void popFragment(Fragment fragment) {
		ArrayList<Fragment> stack = mDelegate.stack;
		int index = stack.indexOf(fragment);
		if (index < 0) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		while (stack.size() > index) {
			ft.remove(stack.remove(stack.size() - 1));
		}
		final Fragment top = getActiveNavTopFragment();
		if (top != null) {
			ft.show(top);
		}
		ft.commitAllowingStateLoss();

		// The fragment shown again stayed resumed while it was covered, so it takes the action bar
		// back here, once the transaction has run.
		if (top instanceof FlexibleActionBar.Listener) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (top == getActiveNavTopFragment() && top.isAdded()) {
						getFlexibleActionBar().attach((FlexibleActionBar.Listener) top);
					}
				}
			});
		}
	}

	/**
	 * The top content fragment, or null when only the menu is shown.
	 */
	public Fragment getActiveFragment() {
		ArrayList<Fragment> stack = mDelegate.stack;
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public String getActiveFragmentTag() {
		Fragment fragment = getActiveFragment();
		return fragment != null ? fragment.getTag() : null;
	}

	/**
	 * The fragment on top of the navigation: the top content fragment, else the menu fragment.
	 */
	public Fragment getActiveNavTopFragment() {
		Fragment fragment = getActiveFragment();
		return fragment != null ? fragment : mDelegate.menuFragment;
	}

	/**
	 * The menu here is the root of the stack or a fixed pane, never an overlay above a screen, so
	 * it is never open over one.
	 */
	public boolean isMenuOpen() {
		return false;
	}

	/**
	 * Nothing to hide: see isMenuOpen.
	 */
	public void hideMenu() {
	}

	/**
	 * The next resume shows no sponsor splash (e.g. when coming back from a document viewer).
	 */
	public void disableSplashScreen() {
		ShellUtils.getSharedPreferences(this, "Prefs", 0).edit().putBoolean(SplashScreenFragment.SKIP, true).commit();
	}

	/**
	 * Hardware back goes to the fragment on top of the navigation.
	 */
	@Override
	public void onBackPressed() {
		Fragment top = getActiveNavTopFragment();
		if (top instanceof TimedFragment) {
			((TimedFragment) top).onBackPressed(true);
		} else if (getActiveFragment() != null) {
			popFragment(top);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Home (the action bar icon) acts as back while a screen is above the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && getActiveFragment() != null) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean sharesPane() {
		return mDelegate.menuPaneId == mDelegate.contentPaneId;
	}

	private static String tagFor(Fragment fragment) {
		if (fragment instanceof TimedFragment && ((TimedFragment) fragment).fragmentTag != null) {
			return ((TimedFragment) fragment).fragmentTag;
		}
		return fragment.getClass().getSimpleName();
	}
}
