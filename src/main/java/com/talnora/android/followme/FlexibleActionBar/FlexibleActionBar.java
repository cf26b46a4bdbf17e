package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own action bar, drawn inside a container view. It hosts modules (the DefaultModule
 * with icon, title and menu items) and one current Listener: attaching a listener detaches the
 * previous one, so each screen puts its own items on the bar.
 */
public class FlexibleActionBar {

	public interface Listener {
		void onActionBarAttach();
		void onActionBarDetach();
	}

	private RelativeLayout container;
	private final List<DefaultModule> modules = new ArrayList<DefaultModule>();
	private Listener listener;
	private Integer backgroundColor;

	public FlexibleActionBar(Activity activity, RelativeLayout container) {
		setActionBarContainer(container);
	}

	/**
	 * Moves the bar into another container, e.g. after the layout was set again.
	 */
	public void setActionBarContainer(RelativeLayout container) {
		this.container = container;
		if (container == null) {
			return;
		}
		if (backgroundColor != null) {
			container.setBackgroundColor(backgroundColor);
		}
		for (DefaultModule module : modules) {
			addModuleView(module);
		}
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
		if (container != null) {
			container.setBackgroundColor(color);
		}
	}

	public void addModule(DefaultModule module) {
		if (module == null || modules.contains(module)) {
			return;
		}
		modules.add(module);
		addModuleView(module);
	}

	public void attach(Listener newListener) {
		if (listener != null && listener != newListener) {
			listener.onActionBarDetach();
		}
		listener = newListener;
		if (newListener != null) {
			newListener.onActionBarAttach();
		}
	}

	public void detach(Listener oldListener) {
		if (oldListener != null && listener == oldListener) {
			listener = null;
			oldListener.onActionBarDetach();
		}
	}

	private void addModuleView(DefaultModule module) {
		if (container == null) {
			return;
		}
		View view = module.getView();
		if (view.getParent() == container) {
			return;
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
}
