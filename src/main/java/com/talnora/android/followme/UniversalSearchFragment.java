/*
 * Runs a full-text search across the show's content and the user's own notes, shows the ranked
 * hits in a list, and opens a detail screen when a hit is tapped. Typed text goes through
 * afterTextChanged and a throttled, delayed runnable into performSearch, which starts a fresh
 * UniversalSearchTask; the IME search key and a "query" argument call performSearch directly. The
 * task builds one UNION ALL query per database from per-type builders whose bind values collect in
 * queryParams, then scores each row with BooleanSearch. In onPostExecute it swaps the shared
 * searchResults list and a new sorting adapter into the list. The fields ust, pendingSearch,
 * lastSearch and searchResults are shared between the UI callbacks and the task, and init must run
 * after onCreateView has looked up the views.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is its own TextWatcher for the search field and its own item click listener for the
 * result list. Both callbacks run on the UI thread and read or replace the shared search state:
 * the current task, the pending runnable and the result list.
 */
public class UniversalSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener {
    /**
     * The constructor also copies this value into fragmentTag.
     */
    public static final String TAG = "UniversalSearchFragment";

    /**
     * These values match the literal typeText that the SQL builders select, for example
     * 'exhibitor' in getExhibitorQuery, and both scoreResults and onItemClick branch on them with
     * equals. DAILY and DOCUMENT are never selected as literals, because getDocumentsDailiesQuery
     * selects doc.type as typeText, so those branches run only when the stored type equals one of
     * these strings. A row whose type matches none of them gets no label, no colour and no
     * fragment on click.
     */
    private static final String EXHIBITOR = "exhibitor";
    private static final String EVENT = "event";
    private static final String SPEAKER = "speaker";
    private static final String LOCALPLACE = "localplace";
    private static final String PAPER = "paper";
    private static final String PERSON = "person";
    private static final String PRODUCT = "product";
    private static final String PLACE = "place";
    private static final String DOCUMENT = "document";
    private static final String BOOK = "book";
    private static final String ALERT = "alert";
    private static final String DAILY = "daily";
    private static final String NOTE = "note";
    private static final String CATEGORY = "category";


    /**
     * Theme URL of the arrow image, loaded into the arrow view of every newly inflated result row.
     */
    String disclosureIconPath;
    /**
     * listMetrics is the "default" list style from SyncEngine, and the next three fields are its
     * table, row and section-header children. optJSONObject returns null for a missing child. init
     * calls rowMetrics.has without a null check, so the default metrics must contain a row object.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject separatorMetrics;
    DisplayImageOptions imageDisplayOptions;

    /**
     * defaultActionBarTitle is restored whenever the query is empty or the results are reset.
     * actionBarSearchString is the prefix for the title of a finished search, written as the
     * prefix, a space and the query in quotes.
     */
    String defaultActionBarTitle;
    String actionBarSearchString;

    /**
     * Replaced as a whole in onPostExecute of a task that was not cancelled. The adapter and
     * onItemClick both index into it by list position, so it must stay the same list the adapter
     * sorted.
     */
    private ArrayList<FMSearchResult> searchResults;

    ImageLoader imageLoader;

    EditText etSearchText;
    TextView tvSearchResultCount;
    ProgressBar searchProgress;
    TextView searchCancel;
    ImageView searchHelp;

    /**
     * Time of the last text change that handleTextChange accepted. Changes that arrive less than
     * searchAutoStartDelay after it are ignored.
     */
    private Date lastSearch;
    /**
     * The current search task, or null after cancelSearch. performSearch compares its query to
     * skip duplicate searches, and replaces it because an AsyncTask can execute only once.
     */
    private UniversalSearchTask ust;
    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so the
     * delayed searches posted here run on that thread.
     */
    private final Handler searchHandler = new Handler();
    /**
     * Holds the most recently posted delayed search until it runs. onStop removes it from the
     * handler but keeps the reference, so onStart can post it again.
     */
    private Runnable pendingSearch;
    /**
     * Both values come from ListUtils in init. The length is compared with the untrimmed field
     * text, and the delay is passed to postDelayed in milliseconds.
     */
    int searchAutoStartLength;
    int searchAutoStartDelay;

    /**
     * Feature flags read in init, each defaulting to true. The handout flags decide both whether a
     * handout join is added to the SQL and whether scoreResults runs a handout query for each row.
     * The abstract flags add author and body matching. The category flag keeps subcategories in
     * the results.
     */
    boolean searchExhibitorHandouts;
    boolean searchProductHandouts;
    boolean searchSessionHandouts;
    boolean abstractsSearchAuthor;
    boolean abstractsSearchBody;
    boolean searchExhibitorCategorySubcategories;

    /**
     * Seconds since the epoch as a decimal string, refreshed at the start of each doInBackground
     * and bound twice into every handout date filter. For example, getTime() of 12345678 ms
     * becomes "12345".
     */
    String currentTimestamp;

    private ProgressDialog pd;

    public UniversalSearchFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here are used by init, which runs from onActivityCreated, so they are
        // set before any search can start.
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.search_results);

        etSearchText = (EditText) view.findViewById(R.id.searchText);
        tvSearchResultCount = (TextView) view.findViewById(R.id.resultCount);
        searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
        searchCancel = (TextView) view.findViewById(R.id.search_cancel_button);
        searchHelp = (ImageView) view.findViewById(R.id.search_help_button);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setTimedAction is called before init, so the timing label exists before the first search
        // is logged.
        setTimedAction("Universal Search");

        init();
    }

    @Override
    public void onStop() {
        // Stopping drops the posted delayed search from the handler but keeps pendingSearch for
        // onStart. cancelSearch cancels a running task and clears ust, so a later call with
        // ignoreDupicateSearch set will not treat the same query as a duplicate.
        super.onStop();
        if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
        cancelSearch();
    }

    @Override
    public void onStart() {
        // A search that was queued when the fragment stopped is posted again with the full delay,
        // so it runs searchAutoStartDelay after the fragment starts rather than at its original
        // time.
        super.onStart();
        if (pendingSearch != null) searchHandler.postDelayed(pendingSearch, searchAutoStartDelay);
    }

    @Override
    public void onBackPressed(boolean hardwarePressed)
    {
        // While the search field has focus, the first back press only drops focus and hides the
        // keyboard. Only a press without focus goes on to the default back handling.
        if (etSearchText != null && etSearchText.hasFocus())
        {
            etSearchText.clearFocus();
            hideKeyboard();
        }
        else
        {
            super.onBackPressed(hardwarePressed);
        }
    }

    /**
     * Sets up the screen in a fixed order. An argument query starts its search first, then theme
     * metrics and list styling are applied, the listeners are attached, and any text already in
     * the field is searched if no argument search started. It ends by focusing the field and
     * showing the keyboard.
     */
    private void init() {
        defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
        actionBarSearchString = SyncEngine.localizeString(activity, "Search for");

        setActionBarTitle(defaultActionBarTitle);

        // Read before the argument search below, which calls performSearch and can start the task
        // that reads these two flags.
        abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
        abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);

        boolean searchInProgress = false;
        Bundle args = getArguments();
        // The text is set before the text watcher is attached further down, so filling in the
        // argument query does not also schedule a delayed search.
        if (args!=null && args.containsKey("query")) {
            String query = args.getString("query");
            etSearchText.setText(query);
            // Move cursor to end of query input:
            etSearchText.setSelection(query.length());
            // Passing true would skip a repeat of the current task's query, but ust is still null
            // here, so this search always starts.
            performSearch(query, true);
            // Stops the end of init from starting a second search for the same text.
            searchInProgress = true;
        }

        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");
        separatorMetrics = listMetrics.optJSONObject("section-header");
        imageLoader = ImageLoader.getInstance();
        // The global image loader is initialised with defaults here, before any adapter row calls
        // displayImage for the disclosure arrow.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        // a search starts automatically once the text reaches the configured length, after the configured delay
        searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
        searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);


        // The hint uses the same localized word as the default action bar title.
        etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));

        // The watcher is attached only after the argument text is set, so only later edits reach
        // handleTextChange.
        etSearchText.addTextChangedListener(this);

        // The IME search key bypasses the throttle in handleTextChange and searches the trimmed
        // text straight away. It does not skip duplicates, so pressing it again reruns the same
        // query. It returns true only for IME_ACTION_SEARCH, so other editor actions keep their
        // default handling.
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // The help and cancel buttons take turns: onPreExecute hides help and shows cancel, and
        // cancelSearch and onPostExecute do the reverse.
        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // force trigger search info
                helpManager.forceTrigger("ch_tmpl_search_global");
            }
        });

        // Cancelling hides the spinner and stops the task but leaves the current list and count in
        // place.
        searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
        searchCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                cancelSearch();
            }
        });

        // Read on the UI thread in init; the background task reads them while it builds and scores
        // its queries.
        searchExhibitorHandouts = SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true);
        searchSessionHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
        searchProductHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
        searchExhibitorCategorySubcategories = SyncEngine.isFeatureEnabled(activity, "categorySearchIncludeSubcategories", true);

        // handle search bar
        LinearLayout searchBar = (LinearLayout)parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
        // The search bar is found in parentView rather than in this fragment's own view.
        ListUtils.applySearchBarMetrics(activity, searchBar);

        ListView list = (ListView) findViewById(android.R.id.list);

        // Fast scroll shows a drag thumb, which helps with long result lists.
        list.setFastScrollEnabled(true);

        // The separator object must carry a colour string that Color.parseColor accepts, because
        // parseColor throws IllegalArgumentException for an unknown value, including the empty
        // string optString returns when the key is missing.
        if (rowMetrics.has("separator")) {
            // using a custom divider
            JSONObject listSeparator = rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(listSeparator.optString("color")));
            list.setDivider(color);
            // optInt returns 0 when thickness is missing, which gives a zero-height divider.
            list.setDividerHeight(Utils.dpToPx(activity, listSeparator.optInt("thickness")));

            // while we are it, let's do the same thing for the search bar separator
            View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
            LinearLayout.LayoutParams layoutParams;
            // The cast assumes the separator's parent is a LinearLayout, because only then are its
            // existing layout params LinearLayout.LayoutParams.
            if (searchBarSeparator.getLayoutParams() != null) {
                // reuse the existing layout params
                layoutParams = (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams();
            }
            else {
                // the height is overwritten below
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }
            // The same thickness as the list divider, converted from dp to pixels, is applied in
            // both branches above.
            layoutParams.height = Utils.dpToPx(activity, listSeparator.optInt("thickness"));
            searchBarSeparator.setLayoutParams(layoutParams);
            searchBarSeparator.setBackgroundColor(Color.parseColor(listSeparator.optString("color")));
        }

        // table metrics
        if (tableMetrics != null) {
            // The padding object's top and bottom, when present, become the list's vertical margins.
            JSONObject padding = tableMetrics.optJSONObject("padding");
            // Fresh layout params replace the list's current ones, with full width and
            // wrap-content height.
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (padding != null) layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            list.setLayoutParams(layoutParams);
            // The background colour is set only when the key holds a non-empty string, because
            // parseColor would throw on the empty string.
            if (tableMetrics.optString("background-color").length() > 0) list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        // Without an argument query, text already in the field is searched again. An empty field
        // instead puts the spinner and buttons into their idle state through cancelSearch.
        if (!searchInProgress) {
            String query = getSearchText();
            if (query.length() > 0) {
                performSearch();
            } else {
                cancelSearch();
            }
        }

        // SHOW_IMPLICIT asks for the soft keyboard without forcing it, so the system may still
        // choose not to show it.
        etSearchText.requestFocus();

        InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);

        // Unlike forceTrigger in the help button, trigger is the automatic path that runs each
        // time the screen is set up.
        helpManager.trigger("ch_tmpl_search_global");
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int s, int i2, int i3) {}

    /**
     * Only this callback does any work. It runs after every edit, including setText calls made by
     * performSearch once the watcher is attached.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        handleTextChange();
    }

    /**
     * Throttles and delays automatic searches. A change is accepted only when searchAutoStartDelay
     * ms have passed since the last accepted change; later changes inside that window are ignored.
     * Example with length 3 and delay 500: "a" at t=0 is accepted and too short, so the list
     * resets; "ab" at t=200 is ignored; "abc" at t=600 is accepted and posts a search for t=1100,
     * which reads the field text at that time.
     */
    private void handleTextChange() {
        Date currentTime = new Date();
        Runnable delayedAction = null;

        // A null lastSearch means no change has been accepted yet, so the first edit is always
        // handled.
        if (lastSearch == null || currentTime.getTime() - lastSearch.getTime() >= searchAutoStartDelay) {
            boolean shouldKillOldTask, shouldStartNewTask;
            shouldKillOldTask = false;
            shouldStartNewTask = false;
            // Set before the length check, so even a too-short change opens a new throttle window.
            lastSearch = new Date();

            Editable e = etSearchText.getText();
            // The untrimmed text is measured while the search itself uses trimmed text. With
            // length 3, "ab " passes this check and the search then runs for "ab".
            if (e.toString().length() >= searchAutoStartLength) {
                shouldStartNewTask = true;
            } else {
                shouldStartNewTask = false;
            }

            // shouldKillOldTask is never set true here, so neither removeCallbacks call runs. A
            // search posted earlier still runs, and pendingSearch refers only to the newest one.
            if (shouldStartNewTask == true) {

                if (shouldKillOldTask) searchHandler.removeCallbacks(delayedAction);
                delayedAction = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before searching so onStart will not post this runnable again
                        // once it has run.
                        pendingSearch = null;
                        // Reads the field when the runnable runs, not when it was posted, and does
                        // not skip duplicates.
                        UniversalSearchFragment.this.performSearch(getSearchText(), false);
                    }
                };
                // postDelayed takes milliseconds, so the search starts searchAutoStartDelay ms
                // after this accepted edit.
                searchHandler.postDelayed(delayedAction, searchAutoStartDelay);
                pendingSearch = delayedAction;
            }
            else {
                if (shouldKillOldTask) searchHandler.removeCallbacks(delayedAction);
                // A text shorter than the auto-start length empties the list. It does not cancel a
                // running task, whose onPostExecute can still fill the list afterwards.
                resetSearch();
            }
        }
    }

    /**
     * Restores the idle title, hides the count and detaches the adapter. searchResults, the
     * running task and the spinner are left untouched.
     */
    private void resetSearch() {
        // reset search results
        setActionBarTitle(defaultActionBarTitle);
        tvSearchResultCount.setVisibility(View.GONE); // hide count while in use
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(null);
    }

    private void performSearch() {
        // The current field text, trimmed, with duplicate skipping off, so the search always runs.
        this.performSearch(this.getSearchText(), false);
    }

    /**
     * Starts a search for query unless it is null or, with ignoreDupicateSearch true, equals the
     * current task's query. For example, after a task for "abc", performSearch("abc", true) does
     * nothing while performSearch("abc", false) starts a new task. The task stays in ust after it
     * finishes, so the duplicate check covers finished searches as well.
     */
    public void performSearch(String query, boolean ignoreDupicateSearch) {
        // keep the search field in sync with the query
        if (!etSearchText.getText().toString().trim().equals(query))
        {
            // Once the watcher is attached this setText fires afterTextChanged, which can post a
            // delayed search for the same text.
            etSearchText.setText(query);
        }

        // only execute if we have a valid query string that is not a duplicate search
        if (query!=null && (ust==null || 
                !ust.getQuery().equals(query) || 
                !ignoreDupicateSearch))
        {
            // An AsyncTask can execute only once, so a finished task is replaced before execute.
            if (ust == null || ust.getStatus() == AsyncTask.Status.FINISHED) {
                ust = new UniversalSearchTask(query);
            }
            // Any task not yet FINISHED here is cancelled and replaced, including one just created
            // above, which is still PENDING. execute is therefore always called on a task that has
            // never run.
            if (ust.getStatus() == AsyncTask.Status.RUNNING || ust.getStatus() == AsyncTask.Status.PENDING) {
                ust.cancel(true);
                ust = new UniversalSearchTask(query);
            }
            // onPreExecute runs at once on this thread to show the spinner; doInBackground then
            // runs on a background thread.
            ust.execute();
        }
    }

    /**
     * Moves the controls to the idle state and cancels the task if it is still pending or running.
     * With cancel(true), AsyncTask skips onPostExecute, so the spinner is hidden here instead. ust
     * is set to null so the next performSearch creates a new task.
     */
    private void cancelSearch() {
        searchProgress.setVisibility(View.GONE); // hide spinner
        searchCancel.setVisibility(View.GONE);
        searchHelp.setVisibility(View.VISIBLE);
        if (ust != null) {
            if (ust.getStatus() == AsyncTask.Status.RUNNING || ust.getStatus() == AsyncTask.Status.PENDING)
                ust.cancel(true);
            ust = null;
        }
    }

    private String getSearchText() {
        // Trimmed, so leading and trailing spaces never reach the query or the duplicate check.
        return etSearchText.getText().toString().trim();
    }

    /**
     * position indexes searchResults directly, which works because the adapter sorted that same
     * list in place and getItemId returns the position. Every fragment gets the result id as "id",
     * and some types add more arguments. Handout notes and notes stored by external reference open
     * without a fragment, and any unmatched type does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long objectId) {
        FMSearchResult result = searchResults.get(position);
        String resultType = result.type;
        String id = result.id;
        Fragment fragment = null;
        Bundle args = new Bundle();
        args.putString("id", id);

        if (resultType.equals(EXHIBITOR)) {
            fragment = new ExhibitorDetailFragment();
        } else if (resultType.equals(EVENT)) {
            fragment = new EventDetailFragment();
        } else if (resultType.equals(SPEAKER)) {
            fragment = new SpeakerDetailFragment();
        } else if (resultType.equals(LOCALPLACE)) {
            fragment = new LocalPlaceDetailFragment();
        } else if (resultType.equals(PAPER)) {
            fragment = new AbstractDetailFragment();
        } else if (resultType.equals(PERSON)) {
            fragment = new PersonDetailFragment();
        } else if (resultType.equals(PRODUCT)) {
            Bundle extras = new Bundle();
            args.putString("id", id);

            fragment = new ProductDetailFragment();
            fragment.setArguments(extras);
        } else if (resultType.equals(PLACE)) {
            // PlacesListFragment builds the fragment for this place id; if it returns null,
            // nothing is added below.
            fragment = PlacesListFragment.handlePlacesAction(activity, id);
        } else if (resultType.equals(BOOK)) {
            fragment = new BookFragment();
        } else if (resultType.equals(ALERT)) {
            fragment = new AlertDetailFragment();
            // Tells the alert detail screen it is not shown in the sidebar.
            args.putBoolean("inSidebar", false);
        } else if (resultType.equals(DAILY) || resultType.equals(DOCUMENT)) {
            // Dailies and show documents both open ShowDocumentsFragment with the document id.
            fragment = new ShowDocumentsFragment();
        } else if (resultType.equals(NOTE)) {
            // noteType comes from meta1: "map" for map notes, "handout" for handout notes, or the
            // stored note type for other notes. A handout note opens its PDF from linkedId and
            // handoutType.
            if (result.noteType.equals("handout")) {
                PDFViewer.handlePDFAction(activity, result.linkedId, result.handoutType);
            } else if (Utils.useEvernote(activity) && result.evernoteRef != null && !result.evernoteRef.isEmpty()) {
                Utils.openEvernote(activity, null, result.noteType, result.linkedId, result.name, String.valueOf(result.id), null, null);
            } else {
                fragment = new NotesFragment();
                args.putString("linkedId", result.linkedId);
                args.putString("linkedName", result.name);
                args.putString("type", result.noteType);
                // The note's row id is passed under both keys, so NotesFragment finds it whichever
                // one it reads.
                args.putString("mapNoteId", id);
                args.putString("noteId", id);
            }
        } else if (resultType.equals(CATEGORY)) {
            // The category id goes under "categoryId", so the exhibitor list shows only that
            // category's exhibitors.
            args.putString("categoryId", id);
            fragment = new ExhibitorsListFragment();
        }

        // The arguments are attached only when the host implements FragmentLauncher, and the host
        // is then cast to PanesActivity to push the fragment next to this one.
        if (fragment != null) {
            if (activity != null && activity instanceof FragmentLauncher) {
                fragment.setArguments(args);
                ((PanesActivity)activity).addFragment(this, fragment);
            }
        }
    }

    /**
     * Reads the enclosing searchResults on every call. The constructor sorts that list in place,
     * so it must run after onPostExecute has assigned it. The sort order of FMSearchResult is the
     * order shown.
     */
    public class FMSearchResultsAdapter extends BaseAdapter {
        public FMSearchResultsAdapter() {
            Collections.sort(searchResults);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the list position, not the result's server id; onItemClick uses the
            // position to index searchResults.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // View holder pattern: a new row is inflated and its views cached only when there is
            // no view to recycle.
            ListViewHolder holder = null;

            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getSearchResultLayout(activity);
                holder.listTitle = (TextView)view.findViewById(com.evernote.androidsdk.R.id.title);
                holder.listCaption = (TextView)view.findViewById(R.id.caption);
                holder.arrow = (ImageView)view.findViewById(R.id.arrow);
                // The arrow image is loaded only when a row is inflated. Recycled rows keep the
                // arrow they already have.
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                view.setTag(holder);
            }
            else {
                holder = (ListViewHolder) view.getTag();
            }

            FMSearchResult result = searchResults.get(position);
            holder.listTitle.setText(result.name);

            // A null description hides the caption, as for an exhibitor with no booth. An empty
            // string, which several queries select for description, leaves an empty caption
            // visible.
            if (result.description != null ) {
                holder.listCaption.setText(result.description);
                holder.listCaption.setVisibility(View.VISIBLE);
            }
            else {
                holder.listCaption.setVisibility(View.GONE);
            }
            
            // The type label is looked up with findViewById on every bind rather than kept in the
            // holder.
            TextView type = (TextView)view.findViewById(R.id.type);
            type.setText(result.typeText);
            type.setTextColor(result.typeColor);

            return(view);
        }
    }

    /**
     * One search hit. id is the server id for show content and the rowid for notes, and type is
     * the raw typeText from SQL. noteType, linkedId, handoutType and evernoteRef are filled only
     * for note rows.
     */
    private class FMSearchResult implements Comparable<FMSearchResult>{
        double score = 0.0;
        String id;
        String type;
        String typeText;
        int typeColor;
        String noteType;
        String name;
        String description;
        String linkedId;
        String handoutType;
        String evernoteRef;

        @Override
        public int compareTo(FMSearchResult another) {
            // Arguments are swapped so higher scores sort first: with 250 and 210, the 250 hit
            // comes first.
            int compareResult = Double.valueOf(another.score).compareTo(score);
            if (compareResult == 0) {
                // Equal scores fall back to name, again with arguments swapped, so names sort in
                // descending order: "Beta" before "Apple". A null name sorts after a named hit.
                if (another.name == null) {
                    compareResult = -1;
                } else if (name == null) {
                    compareResult = 1;
                } else {
                    compareResult = (another.name.trim()).compareTo(name.trim());
                }
            }
            return compareResult;
        }
    }


    /**
     * Runs one search and can be executed only once; performSearch creates a new task for each
     * search. The builders append their bind values to queryParams in the same order as their
     * placeholders, so the query text and the parameter list must be built by the same calls in
     * the same order.
     */
    private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnCancelListener {
        List<String> queryParams;

        private String query;
        BooleanSearch searchParser;

        FMSearchResultsAdapter adapter;
        ArrayList<FMSearchResult> taskResults;

        /**
         * Never returns null, so the equals check in performSearch works for any task.
         */
        public String getQuery() {
            return this.query==null ? "" : this.query;
        }

        /**
         * The parser is created here, but the query string is given to it only in doInBackground.
         */
        public UniversalSearchTask(String query) {
            this.query = query;
            searchParser = new BooleanSearch();
        }

        @Override
        public void onPreExecute() {
            searchProgress.setVisibility(View.VISIBLE); // show spinner
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
        }

        /**
         * Runs off the UI thread. It runs the entity query on FMDatabase, then the user-data query
         * on UserDatabase, and collects both into one list. onPostExecute puts the list into
         * searchResults only if this task was not cancelled, so a superseded task cannot overwrite
         * a newer one's results.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Must come before any builder runs, because every builder reads getQueryParams and
            // getQuery from the parser.
            searchParser.setSearchString(query);

            // current time in seconds, used to filter active handouts
            Date now = new Date();
            // Set on the background thread before getEntityQuery binds it into the handout date
            // filters.
            currentTimestamp = Long.toString(now.getTime() / 1000);

            // Each search is logged to the user database with the raw query, even one that is
            // cancelled later.
            UserDatabase.logAction(activity, "UniversalSearch", this.query);

            QueryResults results = null;
            Cursor resultCursor=null;

            // Started empty so the entity builders below append only their own bind values.
            queryParams = new ArrayList<String>();

            String query = getEntityQuery();
            String[] paramArray = null;
            // paramArray stays null when the parsed query has no terms and no builder adds a
            // value.
            int paramCount = queryParams.size();
            if (paramCount > 0) {
                paramArray = queryParams.toArray(new String[paramCount]);
            }

            // The entity query covers show content only. Notes come from UserDatabase in the
            // second query below.
            results = FMDatabase.getDatabase(activity).rawQuery(query, paramArray);

            ArrayList<FMSearchResult> tempSearchResults = new ArrayList<FMSearchResult>();
            // Both overloads of scoreResults append to this one list, so entity hits and note hits
            // are ranked together.
            scoreResults(results, tempSearchResults);

            // Reset so the note query's bind values start at its first placeholder.
            queryParams =new ArrayList<String>();
            query = getUserDataQuery();

            paramCount = queryParams.size();
            if (paramCount > 0) {
                paramArray = queryParams.toArray(new String[paramCount]);
            }

            // UserDatabase returns an Android Cursor, which the Cursor overload of scoreResults
            // reads and closes.
            resultCursor = UserDatabase.getDatabase(activity).rawQuery(query, paramArray);
            scoreResults(resultCursor, tempSearchResults);

            // A task cancelled during scoring leaves taskResults null, so its partial list is
            // never shown.
            if (!this.isCancelled()) {
                taskResults = tempSearchResults;
            }

            // The Boolean result is always true; onPostExecute does not use it.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (!this.isCancelled()) {

                searchResults = taskResults;
                // adapter is a field of this task and each task executes once, so it is still null
                // here and a new sorting adapter is built.
                if (adapter == null) {
                    adapter = new FMSearchResultsAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                }

                ListView list = (ListView) findViewById(android.R.id.list);
                list.setAdapter(adapter);
                // The click listener is attached together with the adapter, so a tap always
                // indexes the list it shows.
                list.setOnItemClickListener(UniversalSearchFragment.this);


                // An empty query restores the idle title and hides the count.
                if (query != null && query.length() > 0) {
                    tvSearchResultCount.setText(SyncEngine.localizeString(activity, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(activity, "results") + ".");
                    tvSearchResultCount.setVisibility(View.VISIBLE);

                    setActionBarTitle(actionBarSearchString + " \"" + query + "\"");
                } else {
                    tvSearchResultCount.setVisibility(View.GONE);
                    setActionBarTitle(defaultActionBarTitle);
                }
            }

            searchProgress.setVisibility(View.GONE); // hide spinner
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }

        /**
         * Joins the sub-queries for each unlocked content type with UNION ALL, adding the
         * separator only when something is already in the builder. With exhibitors locked and
         * events open, the text starts with the event query and no leading UNION. Every sub-query
         * selects the same nine columns in the same order (_id, typeText, name, description, date,
         * meta1 to meta4). UNION ALL needs the same count, and scoreResults reads them by index 0
         * to 8.
         */
        public String getEntityQuery() {

            StringBuilder q = new StringBuilder();

            if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
                q.append(getExhibitorQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "events", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getEventQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "speakers", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getSpeakerQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getLocalPlaceQuery());
            }
            if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getAbstractsQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "persons", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getPeopleQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "products", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getProductsQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "places", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getPlacesQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "books", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getBooksQuery());
            }
            // Alerts use isFeatureEnabled with a false default, so they are searched only when
            // switched on, while the other types are searched unless locked.
            if (SyncEngine.isFeatureEnabled(activity, "alerts", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getAlertsQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "documents", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getDocumentsDailiesQuery());
            }
            // Exhibitor categories share the exhibitors lock and come last in the union.
            if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
                if (q.length() > 0) {
                    q.append(" UNION ALL ");
                }
                q.append(getExhibitorCategoryQuery());
            }

            return q.toString();
        }

        public String getUserDataQuery() {
            // Always joins all three note queries. Java evaluates the concatenation left to right,
            // so map-note values enter queryParams first, then note values, then handout-note
            // values, the same order as their placeholders.
            return getMapNotesQuery() + " UNION ALL " + getNotesQuery() + " UNION ALL " + getHandoutNotesQuery();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog cancels the task and interrupts its thread, so its results are
            // never published.
            this.cancel(true);
        }

        public String getExhibitorQuery() {
            // Each append adds the parser's condition for one column, and addParams right after
            // adds that condition's values, which keeps placeholders and values in step. With no
            // parsed terms, no condition is added and every exhibitor row is returned for scoring.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT e.serverId as _id, 'exhibitor' as typeText, " +
                    "e.name as name, e.description as description, 0 as date, " +
                    "e.boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
            b.addFrom("exhibitors e");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("e.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("e.description") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("e.boothNumbers") + ")");
                QueryBuilder.addParams(queryParams, params);

                if (searchExhibitorHandouts) {
                    // The outer join repeats an exhibitor once per handout, and DISTINCT collapses
                    // those copies because only exhibitor columns are selected. A handout title
                    // matches only while the handout is active: holdUntil is null or before now,
                    // and removeAfter is null or after now. With now 12345, a handout held until
                    // 12000 and removed after 13000 counts.
                    b.addJoin("LEFT OUTER JOIN handouts eh ON eh.assignedId = e.serverId");
                    String s = "(" + searchParser.getQuery("eh.title") + ")";
                    b.append("(" + s + " AND (eh.holdUntil IS NULL OR eh.holdUntil < ?) AND (eh.removeAfter IS NULL OR eh.removeAfter > ?))");
                    QueryBuilder.addParams(queryParams, params);
                    QueryBuilder.addParam(queryParams, currentTimestamp, 2);
                }
            }
            return b.getQuery();
        }

        public String getEventQuery() {
            // events.description is selected both as description and as meta1. scoreResults
            // replaces the description with the event date but still scores meta1.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT events.serverId as _id, 'event' as typeText, " +
                    "events.title as name, events.description, events.date as date, " +
                    "events.description as meta1, events.locationDescription as meta2, 0 as meta3, 0 as meta4");
            b.addFrom("events");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                // exclude unlisted sessions, unless it also belongs to an exhibitor
                b.appendAnd("(events.unlisted = 0 OR events.unlisted IS NULL OR events.exhibitorId IS NOT NULL)");

                // Writes to b.where directly so the title, description and location conditions sit
                // in one parenthesised group after the unlisted filter. The handout condition
                // appended later falls outside that group.
                b.where.append(" AND (");
                b.where.append("(" + searchParser.getQuery("events.title") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("events.description") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("events.locationDescription") + ")");
                QueryBuilder.addParams(queryParams, params);
                b.where.append(" ) ");

                if (searchSessionHandouts) {
                    b.addJoin("LEFT OUTER JOIN handouts ON events.serverId = handouts.assignedId");
                    String s = "(" + searchParser.getQuery("handouts.title") + ")";
                    // The same active-window filter as the exhibitor handouts, with
                    // currentTimestamp bound twice.
                    b.append("(" + s + " AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?))");
                    QueryBuilder.addParams(queryParams, params);
                    QueryBuilder.addParam(queryParams, currentTimestamp, 2);
                }
            }
            return b.getQuery();
        }

        public String getSpeakerQuery() {
            // Company is selected both as the caption and as meta2, and the bio as meta1, for
            // scoring.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT s.serverId as _id, 'speaker' as typeText, " +
                    "s.name as name, s.company as description, 0 as date, " +
                    "s.bio as meta1, s.company as meta2, 0 as meta3, 0 as meta4 ");
            b.addFrom("speakers s");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("s.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("s.bio") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("s.company") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getLocalPlaceQuery() {
            // Type, subtype and address go to meta1 to meta3 and are scored as metadata.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT lp.serverId as _id, 'localplace' as typeText, " +
                    "lp.name as name, lp.description, 0 as date, " +
                    "lp.type as meta1, lp.subType as meta2, lp.address as meta3, 0 as meta4 ");
            b.addFrom("localPlaces lp");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("lp.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("lp.type") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("lp.subType") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("lp.address") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getAbstractsQuery() {
            // The caption is an empty literal, so abstract rows show an empty caption. Keywords,
            // body and authors go to meta1 to meta3.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT abstracts.serverId as _id, 'paper' as typeText, " +
                    "abstracts.name as name, '' as description, 0 as date, " +
                    "abstracts.keywords as meta1, abstracts.body as meta2, abstracts.authors as meta3, 0 as meta4");
            b.addFrom("abstracts");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("abstracts.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("abstracts.keywords") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("abstracts.keywords") + ")");
                QueryBuilder.addParams(queryParams, params);

                if (abstractsSearchAuthor) {
                    // Both joins are added only when author search is on, so the speakers.name
                    // condition can match a linked speaker's name.
                    b.addJoin("LEFT OUTER JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId");
                    b.addJoin("LEFT OUTER JOIN speakers ON speakers.rowId = abstractAuthors.speakerId");
                    b.append("(" + searchParser.getQuery("abstracts.authors") + ")");
                    QueryBuilder.addParams(queryParams, params);
                    b.append("(" + searchParser.getQuery("speakers.name") + ")");
                    QueryBuilder.addParams(queryParams, params);
                }

                // Body text is searched only when the body feature is on; scoreResults uses the
                // same flag to decide whether to score meta2.
                if (abstractsSearchBody) {
                    b.append("(" + searchParser.getQuery("abstracts.body") + ")");
                    QueryBuilder.addParams(queryParams, params);
                }
            }
            return b.getQuery();
        }

        public String getPeopleQuery() {
            // The FROM clause is written into the base string rather than added with addFrom.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT p.serverId as _id, 'person' as typeText, " +
                    "p.name as name, p.companyName as description, 0 as date, " +
                    "p.bio as meta1, p.companyName as meta2, 0 as meta3, 0 as meta4 FROM persons p");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("p.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("p.bio") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("p.companyName") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getPlacesQuery() {
            // The unqualified name column belongs to places, the only table here.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT pl.serverId as _id,'place' as typeText, " +
                    "name as name, '' as description, 0 as date, " +
                    "0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places pl");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("pl.name") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getProductsQuery() {
            // The description is selected both as caption and as meta1 for scoring.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT pr.serverId as _id, 'product' as typeText, " +
                    "pr.name as name, pr.description, 0 as date, " +
                    "pr.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
            b.addFrom("products pr");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("pr.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("pr.description") + ")");
                QueryBuilder.addParams(queryParams, params);

                if (searchProductHandouts) {
                    // Unlike the exhibitor and event handout conditions, this one adds no
                    // holdUntil or removeAfter binds.
                    b.addJoin("LEFT OUTER JOIN handouts ON pr.serverId = handouts.assignedId");
                    b.append("(" + searchParser.getQuery("handouts.title") + ")");
                    QueryBuilder.addParams(queryParams, params);
                }
            }
            return b.getQuery();
        }

        public String getBooksQuery() {
            // Description and type go to meta1 and meta2 for scoring.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT b.serverId as _id, 'book' as typeText, " +
                    "b.name as name, b.description, 0 as date, " +
                    "b.description as meta1, b.type as meta2, 0 as meta3, 0 as meta4 FROM books b");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("b.name") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("b.description") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("b.type") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getAlertsQuery() {
            // The alert date is selected so scoreResults can drop alerts dated in the future and
            // show the date as the caption.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT ca.serverId as _id, 'alert' as typeText, " +
                    "ca.title as name, ca.description, ca.date as date, " +
                    "ca.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts ca");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("ca.title") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("ca.description") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getDocumentsDailiesQuery() {
            // typeText comes from the stored doc.type, so the row is routed to the DAILY or
            // DOCUMENT branch only when that value matches one of those constants.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT doc.serverId as _id, doc.type as typeText, " +
                    "doc.name as name, '' as description, 0 as date, " +
                    "doc.url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents doc");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("doc.name") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getNotesQuery() {
            // Runs against userNotes in the user database. The rowid is the id, and the linked
            // item's name is what the note's title is scored on.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT un.rowid as _id, 'note' as typeText, " +
                    "un.linkedName as name, un.notes as description, un.date as date, " +
                    "un.noteType as meta1, un.linkedId as meta2, 0 as meta3, un.evernoteRef as meta4");
            b.addFrom("userNotes un");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("un.linkedName") + ")");
                QueryBuilder.addParams(queryParams, params);

                b.append("(" + searchParser.getQuery("un.notes") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getMapNotesQuery() {
            // The name is the literal 'map' until scoreResults replaces it with the place's name.
            // meta2 holds the placeId, which onItemClick passes on as linkedId.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT umn.rowid as _id, 'note' as typeText, " +
                    "'map' as name, umn.notes as description, umn.date as date, " +
                    "'map' as meta1, umn.placeId as meta2, 0 as meta3, umn.evernoteRef as meta4");
            b.addFrom("userMapNotes umn");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                // find matching place rowids
                List<String> mapIds = searchMapNames(activity, searchParser);
                if (mapIds.size() > 0) {
                    int mapIdCount = mapIds.size();
                    // Placeholders for the map ids are added to the text before their values are
                    // added to queryParams, which keeps the order of this builder's binds.
                    b.append(" umn.placeId IN ("+Utils.createQueryPlaceholders(mapIdCount)+") ");
                    QueryBuilder.addParams(queryParams, mapIds.toArray(new String[mapIdCount]));
                }

                b.append("(" + searchParser.getQuery("description") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getHandoutNotesQuery() {
            // The name is empty until scoreResults looks up the handout's name. meta2 to meta4
            // carry handoutId, type and owningId.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT uhn.rowid as _id, 'note' as typeText, " +
                    "'' as name, uhn.notes as description, uhn.date as date, " +
                    "'handout' as meta1, uhn.handoutId as meta2, uhn.type as meta3, uhn.owningId as meta4");
            b.addFrom("userHandoutNotes uhn");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("uhn.notes") + ")");
                QueryBuilder.addParams(queryParams, params);
            }
            return b.getQuery();
        }

        public String getExhibitorCategoryQuery() {
            // Categories have no caption and no metadata, so their score is the title score alone.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT c.serverId as _id, 'category' as typeText, " +
                    "c.name as name, '' as description, 0 as date, " +
                    "0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
            b.addFrom("categories c");

            String[] params = searchParser.getQueryParams();
            if (params.length > 0) {
                b.append("(" + searchParser.getQuery("name") + ")");
                QueryBuilder.addParams(queryParams, params);

                // With subcategories switched off, only top-level categories with parentId 0 are
                // kept.
                if (!searchExhibitorCategorySubcategories) {
                    b.appendAnd("c.parentId = 0");
                }
            }
            // These three filters are added even with no search terms: only visible exhibitor
            // categories that have at least one item.
            b.appendAnd("c.itemCount > 0");
            b.appendAnd("c.hidden = 0");
            b.appendAnd("c.categoryType = 'exhibitor'");
            return b.getQuery();
        }

        /**
         * Turns each row of the entity query into a scored FMSearchResult and appends the ones
         * scoring above zero to tempSearchResults. The score is the title score (weight 200) plus
         * the mean of the type's metadata scores. Example: a speaker whose name scores 200 and
         * whose bio and company score 50 and 0 gets (50 + 0) / 2 + 200 = 225.
         */
        public void scoreResults(QueryResults resultCursor, List<FMSearchResult> tempSearchResults) {
            SimpleDateFormat timeFormatter = Utils.getDateTimeFormat(activity);
            // Dates are shown in the show's time zone from FMDatabase, not the device's.
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            // Fixed column positions that match the nine-column select list shared by every
            // sub-query.
            int idIdx = 0;
            int typeIdx = 1;
            int nameIdx = 2;
            int descIdx = 3;
            int dateIdx = 4;
            int meta1Idx = 5;
            int meta2Idx = 6;
            int meta3Idx = 7;
            int meta4Idx = 8;

            // Every label-colour key read with get(...).value below must exist in the theme; only
            // the exhibitor-categories colour has a fallback. Color.parseColor throws for a value
            // it cannot parse.
            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);

            // Labels are localized and upper-cased once per call with the default locale, then
            // reused for every row.
            String exhibitorLabel = SyncEngine
                    .localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors")
                    .toUpperCase(Locale.getDefault());
            int exhibitorColor = Color
                    .parseColor(themeVariables.get("label-color-exhibitor").value);
            String boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");

            String exhibitorCategoryLabel = SyncEngine
                    .localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps")
                    .toUpperCase(Locale.getDefault());
            int exhibitorCategoryColor;
            if (themeVariables.containsKey("label-color-exhibitor-categories"))
            {
                exhibitorCategoryColor= Color
                        .parseColor(themeVariables.get("label-color-exhibitor-categories").value);
            }
            else
            {
                //default color for exhibitor categories
                exhibitorCategoryColor = Color.parseColor("#BF3636");
            }

            String eventLabel = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase(Locale.getDefault());
            int eventColor = Color.parseColor(themeVariables.get("label-color-event").value);

            String speakerLabel = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase(Locale.getDefault());
            int speakerColor = Color.parseColor(themeVariables.get("label-color-speaker").value);

            String localPlaceLabel = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase(Locale.getDefault());
            int localPlaceColor = Color.parseColor(themeVariables.get("label-color-localplace").value);

            String abstractLabel = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase(Locale.getDefault());
            int abstractColor = Color.parseColor(themeVariables.get("label-color-abstract").value);

            String attendeeLabel = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase(Locale.getDefault());
            int attendeeColor = Color.parseColor(themeVariables.get("label-color-person").value);

            String productLabel = SyncEngine.localizeString(activity, "Product").toUpperCase(Locale.getDefault());
            int productColor = Color.parseColor(themeVariables.get("label-color-product").value);

            String placeLabel = SyncEngine.localizeString(activity, "Map", "Map", "Maps").toUpperCase(Locale.getDefault());
            int placeColor = Color.parseColor(themeVariables.get("label-color-place").value);

            String bookLabel = SyncEngine.localizeString(activity, "Book").toUpperCase(Locale.getDefault());
            int bookColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String alertLabel = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase(Locale.getDefault());
            int alertColor = Color.parseColor(themeVariables.get("label-color-alert").value);

            String dailyLabel = SyncEngine.localizeString(activity, "Show Daily").toUpperCase(Locale.getDefault());
            int dailyColor = Color.parseColor(themeVariables.get("label-color-daily").value);

            String documentLabel = SyncEngine.localizeString(activity, "Show Document").toUpperCase(Locale.getDefault());
            int documentColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String noteLabel = SyncEngine.localizeString(activity, "note").toUpperCase(Locale.getDefault());
            int noteColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            // The loop stops at the first row read after cancellation; rows already scored stay in
            // the list, but doInBackground then does not publish it.
            while (resultCursor.moveToNext()) {
                if (this.isCancelled()) {
                    break;
                }

                // scoring: the title score (weight 200) plus the average of the
                // type-specific field scores (titles weight 200, metadata weight 50)
                FMSearchResult result = new FMSearchResult();
                result.id = resultCursor.getString(idIdx);
                result.name = resultCursor.getString(nameIdx);
                result.description = resultCursor.getString(descIdx);
                if (result.description != null && ! result.description.isEmpty())
                {
                    // HTML in the description is converted to plain text before it is shown or
                    // scored.
                    result.description = Html.fromHtml(result.description).toString();
                }
                String resultType = resultCursor.getString(typeIdx);
                result.type = resultType;

                int mainScore = 0;
                // Taken from the row's name before any per-type code changes it.
                mainScore +=  scoreTitle(result.name);

                int checks = 0;
                boolean includeResult = true;
                if (resultType.equals(EXHIBITOR)) {
                    result.typeText = exhibitorLabel;
                    result.typeColor = exhibitorColor;
                    result.score += scoreMetaData(result.description);
                    checks ++;
                    // The booth numbers are scored with title weight 200, unlike other metadata,
                    // which uses weight 50.
                    result.score += scoreTitle(resultCursor.getString(meta1Idx)); // booth
                    checks ++;

                    // The caption is replaced by the booth list after the description has been
                    // scored, or hidden when there are no booths.
                    if (!resultCursor.isNull(meta1Idx)) {
                        result.description = boothsLabel + ": " + resultCursor.getString(meta1Idx);
                    } else {
                        result.description = null;
                    }

                    if (searchExhibitorHandouts)
                    {
                        try
                        {
                            // Each handout title adds one score and one check, so it takes part in
                            // the average. An exhibitor with description 50, booth 0 and two
                            // handouts scoring 0 and 50 gets (50 + 0 + 0 + 50) / 4 = 25 before the
                            // title score is added.
                            QueryResults handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor'",
                                    new String[]{result.id});

                            while (handouts.moveToNext())
                            {
                                result.score += scoreMetaData(handouts.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failing handout lookup is printed and reported, and scoring goes
                            // on with the checks counted so far.
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }
                } else if (resultType.equals(EVENT)) {
                    result.typeText = eventLabel;
                    // The stored date is in seconds; multiplying by 1000 gives the milliseconds
                    // Date expects. The formatted date becomes the caption.
                    Date date = new Date(resultCursor.getLong(dateIdx) * 1000);
                    result.description = timeFormatter.format(date);
                    result.typeColor = eventColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // desc
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // loc
                    checks ++;
                    // meta3 is the literal 0 for events, so this check always counts toward the
                    // average.
                    result.score += scoreMetaData(resultCursor.getString(meta3Idx)); // n/a
                    checks ++;


                    if (searchSessionHandouts)
                    {
                        try
                        {
                            // The same handout scoring as for exhibitors, limited to handouts
                            // assigned to events.
                            QueryResults handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE handouts.assignedId = ? AND assignedType = 'event'",
                                    new String[]{result.id});

                            while (handouts.moveToNext())
                            {
                                result.score += scoreMetaData(handouts.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }

                } else if (resultType.equals(SPEAKER)) {
                    result.typeText = speakerLabel;
                    result.typeColor= speakerColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // bio
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // company
                    checks ++;
                } else if (resultType.equals(LOCALPLACE)) {
                    result.typeText = localPlaceLabel;
                    result.typeColor= localPlaceColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // type
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // sub-type
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta3Idx)); // address
                    checks ++;
                } else if (resultType.equals(PAPER)) {
                    result.typeText = abstractLabel;
                    result.typeColor= abstractColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // keywords
                    checks ++;
                    if (abstractsSearchBody) {
                        result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // body
                        checks ++;
                    }
                    // Author scoring adds the authors text and each linked speaker name as
                    // separate checks.
                    if (abstractsSearchAuthor) {
                        result.score += scoreMetaData(resultCursor.getString(meta3Idx)); // authors
                        checks ++;

                        try
                        {
                            // The speakers join yields one row per author, and each name found
                            // adds a check; rows with no linked speaker still add one.
                            QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM abstracts LEFT JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId WHERE abstracts.serverId = ?",
                                    new String[]{result.id});

                            while (speakers.moveToNext())
                            {
                                result.score += scoreMetaData(speakers.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }

                    }
                } else if (resultType.equals(PERSON)) {
                    result.typeText = attendeeLabel;
                    result.typeColor= attendeeColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // bio
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // company
                    checks ++;
                } else if (resultType.equals(PRODUCT)) {
                    result.typeText = productLabel;
                    result.typeColor= productColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // description
                    checks ++;

                    if (searchProductHandouts)
                    {
                        try
                        {
                            // Product handouts add checks the same way as exhibitor handouts.
                            QueryResults handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'product'",
                                    new String[]{result.id});

                            while (handouts.moveToNext())
                            {
                                result.score += scoreMetaData(handouts.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }
                } else if (resultType.equals(PLACE)) {
                    // Places score only on their name: checks stays 0, so the score is the title
                    // score alone.
                    result.typeText = placeLabel;
                    result.typeColor= placeColor;
                } else if (resultType.equals(BOOK)) {
                    result.typeText = bookLabel;
                    result.typeColor= bookColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // description
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // type
                    checks ++;
                } else if (resultType.equals(ALERT)) {
                    Date date = new Date(resultCursor.getLong(dateIdx) * 1000);
                    // Alerts dated later than now are dropped before scoring and never reach the
                    // results.
                    if (date.getTime() > (new Date()).getTime()) {
                        includeResult = false; // don't include FUTURE alerts
                    } else {
                        result.typeText = alertLabel;
                        result.typeColor= alertColor;
                        result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // desc
                        checks ++;
                        // date of alert
                        result.description = timeFormatter.format(date);
                    }
                } else if (resultType.equals(DAILY)) {
                    result.typeText = dailyLabel;
                    result.typeColor= dailyColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // url
                    checks ++;
                } else if (resultType.equals(DOCUMENT)) {
                    result.typeText = documentLabel;
                    result.typeColor= documentColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // url
                    checks ++;
                } else if (resultType.equals(NOTE)) {
                    result.typeText = noteLabel;
                    result.noteType = resultCursor.getString(meta1Idx);
                    result.linkedId = resultCursor.getString(meta2Idx);
                    result.handoutType = resultCursor.getString(meta3Idx);
                    result.evernoteRef = resultCursor.getString(meta4Idx);

                    // The place name is looked up by serverId here. mainScore has already scored
                    // the literal 'map', so the real name counts only in the averaged part below.
                    if (result.noteType.equals("map")) {
                        QueryResults placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE serverId = ?", new String[]{result.linkedId});
                        if (placeCursor.moveToNext()) {
                            result.name = placeCursor.getString(0);
                        }
                    } else if (result.noteType.equals("handout")) {
                        // Handout notes get their name from the handout; mainScore was taken from
                        // the empty name before this.
                        result.name = UserDatabase.getHandoutName(activity, result.linkedId, result.handoutType, FMDatabase.getDatabase(activity));
                    }
                    // A note with no text but an external reference shows a fixed placeholder
                    // caption, which is then scored like any description.
                    if ((result.description == null || result.description.isEmpty()) && result.evernoteRef != null && !result.evernoteRef.isEmpty()) {
                        result.description = "Saved in Evernote";
                    }

                    result.typeColor= noteColor;
                    // The looked-up name is scored again with title weight and averaged with the
                    // description score.
                    result.score += scoreTitle(result.name);
                    checks ++;
                    result.score += scoreMetaData(result.description);
                    checks ++;
                } else if (resultType.equals(CATEGORY)) {
                    // Categories, like places, have no checks, so only the title score counts.
                    result.typeText = exhibitorCategoryLabel;
                    result.typeColor= exhibitorCategoryColor;
                }

                if (includeResult) {
                    // The guard keeps types with no checks: 0.0 / 0 would give NaN, NaN > 0 is
                    // false, and every place and category would be dropped.
                    if (checks > 0) {
                        result.score = result.score / checks;
                    }
                    result.score += mainScore;

                    // Only hits with a positive total are kept, so a row the SQL matched but
                    // BooleanSearch scored as zero everywhere is left out.
                    if (result.score > 0) {
                        tempSearchResults.add(result);
                    }
                }

            }
        }

        /**
         * The same scoring for the note query's Android Cursor. It differs from the QueryResults
         * overload in three ways: event handouts are read through a join with events, map-note
         * places are looked up by rowid, and the cursor is closed at the end.
         */
        public void scoreResults(Cursor resultCursor, List<FMSearchResult> tempSearchResults) {
            SimpleDateFormat timeFormatter = Utils.getDateTimeFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            int idIdx = 0;
            int typeIdx = 1;
            int nameIdx = 2;
            int descIdx = 3;
            int dateIdx = 4;
            int meta1Idx = 5;
            int meta2Idx = 6;
            int meta3Idx = 7;
            int meta4Idx = 8;

            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);

            String exhibitorLabel = SyncEngine
                    .localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors")
                    .toUpperCase(Locale.getDefault());
            int exhibitorColor = Color
                    .parseColor(themeVariables.get("label-color-exhibitor").value);
            String boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");

            String exhibitorCategoryLabel = SyncEngine
                    .localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps")
                    .toUpperCase(Locale.getDefault());
            int exhibitorCategoryColor;
            if (themeVariables.containsKey("label-color-exhibitor-categories"))
            {
                exhibitorCategoryColor= Color
                        .parseColor(themeVariables.get("label-color-exhibitor-categories").value);
            }
            else
            {
                //default color for exhibitor categories
                exhibitorCategoryColor = Color.parseColor("#BF3636");
            }

            String eventLabel = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase(Locale.getDefault());
            int eventColor = Color.parseColor(themeVariables.get("label-color-event").value);

            String speakerLabel = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase(Locale.getDefault());
            int speakerColor = Color.parseColor(themeVariables.get("label-color-speaker").value);

            String localPlaceLabel = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase(Locale.getDefault());
            int localPlaceColor = Color.parseColor(themeVariables.get("label-color-localplace").value);

            String abstractLabel = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase(Locale.getDefault());
            int abstractColor = Color.parseColor(themeVariables.get("label-color-abstract").value);

            String attendeeLabel = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase(Locale.getDefault());
            int attendeeColor = Color.parseColor(themeVariables.get("label-color-person").value);

            String productLabel = SyncEngine.localizeString(activity, "Product").toUpperCase(Locale.getDefault());
            int productColor = Color.parseColor(themeVariables.get("label-color-product").value);

            String placeLabel = SyncEngine.localizeString(activity, "Map", "Map", "Maps").toUpperCase(Locale.getDefault());
            int placeColor = Color.parseColor(themeVariables.get("label-color-place").value);

            String bookLabel = SyncEngine.localizeString(activity, "Book").toUpperCase(Locale.getDefault());
            int bookColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String alertLabel = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase(Locale.getDefault());
            int alertColor = Color.parseColor(themeVariables.get("label-color-alert").value);

            String dailyLabel = SyncEngine.localizeString(activity, "Show Daily").toUpperCase(Locale.getDefault());
            int dailyColor = Color.parseColor(themeVariables.get("label-color-daily").value);

            String documentLabel = SyncEngine.localizeString(activity, "Show Document").toUpperCase(Locale.getDefault());
            int documentColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String noteLabel = SyncEngine.localizeString(activity, "note").toUpperCase(Locale.getDefault());
            int noteColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            // Cursor.moveToNext returns false past the last row, which ends the loop. A cancelled
            // task breaks out early, and the close below still runs.
            while (resultCursor.moveToNext()) {
                if (this.isCancelled()) {
                    break;
                }

                // scoring: the title score (weight 200) plus the average of the
                // type-specific field scores (titles weight 200, metadata weight 50)
                FMSearchResult result = new FMSearchResult();
                result.id = resultCursor.getString(idIdx);
                result.name = resultCursor.getString(nameIdx);
                result.description = resultCursor.getString(descIdx);
                if (result.description != null && ! result.description.isEmpty())
                {
                    result.description = Html.fromHtml(result.description).toString();
                }
                String resultType = resultCursor.getString(typeIdx);
                result.type = resultType;

                int mainScore = 0;
                mainScore +=  scoreTitle(result.name);

                int checks = 0;
                boolean includeResult = true;
                if (resultType.equals(EXHIBITOR)) {
                    result.typeText = exhibitorLabel;
                    result.typeColor = exhibitorColor;
                    result.score += scoreMetaData(result.description);
                    checks ++;
                    result.score += scoreTitle(resultCursor.getString(meta1Idx)); // booth
                    checks ++;

                    if (!resultCursor.isNull(meta1Idx)) {
                        result.description = boothsLabel + ": " + resultCursor.getString(meta1Idx);
                    } else {
                        result.description = null;
                    }

                    if (searchExhibitorHandouts)
                    {
                        try
                        {
                            QueryResults handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor'",
                                    new String[]{result.id});

                            while (handouts.moveToNext())
                            {
                                result.score += scoreMetaData(handouts.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }
                } else if (resultType.equals(EVENT)) {
                    result.typeText = eventLabel;
                    Date date = new Date(resultCursor.getLong(dateIdx) * 1000);
                    result.description = timeFormatter.format(date);
                    result.typeColor = eventColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // desc
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // loc
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta3Idx)); // n/a
                    checks ++;

                    if (searchSessionHandouts)
                    {
                        try
                        {
                            QueryResults handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts sh INNER JOIN events e ON e.serverId = sh.assignedId WHERE e.serverId = ? AND sh.assignedType = 'event'",
                                    new String[]{result.id});

                            while (handouts.moveToNext())
                            {
                                result.score += scoreMetaData(handouts.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }

                } else if (resultType.equals(SPEAKER)) {
                    result.typeText = speakerLabel;
                    result.typeColor= speakerColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // bio
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // company
                    checks ++;
                } else if (resultType.equals(LOCALPLACE)) {
                    result.typeText = localPlaceLabel;
                    result.typeColor= localPlaceColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // type
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // sub-type
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta3Idx)); // address
                    checks ++;
                } else if (resultType.equals(PAPER)) {
                    result.typeText = abstractLabel;
                    result.typeColor= abstractColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // keywords
                    checks ++;
                    if (abstractsSearchBody) {
                        result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // body
                        checks ++;
                    }
                    if (abstractsSearchAuthor) {
                        result.score += scoreMetaData(resultCursor.getString(meta3Idx)); // authors
                        checks ++;

                        try
                        {
                            QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM abstracts LEFT JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId WHERE abstracts.serverId = ?",
                                    new String[]{result.id});

                            while (speakers.moveToNext())
                            {
                                result.score += scoreMetaData(speakers.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }

                    }
                } else if (resultType.equals(PERSON)) {
                    result.typeText = attendeeLabel;
                    result.typeColor= attendeeColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // bio
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // company
                    checks ++;
                } else if (resultType.equals(PRODUCT)) {
                    result.typeText = productLabel;
                    result.typeColor= productColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // description
                    checks ++;

                    if (searchProductHandouts)
                    {
                        try
                        {
                            QueryResults handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'product'",
                                    new String[]{result.id});

                            while (handouts.moveToNext())
                            {
                                result.score += scoreMetaData(handouts.getString(0));
                                checks ++;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                    }
                } else if (resultType.equals(PLACE)) {
                    result.typeText = placeLabel;
                    result.typeColor= placeColor;
                } else if (resultType.equals(BOOK)) {
                    result.typeText = bookLabel;
                    result.typeColor= bookColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // description
                    checks ++;
                    result.score += scoreMetaData(resultCursor.getString(meta2Idx)); // type
                    checks ++;
                } else if (resultType.equals(ALERT)) {
                    Date date = new Date(resultCursor.getLong(dateIdx) * 1000);
                    if (date.getTime() > (new Date()).getTime()) {
                        includeResult = false; // don't include FUTURE alerts
                    } else {
                        result.typeText = alertLabel;
                        result.typeColor= alertColor;
                        result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // desc
                        checks ++;
                        // date of alert
                        result.description = timeFormatter.format(date);
                    }
                } else if (resultType.equals(DAILY)) {
                    result.typeText = dailyLabel;
                    result.typeColor= dailyColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // url
                    checks ++;
                } else if (resultType.equals(DOCUMENT)) {
                    result.typeText = documentLabel;
                    result.typeColor= documentColor;
                    result.score += scoreMetaData(resultCursor.getString(meta1Idx)); // url
                    checks ++;
                } else if (resultType.equals(NOTE)) {
                    result.typeText = noteLabel;
                    result.noteType = resultCursor.getString(meta1Idx);
                    result.linkedId = resultCursor.getString(meta2Idx);
                    result.handoutType = resultCursor.getString(meta3Idx);
                    result.evernoteRef = resultCursor.getString(meta4Idx);

                    if (result.noteType.equals("map")) {
                        // Map notes store the place's rowid, the same ids searchMapNames returns,
                        // so the lookup here is by rowid.
                        QueryResults placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[]{result.linkedId});
                        if (placeCursor.moveToNext()) {
                            result.name = placeCursor.getString(0);
                        }
                    } else if (result.noteType.equals("handout")) {
                        result.name = UserDatabase.getHandoutName(activity, result.linkedId, result.handoutType, FMDatabase.getDatabase(activity));
                    }
                    if ((result.description == null || result.description.isEmpty()) && result.evernoteRef != null && !result.evernoteRef.isEmpty()) {
                        result.description = "Saved in Evernote";
                    }

                    result.typeColor= noteColor;
                    result.score += scoreTitle(result.name);
                    checks ++;
                    result.score += scoreMetaData(result.description);
                    checks ++;
                } else if (resultType.equals(CATEGORY)) {
                    result.typeText = exhibitorCategoryLabel;
                    result.typeColor= exhibitorCategoryColor;
                }

                // Uses the same averaging and positive-score rule as the QueryResults overload.
                if (includeResult) {
                    if (checks > 0) {
                        result.score = result.score / checks;
                    }
                    result.score += mainScore;

                    if (result.score > 0) {
                        tempSearchResults.add(result);
                    }
                }

            }

            // The cursor is closed once the loop has read all rows or broken on cancellation.
            resultCursor.close();
        }

        private double scoreTitle(String string) {
            // Scores against the title weight of 200.
            return searchParser.score(string, 200);
        }

        private double scoreMetaData(String string) {
            // Scores against the metadata weight of 50.
            return searchParser.score(string, 50);
        }
    }


    /**
     * Builds the fragment from an action's parameter map. A "query" entry becomes the "query"
     * argument, which init types into the field and searches at once.
     */
    public static UniversalSearchFragment handleSearchFragmentAction(Context ctx, HashMap<String, String> parameters) {
        UniversalSearchFragment fragment = new UniversalSearchFragment();
        if (parameters.containsKey("query")) {
            Bundle args = new Bundle();
            args.putString("query", parameters.get("query"));
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Returns the serverIds of places whose names contain any of the terms, joining one
     * UPPER(name) LIKE ? condition per term with OR. For terms "hall" and "b", the values "%hall%"
     * and "%b%" are bound. The list must not be empty, because the WHERE clause needs at least one
     * condition.
     */
    public static List<String> searchMapNames(List<String> searchTerms, Context ctx) {
        List<String> serverIds = new ArrayList<String>();

        String query = "SELECT serverId FROM places WHERE ";
        String[] parameterArray = new String[searchTerms.size()];
        for (int i = 0; i < searchTerms.size(); i ++ ) {
            String term = "%" + searchTerms.get(i) + "%";
            parameterArray[i] = term;
            query += "(UPPER(name) LIKE ?) ";
            if (i!=searchTerms.size()-1) {
                // Add OR between terms except after the last one
                query += " OR ";
            }
        }

        com.talnora.android.followme.DataClasses.ShowDatabase fmdb = FMDatabase.getDatabase(ctx);
        QueryResults mapCursor = fmdb.rawQuery(query, parameterArray);

        while(mapCursor.moveToNext()) {
            serverIds.add(mapCursor.getString(0));
        }

        return serverIds;
    }

    /**
     * Returns the place rowids that match the parser's query against the upper-cased name, binding
     * the parser's own values. Without parsed terms no filter is added and every place's rowid is
     * returned, but getMapNotesQuery calls it only when there are terms.
     */
    public static List<String> searchMapNames(Context ctx, BooleanSearch searchParser) {
        List<String> rowIds = new ArrayList<String>();

        QueryBuilder b = new QueryBuilder("SELECT rowid");
        b.addFrom("places");

        String[] params = searchParser.getQueryParams();
        if (params.length > 0) {
            b.append("(" + searchParser.getQuery("UPPER(name)")+")");
        }

        com.talnora.android.followme.DataClasses.ShowDatabase fmdb = FMDatabase.getDatabase(ctx);
        // params is passed as given, so the only bind values are those of the single name
        // condition.
        QueryResults mapCursor = fmdb.rawQuery(b.getQuery(), params);

        while(mapCursor.moveToNext()) {
            rowIds.add(mapCursor.getString(0));
        }

        return rowIds;
    }
}
