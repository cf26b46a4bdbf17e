/*
 * Shows a list of tweets downloaded from the app's server as JSON, opens a tapped tweet in a
 * detail fragment, and lets the user post a status to Twitter. onActivityCreated sets up the image
 * loader and starts InitializeTweetsTask, which fetches the feed on a background thread, caches
 * the raw text to a file, falls back to that file when the fetch or parse fails, and hands a
 * TwitterAdapter to onPostExecute. Pull-to-refresh checks connectivity first, while the action bar
 * sync button reruns the task directly. The static OAuth consumer is shared between the compose
 * button and postUpdate, which signs requests with the token stored in the "FM_Profile"
 * preferences.
 */
package com.talnora.android.followme;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.TwitterPost;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterListFragment extends TimedFragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = "TwitterListFragment";
	static View textEntryView;
	/**
	 * Shared by every instance; created lazily by the background task or replaced by postUpdate,
	 * and given the stored token and secret before composing or posting.
	 */
	private static CommonsHttpOAuthConsumer consumer;
	/**
	 * Preference key for the OAuth token secret, paired with TwitterAuthFragment.ACCESS_TOKEN;
	 * postUpdate blanks both on a non-200 reply.
	 */
	static String SECRET = "TOKEN_SECRET";
	ImageLoader imageLoader;
	SwipeRefreshLayout swipeView;
	/**
	 * Last parsed feed, either fresh from the server or read back from the cached file; assigned
	 * on the background thread.
	 */
	private JSONObject tweets;
	public int scrollPosition = 0;
	/**
	 * Set by both tasks to the negation of the androidPostTweet feature flag (default on), so it
	 * is false while posting is enabled.
	 */
	boolean postTweets = true;

	public TwitterListFragment() {
		this.fragmentTag = TAG;
	}

	/**
	 * Opens the tapped post in a TwitterDetailFragment with a localized title and a status page
	 * address built from the sender name and tweet id. Nothing opens unless the host activity is a
	 * FragmentLauncher.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		TwitterPost event = (TwitterPost) adapterView
				.getItemAtPosition(position);
		Fragment f = new TwitterDetailFragment();
		Bundle extras = new Bundle();
		extras.putString("title", SyncEngine.localizeString(activity, "Twitter") + " - " + event.fromUser);
		extras.putString("url", "http://twitter.com/" + event.fromUser + "/status/" + event.tweetId);
		f.setArguments(extras);
		if (activity != null && activity instanceof FragmentLauncher)
			((PanesActivity) activity).addFragment(this, f);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.twitter_list);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTimedAction("Twitter");
		// Create global configuration and initialize ImageLoader with this
		// config
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton configured with library defaults; the same
		// instance is handed to each TwitterAdapter.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));
		init();

	}

	private void init() {
		// Runs the fetch off the UI thread; the list click handler and the swipe listener are only
		// wired once this first run finishes.
		new InitializeTweetsTask().execute();
	}

	@Override
	public void onRefresh() {
		update();
	}

	private void update() {
		// A missing or captive-portal connection shows a dialog and stops the spinner; otherwise
		// the same fetch task as init runs, and its onPostExecute clears the spinner.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {
				if(!isConnected || isCaptive) {
					new AlertDialog.Builder(activity).setMessage(SyncEngine.localizeString(activity, "twitterNoConnection", "You have no valid network connection. Refresh with a working connection to obtain the newest information")).setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setCancelable(false).create().show();
					// swipeView stays null until an InitializeTweetsTask has finished.
					if(swipeView != null)
						swipeView.setRefreshing(false);
				} else {
					new InitializeTweetsTask().execute();
				}
			}
		});
	}

	/**
	 * Adds the compose button only when the androidPostTweet feature is on (default true); the
	 * sync button is always added and refetches without a connectivity check.
	 */
	protected void populateActionBarMenuItems(List<View> items) {
		if (SyncEngine.isFeatureEnabled(activity, "androidPostTweet", true)) {
			ImageView tweet = new ImageView(activity);
			tweet.setClickable(true);
			tweet.setImageDrawable(getActionBarDrawable(R.drawable.comment));
			tweet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FlexibleActionBarActivity activity = TwitterListFragment.this.activity;
					SharedPreferences myPrefs = ShellUtils
							.getSharedPreferences(activity, "FM_Profile",
									Context.MODE_PRIVATE);
					// A non-empty stored access token counts as signed in, so the token and secret
					// are loaded into the shared consumer and the compose fragment opens;
					// otherwise the auth fragment opens so the user can authorize first.
					if (myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, "")
							.length() > 0) {
						consumer.setTokenWithSecret(myPrefs.getString(
								TwitterAuthFragment.ACCESS_TOKEN, ""), myPrefs
								.getString(SECRET, ""));
						Fragment f = new TwitterPostFragment();
						if (activity != null
								&& activity instanceof FragmentLauncher)
							((PanesActivity) activity).addFragment(
									TwitterListFragment.this, f);
					} else {
						Fragment f = new TwitterAuthFragment();
						if (activity != null
								&& activity instanceof FragmentLauncher)
							((PanesActivity) activity).addFragment(
									TwitterListFragment.this, f);
					}
				}
			});
			items.add(tweet);
		}

		ImageView sync = new ImageView(activity);
		sync.setClickable(true);
		sync.setImageDrawable(getActionBarDrawable(R.drawable.sync_ab));
		sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				init();
			}
		});
		items.add(sync);
	}

	/**
	 * Builds the adapter off the UI thread from the server feed or, if anything in the download,
	 * parse or cache write throws, from the last cached copy.
	 */
	private class InitializeTweetsTask extends
			AsyncTask<Void, Void, ListAdapter> {

		@Override
		protected ListAdapter doInBackground(Void... params) {
			postTweets = !SyncEngine.isFeatureEnabled(activity,
					"androidPostTweet", true);
			// Created once and then reused by later runs and by the compose button.
			if (consumer == null)
				consumer = TwitterAuthFragment.getConsumer(activity);
			final List<TwitterPost> posts = new ArrayList<TwitterPost>();
			try {
				// The feed lives under the server API URL as <abbreviation>/data/twitter.json.
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(
						SyncEngine.getServerAPIUrl(activity)
								+ "/"
								+ SyncEngine.abbreviation(activity)
								+ "/data/twitter.json").openConnection();
				// Allows 10 seconds to connect and 60 seconds between reads.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				String responseString;
				StringBuilder responseBuilder = new StringBuilder();
				InputStream content = null;
				try {
					content = urlConnection.getInputStream();
					BufferedReader responseReader = new BufferedReader(
							new InputStreamReader(content, "UTF-8"));

					// readLine strips line breaks, so the lines are joined without them; the JSON
					// parser does not need them.
					while (true) {
						String s = responseReader.readLine();
						if (s == null)
							break;
						responseBuilder.append(s);
					}
				} finally {
					// Runs even if reading throws, so the stream and connection are released
					// before the outer catch falls back to the cache.
					IoUtils.closeSilently(content);
					urlConnection.disconnect();
				}
				responseString = responseBuilder.toString();

				// Parsing happens before the write, so a body that is not valid JSON is never
				// cached and the previous copy is read instead.
				tweets = new JSONObject(responseString);

				// Overwrites twitter.json in the app's files directory with the exact response
				// text.
				FileOutputStream fos = new FileOutputStream(new File(
						ShellUtils.getFilesDir(activity), "twitter.json"));
				try {
					fos.write(responseString.getBytes("UTF-8"));
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Null when no cached file exists or it can't be parsed; the list then comes out
				// empty.
				tweets = loadTweetsFromCachedFile();
			}

			// Expects an object with a "rows" array whose entries each hold a "value" object
			// carrying the post fields.
			if (tweets != null && tweets.optJSONArray("rows") != null) {
				// Matches text such as year-month-day hours:minutes:seconds followed by a numeric
				// zone offset like +0000.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss Z");
				JSONArray rows = tweets.optJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject obj = rows.optJSONObject(i).optJSONObject(
							"value");
					TwitterPost post = new TwitterPost();
					post.fromUser = obj.optString("from_user");
					post.text = obj.optString("text");
					post.tweetId = obj.optString("tweet_id");
					post.fromUserProfileImageUrl = obj
							.optString("from_user_profile_image");
					// A date that fails to parse leaves post.date unset, but the post is still
					// added.
					try {
						post.date = sdf.parse(obj.optString("date"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					posts.add(post);
				}
			}
			// Posts keep the feed's order; nothing sorts them here.
			return new TwitterAdapter(activity, posts, imageLoader);
		}

		/**
		 * Runs on the UI thread: attaches the adapter and click handler, then finds the swipe
		 * layout, registers this fragment for pull-to-refresh and stops any spinner a swipe
		 * started.
		 */
		public void onPostExecute(ListAdapter ala) {
			final ListView lv = (ListView) parentView
					.findViewById(android.R.id.list);
			lv.setAdapter(ala);
			lv.setOnItemClickListener(TwitterListFragment.this);

			swipeView = (SwipeRefreshLayout) parentView
					.findViewById(R.id.swipeRefreshView);
			swipeView.setOnRefreshListener(TwitterListFragment.this);
			swipeView.setRefreshing(false);
		}

		/**
		 * Reads back the copy saved by the last successful fetch; any failure, including a missing
		 * file, returns null.
		 */
		private JSONObject loadTweetsFromCachedFile() {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(
						new FileInputStream(new File(ShellUtils
								.getFilesDir(activity), "twitter.json")),
						"UTF-8"));
				StringBuilder buffer = new StringBuilder();
				String line = "";
				while ((line = in.readLine()) != null)
					buffer.append(line).append('\n');

				JSONObject resultHash = new JSONObject(buffer.toString());
				return resultHash;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (in != null) {
					IoUtils.closeSilently(in);
				}
			}
		}
	}

	/**
	 * Syncs the twitterPosts table through SyncEngine and then reads the posts from the local
	 * database, newest first.
	 */
	private class UpdateTweetsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			postTweets = !SyncEngine.isFeatureEnabled(activity,
					"androidPostTweet", true);
			// Syncs from the highest manifest version recorded for twitterPosts, or from the
			// show's current version when no manifest row exists.
			QueryResults version = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT currentVersion FROM manifests WHERE tableName = "
							+ "'twitterPosts' ORDER BY currentVersion DESC LIMIT 1",
					null);
			int currentVersion = 0;
			if (version.moveToFirst()) {
				currentVersion = version.getInt(0);
			} else {
				currentVersion = SyncEngine.getCurrentShowVersion(activity);
			}
			SyncEngine.entitySync(activity, "twitterPosts", currentVersion);
			List<TwitterPost> posts;
			try {
				posts = CoreAppsDatabase.getInstance(activity).query(
						TwitterPost.class, null, null, null, "date DESC");
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				posts = new ArrayList<TwitterPost>();
			}
			return new TwitterAdapter(activity, posts, imageLoader);
		}

		public void onPostExecute(ListAdapter ala) {
			final ListView lv = (ListView) parentView
					.findViewById(android.R.id.list);
			lv.setAdapter(ala);
			lv.setOnItemClickListener(TwitterListFragment.this);
			if (lv != null) {
				lv.setAdapter(ala);
			}
			// swipeView is only assigned by InitializeTweetsTask.
			if (swipeView != null)
				swipeView.setRefreshing(false);
		}
	}

	/**
	 * Posts msg as a status, form-encoded in UTF-8 and OAuth-signed with the stored access token
	 * and secret; a fresh consumer replaces the shared one on each call. Any non-200 reply blanks
	 * both stored credentials, so the next compose tap opens the auth fragment, and shows a long
	 * toast; 200 shows a short success toast. IOExceptions from the request reach the caller.
	 */
	public static void postUpdate(Activity activity, String msg)
			throws IOException {
		Context context = activity;
		consumer = TwitterAuthFragment.getConsumer(context);
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(
				"https://api.twitter.com/1.1/statuses/update.json");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("status", msg));
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Turns off Expect: 100-continue so headers and body go out in a single request.
		post.getParams().setBooleanParameter("http.protocol.expect-continue",
				false);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(
				context, "FM_Profile", Context.MODE_PRIVATE);
		consumer.setTokenWithSecret(
				prefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""),
				prefs.getString(SECRET, ""));
		try {
			consumer.sign(post);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}

		try {
			BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString(TwitterAuthFragment.ACCESS_TOKEN, "");
				prefsEditor.putString(SECRET, "");
				prefsEditor.commit();
				CharSequence text = SyncEngine.localizeString(context,
						"Invalid Authentication. Please authorize this app.");
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} else {
				CharSequence text = SyncEngine.localizeString(context,
						"Post successful.");
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		} finally {
			// Releases the client's connections whether execute returns or throws.
			client.getConnectionManager().shutdown();
		}
	}
}
