/*
 * Shows a three-entry exhibitor menu: all exhibitors, browse by category and browse by location.
 * An AsyncTask loads the title, theme metrics, image loader and localized captions in the
 * background. Its onPostExecute then wires and styles each entry in the same way. Every entry
 * opens its target through launchFragment, which adds a 'launcher' argument; the category screen
 * reads it to title itself Categories and hide its own All Exhibitors entry.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

public class ExhibitorLauncherFragment extends TimedFragment {
  public static final String TAG = "ExhibitorLauncherFragment";
  public static final String CAPTION_CONTEXT = "Exhibitors";
  private ImageLoader imageLoader;
  private DisplayImageOptions imageDisplayOptions;
  String disclosureIconPath;

  /**
   * Set in doInBackground and read in onPostExecute, so they are null until the task has run.
   */
  JSONObject menuMetrics;
  JSONObject tableMetrics;
  JSONObject rowMetrics;

  /**
   * Localized captions computed off the main thread and placed on the three entries.
   */
  private String allExhibitorsString;
  private String allCategoriesString;
  private String allLocationsString;

  public ExhibitorLauncherFragment() {
    fragmentTag = TAG;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_launcher);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    init();
  }

  private void init() {
    new InitializeLauncherTask().execute();
  }

  /**
   * The result is Void because everything needed later is stored in the fragment's fields.
   */
  private class InitializeLauncherTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
      showProgressDialog();
    }

    @Override
    protected Void doInBackground(Void... params) {
      setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));

      menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
      tableMetrics = menuMetrics.optJSONObject("table");
      rowMetrics = menuMetrics.optJSONObject("row");
      imageLoader = ImageLoader.getInstance();
      // This screen initialises the shared ImageLoader with the library's default configuration
      // before any icon is shown; the category screen only fetches the instance.
      imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
      imageDisplayOptions = ListUtils.getListDisplayImageOptions();
      // All three arrows use one icon URL, resolved from the theme variable named in the row
      // metrics.
      disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

      allExhibitorsString = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
      // Unlike the category screen's 'Browse by %%Category%%', these keys carry no placeholders.
      allCategoriesString = SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", CAPTION_CONTEXT);
      allLocationsString = SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", CAPTION_CONTEXT);

      return null;
    }

    @Override
    public void onPostExecute(Void nothing) {
      // Each entry follows the same steps: click listener, layout params from the XML or full
      // width and wrapped height, menu layout, caption, then disclosure arrow.
      LinearLayout allExhibitors = (LinearLayout) parentView.findViewById(R.id.allExhibitorsButton);
      allExhibitors.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          launchFragment(new ExhibitorsListFragment());
        }
      });

      LinearLayout.LayoutParams allExhibitorPrams;
      if(allExhibitors.getLayoutParams() != null) {
        allExhibitorPrams = (LinearLayout.LayoutParams) allExhibitors.getLayoutParams();
      }
      else {
        allExhibitorPrams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
      }
      ListUtils.applyMenuLayout(activity, allExhibitors, allExhibitorPrams);

      TextView allExhibitorsText = (TextView) allExhibitors.findViewById(R.id.list_complex_title);
      allExhibitorsText.setText(allExhibitorsString);

      ImageView exhibitorsIcon = (ImageView) allExhibitors.findViewById(R.id.arrow);
      imageLoader.displayImage(disclosureIconPath, exhibitorsIcon, imageDisplayOptions);

      LinearLayout allCategories = (LinearLayout) parentView.findViewById(R.id.allCategoriesButton);
      allCategories.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the category list in launcher mode, so it shows without its own All Exhibitors
          // row.
          launchFragment(new ExhibitorCategoryFragment());
        }
      });

      LinearLayout.LayoutParams allCategoriesPrams;
      if(allCategories.getLayoutParams() != null) {
        allCategoriesPrams = (LinearLayout.LayoutParams) allCategories.getLayoutParams();
      }
      else {
        allCategoriesPrams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
      }
      ListUtils.applyMenuLayout(activity, allCategories, allCategoriesPrams);

      TextView allCategoriesText = (TextView) allCategories.findViewById(R.id.list_complex_title);
      allCategoriesText.setText(allCategoriesString);

      ImageView categoriesIcon = (ImageView) allCategories.findViewById(R.id.arrow);
      imageLoader.displayImage(disclosureIconPath, categoriesIcon, imageDisplayOptions);

      LinearLayout allLocations = (LinearLayout) parentView.findViewById(R.id.allLocationsButton);
      allLocations.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the locations screen, also marked with the launcher argument.
          launchFragment(new ExhibitorLocationsFragment());
        }
      });

      LinearLayout.LayoutParams params;
      if(allLocations.getLayoutParams() != null) {
        params = (LinearLayout.LayoutParams) allLocations.getLayoutParams();
      }
      else {
        params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
      }
      ListUtils.applyMenuLayout(activity, allLocations, params);

      TextView allLocationsText = (TextView) allLocations.findViewById(R.id.list_complex_title);
      allLocationsText.setText(allLocationsString);

      ImageView locationsIcon = (ImageView) allLocations.findViewById(R.id.arrow);
      imageLoader.displayImage(disclosureIconPath, locationsIcon, imageDisplayOptions);

      // The dialog closes only after all three entries are styled, then the same help key as the
      // category screen fires.
      dismissProgressDialog();
      helpManager.trigger("ch_tmpl_exhibitors_menu");
    }

    /**
     * Does nothing unless the fragment and activity exist and the activity is a FragmentLauncher.
     * Any arguments already on the fragment are replaced by a new bundle holding only
     * launcher=true.
     */
    protected void launchFragment(TimedFragment fragment) {
      if(fragment != null && activity != null && activity instanceof FragmentLauncher) {
        Bundle args = new Bundle();
        args.putBoolean("launcher", true);
        fragment.setArguments(args);
        ((PanesActivity) activity).addFragment(ExhibitorLauncherFragment.this, fragment);
      }
    }
  }
}
