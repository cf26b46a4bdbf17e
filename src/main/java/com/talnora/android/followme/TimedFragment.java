package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pane screens. While it is the screen on top it holds the host's action bar (title
 * and menu items), it times how long it is shown (UserDatabase.timeAction) and it wraps the pane
 * navigation of PanesActivity.
 */
public class TimedFragment extends Fragment implements FlexibleActionBar.Listener {

	protected FlexibleActionBarActivity activity;
	public String fragmentTag;
	protected View parentView;
	protected HelpManager helpManager;
	protected DefaultModule defaultBar;
	protected List<View> actionbarMenuItems;
	protected boolean leftPaneFragment = true;
	protected boolean inSidebar = false;
	protected View quickAccessBar;
	protected boolean quickAccessBarVisible = false;

	private boolean customBackgroundEnabled = true;
	private boolean initializationComplete = false;
	private String secondaryId;

	private String timedAction;
	private String timedId;
	private String timedSubId;
	private boolean isTiming = false;

	private String actionBarTitle;
	private boolean actionBarAttached = false;
	private boolean useActiveFragmentMenuOnly = false;

	private ProgressDialog progressDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getActivity() instanceof FlexibleActionBarActivity) {
			activity = (FlexibleActionBarActivity) getActivity();
			defaultBar = activity.getDefaultBar();
		}
		helpManager = HelpManager.getInstance(getActivity());
	}

	/**
	 * Inflates the screen's layout and puts the theme background under it unless
	 * disableCustomBackground was called first.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
		parentView = inflater.inflate(layoutRes, container, false);
		if (customBackgroundEnabled) {
			Utils.applyBackgroundWebView(activity, parentView);
		}
		return parentView;
	}

	public View findViewById(int id) {
		return parentView != null ? parentView.findViewById(id) : null;
	}

	public void disableCustomBackground() {
		customBackgroundEnabled = false;
	}

	public boolean isCustomBackgroundEnabled() {
		return customBackgroundEnabled;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			startTiming();
		}
		if (activity != null && isNavTop()) {
			activity.getFlexibleActionBar().attach(this);
		}
	}

	@Override
	public void onPause() {
		stopTiming();
		if (activity != null) {
			activity.getFlexibleActionBar().detach(this);
		}
		super.onPause();
	}

	/**
	 * A screen covered by another one stays resumed, so timing follows its visibility.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			stopTiming();
		} else if (isResumed()) {
			startTiming();
		}
	}

	/* Timing */

	public void setTimedAction(String timedAction) {
		this.timedAction = timedAction;
		if (isResumed() && !isHidden()) {
			startTiming();
		}
	}

	public String getTimedAction() {
		return timedAction;
	}

	public void setTimedId(String timedId) {
		this.timedId = timedId;
	}

	public void setTimedSubId(String timedSubId) {
		this.timedSubId = timedSubId;
	}

	protected void startTiming() {
		if (timedAction != null && !isTiming && activity != null) {
			UserDatabase.timeAction(activity, timedAction, timedId, timedSubId);
			isTiming = true;
		}
	}

	protected void stopTiming() {
		if (isTiming) {
			UserDatabase.stopTimingAction(activity, timedAction, timedId, timedSubId);
			isTiming = false;
		}
	}

	/**
	 * The screen a link was opened from, logged with the link.
	 */
	public void setSecondaryId(String secondaryId) {
		this.secondaryId = secondaryId;
	}

	public String getSecondaryId() {
		return secondaryId;
	}

	/* Action bar */

	/**
	 * May be called from a background thread.
	 */
	public void setActionBarTitle(String title) {
		actionBarTitle = title;
		updateActionBarTitle();
	}

	public String getActionBarTitle() {
		return actionBarTitle;
	}

	/**
	 * Puts this screen's title on the bar while the screen holds it.
	 */
	public void updateActionBarTitle() {
		if (activity != null && actionBarAttached && actionBarTitle != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (defaultBar != null && actionBarTitle != null) {
						defaultBar.setTitle(actionBarTitle);
					}
				}
			});
		}
	}

	@Override
	public void onActionBarAttach() {
		if (defaultBar == null) {
			return;
		}
		actionBarAttached = true;
		// The menu items are built once and added again on each attach.
		if (actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}
		if (useActiveFragmentMenuOnly) {
			defaultBar.removeAllViews();
		}
		defaultBar.addViews(actionbarMenuItems);
		defaultBar.setIconEnabled(true);
		updateIcon();
		updateActionBarTitle();
	}

	@Override
	public void onActionBarDetach() {
		actionBarAttached = false;
		if (defaultBar != null) {
			defaultBar.removeViews(actionbarMenuItems);
		}
	}

	/**
	 * Subclasses add their menu views here.
	 */
	protected void populateActionBarMenuItems(List<View> menuItems) {
	}

	public void rebuildActionBarMenuItems() {
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	public void removeMenuItems() {
		if (defaultBar != null) {
			defaultBar.removeViews(actionbarMenuItems);
		}
	}

	public void setMenuItems() {
		if (defaultBar != null && actionBarAttached) {
			defaultBar.addViews(actionbarMenuItems);
		}
	}

	/**
	 * True: the bar shows only this screen's menu items, whatever else was put there.
	 */
	public void setUseActiveFragmentMenuOnly(boolean useActiveFragmentMenuOnly) {
		this.useActiveFragmentMenuOnly = useActiveFragmentMenuOnly;
	}

	public Drawable getActionBarDrawable(int resId) {
		return Utils.getActionBarDrawable(activity, resId);
	}

	public void hideQuickAccessBar() {
		if (quickAccessBar != null) {
			quickAccessBar.setVisibility(View.GONE);
		}
		quickAccessBarVisible = false;
	}

	public void showQuickAccessBar() {
		if (quickAccessBar != null) {
			quickAccessBar.setVisibility(View.VISIBLE);
			quickAccessBarVisible = true;
		}
	}

	/**
	 * Sets the bar's left icon for this screen; the default is the plain back icon.
	 */
	public void updateIcon() {
		if (defaultBar != null) {
			defaultBar.resetIcon();
		}
	}

	/**
	 * Puts this screen's texts on the bar again, e.g. after an activity result.
	 */
	public void updateText() {
		updateActionBarTitle();
	}

	/* Navigation */

	public void addFragment(Fragment fragment) {
		addFragment(getCurrentFragment(), fragment);
	}

	public void addFragment(Fragment prevFragment, Fragment fragment) {
		if (activity instanceof FragmentLauncher) {
			((FragmentLauncher) activity).addFragment(prevFragment, fragment);
		}
	}

	/**
	 * Closes this screen (with everything above it).
	 */
	public void popLastFragment() {
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).popFragment(getCurrentFragment());
		}
	}

	/**
	 * Closes this screen and calls back once the screen below is shown.
	 */
	public void popLastFragmentSync(PanesActivity.PopFragmentListener listener) {
		popLastFragment();
		if (activity != null) {
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		if (listener != null) {
			listener.popFragmentComplete();
		}
	}

	/**
	 * Shows the fragment right above the menu, in place of the other screens.
	 */
	public void openInMenu(Activity activity, Fragment fragment) {
		if (activity instanceof PanesActivity) {
			PanesActivity panes = (PanesActivity) activity;
			panes.addFragment(panes.getMenuFragment(), fragment);
		}
	}

	/**
	 * The fragment that stands for this screen in the panes: this one, or its parent when nested.
	 */
	public Fragment getCurrentFragment() {
		return getParentFragment() != null ? getParentFragment() : this;
	}

	public boolean isActiveFragment() {
		return activity instanceof PanesActivity && ((PanesActivity) activity).getActiveFragment() == this;
	}

	private boolean isNavTop() {
		if (activity instanceof PanesActivity) {
			return ((PanesActivity) activity).getActiveNavTopFragment() == this;
		}
		return true;
	}

	public void onBackPressed(boolean hardwarePressed) {
		popLastFragment();
	}

	/* State and helpers */

	public void initializationComplete() {
		initializationComplete = true;
	}

	public void resetInitialization() {
		initializationComplete = false;
	}

	public boolean isInitializationComplete() {
		return initializationComplete;
	}

	protected void showProgressDialog() {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null && !activity.isFinishing()) {
					progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
					progressDialog.setCancelable(true);
				}
			}
		});
	}

	protected void dismissProgressDialog() {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				progressDialog = null;
			}
		});
	}

	/**
	 * Has the screen reader say the (localized) text.
	 */
	public static void speakText(String text) {
		Context ctx = FMApplication.getSafeContext(null);
		if (ctx == null) {
			return;
		}
		AccessibilityManager manager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (manager != null && manager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.getText().add(SyncEngine.localizeString(ctx, text));
			manager.sendAccessibilityEvent(event);
		}
	}

	public void hideKeyboard() {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : parentView;
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showKeyboard(EditText editText) {
		if (activity == null || editText == null) {
			return;
		}
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public boolean isPanesTablet() {
		return Utils.isPanesTablet(activity);
	}
}
