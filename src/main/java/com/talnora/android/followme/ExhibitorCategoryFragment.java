/*
 * Shows exhibitor categories as a tappable list and decides which exhibitor screen to open for a
 * navigation request. The static router picks a fragment from the request parameters or, when
 * there are none, from two database checks: whether visible exhibitor categories exist and whether
 * exhibitor booths sit in more than one place. On activity creation an AsyncTask reads theme
 * metrics, localized captions and category rows off the main thread. Its onPostExecute then binds
 * them to the ListView through the inner adapter and styles the header rows. Tapping a row opens
 * the exhibitor list filtered to that category, and the scroll position saved in onPause is
 * restored when the list is rebuilt.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fragment is its own row click listener, and the task registers it on the ListView right
 * after the adapter is set.
 */
public class ExhibitorCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener {
  public static final String TAG = "ExhibitorCategoryFragment";
  /**
   * Context key passed to every localizeString call here; the launcher fragment uses the same key.
   */
  private static final String CAPTION_CONTEXT = "Exhibitors";
  private ImageLoader imageLoader;
  private DisplayImageOptions imageDisplayOptions;
  /**
   * Theme metrics and the icon URL are filled in by the background task and read later by
   * onPostExecute and the adapter, so they are null until that task has run.
   */
  JSONObject menuMetrics;
  JSONObject rowMetrics;
  String disclosureIconPath;

  /**
   * Only the row index is kept, and a value of 0 leaves the list at the top.
   */
  int scrollPosition = 0; // To scroll back to prior place in listview when resuming from sub-widget

  String language;

  public ExhibitorCategoryFragment() {
    // fragmentTag is inherited state, set here so each instance carries this class's tag.
    fragmentTag = TAG;
  }

  /**
   * Explicit parameters win in a fixed order: category, then location, then exhibitor. A map
   * holding both category and exhibitor therefore opens the category list. Only the first matching
   * key is copied into the arguments, renamed for the target: category becomes categoryId,
   * location becomes locationId and exhibitor becomes id.
   */
  public static TimedFragment handleExhibitorsFragmentAction(Context ctx, HashMap<String, String> parameters) {
    TimedFragment fragment;
    Bundle args = new Bundle();
    if(parameters.containsKey("category")) {
      fragment = new ExhibitorsListFragment();
      args.putString("categoryId", parameters.get("category"));
      fragment.setArguments(args);
    }
    else if(parameters.containsKey("location")) {
      fragment = new ExhibitorsListFragment();
      args.putString("locationId", parameters.get("location"));
      fragment.setArguments(args);
    }
    else if(parameters.containsKey("exhibitor")) {
      fragment = new ExhibitorDetailFragment();
      args.putString("id", parameters.get("exhibitor"));
      fragment.setArguments(args);
    }
    else {
      try {
        // LIMIT 2 is enough because the code only asks whether there is more than one place.
        // Booths in places A and B give a count of 2, while booths all in A give 1.
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId WHERE boothAssignments.assignedId IS NOT NULL AND boothAssignments.assignedType = 'exhibitor' LIMIT 2", null);
        boolean hasCategories = FMDatabase.queryHasResults(ctx, "SELECT categories.serverId FROM categories WHERE categories.hidden = 0 AND categories.parentId is NULL AND itemCount > 0 AND categoryType = 'exhibitor' LIMIT 1", null);
        // Categories and several places open the launcher; categories only open this category
        // list; several places only open the locations list; neither opens the full exhibitor
        // list.
        if(hasCategories) {
          if(c.getCount() > 1) {
            fragment = new ExhibitorLauncherFragment();
          }
          else {
            fragment = new ExhibitorCategoryFragment();
          }
        }
        else {
          if(c.getCount() > 1) {
            fragment = new ExhibitorLocationsFragment();
          }
          else {
            fragment = new ExhibitorsListFragment();
          }
        }
      } catch(Exception ex) {
        ex.printStackTrace();
        FMApplication.handleSilentException(ex);
        fragment = new ExhibitorsListFragment();
      }
    }
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout must contain a list with android.R.id.list plus the allExhibitorsButton and
    // groupsHeader views that onPostExecute looks up.
    return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_categories);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Each activity creation starts a fresh load, and the rebuilt adapter is then scrolled back to
    // scrollPosition.
    init();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Only the first visible row index is kept, not its pixel offset, so the restore with a top
    // offset of 0 aligns that row to the top edge.
    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
    scrollPosition = lv.getFirstVisiblePosition();
  }

  private void init() {
    new InitializeCategoriesTask().execute();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The item is an ExhibitorCategory because the adapter's getItem returns entries of its
    // category list.
    ExhibitorCategory cat = (ExhibitorCategory) parent.getAdapter().getItem(position);

    // A tap always opens the filtered exhibitor list, never a nested category level, even though
    // the task can load the children of a parentId.
    Fragment f = new ExhibitorsListFragment();
    final Bundle args = new Bundle();
    args.putString("categoryId", cat.serverId);
    f.setArguments(args);

    // Nothing opens unless the hosting activity exists and is a FragmentLauncher; the new fragment
    // is then added beside this one.
    if (activity != null && activity instanceof FragmentLauncher) {
      ((PanesActivity) activity).addFragment(this, f);
    }
    parent.clearFocus();
  }

  /**
   * Fields such as launcherSelection and the captions carry results from doInBackground to
   * onPostExecute.
   */
  private class InitializeCategoriesTask extends AsyncTask<Void, Void, ListAdapter> {
    String allExhibitorsText;
    String browseByText;
    Drawable listSeparatorImage;

    private String parentId;
    boolean launcherSelection=false;

    @Override
    protected void onPreExecute() {
      showProgressDialog();
    }

    @Override
    protected ListAdapter doInBackground(Void... params) {
      Bundle args = getArguments();

      // Any 'launcher' argument, whatever its value, marks this screen as opened from the
      // launcher. That changes the title to Categories and later hides the All Exhibitors row and
      // the group header.
      launcherSelection = false;
      if(args != null && args.containsKey("launcher")) {
        launcherSelection = true;
      }

      if(launcherSelection) {
        setActionBarTitle(SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
      }
      else {
        setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
      }
      setTimedAction("Exhibitor Categories");

      language = SyncEngine.getLanguage(activity);
      menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
      // The menu's 'row' object names the disclosure icon variable and is reused for the row
      // separators.
      rowMetrics = menuMetrics.optJSONObject("row");
      imageLoader = ImageLoader.getInstance();
      imageDisplayOptions = ListUtils.getListDisplayImageOptions();
      disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

      Bundle extras = getArguments();
      if(extras != null) {
        // A parentId argument switches the query to that category's children; without it the
        // top-level categories load.
        if(extras.containsKey("parentId")) {
          parentId = extras.getString("parentId");
        }
      }

      ArrayList<ExhibitorCategory> categories = new ArrayList<>();

      try {
        QueryResults cat;
        if(parentId != null) {
          // Both queries keep only visible exhibitor categories that have items. They sort by
          // sortText, then by name ignoring case, so ties in sortText fall back to alphabetical
          // order.
          cat = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, name, itemCount FROM categories WHERE parentId = ? AND itemCount > 0 and hidden = 0 AND categoryType = 'exhibitor' ORDER BY sortText, upper(name)", new String[]{parentId});
        }
        else {
          cat = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId as _id, name, itemCount FROM categories WHERE parentId IS NULL AND itemCount > 0 and hidden = 0 AND categoryType = 'exhibitor' ORDER BY sortText, upper(name)", null);
        }

        ExhibitorCategory category;
        // Columns are read by index: 0 is the server id, 1 the name, 2 the item count.
        while(cat.moveToNext()) {
          category = new ExhibitorCategory();
          category.serverId = cat.getString(0);
          category.name = cat.getString(1);
          // The label is the translated name with the item count appended; a translation of 'Food'
          // and a count of 12 give 'Food (12)'.
          category.nameTranslated = Utils.getTranslation(activity, "name", cat.getString(1), language, cat.getString(0)) + " (" + cat.getString(2) + ")";
          categories.add(category);
        }
      } catch(Exception ex) {
        ex.printStackTrace();
        FMApplication.handleSilentException(ex);
      }

      allExhibitorsText = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
      browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);

      listSeparatorImage = ListUtils.getListSeparatorImage(activity);
      return new ExhibitorCategoriesAdapter(activity, categories);
    }

    @Override
    public void onPostExecute(ListAdapter adapter) {
      // Runs on the main thread: it binds the adapter, registers the click listener, restores the
      // scroll position, then styles the list and header rows.
      ListView lv = (ListView) parentView.findViewById(android.R.id.list);
      lv.setAdapter(adapter);
      lv.setOnItemClickListener(ExhibitorCategoryFragment.this);

      if(scrollPosition > 0) {
        lv.setSelectionFromTop(scrollPosition, 0);
      }

      ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
      ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));

      LinearLayout allExhibitors = (LinearLayout) findViewById(R.id.allExhibitorsButton);
      LinearLayout.LayoutParams menuLayoutPrams;
      RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
      LinearLayout.LayoutParams layoutParams;

      // Opened from the launcher, both the All Exhibitors row and the Browse header are hidden,
      // since the launcher shows its own All Exhibitors entry.
      if(launcherSelection) {
        allExhibitors.setVisibility(View.GONE);
        groupsHeader.setVisibility(View.GONE);
      }
      else {
        allExhibitors.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Fragment f = new ExhibitorsListFragment();
            if (activity != null && activity instanceof FragmentLauncher) {
              ((PanesActivity) activity).addFragment(ExhibitorCategoryFragment.this, f);
            }
          }
        });

        // Reuses the layout params from the XML when present, otherwise starts from full width and
        // wrapped height before applyMenuLayout adjusts them.
        if(allExhibitors.getLayoutParams() != null) {
          menuLayoutPrams = (LinearLayout.LayoutParams) allExhibitors.getLayoutParams();
        }
        else {
          menuLayoutPrams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          );
        }
        ListUtils.applyMenuLayout(activity, allExhibitors, menuLayoutPrams);

        TextView title = (TextView) allExhibitors.findViewById(R.id.list_complex_title);
        title.setText(allExhibitorsText);

        if(groupsHeader.getLayoutParams() != null) {
          layoutParams = (LinearLayout.LayoutParams)groupsHeader.getLayoutParams();
        }
        else {
          layoutParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          );
        }
        ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);

        TextView browse = (TextView)groupsHeader.findViewById(R.id.list_header_title);
        browse.setText(browseByText);

        int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
        // The header's horizontal margins follow the item-container padding and its vertical
        // margins follow the shared menu margin; optInt yields 0 for a missing side.
        JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
        layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
        groupsHeader.setLayoutParams(layoutParams);
      }

      // The arrow on the All Exhibitors row is loaded even when that row is hidden.
      ImageView disclosureIcon = (ImageView) allExhibitors.findViewById(R.id.arrow);
      imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

      // Divider styling comes from the list metrics rather than the menu metrics, and is applied
      // only when a row separator is defined; its thickness is given in dp and converted to
      // pixels.
      JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
      JSONObject listRowMetrics = listMetrics.optJSONObject("row");
      if (listRowMetrics != null && listRowMetrics.has("separator")) {
        JSONObject separator = listRowMetrics.optJSONObject("separator");
        ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
        lv.setDivider(color);
        lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
      }

      // The progress dialog from onPreExecute closes only after every view is styled.
      dismissProgressDialog();
      helpManager.trigger("ch_tmpl_exhibitors_menu");
    }
  }

  /**
   * Backs the ListView with the category list; item ids are simply row positions.
   */
  private class ExhibitorCategoriesAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<ExhibitorCategory> categories;

    public ExhibitorCategoriesAdapter(Context ctx, ArrayList<ExhibitorCategory> categories) {
      this.ctx = ctx;
      this.categories = categories;
    }

    @Override
    public int getCount() {
      return categories.size();
    }

    @Override
    public Object getItem(int position) {
      return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      ListViewHolder holder;
      // New rows come from the shared menu layout and cache their title and arrow views in a
      // holder. The disclosure icon is loaded only when a row is created, since recycled rows keep
      // it, so only the title changes per position.
      if (view == null) {
        view = ListUtils.getMenuLayout(ctx);
        holder = new ListViewHolder();

        holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
        imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
        view.setTag(holder);
      } else {
        holder = (ListViewHolder) view.getTag();
      }

      ExhibitorCategory category = categories.get(position);
      holder.listTitle.setText(category.nameTranslated);

      return view;
    }
  }

  /**
   * Holds one row: nameTranslated is the shown label, and serverId is passed as categoryId on tap.
   */
  private static class ExhibitorCategory {
    String serverId;
    String name;
    String nameTranslated;
    int exhibitorCount;
  }
}
