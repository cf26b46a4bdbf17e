/*
 * Shows the locally stored news items either as one flat list or grouped by feed. After the
 * activity is created, init counts the distinct feed names. If the arguments name a feed, or there
 * is at most one feed, InitSingleNewsListTask loads the items and binds SingleNewsListAdapter.
 * Otherwise InitMultipleNewsListTask builds feed sections of up to three items each, plus a "Read
 * more..." row that opens a new NewsListFragment for that feed. A swipe refresh checks
 * connectivity, syncs the newsItems table in UpdateNewsList and then repeats the same
 * single-or-grouped choice. The image loader, icon path and display options set in init are shared
 * by both adapters, so init must run before any row is drawn.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.NewsItem;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The fields activity, parentView and fragmentTag are not declared in this class, so they come
 * from the TimedFragment superclass.
 */
public class NewsListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "NewsListFragment";
    ImageLoader imageLoader;
    SwipeRefreshLayout swipeView;
    DisplayImageOptions defaultOptions;
    /**
     * URL of the theme's disclosure arrow, resolved once in init and loaded into the arrow view of
     * every row the adapters create.
     */
    String disclosureIconPath;
    /**
     * One slot per distinct feed, in case-insensitive name order; InitMultipleNewsListTask sizes
     * it in the background and fills it on the UI thread.
     */
    String[] allFeedNames;
    String title;

    {
        fragmentTag = TAG;
    }

    /**
     * Left empty because instances are built with no arguments; a feed filter arrives only through
     * setArguments, as done in handleNewsAction and by the "Read more..." row.
     */
    public NewsListFragment() {
    }

    /**
     * Hands the news_list layout to the superclass overload that takes a layout id.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.news_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timed action is set before init; the single-list task may later set the timed id to
        // the feed name.
        setTimedAction("News");
        init();
    }

    private void init() {
        imageLoader = ImageLoader.getInstance();
        // Configures the shared ImageLoader singleton from the activity each time this fragment's
        // activity is created.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        defaultOptions = ListUtils.getListDisplayImageOptions();

        swipeView = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);
        swipeView.setEnabled(true);

        Bundle extras = getArguments();
        // Only the row count is used here. For example, news in feeds "A" and "B" gives a count of
        // 2, which selects the grouped list.
        QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
        int numberOfFeeds = c.getCount();

        // A feed argument always forces the flat list. Zero feeds also takes this branch and shows
        // an empty list.
        if ((extras != null && extras.containsKey("feedName")) || numberOfFeeds <= 1) {
            setupSingleNewsList();
        } else {
            setupMultipleNewsList();
        }
    }

    @Override
    public void onRefresh() {

        syncNewsItems();
    }

    public void syncNewsItems() {
        // Syncs only when the device is connected and not held behind a captive portal; otherwise
        // the refresh spinner is stopped so it does not keep spinning.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean success, boolean captive) {
                if (success && !captive) {
                    new UpdateNewsList().execute();
                } else if (swipeView != null) {
                    swipeView.setRefreshing(false);
                }
            }
        });
    }

    private void setupSingleNewsList() {
        new InitSingleNewsListTask().execute();
    }

    /**
     * Loads the items off the UI thread, then builds the list and its click handling on the UI
     * thread in onPostExecute.
     */
    private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {
        List<NewsItem> news;

        @Override
        protected Void doInBackground(Void... params) {
            Bundle extras = getArguments();
            if (extras != null && extras.containsKey("feedName")) {
                try {
                    // Drops rows flagged deleted. Newest items come first, and items with the same
                    // date are ordered by case-insensitive title.
                    news = CoreAppsDatabase.getInstance(activity).query(NewsItem.class, "feedName = ? AND deleted <> 1",
                            new String[]{extras.getString("feedName")}, null, "date DESC, upper(title)");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                    news = new ArrayList<>();
                }
                // Both the action bar title and the timed id become the feed name. These calls are
                // made from the background thread.
                setActionBarTitle(extras.getString("feedName"));
                setTimedId(extras.getString("feedName"));
            } else {
                try {
                    // With no feed argument, all non-deleted items from every feed are listed
                    // together under the localized "News" title.
                    news = CoreAppsDatabase.getInstance(activity).query(NewsItem.class, "deleted <> 1",
                            null, null, "date DESC, upper(title)");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                    news = new ArrayList<>();
                }

                setActionBarTitle(SyncEngine.localizeString(activity, "News"));
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            final ListView lv = (ListView) parentView.findViewById(android.R.id.list);


            SingleNewsListAdapter adapter = new SingleNewsListAdapter(activity, R.layout.generic_list_row, news,
                    new String[]{"title"}, new int[]{R.id.list_complex_title});
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Taps on items that have no permalink do nothing; other items open their link
                    // through an ACTION_VIEW intent.
                    NewsItem item = (NewsItem) adapterView.getAdapter().getItem(position);
                    if (item.permalink != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(item.permalink));
                        startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Gives one row per item, with the title and a "Posted at" caption taken from the item's date.
     */
    private class SingleNewsListAdapter extends BaseAdapter {
        Context ctx;
        SimpleDateFormat captionFormat;

        List<NewsItem> results;

        public SingleNewsListAdapter(Context context, int layout, List<NewsItem> c,
                                     String[] from, int[] to) {
            ctx = context;
            results = c;
            // The quoted literal puts "Posted at " before the localized date pattern. The default
            // pattern shows the weekday, month, day and then "at" with a 24-hour time.
            captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
            // Uses the time zone from the database, so the times shown do not depend on the
            // device's zone.
            captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
        }

        public Object getItem(int i) {
            return results.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public int getCount() {
            return results.size();
        }

        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            // A row is inflated only when no recycled view is offered. The arrow icon is loaded
            // once per inflated view because it is the same for every row.
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            NewsItem item = results.get(position);
            holder.listTitle.setText(item.title);
            holder.listCaption.setText(captionFormat.format(item.date));
            holder.listCaption.setVisibility(View.VISIBLE);
            return view;
        }
    }

    private void setupMultipleNewsList() {
        new InitMultipleNewsListTask().execute();
    }

    private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {
        QueryResults feedNames;
        SimpleDateFormat captionFormat;

        @Override
        protected Void doInBackground(Void... params) {
            title = SyncEngine.localizeString(activity, "News");
            setActionBarTitle(title);

            captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
            captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));

            // Feed names are sorted case-insensitively. The cursor is read later, in onPostExecute
            // on the UI thread.
            feedNames = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);

            allFeedNames = new String[feedNames.getCount()];
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
            // getPosition is zero-based, so each feed name goes into its own slot in allFeedNames,
            // in sorted order.
            while (feedNames.moveToNext()) {
                List<NewsItem> tempList = new LinkedList<>();
                allFeedNames[feedNames.getPosition()] = feedNames.getString(0);

                List<NewsItem> news = null;
                try {
                    // The limit of "4" fetches one item more than is shown, to find out whether
                    // more exist. A feed with 6 items returns 4: three are shown and a "Read
                    // more..." row is added. A feed with 3 items shows all three and gets no link.
                    news = CoreAppsDatabase.getInstance(activity).query(NewsItem.class, "feedName = ? AND deleted <> 1",
                            new String[]{feedNames.getString(0)}, null, "date DESC, upper(title)", "4");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the query fails, news stays null and this feed gets no section.
                    FMApplication.handleSilentException(ex);
                }
                if (news != null && news.size() > 0) {
                    tempList.add(news.get(0));

                    // The first item plus indexes 1 and 2 give at most three real rows per feed.
                    for (int position = 1; position < 3 && position < news.size(); position++) {
                        tempList.add(news.get(position));
                    }

                    // More items than shown: append a link to the full feed
                    if (news.size() > 3) {
                        // This placeholder has no date and no permalink. It is recognised later
                        // only because its title equals the localized "Read more...".
                        NewsItem item = new NewsItem();
                        item.title = SyncEngine.localizeString(activity, "Read more...");
                        item.feedName = feedNames.getString(0);
                        tempList.add(item);
                    }

                    // The section header is the feed name. A feed that returned no items gets no
                    // section.
                    adapter.addSection(feedNames.getString(0), new NewsAdapter(activity, tempList));
                }

                // These steps sit inside the loop, so if the cursor has no rows, no adapter or
                // click listener is set.
                final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                        // In the grouped list, a tap acts only once a connection is established.
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

                            @Override
                            public void onConnectionEstablished() {
                                NewsItem item = (NewsItem) lv.getItemAtPosition(position);

                                // Any item whose title equals the localized "Read more..." is
                                // treated as the link row, whether or not it is the placeholder.
                                if (item.title.equals(SyncEngine.localizeString(activity, "Read more..."))) {
                                    Fragment fragment = new NewsListFragment();
                                    Bundle args = new Bundle();
                                    args.putString("feedName", item.feedName);
                                    fragment.setArguments(args);
                                    // The feed-scoped fragment is added as a pane only when the
                                    // activity is a FragmentLauncher, and it is then cast to
                                    // PanesActivity.
                                    if (activity != null) {
                                        if (activity instanceof FragmentLauncher) {
                                            ((PanesActivity) activity).addFragment(NewsListFragment.this, fragment);
                                        }
                                    }
                                } else {
                                    if (item.permalink != null) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(item.permalink));
                                        startActivity(i);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Backs one feed section of the grouped list, holding up to three items and an optional "Read
     * more..." row.
     */
    private class NewsAdapter extends BaseAdapter {
        Context ctx;
        List<NewsItem> items;
        SimpleDateFormat captionFormat;

        public NewsAdapter(Context ctx, List<NewsItem> items) {
            this.ctx = ctx;
            this.items = items;
            captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
            captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return items.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            NewsItem item = items.get(position);
            holder.listTitle.setText(item.title);
            // The "Read more..." row has no date, so its caption is hidden. Real items set the
            // caption back to visible because row views are recycled.
            if (!item.title.equals(SyncEngine.localizeString(ctx, "Read more..."))) {
                holder.listCaption.setText(captionFormat.format(item.date));
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Syncs the newsItems table in the background, then rebuilds the list from the new feed count
     * on the UI thread.
     */
    private class UpdateNewsList extends AsyncTask<Void, Void, QueryResults> {
        @Override
        protected QueryResults doInBackground(Void... params) {

            // Takes the highest manifest version recorded for newsItems. When no manifest row
            // exists, the current show version is used instead.
            QueryResults version = FMDatabase.getDatabase(activity).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'newsItems' " +
                    "ORDER BY currentVersion DESC LIMIT 1", null);
            int i;
            if (version.moveToFirst()) {
                i = version.getInt(0);
            } else {
                i = SyncEngine.getCurrentShowVersion(activity);
            }
            // The sync is called on the background thread, before the feed names are counted
            // again.
            SyncEngine.entitySync(activity, "newsItems", i);

            return FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
        }

        @Override
        public void onPostExecute(QueryResults c) {
            Bundle extras = getArguments();
            int numberOfFeeds = c.getCount();

            // This repeats init's choice, so a sync that adds a second feed switches the view to
            // the grouped list.
            if ((extras != null && extras.containsKey("feedName")) || numberOfFeeds <= 1) {
                setupSingleNewsList();
            } else {
                setupMultipleNewsList();
            }
            // The spinner stops as soon as the rebuild task is started, not when it finishes.
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
        }
    }

    /**
     * Builds a fragment from action parameters. Without a "feedName" entry no arguments are set,
     * and the feed count alone decides which layout is shown.
     */
    public static TimedFragment handleNewsAction(Context ctx, HashMap<String, String> parameters) {
        NewsListFragment fragment = new NewsListFragment();
        if (parameters.containsKey("feedName")) {
            Bundle args = new Bundle();
            args.putString("feedName", parameters.get("feedName"));
            fragment.setArguments(args);
        }
        return fragment;
    }
}
