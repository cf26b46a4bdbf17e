/*
 * Lets the tab bar drive a PagerTabController: a tap goes through openTab to controller.openPage,
 * and a listener that the constructor adds to the controller's ViewPager moves the highlight on
 * each swipe. load has the base class build the tabs, then moves any tabs past the fifth into a
 * popup behind the more button, then opens the first tab. Theme colours and sizes come from
 * SyncEngine's theme variables, and each one keeps its current value when its variable is missing
 * or cannot be parsed. setMoreButton has to be called before load, because load is where the
 * overflow is set up.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.BaseTabBar;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;

import java.util.List;
import java.util.Map;

/**
 * The tab bar over a PagerTabController: a tap opens the page of the same name, a swipe moves
 * the highlight. When there are more tabs than fit, the extra ones are reached through the more
 * button.
 */
public class PagerTabBar extends BaseTabBar {

	/**
	 * Tabs at indexes 0 to 4 stay in the bar, and index 5 and up go in the popup; with 7 tabs,
	 * tabs 5 and 6 are reached through the more button.
	 */
	private static final int MAX_VISIBLE_TABS = 5;

	private final PagerTabController controller;
	private ImageView moreButton;

	public PagerTabBar(Context context, PagerTabController controller, List<Tab> tabList) {
		super(context);
		this.controller = controller;
		// A null list is allowed and adds no tabs.
		if (tabList != null) {
			tabs.addAll(tabList);
		}
		// The page position is used directly as the tab index, so the tabs must be listed in the
		// same order as the controller's pages.
		controller.mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentTab(position);
			}
		});
	}

	public void setMoreButton(ImageView moreButton) {
		this.moreButton = moreButton;
	}

	/**
	 * Builds the tabs and opens the first one.
	 */
	@Override
	public void load() {
		super.load();
		// Runs after super.load because it hides children of mTabWidget by their index.
		setupMoreButton();
		if (!tabs.isEmpty()) {
			// Opens the first page by name and highlights index 0; an empty tab list skips both.
			openTab(tabs.get(0).name);
			setCurrentTab(0);
		}
	}

	@Override
	protected void openTab(String name) {
		controller.openPage(name);
	}

	@Override
	protected void updateThemeValues() {
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(mContext);
		// With no theme map, every value keeps its default.
		if (variables == null) {
			return;
		}
		// Each lookup passes the current value as the fallback, so a missing or invalid variable
		// leaves that value unchanged.
		bgColor = color(variables, "tab-bar-bg", bgColor);
		fgColor = color(variables, "tab-bar-fg", fgColor);
		highlight = color(variables, "tab-bar-highlight", highlight);
		height = size(variables, "tab-bar-height", height);
		iconSize = size(variables, "tab-bar-icon-size", iconSize);
		fontSize = size(variables, "tab-bar-font-size", fontSize);
	}

	private void setupMoreButton() {
		if (moreButton == null) {
			return;
		}
		// Five or fewer tabs all fit, so the button is hidden and no tab is hidden.
		if (tabs.size() <= MAX_VISIBLE_TABS) {
			moreButton.setVisibility(View.GONE);
			return;
		}
		// Bounded by the widget's child count rather than tabs.size().
		for (int i = MAX_VISIBLE_TABS; i < mTabWidget.getChildCount(); i++) {
			mTabWidget.getChildAt(i).setVisibility(View.GONE);
		}
		moreButton.setVisibility(View.VISIBLE);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(mContext, v);
				for (int i = MAX_VISIBLE_TABS; i < tabs.size(); i++) {
					// The menu item id is the tab's index in tabs, so the click handler can look
					// the tab back up; with 7 tabs the items get ids 5 and 6.
					popup.getMenu().add(Menu.NONE, i, Menu.NONE, tabs.get(i).title);
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						openTab(tabs.get(item.getItemId()).name);
						setCurrentTab(item.getItemId());
						return true;
					}
				});
				popup.show();
			}
		});
	}

	private static int color(Map<String, ThemeVariable> variables, String name, int fallback) {
		ThemeVariable variable = variables.get(name);
		if (variable != null && variable.value != null) {
			try {
				// parseColor throws IllegalArgumentException for an unknown colour string; the
				// exception is caught and the fallback is returned.
				return Color.parseColor(variable.value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return fallback;
	}

	/**
	 * Sizes in the theme are in dp.
	 */
	private int size(Map<String, ThemeVariable> variables, String name, int fallback) {
		ThemeVariable variable = variables.get(name);
		if (variable != null && variable.value != null) {
			try {
				// Whitespace is trimmed, so " 48 " is read as 48 dp and converted with
				// Utils.dpToPx; a non-integer such as "48dp" throws NumberFormatException and the
				// fallback is used.
				return Utils.dpToPx(mContext, Integer.parseInt(variable.value.trim()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return fallback;
	}
}
