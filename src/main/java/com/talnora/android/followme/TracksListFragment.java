package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.iabevents.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Menu of the tracks of one track type ("trackType", "track" standing for a null type) that have
 * events of the session type "type", or, with "parentTrack", of that track's sub-tracks. A track
 * with sub-tracks opens the next level; any other track opens EventsListFragment filtered by it.
 * The "All" row opens the events of the whole level.
 */
public class TracksListFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = "TracksListFragment";
	static final String CAPTION_CONTEXT = "Events";

	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	JSONObject menuMetrics;
	JSONObject rowMetrics;

	String sessionType;
	String trackType;
	String parentTrack;
	boolean singleTrack;
	int scrollPosition = 0;

	public TracksListFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * The title of a track, or null when there is no such track.
	 */
	public static String getTrackTitle(Context ctx, String trackId) {
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title FROM tracks WHERE serverId = ?", new String[] {trackId});
		if (c.moveToFirst()) {
			return c.getString(0);
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Tracks");
		Bundle args = getArguments();
		if (args != null) {
			sessionType = args.getString("type");
			trackType = args.getString("trackType");
			parentTrack = args.getString("parentTrack");
			singleTrack = args.getBoolean("singleTrack", false);
		}
		if (trackType == null) {
			trackType = FMDatabaseConveniences.NULL_TRACK_TYPE;
		}
		new InitializeMenuTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	/**
	 * Runs in doInBackground. Each row is {trackId, title, trackType}.
	 */
	protected List<String[]> loadRows() {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> ids = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, parentTrack != null ? null : trackType, sessionType, parentTrack, new HashMap<String, String>());
		if (ids.isEmpty()) {
			return rows;
		}
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, title, trackType FROM tracks WHERE serverId IN (" + Utils.createQueryPlaceholders(ids.size()) + ") ORDER BY sortText, upper(title)", ids.toArray(new String[ids.size()]));
		while (c.moveToNext()) {
			rows.add(new String[] {c.getString(0), c.getString(1), c.isNull(2) ? FMDatabaseConveniences.NULL_TRACK_TYPE : c.getString(2)});
		}
		return rows;
	}

	protected String getMenuTitle() {
		if (parentTrack != null) {
			return getTrackTitle(activity, parentTrack);
		}
		if (singleTrack) {
			return SyncEngine.localizeString(activity, "%%Events%%", "%%Events%%", CAPTION_CONTEXT);
		}
		return trackTypePlural(activity, trackType);
	}

	protected String getBrowseText() {
		return SyncEngine.localizeString(activity, "Browse by", "Browse by", CAPTION_CONTEXT) + " " + trackTypePlural(activity, trackType);
	}

	static String trackTypePlural(Context ctx, String trackType) {
		String type = (trackType == null || trackType.equals(FMDatabaseConveniences.NULL_TRACK_TYPE)) ? "Track" : trackType;
		String plural = Utils.getTrackTypeTranslation(ctx, type) + "s";
		return SyncEngine.localizeString(ctx, plural, plural, CAPTION_CONTEXT);
	}

	protected void openRow(String[] row) {
		TimedFragment f;
		Bundle args = new Bundle();
		if (sessionType != null) {
			args.putString("type", sessionType);
		}
		List<String> children = ((HashMap<String, ArrayList<String>>) FMDatabaseConveniences.cachedTrackHierarchy(activity).get("tracks")).get(row[0]);
		if (children != null && children.size() > 0) {
			args.putString("trackType", row[2]);
			args.putString("parentTrack", row[0]);
			f = new TracksListFragment();
		} else {
			HashMap<String, String> selectedTracks = new HashMap<String, String>();
			selectedTracks.put(row[2], row[0]);
			args.putSerializable("selectedTracks", selectedTracks);
			args.putString("title", row[1]);
			f = new EventsListFragment();
		}
		f.setArguments(args);
		addFragment(this, f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openRow((String[]) parent.getAdapter().getItem(position));
	}

	/**
	 * The "All" row: every event of the session type, or of the parent track.
	 */
	@Override
	public void onClick(View view) {
		Bundle args = new Bundle();
		if (sessionType != null) {
			args.putString("type", sessionType);
		}
		if (parentTrack != null) {
			HashMap<String, String> selectedTracks = new HashMap<String, String>();
			selectedTracks.put(trackType, parentTrack);
			args.putSerializable("selectedTracks", selectedTracks);
			args.putString("title", getTrackTitle(activity, parentTrack));
		}
		TimedFragment f = new EventsListFragment();
		f.setArguments(args);
		addFragment(this, f);
	}

	private class InitializeMenuTask extends AsyncTask<Void, Void, List<String[]>> {
		String allString;
		String browseString;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			setActionBarTitle(getMenuTitle());
			if (parentTrack != null) {
				allString = SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT) + " " + getTrackTitle(activity, parentTrack);
			} else {
				allString = SyncEngine.localizeString(activity, "All %%Events%%", "All %%Events%%", CAPTION_CONTEXT);
			}
			browseString = getBrowseText();

			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

			try {
				return loadRows();
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				return new ArrayList<String[]>();
			}
		}

		@Override
		public void onPostExecute(List<String[]> rows) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new RowsAdapter(rows));
			lv.setOnItemClickListener(TracksListFragment.this);
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams layoutParams;
			if (all.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, all, layoutParams);
			((TextView) all.findViewById(R.id.list_complex_title)).setText(allString);
			all.setOnClickListener(TracksListFragment.this);
			imageLoader.displayImage(disclosureIconPath, (ImageView) all.findViewById(R.id.arrow), imageDisplayOptions);

			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			if (groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			JSONObject container = menuMetrics.optJSONObject("item-container");
			JSONObject padding = container != null ? container.optJSONObject("padding") : null;
			if (padding != null) {
				layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			}
			groupsHeader.setLayoutParams(layoutParams);
			((TextView) parentView.findViewById(R.id.list_header_title)).setText(browseString);

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			dismissProgressDialog();
		}
	}

	private class RowsAdapter extends BaseAdapter {
		List<String[]> rows;

		RowsAdapter(List<String[]> rows) {
			this.rows = rows;
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = ListUtils.getMenuLayout(activity);
				imageLoader.displayImage(disclosureIconPath, (ImageView) v.findViewById(R.id.arrow), imageDisplayOptions);
			}
			((TextView) v.findViewById(R.id.list_complex_title)).setText(rows.get(position)[1]);
			return v;
		}
	}
}
