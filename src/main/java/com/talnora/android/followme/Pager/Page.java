package com.talnora.android.followme.Pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen inside a pager that is not a fragment. Its host (a ParentController) gives it a
 * context and carries out its requests: title, fragments, activities, links.
 */
public abstract class Page {

	public interface ParentController {
		void updateActionBar(String title);
		void launchFragment(Fragment fragment);
		void launchActivityForResult(Intent intent, int requestCode);
		void launchActivity(Intent intent);
		void finishActivity();
		void handleUrl(String url);
		Context getContext();
		Activity getActivity();
		void runOnUiThread(Runnable runnable);
	}

	protected ParentController mParentController;
	private View mView;
	private String mTimedAction;
	private boolean mTiming = false;

	public Page(ParentController parentController) {
		mParentController = parentController;
	}

	public Context getContext() {
		return mParentController.getContext();
	}

	protected abstract View initView(Context context);

	/**
	 * Fetches the page's data.
	 */
	public abstract void update();

	public void onShow() {
	}

	public void onHide() {
	}

	/**
	 * The page's own action bar items; none by default.
	 */
	protected List<View> populateMenuItems() {
		return new ArrayList<View>();
	}

	public void updateMenuItems(List<View> menuItems) {
		List<View> items = populateMenuItems();
		if (items != null && menuItems != null) {
			menuItems.addAll(items);
		}
	}

	protected void setTimedAction(String timedAction) {
		mTimedAction = timedAction;
	}

	protected void startTiming() {
		if (mTimedAction != null && !mTiming) {
			UserDatabase.timeAction(getContext(), mTimedAction, null);
			mTiming = true;
		}
	}

	protected void stopTiming() {
		if (mTimedAction != null && mTiming) {
			UserDatabase.stopTimingAction(getContext(), mTimedAction, null);
			mTiming = false;
		}
	}

	protected void logAction(Context context, String action) {
		UserDatabase.logAction(context, action);
	}

	/**
	 * The page's view for the pager. The first call builds it and fetches the data.
	 */
	View getView(Context context) {
		if (mView == null) {
			mView = initView(context);
			update();
		}
		return mView;
	}
}
