/*
 * Shows the video list and handles taps on it. When the fragment's activity is created, a
 * background task loads every Video row, swaps thumbnails for locally cached copies where they
 * exist, and hands an adapter to the list view, restoring scrollPosition. A tapped row has its
 * format URL looked up, and VideoPlayer is started with either an extracted external id or the URL
 * itself. The static dialog helper offers open, download, stream and email actions for a video
 * URL, chosen by what userDownloads holds for that URL. The adapter styles rows from rowMetrics,
 * so the task fills the metrics fields before building it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideosListFragment extends TimedFragment implements AdapterView.OnItemClickListener{
	
	public static final String TAG = "VideosListFragment";
	
	ImageLoader imageLoader;
	public int scrollPosition = 0;

	public VideosListFragment() {
		fragmentTag = "VideosListFragment";
	}

	/**
	 * Builds the button set from the userDownloads row for this url. A row with non-null completed
	 * gives Open (play the local file) plus Email. A row with null completed gives Email only. No
	 * row gives Download, Stream and Email.
	 */
	public static void handleVideoFragmentAction(final Context ctx, final String url, final String name, final String exhibitorName, final String videoId, final String exhibitorId) {
		AlertDialog.Builder videoDialog = new AlertDialog.Builder(ctx);
		videoDialog.setTitle(SyncEngine.localizeString(ctx,"What would you like to do with ")+name+"?");
		videoDialog.setMessage(SyncEngine.localizeString(ctx,"Press back to cancel."));
		
		boolean alreadyDownloaded = false;
		Cursor videosCursor = null;
		try {
			videosCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?",new String[]{url});
			if (videosCursor.moveToFirst()) {
				if (!videosCursor.isNull(0)) {
					final String filePath = videosCursor.getString(2);
					videoDialog.setPositiveButton("Open", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Exhibitor Video", exhibitorId, videoId);
							Intent intent = new Intent(ctx, VideoPlayer.class);
							intent.setData(Uri.fromFile(new File(filePath)));
							ctx.startActivity(intent);	
							
						}
					});
				}
				alreadyDownloaded = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		finally {
			if (videosCursor != null)
				videosCursor.close();
		}
		
		if (!alreadyDownloaded) {
			videoDialog.setNeutralButton(SyncEngine.localizeString(ctx,"Download"), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logging and queuing happen only after ConnectivityCheck reports a
					// connection; otherwise the click does nothing here.
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {				
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Downloading Exhibitor Video", exhibitorId, videoId);
							DownloadsManager.addDownload(ctx, "exhibitorVideo", exhibitorId, exhibitorName, videoId, name, url);						
						}
					});	
				}
			});
			
			// This reuses the positive slot that Open uses, but the two never collide because Open
			// is only set when alreadyDownloaded is true.
			videoDialog.setPositiveButton(SyncEngine.localizeString(ctx,"Stream"), new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {				
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Streaming Exhibitor Video", exhibitorId, videoId);
							Intent intent = new Intent(ctx, VideoPlayer.class);
							intent.setData(Uri.parse(url));
							ctx.startActivity(intent);
						}
					});
				}
			});
		}
		
		videoDialog.setNegativeButton(SyncEngine.localizeString(ctx,"Email"), new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Emailing Exhibitor Video", exhibitorId, videoId);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A mailto URI with no recipient, so the mail app asks for one; name and url are
				// URI-encoded so spaces and ampersands do not break the subject or body.
				intent.setData(Uri.parse("mailto:?subject="+Uri.encode(name)+"&body="+Uri.encode(url)));
				ctx.startActivity(intent);
			}
		});
		
		AlertDialog dialog = videoDialog.create();
		dialog.show();
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.library_list);		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Videos");
		
		// The shared loader is configured with defaults each time the activity is created, before
		// init() starts the task that feeds getView.
		imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	
		init();
	}
	
	private void init() {
		new InitializeVideosTask().execute();
	}
	
	
	private class InitializeVideosTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity,"Videos"));
			
			// These fields must be set before the adapter exists, because getView reads rowMetrics
			// when it inflates the first row.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");		
			
			
			List<Video> videos;	
			
			try {				
				// Newest date first; videos with the same date are ordered by case-insensitive
				// title.
				videos = CoreAppsDatabase.getInstance(activity).query(Video.class, null, null, null, "date desc, upper(title)");
				
				for (Video video : videos) {
					// If the thumbnail is already cached, the local URI replaces the remote one.
					// Otherwise caching is started and the remote URL is kept, so a later load can
					// pick up the cached copy.
					Uri cachedUri = ImageCaching.localURLForURL(activity, video.thumbnail, false);
					if (cachedUri != null) {
						video.thumbnail = cachedUri.toString();
					}
					else {
						ImageCaching.cacheURL(activity, video.thumbnail, null);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				videos = new ArrayList<Video>();
			}		

			return new VideosListAdapter(videos);
		}
				
		@Override
		public void onPostExecute(ListAdapter adapter) {			
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(VideosListFragment.this);
			// Moves the list to the row index held in scrollPosition, with that row aligned to the
			// top.
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;	
	
	private class VideosListAdapter extends BaseAdapter {
		List<Video> videosList;

		SimpleDateFormat simpleDateFormat;
		
		public VideosListAdapter(List<Video> videosList) {
			this.videosList = videosList;
			simpleDateFormat = Utils.getDateTimeFormat(activity);
			
		}

		@Override
		public int getCount() {
			return videosList.size();
		}

		@Override
		public Object getItem(int position) {
			return videosList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			// Styling and text-size limits run only when a row is first inflated; recycled rows
			// reuse the holder stored in the tag and only get new content.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.videos_list_row, null);
				holder = new ListViewHolder();
				
				holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView)convertView.findViewById(R.id.thumbnail);
				holder.listDate = (TextView)convertView.findViewById(R.id.video_date);
				
				convertView.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
				
				ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
				ListUtils.enforceTextSizeLimits(activity, holder.listCaption);		
				ListUtils.enforceTextSizeLimits(activity, holder.listDate);
				holder.listDate.setEllipsize(null);
				holder.listDate.setSingleLine(false);
				// Compares the pixel size with 11sp converted to pixels. For example, with
				// scaledDensity 2 a 26px date exceeds 22px and is reset to 11sp.
				if (holder.listDate.getTextSize() > 11 * activity.getResources().getDisplayMetrics().scaledDensity) {
					holder.listDate.setTextSize(11);
				}
					
				convertView.setTag(holder);
			}
			else {
				holder = (ListViewHolder)convertView.getTag();
			}
			
			Video video = videosList.get(position);
			// Only non-empty thumbnail strings, cached URI or remote URL, are passed to the image
			// loader.
			if (video.thumbnail != null && video.thumbnail.length() > 0  ) {
				imageLoader.displayImage(video.thumbnail, holder.listImage);
			}	
			
			holder.listTitle.setText(video.title);
			holder.listCaption.setText(video.summary);
			holder.listDate.setText(simpleDateFormat.format(video.date));
			
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Video video = (Video)parent.getAdapter().getItem(position);
		// Joins the video to its formats; only the first joined row's URL (column 2) is used.
		QueryResults videosCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT videos.externalId, videoFormats.type, videoFormats.url FROM videos INNER JOIN videoFormats ON videos.serverId = videoFormats.videoId WHERE videos.serverId = ?", new String[]{video.serverId});		
		if (videosCursor.moveToFirst() && !videosCursor.isNull(2)) {
			//search for youtube video
			Intent intent = new Intent(activity, VideoPlayer.class);
			String ytHead = "://www.youtube.com/watch?v=";
			if (!videosCursor.isNull(2) && (videosCursor.getString(2).startsWith("http" + ytHead) || videosCursor.getString(2).startsWith("https" + ytHead))) {
				intent.putExtra("videoExternalId", videosCursor.getString(2).split("[=&]")[1]);
			}
			else if(videosCursor.getString(2).contains("/") && videosCursor.getString(2).contains("?")) {
				String buffString = videosCursor.getString(2).substring(videosCursor.getString(2).lastIndexOf("/") + 1);
				buffString = buffString.substring(0, buffString.indexOf("?"));
				intent.putExtra("videoExternalId",buffString);
			}
			else {
				// URLs that match neither form are handed to the player as the intent data.
				intent.setData(Uri.parse(videosCursor.getString(2)));
			}
			
			startActivity(intent);
		}		
	}
}
