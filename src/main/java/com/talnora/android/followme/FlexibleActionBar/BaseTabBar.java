/*
 * Builds and restyles a row of tabs inside a TabWidget. Subclasses supply the theme values and the
 * action for opening a tab. Callers fill tabs, set the widget, then call load, which applies the
 * theme and rebuilds one child view per tab. A tab becomes either a TextView or a RelativeLayout
 * with icon, badge and title. A click maps the view's tag back to its Tab, calls openTab and
 * recolors every child from currentTab. That index is shared between the tabs list and the
 * widget's children, so both must stay in the same order.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A generic tab bar for apps requiring a tab bar simple and robust to consume.
 */
public abstract class BaseTabBar implements View.OnClickListener {

    /**
     * ARGB hex strings parsed in the constructor; the setters or updateThemeValues can replace the
     * parsed colors.
     */
    protected static final String BG_DEFAULT = "#fffa9f07";
    protected static final String FG_DEFAULT = "#ff80f8c6";
    protected static final String HIGHLIGHT_DEFAULT = "#ffff0095";

    /**
     * Values in dp, turned into pixels in the constructor; the font size is converted again with
     * ptToSp when an image tab title is built.
     */
    protected static final int ICON_SIZE_DEFAULT = 40;
    protected static final int FONT_SIZE_DEFAULT = 2;
    protected static final int HEIGHT_DEFAULT = 60;

    protected List<Tab> tabs;

    /**
     * Indexes both tabs and the widget's children, which works because initTabs adds the children
     * in list order.
     */
    protected int currentTab = 0;

    protected Context mContext;
    protected TabWidget mTabWidget;

    protected int height;
    protected int iconSize;
    protected int fontSize;
    protected int bgColor;
    protected int fgColor;
    protected int highlight;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions options;

    public BaseTabBar(Context context) {

        this.mContext = context;

        this.height = Utils.dpToPx(context, HEIGHT_DEFAULT);
        this.iconSize = Utils.dpToPx(context, ICON_SIZE_DEFAULT);
        this.fontSize = Utils.dpToPx(context, FONT_SIZE_DEFAULT);
        this.bgColor = Color.parseColor(BG_DEFAULT);
        this.fgColor = Color.parseColor(FG_DEFAULT);
        this.highlight = Color.parseColor(HIGHLIGHT_DEFAULT);

        this.tabs = new ArrayList<Tab>();

        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.options = ListUtils.getListDisplayImageOptions();

    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setTabWidget(TabWidget tabWidget) {
        this.mTabWidget = tabWidget;
    }

    protected abstract void openTab(String title);

    /**
     * The theme is applied before the tabs are rebuilt, so new views pick up the updated colors.
     * mTabWidget must be set first, because initTabs uses it without a null check.
     */
    public void load() {
        updateTheme();
        initTabs();
    }

    @Override
    public void onClick(View v) {

        // The tag set when the view was built holds the Tab, and its position in tabs becomes the
        // new currentTab after openTab runs.
        Tab viewTab = (Tab)v.getTag();

        openTab(viewTab.name);

        setCurrentTab(tabs.indexOf(viewTab));

    }

    protected abstract void updateThemeValues();

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
    }

	/**
	 * A tab with either an image URL or a drawable gets the image layout; otherwise it gets a
	 * plain text view.
	 */
	protected void initTabs() {
        // clear out any existing children
        if (mTabWidget.getChildCount() > 0) {
        	mTabWidget.removeAllViews();
        }

        // if there's nothing to load, then we are done
        if (tabs.size() < 1) {
        	return;
        }

        for (Tab tab : tabs) {
    		if (tab.imgUrl != null || tab.imgDrawable != null) {
    			createImageTab(tab);
    		}
    		else {
    			createTextTab(tab);
    		}
        }
    }

	protected void createTextTab(Tab tab) {
        TextView textTab = new TextView(mContext);
        textTab.setText(tab.title);
        textTab.setGravity(Gravity.CENTER);
        textTab.setTag(tab);

        mTabWidget.addView(textTab);

    	textTab.setBackgroundColor(bgColor);

        // The initial text color follows currentTab; later changes go through updateTabDisplay.
        if (tabs.indexOf(tab) == currentTab) {
    		textTab.setTextColor(highlight);
        }
        else {
    		textTab.setTextColor(fgColor);
        }

        textTab.setContentDescription(tab.title);

        textTab.setOnClickListener(this);
    }

    /**
     * Children are added in the order icon, badge, title, so they sit at indexes 0, 1 and 2.
     * updateTabDisplay relies on indexes 0 and 2, and adding views in another order would break
     * recoloring.
     */
    protected void createImageTab(Tab tab) {

    	RelativeLayout imageTab = new RelativeLayout(mContext);
        mTabWidget.addView(imageTab);

        imageTab.setTag(tab);

        ImageButton icon = new ImageButton(mContext);

        imageTab.addView(icon);

        int localPadding = Utils.dpToPx(mContext, 2);
        int localMargin = Utils.dpToPx(mContext, 4);

    	tab.badgeTextView = new TextView(mContext);
        tab.badgeTextView.setTextColor(Color.WHITE);
        tab.badgeTextView.setText(String.valueOf(tab.badge));
        tab.badgeTextView.setTextSize(10);
        tab.badgeTextView.setPadding(localPadding, localPadding, localPadding, localPadding);

        tab.badgeTextView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shell_alert_background));

        RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        badgeLp.setMargins(
                localMargin,
                localMargin,
                localMargin,
                localMargin
        );
        tab.badgeTextView.setLayoutParams(badgeLp);

        imageTab.addView(tab.badgeTextView);

        // A badge count of 0 hides the badge entirely, while any other value, negative included,
        // is shown as its number.
        if (tab.badge == 0) {
            tab.badgeTextView.setVisibility(View.GONE);
        }
        else {
            tab.badgeTextView.setVisibility(View.VISIBLE);
        }

        TextView title = new TextView(mContext);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        titleLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        title.setLayoutParams(titleLp);
        // The title gets a fixed id so the icon can be laid out above it.
        title.setId(com.evernote.androidsdk.R.id.title);
        title.setText(tab.title);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(Utils.ptToSp(mContext, fontSize));

        // The icon and title are made non-clickable so a touch reaches the RelativeLayout, which
        // carries the tag and listener.
        title.setClickable(false);
        title.setFocusable(false);

        imageTab.addView(title);

        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        iconLp.addRule(RelativeLayout.ABOVE, title.getId());
        iconLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        icon.setLayoutParams(iconLp);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        icon.setClickable(false);
        icon.setFocusable(false);

		imageTab.setBackgroundColor(bgColor);
		icon.setBackgroundColor(bgColor);
		title.setBackgroundColor(bgColor);
        icon.setColorFilter(highlight);

		if (tab.imgDrawable != null) {
			icon.setImageResource(tab.imgDrawable);
		}
		else if (tab.imgUrl != null) {
			if (tab.imgUrl.contains("http://") || tab.imgUrl.contains("https://")){
				imageLoader.displayImage(tab.imgUrl, icon);
			}
			else {
				try {
					System.gc();

					if (tab.imgUrl.contains("file:///")
							&& !tab.imgUrl.contains("android_asset")) {
						imageLoader.displayImage(tab.imgUrl, icon);
					} else {
						InputStream istr = mContext.getAssets().open(
								tab.imgUrl);
						try {
							Drawable d = Drawable.createFromStream(istr,
									tab.imgUrl);
							icon.setImageDrawable(d);
						} finally {
							istr.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}

        // This color filter replaces the highlight filter set earlier, so only the current tab
        // keeps the highlight.
        if (tabs.indexOf(tab) == currentTab) {
            icon.setColorFilter(highlight);
            title.setTextColor(highlight);
        }
        else {
            icon.setColorFilter(fgColor);
            title.setTextColor(fgColor);
        }

        // This final scale type overrides the CENTER_CROP set earlier.
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        imageTab.setContentDescription(tab.title);

        imageTab.setClickable(true);
        imageTab.setFocusable(true);
    	imageTab.setOnClickListener(this);

    }

    /**
     * Subclass values are pulled in first so everything below uses them, and the widget is left
     * alone until it is set. Existing layout params are cast to RelativeLayout.LayoutParams, so
     * the widget is expected to sit inside a RelativeLayout.
     */
    protected void updateTheme() {

    	updateThemeValues();

        if (mTabWidget != null) {

        	RelativeLayout.LayoutParams tabWidgetLp;

        	if (mTabWidget.getLayoutParams() != null) {
        		tabWidgetLp = (RelativeLayout.LayoutParams) mTabWidget.getLayoutParams();
        	}
        	else {
        		tabWidgetLp = new RelativeLayout.LayoutParams(
        				RelativeLayout.LayoutParams.MATCH_PARENT,
        				height
                );
        	}
            // The height is forced even when the params already existed.
            tabWidgetLp.height = height;

            mTabWidget.setLayoutParams(tabWidgetLp);

        	// The divider and widget background use fgColor, while each tab view paints itself
        	// with bgColor.
        	mTabWidget.setDividerDrawable(new ColorDrawable(fgColor));
            mTabWidget.setBackgroundColor(fgColor);

            // Recolors whatever children exist now; on the first load there are none yet, so this
            // returns early.
            setCurrentTab(currentTab);

        }

    }

    protected void setCurrentTab(int tabIndex) {

        currentTab = tabIndex;

        updateTabDisplay();

    }

    /**
     * First sets every child other than currentTab to fgColor, then sets the current one to
     * highlight. For example, with three children and currentTab 1, children 0 and 2 get fgColor
     * and child 1 gets highlight. Badges are not touched.
     */
    protected void updateTabDisplay() {

        if (mTabWidget == null || mTabWidget.getChildCount() < 1) {
            return;
        }

        for (int i = 0; i < mTabWidget.getChildCount(); ++i) {
            if (i != currentTab) {
                View tabView = mTabWidget.getChildTabViewAt(i);
                if (tabView instanceof TextView) {
                    ((TextView)tabView).setTextColor(fgColor);
                }
                else if (tabView instanceof RelativeLayout) {
                    ImageView image = (ImageView)((RelativeLayout)tabView).getChildAt(0);
                    image.setColorFilter(fgColor);
                    TextView title = (TextView)((RelativeLayout)tabView).getChildAt(2);
                    title.setTextColor(fgColor);
                }
            }
        }

        // If currentTab has no matching child, the lookup yields null and neither branch runs, so
        // nothing is highlighted.
        View tabView = mTabWidget.getChildTabViewAt(currentTab);
        if (tabView instanceof TextView) {
            ((TextView)tabView).setTextColor(highlight);
        }
        else if (tabView instanceof RelativeLayout) {
            ImageView image = (ImageView)((RelativeLayout)tabView).getChildAt(0);
            image.setColorFilter(highlight);
            TextView title = (TextView)((RelativeLayout)tabView).getChildAt(2);
            title.setTextColor(highlight);
        }

    }

}
