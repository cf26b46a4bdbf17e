/*
 * Shows a pager page listing tweets that are fetched as JSON from the app's server, with a local
 * file copy used when the download fails. update() checks connectivity first. With a usable
 * connection it runs InitializeTweetsTask, which downloads, caches and parses the rows into
 * TwitterPost objects off the UI thread and hands a TwitterAdapter to onPostExecute; without one
 * it shows an alert. Pull-to-refresh calls update() again, and each finished path clears the
 * refresh spinner. Tapping a row opens a detail fragment for that tweet's web page, and the
 * optional compose button opens either the composer or the sign-in fragment, depending on whether
 * an access token is stored. The OAuth consumer is static, so all instances share it, and it is
 * built the first time it is needed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialTwitterFeed extends Page implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    protected String title;
    protected ImageLoader imageLoader;
    /**
     * These strings are localized in field initializers, which run right after the Page
     * constructor, so getContext() must already work at that point.
     */
    protected String justNowString = SyncEngine.localizeString(getContext(), "Just Now");
    protected String agoString = SyncEngine.localizeString(getContext(), "ago");
    /**
     * Both tasks overwrite this with the negation of the androidPostTweet feature flag, and that
     * flag counts as enabled when it is absent.
     */
    protected boolean postTweets = true;
    protected SwipeRefreshLayout swipeView;
    /**
     * Null until InitializeTweetsTask finishes; it is kept so that a view built later in initView
     * can attach the adapter that was already loaded.
     */
    protected ListAdapter adapter;
    protected ListView postsList;
    protected SocialServices.SocialItem[] items;
    /**
     * Holds the last parsed response: the downloaded JSON, or the cached file's contents if the
     * download failed, or null if both failed.
     */
    protected JSONObject tweets;
    /**
     * Static and created lazily, so every instance shares it; the compose button sets the stored
     * token and secret on it before launching the post fragment.
     */
    private static CommonsHttpOAuthConsumer consumer;
    /**
     * Key used to look up the token secret in the FM_Profile preferences.
     */
    static String SECRET = "TOKEN_SECRET";


    public SocialTwitterFeed(ParentController contr, String title) {
        super(contr);
        // A null or empty title falls back to the localized word Twitter.
        if (title != null && title.length() > 0 ) {
            this.title = title;
        } else {
            this.title = SyncEngine.localizeString(getContext(), "Twitter");
        }
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
    }


    @Override
    public void onShow() {
        if (mParentController != null) {
            mParentController.updateActionBar(title);
        }
        // Time on this page is tracked under the TwitterPosts action while it is visible, and
        // onHide stops the timer.
        setTimedAction("TwitterPosts");
        startTiming();
    }


    @Override
    public void onHide() {
        stopTiming();
    }

    /** Update is always going to be the point of data fetch and such*/
    @Override
    public void update() {
        ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean isConnected, boolean isCaptivePortal) {
                // A captive-portal network is treated the same as having no connection.
                boolean connectionStatus = isConnected && !isCaptivePortal;
                if (connectionStatus) {
                    new InitializeTweetsTask().execute();
                } else {
                    // The dialog cannot be cancelled with back or by touching outside it; it can
                    // only be dismissed with OK, and the list keeps whatever it showed before.
                    new AlertDialog.Builder(getContext())
                            .setMessage(SyncEngine.localizeString(getContext(), "twitterNoConnection", "You have no valid network connection. Refresh with a working connection to obtain the newest information"))
                            .setPositiveButton(SyncEngine.localizeString(getContext(), "OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                    // swipeView stays null until initView runs, so this guard lets update() run
                    // before the view exists.
                    if (swipeView != null) {
                        swipeView.setRefreshing(false);
                    }
                }
            }

        });
    }


    @Override
    protected View initView(Context ctx) {
        // adapter may still be null here; InitializeTweetsTask.onPostExecute attaches the loaded
        // one later if postsList exists by then.
        View view = LayoutInflater.from(ctx).inflate(R.layout.social_feed, null);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);
        postsList = (ListView) view.findViewById(R.id.postsList);
        postsList.setAdapter(adapter);
        postsList.setOnItemClickListener(this);

        WebView bg = (WebView)view.findViewById(R.id.webBackground);
        Utils.applyBackgroundWebView(ctx, bg);
        return view;
    }


    @Override
    protected List<View> populateMenuItems() {
        List<View> menuItems = new ArrayList<View>();
        // The compose button is added only when androidPostTweet is enabled, and the flag defaults
        // to enabled.
        if (SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true)) {
            ImageView tweet = new ImageView(getContext());
            tweet.setClickable(true);
            tweet.setImageDrawable(Utils.getActionBarDrawable(getContext(), R.drawable.comment));
            tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(getContext(), "FM_Profile", Context.MODE_PRIVATE);
                    // A non-empty stored access token counts as signed in; without one, the auth
                    // fragment is launched instead of the composer.
                    if (myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, "").length() > 0) {
                        if (SocialTwitterFeed.consumer == null) {
                            SocialTwitterFeed.consumer = TwitterAuthFragment.getConsumer(getContext());
                        }
                        // Token and secret are applied again on every tap, so the shared consumer
                        // always carries the credentials stored at that moment.
                        SocialTwitterFeed.consumer.setTokenWithSecret(myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""), myPrefs.getString(SECRET, ""));

                        logAction(getContext(), "Compose Tweet");
                        // do the post
                        Fragment f = new TwitterPostFragment();
                        if (mParentController != null) {
                            mParentController.launchFragment(f);
                        }
                    } else {
                        Fragment f = new TwitterAuthFragment();
                        if (mParentController != null) {
                            mParentController.launchFragment(f);
                        }
                    }
                }
            });
            menuItems.add(tweet);
        }

        return menuItems;
    }


    @Override
    public void onRefresh() {
        update();
    }

    // This is for a post item being clicked
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row is cast to TwitterPost because the list's adapter is a TwitterAdapter built from
        // a List<TwitterPost>.
        TwitterPost item = (TwitterPost) adapterView.getItemAtPosition(i);
        Fragment f = new TwitterDetailFragment();
        Bundle extras = new Bundle();
        extras.putString("title", SyncEngine.localizeString(getContext(), "Twitter") + " - " + item.fromUser);
        extras.putString("url", "http://twitter.com/" + item.fromUser + "/status/" + item.tweetId);
        f.setArguments(extras);

        if (mParentController != null) {
            mParentController.launchFragment(f);
        }

    }


    /**
     * A second load path: it syncs the twitterPosts entity through SyncEngine and reads the rows
     * back from the local database, newest first, instead of downloading the JSON file.
     */
    private class UpdateTweetsTask extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... voids) {
            Context ctx = getContext();
            postTweets = !SyncEngine.isFeatureEnabled(ctx, "androidPostTweet", true);
            // Uses the highest manifest version recorded for twitterPosts as the sync baseline;
            // when there is no such row, the current show version is used.
            QueryResults version = FMDatabase.getDatabase(ctx).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'twitterPosts' ORDER BY currentVersion DESC LIMIT 1", null);
            int currentVersion = 0;
            if (version.moveToFirst()) {
                currentVersion = version.getInt(0);
            } else {
                // No manifest version; fall back to the current show version
                currentVersion = SyncEngine.getCurrentShowVersion(ctx);
            }
            SyncEngine.entitySync(ctx, "twitterPosts", currentVersion);
            List<TwitterPost> posts = new ArrayList<TwitterPost>();
            // If the query fails, posts stays an empty list, so an adapter is still built and the
            // list shows no rows.
            try {
                posts = CoreAppsDatabase.getInstance(ctx).query(TwitterPost.class,
                        null,
                        null,
                        null,
                        "date DESC");
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }
            return new TwitterAdapter(ctx, posts, imageLoader);
        }


        @Override
        public void onPostExecute(ListAdapter adapter) {
            // The new adapter replaces the one on the list, but it is not stored in the adapter
            // field.
            postsList.setAdapter(adapter);
            postsList.setOnItemClickListener(SocialTwitterFeed.this);
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
        }

    }

    /**
     * The loader that update() runs: it fetches twitter.json, saves a copy in the files directory,
     * and after any failure parses that saved copy instead.
     */
    private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... voids) {
            postTweets = !SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true);

            if (consumer == null) {
                consumer = TwitterAuthFragment.getConsumer(getContext());
            }
            List<TwitterPost> posts = new ArrayList<TwitterPost>();

            HttpURLConnection c = null;
            BufferedReader rd = null;
            FileOutputStream os = null;
            try {
                // The URL is the server API base, then the app abbreviation, then
                // /data/twitter.json.
                URL url = new URL(SyncEngine.getServerAPIUrl(getContext()) + "/"
                        + SyncEngine.abbreviation(getContext()) + "/data/" + "twitter.json");

                c = (HttpURLConnection) url.openConnection();
                // Allows 10 s to connect and 60 s for each read; a timeout throws and so falls
                // back to the cache.
                c.setConnectTimeout(10 * 1000);
                c.setReadTimeout(60 * 1000);
                c.setRequestMethod("GET");
                c.connect();
                StringBuilder sb = new StringBuilder();

                InputStream is = c.getInputStream();

                rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                // readLine strips line breaks, and the JSON parses fine without them.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                String strJSON = sb.toString(); // the server response as string

                // The text is parsed before the cache is written, so a response that is not a JSON
                // object throws here and never replaces the last good saved copy.
                tweets = new JSONObject(strJSON);

                os = new FileOutputStream(new File(ShellUtils.getFilesDir(getContext()), "twitter.json"));
                os.write(strJSON.getBytes("UTF-8"));
                os.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here, whether network, HTTP error status or parsing, falls back to
                // the file saved by an earlier successful download.
                tweets = loadTweetsFromCachedFile();
            } finally {
                // Closing in finally covers the paths where an exception skipped the explicit
                // close above.
                if (os != null) {
                    try { os.close(); } catch (Exception ignored) { }
                }
                if (rd != null) {
                    try { rd.close(); } catch (Exception ignored) { }
                }
                if (c != null) {
                    c.disconnect();
                }
            }

            // If we tried to download, but the server is messed up and didnt put out a valid JSON file the first time (due to a messed up social feed), this will prevent a crash
            if (tweets != null && tweets.optJSONArray("rows") != null) {

                // "2010-12-06 16:19:46 -0800"
                SimpleDateFormat dateParseStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

                JSONArray rows = tweets.optJSONArray("rows");
                TwitterPost newPost;
                for (int i = 0; i < rows.length(); i++) {
                    newPost = new TwitterPost();

                    JSONObject postData = rows.optJSONObject(i).optJSONObject("value");
                    // optString returns an empty string for a missing field, so absent fields
                    // become empty text.
                    newPost.fromUser = postData.optString("from_user");
                    newPost.text = postData.optString("text");
                    newPost.tweetId = postData.optString("tweet_id");
                    newPost.fromUserProfileImageUrl = postData.optString("from_user_profile_image");
                    try {
                        // A missing or unparsable date leaves newPost.date unset, and the post is
                        // still added to the list.
                        newPost.date = dateParseStr.parse(postData.optString("date"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    posts.add(newPost);
                }

            }


            // With no usable JSON, the adapter is built over an empty list.
            return new TwitterAdapter(getContext(), posts, imageLoader);
        }


        @Override
        public void onPostExecute(ListAdapter adapter) {
            // Stored in the field so that initView can attach it if the view is created after this
            // load.
            SocialTwitterFeed.this.adapter = adapter;
            if (postsList != null) {
                postsList.setAdapter(SocialTwitterFeed.this.adapter);
            }
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
        }


        /**
         * Reads the saved twitter.json and rejoins its lines with newlines; it returns null when
         * the file is missing or is not a valid JSON object.
         */
        private JSONObject loadTweetsFromCachedFile() {
            JSONObject toRet = null;
            try {
                File f = new File(ShellUtils.getFilesDir(getContext()), "twitter.json");

                BufferedReader fis = new BufferedReader(
                        new InputStreamReader(new FileInputStream(f), "UTF-8"));

                String line;
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = fis.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }
                fis.close();

                toRet = new JSONObject(stringBuilder.toString());
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return toRet;
        }


    }

}
