/*
 * Shows a searchable list of abstracts from the local database, narrowed by optional type,
 * category and subcategory arguments, the search text and a bookmark filter toggled from the
 * action bar. handleAbstractsAction decides, from what the database holds, which abstracts screen
 * to open next. onActivityCreated registers an update receiver and calls init, which styles the
 * list, sets the title and runs the first filterList. filterList starts a SearchAbstractsTask that
 * builds and runs the SQL query in getAbstracts, then groups the rows in setupListAdapter, and its
 * onPostExecute attaches the adapter. The scroll position saved in onPause or updateUI is restored
 * after the next load.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

public class AbstractsListFragment extends TimedSearchableListFragment
    implements AdapterView.OnItemClickListener
{
    public static final String TAG = "AbstractsListFragment";
    /**
     * Lists with more than 25 rows are split into letter sections; with 25 or fewer, every row
     * goes into one section keyed by the empty string. For example, 26 results get headings and 25
     * do not.
     */
    private static final int HEADINGS_THRESHOLD = 25;
    private static final String CAPTION_CONTEXT= "Abstracts";

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    String bookmarkIconPath;
    String bookmarkIconActivePath;

    /**
     * Flipped by the star in the action bar; getAbstracts reads both flags on each query to choose
     * which user-database subquery limits the results.
     */
    boolean filterFavorites = false;
    boolean filterVisited = false;

    /**
     * Read from the fragment arguments in init; each one that is non-null adds an equality
     * condition to the query and a bound parameter.
     */
    String type = null;
    String category = null;
    String subcategory = null;

    /**
     * Keeps init from starting the initial query more than once on the same instance.
     */
    boolean initialized = false;

    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    ImageView favoriteFilter;
    int bookmarkIconDrawable = R.drawable.android_star_unfilled_white;
    int bookmarkIconActiveDrawable = R.drawable.android_star_filled_white;

    public AbstractsListFragment () {
        fragmentTag = TAG;
    }

    /**
     * Chooses the next screen. With a "type" parameter it opens the category list for that type
     * when any abstract of that type has a non-empty category, and otherwise a plain list of that
     * type. Without one, it opens the launcher when both types and categories exist, a type list
     * or category list when only one exists, and the plain list when neither does.
     */
    public static TimedFragment handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
        TimedFragment next;

        // Both checks run even when a type parameter is present, although only the branches
        // without one use them.
        boolean types = FMDatabase.getDatabase(ctx).queryHasResults("SELECT serverId FROM abstracts WHERE type IS NOT NULL AND length(type) > 0", null);
        boolean cats = FMDatabase.getDatabase(ctx).queryHasResults("SELECT serverId FROM abstracts WHERE category IS NOT NULL AND length(category) > 0", null);

        if (parameters.containsKey("type")) {
            if (FMDatabase.queryHasResults(ctx, "SELECT serverId FROM abstracts WHERE category IS NOT NULL AND length(category) > 0 AND type = ? LIMIT 1", new String[] {parameters.get("type")})) {
                Bundle args = new Bundle();
                args.putString("type", parameters.get("type"));

                next = new AbstractCategoriesFragment();
                next.setArguments(args);
            }
            else {
                Bundle args = new Bundle();
                args.putString("type", parameters.get("type"));

                next = new AbstractsListFragment();
                next.setArguments(args);
            }
        }
        else if (types && cats) {
            // go to abstracts launcher
            next = new AbstractsLauncherFragment();
        }
        else if (types) {
            // go to abstract types fragment
            next = new AbstractTypesFragment();
        }
        else if (cats) {
            // go to abstract category list
            next = new AbstractCategoriesFragment();
        }
        else {
            // go to abstracts list fragment
            next = new AbstractsListFragment();
        }
        return next;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Abstracts");

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));

        init();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // save current scroll position of the list view to class member
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        // Kept so onPostExecute can scroll back to the same row once the next search finishes.
        scrollPosition = lv.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // The star view is created here, and toggleFavoritesFilter dereferences it, so the icon
        // can only be set after this runs.
        favoriteFilter = new ImageView(activity);
        favoriteFilter.setClickable(true);

        favoriteFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swap state of filterFavorites
                filterFavorites = !filterFavorites;

                // reset the search box text
                resetSearchText();

                // The query runs after the flag is flipped so it sees the new value; the icon is
                // then swapped to match.
                filterList();
                toggleFavoritesFilter();
            }
        });

        items.add(favoriteFilter);

        toggleFavoritesFilter();
    }

    /**
     * A filled star shows that the bookmark filter is on, an unfilled one that it is off.
     */
    private void toggleFavoritesFilter() {
        if (filterFavorites == true) {
            favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActiveDrawable));
        }
        else {
            favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconDrawable));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Abstract item = (Abstract) parent.getAdapter().getItem(position);

        // open detail fragment
        Bundle args = new Bundle();
        // The detail fragment receives the abstract's serverId under the "id" key.
        args.putString("id", item.serverId);
        TimedFragment detail = new AbstractDetailFragment();
        detail.setArguments(args);

        addFragment(this, detail);
    }

    SearchAbstractsTask st;

    /**
     * An AsyncTask can execute only once, so a finished task is replaced. A running or pending
     * task is cancelled and replaced, so only the newest search reaches onPostExecute, because a
     * cancelled AsyncTask does not call it.
     */
    @Override
    public void filterList() {
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            st = new SearchAbstractsTask();
        }

        // A task created just above is also PENDING, so it too is cancelled and replaced before
        // execute is called.
        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new SearchAbstractsTask();
        }

        st.execute();
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();

        // cancel task, if it's running
        if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
            st.cancel(true);
        }
    }

    /**
     * Runs the query and the grouping off the UI thread. The pre and post steps show the progress
     * indicator and cancel button and hide the help icon during the search, then reverse this.
     */
    private class SearchAbstractsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
        protected void onPreExecute() {
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
        }

        /**
         * Reads the fragment's type, category and subcategory fields and the current filter text
         * while in the background.
         */
        protected SeparatedListAdapter doInBackground(Void... tasks) {
            //get abstracts list
            List<Abstract> list =
                    getAbstracts(activity, type, category, subcategory);

            // load into adapter
            return setupListAdapter(list);
        }

        @Override
        public void onPostExecute(SeparatedListAdapter adapter) {
            // attach adapter to the listview
            setListAdapter(adapter);

            // scroll to saved position
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            // The saved position is used once and then reset to 0, so later searches start at the
            // top of the list.
            if (scrollPosition > 0) {
                lv.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }

            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
    }

    public static boolean areAbstractsUnlocked(Context ctx) {
        // Abstracts count as unlocked unless the "abstracts" feature is locked.
        return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
    }

    public static void showUnlockDialog(Context ctx) {
        SyncEngine.handleUnlock(ctx, "abstracts", null);
    }

    /**
     * Builds the query with QueryBuilder and collects parameters in placeholder order. Bookmark or
     * visit IDs come first, then type, category and subcategory, then the search terms once for
     * each searched column. For example, with type "Poster" and body and author search on,
     * paramList ends as "Poster" followed by four copies of the search parameters.
     */
    private List<Abstract> getAbstracts(Context ctx,
           String type,
           String category,
           String subcategory)
    {
        String constraint = getFilterText();
        // treat constraint as a boolean query
        BooleanSearch bs = new BooleanSearch();
        bs.setSearchString(constraint);

        // build query
        QueryBuilder qb = new QueryBuilder("SELECT DISTINCT abstracts.serverId, abstracts.name, abstracts.alpha, abstracts.embargoDate, abstracts.embargoType ");
        qb.addFrom("abstracts");

        // get search settings
        boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
        boolean searchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);

        // if we're searching authors, do additional joins
        if (searchAuthor) {
            // The author joins can yield one row per author, and the DISTINCT select collapses
            // them back to one row per abstract.
            qb.addJoin("LEFT OUTER JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId ");
            qb.addJoin("LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId ");
        }

        // hold query parameters
        List<String> paramList = new ArrayList<String>();

        // filter out abstracts with no title - it's an empty row
        qb.appendAnd("length(abstracts.name) > 0");

        qb.appendAnd("length(abstracts.name) > 0");

        // which subquery to append to filter by favorites and/or visits?
        if (filterVisited == true && filterFavorites == true) {
            // When both filters are on, the inner join keeps only bookmarked abstracts that were
            // also visited.
            Cursor c = null;
            try {
                // INNER JOIN with userAbstractVisits
                c = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId", null);
                // One placeholder is made per cursor row, and each row's ID is then bound to its
                // own placeholder, so the placeholder count and the number of added IDs match.
                qb.appendAnd("abstracts.serverId IN (" + Utils.createQueryPlaceholders(c.getCount()) + ")");
                while (c.moveToNext()) {
                    paramList.add( c.getString(0));
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        else if (!filterVisited && filterFavorites)
        {
            Cursor c = null;
            try {
                // Bookmarks whose deleted column is set to a non-zero value are left out.
                c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted IS NULL or deleted = 0", null);
                qb.appendAnd("abstracts.serverId IN (" + Utils.createQueryPlaceholders(c.getCount()) + ")");
                while (c.moveToNext()) {
                    paramList.add(c.getString(0));
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        else if (filterVisited) {
            Cursor c = null;
            try {
                c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractVisits", null);
                qb.appendAnd("abstracts.serverId IN (" + Utils.createQueryPlaceholders(c.getCount()) + ")");
                while (c.moveToNext()) {
                    paramList.add(c.getString(0));
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }


        if (type != null) {
            qb.appendAnd("type = ?");
            paramList.add(type);
        }

        if (category != null) {
            qb.appendAnd("category = ?");
            paramList.add(category);
        }

        if (subcategory != null) {
            qb.appendAnd("subcategory = ?");
            paramList.add(subcategory);
        }

        String[] queryParams = bs.getQueryParams();

        // The text search applies only when the filter text is non-empty and BooleanSearch yields
        // parameters. Each getQuery clause has its own placeholders, so the same queryParams array
        // is appended again for every column searched.
        if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
            StringBuilder body = new StringBuilder();

            // search name
            body.append("(" + bs.getQuery("abstracts.name") + ")");
            QueryBuilder.addParams(paramList, queryParams);

            if (searchBody) {
                // search description
                body.append(" OR (" + bs.getQuery("abstracts.body") + ")");
                QueryBuilder.addParams(paramList, queryParams);
            }

            if (searchAuthor) {
                // search authors
                body.append(" OR (" + bs.getQuery("abstracts.authors") + ")");
                QueryBuilder.addParams(paramList, queryParams);
                
                // search speaker names
                body.append(" OR (" + bs.getQuery("speakers.name") + ")");
                QueryBuilder.addParams(paramList, queryParams);
            }
            // The column clauses are joined with OR and wrapped in parentheses, so a match in any
            // column qualifies while the earlier AND conditions still apply.
            qb.appendAnd("(" + body.toString() + ")");
        }

        // Sorts by the upper-cased sortText, falling back to the name where sortText is null.
        qb.addOrder("coalesce(upper(abstracts.sortText), upper(abstracts.name))");

        // build a params array
        int paramCount = paramList.size();
        String[] params = paramList.toArray(new String[paramCount]);

        // run query
        List<Abstract> list;
        try {
            // FMDatabase's result set is read the same way as a cursor, with moveToNext and
            // getters by index.
            QueryResults ds = FMDatabase.getDatabase(ctx).rawQuery(qb.getQuery(), params);

            list = new ArrayList<Abstract>();
            while (ds.moveToNext()) {
                Abstract a = new Abstract();
                a.serverId = ds.getString(0);
                a.name = ds.getString(1);
                if (!ds.isNull(2)) a.alpha = ds.getString(2);
                // embargoDate is stored in seconds and Date needs milliseconds, so a stored 60
                // becomes 60000.
                if (!ds.isNull(3)) a.embargoDate = new Date(ds.getLong(3) * 1000);
                if (!ds.isNull(4)) a.embargoType = ds.getString(4);
                list.add(a);
            }
        }
        catch (Exception e) {
            // On any query failure the exception is logged and reported, and an empty list is
            // returned, so the screen shows no rows instead of failing.
            e.printStackTrace();
            FMApplication.handleSilentException(e);

            list = new ArrayList<Abstract>();
        }

        return list;
    }

    /**
     * Copies the rows and re-sorts them by name with HumanComparer, which replaces the SQL order
     * within each section. It then buckets the rows by section key and adds one AbstractAdapter
     * per key to a SeparatedListAdapter.
     */
    private SeparatedListAdapter setupListAdapter(
            List<Abstract> list)
    {
        // split result into sublists
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

        TreeMap<String, List<Abstract>> sublists =
                new TreeMap<String, List<Abstract>>();

        ArrayList<Abstract> sortedList = new ArrayList<Abstract>();
        for (Abstract a : list) {
            sortedList.add(a);
        }
        Collections.sort( sortedList, new Comparator<Abstract>() {
            public int compare (Abstract a1, Abstract a2) {
                return HumanComparer.compareStringTo(a1.name, a2.name);
            }
        });

        int listCount = sortedList.size();
        for (Abstract a : sortedList) {
            // set the section index based on full alpha sort setting
            // if we have few enough items, don't create sections
            String section = "";

            if (listCount > HEADINGS_THRESHOLD) {
                // The heading comes from the abstract's alpha column and not from its name.
                section = Utils.getListSection(a.alpha);
            }
            List<Abstract> l = null;

            // check our data structure for letter section list
            if (!sublists.containsKey(section)) {
                // create the new sublist, attach to data structure
                l = new ArrayList<Abstract>();
                sublists.put(section, l);
            }
            else {
                // add to existing list
                l = sublists.get(section);
            }
            // add this abstract to the sublist
            l.add(a);
        }

        SortedSet<String> keys;
        // Section keys come out in ascending string order, which sets the order of the headings in
        // the list.
        keys = new TreeSet<String>(sublists.keySet());
        for (String key: keys) {
            // create an adapter for this sublist
            AbstractAdapter aa = new AbstractAdapter(activity, sublists.get(key));

            // add section header and sublist to master list
            adapter.addSection(key, aa);
        }
        return adapter;
    }

    /**
     * Each label names the action a tap would take, so it shows the opposite of the current filter
     * state.
     */
    private String[] getOverflowMenuItems () {
        String bookmarkFilterString;
        String visitedFilterString;

        if (filterFavorites == false) {
            // it will become bookmarked filter if tapped
            bookmarkFilterString =  SyncEngine.localizeString(activity, "Filter by Bookmarked", "Filter by Bookmarked", "Abstracts");
        }
        else {
            // bookmarked filter is currently on
            bookmarkFilterString =  SyncEngine.localizeString(activity, "Filter by Unbookmarked", "Filter by Unbookmarked", "Abstracts");
        }

        if (filterVisited == false) {
            // it will become visited filter if tapped
            visitedFilterString =  SyncEngine.localizeString(activity, "Filter by Visited", "Filter by Visited", "Abstracts");
        }
        else {
            // visited filter is currently on
            visitedFilterString =  SyncEngine.localizeString(activity, "Filter by Unvisited", "Filter by Unvisited", "Abstracts");
        }

        return new String[] { bookmarkFilterString, visitedFilterString };
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "abstractUpdated" action, the one this receiver is registered for, triggers
            // a refresh.
            if (intent.getAction().equals("abstractUpdated")) {
                updateUI();
            }
        }
    };

    /**
     * Redraws the visible rows from the existing adapter data without running a new query, so
     * changes such as bookmark state show at once. The first visible position is captured before
     * the redraw and restored after it when greater than 0.
     */
    public void updateUI() {
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
        lv.invalidateViews();
        if (scrollPosition > 0) {
            lv.setSelectionFromTop(scrollPosition, 0);
        }
    }

    private void init() {
        // The "default" list metrics provide the optional table and row styling read below.
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        // init UIL
        imageLoader = ImageLoader.getInstance();
        // The image loader and the two star icon URLs are set up here.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");

        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the help icon forces the local-search help topic.
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });

        // check for parameters specifying abstract list to display
        String title = null;

        // check for parameters
        Bundle args = getArguments();
        
        if (args != null) {
            type = args.getString("type");
            category = args.getString("category");
            subcategory = args.getString("subcategory");
        }

        // The title comes from the type, or from the category when there is no type, and a
        // subcategory overrides both.
        if (type != null) title = type;
        else if (category != null) title = category;

        if (subcategory != null) title = subcategory;

        // With no arguments, the title falls back to the localized "Abstracts" string.
        if (title == null) {
            // default to generic title
            title = SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT);
        }

        setActionBarTitle(title);

        // set search box hint
        setSearchBoxHint(title);

        // style background color
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);

        // Table styling is optional. The padding's top and bottom values become list margins, and
        // the background is set only when the color string is non-empty.
        if (tableMetrics != null) {
            // set padding
            JSONObject padding = tableMetrics.optJSONObject("padding");

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));

            lv.setLayoutParams(layoutParams);

            // set background-color
            if (tableMetrics.optString("background-color").length() > 0) lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        // should we style separators?
        if (rowMetrics.has("separator")) {
            // The separator color becomes the list divider, and its thickness, given in dp, is
            // converted to pixels.
            JSONObject separator = rowMetrics.optJSONObject("separator");

            // style separators
            ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
            lv.setDivider(color);

            // separator-thickness is being interpreted as DPs
            lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
        }

        // listen for clicks
        lv.setOnItemClickListener(this);
        lv.setTextFilterEnabled(true);

        // The search UI is set up from the same list metrics used for styling above.
        initSearchUI(listMetrics);

        // fetch the list from db
        if (initialized == false) {
            // The initial query runs only on the first call; later loads come from the search box
            // and the star filter.
            filterList();

            initialized = true;
        }
    }
}
