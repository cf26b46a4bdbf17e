/*
 * Shows local places from the localPlaces table as a searchable list, grouped into titled sections
 * by type, or by type and subtype, when those columns are filled in.
 * handleLocalPlacesFragmentAction uses the action parameters to choose between this fragment and
 * the category fragment. Each load or filter change runs InitializeLocalPlacesTask: onPreExecute
 * sets up the search UI, doInBackground reads the type and subtype arguments and builds the
 * adapter through setupLocalPlaceList and getLocalPlaces, and onPostExecute styles the ListView
 * and installs that adapter. The task writes shared fields, such as type, subtype, metrics, the
 * image loader and the useTypes/useSubtypes flags, which the query code and LocalBusinessAdapter
 * read later. Tapping a row opens LocalPlaceDetailFragment for that place.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LocalPlacesListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    
    public static final String TAG = "LocalPlacesListFragment";
    
    private static final String CAPTION_CONTEXT = "LocalPlaces";
    
    private String type;
    private String subtype;
    /**
     * Label of the section being filled while setupLocalPlaceList walks the sorted places;
     * isPlaceInNewCategory compares each new label against it.
     */
    String previousCategory;
    /**
     * Latest search task; filterList and cancelSearch cancel it so that a cancelled task's
     * onPostExecute does not run and overwrite the list.
     */
    InitializeLocalPlacesTask st;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    /**
     * Set in onPreExecute and read when each LocalBusinessAdapter row is created, so the adapter
     * depends on the task having run first.
     */
    String disclosureIconPath;
    int disclosureSize;
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    
    /**
     * Set by getLocalPlaces from the table contents and read by setupLocalPlaceList to choose
     * between sectioned and flat lists; getLocalPlaces only ever sets them to true.
     */
    boolean useTypes;
    boolean useSubtypes;

    
    /*
     * Chooses between the place list and the category list:
     *  - a subtype always opens the place list for that subtype
     *  - a type opens the category list when it has more than one
     *    distinct subtype, otherwise the place list
     *  - without either, the category list is used when there is more
     *    than one distinct type
     */
    public static TimedFragment handleLocalPlacesFragmentAction(Context ctx, HashMap<String, String> params) {
    	TimedFragment f;

    	Bundle args = new Bundle();
    	
    	// A subtype takes priority over a type, so when both keys are present the place list opens
    	// for the subtype.
    	if (params.containsKey("subtype")) {
            f = new LocalPlacesListFragment();
    		args.putString("subtype", params.get("subtype"));
            f.setArguments(args);
    	} else if (params.containsKey("type")) {
            // The query always returns one row. COUNT skips null subtypes, and upper() makes the
            // count ignore case, so "Cafe" and "cafe" count as one subtype.
            QueryResults result = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT upper(subType)) FROM localPlaces WHERE type = ?", new String[]{params.get("type")});
            // Moves to the single COUNT row before column 0 is read.
            result.moveToNext();
            if (result.getInt(0) > 1) {
                f = new LocalPlaceCategoriesFragment();
            } else {
                f = new LocalPlacesListFragment();
            }
            args.putString("type", params.get("type"));
            f.setArguments(args);    		
    	} else {
            // Unlike the type branch this count has no upper(), so types that differ only in case
            // count separately, and null types are not counted. No arguments are set here, so the
            // list fragment shows every place.
            QueryResults result = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
            result.moveToNext();
            if (result.getInt(0) > 1) {
                f = new LocalPlaceCategoriesFragment();
            } else {
                f = new LocalPlacesListFragment();
            }    		
    	}
    	return f;
    }
    
    public LocalPlacesListFragment() {
        fragmentTag = TAG;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Local Places");
        // The first load uses whatever text is already in the search box.
        init();
    }
    
    private void init() {
        new InitializeLocalPlacesTask().execute(this.etSearchText.getText().toString());
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes that the item at the clicked position is a LocalPlace.
        LocalPlace localPlace = (LocalPlace)parent.getAdapter().getItem(position);
        TimedFragment f = new LocalPlaceDetailFragment();
        Bundle args = new Bundle();
        // The detail fragment looks up the place by its server id under the key "id".
        args.putString("id", localPlace.serverId);
        f.setArguments(args);
        // The detail fragment is only added when the host activity is a FragmentLauncher;
        // otherwise the click only clears focus.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }
        parent.clearFocus();
    }

    @Override
    public void filterList() {
        String filterString = this.etSearchText.getText().toString();
        
        // Whitespace-only input counts as no filter, so the full list is loaded.
        if (filterString != null && filterString.trim().length() < 1) {
            filterString = null;
        }

        // An AsyncTask can execute only once, so a finished or missing task is replaced.
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            st = new InitializeLocalPlacesTask();
        }
        
        // A newly created task is also PENDING, so this branch replaces it as well. A running task
        // is cancelled, so only the newest filter fills the list.
        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new InitializeLocalPlacesTask();
        }

    	st.execute(filterString);
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Only a task that is still pending or running is cancelled; a finished task has already
        // set the adapter.
        if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
            st.cancel(true);
        }
    }

    private boolean isPlaceInNewCategory(String category) {
        // Returns false for the first place, when no label is stored yet. Labels are compared
        // exactly, so "Food - Cafe" and "food - Cafe" become separate sections.
        return this.previousCategory != null && !this.previousCategory.equals(category);
    }

    private List<LocalPlace> getLocalPlaces(String filterString) {
        if (filterString != null && filterString.isEmpty()) {
            filterString = null;
        }

        BooleanSearch searchParser = new BooleanSearch();
        searchParser.setSearchString(filterString);

        QueryBuilder query = new QueryBuilder("SELECT * ");
        query.addFrom("localPlaces");

        List<String> params = new ArrayList<String>();

        // Default queries work as follows
        // 1) no categories
        //      - sort only by sortText and name
        // 2) category but not sub-category
        //      - sort by category first
        // 3) both category, and sub-category
        //      - sort by category, then sub-category
        // This means that we can treat subcategories
        // as purely optional in all circumstances.
        // we should never have the case where 
        // some things with subcategories and some
        // without.

        if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT type, subtype FROM localPlaces " +
            "WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' " +
            "LIMIT 1", null)) {
                // Reached when at least one row has both a non-empty type and a non-empty subtype.
                // Sorting by both puts each type/subtype pair in one consecutive run, which
                // setupLocalPlaceList relies on.
                query.addOrder(
                        "type, " +
                        "subtype, " +
                        "sortText");
                this.useTypes = true;
                this.useSubtypes = true;
        } else if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT type FROM localPlaces " +
                "WHERE type IS NOT NULL AND type != '' " +
                "LIMIT 1", null)) {
            // At least one non-empty type exists but no row has both, so places are grouped by
            // type only, with names compared case-insensitively.
            query.addOrder("type, sortText, upper(name)");
            this.useTypes = true;
        } else if (subtype != null) {
            // No types in the table but a subtype argument was given: the list is still sectioned
            // by type, and the subtype filter below applies.
            this.useTypes = true;
            query.addOrder("type, sortText, upper(name)");
        } else {
            // No grouping: places are sorted by sortText, then by name ignoring case.
            query.addOrder("sortText, upper(name)");
        }

        // Filter by subtype if given, otherwise by type when types are in use.
        if (subtype != null) {
            // Each ? placeholder has its value added to params in the same order, and rawQuery
            // binds them in that order.
            query.appendAnd("subType = ?");
            params.add(this.subtype);
        } else if (type != null && useTypes) {
            // The type filter applies only when types are in use; otherwise a type argument is
            // ignored.
            query.appendAnd("type = ?");
            params.add(this.type);
        }

        String[] queryParams = searchParser.getQueryParams();
        // The name search is added only for a non-empty filter that the parser turned into at
        // least one parameter. Its parameters follow the type or subtype parameter, matching
        // placeholder order.
        if (filterString != null && queryParams.length > 0) {
            query.appendAnd("(" + searchParser.getQuery("name") + ")");
            QueryBuilder.addParams(params, queryParams);
        } // else parameters all set from above.

        List<LocalPlace> localPlaces;
        int paramCount = params.size();

        // Any query failure is reported and becomes an empty list, so the screen shows no places.
        try {
            localPlaces = CoreAppsDatabase.getInstance(activity).rawQuery(LocalPlace.class, query.getQuery(), params.toArray(new String[paramCount]));
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
            localPlaces = new ArrayList<LocalPlace>();
        }
        return localPlaces;
    }

    // combine listView and adapter with a multi-section adapter.
    private ListAdapter setupLocalPlaceList(String filterString) {
        ListAdapter adapter = null;

        List<LocalPlace> tempList = new LinkedList<LocalPlace>();
        String currentCategory;
        resetPreviousSection();

        List<LocalPlace> places = getLocalPlaces(filterString);

        // Places arrive sorted by type, and subtype when used, so equal labels are consecutive,
        // and each run of one label becomes one section. For example, the labels A - x, A - x, A -
        // y give a section "A - x" with two places and a section "A - y" with one.
        if (useTypes && useSubtypes) {
            adapter = new SeparatedListAdapter(activity);
            if (!places.isEmpty()) {
                LocalPlace lp = places.get(0);
                currentCategory = lp.type;
                if (lp.subType != null) {
                    // The label is "type - subType", or just the type when subType is null.
                    currentCategory += (" - " + lp.subType);
                }
                tempList.add(lp);
                previousCategory = currentCategory;
                // A section is only closed when the label changes, so the last section is added
                // after the loop ends.
                for (int i = 1; i < places.size(); i++) {
                    lp = places.get(i);
                    currentCategory = lp.type;
                    if (lp.subType != null) {
                        currentCategory += (" - " + lp.subType);
                    }
                    if (isPlaceInNewCategory(currentCategory)) {
                        ((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
                        // Starts a fresh list for the next section, because the finished list is
                        // now held by its section adapter.
                        tempList = new LinkedList<LocalPlace>();
                    }
                    previousCategory = currentCategory;
                    tempList.add(lp);
                }
                ((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
            }
        } else if (useTypes && !useSubtypes) {
            // Same grouping by type alone; an empty result still returns an empty sectioned
            // adapter.
            adapter = new SeparatedListAdapter(activity);
            if (!places.isEmpty()) {
                LocalPlace lp = places.get(0);
                currentCategory = lp.type;
                tempList.add(lp);
                previousCategory = currentCategory;
                for (int i = 1; i < places.size(); i++) {
                    lp = places.get(i);
                    currentCategory = lp.type;
                    if (isPlaceInNewCategory(currentCategory)) {
                        ((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
                        tempList = new LinkedList<LocalPlace>();
                    }
                    previousCategory = currentCategory;
                    tempList.add(lp);
                }
                ((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
            }
        } else {
            // Without types the places go into one flat list, and the method returns null when
            // there are none.
            if (!places.isEmpty()) {
                adapter = new LocalBusinessAdapter(activity, places);
            }
        }

        return adapter;
    }

    /**
     * The single String parameter is the filter, or null for none. onPreExecute and onPostExecute
     * run on the UI thread around the query in doInBackground.
     */
    private class InitializeLocalPlacesTask extends AsyncTask<String, Void, ListAdapter> {

        @Override
        public void onPreExecute() {
            // Metrics and the image loader are kept in fields because onPostExecute and the
            // LocalBusinessAdapter rows use them later.
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();


            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            // The icon size defaults to 16 dp when the theme gives none, and is converted to
            // pixels.
            disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

            searchHelp.setVisibility(View.VISIBLE);
            searchHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    helpManager.forceTrigger("ch_tmpl_search_local");
                }
            });


            initSearchUI(listMetrics);
            ImageView searchArrow = (ImageView)searchLayout.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, searchArrow, imageDisplayOptions);

            // While loading, the progress and cancel views are shown and help is hidden;
            // onPostExecute reverses this.
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
        }


        @Override
        protected ListAdapter doInBackground(String... params) {
            String categoryName = SyncEngine.localizeString(activity, "Local Places", "Local Places", "LocalPlaces");
            setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", "LocalPlaces"));
            // Cleared on every run so that type and subtype always come from the fragment
            // arguments. A subtype argument overrides the type for the title and the search hint.
            type = null; 
            subtype = null;
            Bundle args = getArguments();
            if (args != null && args.containsKey("type")) {
                type = args.getString("type");
                setActionBarTitle(type);
                categoryName = type;
            }
            if (args != null && args.containsKey("subtype")) {
                subtype = args.getString("subtype");
                setActionBarTitle(subtype);
                categoryName = subtype;
            }
            setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search") + " " + categoryName);

            // params[0] is the filter text, or null when filterList found it blank.
            return setupLocalPlaceList(params[0]);
        }

        @Override
        public void onPostExecute(ListAdapter result) {
            ListView lv = (ListView)parentView.findViewById(android.R.id.list);
            // A separator entry sets the divider colour and its thickness in dp.
            if (rowMetrics.has("separator")) {
                JSONObject separator = rowMetrics.optJSONObject("separator");
                ColorDrawable divider = new ColorDrawable(Color.parseColor(separator.optString("color")));
                lv.setDivider(divider);
                lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
            }
            if (tableMetrics != null) {
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only top and bottom margins come from the padding entry; missing values give 0.
                if (padding != null) parms.setMargins(0, 
                        padding.optInt("top"), 
                        0, 
                        padding.optInt("bottom"));
                lv.setLayoutParams(parms);

                // The background is only changed when a colour string is given.
                if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }

            lv.setAdapter(result);
            lv.setOnItemClickListener(LocalPlacesListFragment.this);
            // Restores the previous scroll position after the adapter is replaced.
            lv.setSelectionFromTop(scrollPosition, 0);
            helpManager.trigger("ch_tmpl_local_places_list");
            initializationComplete();
            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter over one list of places, used either as the whole flat list or as one section of a
     * SeparatedListAdapter.
     */
    public class LocalBusinessAdapter extends BaseAdapter {
        
        Context ctx;
        List<LocalPlace> items;

        public LocalBusinessAdapter(Context ctx, List<LocalPlace> items){
              this.ctx = ctx;
              this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return items.get(i);
        }

        public long getItemId(int i) {
            // The id is just the position.
            return i;
        }

        public View getView(int position, View v, ViewGroup parent) {
            ListViewHolder holder;
            // New rows get a holder and the disclosure icon once; recycled rows reuse both through
            // the view tag.
            if (v == null) {
                v = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();

                holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView)v.findViewById(R.id.arrow);

                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                v.setTag(holder);
            } else {
                holder = (ListViewHolder)v.getTag();
            }
            // Only the place name is bound for each position.
            if (items != null) {
                LocalPlace lp = items.get(position);
                holder.listTitle.setText(lp.name);
            }
              return v;
        }        
    }
}
