/*
 * Shows speaker types as a menu list under an All row, and opens SpeakersListFragment either for
 * one chosen type or with no type argument. onActivityCreated reads an optional speakerType
 * argument and starts InitializeSpeakerCategoriesTask. That task localizes the captions before it
 * runs, loads theme metrics and the distinct speaker types in the background, then binds the list,
 * styles the All row and the group header, and restores the scroll position saved in onPause. The
 * adapter and the task both use the image loader, display options and disclosure icon path that
 * initResources fills, so no row can be drawn correctly before that method has run.
 */
package com.talnora.android.followme;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.SpeakerType;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpeakerCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = SpeakerCategoriesFragment.class.getSimpleName();
    /**
     * Localization context passed with every caption lookup.
     */
    private static final String CAPTION_CONTEXT = "Speakers";

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    String disclosureIconPath;
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    JSONObject tableMetrics;
    Map<String, ThemeVariable> variables;
    /**
     * Optional label that is appended to the All caption; the query does not use it.
     */
    String speakerType;
    int disclosureSize;
    /**
     * First visible row saved in onPause; the next load restores it once and then resets it to
     * zero.
     */
    int scrollPosition = 0;

    public SpeakerCategoriesFragment() {
        super();
        fragmentTag = TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Speaker Categories");
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("speakerType")) {
                speakerType = args.getString("speakerType");
            }
        }

        init();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        // Only the row index is saved, so restoring puts that row at the top without its pixel
        // offset.
        scrollPosition = lv.getFirstVisiblePosition();
    }


    private void init() {
        new InitializeSpeakerCategoriesTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        Fragment f = new SpeakersListFragment();
        SpeakerType item = (SpeakerType) parent.getAdapter().getItem(position);
        Bundle args = new Bundle();
        // Only the chosen type's serverId is passed on, under the speakerTypeId key.
        args.putString("speakerTypeId", item.serverId);


        f.setArguments(args);

        // Navigation happens only when an attached activity implements FragmentLauncher; the new
        // fragment is then added through PanesActivity next to this one.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }

    }


    @Override
    public void onClick(View view) {
        // The All row opens the speakers list with no speakerTypeId argument.
        Fragment f = new SpeakersListFragment();

        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }
    }


    /**
     * Fills the theme variables, menu metrics, image loader, display options and disclosure icon
     * path and size; the task calls it in doInBackground, so these fields are set before
     * onPostExecute and the adapter read them.
     */
    protected void initResources() {
        variables = SyncEngine.getThemeVariables(activity);

        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        rowMetrics = menuMetrics.optJSONObject("row");
        tableMetrics = menuMetrics.optJSONObject("table");

        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();

        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
        // The icon size defaults to 16 dp when the table metrics do not set one, and is converted
        // to pixels.
        disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

    }


    private class InitializeSpeakerCategoriesTask extends AsyncTask<Void, Void, List<SpeakerType>> {
        Drawable browseBackgroundDrawable;
        String allSpeakersString;
        String browseSpeakersString;

        @Override
        protected void onPreExecute() {
            showProgressDialog();

            // Captions are resolved here, on the UI thread, before the background work starts.
            setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));

            if (speakerType != null) {
                // With a type given, for example Keynote, the caption is the localized All Speaker
                // Types, a space, then Keynote.
                allSpeakersString = SyncEngine.localizeString(activity, "All Speaker Types", "All Speaker Types", CAPTION_CONTEXT) + " " + speakerType;
            } else {
                allSpeakersString = SyncEngine.localizeString(activity, "All %%Speakers%%", "All %%Speakers%%", CAPTION_CONTEXT);
            }

            browseSpeakersString = SyncEngine.localizeString(activity, "Browse by Speaker Type", "Browse by Speaker Type", CAPTION_CONTEXT);
        }

        @Override
        protected List<SpeakerType> doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));
            initResources();

            List<SpeakerType> list;

            try {
                // Groups by type and orders by upper(type), which gives one row per distinct
                // non-null type, sorted without regard to case.
                list = CoreAppsDatabase.getInstance(activity).query(SpeakerType.class, "type IS NOT NULL", null, "type", "upper(type)");
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
                // A failed query yields an empty list, so onPostExecute still binds an adapter.
                list = new ArrayList<SpeakerType>();
            }


            return list;
        }

        @Override
        public void onPostExecute(List<SpeakerType> list) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(new SpeakerCategoryAdapter(list));
            lv.setOnItemClickListener(SpeakerCategoriesFragment.this);
            // A saved position of 0 needs no restore; clearing it after use means later reloads
            // start at the top.
            if (scrollPosition > 0) {
                lv.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }

            LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
            LinearLayout.LayoutParams layoutPrams;
            // Existing layout params are kept when present; otherwise full-width, wrap-content
            // params are created.
            if (all.getLayoutParams() != null) {
                layoutPrams = (LinearLayout.LayoutParams) all.getLayoutParams();
            } else {
                layoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuLayout(activity, all, layoutPrams);

            TextView title = (TextView) all.findViewById(R.id.list_complex_title);
            title.setText(allSpeakersString);

            all.setOnClickListener(SpeakerCategoriesFragment.this);

            ImageView disclosureIcon = (ImageView) all.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);


            RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
            if (groupsHeader.getLayoutParams() != null) {
                layoutPrams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
            } else {
                layoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutPrams);

            int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
            // Horizontal margins come from the item-container padding in the menu metrics, and
            // vertical margins from the shared menu margin.
            JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
            layoutPrams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
            groupsHeader.setLayoutParams(layoutPrams);

            TextView browse = (TextView) parentView.findViewById(R.id.list_header_title);
            browse.setText(browseSpeakersString);

            ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
            dismissProgressDialog();
            // The help hint fires only after the list is filled and the progress dialog is
            // dismissed.
            helpManager.trigger("ch_tmpl_speakers_menu");
        }
    }

    private class SpeakerCategoryAdapter extends BaseAdapter {
        List<SpeakerType> list;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public SpeakerCategoryAdapter(List<SpeakerType> list) {
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // The arrow image is loaded only when a row view is first created; recycled views keep
            // theirs, and only the title is set again.
            if (convertView == null) {
                v = ListUtils.getMenuLayout(activity);

                ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);
            }

            SpeakerType item = list.get(position);
            TextView tv = (TextView) v.findViewById(R.id.list_complex_title);
            // Capitalizes the first character, so keynote becomes Keynote; an empty type is left
            // unchanged, since substring(0, 1) would throw on it.
            tv.setText(item.type.isEmpty() ? item.type : item.type.substring(0, 1).toUpperCase().concat(item.type.substring(1, item.type.length())));

            return v;
        }
    }

}
