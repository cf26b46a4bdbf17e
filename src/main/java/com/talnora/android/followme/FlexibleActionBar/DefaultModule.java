/*
 * Builds a horizontal bar in code from an icon, a title that fills the free width, a menu slot and
 * a right slot. Views handed in are first removed from any earlier parent and then styled.
 * styleDefaultBar changes the shared foreground colour and then runs invalidateMenu, which applies
 * that colour to the icon and to the views already in both slots. getView is package-private so
 * that FlexibleActionBar can place the root in its container.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.iabevents.R;

import java.util.List;
import java.util.Map;

/**
 * The standard action bar module: the left icon (home/up), the title, the current screen's menu
 * views and a slot on the right (Done, Exit...). Menu views are tinted with the theme's bar text
 * colour unless their R.id.theme_override_key tag is true, and spaced by a MenuItemAttributes
 * tag when they carry one.
 */
public class DefaultModule {

	/**
	 * Drawn with the tint by default, since resetIcon passes keepColors false.
	 */
	private static final int DEFAULT_ICON = R.drawable.back_small_white_2x;

	private final Context context;
	private final LinearLayout root;
	private final ImageView icon;
	private final TextView title;
	private final LinearLayout menu;
	private final LinearLayout right;

	private boolean iconKeepsColors = false;
	/**
	 * White until styleDefaultBar finds a valid nav-bar-text-fg.
	 */
	private int foreground = Color.WHITE;

	public DefaultModule(Context context) {
		this.context = context;
		// These 8dp serve as the root's left and right padding and as the gap to the right of the
		// icon.
		int padding = Utils.dpToPx(context, 8);

		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setPadding(padding, 0, padding, 0);

		icon = new ImageView(context);
		int iconSize = Utils.dpToPx(context, 24);
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconLp.rightMargin = padding;
		icon.setLayoutParams(iconLp);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setClickable(true);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onIconClicked(v);
			}
		});
		root.addView(icon);

		title = new TextView(context);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Width 0 with weight 1 gives the title whatever space the icon and both slots leave, and
		// long titles end in an ellipsis.
		root.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.HORIZONTAL);
		menu.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(menu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		right = new LinearLayout(context);
		right.setOrientation(LinearLayout.HORIZONTAL);
		right.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Tints the default icon with foreground, which is already white from its initializer.
		resetIcon();
		title.setTextColor(foreground);
	}

	View getView() {
		return root;
	}

	/**
	 * Takes the bar's text and icon colour from nav-bar-text-fg. The map may be null.
	 */
	public void styleDefaultBar(Map<String, ThemeVariable> themeVariables) {
		if (themeVariables != null && themeVariables.containsKey("nav-bar-text-fg")) {
			try {
				// A colour Color.parseColor cannot read leaves the previous foreground in place,
				// and it is still applied below.
				foreground = Color.parseColor(themeVariables.get("nav-bar-text-fg").value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		title.setTextColor(foreground);
		invalidateMenu();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	/**
	 * keepColors leaves the drawable's own colours (e.g. the red notification icon).
	 */
	public void setIcon(int resId, boolean keepColors) {
		// Set before tintIcon, which reads this flag.
		iconKeepsColors = keepColors;
		icon.setImageResource(resId);
		tintIcon();
	}

	public void resetIcon() {
		setIcon(DEFAULT_ICON, false);
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void addViews(List<View> views) {
		if (views == null) {
			return;
		}
		for (View view : views) {
			if (view != null) {
				// Android's addView throws if the view still has a parent, so a view moved here
				// from another bar or slot is detached first.
				detach(view);
				menu.addView(view);
				styleMenuView(view);
			}
		}
	}

	public void removeViews(List<View> views) {
		if (views == null) {
			return;
		}
		for (View view : views) {
			if (view != null) {
				// Only the menu slot is touched; views in the right slot stay.
				menu.removeView(view);
			}
		}
	}

	/**
	 * Removes the menu views only; icon, title and the right slot stay.
	 */
	public void removeAllViews() {
		menu.removeAllViews();
	}

	public void addViewToRight(View view) {
		if (view == null) {
			return;
		}
		detach(view);
		right.addView(view);
		styleMenuView(view);
	}

	public void removeViewFromRight(View view) {
		if (view != null) {
			right.removeView(view);
		}
	}

	/**
	 * Applies the theme colour and spacing again to the icon and all menu views.
	 */
	public void invalidateMenu() {
		tintIcon();
		for (int i = 0; i < menu.getChildCount(); i++) {
			styleMenuView(menu.getChildAt(i));
		}
		for (int i = 0; i < right.getChildCount(); i++) {
			styleMenuView(right.getChildAt(i));
		}
	}

	private void styleMenuView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Other kinds of params are converted with their width and height kept. Either way the
		// margins are overwritten on every styling pass.
		LinearLayout.LayoutParams lp = params instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) params
				: new LinearLayout.LayoutParams(params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT,
						params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Tag margins are used as given, in pixels, with no dp conversion; for example, leftMargin
		// 0 and rightMargin 16 give exactly 0 and 16 px. Untagged views get 8dp on each side.
		if (view.getTag() instanceof MenuItemAttributes) {
			MenuItemAttributes attributes = (MenuItemAttributes) view.getTag();
			lp.leftMargin = attributes.leftMargin;
			lp.rightMargin = attributes.rightMargin;
		} else {
			lp.leftMargin = Utils.dpToPx(context, 8);
			lp.rightMargin = Utils.dpToPx(context, 8);
		}
		view.setLayoutParams(lp);

		// Overridden views keep their own colours, and an earlier tint is removed from an
		// ImageView. The layout above is still applied to them.
		if (Boolean.TRUE.equals(view.getTag(R.id.theme_override_key))) {
			if (view instanceof ImageView) {
				((ImageView) view).clearColorFilter();
			}
			return;
		}
		// Views that are neither ImageView nor TextView, such as layouts, are spaced but not
		// tinted.
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
		} else if (view instanceof TextView) {
			((TextView) view).setTextColor(foreground);
		}
	}

	private void tintIcon() {
		if (iconKeepsColors) {
			icon.clearColorFilter();
		} else {
			icon.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * The icon acts as the home item: the activity gets android.R.id.home first and goes back
	 * when it does not handle it.
	 */
	private void onIconClicked(View v) {
		// With a non-Activity context the click does nothing.
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		// The PopupMenu only serves to create a MenuItem carrying android.R.id.home to pass to the
		// activity.
		MenuItem home = new PopupMenu(context, v).getMenu().add(Menu.NONE, android.R.id.home, Menu.NONE, "");
		if (!activity.onOptionsItemSelected(home)) {
			activity.onBackPressed();
		}
	}

	private void detach(View view) {
		// Views with no parent, or a parent that is not a ViewGroup, are left as they are.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
