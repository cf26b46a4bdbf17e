package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the modal screens outside the panes: the action bar with the screen's menu items and a
 * Done button that closes the screen, above activityContentView, which init() fills.
 */
public abstract class ModalActivity extends FlexibleActionBarActivity implements FlexibleActionBar.Listener {

	protected ViewGroup activityContentView;

	private List<View> actionbarMenuItems;
	private View doneButton;
	private String actionBarTitle;

	/**
	 * Builds the content in activityContentView.
	 */
	public abstract void init();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContentView = new FrameLayout(this);
		setContentView(activityContentView);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getFlexibleActionBar().attach(this);
	}

	@Override
	protected void onPause() {
		getFlexibleActionBar().detach(this);
		super.onPause();
	}

	@Override
	public void onActionBarAttach() {
		if (actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}
		if (doneButton == null) {
			doneButton = createDoneButton();
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		defaultBar.removeAllViews();
		defaultBar.addViews(actionbarMenuItems);
		defaultBar.setIconEnabled(false);
		defaultBar.addViewToRight(doneButton);
		if (actionBarTitle != null) {
			defaultBar.setTitle(actionBarTitle);
		}
	}

	@Override
	public void onActionBarDetach() {
		defaultBar.removeViews(actionbarMenuItems);
		defaultBar.removeViewFromRight(doneButton);
		defaultBar.setIconEnabled(true);
	}

	/**
	 * The button on the right of the bar; a tap on it closes the screen.
	 */
	protected View createDoneButton() {
		TextView done = new TextView(this);
		done.setText(SyncEngine.localizeString(this, "Done"));
		return done;
	}

	/**
	 * Subclasses add their menu views here.
	 */
	protected void populateActionBarMenuItems(List<View> menuItems) {
	}

	/**
	 * May be called from a background thread.
	 */
	protected void setActionBarTitle(String title) {
		actionBarTitle = title;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (actionBarTitle != null) {
					defaultBar.setTitle(actionBarTitle);
				}
			}
		});
	}
}
