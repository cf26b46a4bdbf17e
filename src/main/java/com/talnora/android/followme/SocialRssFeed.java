/*
 * Shows news items from the local newsItems table in a pull-to-refresh list and opens a tapped
 * item's permalink. update() counts the distinct feed names and chooses a mode. With a set feed
 * name, or with no feed name and at most one feed, InitSingleNewsListTask binds a cursor-backed
 * list. Otherwise InitMultipleNewsListTask builds one section per feed, with up to three items and
 * a "Read more..." row that opens NewsListFragment for that feed. Both tasks write into postsList
 * and swipeView, which exist only after initView, and both turn the refresh indicator off when
 * they finish.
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
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SocialRssFeed extends Page implements SwipeRefreshLayout.OnRefreshListener {


    public static final String ITEM_TITLE = "title";
    public static final String ITEM_DATE = "date";
    public static final String ITEM_FEED = "feed";
    public static final String ITEM_URL = "url";


    protected String justNowString = SyncEngine.localizeString(getContext(), "Just Now");
    protected String agoString = SyncEngine.localizeString(getContext(), "ago");


    protected ListView postsList;
    String[] allFeedNames;
    String disclosureIconPath;
    protected SwipeRefreshLayout swipeView;
    ImageLoader imageLoader;
    String title;
    DisplayImageOptions defaultOptions;
    protected String feedName;



    public SocialRssFeed(Page.ParentController parent, String title, String feedName) {
        super(parent);

        this.title = title;
        this.feedName = feedName;


        // The loader is the shared singleton, and it is initialized with the default configuration
        // each time a page is constructed.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        // The same themed disclosure image is loaded into the arrow of every row, in both
        // adapters.
        disclosureIconPath = SyncEngine.getThemeResourceUrl(getContext(), "img-list-item-disclosure");
        defaultOptions = ListUtils.getListDisplayImageOptions();
    }

    @Override
    protected View initView(Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.social_feed, null);

        Utils.applyBackgroundWebView(context, view);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        // A swipe gesture calls onRefresh, which runs update again.
        swipeView.setOnRefreshListener(this);

        postsList = (ListView) view.findViewById(R.id.postsList);

        return view;
    }




    @Override
    public void onShow() {
        if (mParentController != null) {
            mParentController.updateActionBar(title);
        }
        // The action name is set before timing starts, and onHide stops the same timer.
        setTimedAction("RSS");
        startTiming();
    }

    /**
     * Pairs with onShow: timing runs only while the page is visible.
     */
    public void onHide() {
        stopTiming();
    }

    @Override
    public void update() {
        // update can run before initView has created the swipe view, so the null check keeps the
        // indicator call from failing.
        if (swipeView != null) {
            swipeView.setRefreshing(true);
        }

        //we load a different rss list depending on wether or not we should pull from one or all the feeds

        QueryResults c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
        // Only the row count is used here. The feed names themselves are queried again in
        // InitMultipleNewsListTask.
        int numberOfFeeds = c.getCount();

        // If the feedName is empty, fall back to using the most recent news from any feed
        if (feedName == null || feedName.length() <= 0) {
            if (numberOfFeeds <= 1) { //this should really only be 0 or 1, but otherwise we still want to spit out the flat list.
                setupSingleNewsList();
            } else {
                setupMultipleNewsList();
            }
        } else {
            setupSingleNewsList();
        }
    }

    @Override
    public void onRefresh() {
        // Re-running update turns the indicator back on and starts a fresh background task. That
        // task turns the indicator off when it finishes.
        this.update();
    }

    private void setupSingleNewsList() {
        new InitSingleNewsListTask().execute();
    }

    private void setupMultipleNewsList() {
        new InitMultipleNewsListTask().execute();
    }

    /**
     * Adapter class for the news list
     *
     */
    private class SingleNewsListAdapter extends BaseAdapter {

        /**
         * Cursor columns are 0 = serverId (aliased to _id), 1 = title and 2 = date, as selected in
         * InitSingleNewsListTask.
         */
        QueryResults c;
        Context ctx;
        public SingleNewsListAdapter(Context context, QueryResults c) {
            this.c = c;
            ctx = context;
        }

        public int getCount() {
            return c.getCount();
        }

        /**
         * The cursor itself is returned after being moved, so a caller must read it before any
         * other call moves it again.
         */
        public Object getItem(int i) {
            c.moveToPosition(i);
            return c;
        }

        /**
         * The row id is the item's serverId. The click listener in InitSingleNewsListTask receives
         * it as id and uses it to look up the permalink.
         */
        public long getItemId(int i) {
            c.moveToPosition(i);
            return c.getLong(0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder holder;
            // The views are found and the arrow image is loaded only when a new row view is made.
            // Recycled rows reuse the holder stored in the tag.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            c.moveToPosition(position);
            // The caption pattern is the literal "Posted at " followed by a localized date-time
            // pattern, which falls back to the given default. It is rebuilt for every row.
            SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
            captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
            // The date column holds seconds, so it is scaled to milliseconds. For example, a
            // stored 60 becomes 60000 ms. The multiplication is done in long.
            Date datePosted = new Date(c.getLong(2) * 1000);

            holder.listTitle.setText(c.getString(1));
            holder.listCaption.setText(captionFormat.format(datePosted));

            // The caption is always shown here because every row in this list has a date.
            holder.listCaption.setVisibility(View.VISIBLE);


            return convertView;
        }
    }

    /**
     * Backs one feed section of the sectioned list with an in-memory list that can end in a "Read
     * more..." placeholder.
     */
    private class NewsAdapter extends BaseAdapter {

        Context ctx;
        List<NewsItem> items;
        SimpleDateFormat captionFormat;

        public NewsAdapter(Context context, List<NewsItem> items) {
            ctx = context;
            this.items = items;
            // The formatter is built once per adapter and reused for every row, unlike in
            // SingleNewsListAdapter.
            captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(getContext(), "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
            captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions. Clicks in the sectioned list resolve items by position,
            // not by id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ListViewHolder holder;
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);

                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            NewsItem item = items.get(position);

            holder.listTitle.setText(item.title);

            // The placeholder row is recognized only by its localized title and has no date, so
            // its caption is hidden. The other branch must set the caption visible again because a
            // recycled view may have been hidden earlier.
            if (!item.title.equals(SyncEngine.localizeString(ctx, "Read more..."))) {
                holder.listCaption.setText(captionFormat.format(item.date));
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {

        QueryResults feedNames;
        @Override
        protected Void doInBackground(Void... voids) {
            // Feed names are sorted without regard to case. allFeedNames is sized from this count
            // and filled by cursor position in onPostExecute.
            feedNames = FMDatabase.getDatabase(getContext()).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
            allFeedNames = new String[feedNames.getCount()];




            return null;
        }

        @Override
        public void onPostExecute(Void nada) {

            SeparatedListAdapter adapter = new SeparatedListAdapter(getContext());

            // The cursor starts before its first row, so the first moveToNext lands on row 0.
            while (feedNames.moveToNext()) {
                List<NewsItem> temp = new LinkedList <NewsItem>();
                allFeedNames[feedNames.getPosition()] = feedNames.getString(0);
                List<NewsItem> items = null;

                try{
                    // Four rows are fetched but at most three are shown. A fourth row only signals
                    // that more exist. Example: a feed with 7 items returns 4, which shows 3 plus
                    // "Read more...". A feed with exactly 3 items shows 3 and no placeholder.
                    items = CoreAppsDatabase.getInstance(getContext()).query(NewsItem.class, "feedName = ? AND deleted <> 1", new String[]{feedNames.getString(0)}, null, "date DESC, upper(title)","4");

                } catch (Exception e) {
                    // A failed query leaves items null, so that feed gets no section, and the loop
                    // goes on to the next feed.
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

                // Feeds with no matching items get no section at all.
                if (items != null && items.size() > 0) {
                    for (int i = 0; i < 3 && i < items.size(); i++) {
                        temp.add(items.get(i));
                    }
                    if (items.size() > 3) {
                        NewsItem item = new NewsItem();
                        item.title = SyncEngine.localizeString(getContext(), "Read more...");
                        item.feedName = feedNames.getString(0);
                        temp.add(item);
                    }

                    adapter.addSection(feedNames.getString(0), new NewsAdapter(getContext(), temp));

                }
                // This runs on every pass of the loop with the same adapter object. If the feed
                // cursor has no rows, the list keeps whatever adapter it had before.
                if (postsList != null) {
                    postsList.setAdapter(adapter);

                    postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                            // The tap is acted on only from onConnectionEstablished.
                            ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    NewsItem item = (NewsItem)postsList.getItemAtPosition(position);

                                    // The placeholder is told apart from real items only by
                                    // comparing its title with the localized "Read more..."
                                    // string. Its feedName becomes the fragment's "feedName"
                                    // argument.
                                    if (item.title.equals(SyncEngine.localizeString(getContext(), "Read more..."))) {
                                        Fragment f = (new NewsListFragment());
                                        Bundle args = new Bundle();
                                        args.putString("feedName", item.feedName);
                                        f.setArguments(args);
                                        if (mParentController != null) {
                                            mParentController.launchFragment(f);
                                        }
                                    } else {
                                        //go to the link
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // Real items are opened through an ACTION_VIEW intent on
                                        // their stored permalink.
                                        intent.setData(Uri.parse(item.permalink));
                                        getContext().startActivity(intent);
                                    }
                                }
                            });
                        }
                    });
                }
            }
            // The indicator is cleared after every section has been added.
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
        }
    }

    private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {

        QueryResults news;
        @Override
        protected Void doInBackground(Void... voids) {

            // With no feed name, every non-deleted item is listed, newest first, with ties ordered
            // by title without regard to case.
            if (feedName == null || feedName.length() <= 0) {
                news = FMDatabase.getDatabase(getContext()).rawQuery(
                        "SELECT serverId as _id, title, date FROM newsItems WHERE deleted <> 1 ORDER BY date DESC, upper(title)",
                        null);
            } else {
                news = FMDatabase.getDatabase(getContext()).rawQuery(
                        "SELECT serverId as _id, title, date FROM newsItems WHERE feedName = ? AND deleted <> 1 ORDER BY date DESC, upper(title)",
                        new String[] { feedName });
            }
            return null;
        }

        @Override
        public void onPostExecute(Void nada) {
            // The cursor from the background query is bound on the UI thread once doInBackground
            // has returned.
            SingleNewsListAdapter adapter = new SingleNewsListAdapter(getContext(), news);
            if (postsList != null) {
                postsList.setAdapter(adapter);

                postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // id is the serverId from SingleNewsListAdapter.getItemId, so it selects
                        // that item's permalink. moveToFirst must come before reading column 0.
                        QueryResults c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT permalink FROM newsItems WHERE serverId = ?", new String[] { Long.toString(id) });
                        c.moveToFirst();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(c.getString(0)));
                        getContext().startActivity(intent);
                    }
                });
            }
            // Clears the indicator that update turned on.
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
        }
    }
}
